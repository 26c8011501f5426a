package GarleLin.Connections;

/**
 * The engine's test server settings, used by the debug screen.
 */
public class Connections
{
	private static Connections instance = null;

	private Connections()
	{

	}

	public static Connections getInstance()
	{
		if (instance == null)
		{
			instance = new Connections();
		}
		return instance;
	}

	public static class TestConnectionServer
	{
		public boolean use_custom_settings;
		public String address;
		public boolean overrule_address;
		public int port;
		public boolean overrule_port;
		public String vtpProxy;
		public boolean overrule_vtpProxy;
		public boolean ssl;
		public boolean vtp;
		public boolean overrule_ssl_vtp;
	}

	public static class TestServiceProcessor
	{
		public String address;
		public boolean overrule_address;
	}

	public static class TestVoipGateway
	{
		public String address;
		public boolean overrule_address;
	}

	public native TestConnectionServer GetTestConnectionServer();

	public native TestServiceProcessor GetTestServiceProcessor();

	public native TestVoipGateway GetTestVoipGateway();

	public native void SetTestConnectionServer(boolean bUseCustomSettings, String sAddress, boolean bOverruleAddress,
			int iPort, boolean bOverrulePort, String sVtpProxy, boolean bOverruleVtpProxy, boolean bSsl, boolean bVtp,
			boolean bOverruleSslVtp);

	public native void SetTestServiceProcessor(boolean bUseCustomSettings, String sAddress, boolean bOverruleAddress);

	public native void SetTestVoipGateway(boolean bUseCustomSettings, String sAddress, boolean bOverruleAddress);

	// Results of the IConnections requests, reported back by the app (ConnectivityControl). The
	// numbers are the ones the engine gave in its request.

	public native void ConnectionConnected(int iConnectionNr);

	/** data holds exactly iDataLen received bytes. */
	public native void ConnectionData(int iConnectionNr, byte[] data, int iDataLen);

	/** The peer or the network closed the connection. */
	public native void ConnectionClosed(int iConnectionNr);

	/** The connection could not be opened or failed; it is gone. */
	public native void ConnectionError(int iConnectionNr, String sError);

	public native void DnsQueryResolved(int iRequestNr, String sIpAddress);

	public native void DnsQueryFailed(int iRequestNr, String sError);

	/** iHttpStatus is -1 when no answer came; data is the body (empty when none). */
	public native void WebRequestResult(int iRequestNr, int iHttpStatus, byte[] data);

	/** The device's internet connection changed, or a reconnect is wanted; the type is an
	 * IUserAccount.InternetConnectionType id. */
	public native void NetworkChanged(int iInternetConnectionType);
}
