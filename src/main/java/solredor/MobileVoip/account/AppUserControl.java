/*
 * Bridges the native account layer (UserAccount, reached under CLock where shared request
 * bookkeeping is touched) and the Android app. It starts account, provider-list, URL, feedback,
 * purchase and phone-verification requests, and receives their results through the IUserAccount*
 * callbacks, matching each result to its pending request by reference number. State changes are
 * published as broadcast Intents; dialogs are stored here and fetched by id. The user state set in
 * setCurrentUserState feeds PermissionChecker, which gates account actions, and for the SipGo type
 * also a SipLoginStateMachine that drives the login screen. initialize has to run before the state
 * and account callbacks, which use the handlers and application type it stores.
 */
package solredor.MobileVoip.account;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.VCCBException;
import GarleLin.WakeUp.IWakeUp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import solredor.MobileVoip.account.AppUserControlListener.VerifyHandler.VerifyResult;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.fingerprint.FingerprintTask;
import solredor.MobileVoip.NonWidgets.web.WebRequests;
import solredor.MobileVoip.NonWidgets.web.WebResponseListener;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.callerid.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.container.DialerFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.EventLog2.EventType;
import shared.MobileVoip.CallLogStore;
import shared.contacts.ContactSource;
import shared.contacts.ContactSourceFactory;
import shared.contacts.ContactsListener;

/**
 * Serves as the account listener for native callbacks, the web response listener for the
 * registration URL, the call-log listener asked after logon, and the contacts listener for
 * asynchronous contact changes. Request bookkeeping for providers, URLs, SMS text and purchases is
 * touched under CLock. The creation flow and the registration flags use this object's monitor
 * instead.
 */
public class AppUserControl implements WebResponseListener, AppUserControlListener, CallLogStore.Listener, ContactsListener {

    /**
     * Built in the constructor because it needs only resources. It reads this object's userState
     * each time a permission is asked, so its answers follow setCurrentUserState without any extra
     * notification.
     */
    final private PermissionChecker permissionChecker;
    /**
     * Read once from configuration in initialize. It selects the account web page in
     * getProductUrl, the logout path, and whether logon results also drive the SIP login state
     * machine.
     */
    private IConfigurationStorage.ApplicationType applicationType;
    /**
     * userState starts as Unknown, so the first state other than Unknown passes the duplicate
     * check in setCurrentUserState. previousUserState holds the state before the latest call;
     * after a repeated state it equals userState.
     */
    private IUserAccount.UserState userState = IUserAccount.UserState.Unknown;
    private IUserAccount.UserState previousUserState = IUserAccount.UserState.Unknown;
    /**
     * Null until the first balance of a session arrives. It is cleared on LoggedOff and
     * Disconnected, so the first balance after a new logon never counts as a credit increase.
     */
    private Float lastBalance = null;

    private CallDirection callControlHandler;
    private ConfigStorage configStorage;
    private ConnectivityControl networkInfo;
    private MobileApplication application;
    private UserAlertHandler wakeUpHandler;
    private VoipContacts callHandler;
    private PhoneDataManager phoneHandler;
    private FeedbackSender feedbackSender;
    private PurchaseFlow purchaseFlow;

    /**
     * Set once the native layer has asked for contacts. From then on onContactListUpdate forwards
     * contact changes as they arrive.
     */
    private boolean contactListRequested = false;
    /**
     * Non-null while an auto-login URL request is pending. Element 0 holds the native reference
     * that IUserAccountGetAutoLoginUrlResult matches, and openUrl uses the non-null value as a
     * one-at-a-time guard.
     */
    private int[] autoLoginUrlRequest = null;
    /**
     * providerList is rebuilt by IUserAccountProviderListResult. providerListState moves between
     * Idle, Receiving and Received. providerListRequest[0] receives the native reference that
     * cancelProviderList needs.
     */
    private ArrayList<ListItem> providerList = new ArrayList<ListItem>();
    private ReceiveState providerListState = ReceiveState.Idle;
    private int[] providerListRequest = new int[1];
    private int applicationId;

    /**
     * Balance snapshot returned by getUiNotifier. updateBalance writes both fields before
     * broadcasting, so receivers read fresh values. Its listener is an empty anonymous instance.
     */
    public BalanceInfo uiState = new BalanceInfo(new BalanceInfo.Listener() {
    });

    /**
     * Picks the account web page for the application type. For MobileVoip and MobiCalls the
     * product number is appended when the native layer reports one; otherwise the plain site is
     * used. Types not listed keep the initial default URL. Locale.US keeps the number in ASCII
     * digits whatever the device locale, so product 42 gives product=42. Both openUrl and the
     * auto-login error path fall back to this URL.
     */
    private String getProductUrl() {
        String url = "http://www.company.example/";

        IUserAccount.WxxProduct cWxxProduct = new IUserAccount.WxxProduct();
        switch (applicationType) {
            case MobileVoip:
                if (UserAccount.getInstance().GetWxxProductNr(cWxxProduct)) {
                    url = String.format(Locale.US, "https://www.voiceapp.example/mobile/myaccount.php?product=%d", cWxxProduct.wxxProductNr);
                } else {
                    url = "http://www.voiceapp.example/mobile/";
                }
                break;
            case Scydo:
            case ScydoTest:
                url = "http://www.chatapp.example/";
                break;
            case SipGo:
                url = "http://www.phoneone.example/";
                break;
            case YourDialer:
                url = "http://www.phonetwo.example/";
                break;
            case SoftDialer:
                url = "http://www.phonethree.example/";
                break;
            case MobiCalls:
                if (UserAccount.getInstance().GetWxxProductNr(cWxxProduct)) {
                    url = String.format(Locale.US, "https://www.talkapp.example/mobile/myaccount.php?product=%d", cWxxProduct.wxxProductNr);
                } else {
                    url = "http://www.talkapp.example/";
                }
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * Current step of account creation. It changes only through setCreationState, called from the
     * onCreationEvent table.
     */
    private CreationState creationState = CreationState.Idle;

    /**
     * The application object serves as the Android context for resources and broadcasts, and also
     * as the owner of settings and the stop hook. Only collaborators that need no handlers are
     * built here; the rest arrive in initialize.
     */
    public AppUserControl(MobileApplication context, int appId) {
        this.context = context;
        this.application = context;
        this.applicationId = appId;
        permissionChecker = new PermissionChecker(context);
        feedbackSender = new FeedbackSender();
        loginStateMachine = new SipLoginStateMachine(context, this);
    }

    /**
     * Stores the collaborators and reads the application type. setCurrentUserState, logout and
     * getProductUrl use these values, so this must complete before any native callback arrives.
     */
    public void initialize(
            CallDirection cch,
            ConfigStorage configStorage,
            ConnectivityControl ni,
            UserAlertHandler wakeUpHandler,
            VoipContacts callHandler,
            PhoneDataManager phoneHandler) {

        callControlHandler = cch;
        this.configStorage = configStorage;
        this.networkInfo = ni;
        this.wakeUpHandler = wakeUpHandler;
        this.callHandler = callHandler;
        this.phoneHandler = phoneHandler;

        IConfigurationStorage.CApplicationInfo cApplicationInfo = new IConfigurationStorage.CApplicationInfo();
        this.configStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);

        applicationType = cApplicationInfo.eApplicationType;
    }

    /**
     * Central entry for user-state changes, called from IUserAccountUserLogonResult with the error
     * text and the error header. A repeated state only logs and makes previousUserState equal to
     * the current state. A new state may show a diagnostic dialog, updates analytics and
     * permissions, drives the creation flow, retries the connection and updates the crash
     * reporter, in that order. It then stores the state, broadcasts it, and adjusts call blocking
     * and the dialer.
     */
    public void setCurrentUserState(IUserAccount.UserState s, int errorNr, final String text,
                                    final String capiText) {
        Log2.logTrace("MobileVoip", "[AppUserControl::SetCurrentUserState] User is " + s);

        EventLog2.log(EventType.User, "User state: " + s.toString());

        if (userState == s) {
            Log2.logTrace("MobileVoip", "[AppUserControl::SetCurrentUserState] UserState is allready set to: " + s);
            previousUserState = userState;
            return;
        } else {
            // The diagnostic dialog is shown only for failures that are not explained otherwise.
            // LoggedOnFailed stays quiet when capiText is null or contains either code shown.
            // Disconnected stays quiet when there is no internet and the error is connection lost.
            // NoInternet stays quiet when the device really has no connection. Every other state
            // is quiet.
            boolean showFullDiagnostic = true;
            switch (s) {
                case LoggedOnFailed:
                    if (capiText == null || capiText.contains("(133)") || capiText.contains("(113)")) {
                        showFullDiagnostic = false;
                    }
                    break;
                case Disconnected:
                    IUserAccount.InternetConnectionType networkType = networkInfo.getConnectionType();
                    if (networkType == IUserAccount.InternetConnectionType.connectionTypeNoInternet &&
                            errorNr == ErrorCode.connectionLostError.getCode()) {
                        showFullDiagnostic = false;
                    }
                    break;
                case NoInternet:
                    IUserAccount.InternetConnectionType cConnectionType = networkInfo.getConnectionType();
                    if (cConnectionType == IUserAccount.InternetConnectionType.connectionTypeNoInternet) {
                        showFullDiagnostic = false;
                    }
                    break;
                default:
                    Log2.logTrace("MobileVoip", "Should we start dynamic test? -> eCurrentUserState: " + s);
                    showFullDiagnostic = false;
                    break;
            }

            if (showFullDiagnostic) {
                showDialog("Connection Lost (" + s + ")", null, null, null);
            }
            if (s == IUserAccount.UserState.LoggedOnFailed ||
                    s == IUserAccount.UserState.Disconnected ||
                    s == IUserAccount.UserState.NoInternet) {
                EventLog2.log(EventType.User, "Error: " + capiText + " - " + text);
            }

            // Permission checks receive the new state s before userState is stored below. A
            // Disconnected state also returns the creation flow to Idle from Creating,
            // Asking_Validate_Code or Validating.
            updateAnalytics(s);
            permissionChecker.onUserStateChanged(s);
            if (s == IUserAccount.UserState.Disconnected) {
                onCreationEvent(CreationEvent.disconnected);
            }

            // Allows up to three connection retries. With registrationRetries at 0, 1 and 2, each
            // NoInternet state triggers retryConnection and increments the counter; at 3,
            // NoInternet no longer retries. The counter returns to 0 only when LoggedOn is
            // reached.
            if (s == IUserAccount.UserState.NoInternet &&
                    registrationRetries < 3L) {
                networkInfo.retryConnection();
                registrationRetries += 1L;
            }

            // The crash reporter carries the user name only while logged on; any other state
            // blanks it. Reaching LoggedOn also dismisses an alert dialog still open on the
            // current activity.
            String username = getUserName();
            boolean loggedIn = username != null && s == IUserAccount.UserState.LoggedOn;
            if (loggedIn) {
                CrashReporter.setUserName(username);
                if (BaseActivity.currentActivity != null) {
                    BaseActivity.currentActivity.dismissAlertDialog();
                }
            } else {
                CrashReporter.setUserName("");
            }

            // Stored before the broadcasts, so receivers that call getUserState or
            // getPreviousUserState see the new pair. During shutdown the state is still recorded,
            // but no broadcast, call-blocking change or dialer update follows.
            previousUserState = userState;
            userState = s;

            Log2.logDebug("MobileVoip", "[AppUserControl::SetCurrentUserState] >>>>>>>>>>>>>>>>>>>> Current User state: " + userState + " , previous: " + previousUserState + " <<<<<<<<<<<<");

            if (MobileVoipApplication.instance.isShuttingDown()) {
                return;
            }

            // Carries the current and previous state ids together with the error text and header.
            // A second intent without extras follows for listeners that only need to know that the
            // state changed.
            Intent serviceIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
            serviceIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", s.getId());
            serviceIntent.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
            serviceIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", text);
            serviceIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", capiText);
            context.sendBroadcast(serviceIntent);

            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
            context.sendBroadcast(intent);

            // Calls are unblocked only in LoggedOn. LoggedOff and Disconnected block calls, reset
            // the phone-to-phone machine, clear the last balance, blank the balance display and
            // reset the VoIP contacts. Other states leave calls as they were.
            if (userState == IUserAccount.UserState.LoggedOn) {
                registrationRetries = 0L;
                Log2.logInfo("mv", "User was logged on");
                callControlHandler.setCallBlocked(false);
            } else if (userState == IUserAccount.UserState.LoggedOff || userState == IUserAccount.UserState.Disconnected) {
                lastBalance = null;
                callControlHandler.setCallBlocked(true);
                callControlHandler.resetP2PStateMachine();
                updateBalance("", false);
                callHandler.reset();
            }

            // The dialer is updated only for transitions into or out of LoggedOn, or away from the
            // initial Unknown state. For example, a change from NoInternet to Disconnected skips
            // it.
            if (previousUserState == IUserAccount.UserState.LoggedOn || userState == IUserAccount.UserState.LoggedOn || previousUserState == IUserAccount.UserState.Unknown) {
                DialerFragment.updateUserState(MainActivity.instance, userState, previousUserState);
            }
        }
    }

    /**
     * Maps the state to an analytics action string, appending the state name for states not
     * listed, and records one event. Nothing is recorded while the application instance is not
     * set. On LoggedOn it also starts a call-log resolve whose answer arrives in
     * onCallLogResolved.
     */
    private void updateAnalytics(IUserAccount.UserState s) {
        if (MobileVoipApplication.instance != null) {

            String sAction = "";

            switch (s) {
                case LoggedOnFailed:
                    sAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOnFailed);
                    break;
                case Disconnected:
                    sAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDisconnected);
                    break;
                case NoInternet:
                    sAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateNoInterner);
                    break;
                case LoggedOff:
                    sAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff);
                    break;
                case LoggedOn:
                    sAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn);
                    break;
                default:
                    sAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDefault) + s;
                    break;
            }

            MobileVoipApplication.instance.getServiceManager().trackEvent(
                    context.getResources().getString(R.string.AnalyticsCategories_UserControl),
                    sAction,
                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

            if (s == IUserAccount.UserState.LoggedOn) {
                CallLogStore.instance.resolve(this, 50);
            }
        }
    }

    /**
     * Starts a native provider-list request from Idle or Received, and moves to Receiving when the
     * native layer accepts it with 0. While Receiving, no second request is made and 0 is
     * returned. A non-zero native result leaves the state unchanged and is returned to the caller.
     * Runs under CLock, which the result callback also takes.
     */
    public int getProviderList() {
        CLock.getInstance().myLock();
        int iResult = 0;
        switch (providerListState) {
            case Idle:
                iResult = UserAccount.getInstance().GetProviderList(providerListRequest);
                if (iResult == 0) {
                    setProviderListState(ReceiveState.Receiving);
                }
                break;
            case Received:
                iResult = UserAccount.getInstance().GetProviderList(providerListRequest);
                if (iResult == 0) {
                    setProviderListState(ReceiveState.Receiving);
                }
                break;
            default:
                break;
        }
        CLock.getInstance().myUnlock();
        return iResult;
    }

    /**
     * Only a request in Receiving is cancelled, using the stored reference. The state returns to
     * Idle, so the next getProviders starts a new request.
     */
    public void cancelProviderList() {
        CLock.getInstance().myLock();
        switch (providerListState) {
            case Receiving:
                UserAccount.getInstance().CancelGetProviderList(providerListRequest[0]);
                setProviderListState(ReceiveState.Idle);
                break;
            default:
                break;
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * Passes the creation details to the native layer under CLock. The outcome arrives later
     * through IUserAccountCreateAccountResult or IUserAccountRegistrationFailed.
     */
    public void createMvUser(int iProviderRank, int iPhoneNrType, int iCountryCode, String sLanguage,
                             String sPhoneNr, int iCallerIdCountryCode, String sPassword, String sAreaCode) {
        CLock.getInstance().myLock();
        UserAccount.getInstance().CreateMVUser(iProviderRank, iPhoneNrType, iCountryCode, sLanguage, sPhoneNr, iCallerIdCountryCode, sPassword, sAreaCode);
        CLock.getInstance().myUnlock();
    }

    /**
     * Returns the list only in Received. Otherwise it returns null and, from Idle, starts a
     * request, so callers ask again after the PROVIDER_LIST_STATE notice. update forces Idle,
     * which discards a received list and starts a fresh request even when one is already
     * receiving. For example, a second call without update while Receiving returns null and sends
     * nothing.
     */
    public ArrayList<ListItem> getProviders(boolean update) {
        if (update) {
            providerListState = ReceiveState.Idle;
        }

        switch (providerListState) {
            case Idle:
                if (getProviderList() != 0) {
                    cancelProviderList();
                }
                break;
            case Receiving:
                // Intentionally left blank
                break;
            case Received:
                return providerList;
            default:
                break;
        }

        return null;
    }

    /**
     * Stores the state at once but notifies on the UI thread, through the registration fragment
     * found by its class-name tag. When that fragment is not attached, the notice is dropped. The
     * runnable logs providerListState as it stands when the runnable runs, which may already be a
     * later state.
     */
    private void setProviderListState(ReceiveState s) {
        providerListState = s;
        final Intent serviceIntent = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
        serviceIntent.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", s.getValue());

        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TraceScope.logFormat(this, "setProviderListState - to: %s", providerListState.toString());
                RegistrationFragment fragment = (RegistrationFragment) MainActivity.instance.getSupportFragmentManager()
                        .findFragmentByTag(RegistrationFragment.class.getName());
                if (fragment != null) {
                    fragment.onProviderListState(serviceIntent);
                }
            }
        });
    }

    @Override
    public IUserAccount.UserState getUserState() {
        return userState;
    }

    public IUserAccount.UserState getPreviousUserState() {
        return previousUserState;
    }

    /**
     * Returns the SIP account read from the native layer, or null when the read reports a non-zero
     * result. isAccountSet and checkCredentials treat null as an account without credentials.
     */
    @Override
    public IUserAccount.UserAccountInfo getAccountInfo() {
        Log2.logInfo("UserControl", "[AppUserControl::GetCurrentAccountInfo]");

        IUserAccount.UserAccountInfo accountInfo = new IUserAccount.UserAccountInfo();

        if (UserAccount.getInstance().GetSIPUserAccount(accountInfo) == 0) {
            return accountInfo;
        } else {
            return null;
        }
    }

    public String getUserName() {
        Log2.logInfo("UserControl", "[AppUserControl::GetUserName]");

        return UserAccount.getInstance().GetCurrentUserName();
    }

    /**
     * Announces each creation step in one broadcast carrying the from and to values. The
     * verification type is added whenever the target is Asking_Validate_Code. The outcome of a
     * new-code request is added only for the step from Wait_Request_New_Validate_Code_Result back
     * to Asking_Validate_Code, so receivers can tell a fresh code from a rejected one.
     */
    private void setCreationState(CreationState to) {
        EventLog2.log(EventType.Creation, "Creation is " + to.toString());
        CreationState from = creationState;
        creationState = to;
        final Intent serviceIntent = new Intent("solredor.MobileVoip.BroadCastId.CREATION");
        serviceIntent.putExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", to.getValue());
        serviceIntent.putExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", from.getValue());

        if (to == CreationState.Asking_Validate_Code) {
            serviceIntent.putExtra("solredor.MobileVoip.Value.VALIDATION_TYPE", verificationType);
        }
        if (from == CreationState.Wait_Request_New_Validate_Code_Result && to == CreationState.Asking_Validate_Code) {
            serviceIntent.putExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", verificationOk);
        }
        TraceScope.logFormat(this, "setCreationState - from: %s to: %s", from, to);
        context.sendBroadcast(serviceIntent);
    }

    /**
     * verificationType and verificationOk are written by the verification callbacks just before
     * the event that broadcasts them. registrationState and registrationResult are written under
     * this object's monitor.
     */
    private int verificationType;
    private boolean verificationOk = false;
    private boolean registrationState = false;
    private boolean registrationResult = false;

    /**
     * Inputs to the creation transition table in onCreationEvent.
     */
    enum CreationEvent {disconnected, create_requested, create_failed, ask_validation, validation_requested, validation_ok, validation_wrong, validation_cancelled, request_new_validate_code, request_new_validate_code_result}

    /**
     * Transition table for account creation. It is synchronized so that events from different
     * callbacks apply one at a time. An event not listed for the current state is ignored, and
     * Created has no exits. Example: Idle plus create_requested gives Creating; then
     * ask_validation gives Asking_Validate_Code, validation_requested gives Validating,
     * validation_wrong goes back to Asking_Validate_Code, and validation_ok gives Created.
     */
    private synchronized void onCreationEvent(CreationEvent creationEvent) {
        TraceScope.logFormat(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, creationState);
        switch (creationState) {
            case Idle:
                switch (creationEvent) {
                    case create_requested:
                        setCreationState(CreationState.Creating);
                        break;
                    default:
                        break;
                }
                break;
            case Creating:
                switch (creationEvent) {
                    case ask_validation:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                    case create_failed:
                    case disconnected:
                        setCreationState(CreationState.Idle);
                        break;
                    default:
                        break;
                }
                break;
            case Asking_Validate_Code:
                switch (creationEvent) {
                    case request_new_validate_code:
                        setCreationState(CreationState.Wait_Request_New_Validate_Code_Result);
                        break;
                    case create_failed:
                    case validation_cancelled:
                    case disconnected:
                        setCreationState(CreationState.Idle);
                        break;
                    case validation_requested:
                        setCreationState(CreationState.Validating);
                        break;
                    default:
                        break;
                }
                break;
            case Validating:
                switch (creationEvent) {
                    case disconnected:
                        setCreationState(CreationState.Idle);
                        break;
                    case validation_wrong:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                    case validation_ok:
                        setCreationState(CreationState.Created);
                        break;
                    default:
                        break;
                }
                break;
            case Wait_Request_New_Validate_Code_Result:
                switch (creationEvent) {
                    case request_new_validate_code_result:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies both flags under the monitor, so the caller never sees the creating flag of one
     * update paired with the success flag of another.
     */
    public IUserAccount.RegistrationResult getRegistrationResult() {
        IUserAccount.RegistrationResult registrationResult = new IUserAccount.RegistrationResult();
        synchronized (this) {
            registrationResult.mCreating = registrationState;
            registrationResult.mSuccess = this.registrationResult;
        }

        return registrationResult;
    }

    /**
     * Reports a finished, successful registration with error 0 through the registration broadcast.
     */
    private void clearPendingRequests() {
        setRegistrationState(false, true, 0);
    }

    /**
     * Reports a finished, failed registration that carries the native error code.
     */
    private void finishRegistration(int errorCode) {
        setRegistrationState(false, false, errorCode);
    }

    /**
     * Updates both flags together. It then broadcasts them with the error header and text derived
     * from the code, and code 0 is mapped through ErrorCode.fromCode like any other.
     */
    private void setRegistrationState(boolean creating, boolean success, int errorCode) {
        synchronized (this) {
            registrationState = creating;
            registrationResult = success;
        }

        String header = ErrorCode.getHeader(ErrorCode.fromCode(errorCode), context);
        String text = ErrorCode.getText(ErrorCode.fromCode(errorCode), context);

        final Intent serviceIntent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        serviceIntent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", registrationResult);
        serviceIntent.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", registrationState);
        serviceIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", errorCode);
        serviceIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", text);
        serviceIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", header);
        context.sendBroadcast(serviceIntent);
    }

    /**
     * Null provider, proxy and server values become empty strings before the native call. A zero
     * result means the account was stored, and permission checks suspended by logout then resume.
     * Only a mask of the password reaches the trace.
     */
    public boolean setSipAccount(String userName, String password, String SIPProviderName,
                                 String SIPProxyItem, int SIPProxyPort, String SIPServerItem, int SIPServerPort) {
        EventLog2.log(EventType.User, "New account: " + userName);
        TraceScope.logFormat(this, "SetChangedUserAccount - sUsername=%s, sPassword=%s, SIPProvider=%s", userName, "*****", SIPProviderName);
        CLock.getInstance().myLock();
        int iSetUserAccountResult = UserAccount.getInstance().SetSIPUserAccount(
                userName,
                password,
                (SIPProviderName != null ? SIPProviderName : ""),
                (SIPProxyItem != null ? SIPProxyItem : ""),
                SIPProxyPort,
                (SIPServerItem != null ? SIPServerItem : ""),
                SIPServerPort);
        CLock.getInstance().myUnlock();
        if (iSetUserAccountResult == 0) {
            permissionChecker.resumeChecks();
            return true;
        }
        return false;
    }

    /**
     * Runnable for the wake-up identifier fetched in IUserAccountGetPushToken. run only traces the
     * identifier when one is set.
     */
    class WakeUpTask implements Runnable {
        IWakeUp.WakeUpIdentifier wakeUpId;

        public WakeUpTask(IWakeUp.WakeUpIdentifier wakeup) {
            wakeUpId = wakeup;
        }

        @Override
        public void run() {
            if (wakeUpId != null) {
                TraceScope.logFormat(this, "wakeUpId=%s", wakeUpId);
            }
        }
    }

    /**
     * Starts a native login for userName's stored account and returns the native error code, where
     * 0 means started. On success, suspended permission checks resume, so actions are judged by
     * the user state again.
     */
    public int startSignIn(String userName) {
        TraceScope.logFormat(this, "StartSignIn - %s", userName);
        int errorCode = UserAccount.getInstance().StartLogin(userName);
        if (errorCode == 0) {
            permissionChecker.resumeChecks();
        }
        EventLog2.log(EventType.VCCB, String.format(Locale.US, "StartSignIn for '%s' result=%d", userName, errorCode));
        return errorCode;
    }

    /**
     * Asks PermissionChecker first, which maps LogOut to checkState, so only a logged-on,
     * non-suspended user passes; a refusal shows the reason dialog. When allowed, checks are
     * suspended, so actions that go through checkState report need-login until a new sign-in.
     * SipGo logs off through its state machine; other types log off directly.
     */
    public void logout() {
        TraceScope.logFormat(this, "SignOut");
        EventLog2.log(EventType.VCCB, "SignOut requested");

        if (performAction(AccountAction.LogOut)) {
            permissionChecker.suspendChecks();
            switch (applicationType) {
                case SipGo:
                    cancelSipLogin();
                    break;
                default:
                    UserAccount.getInstance().LogOff();
                    break;
            }
        }
    }

    /**
     * Opens the account site through openUrl with the standard wait message.
     */
    public void openWebsite() {
        openUrl(context.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage));
    }

    /**
     * Runs one auto-login URL request at a time; a second call while one is pending only shows the
     * wait-for message. The URL arrives in IUserAccountGetAutoLoginUrlResult. If the native call
     * fails at once, the reference is cleared and the product URL opens directly. The wait message
     * is shown in both cases. CLock keeps the pending reference consistent with the result
     * callback.
     */
    public void openUrl(String waitMessage) {
        CLock.getInstance().myLock();
        TraceScope.begin();
        try {
            if (autoLoginUrlRequest == null) {
                autoLoginUrlRequest = new int[1];
                if (UserAccount.getInstance().GetAutoLoginUrl(autoLoginUrlRequest) != 0) {
                    autoLoginUrlRequest = null;
                    startBrowser(getProductUrl());
                }
                showMessage(waitMessage, Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                showMessage(context.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Maps a pending top-up URL reference to the sink that will receive the URL. An entry is
     * removed when its result arrives or when it is cancelled.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, MessageSink> topUpUrlCallbacks = new HashMap<Integer, MessageSink>();

    /**
     * Returns the native reference of the pending top-up URL request. It returns -1 when
     * originator is null or the native request fails; in that case no sink is stored and none will
     * be called.
     */
    public int startTopUpUrlRequest(MessageSink callback, String originator) {
        CLock.getInstance().myLock();
        TraceScope.begin();
        try {
            int[] data = new int[1];
            if (originator == null || UserAccount.getInstance().GetMobileTopUpUrl(originator, data) != 0) {
                return -1;
            }
            topUpUrlCallbacks.put(data[0], callback);
            return data[0];
        } finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Drops the sink, if any, so a late result finds none. The native request is cancelled for the
     * reference even when no sink was registered for it.
     */
    public void cancelGetUrl(int reference) {
        CLock.getInstance().myLock();
        TraceScope.begin();
        try {
            if (topUpUrlCallbacks.containsKey(reference)) {
                topUpUrlCallbacks.remove(reference);
            }
            CrashReporter.log(this.getClass().getName() + ".CancelGetUrl() > use MobileTopUpUrlReferences: " + reference);
            UserAccount.getInstance().CancelGetUrl(reference);
        } finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context here is the application, not an
     * activity.
     */
    private void startBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    /**
     * Success clears the pending registration flags and broadcasts success. Failure broadcasts the
     * error and moves the creation flow back to Idle from Creating or Asking_Validate_Code.
     */
    @Override
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType eConnectionType, boolean bSuccess, int iError, int iErrorCode) {
        TraceScope.logFormat(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", eConnectionType.toString(), (bSuccess ? "true" : "false"), iError, iErrorCode);
        EventLog2.log(EventType.VCCB, "IUserAccountCreateAccountResult");
        if (bSuccess) {
            clearPendingRequests();
        } else {
            finishRegistration(iError);
            onCreationEvent(CreationEvent.create_failed);
        }
    }

    /**
     * Gives the same outcome as a failed create result, but the creation event is applied before
     * the registration broadcast.
     */
    @Override
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode) {
        TraceScope.logFormat(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
        EventLog2.log(EventType.VCCB, "IUserAccountRegistrationFailed");

        onCreationEvent(CreationEvent.create_failed);
        finishRegistration(iError);
    }

    /**
     * Acts only in Validating, where success leads to Created and failure back to
     * Asking_Validate_Code. In every other state the event is ignored.
     */
    @Override
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType eConnectionType, boolean bSuccess, int iError, int iErrorCode) {
        TraceScope.logFormat(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", eConnectionType.toString(), (bSuccess ? "true" : "false"), iError, iErrorCode);
        EventLog2.log(EventType.VCCB, "IUserAccountValidateVerificationCodeResult");

        if (bSuccess) {
            onCreationEvent(CreationEvent.validation_ok);
        } else {
            onCreationEvent(CreationEvent.validation_wrong);
        }
    }

    /**
     * Stores the code type and whether the request succeeded (error 0) before raising the event.
     * setCreationState puts both into the broadcast for the step back to Asking_Validate_Code.
     */
    @Override
    public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType) {
        TraceScope.logFormat(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
        EventLog2.log(EventType.VCCB, "IUserAccountNewVerificationCodeResult");
        verificationType = iVerificationType;
        verificationOk = iError == 0;
        onCreationEvent(CreationEvent.request_new_validate_code_result);
    }

    /**
     * Fetches the registration URL with request id 0. The response returns through
     * onRegistrationResult, which hands the code, body and format to the native layer.
     */
    @Override
    public void IUserAccountCallRegistrationUrl(String sRegistrationUrl) {
        TraceScope.logFormat(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sRegistrationUrl);
        EventLog2.log(EventType.VCCB, "IUserAccountCallRegistrationUrl");
        WebRequests.getInstance().requestUrl(0, sRegistrationUrl, this);
    }

    @Override
    public void onRegistrationResult(int id, int code, byte[] data, int incomingFormat, String url) {
        UserAccount.getInstance().RegistrationResult(code, data, incomingFormat);
    }

    /**
     * Stores the validation type before the event, so the Asking_Validate_Code broadcast carries
     * it. The event acts only in Creating.
     */
    @Override
    public void IValidateVerificationCode(int iVerificationType) {
        TraceScope.logFormat(this, "IValidateVerificationCode");
        EventLog2.log(EventType.VCCB, "IValidateVerificationCode");
        verificationType = iVerificationType;
        onCreationEvent(CreationEvent.ask_validation);
    }

    @Override
    public int IUserAccountGetWxxProductNumber() {
        return UserAccount.getInstance().GetWxxProductNumber();
    }

    /**
     * Returns the stored unique number, or an empty string when configuration storage reports
     * none.
     */
    @Override
    public String IUserAccountGetDeviceIdentifier() {
        String pushToken = "";

        IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();

        if (configStorage.IConfigurationStorageGetUniqueNr(uniqueNr)) {
            pushToken = uniqueNr.sNumber;
        }
        return pushToken;
    }

    /**
     * Returns nothing to the native side. When a wake-up handler exists and reports an identifier,
     * a new thread runs WakeUpTask with that identifier.
     */
    @Override
    public void IUserAccountGetPushToken() {
        TraceScope.logFormat(this, "IUserAccountGetPushToken");
        if (wakeUpHandler == null) {
            return;
        }

        IWakeUp.WakeUpIdentifier id = new IWakeUp.WakeUpIdentifier();
        if (wakeUpHandler.IWakeUpGetWakeUpId(id)) {
            Runnable x = new WakeUpTask(id);
            Thread t = new Thread(x);
            t.start();
        }
    }

    /**
     * Returns the connection type as its numeric id for the native layer.
     */
    @Override
    public int IUserAccountGetConnectionType() {
        TraceScope.logFormat(this, "IUserAccountGetConnectionType");
        return networkInfo.getConnectionType().getId();
    }

    @Override
    public String IUserAccountGetNativeCellularNetworkType() {
        TraceScope.logFormat(this, "IUserAccountGetNativeCellularNetworkType");
        return networkInfo.getNativeCellularNetworkType();
    }

    /**
     * Marks contacts as requested, so later changes also pass through onContactListUpdate. It then
     * loads the current contacts once and sends them as two parallel arrays with the loaded count.
     * When no contact source can be created nothing is sent, but the flag stays set.
     */
    @Override
    public void IUserAccountGetContactList() {
        TraceScope.logFormat(this, "IUserAccountGetContactList");
        contactListRequested = true;
        EventLog2.log(EventType.VCCB, "IUserAccountGetContactList");

        ContactSource source = ContactSourceFactory.getInstance().createSource(this, context);
        if (source != null) {
            ArrayList<String> phoneNumbers = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            int count = source.loadContacts(phoneNumbers, names);
            String[] phoneNumberArray = phoneNumbers.toArray(new String[count]);
            String[] nameArray = names.toArray(new String[count]);
            UserAccount.getInstance().SetContactList(phoneNumberArray, nameArray, count);
            EventLog2.log(EventType.VCCB, "SetContactList (Sync)");
        }
    }

    /**
     * Entry for native state changes. A repeated state returns early, after connectionType has
     * been recorded. The error code shown also raises a toast. The error becomes a header and a
     * text that reach setCurrentUserState as capiText and text. For SipGo the login machine runs
     * after the state is stored, so it reads the new state. LoggedOn starts the fingerprint task,
     * and a failure to start it is only logged.
     */
    @Override
    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType eConnectionType, IUserAccount.UserState eCurrentUserState, int iError, String sError) {
        TraceScope.logFormat(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s", eConnectionType.toString(), eCurrentUserState.toString(), iError, sError);
        EventLog2.log(EventType.VCCB, String.format(Locale.US, "IUserAccountUserLogonResult for %s", eConnectionType.toString()));
        connectionType = eConnectionType;

        if (userState == eCurrentUserState) {
            Log2.logInfo("UserControl", "[AppUserControl::IUserAccountUserLogonResult] - State is allready set, state: " + eCurrentUserState + ", connectionType: " + eConnectionType + ", nothing to do -> return!!");
            return;
        }

        if (iError == 3007) {
            showMessage("Invalid proxy details", Toast.LENGTH_LONG, Gravity.CENTER);
        }

        String header = ErrorCode.getHeader(ErrorCode.fromCode(iError), context);
        String text = ErrorCode.getText(ErrorCode.fromCode(iError), context);
        setCurrentUserState(eCurrentUserState, iError, text, header);

        if (applicationType == IConfigurationStorage.ApplicationType.SipGo)
            loginStateMachine.onVccbUserStateChanged();

        Log2.logTrace("DF", String.format(Locale.US, "LogonResult = %s", eCurrentUserState.toString()));
        // For Connected, only a trace is written when the permission flow is skipped. Any
        // exception there is logged and swallowed.
        if (eCurrentUserState == IUserAccount.UserState.Connected) {
            try {
                if (BaseActivity.isSkipPermissionFlow()) {
                    Log2.logTrace("APPUSERCONTROL", "CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
                }
            } catch (Exception e) {
                Log2.logDebug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] PushMessages Task error: " + e.getMessage());
            }
        }

        if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
            Log2.logTrace("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting Fingerprint Task");
            try {
                new FingerprintTask(this.application).execute(new Void[]{});
            } catch (Exception e) {
                Log2.logDebug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Fingerprint Task error: " + e.getMessage());
            }
        }
    }

    /**
     * The balance is flagged low only below 2.01. For example, 2.00 is low and 2.01 is not. A
     * rise of at least 0.01 over the last balance shows the credit-increased message. For example,
     * 3.00 followed by 8.00 counts as a rise of 5.00.
     */
    @Override
    public void IUserAccountUserBalanceInformationString(
            float balance,
            String formatted,
            String sUserBalanceInformationString) {
        TraceScope.logFormat(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s", sUserBalanceInformationString);
        EventLog2.log(EventType.VCCB, sUserBalanceInformationString);

        updateBalance(sUserBalanceInformationString, balance < 2.01f);

        // No increase is reported for the first balance of a session, since lastBalance is null
        // then. The difference is rounded to cents: 3.00 to 3.004 rounds to 0 and shows nothing,
        // while 3.00 to 3.01 rounds to 1. A rise is tracked as an in-app purchase when
        // buyCreditPending is set, and as a web purchase otherwise.
        if (lastBalance != null) {
            if (Math.round((balance - lastBalance) * 100) >= 1) {
                showMessage(context.getResources().getString(R.string.AppUserControl_Credit_Increased), Toast.LENGTH_LONG, Gravity.CENTER);

                if (buyCreditPending) {
                    // Purchase ok via App
                    if (MobileVoipApplication.instance != null) {
                        MobileVoipApplication.instance.getServiceManager()
                                .trackEvent(
                                        context.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
                                        context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
                                        context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
                } else {
                    // Purchase ok web
                    if (MobileVoipApplication.instance != null) {
                        MobileVoipApplication.instance.getServiceManager()
                                .trackEvent(
                                        context.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
                                        context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
                                        context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
                }
            }
        }

        // Stored after the comparison, so the next balance is compared against this one. The
        // pending purchase flag is cleared on every balance, not only on a rise.
        lastBalance = balance;
        buyCreditPending = false;
    }

    @Override
    public void IUserAccountVoipClientContact(String sVoipCountry,
                                              String sVoipAreaCode, String sVoipPhoneNumber,
                                              String sVoipPhoneNumberDescription, int iVoipOptions, String[] sCallerIds,
                                              int[] iCallerIdValues) {
        callHandler.onVoipClientContact(
                sVoipCountry,
                sVoipAreaCode,
                sVoipPhoneNumber,
                sVoipPhoneNumberDescription,
                iVoipOptions,
                sCallerIds,
                iCallerIdValues
        );
    }

    public BalanceInfo getUiNotifier() {
        return uiState;
    }

    /**
     * Writes the shared snapshot first, then sends the same balance string in three broadcasts,
     * one each for the main screen, the drawer and the login screen. The low-balance flag is kept
     * only in the snapshot.
     */
    private void updateBalance(String str, boolean lowBalance) {
        uiState.balance = str;
        uiState.lowBalance = lowBalance;

        final Intent serviceIntent = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
        serviceIntent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", str);
        serviceIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(serviceIntent);

        final Intent serviceIntentDrawer = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        serviceIntentDrawer.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", str);
        serviceIntentDrawer.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(serviceIntentDrawer);

        final Intent serviceIntentLogin = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN");
        serviceIntentLogin.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", str);
        serviceIntentLogin.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(serviceIntentLogin);

    }

    /**
     * Alerts and status texts are only traced, and the status trace reuses the alert label.
     */
    @Override
    public void IUserAlertAlert(String alert) {
        TraceScope.logFormat(this, "IUserAlertAlert - %s", alert);
    }

    @Override
    public void IUserAlertStatus(String status) {
        TraceScope.logFormat(this, "IUserAlertAlert - %s", status);
    }

    /**
     * Holds one banner at a time: hidden, web content or third-party content. Each call replaces
     * the other kinds and sends an update broadcast without extras.
     */
    private class BannerControl implements BannerHandler {
        private BannerHandler.BannerSource source = BannerHandler.BannerSource.None;
        private BannerText text = null;
        private HashMap<String, String> thirdParty = new HashMap<String, String>();

        public void hide() {
            this.source = BannerHandler.BannerSource.None;
            this.text = null;
            this.thirdParty.clear();
            notifyUpdate();
        }

        public void showContent(String contentText, String contentUrl) {
            this.source = BannerHandler.BannerSource.WebClient;
            this.text = new BannerText(contentText, contentUrl);
            this.thirdParty.clear();
            notifyUpdate();
        }

        /**
         * Pairs locations[i] with contents[i], so contents needs at least as many entries as
         * locations. A repeated location keeps its last content.
         */
        public void showThirdParty(String locations[], String contents[]) {
            this.source = BannerHandler.BannerSource.ThirdParty;
            this.text = null;
            this.thirdParty.clear();

            int i = 0;
            for (String k : locations) {
                this.thirdParty.put(k, contents[i++]);
            }
            notifyUpdate();
        }

        private void notifyUpdate() {
            final Intent intent = new Intent("solredor.MobileVoip.BANNER_CONTROL_UPDATE");
            context.sendBroadcast(intent);
        }

        private class BannerText {
            private String text;
            private String url;

            public BannerText(String text, String url) {
                this.text = text;
                this.url = url;
            }

        }
    }

    /**
     * bannerControl receives all native banner callbacks.
     */
    private BannerControl bannerControl = new BannerControl();
    private BannerControl spareBannerControl = new BannerControl();

    @Override
    public void IUserAccountBannerHide() {
        bannerControl.hide();
    }

    @Override
    public void IUserAccountBannerShowContent(String str, String url) {
        bannerControl.showContent(str, url);
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] filter, String[] values) {
        bannerControl.showThirdParty(filter, values);
    }

    /**
     * A reference is matched first against the pending auto-login request, then against the top-up
     * sinks; any other reference is ignored. Auto-login opens the returned URL, or the product URL
     * on error. A top-up sink gets onAcceptText with the URL on success and onAccept without it on
     * error, and its entry is removed in both cases.
     */
    @Override
    public void IUserAccountGetAutoLoginUrlResult(int iUrlReference, int iError, String sUrl) {
        CLock.getInstance().myLock();
        TraceScope.begin();
        try {
            if ((autoLoginUrlRequest != null) && (autoLoginUrlRequest[0] == iUrlReference)) {
                autoLoginUrlRequest = null;
                if (iError != 0) {
                    startBrowser(getProductUrl());
                } else {
                    startBrowser(sUrl);
                }
            } else if (topUpUrlCallbacks.containsKey(iUrlReference)) {
                MessageSink cb = topUpUrlCallbacks.remove(iUrlReference);
                if (iError == 0) {
                    cb.onAcceptText(sUrl);
                } else {
                    cb.onAccept();
                }
            }
        } finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Runs under CLock, which guards providerList and providerListState together with
     * getProviderList. The list is cleared, rebuilt from the parallel arrays, and sorted by
     * ListItem's natural order. Then the system provider is moved to index 0. Each array must
     * hold at least iProviderListCount entries.
     */
    @Override
    public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] aiProviderRank,
                                               int[] aiProviderPriorityOrder, int[] aiProviderDisplayOrder, String[] asProviderName) {
        TraceScope.logFormat(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", iSystemReference, iProviderListCount);
        EventLog2.log(EventType.VCCB, "IUserAccountProviderListResult");

        CLock.getInstance().myLock();

        // Cleared even when the new result is empty, so an empty answer leaves an empty list in
        // Received state.
        providerList.clear();

        if (iProviderListCount > 0) {
            int systemReference = getSystemReference();
            // Placeholder that is never added to the list. It is replaced by the entry whose rank
            // equals the system reference, and that entry is moved to the front after sorting.
            ListItem systemProvider = new ListItem();

            for (int index = 0; index < iProviderListCount; index++) {
                ListItem entry = new ListItem();
                entry.providerId = aiProviderRank[index];
                entry.productId = aiProviderPriorityOrder[index];
                entry.brandId = aiProviderDisplayOrder[index];
                entry.name = asProviderName[index];
                providerList.add(entry);

                if (aiProviderRank[index] == systemReference) {
                    systemProvider = entry;
                }
            }
            Collections.sort(providerList);

            if (providerList.remove(systemProvider)) {
                providerList.add(0, systemProvider);
            }
        } else {
            // An empty list is treated as a lost connection and explained in a dialog. The state
            // still becomes Received below.
            showDialog(
                    context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
                    context.getResources().getString(R.string.VCCBError_userAccountConnectionDown),
                    new AlertInfo.ButtonInfo(
                            context.getResources().getString(R.string.Global_ButtonTextOk),
                            null
                    ),
                    null);
        }

        // Received is set only after the list is rebuilt, sorted and reordered, so a caller that
        // sees Received gets the final order.
        setProviderListState(ReceiveState.Received);

        CLock.getInstance().myUnlock();
    }

    /**
     * Forwards native phone list changes as one broadcast without extras.
     */
    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        TraceScope.begin();
        try {
            sendPhoneListUpdate();
        } finally {
            TraceScope.end();
        }
    }

    private void sendPhoneListUpdate() {
        TraceScope.begin();
        try {
            Intent serviceIntent = new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
            context.sendBroadcast(serviceIntent);
        } finally {
            TraceScope.end();
        }
    }

    /**
     * These three older verification callbacks are only logged. Verification uses the
     * request-based callbacks further down.
     */
    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iRequestReference, String sError, int iErrorCode,
                                                             String sErrorText) {
        EventLog2.log(EventType.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s", iErrorCode, sErrorText));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int iRequestReference, int iCodeSendCount, String sCodeSendHeader) {
        EventLog2.log(EventType.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", sCodeSendHeader));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int iRequestReference, String sError, boolean bSuccess,
                                                                  int iErrorCode, String sErrorText) {
        EventLog2.log(EventType.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", bSuccess, iErrorCode, sErrorText));
    }

    /**
     * Converts the entries into parallel arrays of type ids and numbers. Only when overwrite is
     * false are they sent to the native layer. Otherwise nothing is sent and the code of eNoError
     * is returned.
     */
    public int setPhoneNumbers(UserAccount.PhoneInfo[] entries, boolean overwrite) {
        int error = ErrorCode.eNoError.getCode();
        int[] phoneNumberTypes = new int[entries.length];
        String[] phoneNumbers = new String[entries.length];
        int index = 0;
        for (UserAccount.PhoneInfo entry : entries) {
            phoneNumberTypes[index] = entry.phoneNrType.getId();
            phoneNumbers[index] = entry.phoneNr;
            index++;
        }

        if (!overwrite) {
            error = UserAccount.getInstance().SetPhoneNrInfo(entries.length, phoneNumberTypes, phoneNumbers);
        }

        return error;
    }

    /**
     * Returns the native result code for setting or disabling the caller id.
     */
    public int setCallerId(String callerId, boolean disable) {
        return UserAccount.getInstance().SetCli(callerId, disable);
    }

    /**
     * Returns the caller id number. It returns an empty string when there is none or when the
     * native read throws VCCBException, and checkInvitation treats that empty value as a missing
     * caller id.
     */
    @Override
    public String getCallerIdText() {
        String result = "";
        try {
            UserAccount.Cli cli = UserAccount.getInstance().GetCallerId();
            if (cli != null) {
                result = cli.phoneNr;
            }
        } catch (VCCBException ex) {
            TraceScope.logFormat(this, "GetCallerId() -> Exception caught: %s", ex);
            result = "";
        }

        return result;
    }

    public UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
        UserAccount.PhoneNumberInfo info = UserAccount.getInstance().GetPhoneNumberInfo();
        return info;
    }

    /**
     * Returns true when the account lacks a user name or password, or when the user is LoggedOff,
     * LoggedOnFailed or NoInternet. It returns false only for a complete account in any other
     * state, for example LoggedOn or Connecting.
     */
    public boolean isAccountSet() {
        IUserAccount.UserAccountInfo cUserAccountInfo = getAccountInfo();
        if ((cUserAccountInfo == null) ||
                (cUserAccountInfo.sUserName == null) ||
                (cUserAccountInfo.sUserName.compareToIgnoreCase("") == 0) ||
                (cUserAccountInfo.sPassword == null) ||
                (cUserAccountInfo.sPassword.compareToIgnoreCase("") == 0) ||
                (userState == IUserAccount.UserState.LoggedOff) ||
                (userState == IUserAccount.UserState.LoggedOnFailed) ||
                (userState == IUserAccount.UserState.NoInternet)) {
            TraceScope.logFormat(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", cUserAccountInfo, userState);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gate used before actions. A refusal is explained to the user in a dialog, and false is
     * returned.
     */
    @Override
    public boolean performAction(AccountAction action) {
        return permissionChecker.canPerform(action, null);
    }

    /**
     * Unlike performAction, a refusal copies its action, reason and suggestion into info, and no
     * dialog is shown.
     */
    public boolean checkPermission(AccountAction action, AccountInfo info) {
        return permissionChecker.canPerform(action, info);
    }

    /**
     * Decides whether an account action is allowed, from the outer userState, native feature
     * checks and device state. Each possible answer is a PermissionResult built once from
     * resources, and checkSendMessage compares against allowed by identity. suspended is set by
     * logout. It is cleared by a successful sign-in or account change, by LoggedOn, or by
     * Connecting with stored credentials.
     */
    private class PermissionChecker {
        private Context context;

        private final PermissionResult allowed;
        private final PermissionResult undefined;
        private final PermissionResult needCredentials;
        private final PermissionResult needLogin;
        private final PermissionResult needLogout;
        private final PermissionResult notLoggedOut;
        private final PermissionResult notAuthorised;
        private final PermissionResult noInternet;
        private final PermissionResult noPhoneCountry;
        private final PermissionResult noMobileNetwork;
        private final PermissionResult roaming;
        private final PermissionResult notAllowed;
        private final PermissionResult noCallerId;
        private final PermissionResult noMobileNetworkOperator;

        private final String buyCreditDesc;
        private final String callBackDesc;
        private final String callVoipDesc;
        private final String createUserDesc;
        private final String forgotPasswordDesc;
        private final String localAccessDesc;
        private final String logInDesc;
        private final String logOutDesc;
        private final String manageCallerIdDesc;
        private final String sendMessageDesc;
        private final String viewVoipContactsDesc;
        private final String invitationDesc;

        private boolean suspended = false;

        public PermissionChecker(Context context) {
            this.context = context;
            allowed = new PermissionResult();
            undefined = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason), this.context.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion));
            needCredentials = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason), this.context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
            needLogin = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason), this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion));
            needLogout = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason), this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion));
            notLoggedOut = new PermissionResult(this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction), this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason), this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
            notAuthorised = new PermissionResult(this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction), this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason), this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
            noInternet = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason), this.context.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion));
            noPhoneCountry = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason), null);
            noMobileNetwork = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), null);
            roaming = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionRoamingReason), null);
            notAllowed = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason), null);
            noCallerId = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason), this.context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion));
            noMobileNetworkOperator = new PermissionResult(null, this.context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), null);

            buyCreditDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionBuyCredit);
            callBackDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionCallBack);
            callVoipDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionCallVoip);
            createUserDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionCreateUser);
            forgotPasswordDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionForgotPassword);
            localAccessDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionLocalAccess);
            logInDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionLogIn);
            logOutDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionLogOut);
            manageCallerIdDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionManangeCallerId);
            sendMessageDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionSendMessage);
            viewVoipContactsDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionViewVOIPContacts);
            invitationDesc = this.context.getResources().getString(R.string.AppUserControl_DescriptionInvitation);
        }

        /**
         * Only LoggedOn, or Connecting with a complete stored account, lifts the suspension. Other
         * states leave the flag as it is.
         */
        public void onUserStateChanged(IUserAccount.UserState s) {
            if (s == IUserAccount.UserState.LoggedOn) {
                suspended = false;
            } else if (s == IUserAccount.UserState.Connecting) {
                if (checkCredentials()) {
                    suspended = false;
                }
            }
        }

        public void suspendChecks() {
            this.suspended = true;
        }

        public void resumeChecks() {
            this.suspended = false;
        }

        /**
         * Gives the action name used in the refusal dialog. Actions without a resource, such as
         * ForgotUsername or MobileTopUp, fall back to the enum name.
         */
        public String getActionText(AccountAction a) {
            switch (a) {
                case BuyCredit:
                    return this.buyCreditDesc;
                case CallBack:
                    return this.callBackDesc;
                case CallVoip:
                    return this.callVoipDesc;
                case CreateUser:
                    return this.createUserDesc;
                case ForgotPassword:
                    return this.forgotPasswordDesc;
                case LocalAccess:
                    return this.localAccessDesc;
                case LogIn:
                    return this.logInDesc;
                case LogOut:
                    return this.logOutDesc;
                case ManageCallerId:
                    return this.manageCallerIdDesc;
                case SendMessage:
                    return this.sendMessageDesc;
                case ViewVOIPContacts:
                    return this.viewVoipContactsDesc;
                case SendInvitations:
                    return this.invitationDesc;

                default:
                    return a.toString();
            }
        }

        /**
         * True only when the native account has a non-empty user name and password. A failed read
         * gives null info and therefore false.
         */
        private boolean checkCredentials() {
            IUserAccount.UserAccountInfo info = getAccountInfo();
            return info != null && info.sUserName != null && !info.sUserName.contentEquals("") && info.sPassword != null && !info.sPassword.contentEquals("");
        }

        /**
         * Requires the general state check plus a non-empty caller id. An empty caller id gives
         * noCallerId.
         */
        private PermissionResult checkInvitation() {
            PermissionResult result = checkState();
            if (result.isAllowed()) {
                String number = getCallerIdText();
                if (number != null && number.length() != 0) {
                    return this.allowed;
                } else {
                    return this.noCallerId;
                }
            } else {
                return result;
            }
        }

        /**
         * Runs the state check first, then the native VoIP call permission. A state refusal is
         * returned unchanged.
         */
        private PermissionResult checkVoipCall() {
            PermissionResult result = checkState();
            if (result.isAllowed()) {
                if (!CallControl.getInstance().IsVoipCallAllowed()) {
                    return this.notAllowed;
                } else {
                    return result;
                }
            } else {
                return result;
            }
        }

        /**
         * Checks only the native SMS permission, without the user state. checkSendMessage adds the
         * state check.
         */
        private PermissionResult checkSms() {
            TraceScope.begin();
            try {
                if (Sms.getInstance().IsSmsAllowed()) {
                    TraceScope.logFormat(this, "Allowed");
                    return this.allowed;
                } else {
                    TraceScope.logFormat(this, "Not Allowed");
                    return this.notAllowed;
                }
            } finally {
                TraceScope.end();
            }
        }

        /**
         * Checks run in order: user state, native local-access feature, a known SIM country (-1
         * means none), then roaming state. The first failing step decides. For example, a
         * logged-on user who is roaming with a known SIM country gets roaming.
         */
        private PermissionResult checkLocalAccess() {
            PermissionResult result = checkState();
            if (result.isAllowed()) {
                if (!LocalAccess.getInstance().IsLocalAccessAllowed()) {
                    return this.notAllowed;
                } else if (phoneHandler.getSimCountryId() == -1) {
                    return this.noPhoneCountry;
                } else {
                    switch (phoneHandler.getRoamingState()) {
                        case roaming:
                            return this.roaming;
                        case no_mobile_network:
                            return this.noMobileNetwork;
                        case no_valid_Operator:
                            return this.noMobileNetworkOperator;
                        default:
                            return this.allowed;
                    }
                }
            } else {
                return result;
            }
        }

        private PermissionResult checkPhone2Phone() {
            PermissionResult result = checkState();
            if (result.isAllowed()) {
                if (!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed()) {
                    return this.notAllowed;
                } else {
                    return this.allowed;
                }
            } else {
                return result;
            }
        }

        /**
         * Suspension comes first, so after logout even a LoggedOn user gets needLogin. States not
         * listed, such as Unknown or Connecting, give notAuthorised when credentials are stored
         * and needCredentials otherwise.
         */
        private PermissionResult checkState() {
            PermissionResult result;

            if (suspended) {
                return this.needLogin;
            }

            switch (userState) {
                case LoggedOn:
                    return this.allowed;
                case NoInternet:
                    return this.noInternet;
                case LoggingOn:
                case Connected:
                case Disconnected:
                    return this.notAuthorised;
                case LoggedOff:
                    return this.needLogin;
                case LoggedOnFailed:
                    return this.needCredentials;
                default:
                    if (checkCredentials()) {
                        result = this.notAuthorised;
                    } else {
                        result = this.needCredentials;
                    }
                    return result;
            }
        }

        /**
         * Login and account creation are allowed only from LoggedOff or LoggedOnFailed. LoggedOn
         * asks for a logout first, and transitional states report not yet logged out. Suspension
         * is not consulted here.
         */
        private PermissionResult checkLogIn() {
            switch (userState) {
                case LoggedOff:
                case LoggedOnFailed:
                    return this.allowed;
                case LoggedOn:
                    return this.needLogout;
                case NoInternet:
                    return this.noInternet;
                default:
                    return this.notLoggedOut;
            }
        }

        /**
         * Used for forgotten password and user name. These are allowed once the user is not logged
         * on, including NoInternet.
         */
        private PermissionResult checkLogOut() {
            switch (userState) {
                case LoggedOff:
                case LoggedOnFailed:
                case NoInternet:
                    return this.allowed;
                case LoggedOn:
                    return this.needLogout;
                default:
                    return this.notLoggedOut;
            }
        }

        /**
         * Both checks run under CLock. The SMS permission is checked first, and the state check
         * decides only when SMS is allowed. So a denied SMS permission reports notAllowed even for
         * a logged-out user.
         */
        private PermissionResult checkSendMessage() {
            PermissionResult result;

            CLock.getInstance().myLock();
            TraceScope.begin();
            try {
                result = checkSms();
                if (result == this.allowed) {
                    TraceScope.logFormat(this, "Allowed");
                    result = checkState();
                }
            } finally {
                TraceScope.end();
                CLock.getInstance().myUnlock();
            }
            return result;
        }

        /**
         * Allowed only in LoggedOn when the native feature check for the value shown passes.
         * Suspension is not consulted.
         */
        private PermissionResult checkTopUp() {
            if (userState == IUserAccount.UserState.LoggedOn) {
                if (UserAccount.getInstance().IsFeatureEnabled(6)) {
                    return this.allowed;
                }
            }
            return this.notAllowed;
        }

        /**
         * Maps each action to its check. Unmapped actions get undefined, which counts as a
         * refusal.
         */
        public PermissionResult resultFor(AccountAction action) {
            switch (action) {
                case BuyCredit:
                case LogOut:
                case ManageCallerId:
                case ViewVOIPContacts:
                    return checkState();
                case CallBack:
                    return checkPhone2Phone();
                case CallVoip:
                    return checkVoipCall();
                case CreateUser:
                case LogIn:
                    return checkLogIn();
                case ForgotPassword:
                case ForgotUsername:
                    return checkLogOut();
                case LocalAccess:
                    return checkLocalAccess();
                case SendMessage:
                    return checkSendMessage();
                case SendInvitations:
                    return checkInvitation();
                case MobileTopUp:
                    return checkTopUp();
                default:
                    return this.undefined;
            }
        }

        /**
         * Without an AccountInfo, a dialog text is built. Results that carry an action text
         * (notLoggedOut, notAuthorised) use the action template, others use the reason template,
         * and a suggestion is appended when present. For example, needLogin has no action, so its
         * text is the reason template followed by its suggestion.
         */
        public boolean canPerform(AccountAction action, AccountInfo cc) {
            PermissionResult result = resultFor(action);
            if (!result.isAllowed()) {
                String text;
                if (cc != null) {
                    cc.reason = result.info.reason;
                    cc.suggestion = result.info.suggestion;
                    cc.action = result.info.action;
                } else {
                    if (result.info.action != null) {
                        text = String.format(Locale.US, this.context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction), this.context.getResources().getString(R.string.hello), result.info.action, getActionText(action), result.info.reason);
                    } else {
                        text = String.format(Locale.US, this.context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason), getActionText(action), result.info.reason);
                    }
                    if (result.info.suggestion != null) {
                        text += String.format(Locale.US, this.context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion), result.info.suggestion);
                    }
                    showDialog(this.context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle), text, new AlertInfo.ButtonInfo(this.context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
                }
                return false;
            } else {
                return true;
            }
        }

        /**
         * A result without info means allowed. Any info, even with null fields, means refused.
         */
        private class PermissionResult {
            AccountInfo info;

            public PermissionResult() {
                this.info = null;
            }

            public PermissionResult(String action, String reason, String suggestion) {
                this.info = new AccountInfo(action, reason, suggestion);
            }

            public boolean isAllowed() {
                return this.info == null;
            }
        }
    }

    /**
     * Delivers the toast through the current activity, or through the last one when none is
     * current, on that activity's UI thread. With no activity at all, the message is only logged.
     */
    @Override
    public void showMessage(String text, int duration, int gravity) {
        Log2.logWarning("CONTROL", "PopupToast - sText=\"" + text + "\", iDuration=\"" + Integer.toString(duration) + "\", iGravity=\"" + Integer.toString(gravity) + "\"");
        final Intent serviceIntent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        serviceIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", text);
        serviceIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", duration);
        serviceIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", gravity);

        BaseActivity currentActivity = null;
        if (BaseActivity.currentActivity != null) {
            currentActivity = BaseActivity.currentActivity;
        } else if (BaseActivity.lastActivity != null) {
            currentActivity = BaseActivity.lastActivity;
        }

        if (currentActivity != null) {
            final BaseActivity a = currentActivity;
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    a.showPopupToast(serviceIntent);
                }
            });
        }
    }

    /**
     * Follows the same path as the untitled variant, adding a title extra.
     */
    @Override
    public void showMessage(String title, String text, int duration, int gravity) {
        Log2.logWarning("CONTROL", "PopupToast - sTitle=\"" + title + "\", sText=\"" + text + "\", iDuration=\"" + Integer.toString(duration) + "\", iGravity=\"" + Integer.toString(gravity) + "\"");
        final Intent serviceIntent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        serviceIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE", title);
        serviceIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", text);
        serviceIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", duration);
        serviceIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", gravity);

        BaseActivity currentActivity = null;
        if (BaseActivity.currentActivity != null) {
            currentActivity = BaseActivity.currentActivity;
        } else if (BaseActivity.lastActivity != null) {
            currentActivity = BaseActivity.lastActivity;
        }

        if (currentActivity != null) {
            final BaseActivity a = currentActivity;
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    a.showPopupToast(serviceIntent);
                }
            });
        }
    }

    /**
     * Returns false without a dialog when the buy-credit setting is off. Otherwise the buy button,
     * pressed while LoggedOn, cancels any running purchase flow under CLock and creates a new one.
     * When in-app billing is enabled it then marks a purchase pending, requests products and hands
     * over to the main activity. The pending flag lets the next balance rise count as an in-app
     * purchase.
     */
    @Override
    public boolean showBuyCredit() {
        if (application.smsHandler.isEnabled(AppSettings.SettingKey.buy_credit)) {
            showDialog(
                    ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle)),
                    ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage)),
                    new AlertInfo.ButtonInfo(
                            context.getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getUserState() == IUserAccount.UserState.LoggedOn) {
                                        if (purchaseFlow != null) {
                                            CLock.getInstance().myLock();
                                            purchaseFlow.cancel();
                                            CLock.getInstance().myUnlock();
                                        }
                                        purchaseFlow = new PurchaseFlow();
                                        if (purchaseFlow.status == BillingHandler.Status.Idle) {
                                            if (((MobileApplication) context).smsHandler.isEnabled(AppSettings.SettingKey.inapp_billing)) {
                                                buyCreditPending = true;
                                                purchaseFlow.requestProducts();
                                                MainActivity.instance.handleBuyCreditRequest();
                                            }
                                        }
                                    }
                                }
                            }),
                    new AlertInfo.ButtonInfo(
                            context.getResources().getString(R.string.close),
                            null)
            );
        } else {
            return false;
        }
        return true;
    }

    /**
     * connectionType is the connection type reported with the latest logon result.
     * registrationRetries counts connection retries since the last LoggedOn. context is the
     * application, used for resources and broadcasts.
     */
    private IUserAccount.ConnectionType connectionType = IUserAccount.ConnectionType.TCP;
    private long registrationRetries = 0L;
    private Context context;

    /**
     * Logs the calling stack, then under CLock aborts all calls, clears the displayed number and
     * stops the application. A failure while logging the stack is ignored so that it cannot
     * prevent the exit.
     */
    public void exitApp() {
        try {
            Log2.logTrace("APPUSERCTRL", "Exit() -> Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n"));
        } catch (Exception ex) {
        }

        CLock.getInstance().myLock();
        try {
            callControlHandler.abortAllCalls();
            callControlHandler.setNumberAndName("", null);
            application.stop();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Under CLock, passes a received SMS text to the current verification, but only when that
     * verification is an SMS request.
     */
    public void handleSmsText(String receivedText) {
        CLock.getInstance().myLock();
        try {
            if (verificationRequest != null && (verificationRequest instanceof SmsVerificationRequest)) {
                ((SmsVerificationRequest) verificationRequest).handleText(receivedText);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * alertId counts dialogs from -1, so the first dialog gets id 0. alertDialog holds only the
     * newest dialog.
     */
    private int alertId = -1;
    private AlertInfo alertDialog = null;

    /**
     * Returns the dialog only for the newest id. For example, after dialogs 0 and 1 have been
     * announced, asking for 0 gives null because dialog 1 replaced it.
     */
    public AlertInfo getPendingAlert(int id) {
        if (id == alertId) {
            return alertDialog;
        } else {
            return null;
        }
    }

    /**
     * Stores the dialog before broadcasting its id, so a receiver that calls getPendingAlert with
     * that id finds it.
     */
    @Override
    public void showDialog(String title, String message, AlertInfo.ButtonInfo okButton, AlertInfo.ButtonInfo cancelButton) {
        final int id = ++alertId;
        alertDialog = new AlertInfo(title, message, okButton, cancelButton);
        Intent intent = new Intent("solredor.MobileApplication.Value.ALERTDIALOG");
        intent.putExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", id);
        context.sendBroadcast(intent);
    }

    @Override
    public void onCallLogResolved(CallLogStore.ResolveRequest query, CallLogStore.Call[] resolved) {
        // An unreadable or empty call log has no last call to log.
        if (resolved != null && resolved.length > 0)
        Log2.logInfo(
                "AppUserControl",
                "[CallLogResolved] Total calls found: " + resolved.length + ", last call: " + resolved[0].callId + ", number: " + resolved[0].number + ", time: " + resolved[0].date.getTime());
    }

    /**
     * Forwards changed contacts only after the native side has asked for a list, in the same array
     * form as IUserAccountGetContactList.
     */
    @Override
    public void onContactListUpdate(ContactSource source) {
        if (contactListRequested) {
            ArrayList<String> phoneNumbers = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            int count = source.loadContacts(phoneNumbers, names);
            String[] phoneNumberArray = phoneNumbers.toArray(new String[count]);
            String[] nameArray = names.toArray(new String[count]);
            UserAccount.getInstance().SetContactList(phoneNumberArray, nameArray, count);
            EventLog2.log(EventType.VCCB, "SetContactList (Async)");
        }
    }

    public int getSystemReference() {

        IConfigurationStorage.CApplicationInfo cApplicationInfo = new IConfigurationStorage.CApplicationInfo();
        configStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);

        cApplicationInfo.sApplicationName.contains("MobileVOIP");
        return 0;
    }

    /**
     * A verification starts only after the retriever starts successfully. A failure is only logged
     * and no request is sent. The retriever's one broadcast (the SMS, or no text on timeout) goes
     * to handleSmsText.
     */
    public void startSmsRetriever(final String originator) {
        // The receiver unregisters itself on its first broadcast, so each retriever start handles
        // at most one message. It is registered, and the verification started, only once the
        // retriever is running, so the listener exists before the SMS can arrive.
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log2.logTrace("CLI", "Successfully started retriever");
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        context.unregisterReceiver(this);
                        handleSmsText(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
                    }
                }, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
                startSmsVerification(originator);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log2.logDebug("CLI", "Failed to start retriever");
            }
        });

    }

    /**
     * Caller id candidates: the VoIP-in number plus every verified phone number, of any type.
     */
    @Override
    public ArrayList<String> getCallerIds() {
        return collectPhoneNumbers(true, true, null);
    }

    /**
     * Reads the number info under CLock and builds the list outside it. The VoIP-in number comes
     * first when requested and non-empty. Each listed number is then added unless unverified
     * numbers are excluded, and, when a filter is given, only if its type appears in the filter.
     * For example, an unverified number with exceptUnverified true is skipped whatever its type.
     */
    private ArrayList<String> collectPhoneNumbers(boolean addCallerId, boolean exceptUnverified, UserAccount.PhoneNumberType[] filter) {
        ArrayList<String> list = new ArrayList<String>();

        CLock.getInstance().myLock();
        UserAccount.PhoneNumberInfo phoneNumberInfo = this.getPhoneNumberInfo();
        CLock.getInstance().myUnlock();

        if (phoneNumberInfo != null) {
            if (addCallerId && (phoneNumberInfo.VoipInNr != null) && !phoneNumberInfo.VoipInNr.contentEquals("")) {
                list.add(phoneNumberInfo.VoipInNr);
            }

            for (UserAccount.PhoneVerifyInfo phoneVerification : phoneNumberInfo.phoneVerifyInfoList) {
                if (exceptUnverified && !phoneVerification.verified) {
                    // skip
                } else if (filter != null) {
                    for (UserAccount.PhoneNumberType type : filter) {
                        if (type == phoneVerification.phoneInfo.phoneNrType) {
                            list.add(phoneVerification.phoneInfo.phoneNr);
                            break;
                        }
                    }
                } else {
                    list.add(phoneVerification.phoneInfo.phoneNr);
                }
            }
        }

        return list;
    }

    public String getLabelName() {
        return UserAccount.getInstance().GetLabelName();
    }

    /**
     * Keeps the product id and price from the allowed-products answer. Only the id is exposed.
     */
    private class ProductItem implements ProductInfo {
        private String productId;
        private int price;

        public ProductItem(String productId, int price) {
            this.productId = productId;
            this.price = price;
        }

        @Override
        public String getProductId() {
            return productId;
        }
    }

    /**
     * Purchase state for one attempt; showBuyCredit and refresh each create a new instance. A
     * request moves from Idle to RequestingProductsList, then to SelectProduct,
     * InAppBillingNotPossible or Error when the answer arrives. requestId holds the native
     * reference while a request is outstanding, so cancel can withdraw it. lastStatus, with
     * rememberState and isStateUnchanged, lets a poller notice changes.
     */
    private class PurchaseFlow implements BillingHandler {
        private Integer requestId = null;
        private ProductInfo[] products = null;
        private String errorMessage = null;
        private Status status = Status.Idle;
        private ProductInfo selectedProduct = null;
        private Long timestamp = null;
        private Status lastStatus = Status.Idle;

        /**
         * Withdraws an outstanding native request only in the two requesting states. Every flow
         * ends as Cancelled, after which onProductsResult ignores late answers.
         */
        public void cancel() {
            switch (status) {
                case RequestingProductsList:
                case CheckingProductAllowed:
                    if (requestId != null) {
                        UserAccount.getInstance().CancelGetAllowedInAppProducts(requestId);
                        requestId = null;
                    }
                    break;
                default:
                    break;
            }
            status = Status.Cancelled;
        }

        /**
         * Only an Idle flow starts. With in-app billing turned off in settings it becomes
         * InAppBillingNotPossible without a request, and no update is broadcast.
         */
        public void start() {
            if (status == Status.Idle) {
                if (((MobileApplication) context).smsHandler.isEnabled(AppSettings.SettingKey.inapp_billing)) {
                    requestProducts();
                    sendBuyCreditUpdate();
                } else {
                    status = Status.InAppBillingNotPossible;
                }
            }
        }

        /**
         * Ignored unless a request is outstanding. A failed answer sets Error. For a list request,
         * each id pairs with the price at the same index, so productPrices needs at least as many
         * entries; an empty list means billing is not possible. For a product check, a selected
         * product found in the answer ends in Error with the purchase-failed text, and one that is
         * missing ends in PurchaseFailed with the not-allowed text.
         */
        public void onProductsResult(boolean result, String[] productIds, int[] productPrices) {
            if ((status == Status.RequestingProductsList) || (status == Status.CheckingProductAllowed)) {
                requestId = null;
                if (result) {
                    if (status == Status.RequestingProductsList) {
                        if ((productIds != null) && (productIds.length > 0)) {
                            products = new ProductInfo[productIds.length];
                            for (int index = 0; index < productIds.length; ++index) {
                                products[index] = new ProductItem(productIds[index], productPrices[index]);
                            }
                            status = Status.SelectProduct;
                        } else {
                            status = Status.InAppBillingNotPossible;
                        }
                    } else if (status == Status.CheckingProductAllowed) {
                        boolean found = false;

                        if (productIds != null) {
                            for (String product : productIds) {
                                if (!found && product.contentEquals(selectedProduct.getProductId())) {
                                    found = true;
                                }
                            }
                        }

                        if (found) {
                            setError(context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                        } else {
                            status = Status.PurchaseFailed;
                            errorMessage = context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed);
                        }
                    }
                } else {
                    setError(context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_GetAllowedProductsFailed));
                }
                sendBuyCreditUpdate();
            }
        }

        /**
         * Requests the allowed products only when inAppBillingFlag is enabled. A refused native
         * request sets Error; a disabled flag sets InAppBillingNotPossible without any request.
         */
        private void requestProducts() {
            if (inAppBillingFlag.enabled) {
                int[] cancel = new int[1];

                if (UserAccount.getInstance().GetAllowedInAppProducts(cancel) == 0) {
                    requestId = cancel[0];
                    status = Status.RequestingProductsList;
                } else {
                    setError(context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                }
            } else {
                status = Status.InAppBillingNotPossible;
            }
        }

        private void setError(String message) {
            errorMessage = message;
            status = Status.Error;
        }

        @Override
        public Status getState() {
            return status;
        }

        @Override
        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Busy means waiting for a native or billing answer.
         */
        @Override
        public boolean isBusy() {
            return (status == Status.ResolvingBillingSupported) || (status == Status.RequestingProductsList) || (status == Status.CheckingProductAllowed) || (status == Status.RequestingPurchase);
        }

        @Override
        public boolean isCancelled() {
            return status == Status.Cancelled;
        }

        @Override
        public boolean isStateUnchanged() {
            return status == lastStatus;
        }

        @Override
        public void rememberState() {
            lastStatus = status;
        }

        @Override
        public boolean isBillingNotPossible() {
            return status == Status.InAppBillingNotPossible;
        }
    }

    /**
     * Flag read by requestProducts; it starts disabled.
     */
    private final ContactSyncFlag inAppBillingFlag = new ContactSyncFlag();

    private class ContactSyncFlag {
        boolean enabled = false;
    }

    /**
     * Routes the allowed-products answer to the current flow. The request id is not compared here;
     * the flow's own status decides whether the answer applies.
     */
    @Override
    public void IUserAccountAllowedInAppProductsResult(int requestId, boolean result, String[] productId, int[] price) {
        if (purchaseFlow != null) {
            purchaseFlow.onProductsResult(result, productId, price);
        }
    }

    /**
     * Replaces any running flow with a newly started one and marks a purchase pending, so the next
     * balance rise counts as an in-app purchase.
     */
    @Override
    public void refresh() {
        if (purchaseFlow != null) {
            purchaseFlow.cancel();
        }

        buyCreditPending = true;
        purchaseFlow = new PurchaseFlow();
        purchaseFlow.start();
    }

    public BillingHandler getPurchaseFlow() {
        return purchaseFlow;
    }

    private boolean buyCreditPending = false;

    /**
     * Tells the purchase screen to read the flow again, with the user state id attached.
     */
    private void sendBuyCreditUpdate() {
        final Intent serviceIntent = new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
        serviceIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", getUserState().getId());
        context.sendBroadcast(serviceIntent);
    }

    /**
     * Handles one feedback submission at a time. The native answer is accepted only while waiting
     * and only for the current feedbackId, so an answer for a cancelled submission is dropped.
     * Each state change clears processedState and broadcasts, so isProcessed is false until
     * markProcessed. For example, send gives WaitResponse unprocessed; markProcessed makes it
     * processed; onSent gives Submitted, unprocessed again.
     */
    private class FeedbackSender implements FeedbackState {
        private String message;
        private String contactInfo;
        private UserAccount.EIssueType issueType;

        private int feedbackId;
        private FeedbackState.SubmitState state = FeedbackState.SubmitState.Idle;
        private FeedbackState.SubmitState processedState = FeedbackState.SubmitState.Idle;

        private void setState(FeedbackState.SubmitState s) {
            state = s;
            processedState = null;
            broadcastUpdate();
        }

        /**
         * Stores the new content and cancels a submission still waiting before submitting again,
         * so only the latest message is pending.
         */
        public void send(String message, UserAccount.EIssueType issueType, String contactInfo) {
            this.message = message;
            this.contactInfo = contactInfo;
            this.issueType = issueType;
            if (state == SubmitState.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(feedbackId);
            }
            submit();
        }

        /**
         * A refused native submission goes straight to Error, without a reference.
         */
        private void submit() {
            final int[] id = new int[1];
            if (UserAccount.getInstance().SendFeedBack(id, message, issueType, contactInfo) == 0) {
                feedbackId = id[0];
                setState(FeedbackState.SubmitState.WaitResponse);
            } else {
                setState(FeedbackState.SubmitState.Error);
            }
        }

        public void onError(int feedbackRef, int error) {
            if (state == FeedbackState.SubmitState.WaitResponse) {
                if (feedbackId == feedbackRef) {
                    setState(FeedbackState.SubmitState.Error);
                }
            }
        }

        public void onSent(int feedbackRef) {
            if (state == FeedbackState.SubmitState.WaitResponse) {
                if (feedbackId == feedbackRef) {
                    setState(FeedbackState.SubmitState.Submitted);
                }
            }
        }

        @Override
        public boolean isProcessed() {
            return state == processedState;
        }

        @Override
        public void markProcessed() {
            processedState = state;
        }

        private void broadcastUpdate() {
            final Intent serviceIntent = new Intent("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
            context.sendBroadcast(serviceIntent);
        }

        @Override
        public FeedbackState.SubmitState getState() {
            return state;
        }

        /**
         * Only a waiting submission is cancelled and returned to Idle. Error and Submitted stay as
         * they are.
         */
        @Override
        public void reset() {
            if (state == FeedbackState.SubmitState.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(feedbackId);
                setState(FeedbackState.SubmitState.Idle);
            }
        }
    }

    @Override
    public void IUserAccountSendFeedbackOk(int feedbackRef) {
        feedbackSender.onSent(feedbackRef);
    }

    @Override
    public void IUserAccountSendFeedbackError(int feedbackRef, int error) {
        feedbackSender.onError(feedbackRef, error);
    }

    public void sendFeedback(String message, UserAccount.EIssueType issueType, String contactInfo) {
        feedbackSender.send(message, issueType, contactInfo);
    }

    public FeedbackState getFeedbackSender() {
        return feedbackSender;
    }

    /**
     * sipProviderRequest is non-null while a native SIP provider list request is pending.
     * sipProviderList keeps the last list received and is null until the first one arrives.
     */
    private Integer sipProviderRequest = null;
    private String[] sipProviderList = null;

    /**
     * Accepts only the answer for the pending reference. It clears the reference, so the next
     * getSipProviders asks again, and refreshes the login fragment's spinner on the UI thread.
     */
    @Override
    public void IUserAccountSIPProviderListResult(int iReference, String[] providerList) {
        if (this.sipProviderRequest.intValue() == iReference) {
            this.sipProviderRequest = null;
            this.sipProviderList = providerList;
            Log2.logInfo("SIP", "[" + this.getClass().getName() + "] IUserAccountSIPProviderListResult > provider list: " + this.sipProviderList + ")");
            this.notifySipProviderList();
        }
    }

    private void notifySipProviderList() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TraceScope.logFormat(this, "setSIPProviderListState - to: %s", sipProviderList.toString());
                LoginDetailsFragment fragment = (LoginDetailsFragment) MainActivity.instance.getSupportFragmentManager()
                        .findFragmentByTag(LoginDetailsFragment.class.getName());
                if (fragment != null) {
                    fragment.fillSipProviderSpinner2();
                }
            }
        });
    }

    /**
     * Returns the last list received at once, possibly null, and starts a native request when none
     * is pending. For example, the first call returns null and sends a request; after the answer,
     * the next call returns that list and requests again.
     */
    public String[] getSipProviders() {
        TraceScope.logFormat(this, "AppUserControl::GetSIPProviders() entry");

        try {
            CLock.getInstance().myLock();

            if (sipProviderRequest == null) {
                int[] ptr = new int[1];
                if (UserAccount.getInstance().GetSIPProviderList(ptr) == 0) {
                    sipProviderRequest = ptr[0];
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        TraceScope.logFormat(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s", (sipProviderList == null ? "null" : Integer.toString(sipProviderList.length)));
        return sipProviderList;
    }

    @Override
    public IConfigurationStorage.ApplicationType getApplicationType() {
        return applicationType;
    }

    /**
     * Created in the constructor. It drives the SipGo login screen from logon results and user
     * commands.
     */
    private SipLoginStateMachine loginStateMachine;

    /**
     * Starting a phone-call verification cancels any running verification and validation, so only
     * one verification flow is active. The request is stored even when its native start failed; it
     * is then already finished with rcSystemError and has not called the listener.
     */
    private VerifyHandler startNarratorVerification0(String originator, VerificationListener listener) {
        cancelAllVerifications();
        NarratorVerificationRequest narratorRequest = new NarratorVerificationRequest(listener);
        narratorRequest.start(originator);
        verificationRequest = narratorRequest;
        return narratorRequest;
    }

    /**
     * Follows the same pattern for SMS verification. handleSmsText and the SMS results reach the
     * request through verificationRequest.
     */
    private VerifyHandler startSmsRequest(String originator, VerificationListener listener) {
        cancelAllVerifications();
        SmsVerificationRequest smsVerificationRequest = new SmsVerificationRequest(listener);
        smsVerificationRequest.start(originator);
        verificationRequest = smsVerificationRequest;
        return smsVerificationRequest;
    }

    private void cancelAllVerifications() {
        cancelVerificationRequest();
        cancelValidationRequest();
    }

    /**
     * isFinished reports that a request has finished, whatever its outcome. Only unfinished
     * requests are cancelled. cancel() finishes with deliverResult false, so a cancelled request
     * never reaches the listener.
     */
    private void cancelVerificationRequest() {
        if (verificationRequest != null) {
            if (!verificationRequest.isFinished()) {
                verificationRequest.cancel();
            }
            verificationRequest = null;
        }
    }

    /**
     * Does for the validation slot what cancelVerificationRequest does for the verification slot.
     */
    private void cancelValidationRequest() {
        if (validationRequest != null) {
            if (!validationRequest.isFinished()) {
                validationRequest.cancel();
            }
            validationRequest = null;
        }
    }

    /**
     * Cancels only a previous validation. A running SMS or call verification stays current,
     * because a validation is started from an SMS code while that verification is still held.
     */
    private VerifyHandler startValidationRequest(String originator, String validationCode, VerificationListener listener) {
        cancelValidationRequest();
        ValidationRequest validationRequest = new ValidationRequest(listener);
        validationRequest.start(originator, validationCode);
        this.validationRequest = validationRequest;
        return validationRequest;
    }

    /**
     * Results are matched by request id against the validation slot. A result whose id does not
     * match the current request is dropped.
     */
    public void onVerificationResult(int requestId, boolean checkFlags, int result) {
        if (validationRequest != null && validationRequest.getRequestId().intValue() == requestId) {
            validationRequest.complete(checkFlags, VerifyResult.fromCode(result));
        }
    }

    /**
     * SMS results need the verification slot to hold an SMS request with that id. A success
     * carries the pattern used to extract the code.
     */
    public void onSmsVerificationResult(int requestId, boolean checkFlags, int result, String pattern) {
        if (verificationRequest != null && verificationRequest.getRequestId().intValue() == requestId && verificationRequest instanceof SmsVerificationRequest) {
            ((SmsVerificationRequest) verificationRequest).complete(checkFlags, VerifyResult.fromCode(result), pattern);
        }
    }

    /**
     * Phone-call verification results go to the verification slot only when it holds a call
     * request with that id.
     */
    public void onRegistrationResult2(int requestId, boolean checkFlags, int result) {
        if (verificationRequest != null && verificationRequest.getRequestId().intValue() == requestId && verificationRequest instanceof NarratorVerificationRequest) {
            verificationRequest.complete(checkFlags, VerifyResult.fromCode(result));
        }
    }

    public VerifyHandler getValidationRequest() {
        return validationRequest;
    }

    public VerifyHandler getVerificationRequest() {
        return verificationRequest;
    }

    /**
     * verificationRequest holds the current SMS or phone-call verification, and validationRequest
     * holds the code validation. Each slot is replaced by its own start method.
     */
    private VerificationRequest verificationRequest = null;
    private ValidationRequest validationRequest = null;

    /**
     * Base for the three verification kinds. finished marks any completed outcome, not just
     * success. result starts as rcSuccess and holds its final value only after finish. succeeded
     * mirrors the checkFlags of the completing result.
     */
    public abstract class VerificationRequest implements VerifyHandler {
        protected String message;
        protected Integer requestId = null;
        protected VerifyResult result = VerifyResult.rcSuccess;
        protected boolean succeeded = false;
        protected boolean finished = false;
        protected VerificationListener listener;

        public VerificationRequest(VerificationListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isFinished() {
            return finished;
        }

        @Override
        public boolean hasSucceeded() {
            return succeeded;
        }

        @Override
        public VerifyResult getResult() {
            return result;
        }

        @Override
        public String getMessage() {
            return message;
        }

        /**
         * Delivers the result to the listener, with checkFlags becoming the success flag.
         */
        public void complete(boolean checkFlags, VerifyResult result) {
            finish(true, checkFlags, result);
        }

        public Integer getRequestId() {
            return requestId;
        }

        /**
         * Used by the cancel paths. The result becomes rcUnknown.
         */
        protected void finish(boolean deliverResult, boolean succeeded) {
            this.finish(deliverResult, succeeded, VerifyResult.rcUnknown);
        }

        /**
         * The fields are set before the listener is called, so the listener reads the final
         * result, success flag and finished state. The listener is called only when deliverResult is
         * true and a listener exists.
         */
        protected void finish(boolean deliverResult, boolean succeeded, VerifyResult result) {
            this.succeeded = succeeded;
            this.result = result;
            finished = true;
            if (deliverResult && (listener != null)) {
                this.listener.deliverResult(this);
            }
        }

        public abstract void cancel();
    }

    /**
     * Shared listener for every request started through the public start methods. Each delivered
     * result becomes a broadcast, plus a dialog for results other than rcSuccess.
     */
    VerificationListener verificationListener = new VerificationListener() {
        @Override
        public void deliverResult(VerifyHandler state) {
            notifyVerificationResult(state);
        }
    };

    /**
     * Phone-call verification. message keeps the originator number that the broadcasts report.
     */
    private class NarratorVerificationRequest extends VerificationRequest {
        public NarratorVerificationRequest(VerificationListener listener) {
            super(listener);
        }

        /**
         * A refused native start finishes at once with rcSystemError and does not notify the
         * listener. requestId then stays null.
         */
        public void start(String originator) {
            message = originator;
            int[] id = new int[1];
            if (UserAccount.getInstance().startNarratorVerificationRequest(id, originator) == 0) {
                requestId = id[0];
            } else {
                finish(false, false, VerifyResult.rcSystemError);
            }
        }

        /**
         * Withdraws the native request only when it was started, then finishes without notifying
         * the listener.
         */
        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelNarratorVerificationRequest(requestId);
            }
            finish(false, false);
        }

        @Override
        public VerifyMethod getMethod() {
            return VerifyMethod.PhoneCall;
        }
    }

    /**
     * Sends a received or entered code for checking. notifyVerificationResult recognizes it by
     * type and broadcasts VALIDATION_REQUEST_UPDATE.
     */
    private class ValidationRequest extends VerificationRequest {
        public ValidationRequest(VerificationListener listener) {
            super(listener);
        }

        public void start(String originator, String validationCode) {
            message = originator;
            int[] id = new int[1];
            if (UserAccount.getInstance().startValidateVerificationRequest(id, originator, validationCode) == 0) {
                requestId = id[0];
            } else {
                finish(false, false, VerifyResult.rcSystemError);
            }
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelValidateVerificationRequest(requestId);
            }
            finish(false, false);
        }

        @Override
        public VerifyMethod getMethod() {
            return VerifyMethod.Validate;
        }
    }

    private class SmsVerificationRequest extends VerificationRequest {
        /**
         * pattern arrives with a successful request result. pendingText holds an SMS that arrived
         * before that result.
         */
        private String pattern = null;
        private String pendingText = null;

        public SmsVerificationRequest(VerificationListener listener) {
            super(listener);
        }

        public void start(String originator) {
            message = originator;
            int[] id = new int[1];
            if (UserAccount.getInstance().startSmsVerificationRequest(id, originator) == 0) {
                requestId = id[0];
            } else {
                finish(false, false, VerifyResult.rcSystemError);
            }
        }

        /**
         * Finds the first match of the server pattern in the text and takes capture group 1 as the
         * code. A pattern that does not compile, or that lacks group 1, is logged and yields no
         * code. Without a pattern nothing is matched.
         */
        private void extractCode(String text) {
            if (pattern != null) {
                String code = null;
                try {
                    Matcher match = Pattern.compile(pattern).matcher(text);
                    try {
                        if (match.find()) {
                            code = match.group(1);
                        }
                    } catch (IllegalStateException e) {
                        Log2.logDebug("Pattern matcher", e.toString());
                    }
                } catch (Throwable e) {
                    Log2.logDebug("parseSmsText", e.toString());
                }

                if (code != null) {
                    // This replaces validationRequest, while verificationRequest
                    // stays current. The SMS verification therefore remains visible through
                    // getVerificationRequest.
                    startValidationRequest(this.message, code, verificationListener);
                }
            }
        }

        /**
         * Once the request has finished, a text is matched only when the request succeeded
         * (checkFlags was true). Null texts are dropped. An early text overwrites any earlier one,
         * so only the latest text is kept.
         */
        public void handleText(String text) {
            if (text != null) {
                // the SMS may arrive before the request result; keep it until then
                if (this.isFinished()) {
                    if (hasSucceeded()) {
                        extractCode(text);
                    }
                } else {
                    pendingText = text;
                }
            }
        }

        /**
         * The pattern is stored, and a pending text matched, before the listener is told, so a
         * code already received starts its validation first. A failed result brings a null
         * pattern, so the pending text is not matched.
         */
        public void complete(boolean checkFlags, VerifyResult result, String pattern) {
            this.pattern = pattern;
            if (pendingText != null) {
                extractCode(pendingText);
            }
            super.complete(checkFlags, result);
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelSmsVerificationRequest(requestId);
            }
            finish(false, false);
        }

        @Override
        public VerifyMethod getMethod() {
            return VerifyMethod.Text;
        }
    }

    /**
     * The public entry points use the shared verificationListener, so their results end in
     * notifyVerificationResult.
     */
    public VerifyHandler startNarratorVerification(String originator) {
        return startNarratorVerification0(originator, verificationListener);
    }

    public VerifyHandler startSmsVerification(String originator) {
        return startSmsRequest(originator, verificationListener);
    }

    public VerifyHandler startVerification(String originator, String validationCode) {
        return startValidationRequest(originator, validationCode, verificationListener);
    }

    /**
     * The native callbacks turn into the code-based handlers. A success passes the code of
     * rcSuccess with the success flag set; a failure passes the native result with the flag
     * cleared.
     */
    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int requestId, String pattern) {
        this.onSmsVerificationResult(requestId, true, VerifyResult.rcSuccess.getCode(), pattern);
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int requestId, int result) {
        this.onSmsVerificationResult(requestId, false, result, null);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int requestId) {
        this.onRegistrationResult2(requestId, true, VerifyResult.rcSuccess.getCode());
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int requestId, int result) {
        this.onRegistrationResult2(requestId, false, result);
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int requestId) {
        this.onVerificationResult(requestId, true, VerifyResult.rcSuccess.getCode());
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int requestId, int result) {
        this.onVerificationResult(requestId, false, result);
    }

    /**
     * Chooses the broadcast by request type, then by result. The error text is looked up by a
     * resource name built from the result, for example PhoneNumbersActivity_Errorcode_rcSuccess
     * for rcSuccess. Success broadcasts the number and method. rcAlreadyVerified broadcasts the
     * verification-done intent with success true and shows an info dialog. Any other result
     * broadcasts the number and result code and shows an error dialog.
     */
    private void notifyVerificationResult(VerifyHandler state) {
        String type = (state instanceof ValidationRequest ? "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE" : "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE");

        int id = context.getResources().getIdentifier("PhoneNumbersActivity_Errorcode_" + state.getResult().toString(), "string", context.getPackageName());
        String errorMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(id));

        final Intent serviceIntent;

        if (state.getResult() == VerifyResult.rcSuccess) {
            serviceIntent = new Intent(type);
            serviceIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", state.getMessage());
            serviceIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", state.getMethod().getValue());
        } else if (state.getResult() == VerifyResult.rcAlreadyVerified) {
            type = "MobibleVoipApplication_Broadcast_Verification_Done";
            serviceIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
            serviceIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
            serviceIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", state.getMessage());
            serviceIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", state.getMethod().getValue());

            showDialog(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo)),
                    errorMessage,
                    new AlertInfo.ButtonInfo(
                            context.getResources().getString(R.string.Global_ButtonTextOk),
                            null
                    ),
                    null
            );
        } else {
            serviceIntent = new Intent(type);
            serviceIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR", state.getMessage());
            serviceIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", state.getResult());

            showDialog(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_Errorcode_TitleMessage)),
                    errorMessage,
                    new AlertInfo.ButtonInfo(
                            context.getResources().getString(R.string.Global_ButtonTextOk),
                            null
                    ),
                    null
            );
        }
        Log2.logInfo("CLI", "[AppUserControl] SendBroadcast <" + type + ">, VALUE_VERIFICATION_RESULT_CODE: " + state.getResult());
        context.sendBroadcast(serviceIntent);
    }

    /**
     * Native callbacks this control does not act on: notification confirmations and location
     * requests are ignored, and GetLocation reports false.
     */
    @Override
    public void IUserAccountNotificationConfirmation(String[] data) {
    }

    @Override
    public void IUserAccountCancelGetLocation(int requestid) {
    }

    @Override
    public boolean IUserAccountGetLocation(int requestid, IUserAccount.LocationResult result) {
        return false;
    }

    @Override
    public void onCallLogDeleted(CallLogStore.DeleteRequest type, int state) {
    }

    /**
     * Login screen controller for the SipGo type. Native state changes arrive through
     * onVccbUserStateChanged as final transitions (LoggedOn, LoggedOff, failed, no internet) or as
     * non-final ones, and user commands arrive through login and logoff. Each event runs the
     * handler for the current state, then recomputes and broadcasts the UI state. A logon in
     * loggedOffBusy, or a logoff in loggedOnBusy, is queued in pendingCommand and replayed after
     * the next final transition.
     */
    public static class SipLoginStateMachine {
        LoginUiState uiState = new LoginUiState();
        private LoginState state = LoginState.loggedOff;
        private LoginAccount pendingLogin = null;
        private LoginCommand pendingCommand = null;
        private Context context;
        private AppUserControl appControl;

        public enum LoginEvent {
            vccbFinalStateTransitionLoggedOn,
            vccbFinalStateTransitionLoggedOff,
            vccbFinalStateTransitionLogonFailed,
            vccbFinalStateTransitionNoInternet,
            vccbNonFinalStateTransition,
            userLogon,
            userLogoff
        }

        private enum LoginState {
            loggedOff, loggedOffBusy, loggingOn, loggedOn, loggedOnBusy, loggingOff
        }

        SipLoginStateMachine(Context context, AppUserControl uc) {
            this.context = context;
            appControl = uc;
        }

        /**
         * Maps the outer user state to an event. States not listed, such as Unknown or Connected,
         * cause no event and no UI update.
         */
        void onVccbUserStateChanged() {
            TraceScope.logFormat(this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}", appControl.getUserState().toString());

            switch (appControl.getUserState()) {
                case LoggedOnFailed:
                    handleEvent(LoginEvent.vccbFinalStateTransitionLogonFailed);
                    break;

                case Disconnected:
                case LoggingOn:
                case StartCalibrating:
                case ReadyCalibrating:
                case LogonRequest:
                case Connecting:
                    handleEvent(LoginEvent.vccbNonFinalStateTransition);
                    break;

                case NoInternet:
                    handleEvent(LoginEvent.vccbFinalStateTransitionNoInternet);
                    break;

                case LoggedOff:
                    handleEvent(LoginEvent.vccbFinalStateTransitionLoggedOff);
                    break;

                case LoggedOn:
                    handleEvent(LoginEvent.vccbFinalStateTransitionLoggedOn);
                    break;

                default:
                    break;
            }
        }

        /**
         * Broadcasts only on a real change. handleEvent broadcasts again after calculateUiState,
         * so a receiver may get two UI_STATE intents for one event.
         */
        void setState(LoginState toState) {
            TraceScope.logFormat(this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}", state.toString(), toState.toString());

            if (state != toState) {
                state = toState;
                final Intent serviceIntent = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
                context.sendBroadcast(serviceIntent);
            }
        }

        void handleEvent(SipLoginStateMachine.LoginEvent newEvent) {
            TraceScope.logFormat(this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}", newEvent.toString(), state.toString());

            switch (state) {
                case loggedOff:
                    handleLoggedOff(newEvent);
                    break;
                case loggedOffBusy:
                    handleLoggedOffBusy(newEvent);
                    break;
                case loggingOn:
                    handleLoggingOn(newEvent);
                    break;
                case loggedOn:
                    handleLoggedOn(newEvent);
                    break;
                case loggedOnBusy:
                    handleLoggedOnBusy(newEvent);
                    break;
                case loggingOff:
                    handleLoggingOff(newEvent);
                    break;
                default:
                    break;
            }
            calculateUiState();
        }

        /**
         * Input is disabled first and re-enabled by each case that keeps the user on the login
         * screen. Starting a logon and reaching logged-on leave it disabled.
         */
        void handleLoggedOff(LoginEvent newEvent) {
            uiState.inputEnabled = false;
            switch (newEvent) {
                case vccbFinalStateTransitionLoggedOn: {
                    setState(LoginState.loggedOn);
                    break;
                }
                case vccbFinalStateTransitionLoggedOff:
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.inputEnabled = true;
                    uiState.errorText = "The given username or password was incorrect";
                    setState(LoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOffBusy);
                    break;
                case userLogon: {
                    // a password of five spaces stands for the stored password
                    if (pendingLogin.password != null && pendingLogin.password.compareTo("     ") == 0) {
                        setState(LoginState.loggingOn);
                        // Both logon paths enter loggingOn before the native call, so a refused
                        // call drops back to loggedOff with an error text within the same event.
                        if (UserAccount.getInstance().StartLogin(pendingLogin.userName) != 0) {
                            uiState.inputEnabled = true;
                            setState(LoginState.loggedOff);
                            uiState.errorText = "Invalid account settings";
                        }
                    } else {
                        setState(LoginState.loggingOn);

                        // An empty or missing proxy falls back to the server, and the one port is
                        // used for both. For example, server sip.example.net with no proxy and
                        // port 5060 sends sip.example.net and 5060 as both proxy and registrar.
                        String server = (pendingLogin.server != null ? pendingLogin.server : "");
                        String proxy = (pendingLogin.proxy != null && !pendingLogin.proxy.contentEquals("") ? pendingLogin.proxy : server);
                        int res = UserAccount.getInstance().SetSIPUserAccount(
                                (pendingLogin.userName != null ? pendingLogin.userName : ""),
                                (pendingLogin.password != null ? pendingLogin.password : ""),
                                (pendingLogin.providerName != null ? pendingLogin.providerName : ""),
                                proxy,
                                pendingLogin.port,
                                server,
                                pendingLogin.port);

                        if (res != 0) {
                            uiState.inputEnabled = true;
                            setState(LoginState.loggedOff);
                            uiState.errorText = "Invalid account settings";
                        }
                    }
                    break;
                }
                case userLogoff:
                    uiState.inputEnabled = true;
                    UserAccount.getInstance().LogOff();
                    setState(LoginState.loggedOff);
                    break;
                default:
                    break;
            }
        }

        /**
         * The next final transition sets the resulting state, then replays the queued event in
         * that new state. For example, a queued logon after LoggedOff runs the loggedOff logon
         * path, while after LoggedOn the queued logon is ignored by handleLoggedOn.
         */
        void handleLoggedOffBusy(LoginEvent newEvent) {
            uiState.inputEnabled = false;
            switch (newEvent) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(LoginState.loggedOn);
                    if (pendingCommand != null) {
                        handleEvent(pendingCommand.getEvent());
                        pendingCommand = null;
                    }
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    if (pendingCommand != null) {
                        handleEvent(pendingCommand.getEvent());
                        pendingCommand = null;
                    }
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    if (pendingCommand != null) {
                        handleEvent(pendingCommand.getEvent());
                        pendingCommand = null;
                    }
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    if (pendingCommand != null) {
                        handleEvent(pendingCommand.getEvent());
                        pendingCommand = null;
                    }
                    break;
                case vccbNonFinalStateTransition:
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOffBusy);
                    break;
                case userLogon:
                    pendingCommand = new LoginCommand(newEvent);
                    uiState.inputEnabled = false;
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOffBusy);
                    break;
                default:
                    break;
            }
        }

        /**
         * Waits for the native result. A failure or loss of internet returns to the login screen
         * with the credentials marked for clearing; non-final transitions keep waiting.
         */
        void handleLoggingOn(LoginEvent newEvent) {
            uiState.inputEnabled = false;
            switch (newEvent) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(LoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.clearCredentials = true;
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.clearCredentials = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.clearCredentials = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    setState(LoginState.loggingOn);
                    break;
                default:
                    break;
            }
        }

        /**
         * A user logoff enters loggingOff before the native LogOff, so the native answer is
         * handled by handleLoggingOff.
         */
        void handleLoggedOn(LoginEvent newEvent) {
            uiState.inputEnabled = false;
            switch (newEvent) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(LoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.clearCredentials = true;
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.clearCredentials = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.clearCredentials = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    setState(LoginState.loggedOnBusy);
                    break;
                case userLogoff:
                    setState(LoginState.loggingOff);
                    UserAccount.getInstance().LogOff();
                    break;
                default:
                    break;
            }
        }

        /**
         * A logoff while busy is queued and replayed after the next final transition. For example,
         * after LoggedOn it runs the loggedOn logoff path.
         */
        void handleLoggedOnBusy(LoginEvent newEvent) {
            uiState.inputEnabled = false;
            switch (newEvent) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(LoginState.loggedOn);
                    if (pendingCommand != null) {
                        handleEvent(pendingCommand.getEvent());
                        pendingCommand = null;
                    }
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.clearCredentials = true;
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    if (pendingCommand != null) {
                        handleEvent(pendingCommand.getEvent());
                        pendingCommand = null;
                    }
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.clearCredentials = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    if (pendingCommand != null) {
                        handleEvent(pendingCommand.getEvent());
                        pendingCommand = null;
                    }
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.clearCredentials = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    if (pendingCommand != null) {
                        handleEvent(pendingCommand.getEvent());
                        pendingCommand = null;
                    }
                    break;
                case vccbNonFinalStateTransition:
                    setState(LoginState.loggedOnBusy);
                    break;
                case userLogoff:
                    pendingCommand = new LoginCommand(newEvent);
                    setState(LoginState.loggedOnBusy);
                    break;
                default:
                    break;
            }
        }

        /**
         * A LoggedOn answer returns to loggedOn and shows the full app again. Failure answers
         * return to the login screen with credentials marked for clearing.
         */
        void handleLoggingOff(LoginEvent newEvent) {
            uiState.inputEnabled = false;
            switch (newEvent) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(LoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    uiState.clearCredentials = true;
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    uiState.clearCredentials = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    uiState.clearCredentials = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.inputEnabled = true;
                    setState(LoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    uiState.clearCredentials = true;
                    setState(LoginState.loggingOff);
                    break;
                default:
                    break;
            }
        }

        /**
         * Rebuilds the screen fields from the stored native account rather than from pending
         * input. A stored password is masked as five spaces, the value the logon path treats as
         * use-stored. A proxy equal to the server, ignoring case, is shown empty, and a proxy port
         * of -1 shows as 5060. For example, registrar sip.example.net with proxy SIP.EXAMPLE.NET
         * shows no proxy. The logged-on states leave the field values unchanged.
         */
        private void calculateUiState() {
            Log2.logInfo("UserControl", "[AppUserControl::calculateNewUIState] mState: " + state + ", mUIDrawState: " + uiState);

            IUserAccount.UserAccountInfo info = new IUserAccount.UserAccountInfo();
            UserAccount.getInstance().GetSIPUserAccount(info);
            uiState.statusText = "";

            String username = (info.sUserName == null ? "" : info.sUserName);
            // a stored password is shown as five spaces
            String password = (info.sPassword == null || info.sPassword.compareTo("") == 0 ? "" : "     ");
            String providerName = (info.SIPProviderName == null ? "" : info.SIPProviderName);
            String server = (info.RegistrarHost == null ? "" : info.RegistrarHost);
            String proxy = (info.ProxyHost == null ? "" : info.ProxyHost);
            if (server.compareToIgnoreCase(proxy) == 0) {
                proxy = "";
            }
            int port = (info.ProxyPort == -1 ? 5060 : info.ProxyPort);

            switch (state) {
                case loggedOff:
                    uiState.username = username;
                    uiState.password = password;
                    uiState.providerName = providerName;
                    uiState.server = server;
                    uiState.proxy = proxy;
                    uiState.port = port;
                    uiState.screen = UiState.LoginScreen;
                    break;

                case loggedOffBusy:
                    uiState.username = username;
                    uiState.password = password;
                    uiState.providerName = providerName;
                    uiState.server = server;
                    uiState.proxy = proxy;
                    uiState.port = port;
                    uiState.screen = UiState.LoginScreen;
                    uiState.statusText = appControl.getUserState().toUserFriendlyString();
                    break;

                case loggingOn:
                    uiState.username = username;
                    uiState.password = password;
                    uiState.providerName = providerName;
                    uiState.server = server;
                    uiState.proxy = proxy;
                    uiState.port = port;
                    uiState.screen = UiState.LoginScreen;
                    uiState.statusText = appControl.getUserState().toUserFriendlyString();
                    break;

                case loggedOn:
                    uiState.screen = UiState.FullApp;
                    break;

                case loggedOnBusy:
                    uiState.screen = UiState.NotifyingInFullApp;
                    uiState.statusText = appControl.getUserState().toUserFriendlyString();
                    break;

                case loggingOff:
                    uiState.username = username;
                    uiState.password = password;
                    uiState.providerName = providerName;
                    uiState.server = server;
                    uiState.proxy = proxy;
                    uiState.port = port;
                    uiState.screen = UiState.LoginScreen;
                    uiState.statusText = appControl.getUserState().toUserFriendlyString();
                    break;

                default:
                    break;
            }
            final Intent serviceIntent = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
            context.sendBroadcast(serviceIntent);
        }

        /**
         * Stores the entered account before raising userLogon, because the logged-off handler
         * reads it. A queued logon replays with whatever account was stored last.
         */
        private void login(String username, String password, String providerName, String server, String proxy, int port) {
            EventLog2.log(EventType.User, "New account: " + username);
            TraceScope.logFormat(this, "SIPUserLogin - username=%s, password=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d",
                    username, "*****", providerName, server, proxy, port);

            pendingLogin = new LoginAccount(username, password, providerName, server, proxy, port);
            handleEvent(LoginEvent.userLogon);
        }

        private void logoff() {
            handleEvent(LoginEvent.userLogoff);
        }

        /**
         * Wraps a queued user event until a busy state ends.
         */
        class LoginCommand {
            private LoginEvent event;

            LoginCommand(LoginEvent event) {
                this.event = event;
            }

            LoginEvent getEvent() {
                return event;
            }
        }

        private class LoginAccount {
            public String userName;
            public String password;
            public String providerName;
            public String server;
            public String proxy;
            public int port;

            LoginAccount(String userName, String password, String providerName, String server, String proxy, int port) {
                this.userName = userName;
                this.password = password;
                this.providerName = providerName;
                this.server = server;
                this.proxy = proxy;
                this.port = port;
            }
        }

        /**
         * Fields for the login screen. port defaults to 5060, the same value calculateUiState uses
         * when no proxy port is stored.
         */
        private class LoginUiState {
            public boolean clearCredentials = true;
            public UiState screen = UiState.LoginScreen;
            public String statusText = "";
            public String errorText = "";
            public boolean inputEnabled = true;
            public String username = "";
            public String password = "";
            public String providerName = "";
            public String server = "";
            public String proxy = "";
            public int port = 5060;
        }
    }

    /**
     * Both entry points go through the state machine, so the queuing in busy states applies to
     * them as well.
     */
    public void setSIPAccount2(String userName, String password, String providerName, String server, String proxy, int port) {
        loginStateMachine.login(userName, password, providerName, server, proxy, port);
    }

    public void cancelSipLogin() {
        loginStateMachine.logoff();
    }
}
