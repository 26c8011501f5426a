/*
 * Maps push notification view kinds to numeric types, grouped in spaced ranges, and parses a
 * number back to a kind.
 */
package solredor.MobileVoip.enums;

public enum PushNotificationViewType {
    Unknown(0),

    Login(1),
    Register(2),
    Feedback(3),
    Diagnose(4),
    CallerId(5),

    Contacts(10),
    Dialpad(11),
    History(12),
    Rates(20),
    BuyCredit(21),
    TopUp(22),
    Url(40),

    VtpProxies(50),
    DynamicTest(51);

    private int type;

    PushNotificationViewType(int type) {
        this.type = type;
    }

    public int getNumericType() {
        return this.type;
    }

    /**
     * Scans every constant in order; a number with no match, such as 13, returns Unknown, never
     * null.
     */
    public static PushNotificationViewType fromInt(int type) {
        for (PushNotificationViewType t : PushNotificationViewType.values()) {
            if (t.getNumericType() == type) {
                return t;
            }
        }
        return PushNotificationViewType.Unknown;
    }

}
