package enginestub;

import GarleLin.DeviceInfo.CDeviceInfo;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's device probe (Robolectric shadow of
 * GarleLin.DeviceInfo.CDeviceInfo): VFP, the ARM floating-point unit, is there on ARMv7 and ARM64
 * processors, told by the device's ABIs.
 */
@Implements(CDeviceInfo.class)
public class ShadowCDeviceInfo
{
	@Implementation
	protected boolean HasVfpSupport()
	{
		for (String abi : Build.SUPPORTED_ABIS)
		{
			if (abi.startsWith("armeabi-v7a") || abi.startsWith("arm64"))
			{
				return true;
			}
		}
		return false;
	}
}
