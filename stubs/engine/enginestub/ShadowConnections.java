package enginestub;

import GarleLin.Connections.Connections;
import GarleLin.UserAccount.IUserAccount;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine's connection side (Robolectric shadow of
 * GarleLin.Connections.Connections). The test-server settings are set on the debug screen and kept
 * on the device; never null, empty until set; the connection type the engine reports follows them
 * (VTP when asked for). NetworkChanged drops the connection (NoInternet) or connects again, logging
 * the stored account on unless the user logged off. The stand-in's servers are in memory, so it
 * opens no connections, DNS queries or web requests through the app: the results the app reports
 * for requests a test makes as the engine are kept for it (EngineServer.nextConnectionResult).
 */
@Implements(Connections.class)
public class ShadowConnections
{
	@Implementation
	protected Connections.TestConnectionServer GetTestConnectionServer()
	{
		Engine.lock();
		try
		{
			Connections.TestConnectionServer stored = Engine.testServer;
			Connections.TestConnectionServer copy = new Connections.TestConnectionServer();
			copy.use_custom_settings = stored.use_custom_settings;
			copy.address = stored.address != null ? stored.address : "";
			copy.overrule_address = stored.overrule_address;
			copy.port = stored.port;
			copy.overrule_port = stored.overrule_port;
			copy.vtpProxy = stored.vtpProxy != null ? stored.vtpProxy : "";
			copy.overrule_vtpProxy = stored.overrule_vtpProxy;
			copy.ssl = stored.ssl;
			copy.vtp = stored.vtp;
			copy.overrule_ssl_vtp = stored.overrule_ssl_vtp;
			return copy;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected Connections.TestServiceProcessor GetTestServiceProcessor()
	{
		Engine.lock();
		try
		{
			Connections.TestServiceProcessor copy = new Connections.TestServiceProcessor();
			copy.address = Engine.testServiceProcessor.address != null ? Engine.testServiceProcessor.address : "";
			copy.overrule_address = Engine.testServiceProcessor.overrule_address;
			return copy;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected Connections.TestVoipGateway GetTestVoipGateway()
	{
		Engine.lock();
		try
		{
			Connections.TestVoipGateway copy = new Connections.TestVoipGateway();
			copy.address = Engine.testGateway.address != null ? Engine.testGateway.address : "";
			copy.overrule_address = Engine.testGateway.overrule_address;
			return copy;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void SetTestConnectionServer(boolean bUseCustomSettings, String sAddress, boolean bOverruleAddress,
			int iPort, boolean bOverrulePort, String sVtpProxy, boolean bOverruleVtpProxy, boolean bSsl, boolean bVtp,
			boolean bOverruleSslVtp)
	{
		Engine.lock();
		try
		{
			Connections.TestConnectionServer stored = Engine.testServer;
			stored.use_custom_settings = bUseCustomSettings;
			stored.address = sAddress;
			stored.overrule_address = bOverruleAddress;
			stored.port = iPort;
			stored.overrule_port = bOverrulePort;
			stored.vtpProxy = sVtpProxy;
			stored.overrule_vtpProxy = bOverruleVtpProxy;
			stored.ssl = bSsl;
			stored.vtp = bVtp;
			stored.overrule_ssl_vtp = bOverruleSslVtp;
		}
		finally
		{
			Engine.unlock();
		}
	}

	/** The custom-settings switch is the connection server's; the address is this service's own. */
	@Implementation
	protected void SetTestServiceProcessor(boolean bUseCustomSettings, String sAddress, boolean bOverruleAddress)
	{
		Engine.lock();
		try
		{
			Engine.testServiceProcessor.address = sAddress;
			Engine.testServiceProcessor.overrule_address = bOverruleAddress;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void SetTestVoipGateway(boolean bUseCustomSettings, String sAddress, boolean bOverruleAddress)
	{
		Engine.lock();
		try
		{
			Engine.testGateway.address = sAddress;
			Engine.testGateway.overrule_address = bOverruleAddress;
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void NetworkChanged(int iInternetConnectionType)
	{
		Engine.lock();
		try
		{
			if (!Engine.running)
			{
				return;
			}
			if (iInternetConnectionType == IUserAccount.InternetConnectionType.connectionTypeNoInternet.getId())
			{
				Engine.lostConnection();
			}
			else if (!Engine.connected && Engine.state != IUserAccount.UserState.Unknown)
			{
				// (while Unknown, the connect that Init posted is still to come)
				Engine.post(() -> Engine.connect(Engine.logonWanted));
			}
		}
		finally
		{
			Engine.unlock();
		}
	}

	@Implementation
	protected void ConnectionConnected(int iConnectionNr)
	{
		EngineServer.connectionResults.add("connected " + iConnectionNr);
	}

	@Implementation
	protected void ConnectionData(int iConnectionNr, byte[] data, int iDataLen)
	{
		EngineServer.connectionResults.add("data " + iConnectionNr + " " + new String(data, StandardCharsets.UTF_8));
	}

	@Implementation
	protected void ConnectionClosed(int iConnectionNr)
	{
		EngineServer.connectionResults.add("closed " + iConnectionNr);
	}

	@Implementation
	protected void ConnectionError(int iConnectionNr, String sError)
	{
		EngineServer.connectionResults.add("error " + iConnectionNr);
	}

	@Implementation
	protected void DnsQueryResolved(int iRequestNr, String sIpAddress)
	{
		EngineServer.connectionResults.add("resolved " + iRequestNr + " " + sIpAddress);
	}

	@Implementation
	protected void DnsQueryFailed(int iRequestNr, String sError)
	{
		EngineServer.connectionResults.add("unresolved " + iRequestNr);
	}

	@Implementation
	protected void WebRequestResult(int iRequestNr, int iHttpStatus, byte[] data)
	{
		EngineServer.connectionResults.add("web " + iRequestNr + " " + iHttpStatus + " " + new String(data, StandardCharsets.UTF_8));
	}
}
