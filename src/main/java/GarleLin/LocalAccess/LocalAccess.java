/*
 * Lazily created single instance over native local access code. RequestLocalAccessNumber starts a
 * request whose reference CancelRequest and the ILocalAccess callbacks use. The other methods read
 * or set the wizard state, the own number, country codes and the SIM operator code, and tell
 * whether local access is allowed.
 */
package GarleLin.LocalAccess;

public class LocalAccess
{
	private static LocalAccess instance = null;

	private LocalAccess()
	{

	}

	public static LocalAccess getInstance()
	{
		if (instance == null)
		{
			instance = new LocalAccess();
		}
		return instance;
	}

	public native int RequestLocalAccessNumber(int[] aRequestReference, String sPhoneNr, int iCallOperatorCode,
			int iSimOperatorCode);

	public native void CancelRequest(int iRequestReference);

	public native void SetWizardCompleted();

	public native boolean GetWizardCompleted();

	public native String GetOwnNumber();

	public native void SetOwnNumber(String sOwnNumber);

	public native int GetSIMIsoCountryCode();

	public native int GetCallIsoCountryCode();

	public native void SetSIMImsiOperatorCode(int iOperatorCode);

	public native boolean IsLocalAccessAllowed();
}
