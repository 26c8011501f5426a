/*
 * Declares the control surface of the VoIP engine. start hands the engine one handler per engine
 * interface, from call control to testing; stop shuts it down; and getState reports where it is in
 * its lifecycle.
 */
package solredor.MobileVoip.account;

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
 * Lifecycle of the VoIP engine; its state is broadcast as solredor.MobileVoip.Value.VCCB_STATE with
 * the state's code.
 */
public interface VoipBase
{
    /**
     * Codes follow the lifecycle order, from 0 for Unstarted to 4 for Stopped. They are the values
     * receivers of the state broadcast see, so changing one changes what those receivers decode.
     */
    enum ServiceState
    {
        Unstarted(0),
        Starting(1),
        Started(2),
        Stopping(3),
        Stopped(4);

        private final int code;

        ServiceState(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    boolean start(ICallControl callControl, IConnections connections, IUserAlert userAlert,
                  IConfigurationStorage configStorage, IMedia media, IUserAccount userAccount, IP2P p2pControl,
                  IChat chatControl, IStorage chatStorage, ICharge charge, IPhone2PhoneControl phone2PhoneControl,
                  ISms sms, ILocalAccess localAccess, ITest test);

    boolean stop();

    ServiceState getState();
}
