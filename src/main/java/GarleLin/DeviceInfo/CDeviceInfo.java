/*
 * Lazily created single instance with one native query for VFP support.
 */
package GarleLin.DeviceInfo;

public class CDeviceInfo
{
	private static CDeviceInfo instance = null;

	private CDeviceInfo()
	{

	}

	public static CDeviceInfo getInstance()
	{
		if (instance == null)
		{
			instance = new CDeviceInfo();
		}
		return instance;
	}

	public native boolean HasVfpSupport();
}
