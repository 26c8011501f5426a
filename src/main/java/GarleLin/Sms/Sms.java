package GarleLin.Sms;

public class Sms
{
	private static Sms instance = null;

	private Sms()
	{

	}

	public static Sms getInstance()
	{
		if (instance == null)
		{
			instance = new Sms();
		}
		return instance;
	}

	public native int SendSms(int[] aSmsReference, String sPhoneNr, String sText);

	/**
	 * Fills element 0 of each array with the counters for sText.
	 */
	public native void SmsInfo(String sText, int[] aChars, int[] aChars2, int[] aParts, int[] aState);

	public native boolean IsSmsAllowed();
}
