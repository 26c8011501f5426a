package solredor.MobileVoip.account;

/**
 * Holder for an SMS that another app asked to send (sms:/smsto: intents handled by MainActivity).
 */
public class SmsManager {

    public static class SmsDetails {
        public String number;
        public String recipient;
        public String body;
    }
}
