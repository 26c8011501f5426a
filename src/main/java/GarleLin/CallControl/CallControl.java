/*
 * Lazily created single instance whose native methods let the app start and end calls, send DTMF,
 * report an audio device stop and control the enforced codec. Calls are named by the int reference
 * that the ICallControl callbacks also carry.
 */
package GarleLin.CallControl;

import GarleLin.Media.Media;

public class CallControl
{
	private static CallControl instance = null;

	private CallControl()
	{

	}

	public static CallControl getInstance()
	{
		if (instance == null)
		{
			instance = new CallControl();
		}
		return instance;
	}

	public native int StartCall(int[] aCallReference, String sPhoneNr);

	public native int EndCall(int iCallReference);

	public native void SendDtmf(int iCallReference, String sDtmf);

	public native void AudioDeviceStopped(int iCallReference, String sError);

	public native boolean IsVoipCallAllowed();

	public native void SetEnforcedCodec(Media.TCodec aCodec);

	public native void ResetEnforcedCodec();

	/**
	 * Returns null when no codec is enforced.
	 */
	public native Media.TCodec GetEnforcedCodec();
}
