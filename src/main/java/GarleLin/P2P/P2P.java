/*
 * Singleton front to a native session client. getInstance builds the object and calls Init on the
 * first request only, and the other methods pass through to native methods.
 */
package GarleLin.P2P;

public class P2P
{
	private static P2P instance = null;

	private P2P()
	{

	}

	public static P2P getInstance()
	{
		if (instance == null)
		{
			instance = new P2P();
			instance.Init();
		}
		return instance;
	}

	/**
	 * StartCallSession reads this right after its native call; no Java code shown here assigns it.
	 */
	public int m_iSystemReference;

	public native int Init();

	// Session client
	public int StartCallSession(int[] aSessionReference, String sFromNr, String sToNr)
	{
		int result = StartCallSession(sFromNr, sToNr);
		aSessionReference[0] = m_iSystemReference;
		return result;
	}

	public native int RejectSession(int aSessionReference, String sResult);

	public native int AcceptSession(int aSessionReference, String sTransportType);

	/**
	 * Passes the enum as its integer code, so callResultBusy reaches EndSessionWithResult as 5.
	 */
	public int EndSession(int aSessionReference, IP2P.CallResult aCallResult, String sResult)
	{
		return EndSessionWithResult(aSessionReference, aCallResult.getId(), sResult);
	}
	
	public native int EndSession(int aSessionReference, String sResult);

	private native int StartCallSession(String sFromNr, String sToNr);

	private native int EndSessionWithResult(int aSessionReference, int aCallResult, String sResult);
}
