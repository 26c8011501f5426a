/*
 * Singleton front to native phone-to-phone call control, initialized once on the first getInstance
 * call. Call details reach Java through SetCallInformation, which stores a snapshot in a field.
 * GetInformation runs the native GetCallInformation and returns that stored snapshot only when the
 * native result is 0.
 */
package GarleLin.Phone2PhoneControl;

import solredor.MobileVoip.trace.TraceScope;

public class Phone2PhoneControl
{
	private static Phone2PhoneControl instance = null;

	private Phone2PhoneControl()
	{

	}

	public static Phone2PhoneControl getInstance()
	{
		if (instance == null)
		{
			instance = new Phone2PhoneControl();
			instance.Init();
		}
		return instance;
	}

	public native void Init();

	private native int GetCallInformation(int iSystemReference);

	public native int EndCall(int iCallReference);

	public native boolean IsPhone2PhoneAllowed();

	public native int StartCall(int[] iCallRef, String sANumber, String sBNr);

	/**
	 * Holds the last snapshot built by SetCallInformation; it stays null until that method
	 * succeeds once.
	 */
	private IPhone2PhoneControl.CallInformation callInformation =null;

	/**
	 * A result of 0 returns the stored snapshot, which is null if SetCallInformation never
	 * succeeded. Any other result, such as 1 or -1, returns null.
	 */
	public IPhone2PhoneControl.CallInformation GetInformation(int iSystemReference)
	{
		int iResult =  GetCallInformation(iSystemReference);
		TraceScope.logFormat(this, "GetCallInformation result=%d, iSystemReference=%d", iResult, iSystemReference);

		if (iResult == 0)
			return callInformation;

		return null;
	}

	/**
	 * The log records numbers, states and seconds but no charges. If either state code is invalid,
	 * the constructor throws before the assignment, so the previous snapshot stays in place.
	 */
	public void SetCallInformation(String aNr, int aState, int aConnectedSecs, boolean aHasCharge, long aSetupCharge, long aTariff, int aInterval, String bNr, int bState, int bConnectedSecs, boolean bHasCharge, long bSetupCharge, long bTariff, int bInterval)
	{
		TraceScope.logFormat(this, "ANr=%s, AState=%d, AConnectedSecs=%d, BNr=%s, BState=%d, BConnectedSecs=%d", aNr, aState, aConnectedSecs, bNr, bState, bConnectedSecs);
		callInformation = new IPhone2PhoneControl.CallInformation(aNr, aState, aConnectedSecs, aHasCharge, aSetupCharge, aTariff, aInterval, bNr, bState, bConnectedSecs, bHasCharge, bSetupCharge, bTariff, bInterval);
	}

}
