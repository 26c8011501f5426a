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
}
