package solredor.MobileVoip.account;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

/**
 * The call handler as the account handler and the UI see it: the engine's call, charge, P2P,
 * call-back, SMS and local-access callbacks, the account-state hooks, and the value types of calls
 * and messages.
 */
public interface CallDirection extends ICallControl, ICharge, IP2P, IPhone2PhoneControl, ISms, ILocalAccess
{
    /**
     * Stores the number and name of the current call; a null name means no name is known.
     */
    void setNumberAndName(String phoneNumber, String contactName);

    /**
     * While blocked, new calls are refused with a toast.
     */
    void setCallBlocked(boolean callBlocked);

    void resetP2PStateMachine();

    /**
     * Ends every running P2P session, VoIP call and call-back call.
     */
    void abortAllCalls();

    /**
     * State of the VoIP call. The code is sent in the CURRENT_CALLSTATE broadcast.
     */
    enum CallState
    {
        Idle(0),
        Dialing(1),
        Ringing(2),
        Connected(3),
        Ended(4);

        private final int code;

        CallState(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Unknown codes give Idle.
         */
        public static CallState fromInt(int code)
        {
            for (CallState state : values())
            {
                if (state.code == code)
                {
                    return state;
                }
            }
            return Idle;
        }
    }

    enum CallType
    {
        None(0),
        VoIPOut(1),
        P2PIncoming(2);

        private final int code;

        CallType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * State of the P2P session. The codes are sent in the P2P broadcast.
     */
    enum P2PState
    {
        idle(0),
        incomming(1),
        dialing(2),
        wakingupdevice(3),
        ringing(4),
        connected(5);

        private final int code;

        P2PState(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    interface CallListener
    {
    }

    /**
     * Timeouts of the test-mode UDP disruption, in milliseconds: the disruption starts idleTimeout
     * after a VoIP dial and lasts recoveryTimeout.
     */
    interface CallbackInfo
    {
        int getIdleTimeout();

        int getRecoveryTimeout();
    }

    /**
     * Counters of an SMS text: the message holds capacity characters in parts parts, used of them
     * are taken, and the text may be at most maxLength characters long.
     */
    class SmsCounter
    {
        public int used;
        public int capacity;
        public int parts;
        public int maxLength;
    }

    /**
     * A message recipient. The label is the phone number's type, or null.
     */
    class ContactEntry
    {
        public String name;
        public String number;
        public String label;

        public ContactEntry(String name, String number, String label)
        {
            this.name = name;
            this.number = number;
            this.label = label;
        }
    }
}
