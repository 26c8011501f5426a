/*
 * Gives each call type a numeric id and turns an id back into its type.
 */
package solredor.MobileVoip.enums;

import java.security.InvalidParameterException;

public enum CallType {
    voipCall(0),
    callBack(1),
    localAccess(2),
    sms(3);

    private final int id;

    CallType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Any id outside 0 to 3 throws InvalidParameterException; parse(2) returns localAccess.
     */
    public static CallType parse(int id) {
        switch (id) {
            case 0: return voipCall;
            case 1: return callBack;
            case 2: return localAccess;
            case 3: return sms;
            default:
                throw new InvalidParameterException();
        }
    }
}
