/*
 * Bridges Java callers to a native user-account layer, covering login, account details, caller ID,
 * phone-number verification, invitations, feedback and push messages. A single instance is created
 * lazily, and its native Init runs once. Many native getters return only a status and leave their
 * data in the public m_*OutputArg* fields, which Java wrappers then copy into caller objects.
 * Other results arrive through callback methods such as GetCliResult and GetPhoneNrInfoResult,
 * which store into fields that a wrapper reads after the native call returns. The wrappers reset
 * output fields before each native call so that fields the native side leaves untouched come back
 * as known defaults.
 */
package GarleLin.UserAccount;

import GarleLin.VCCBException;

import solredor.MobileVoip.trace.TraceScope;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class UserAccount
{

    /**
     * Lazily created shared instance; every wrapper below reads and writes its output fields, so
     * all callers share one set of results.
     */
    private static UserAccount instance;

    // Output arguments, filled in by the native layer
    public boolean m_bOutputArgVerifyRestricted;
    public boolean m_bOutputArgVerifyVerified;
    public int m_iOutputArgCountry;
    public int m_iOutputArgCountryCode;
    public int m_iOutputArgProxyPort;
    public int m_iOutputArgRegistrarPort;
    public int m_iOutputArgVerifyPhoneNrType;
    public int m_iOutputArgWxxProductNr;
    public String m_sOutputArgLableName;
    public String m_sOutputArgPassword;
    public String m_sOutputArgPhoneNumberClean;
    public String m_sOutputArgPhoneNumberWithoutPrefix;
    public String m_sOutputArgPrefix;
    public String m_sOutputArgProxyHost;
    public String m_sOutputArgRegistrarHost;
    public String m_sOutputArgSIPProviderName;
    public String m_sOutputArgUserName;
    public String m_sOutputArgVerifyPhoneNumber;

    /**
     * Creates the instance on first call and runs the native Init on it exactly once; later calls
     * return the same object without calling Init again.
     */
    public static UserAccount getInstance()
    {
        if (instance == null)
        {
            instance = new UserAccount();
            instance.Init();
        }
        return instance;
    }

    private UserAccount()
    {
    }

    /////////////////////////////Send Invitation to others to use mp///////////////////////////
    public void SendInvitation(InvitationType eType, String sEmailOrPhoneNumber, String sInvitationText)
    {
        // Passes the enum's numeric code to the native overload, so email becomes 75 and SMS
        // becomes 76.
        SendInvitation(eType.getId(), sEmailOrPhoneNumber, sInvitationText);
    }

    private native void SendInvitation(int iInvitationType, String sEmailOrPhoneNumber, String sInvitationText);

    public enum InvitationType
    {
        /// <summary>
        /// Send invitation via email.
        /// </summary>
        invitationTypeEmail(75),
        /// <summary>
        /// Send invitation via SMS / message service.
        /// </summary>
        invitationTypeSms(76);

        private final int code;

        private InvitationType(int code)
        {
            this.code = code;
        }

        public int getId()
        {
            return code;
        }

        /**
         * Maps a native code back to an InvitationType; any value other than 75 or 76 throws
         * InvalidParameterException rather than returning a default.
         */
        public static InvitationType parse(int id)
        {
            switch (id)
            {
                case 75:
                    return InvitationType.invitationTypeEmail;
                case 76:
                    return InvitationType.invitationTypeSms;
                default:
                    throw new InvalidParameterException();
            }
        }
    }


    /////////////////////////////UserName///////////////////////////
    public int GetUserName(String sDummyUserName)
    {
        // Returns the native status code unchanged; zero means the native call succeeded and
        // m_sOutputArgUserName holds the name.
        int iRet = GetUserName();
        if (iRet == 0)
        {
            String sUserName = m_sOutputArgUserName;
        }
        return iRet;
    }

    /**
     * Returns the user name that the native getter left in m_sOutputArgUserName, or null when the
     * native status is non-zero.
     */
    public String GetCurrentUserName()
    {
        if (GetUserName() == 0)
        {
            return m_sOutputArgUserName;
        }
        return null;
    }

    private native int GetUserName();


    /////////////////////////////Set UserName///////////////////////////

    public native int SetUserAccount(String sUserName, String sPassword);
    public native int SetUserAccountWithCountry(String sUserName, String sPassword, int iCountryId);

    /////////////////////////////Set SIP UserName///////////////////////////
    public native int SetSIPUserAccount(String sSipAuthID, String sPassword, String sServiceProviderID, String sStunServerAddress, int iStunServerPort,
                                        String sRegitrarAddress, int iRegitrarPort);



    /////////////////////////////Label Name///////////////////////////
    public String GetLabelName()
    {
        // Returns the native label from m_sOutputArgLableName only when the native getter reports
        // true; otherwise returns null.
        if (GetLableName())
        {
            return m_sOutputArgLableName;
        }
        else
        {
            return null;
        }
    }

    private native boolean GetLableName();

    /////////////////////////////Features///////////////////////////
    public native boolean IsFeatureEnabled(int iFeatureID);


    /////////////////////////////Registration///////////////////////////

    public static final int FEATURE_VOIP = 0;
    public static final int FEATURE_SMS = 1;
    /**
     * Same value, -1, that the account getters place in m_iOutputArgCountry before calling native
     * code.
     */
    public static final int NO_COUNTRY = -1;
    public static final int FEATURE_CALLERID = 2;
    public static final int FEATURE_PHONE2PHONE = 3;
    public static final int FEATURE_LOCALACCESS = 4;
    public static final int FEATURE_FEATURE1 = 5;
    public static final int FEATURE_MOBILETOPUP = 6;

    public native void SendAlive();
    public native void SendPurchaseStateChanged(String productId, String state);

    public native int GetState();
    public native int StartLogin(String sPassword);
    public native void LogOff();

    public native int SetFacebookSession(String sUserId, String sAccessToken, String sSessionSecret);

    private native int GetCountryCode();

    public native int CreateNewUserAccountCountry(String sEmail, String sPassword, int iCountryId);
    public native void GetBalanceInformationString(float[] fBalance, String[] sCurrency);

    public native String GetCurrency();

    public native String[] GetSubscriptionInformationStrings();

    public native void ForgotPassword(String sEmail);

    public native void CreateMVUser(int iCountryCode, int iLanguage, int iTimeZone, String sUserName, String sPassword, int iVerifcationCode,
                                    String sPhoneNr, String sEmailNr);

    /////////////////////////////Callerid///////////////////////////
    public static class Cli
    {
        /**
         * Simple holder for a caller-ID number and its restricted flag, built by GetCliResult.
         */
        public Cli(String phoneNr, boolean restricted)
        {
            this.phoneNr = phoneNr;
            this.restricted = restricted;
        }

        public String phoneNr;
        public boolean restricted;
    }

    /**
     * Written only by the GetCliResult callback and read by GetCallerId after the native GetCli
     * returns.
     */
    Cli callerId;
    private native int GetCli();
    public native int SetCli(String sPrefixNum, boolean bVerified);

    /**
     * Runs the native GetCli and throws VCCBException carrying the native code when it is
     * non-zero; on zero it returns the Cli that GetCliResult last stored.
     */
    public Cli GetCallerId() throws VCCBException
    {
        int ret = GetCli();
        if (ret != 0)
        {
            throw new VCCBException(ret);
        }

        return callerId;
    }

    /////////////////////////////Account Info Information///////////////////////////
    public int GetUserAccount(IUserAccount.UserAccountInfo accoundInfo)
    {
        // Clears the shared output fields first so that any field the native call does not set
        // reads as null, or -1 for the country.
        m_sOutputArgUserName = null;
        m_sOutputArgPassword = null;
        m_sOutputArgPrefix = null;
        m_sOutputArgPhoneNumberWithoutPrefix = null;
        m_iOutputArgCountry = -1;

        // The caller's info object is written only when the native status is zero; on failure it
        // keeps its previous contents and the code is returned.
        int iRet = GetUserAccount();
        if (iRet == 0)
        {
            accoundInfo.sUserName = m_sOutputArgUserName;
            accoundInfo.sPassword = m_sOutputArgPassword;

            // This variant never reads SIP data from the native side, so the SIP fields are always
            // filled with empty strings and -1 ports.
            accoundInfo.SIPProviderName = "";
            accoundInfo.ProxyHost = "";
            accoundInfo.RegistrarHost = "";
            accoundInfo.ProxyPort = -1;
            accoundInfo.RegistrarPort = -1;
        }
        return iRet;
    }

    private native int GetUserAccount();

    /**
     * Like GetUserAccount, but it also copies SIP provider, host and port data and may build a
     * phone number from the country, prefix and local number fields.
     */
    public int GetUserAccountWithCountry(IUserAccount.UserAccountInfo accoundInfo)
    {
        m_sOutputArgUserName = null;
        m_sOutputArgPassword = null;
        m_sOutputArgPrefix = null;
        m_sOutputArgPhoneNumberWithoutPrefix = null;
        m_iOutputArgCountry = -1;

        m_sOutputArgSIPProviderName = null;
        m_sOutputArgProxyHost = null;
        m_sOutputArgRegistrarHost = null;
        // Ports reset to 0 here, whereas GetSIPUserAccount resets them to -1, so an unset port
        // reads as 0 through this path.
        m_iOutputArgProxyPort = 0;
        m_iOutputArgRegistrarPort = 0;

        int iRet = GetUserAccountWithCountry();
        if (iRet == 0)
        {
            accoundInfo.sUserName = m_sOutputArgUserName;
            accoundInfo.sPassword = m_sOutputArgPassword;

            accoundInfo.SIPProviderName = m_sOutputArgSIPProviderName;
            accoundInfo.ProxyHost = m_sOutputArgProxyHost;
            accoundInfo.RegistrarHost = m_sOutputArgRegistrarHost;
            accoundInfo.ProxyPort = m_iOutputArgProxyPort;
            accoundInfo.RegistrarPort = m_iOutputArgRegistrarPort;

            // A phone number is built only when all three parts were set: for example, country 49
            // with a prefix and a local number gives a PhoneNumber, while country -1 or a null
            // prefix gives null.
            if (m_iOutputArgCountry == -1 || m_sOutputArgPrefix == null || m_sOutputArgPhoneNumberWithoutPrefix == null)
            {
                accoundInfo.mPhoneNumber = null;
            }
            else
            {
                accoundInfo.mPhoneNumber = new IUserAccount.PhoneNumber(m_iOutputArgCountry, m_sOutputArgPrefix, m_sOutputArgPhoneNumberWithoutPrefix);
            }
        }
        return iRet;
    }

    private native int GetUserAccountWithCountry();

    /**
     * Fetches SIP account data through the native getter and copies user, password, provider,
     * hosts and ports into the caller's object when the status is zero.
     */
    public int GetSIPUserAccount(IUserAccount.UserAccountInfo accoundInfo)
    {
        m_sOutputArgUserName = null;
        m_sOutputArgPassword = null;
        m_sOutputArgPrefix = null;
        m_sOutputArgPhoneNumberWithoutPrefix = null;
        m_iOutputArgCountry = -1;
        // SIP defaults are empty strings and -1 ports rather than null, so values the native side
        // leaves unset still read as empty text or -1.
        m_sOutputArgSIPProviderName = "";
        m_sOutputArgProxyHost = "";
        m_sOutputArgRegistrarHost = "";
        m_iOutputArgProxyPort = -1;
        m_iOutputArgRegistrarPort = -1;

        int iRet = GetSIPUserAccount();
        if (iRet == 0)
        {
            accoundInfo.sUserName = m_sOutputArgUserName;
            accoundInfo.sPassword = m_sOutputArgPassword;

            accoundInfo.SIPProviderName = m_sOutputArgSIPProviderName;
            accoundInfo.ProxyHost = m_sOutputArgProxyHost;
            accoundInfo.RegistrarHost = m_sOutputArgRegistrarHost;
            accoundInfo.ProxyPort = m_iOutputArgProxyPort;
            accoundInfo.RegistrarPort = m_iOutputArgRegistrarPort;
        }
        return iRet;
    }

    private native int GetSIPUserAccount();

    /**
     * Returns the country code from m_iOutputArgCountryCode when the native getter succeeds, and
     * -1 on any non-zero status.
     */
    public int GetCurrentCountryCode()
    {
        if (GetCountryCode() == 0)
        {
            return m_iOutputArgCountryCode;
        }
        else
        {
            return -1;
        }
    }

    /////////////////////////////Verify Phone Number///////////////////////////
    public List<PhoneVerifyInfo> mPhoneVerifyInfoList = null;
    /**
     * Last VoipIn number delivered by GetPhoneNrInfoResult; GetPhoneNumberInfo copies it into its
     * result after the native call returns.
     */
    String voipInNr;
    /**
     * Returns true and copies the cleaned number from m_sOutputArgPhoneNumberClean into the
     * caller's object only when the native check succeeds; on false the output object is left
     * untouched.
     */
    public Boolean IsContactRegistered(String sPhoneNr, IUserAccount.PhoneNumberClean outArgPhoneNumberClean)
    {
        if (IsContactRegistered(sPhoneNr))
        {
            outArgPhoneNumberClean.sPhoneNumberClean = m_sOutputArgPhoneNumberClean;
            return true;
        }
        return false;
    }

    private native boolean IsContactRegistered(String sPhoneNr);

    public native int SetPhoneNrInfo(int iCountryCode, int[] lPhoneNrType, String[] lPhoneNr);

    /**
     * Callback invoked once per phone entry while GetPhoneNrInfo runs. It requires
     * mPhoneVerifyInfoList to have been set by GetPhoneNumberInfo, and each call overwrites
     * voipInNr, so the last callback's value wins.
     */
    public void GetPhoneNrInfoResult(String voipInNr, boolean IsVerified, String phoneNr, int type)
    {
        this.voipInNr = voipInNr;
        // The raw type goes through PhoneNumberType.parse, so unknown codes become Unspecified
        // instead of failing.
        mPhoneVerifyInfoList.add(new PhoneVerifyInfo(new PhoneInfo(PhoneNumberType.parse(type), phoneNr), IsVerified));
    }

    private native void GetPhoneNrInfo();

    public static class PhoneVerifyInfo
    {
        public PhoneVerifyInfo(PhoneInfo phoneinfo, boolean verified)
        {
            this.phoneInfo = phoneinfo;
            this.verified = verified;
        }
        public PhoneInfo phoneInfo;
        public boolean verified;
    }

    /**
     * Pairs a number with its type; ordering compares the type first and then the number text.
     */
    public static class PhoneInfo implements Comparable<PhoneInfo>
    {
        public PhoneInfo(PhoneNumberType phoneNrType, String phoneNr)
        {
            this.phoneNrType = phoneNrType;
            this.phoneNr = phoneNr;
        }

        public PhoneNumberType phoneNrType;
        public String phoneNr;

        /**
         * Orders in reverse: the other object's fields are compared against this one. A null
         * argument sorts before this object.
         */
        public int compareTo(PhoneInfo r)
        {
            if (r == null)
            {
                return 1;
            }

            // Enum comparison uses declaration order, so sorting ascending yields VOIPIn, Mobile,
            // Office, Home, then Unspecified.
            int rc = r.phoneNrType.compareTo(this.phoneNrType);
            if (rc != 0)
            {
                return rc;
            }

            // Within one type, numbers sort in descending text order, so "555" comes before "123".
            return r.phoneNr.compareTo(this.phoneNr);
        }

    }

    /**
     * Result of GetPhoneNumberInfo: the VoipIn number plus one entry per callback, each starting
     * from a fresh empty list.
     */
    public static class PhoneNumberInfo
    {
        public String VoipInNr;
        public List<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<PhoneVerifyInfo>();
    }

    /**
     * Collects phone-verification data from the native layer through callbacks into a new result
     * object.
     */
    public PhoneNumberInfo GetPhoneNumberInfo()
    {
        PhoneNumberInfo result = new PhoneNumberInfo();
        // Points the shared list at the result's own list, so the callbacks made during
        // GetPhoneNrInfo append straight into the object that is returned.
        mPhoneVerifyInfoList = result.phoneVerifyInfoList;
        mPhoneVerifyInfoList.clear();
        // Callbacks to GetPhoneNrInfoResult happen during this call, which is why voipInNr is read
        // only after it returns.
        GetPhoneNrInfo();
        result.VoipInNr = this.voipInNr;
        return result;
    }


    public enum PhoneNumberType
    {
        Unspecified(0),
        /// <summary>
        /// Phone number is home number.
        /// </summary>
        Home(1),
        /// <summary>
        /// Phone number is office number.
        /// </summary>
        Office(2),
        /// <summary>
        /// Phone number is mobile number.
        /// </summary>
        Mobile(3),
        /// <summary>
        /// Phone number is VoipIn number.
        /// </summary>
        VOIPIn(99);

        private final int code;

        private PhoneNumberType(int code)
        {
            this.code = code;
        }

        public int getId()
        {
            return code;
        }

        /**
         * Unknown codes fall back to Unspecified rather than throwing, for example parse(5) gives
         * Unspecified; only 1, 2, 3 and 99 map to named types.
         */
        public static PhoneNumberType parse(int id)
        {
            switch (id)
            {
                case 99:
                    return PhoneNumberType.VOIPIn;
                case 3:
                    return PhoneNumberType.Mobile;
                case 2:
                    return PhoneNumberType.Office;
                case 1:
                    return PhoneNumberType.Home;
                default:
                    return PhoneNumberType.Unspecified;
            }
        }
    }

    public enum VerificationType
    {
        Unknown(0),
        Sms(1),
        Narrator(2);

        private final int code;

        private VerificationType(int code)
        {
            this.code = code;
        }

        public int getId()
        {
            return code;
        }

        /**
         * Any code other than 1 or 2 returns Unknown, including 0 and negative values.
         */
        public static VerificationType parse(int id)
        {
            switch (id)
            {
                case 0:
                    return VerificationType.Unknown;
                case 1:
                    return VerificationType.Sms;
                case 2:
                    return VerificationType.Narrator;
                default:
                    return VerificationType.Unknown;
            }
        }
    }


    private native int SendFeedback(int[] outRefrence, String sDescription, int iIssueType, String sEmailAddress);

    /**
     * Converts the issue enum to its code (0 to 7) and passes the caller's array and other
     * arguments straight to the native call, returning its status.
     */
    public int SendFeedBack(int[] outRefrence, String sDescription, EIssueType iIssueType, String sEmailAddress)
    {
        return SendFeedback(outRefrence, sDescription, iIssueType.getId(), sEmailAddress);
    }

    public enum EIssueType
    {
        /// <summary>
        /// Issue relates to audio.
        /// </summary>
        issueTypeAudio(0),
        /// <summary>
        /// Issue relates to connectivity.
        /// </summary>
        issueTypeConnectivity(1),
        /// <summary>
        /// Issue relates to stability.
        /// </summary>
        issueTypeStability(2),
        /// <summary>
        /// Issue relates to UI.
        /// </summary>
        issueTypeUserInterface(3),
        /// <summary>
        /// Issue relates to account.
        /// </summary>
        issueTypeAccount(4),
        /// <summary>
        /// General suggestion or feature request.
        /// </summary>
        issueTypeSuggestion(5),
        /// <summary>
        /// Any issue not listed from above.
        /// </summary>
        issueTypeNotListed(6),
        /// <summary>
        /// User cannot recover password.
        /// </summary>
        issueTypeForgotPassword(7);

        private final int code;

        private EIssueType(int code)
        {
            this.code = code;
        }

        public int getId()
        {
            return code;
        }

        /**
         * Strict inverse of getId: codes 0 to 7 map to issue types and any other value throws
         * InvalidParameterException.
         */
        public static EIssueType parse(int id)
        {
            switch (id)
            {
                case 0:
                    return EIssueType.issueTypeAudio;
                case 1:
                    return EIssueType.issueTypeConnectivity;
                case 2:
                    return EIssueType.issueTypeStability;
                case 3:
                    return EIssueType.issueTypeUserInterface;
                case 4:
                    return EIssueType.issueTypeAccount;
                case 5:
                    return EIssueType.issueTypeSuggestion;
                case 6:
                    return EIssueType.issueTypeNotListed;
                case 7:
                    return EIssueType.issueTypeForgotPassword;
                default:
                    throw new InvalidParameterException();
            }
        }
    }

    private native boolean GetWxxProductNr();

    /**
     * Copies m_iOutputArgWxxProductNr into the caller's object only when the native getter returns
     * true; returns false and leaves it unchanged otherwise.
     */
    public Boolean GetWxxProductNr(IUserAccount.WxxProduct outArgWxxProduct)
    {
        if (GetWxxProductNr())
        {
            outArgWxxProduct.wxxProductNr = m_iOutputArgWxxProductNr;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the native product number, or 0 when the native getter fails, so a failure and a
     * real value of 0 look the same to callers.
     */
    public Integer GetWxxProductNumber()
    {
        IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
        if (GetWxxProductNr(wxxProduct))
        {
            return wxxProduct.wxxProductNr;
        }
        return 0;
    }

    private native int StartNarratorVerificationRequest(int[] guidSysRef, String sPhoneNr);

    /**
     * Logs the phone number through TraceScope, then passes the reference array and number
     * unchanged to the native call and returns its status.
     */
    public int startNarratorVerificationRequest(int[] guidSysRef, String sPhoneNr)
    {
        TraceScope.logFormat(this, "startNarratorVerificationRequest - phoneNumber=%s", sPhoneNr);
        return StartNarratorVerificationRequest(guidSysRef, sPhoneNr);
    }

    private native void CancelNarratorVerificationRequest(int iSystemReference);

    /**
     * Logs the system reference, then asks the native layer to cancel that narrator verification
     * request.
     */
    public void cancelNarratorVerificationRequest(int iSystemReference)
    {
        TraceScope.logFormat(this, "cancelNarratorVerificationRequest - iSystemReference=%d", iSystemReference);
        CancelNarratorVerificationRequest(iSystemReference);
    }

    private native int StartSmsVerificationRequest(int[] guidSysRef, String sPhoneNr);

    public int startSmsVerificationRequest(int[] guidSysRef, String sPhoneNr)
    {
        TraceScope.logFormat(this, "startSmsVerificationRequest - phoneNumber=%s", sPhoneNr);
        return StartSmsVerificationRequest(guidSysRef, sPhoneNr);
    }

    private native void CancelSmsVerificationRequest(int iSystemReference);

    public void cancelSmsVerificationRequest(int iSystemReference)
    {
        TraceScope.logFormat(this, "CancelSmsVerificationRequest - iSystemReference=%d", iSystemReference);
        CancelSmsVerificationRequest(iSystemReference);
    }

    private native int StartValidateVerificationRequest(int[] guidSysRef, String sPhoneNr, String sExtCode);

    /**
     * Logs only the phone number, not the code in extCode, before passing all three arguments to
     * the native validation call.
     */
    public int startValidateVerificationRequest(int[] guidSysRef, String phoneNr, String extCode)
    {
        TraceScope.logFormat(this, "startValidateVerificationRequest - phoneNumber=%s", phoneNr);
        return StartValidateVerificationRequest(guidSysRef, phoneNr, extCode);
    }

    private native void CancelValidateVerificationRequest(int iSystemReference);

    public void cancelValidateVerificationRequest(int iSystemReference)
    {
        TraceScope.logFormat(this, "cancelValidateVerificationRequest - iSystemReference=%d", iSystemReference);
        CancelValidateVerificationRequest(iSystemReference);
    }

    public native void CancelGetProviderList(int iSystemReference);

    public native void CancelGetSIPProviderList(int iSystemReference);

    public native int RequestNewVerificationCode();
    public native int CheckVerificationCode(String sVerificationCode);
    public native int VerifyPhoneNr(int iPhoneNumberType, String sPhoneNr, int iVerificationType);
    public native int VerifyPhoneNrCode(int iRefrence, String sPhoneNr, String sExtCode);
    public native int GetProviderList(int[] lRefrence);
    public native int GetSIPProviderList(int[] lRefrence);
    public native void RegistrationResult(int iResult, byte[] jAccountID, int nAccountIDSize);
    public native int GetAutoLoginUrl(int[] lRefrence);
    public native void CancelGetUrl(int iSystemReference);
    public native int GetMobileTopUpUrl(String sDestinationPhoneNumber,int[] lRefrence);

    public native void SetContactList(String[] arrayNames, String[] arrayContacts, int size);

    public native int CalculateMyAccountAutoLoginParams(byte[] iUniqueDeviceID, String[] outArgParams);
    public native int GetAllowedInAppProducts(int[] outArgReferenceID);
    public native void CancelGetAllowedInAppProducts(int iSystemReference);

    /**
     * Callback that replaces callerId with a new Cli holding the delivered number and restricted
     * flag, for GetCallerId to return.
     */
    public void GetCliResult(String phoneNr, boolean restricted)
    {
        callerId = new Cli(phoneNr, restricted);
    }

    public native void CancelSendFeedback(int iSystemReference);

    /**
     * Called once by getInstance right after construction.
     */
    public native void Init();

    /**
     * Converts the result enum to its numeric id before handing the request id and coordinates to
     * the native layer.
     */
    public void GetLocationResult(int requestId, IUserAccount.LocationResult.Result result, double latitude, double longitude)
    {
        getLocationResult(requestId, result.getId(), latitude, longitude);
    }

    private native void getLocationResult(int requestId, int result, double latitude, double longitude);


    private native void UpdateOutboxStatus(int iMessageStatusID, long iMessageStatusCreatedTimestamp, int eStatus);

    /**
     * Logs the message id, timestamp and status through TraceScope, then forwards them to the
     * native call with the status converted to its numeric id.
     */
    public void updateOutboxStatus(int iMessageStatusID, long iMessageStatusCreatedTimestamp, IUserAccount.OutboxStatus eStatus)
    {
        TraceScope.logFormat(this, "updateOutboxStatus - iMessageStatusID=%d, iMessageStatusCreatedTimestamp=%ld, eStatus=%d", iMessageStatusID, iMessageStatusCreatedTimestamp, eStatus);
        UpdateOutboxStatus(iMessageStatusID, iMessageStatusCreatedTimestamp, eStatus.getId());
    }

    private native void GetNewPushMessages(String sApplicationID, long iTimestamp);

    /**
     * Logs the application id and timestamp through TraceScope, then passes both unchanged to the
     * native fetch of new push messages.
     */
    public void getNewPushMessages(String applicationId, long timestamp)
    {
        TraceScope.logFormat(this, "getNewPushMessages - sApplicationID=%s, timestamp=%ld", applicationId, timestamp);
        GetNewPushMessages(applicationId, timestamp);
    }

    public native void SetPushToken(String pushToken, String applicationId, int platform);
}
