package enginestub;

import GarleLin.CGarleLin;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native VoIP engine (Robolectric shadow of GarleLin.CGarleLin): Init keeps the
 * app's callback interfaces and starts the engine, which then connects and reports the account
 * state (see Engine.connect); Exit stops it; TestFunction (the debug screen's audio test) switches
 * a microphone-to-speaker loopback on and off while no call runs.
 */
@Implements(CGarleLin.class)
public class ShadowCGarleLin
{
	@Implementation
	protected void Init(ICallControl aCallControl, IConnections aConnections, IUserAlert aUserAlert,
			IConfigurationStorage aConfigurationStorage, IMedia aMedia, IUserAccount aUserAccount, IP2P aP2P,
			IChat aChat, IStorage aStorage, ICharge aCharge, IPhone2PhoneControl aPhone2PhoneControl, ISms aSms,
			ILocalAccess aLocalAccess, ITest aTest)
	{
		Engine.init(aCallControl, aConnections, aUserAlert, aConfigurationStorage, aMedia, aUserAccount, aP2P,
				aChat, aStorage, aCharge, aPhone2PhoneControl, aSms, aLocalAccess, aTest);
	}

	@Implementation
	protected void Exit()
	{
		Engine.exit();
	}

	@Implementation
	protected void TestFunction()
	{
		Engine.lock();
		try
		{
			if (EngineCalls.call != null)
			{
				return;
			}
			if (EngineMedia.loopback)
			{
				EngineMedia.stop();
				Engine.post(() -> Engine.media.IMediaStopMicrophoneAndSpeaker());
			}
			else
			{
				final int rate = EngineMedia.start(null, true);
				Engine.post(() -> Engine.media.IMediaStartMicrophoneAndSpeaker(rate, rate, false));
				Engine.post(() -> Engine.media.IMediaAudioMethodSwitched(0));
			}
		}
		finally
		{
			Engine.unlock();
		}
	}
}
