package solredor.MobileVoip.account;

import java.util.Date;
import java.util.HashMap;

import shared.MobileVoip.MobileNetworkInfo;
import shared.MobileVoip.CallLogStore;

/**
 * The phone data the call handling and the account use: the grouped call history, SMS storage and
 * the mobile network codes. PhoneDataManager implements it.
 */
public interface CallLogModel extends CallLogStore.Listener, SmsModels.Listener, MobileNetworkInfo {
    void updateLocalAccessCall();

    void initCallLogState(boolean force);

    void insertSms2(SmsModels.SmsMessage sms);

    void updateSms(SmsModels.SmsMessage sms);

    int getSimCountryId();

    enum FilterType {
        All,
        Favorites,
        Voip,
        Phone
    }

    enum ResolveState {
        Idle,
        Resolving,
        Resolved
    }

    /**
     * Consecutive calls with one number, shown as one history row. endDate is the newest call,
     * startDate the oldest; callType is the newest call's type and callTypes holds the types of
     * the others, keyed 2..count.
     */
    class CallLogEntry {
        public String contactName;
        public String contactNumber;
        public Date startDate;
        public Date endDate;
        public int callType;
        public long duration;
        public int count = 1;
        public HashMap<Integer, Integer> callTypes = new HashMap<>();

        public CallLogEntry(String contactName, String contactNumber, Date date, int callType, long duration) {
            this.contactName = contactName;
            this.contactNumber = contactNumber;
            this.startDate = date;
            this.endDate = date;
            this.callType = callType;
            this.duration = duration;
        }
    }
}
