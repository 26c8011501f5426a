/*
 * Defines the contract between the user account layer and its host: enums that turn integer ids
 * into named constants and back, small value holders for phone numbers, account details,
 * registration and location results, and the methods an implementation supplies. Each enum keeps
 * its id in a final field and returns it from getId. Its static parse switch maps the id back and
 * throws InvalidParameterException for any id without a constant, so ids and parse cases must
 * change together. Most methods return void and carry results as arguments, and several come as
 * Success/Failed or Ok/Error pairs.
 */
package GarleLin.UserAccount;

import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * Types nested in an interface are implicitly public and static, so they are used as
 * IUserAccount.UserState and the like without any outer instance.
 */
public interface IUserAccount {
    // Constants
    public enum ConnectionType {
        TCP(0),
        VTP(1),
        ;

        private final int id;
        ConnectionType(int i) {
            id = i;
        }

        public int getId() {
            return id;
        }

        /**
         * Only 0 and 1 are accepted; parse(2) throws InvalidParameterException rather than
         * returning null.
         */
        public static ConnectionType parse(int id){
            switch (id){
                case 0:
                    return ConnectionType.TCP;
                case 1:
                    return ConnectionType.VTP;
                default:
                    throw new InvalidParameterException();
            }
        }
    }

    /**
     * Ids run 0 to 5 but do not follow network generation: 3G is 2, 2G is 4 and 4G is 5. A larger
     * id therefore does not mean a faster network.
     */
    public enum InternetConnectionType {
        connectionTypeUnknown(0),
        connectionTypeWiFi(1),
        connectionType3G(2),
        connectionTypeNoInternet(3),
        connectionType2G(4),
        connectionType4G(5),
        ;

        private final int id;
        InternetConnectionType(int i) {
            id = i;
        }

        public int getId() {
            return id;
        }

        public static InternetConnectionType parse(int id){
            switch (id){
                case 0:
                    return connectionTypeUnknown;
                case 1:
                    return connectionTypeWiFi;
                case 2:
                    return connectionType3G;
                case 3:
                    return connectionTypeNoInternet;
                case 4:
                    return connectionType2G;
                case 5:
                    return connectionType4G;
                default:
                    throw new InvalidParameterException();
            }
        }
    }

    /**
     * Declared without public but still public, as is every member of an interface. Ids start at
     * 1, so each id is its ordinal plus one and parse(0) throws.
     */
    enum OutboxStatus
    {
        Unread(1),
        Read(2),
        Removed(3),
        Opened(4),
        ;
        private final int id;
        OutboxStatus(int i) {
            id = i;
        }

        public int getId() {
            return id;
        }


        public static OutboxStatus parse(int id){
            switch (id){
                case 1:
                    return OutboxStatus.Unread;
                case 2:
                    return OutboxStatus.Read;
                case 3:
                    return OutboxStatus.Removed;
                case 4:
                    return OutboxStatus.Opened;
                default:
                    throw new InvalidParameterException();
            }
        }
    }

    /**
     * Ids run from -1 to 11 without gaps, so ordinal() is always id plus one; the value parse
     * accepts is getId, not ordinal().
     */
    public enum UserState {
        /// <summary>
        /// The state is unknown.
        /// </summary>
        Unknown(-1),

        /// <summary>
        /// The UserAccount is trying to connect to the server.
        /// </summary>
        Connecting(0),

        /// <summary>
        /// The UserAccount is no longer connected to the server.
        /// </summary>
        Disconnected(1),

        /// <summary>
        /// The UserAccount is connected, but not logged on.
        /// </summary>
        LoggedOff(2),

        /// <summary>
        /// The UserAccount is waiting for the server's logon reply.
        /// </summary>
        LoggingOn(3),

        /// <summary>
        /// The UserAccount has send a request to logon.
        /// </summary>
        LogonRequest(4),

        /// <summary>
        /// The UserAccount has been successfully logged on to the server.
        /// </summary>
        LoggedOn(5),

        /// <summary>
        /// The UserAccount has failed to log on to the server.
        /// </summary>
        LoggedOnFailed(6),

        StartCalibrating(7),

        ReadyCalibrating(8),

        NoInternet(9),

        /// <summary>
        /// The UserAccount has successfully stated to logoff.
        /// </summary>
        LoggedOffByUser(10),

        Connected(11),      // TCP connected but not already logged on
        ;

        private final int id;
        UserState(int i) {
            id = i;
        }

        public int getId() {
            return id;
        }

        /**
         * Each id from -1 to 11 has a case; any other value, for example 12, throws
         * InvalidParameterException.
         */
        public static UserState parse(int id){
            switch (id){
                case -1:
                    return Unknown;
                case 0:
                    return Connecting;
                case 1:
                    return Disconnected;
                case 2:
                    return LoggedOff;
                case 3:
                    return LoggingOn;
                case 4:
                    return LogonRequest;
                case 5:
                    return LoggedOn;
                case 6:
                    return LoggedOnFailed;
                case 7:
                    return StartCalibrating;
                case 8:
                    return ReadyCalibrating;
                case 9:
                    return NoInternet;
                case 10:
                    return LoggedOffByUser;
                case 11:
                    return Connected;
                default:
                    throw new InvalidParameterException();
            }
        }

        /**
         * Switches on the stored id rather than on the constant, so each case label must match the
         * id given in the constant list. Every current constant has a case, so the empty-string
         * default is reached only if an id is added without a label here.
         */
        public String toUserFriendlyString(){
            String result;
            switch (id) {
                case -1:
                    result = "Unknown...";
                    break;
                case 0:
                    result = "Connecting...";
                    break;
                case 1:
                    result = "Disconnected...";
                    break;
                case 2:
                    result = "Logged off";
                    break;
                case 3:
                    result = "Logging on...";
                    break;
                case 4:
                    result = "Logon request";
                    break;
                case 5:
                    result = "Logged on";
                    break;
                case 6:
                    result = "Logged on Failed";
                    break;
                case 7:
                    result = "Start calibrating...";
                    break;
                case 8:
                    result = "Ready calibrating";
                    break;
                case 9:
                    result = "No internet";
                    break;
                case 10:
                    result = "Logged off by user";
                    break;
                case 11:
                    result = "Connected";
                    break;
                default:
                    result = "";
                    break;
            }
            return result;
        }
    }

    /**
     * Plain mutable holder; the constructor checks nothing, so the prefix and the number may be
     * null or empty.
     */
    class PhoneNumber {
        public int mCountry;
        public String mPrefix;
        public String mPhoneNumberWithoutPrefix;

        public PhoneNumber(int mCountry, String mPrefix, String mPhoneNumberWithoutPrefix) {
            this.mCountry = mCountry;
            this.mPrefix = mPrefix;
            this.mPhoneNumberWithoutPrefix = mPhoneNumberWithoutPrefix;
        }

        @Override
        public String toString() {
            // Locale.US keeps %d as ASCII digits whatever the device locale, and a null string
            // prints as null inside the quotes.
            return String.format(Locale.US, "mCountry=%d, mPrefix='%s', mPhoneNumberWithoutPrefix='%s'",
                    mCountry, mPrefix, mPhoneNumberWithoutPrefix);
        }
    }

    class PhoneNumberClean {
        public String sPhoneNumberClean;
    }

    /**
     * Plain mutable holder of login and SIP settings. As the two checks below read them, an empty
     * string or a port of -1 marks a SIP setting as absent.
     */
    class UserAccountInfo {
        // User name
        public String sUserName;
        // Password
        public String sPassword;
        // The user's phone number
        public PhoneNumber mPhoneNumber;
        // SIP provider name
        public String SIPProviderName;
        public String ProxyHost;
        public int ProxyPort;
        public String RegistrarHost;
        public int RegistrarPort;

        /**
         * contentEquals is called on the field itself, so SIPProviderName must be non-null or a
         * NullPointerException is thrown.
         */
        public boolean hasSIPProvider() {
            return !SIPProviderName.contentEquals("");
        }

        /**
         * True only when both hosts are non-empty and neither port is -1. For example, ProxyHost
         * "a", RegistrarHost "b", ProxyPort 5060 and RegistrarPort -1 give false. Any other port
         * value, including 0, counts as set. The hosts are tested before the ports, so a null host
         * throws unless an earlier test already ended the expression.
         */
        public boolean hasSIPDetails() {
            return !(ProxyHost.contentEquals("") ||
                    RegistrarHost.contentEquals("") ||
                    ProxyPort == -1 ||
                    RegistrarPort == -1);
        }

        @Override
        public String toString() {
            // Only the user name and phone number are printed, so sPassword and the SIP fields
            // stay out of the string. The phone number goes through PhoneNumber.toString, or
            // prints as null.
            return String.format(Locale.US, "sUserName={%s}, mPhoneNumber={%s}", sUserName, mPhoneNumber);
        }
    }

    /**
     * No constructor, so both flags start false until whatever fills the object sets them.
     */
    class RegistrationResult {
        public boolean mCreating;
        public boolean mSuccess;
    }

    class WxxProduct {
        public int    wxxProductNr;
    }

    /**
     * latitude and longitude default to 0.0 and result to null. An object that was never filled
     * therefore cannot be told apart by its coordinates alone, and result is the field that says
     * whether a location was found.
     */
    class LocationResult {

        public enum Result {
            /// <summary>
            /// A location was determined successfully. 
            /// </summary>
            locationSuccess(0),

            /// <summary>
            /// No location provider is present or supported.
            /// </summary>
            locationNoProvider(1),

            /// <summary>
            /// The location provider is disabled.
            /// </summary>
            locationProviderDisabled(2),

            /// <summary>
            /// The location provider is temporarily unavailable.
            /// </summary>
            locationProviderTemporarlyUnavailable(3),

            /// <summary>
            /// The location provider is out of service.
            /// </summary>
            locationProviderOutOfService(4),

            /// <summary>
            /// The method IUserAccount.GetLocation is not implemented.
            /// </summary>
            locationNotImplemented(5);

            private final int id;
            Result(int i) {
                id = i;
            }

            public int getId() {
                return id;
            }

            /**
             * Same pattern as the other enums: ids 0 to 5 map to constants, and any other id
             * throws InvalidParameterException.
             */
            public static Result parse(int id) {
                switch (id) {
                    case 0:
                        return locationSuccess;
                    case 1:
                        return locationNoProvider;
                    case 2:
                        return locationProviderDisabled;
                    case 3:
                        return locationProviderTemporarlyUnavailable;
                    case 4:
                        return locationProviderOutOfService;
                    case 5:
                        return locationNotImplemented;
                    default:
                        throw new InvalidParameterException();
                }
            }
        }

        public double latitude;
        public double longitude;
        public Result result;
    }

    // Functions
    // Returns current connection type to the voip network
    int IUserAccountGetConnectionType();

    void IUserAccountGetAutoLoginUrlResult(int transactionNr, int loginError, String loginUrl);
    // If a new verification code is generated, the actual expire time is passed back
    void IUserAccountNewVerificationCodeResult(int mobileTransactionNr, int loginError, int timeout);
    // Get the current cellular network type of the device
    String IUserAccountGetNativeCellularNetworkType();
    /**
     * Takes the ConnectionType enum rather than its id, so a raw id must first pass through
     * ConnectionType.parse, which throws for anything but 0 and 1.
     */
    void IUserAccountCreateAccountResult(final ConnectionType connectionType, final boolean success, final int registrationError, final int errorCode);
    void IUserAccountSendFeedbackOk(int transactionID);                  // feedback send ok
    /**
     * Image ids and image numbers arrive as two separate arrays, and nothing in the signature ties
     * their lengths together.
     */
    void IUserAccountVoipClientContact(String username, String displayName, String firstName, String secondName, int status, String imageIds[], int imageNumbers[]);
    void IUserAccountGetPushToken();
    void IUserAccountPhoneNumberListUpdated();
    void IUserAccountUserBalanceInformationString(float actualBalance, String currencySymbol, String sBalance);
    void IUserAccountRegistrationFailed(int result, int errorCode);
    void IUserAccountSendFeedbackError(int transactionID, int result);                 // feedback send error
    void IUserAccountNarratorVerificationRequestFailed(final int result, final int errorCode);
    /**
     * Takes both enums rather than raw ids; UserState.toUserFriendlyString turns the state into
     * display text.
     */
    void IUserAccountUserLogonResult(ConnectionType connectionType, UserState state, int errorCode, String message);
    void IUserAccountBannerHide();
    void IUserAccountNarratorVerificationRequestSuccess(final int result);
    /**
     * Product names and product ids come as two separate arrays, and the permission flag is passed
     * apart from the numeric result.
     */
    void IUserAccountAllowedInAppProductsResult(int result, boolean isInAppPurchaseAllowed, String inAppProductList[], int inAppproductIdList[]);
    void IUserAccountGetContactList();
    /**
     * The provider data arrives as three int arrays and one String array, with no length relation
     * enforced by the signature.
     */
    void IUserAccountProviderListResult(int transactionNr, int result, int[] providers, int[] quota, int[] available, String[] provider);
    void IUserAccountBannerShowContent(String imageURL,String altText);
    // Get the device identifier, must be unique.
    String IUserAccountGetDeviceIdentifier();
    /**
     * The only method here that takes a LocationResult; its fields are public, so an
     * implementation can set latitude, longitude and result in place as well as return the
     * boolean.
     */
    boolean IUserAccountGetLocation(int transactionId,LocationResult result);
    void IValidateVerificationCode(int MobileTransactionID);
    // Serves as callback from the UserAccount Plugin to show a banner, but with thirdparty images (i.e. from a server)
    void IUserAccountBannerThirdParty(String ContentImageURL[], String TrackNavigateURL[]);
    void IUserAccountVerificationValidationRequestFailed(int transactionID, int errorCode);
    int IUserAccountGetWxxProductNumber();
    void IUserAccountVerificationValidationRequestSuccess(int transactionID);
    void IUserAccountSIPProviderListResult(int transactionId, String SIPProviders[]);
    /**
     * Same shape as IUserAccountCreateAccountResult, so the same ConnectionType.parse conversion
     * applies to a raw id.
     */
    void IUserAccountValidateVerificationCodeResult(final ConnectionType connectionType, final boolean success, final int registrationError, final int errorCode);
    void IUserAccountNotificationConfirmation(String messageID[]);
    /**
     * Unlike most results in this interface, errorCode is a String here and fromCache is an int
     * rather than a boolean, so both are read as passed.
     */
    void IUserAccountValidatePhoneNrVerificationCodeResult(int mobileTransactionNr, String sMessage, boolean registered, int fromCache, String errorCode);
    void IUserAccountCancelGetLocation(int MobileTransactionNr);
    /**
     * validationError is a String, while status carries the numeric value.
     */
    void IUserAccountValidatePhoneNrVerificationError(int mobileTransactionNr, String sMessage, int status, String validationError);
    void IUserAccountValidatePhoneNrVerificationCode(int registrationError, int expireTime, String verificationCode);
    void IUserAccountSmsVerificationRequestFailed(int transactionID, int errorCode);
    void IUserAccountSmsVerificationRequestSuccess(int transactionId, String message);
    void IUserAccountCallRegistrationUrl(String url);
}
