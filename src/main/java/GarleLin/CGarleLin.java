/*
 * Native engine entry point: getInstance lazily creates the one object, and Init, Exit and
 * TestFunction are implemented in native code. Init takes fourteen callback objects, one per
 * engine area such as calls, connections, storage, media, chat, SMS and tests, through which the
 * engine calls back into the app. Singletons such as CallControl carry calls the other way.
 */
package GarleLin;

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

/**
 * The engine as a whole. Init hands it the app's callback interfaces and starts it; Exit stops it.
 */
public class CGarleLin
{
	private static CGarleLin instance = null;

	private CGarleLin()
	{

	}

	public static CGarleLin getInstance()
	{
		if (instance == null)
		{
			instance = new CGarleLin();
		}
		return instance;
	}

	public native void Init(ICallControl aCallControl, IConnections aConnections, IUserAlert aUserAlert,
			IConfigurationStorage aConfigurationStorage, IMedia aMedia, IUserAccount aUserAccount, IP2P aP2P,
			IChat aChat, IStorage aStorage, ICharge aCharge, IPhone2PhoneControl aPhone2PhoneControl, ISms aSms,
			ILocalAccess aLocalAccess, ITest aTest);

	public native void Exit();

	public native void TestFunction();
}
