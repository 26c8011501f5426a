/*
 * Serves as the process-wide Android application object that a concrete subclass extends: it
 * builds a set of handler objects, wires them to each other, and acts as the single listener for
 * many callback interfaces, forwarding most calls unchanged to one of those handlers. Settings
 * stored by configure() are read later by onCreate(), which publishes the static instance, runs
 * the subclass's initializeComponents() once, constructs every handler, cross-initializes them and
 * asks for the advertising id in the background. start() runs under a global lock and brings up
 * logs, views, audio, media and the call coordinator; stop() takes the same pieces down. The
 * methods share the started and stopping pair, a foreground flag fed by process lifecycle events,
 * and the static configuration fields. Chat and storage callbacks have empty bodies.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.UtcDate;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.IVtpProxies;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import solredor.MobileVoip.NonWidgets.NotificationRegistration;
import solredor.MobileVoip.account.AppCommunicationControl;
import solredor.MobileVoip.account.AppUserControl;
import solredor.MobileVoip.account.ConfigStorage;
import solredor.MobileVoip.account.ConnectivityControl;
import solredor.MobileVoip.account.DiagnosticTestRunner;
import solredor.MobileVoip.account.MediaAudioHandler;
import solredor.MobileVoip.account.PermissionChecker;
import solredor.MobileVoip.account.PhoneDataManager;
import solredor.MobileVoip.account.ResourceFlagSource;
import solredor.MobileVoip.account.RingingToneController;
import solredor.MobileVoip.account.UserAlertHandler;
import solredor.MobileVoip.account.VoipContacts;
import solredor.MobileVoip.account.VoipBaseController;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.audio.AudioSettings;
import solredor.MobileVoip.common.Marker;
import solredor.MobileVoip.services.AdvertisingIdClient;
import solredor.MobileVoip.services.AnalyticsTracker;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.trace.Tracer;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The one object implements every callback interface plus LifecycleObserver, so start() can hand
 * this same instance to the call coordinator for each listener it needs. The lifecycle methods
 * then receive the process foreground and background events.
 */
public abstract class MobileApplication extends Application
        implements ICallControl, ICharge, IChat, IStorage, IConfigurationStorage, IConnections, ILocalAccess, IMedia,
        IP2P, IPhone2PhoneControl, ISms, ITest, IUserAccount, IUserAlert, IVtpProxies, LifecycleObserver {


    /**
     * Assigned at the start of onCreate() rather than in the constructor, so it stays null until
     * the platform has created the application and entered onCreate().
     */
    public static MobileApplication instance;

    // set in configure()
    public static Class<?> mainActivityClass;
    /**
     * These static values are written only by configure(), so they hold their defaults of 0 until
     * a subclass calls it, and a later configure() call overwrites them for every reader in the
     * process.
     */
    public static int appId;
    public static int appType;
    public static int appFlavor;
    public static int platformId;
    public static int clientVersion;
    public static int sessionTimeout;
    public static int retryCount;

    /**
     * Built in onCreate() and passed to callEventHandler.initialize() as its first collaborator;
     * it stays null before onCreate() runs.
     */
    public RingingToneController connectionManager;
    public VoipBaseController callCoordinator;
    public AppCommunicationControl callEventHandler;
    public ConfigStorage configStorage;
    public UserAlertHandler userAlertHandler;
    public AppUserControl userAccountHandler;
    public ConnectivityControl connectionsHandler;
    public MediaAudioHandler mediaHandler;
    public VoipContacts p2pHandler;
    /**
     * These three PhoneDataManager instances get the same collaborators in onCreate(). They differ
     * only in the ContactsSource each receives in start(), and only this first one is asked to
     * refresh the call log.
     */
    public PhoneDataManager contactsView;
    public PhoneDataManager dialerView;
    public PhoneDataManager messagesView;
    public DiagnosticTestRunner testHandler;
    /**
     * Constructed in onCreate() and given to callEventHandler.initialize() as the last argument.
     */
    public ResourceFlagSource smsHandler;
    /**
     * Given this object in start() and cancelled first in stop().
     */
    public ContactEnricher proxyManager;
    /**
     * Declared as ReadinessCheck but filled with a PermissionChecker in onCreate(); isReady()
     * delegates to it.
     */
    public ReadinessCheck permissionChecker;
    public Class<?> callActivityClass;

    /**
     * Set to null here, and no method shown assigns it.
     */
    private Placeholder listenerHolder = null;

    /**
     * Package-private, and created lazily by getServiceManager(); onCreate() also fills it through
     * that method when it is still null.
     */
    AnalyticsTracker serviceManager;

    /**
     * Makes sure initializeComponents() runs at most once for this instance, even if onCreate() is
     * called again.
     */
    private boolean initialized = false;
    /**
     * started is true only between a start() that finished every step and the next stop(); it is
     * what makes repeated start() calls return false.
     */
    private boolean started = false;
    private boolean playServicesStarted = false;

    /**
     * Set by stop() and returned by isShuttingDown(). start() treats it like started: while it is
     * true, start() returns false without doing anything.
     */
    private boolean stopping = false;

    /**
     * clientNr, appName and version are copied in configure() and read once in onCreate() when the
     * account handler, communication control and config storage are built.
     */
    private int clientNr;
    private String appName;
    private String version;


    private IConfigurationStorage.ApplicationType applicationType;
    private IConfigurationStorage.Platform platform;


    /**
     * Cleared by configure() and read only by startDynamicTestRun(), where it is one of the three
     * conditions that choose the reported reason.
     */
    private boolean testRunning;
    /**
     * Stays null until the asynchronous request started in onCreate() calls back. It then holds
     * the id on success, or an empty string after an error.
     */
    private String advertisingId;
    /**
     * Starts false through configure() and is then flipped by the ON_START and ON_STOP process
     * lifecycle callbacks.
     */
    private boolean inBackground;

    /**
     * Constructor
     */
    public MobileApplication() {
        super();
        // getClass() reports the concrete subclass, so the log shows which derived application was
        // constructed, not this abstract base.
        Log2.logInfo("MOBILEAPPLICATION", "[" +getClass().getName() + "] Constructing MobileApplication");
    }

    /**
     * Application configuration.  Needs to be called in the derived class before super.onCreate() is called.
     */
    protected void configure(
            int clientNr,
            IConfigurationStorage.ApplicationType applicationType,
            IConfigurationStorage.Platform platform,
            final String appName,
            final String version,
            final Class<?> mainActivityClass,
            final int appId, final int appType, final int appFlavor, final int platformId, final int clientVersion,
            final int relP_ProvFlags, final int relP_ProdFlags, final int conVertFlags, final int sessionTimeout, final int retryCount,
            final Class<?> callActivityClass)
    {
        // Values that code elsewhere reads through the class (main activity, ids, flavor,
        // timeouts) go into static fields. Values only onCreate() needs go into instance fields,
        // which is why configure() must run before this class's onCreate().
        MobileApplication.mainActivityClass = mainActivityClass;
        this.clientNr = clientNr;
        this.platform = platform;
        this.applicationType = applicationType;
        this.appName = appName;
        this.version = version;
        MobileApplication.appId = appId;
        MobileApplication.appType = appType;
        MobileApplication.appFlavor = appFlavor;
        MobileApplication.platformId = platformId;
        MobileApplication.clientVersion = clientVersion;
        MobileApplication.sessionTimeout = sessionTimeout;
        MobileApplication.retryCount = retryCount;
        this.callActivityClass = callActivityClass;

        // Both flags are reset here, so configure() also puts test and foreground state back to
        // their initial values.
        this.testRunning = false;
        this.inBackground = false;
    }

    /*
     * Called when the application is created
     */
    @Override
    public void onCreate() {
        // Published first, so any code reached later in onCreate() can already use
        // MobileApplication.instance.
        instance = this;

        CrashReporter.initialize(this);

        //Try to start Google Play Services.
        startGooglePlayServices();

        //listen whether app is in foreground or background
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Keeps an AnalyticsTracker that getServiceManager() may already have created before
        // onCreate(), instead of replacing it.
        if (serviceManager == null) {
            serviceManager = getServiceManager();
        }

        // initializeComponents() runs before any handler field below is assigned. On the first
        // pass, subclass code inside it sees connectionsHandler, configStorage and the other
        // handlers as null.
        if (!initialized) {
            initializeComponents();
            initialized = true;
        }
        TraceScope.logFormat(this, "onCreate - ************** MobileApplication **************");
        super.onCreate();

        // The alert handler is cleared on purpose before wiring, so
        // userAccountHandler.initialize() below receives null for it.
        userAlertHandler = null;

        // All handlers are constructed first and initialized afterwards, because each initialize()
        // call takes references to handlers that must already exist. Reordering construction after
        // initialization would pass nulls.
        contactsView = new PhoneDataManager(this, this);
        dialerView = new PhoneDataManager(this, this);
        messagesView = new PhoneDataManager(this, this);
        p2pHandler = new VoipContacts(this, this);
        callCoordinator = new VoipBaseController(this);
        // version and clientNr come from configure(). Without that call they are null and 0 here.
        callEventHandler = new AppCommunicationControl(this, version);
        userAccountHandler = new AppUserControl(this, clientNr);
        connectionsHandler = new ConnectivityControl(this);
        configStorage = new ConfigStorage(this, applicationType, platform, appName);
        mediaHandler = new MediaAudioHandler(this);
        connectionManager = new RingingToneController(this);
        testHandler = new DiagnosticTestRunner(this);
        smsHandler = new ResourceFlagSource(this);
        permissionChecker = new PermissionChecker(this);
        proxyManager = new ContactEnricher();

        // CallLogStore.instance is handed over here before start() has called its init(), so the
        // receiver must not rely on it being initialized yet.
        callEventHandler.initialize(connectionManager, userAccountHandler, connectionsHandler, CallLogStore.instance,
                configStorage, contactsView, dialerView, messagesView, proxyManager, smsHandler);
        userAccountHandler.initialize(callEventHandler,
                configStorage,
                connectionsHandler,
                userAlertHandler,
                p2pHandler,
                contactsView);
        // All three views share the same account handler, config storage, contacts and contact
        // enricher; the only later difference is the source each is started with.
        contactsView.initialize(userAccountHandler, configStorage, p2pHandler, proxyManager);
        dialerView.initialize(userAccountHandler, configStorage, p2pHandler, proxyManager);
        messagesView.initialize(userAccountHandler, configStorage, p2pHandler, proxyManager);
        connectionsHandler.initialize(callEventHandler, userAccountHandler);
        mediaHandler.initialize(connectionsHandler);
        configStorage.initialize(userAccountHandler);

        // Clears the tracer's state once the handler graph is wired and before the advertising id
        // request is made.
        Tracer.getInstance().reset();

        // The request runs asynchronously and onCreate() returns without waiting, so
        // getAdvertisingId() can return null for a while after start-up.
        AdvertisingIdClient.requestAdvertisingId(this, new AdvertisingIdClient.AdvertisingIdListener() {
                @Override
                public void onSuccess(AdvertisingIdClient.AdvertisingInfo advertisingInfo){
                    advertisingId = advertisingInfo.getId();
                    Log2.logTrace("MOBILEAPPLICATION", "AdvertisingId retreived: " + advertisingId);
                }

                @Override
                public void onError(Exception exception){
                    // An error leaves an empty string rather than null, so callers can tell a
                    // failed lookup from one still pending.
                    advertisingId = "";
                    Log2.logDebug("MOBILEAPPLICATION", "Error getting AID: " + exception.getMessage());
                }
            });
    }

    public boolean isReady() {
        // Delegates to permissionChecker, so it works only after onCreate() has built that object.
        return permissionChecker.isReady();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Holds the CLock lock and a trace scope for the whole start-up, and both are released in the
     * finally block on every exit. Returns false when already started or while stopping. Because
     * stop() sets stopping and no shown method clears it, a start() after stop() also returns
     * false.
     */
    public boolean start() {
        CLock.getInstance().myLock();
        TraceScope.begin();
        try {
            if (started || stopping) {
                return false;
            }

            stopping = false;

            TraceScope.logFormat(this, "Start - ************** APPLICATION IS STARTING **************");
            // Any notifications still shown from an earlier run are removed before the services
            // come up.
            cancelNotifications();

            // The event log and call log store are initialized before the views start and before
            // refreshCallLog(), so those steps find both stores ready.
            EventLog2.instance.init(getApplicationContext());
            CallLogStore.instance.init(getApplicationContext());

            // Connectivity starts before the views and the call coordinator, which are started
            // further down.
            connectionsHandler.start();

            // Start static views
            contactsView.start(PhoneDataManager.ContactsSource.Contacts);
            dialerView.start(PhoneDataManager.ContactsSource.Dialer);
            messagesView.start(PhoneDataManager.ContactsSource.Messages);
            // Only the contacts view refreshes the call log; the dialer and messages views are
            // started but not refreshed here.
            contactsView.refreshCallLog();

            // Both audio singletons get the application context, not an activity, so they are not
            // tied to any screen's lifetime.
            AudioController.getInstance().init(getApplicationContext());
            AudioSettings.getInstance().init(getApplicationContext());

            // The same object fills every listener parameter. This works because the class
            // implements each callback interface itself and forwards each call to the matching
            // handler.
            callCoordinator.start(this, this, this, this, this, this, this, this, this, this, this, this, this, this);

            mediaHandler.start(getApplicationContext());

            proxyManager.start(this);

            // Locale.US keeps the log text formatting independent of the device language.
            EventLog2.instance.log(EventLog2.EventType.Application, String.format(Locale.US, "Started: %s", appName));

            // Set only after every step above has returned. If a step throws, the finally block
            // still unlocks and started stays false, so a later start() tries the whole sequence
            // again.
            started = true;
            TraceScope.logFormat(this, "Start - ************** APPLICATION WAS STARTED **************");
        }
        finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
        return true;
    }

    public void stop() {
        // Does nothing unless start() completed. started is cleared and stopping set before any
        // teardown, so isShuttingDown() is already true while the handlers below are stopped.
        if (started) {
            started = false;
            stopping = true;
            TraceScope.logFormat(this, "Stop - ************** APPLICATION IS STOPPING **************");

            // Proxy work, the resource registry and the call log store are released before the
            // call coordinator, event log, connections and views are stopped, and notifications
            // are cleared last.
            proxyManager.cancel();
            ResourceRegistry.instance.clear();
            CallLogStore.instance.release();

            callCoordinator.stop();
            EventLog2.instance.stop();
            connectionsHandler.stop();
            contactsView.stop();
            dialerView.stop();
            messagesView.stop();
            mediaHandler.reset();
            cancelNotifications();

            TraceScope.logFormat(this, "Stop - ************** APPLICATION WAS STOPPED **************");
            // Flushes trace output once the final stop message has been written.
            TraceScope.flush();
        }
    }

    public synchronized void flush() {
    }

    /**
     * Sends through MobileVoipApplication.instance rather than this object's own tracker, and
     * silently skips the event while that instance is null. The event value is always 1.
     */
    private void sendAnalyticsEvent(String category, String action, String label) {
        if (MobileVoipApplication.instance != null) {
            MobileVoipApplication.instance.getServiceManager().trackEvent(category, action, label, Long.valueOf(1));
        }
    }


    /**
     * Returns false on every path. When the app is not shutting down, no call is flagged by
     * BaseActivity and no test runs, it only logs that the run is disabled. Otherwise it picks the
     * first matching reason and reports it as an ignored-test analytics event.
     */
    public synchronized boolean startDynamicTestRun(String resultCode, Marker marker, boolean isTestResult) {
        Context context = getApplicationContext();

        if (!isShuttingDown() && !BaseActivity.isSkipPermissionFlow() && !testRunning) {
            Log2.logTrace("APPCOMM", ">>> [AppCommunicationControl:StartDynamicTestRun -> DISABLED");
            return false;
        }
        Log2.logTrace("APPCOMM", ">>> [AppCommunicationControl:StartDynamicTestRun -> SKIPPED, shutting down or call active.");
        String ignorReason="";
        // The checks are tried in a fixed order. For example, if the app is shutting down and a
        // test is also running, only "App is shutting down" is reported.
        if(isShuttingDown()){
            ignorReason="App is shutting down";
        }else if(BaseActivity.isSkipPermissionFlow()){
            ignorReason="Call is active";
        }else if (testRunning){
            ignorReason="Test is allready running";
        }

        // Analytics strings come from resources, so the event is sent only when an application
        // context is available.
        if(context!=null){
            sendAnalyticsEvent(
                    context.getResources().getString(R.string.AnalyticsCategories_DynamicTest),
                    context.getResources().getString(R.string.AnalyticsEventAction_DynamicTestIgnored),
                    ignorReason
            );
        }
        return false;
    }

    /**
     * Starts the notification registration service when Google Play Services are available.
     */
    public void startGooglePlayServices() {
        // The guard becomes true only after the service actually starts. A failed or refused start
        // leaves it false, so a later call tries again.
        if(playServicesStarted==false) {
            TraceScope.logFormat(this, "StartGooglePlayServices");
            final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            // SUCCESS is 0, which is what the log line compares the result against.
            final int resultCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
            Log2.logInfo("MOBILEAPPLICATION", "--> GOOGLE PLAY SERVICE AVAILABLE ? -> Result: " + resultCode + " == 0 <--");
            switch (resultCode) {
                case ConnectionResult.SUCCESS:
                    //Start the service!
                    try{
                        Intent notificationRegistrationIntent = new Intent(getApplicationContext(), NotificationRegistration.class);
                        // startService() returns the started component, or null when it could not
                        // start it. Only a non-null result marks Play Services as started.
                        if (getApplicationContext().startService(notificationRegistrationIntent)!= null){
                            Log2.logInfo("MOBILEAPPLICATION", "--> START GOOGLE PLAY SERVICE <--");
                            playServicesStarted = true;
                        }
                        else{
                            Log2.logDebug("MOBILEAPPLICATION", "--> GOOGLE PLAY SERVICE NOT STARTED <--");
                        }
                    }
                    catch (Exception e){
                        String s = "Exception occured: " + e.getMessage();
                        Log2.logDebug("MOBILEAPPLICATION", s);
                    }
                    break;

                // These four results only produce a log line that depends on whether the user can
                // fix the error. Any other result code falls out of the switch without a message.
                case ConnectionResult.SERVICE_MISSING:
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_DISABLED:
                case ConnectionResult.SERVICE_INVALID:
                    if (apiAvailability.isUserResolvableError(resultCode)) {
                        Log2.logInfo("MOBILEAPPLICATION", "User should update Google Play Services.");
                    }
                    else {
                        Log2.logInfo("MOBILEAPPLICATION", "This device is not supported.");
                    }
                    break;
            }
        }
    }

    /**
     * Synchronized lazy creation, so concurrent first callers all receive the same
     * AnalyticsTracker.
     */
    public synchronized AnalyticsTracker getServiceManager() {
        if (this.serviceManager == null)
            this.serviceManager = new AnalyticsTracker(this);
        return this.serviceManager;
    }


    /*
     * True once the application has been stopped
     */
    public boolean isShuttingDown() {
        // Becomes true in stop() and is not reset by any method shown.
        return stopping;
    }

    public void cancelNotifications() {
        // cancelAll() removes every notification this app has posted, whichever component posted
        // it.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Get the application type
     */
    public IConfigurationStorage.ApplicationType getApplicationType() {
        return applicationType;
    }


    /**
     * Get the application version
     */
    public String getAppVersion() {
        return version;
    }

    /**
     * Get the application name given to configure()
     */
    public String getAppName() {
        return appName;
    }

    /*
     * Determines if the app has rights to read contacts (Android sdk 23 or greater)
     */
    public boolean hasContactPermission() {

        // Below Android 6.0 permissions are granted at install time, so the default of true is
        // returned without checking.
        boolean hasContactPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only an explicit PERMISSION_DENIED turns the result false; granted leaves it true.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                    android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                hasContactPermission = false;
                Log2.logDebug("PERMISSION", "[" + getClass().getName() + "] getContactPermission() -> We've not been granted the READ_CONTACTS permission");
            }
        }
        return hasContactPermission;
    }


    public ArrayList<Pair<String, String>> getGoogleAccounts() {
        // Returns a new list of (account name, account type) pairs for accounts whose type is
        // exactly "com.google". The list is empty, never null, when there are none.
        ArrayList<Pair<String, String>> GoogleAccounts = new ArrayList<Pair<String, String>>();

        AccountManager manager = (AccountManager) getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
        Account[] list = manager.getAccounts();
        if (list != null) {
            for (Account account : list) {
                if (account.type.contentEquals("com.google")) {
                    GoogleAccounts.add(new Pair<String, String>(account.name, account.type));
                }
            }
        }
        return GoogleAccounts;
    }

    public int getWxxProductNr() {
        // The product number is read through an out-parameter: the UserAccount singleton fills the
        // fresh WxxProduct, and its field is returned.
        IUserAccount.WxxProduct product = new IUserAccount.WxxProduct();
        UserAccount.getInstance().GetWxxProductNr(product);
        return product.wxxProductNr;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }


    public class Placeholder {

    }


    /**
     * Implemented by the subclass and called once from onCreate(), before super.onCreate() and
     * before any handler field has been assigned.
     */
    protected abstract void initializeComponents();

	/*
	 * ------------------------------------------------------------
	 * IUserAccount interface mapping
	 * ------------------------------------------------------------
	 */


    @Override
    public void IUserAccountSendFeedbackOk(int iRequestNr) {
        // IUserAccount callbacks are forwarded unchanged to userAccountHandler, including return
        // values. They need onCreate() to have built that handler, or they fail with a
        // NullPointerException.
        userAccountHandler.IUserAccountSendFeedbackOk(iRequestNr);

    }

    @Override
    public void IUserAccountSendFeedbackError(int iRequestNr, int iErrorCode) {
        userAccountHandler.IUserAccountSendFeedbackError(iRequestNr, iErrorCode);
    }

    @Override
    public void IUserAccountCreateAccountResult(ConnectionType conType, boolean first, int iErrorCode, int iRequestNr) {
        userAccountHandler.IUserAccountCreateAccountResult(conType, first, iErrorCode, iRequestNr);
    }

    @Override
    public void IUserAccountUserLogonResult(ConnectionType conType, UserState userState, int iSessionTimeout, String clientNr) {
        userAccountHandler.IUserAccountUserLogonResult(conType, userState, iSessionTimeout, clientNr);
    }

    @Override
    public void IUserAccountUserBalanceInformationString(float fBalance, String sCurrency, String sProduct) {
        userAccountHandler.IUserAccountUserBalanceInformationString(fBalance, sCurrency, sProduct);
    }

    @Override
    public void IUserAccountRegistrationFailed(int iRequestNr, int iErrorCode) {
        userAccountHandler.IUserAccountRegistrationFailed(iRequestNr, iErrorCode);
    }

    @Override
    public void IUserAccountValidateVerificationCodeResult(ConnectionType conType, boolean first, int iErrorCode, int iRequestNr) {
        userAccountHandler.IUserAccountValidateVerificationCodeResult(conType, first, iErrorCode, iRequestNr);

    }

    @Override
    public void IUserAccountNewVerificationCodeResult(int iErrorCode, int iErrorSubCode, int iRetryDelayPassed) {
        userAccountHandler.IUserAccountNewVerificationCodeResult(iErrorCode, iErrorSubCode, iRetryDelayPassed);
    }

    @Override
    public void IUserAccountCallRegistrationUrl(String sRegisterNumber) {
        userAccountHandler.IUserAccountCallRegistrationUrl(sRegisterNumber);
    }

    @Override
    public void IValidateVerificationCode(int iCode) {
        userAccountHandler.IValidateVerificationCode(iCode);
    }

    @Override
    public int IUserAccountGetWxxProductNumber() {
        // The value comes from the handler; this class's own getWxxProductNr() reads the
        // UserAccount singleton instead.
        return userAccountHandler.IUserAccountGetWxxProductNumber();
    }

    @Override
    public String IUserAccountGetDeviceIdentifier() {
        return userAccountHandler.IUserAccountGetDeviceIdentifier();
    }

    @Override
    public void IUserAccountGetPushToken() {
        userAccountHandler.IUserAccountGetPushToken();
    }

    @Override
    public int IUserAccountGetConnectionType() {
        return userAccountHandler.IUserAccountGetConnectionType();
    }

    @Override
    public String IUserAccountGetNativeCellularNetworkType() {
        return userAccountHandler.IUserAccountGetNativeCellularNetworkType();
    }

    @Override
    public void IUserAccountGetContactList() {
        userAccountHandler.IUserAccountGetContactList();
    }

    @Override
    public void IUserAccountVoipClientContact(String sName, String sContactKey,
                                              String sFirstName, String sLastName, int iType, String[] sPhoneNumbers,
                                              int[] iPhoneNumberTypes) {
        userAccountHandler.IUserAccountVoipClientContact(sName, sContactKey, sFirstName, sLastName, iType,
                sPhoneNumbers, iPhoneNumberTypes);
    }

    @Override
    public void IUserAccountProviderListResult(int iErrorCode, int iRequestId,
                                               int[] iProviderIds, int[] iCapabilities, int[] iActivations,
                                               String[] sProviderNames) {
        userAccountHandler.IUserAccountProviderListResult(iErrorCode, iRequestId, iProviderIds, iCapabilities, iActivations,
                sProviderNames);

    }


    @Override
    public void IUserAccountSIPProviderListResult(int iErrorCode, String[] sProviders) {
        userAccountHandler.IUserAccountSIPProviderListResult(iErrorCode, sProviders);
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iErrorRequestNr, String sPhoneNumber, int iErrorCode,
                                                             String sUtf8ErrorMessage) {
        userAccountHandler.IUserAccountValidatePhoneNrVerificationError(iErrorRequestNr, sPhoneNumber, iErrorCode,
                sUtf8ErrorMessage);
    }


    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int iVerificationCodeRequestNr, int iTimeOut,
                                                            String sPhoneNumber) {
        userAccountHandler.IUserAccountValidatePhoneNrVerificationCode(iVerificationCodeRequestNr, iTimeOut, sPhoneNumber);
    }


    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int iValidationRequestNr, String sSourcePhoneNumberList,
                                                                  boolean bValidPhoneNumber, int iTimeOut, String sTargetPhoneNumberList) {
        userAccountHandler.IUserAccountValidatePhoneNrVerificationCodeResult(iValidationRequestNr, sSourcePhoneNumberList,
                bValidPhoneNumber, iTimeOut, sTargetPhoneNumberList);
    }


    @Override
    public void IUserAccountAllowedInAppProductsResult(int requestId, boolean empty, String[] productIds, int[] maximumCounts) {
        userAccountHandler.IUserAccountAllowedInAppProductsResult(requestId, empty, productIds, maximumCounts);
    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] confirmationNumbers) {
        userAccountHandler.IUserAccountNotificationConfirmation(confirmationNumbers);
    }


	/*
     * ------------------------------------------------------------
	 * IUserAlert interface mapping
	 * ------------------------------------------------------------
	 */

    @Override
    public void IUserAlertAlert(String sText) {
        // Alert and status texts go to userAccountHandler, not to the userAlertHandler field,
        // which onCreate() leaves null.
        userAccountHandler.IUserAlertAlert(sText);
    }

    @Override
    public void IUserAlertStatus(String sText) {
        userAccountHandler.IUserAlertStatus(sText);
    }

	/*
	 * ------------------------------------------------------------
	 * IMedia interface mapping
	 * ------------------------------------------------------------
	 */

    @Override
    public void IMediaStartMicrophoneAndSpeaker(int iSamplesPerSecond, int iSamplesPerCallEvent, boolean bUseIRC) {
        // Audio start and stop requests go directly to mediaHandler, which onCreate() connected to
        // connectionsHandler.
        mediaHandler.IMediaStartMicrophoneAndSpeaker(iSamplesPerSecond, iSamplesPerCallEvent, bUseIRC);
    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker() {
        mediaHandler.IMediaStopMicrophoneAndSpeaker();
    }


	/*
	 * ------------------------------------------------------------
	 * IConnections interface mapping
	 * ------------------------------------------------------------
	 */

    @Override
    public boolean IConnectionsStartTcpConnection(int iConnectionNr, String sIpAddress, int iPortNr) {
        // IConnections calls go to connectionsHandler, and its boolean results are returned as-is.
        return connectionsHandler.IConnectionsStartTcpConnection(iConnectionNr, sIpAddress, iPortNr);
    }

    @Override
    public boolean IConnectionsStartSslConnection(int iConnectionNr, String sIpAddress, int iPortNr, String serviceName) {
        return connectionsHandler.IConnectionsStartSslConnection(iConnectionNr, sIpAddress, iPortNr, serviceName);
    }

    @Override
    public boolean IConnectionsStartUdpConnection(int iConnectionNr, String sIpAddress, int iPortNr) {
        return connectionsHandler.IConnectionsStartUdpConnection(iConnectionNr, sIpAddress, iPortNr);
    }

    @Override
    public boolean IConnectionsCancelConnection(int iConnectionNr) {
        // Cancelling and the web requests below run inside a trace scope whose end() sits in
        // finally, so the scope is closed even when the handler throws.
        TraceScope.begin();
        try {
            return connectionsHandler.IConnectionsCancelConnection(iConnectionNr);
        } finally {
            TraceScope.end();
        }
    }

    @Override
    public void IConnectionsSendData(int iConnectionNr, byte[] ucData, int iDataLen) {
        // The byte array and its length are passed together, so how many bytes are sent is decided
        // by the handler, not here.
        connectionsHandler.IConnectionsSendData(iConnectionNr, ucData, iDataLen);
    }

    @Override
    public boolean IConnectionsDnsQuery(final int requestNr, final String sUrl) {
        return connectionsHandler.IConnectionsDnsQuery(requestNr, sUrl);
    }

    @Override
    public void IConnectionsCancelDnsQuery(int requestNr) {
        connectionsHandler.IConnectionsCancelDnsQuery(requestNr);
    }

    @Override
    public boolean IConnectionsStartWebRequest(int iRequestNr, String sUrl) {
        TraceScope.begin();
        try {
            return connectionsHandler.IConnectionsStartWebRequest(iRequestNr, sUrl);
        } finally {
            TraceScope.end();
        }
    }

    @Override
    public boolean IConnectionsStartWebRequestPost(int iRequestNr, String sUrl, byte[] sPost) {
        TraceScope.begin();
        try {
            return connectionsHandler.IConnectionsStartWebRequestPost(iRequestNr, sUrl, sPost);
        } finally {
            TraceScope.end();
        }
    }

    @Override
    public boolean IConnectionsStartWebRequestDomainFrontPost(int iRequestNr, boolean bUseFrontIp, List<String> sIpList,
                                                              String sUrl, byte[] aPost) {
        TraceScope.begin();
        try {
            return connectionsHandler.IConnectionsStartWebRequestDomainFrontPost(iRequestNr, bUseFrontIp, sIpList, sUrl, aPost);
        } finally {
            TraceScope.end();
        }
    }


    @Override
    public void IConnectionsCancelWebRequest(int iRequestNr) {
        connectionsHandler.IConnectionsCancelWebRequest(iRequestNr);
    }

    @Override
    public String IConnectionsGetCurrentWifiSsid() {
        return connectionsHandler.IConnectionsGetCurrentWifiSsid();
    }

    @Override
    public String IConnectionsGetCurrentWifiBssid() {
        return connectionsHandler.IConnectionsGetCurrentWifiBssid();
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryIso() {
        return connectionsHandler.IConnectionsGetCurrentNetworkCountryIso();
    }

    @Override
    public String IConnectionsGetCurrentNetworkCountryOperator() {
        return connectionsHandler.IConnectionsGetCurrentNetworkCountryOperator();
    }

    @Override
    public String IConnectionsGetCurrentSimCountryIso() {
        return connectionsHandler.IConnectionsGetCurrentSimCountryIso();

    }

    @Override
    public String IConnectionsGetCurrentSimCountryOperator() {
        return connectionsHandler.IConnectionsGetCurrentSimCountryOperator();
    }

    @Override
    public boolean IConnectionsIsRoaming() {
        return connectionsHandler.IConnectionsIsRoaming();
    }

    @Override
    public boolean IConnectionsIsDataConnectionAvailable() {
        return connectionsHandler.IConnectionsIsDataConnectionAvailable();
    }

    @Override
    public int IConnectionsGetCurrentInternetConnectionType() {
        return connectionsHandler.IConnectionsGetCurrentInternetConnectionType();
    }

    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType() {
        return connectionsHandler.IConnectionsGetCurrentNativeCellularNetworkType();
    }

    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
        return connectionsHandler.IConnectionsDnsSystemGetDnsServerIpAddresses();
    }

    @Override
    public int IConnectionsGetSignalStrength() {
        return connectionsHandler.IConnectionsGetSignalStrength();
    }

    @Override
    public boolean IConnectionsIsAppInBackground() {
        // Answered from the lifecycle-driven inBackground flag in this class, not by
        // connectionsHandler.
        return isAppInBackground();
    }

    @Override
    public String IConfigurationStorageGetImeiNumber() {
        // Sits among the connection methods but is served by configStorage.
        return configStorage.IConfigurationStorageGetImeiNumber();
    }

    @Override
    public boolean IConnectionsStartMail(int iRequestNr, String sUrl, String sUserName, String sPassword) {
        return connectionsHandler.IConnectionsStartMail(iRequestNr, sUrl, sUserName, sPassword);
    }

    @Override
    public void IConnectionsCancelMail(int iRequestNr) {
        connectionsHandler.IConnectionsCancelMail(iRequestNr);
    }


	/*
	 * ------------------------------------------------------------
	 * IConfigurationStorage interface mapping
	 * ------------------------------------------------------------
	 */

    @Override
    public int IConfigurationStorageGetMsTimestamp() {
        // IConfigurationStorage calls go to configStorage. Methods with output objects or lists
        // rely on it to fill them in, and the boolean results report whether it did.
        return configStorage.IConfigurationStorageGetMsTimestamp();
    }


    @Override
    public String IConfigurationStorageGetAppLanguage() {
        return configStorage.IConfigurationStorageGetAppLanguage();
    }


    @Override
    public String IConfigurationStorageGetOsLanguage() {
        return configStorage.IConfigurationStorageGetOsLanguage();
    }

    @Override
    public String IConfigurationStorageGetDeviceInfoProximitySensorName() {
        return configStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();
    }

    @Override
    public void IConfigurationStorageGetApplicationInfo(CApplicationInfo info) {
        configStorage.IConfigurationStorageGetApplicationInfo(info);
    }

    @Override
    public boolean IConfigurationStorageSettingGet(byte[] sAccountKey, CSetting outSetting) {
        return configStorage.IConfigurationStorageSettingGet(sAccountKey, outSetting);
    }

    @Override
    public void IConfigurationStorageSettingSet(byte[] sAccountKey, CSetting inSetting) {
        configStorage.IConfigurationStorageSettingSet(sAccountKey, inSetting);
    }

    @Override
    public boolean IConfigurationStorageGetUniqueNr(CUniqueNr outUniqueNr) {
        return configStorage.IConfigurationStorageGetUniqueNr(outUniqueNr);
    }

    @Override
    public boolean IConfigurationStorageGetUserAccount(byte[] sAccountKey, CAccount outUserAccount) {
        return configStorage.IConfigurationStorageGetUserAccount(sAccountKey, outUserAccount);
    }

    @Override
    public boolean IConfigurationStorageStoreUserAccount(byte[] sAccountKey, CAccount inUserAccount) {
        return configStorage.IConfigurationStorageStoreUserAccount(sAccountKey, inUserAccount);
    }

    @Override
    public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] sAccountKey,
                                                                List<CProxyAddress> outProxyIpAddressArray) {
        return configStorage.IConfigurationStorageLoadProxyIpAddressArray(sAccountKey, outProxyIpAddressArray);
    }

    @Override
    public void IConfigurationStorageStoreProxyIpAddressArray(byte[] sAccountKey, CProxyAddress[] inProxyIpAddressArray) {
        configStorage.IConfigurationStorageStoreProxyIpAddressArray(sAccountKey, inProxyIpAddressArray);

    }

    @Override
    public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] sAccountKey,
                                                                    String sDestinationListName, List<CWellKnownAddress> outWellKnownIpAddressArray) {
        return configStorage.IConfigurationStorageLoadWellKnownIpAddressArray(sAccountKey, sDestinationListName, outWellKnownIpAddressArray);
    }

    @Override
    public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] sAccountKey, String sDestinationListName,
                                                                  CWellKnownAddress[] inWellKnownIpAddressArray) {
        configStorage.IConfigurationStorageStoreWellKnownIpAddressArray(sAccountKey, sDestinationListName, inWellKnownIpAddressArray);
    }

    @Override
    public void IConfigurationStorageStoreClientSettings(String[] sKeyArray, int[] iBoolArray,
                                                         String[] sValueArray) {
        // The three arrays are passed as given, so any matching by index between keys, flags and
        // values is left to configStorage.
        configStorage.IConfigurationStorageStoreClientSettings(sKeyArray, iBoolArray, sValueArray);
    }

	/*
	 * ------------------------------------------------------------
	 * ICallControl Listener
	 * ------------------------------------------------------------
	 */

    @Override
    public void Ringing(int callIdNr) {
        // Call progress events (ringing, connected, end) and charge updates go to
        // callEventHandler.
        callEventHandler.Ringing(callIdNr);
    }

    @Override
    public void Connected(int callIdNr) {
        callEventHandler.Connected(callIdNr);
    }

    @Override
    public void End(int callIdNr, int iZeroOnSucess) {
        callEventHandler.End(callIdNr, iZeroOnSucess);
    }

    @Override
    public void TotalCharge(int nCallIdNr, boolean bAccountBalanceValid, long nAccountBalanceMilliCents, int iServerReturnValue) {

        // Balance and charge amounts are passed as milli-cent longs exactly as received; no unit
        // conversion happens here.
        callEventHandler.TotalCharge(nCallIdNr, bAccountBalanceValid, nAccountBalanceMilliCents, iServerReturnValue);
    }

    @Override
    public void Charge(int callIdNr, long mCents, long large_mCents, int serverReturnValue) {
        callEventHandler.Charge(callIdNr, mCents, large_mCents, serverReturnValue);
    }

	/*
	 * ------------------------------------------------------------
	 * IP2P interface mapping
	 * ------------------------------------------------------------
	 */

    @Override
    public void IP2PIncommingSession(int iSessionNr, IP2P.SessionType sessionType, String sPeerId, String sPeerName,
                                     String sSessionInfo) {
        // P2P session events, from incoming session through statistics, all go to callEventHandler
        // with their session numbers unchanged.
        callEventHandler.IP2PIncommingSession(iSessionNr, sessionType, sPeerId, sPeerName, sSessionInfo);
    }

    @Override
    public void IP2PEndSession(int iSessionNr, IP2P.SessionType sessionType, String sPeerId,
                               IP2P.SessionResult sessionResult, String sReason) {
        callEventHandler.IP2PEndSession(iSessionNr, sessionType, sPeerId, sessionResult, sReason);
    }

    @Override
    public void IP2PSessionAlerting(int iSessionNr, IP2P.SessionType sessionType, String sPeerId, String sSessionInfo) {
        callEventHandler.IP2PSessionAlerting(iSessionNr, sessionType, sPeerId, sSessionInfo);
    }

    @Override
    public void IP2PSessionAccepted(int iSessionNr, IP2P.SessionType sessionType, String sPeerId, String sSessionInfo) {
        callEventHandler.IP2PSessionAccepted(iSessionNr, sessionType, sPeerId, sSessionInfo);
    }

    @Override
    public void IP2PSessionError(int iSessionNr, IP2P.SessionType sessionType, String sPeerId, int iErrorCode,
                                 String sErrorText) {
        callEventHandler.IP2PSessionError(iSessionNr, sessionType, sPeerId, iErrorCode, sErrorText);
    }

    @Override
    public void IP2PSessionServerInformation(int iSessionNr, IP2P.SessionType sessionType, String sPeerId,
                                             String sServerInfo) {
        callEventHandler.IP2PSessionServerInformation(iSessionNr, sessionType, sPeerId, sServerInfo);
    }

    @Override
    public void IP2PCallStatistics(IP2P.SessionType sessionType, String sPeerId, String sStatistics,
                                   IP2P.SessionResult sessionResult) {
        callEventHandler.IP2PCallStatistics(sessionType, sPeerId, sStatistics, sessionResult);
    }

    @Override
    public void IMediaStreamPlayoutQuality(int iQuality) {
        // Playout quality and audio method changes go to mediaHandler, not the call handler.
        mediaHandler.IMediaStreamPlayoutQuality(iQuality);
    }

    @Override
    public void IMediaAudioMethodSwitched(int iAudioMethod) {
        mediaHandler.IMediaAudioMethodSwitched(iAudioMethod);
    }

    @Override
    public void IChargeInfoSuccess(int iRequestNr, long mCents, long large_mCents, int serverReturnValue) {
        // Charge info replies are keyed by request number and go to callEventHandler, the same
        // handler that receives call charges.
        callEventHandler.IChargeInfoSuccess(iRequestNr, mCents, large_mCents, serverReturnValue);
    }

    @Override
    public void IChargeInfoFailed(int iRequestNr) {
        callEventHandler.IChargeInfoFailed(iRequestNr);
    }

    @Override
    public void IUserAccountGetAutoLoginUrlResult(int iRequestNr, int iErrorCode, String sUrl) {
        // Location and phone-number-list callbacks go to userAccountHandler; the location result
        // object is handed over for the handler to fill in.
        userAccountHandler.IUserAccountGetAutoLoginUrlResult(iRequestNr, iErrorCode, sUrl);
    }

    @Override
    public boolean IUserAccountGetLocation(int iRequestNr, IUserAccount.LocationResult locationResult) {
        return userAccountHandler.IUserAccountGetLocation(iRequestNr, locationResult);
    }

    @Override
    public void IUserAccountCancelGetLocation(int iRequestNr) {
        userAccountHandler.IUserAccountCancelGetLocation(iRequestNr);
    }

    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        userAccountHandler.IUserAccountPhoneNumberListUpdated();
    }

    @Override
    public void IPhone2PhoneControlCallUpdate(int callIdNr, IPhone2PhoneControl.CallInformation callInformation) {
        // Phone-to-phone call updates and ends go to callEventHandler, along with the end cause
        // and location values.
        callEventHandler.IPhone2PhoneControlCallUpdate(callIdNr, callInformation);
    }

    @Override
    public void IPhone2PhoneControlCallEnd(int callIdNr, IPhone2PhoneControl.EndCause endCause,
                                           IPhone2PhoneControl.EndLocation endLocation) {
        callEventHandler.IPhone2PhoneControlCallEnd(callIdNr, endCause, endLocation);
    }

    @Override
    public void ISmsResult(int iRequestNr, ISms.SmsResult smsResult, String sText) {
        // SMS and local access results also go to callEventHandler, keyed by request number.
        callEventHandler.ISmsResult(iRequestNr, smsResult, sText);
    }

    @Override
    public void ILocalAccessResultError(int iRequestNr, ILocalAccess.ELocalAccessResult localAccessResult, String sText) {
        callEventHandler.ILocalAccessResultError(iRequestNr, localAccessResult, sText);
    }

    @Override
    public void ILocalAccessResultOk(int iRequestNr, String sText) {
        callEventHandler.ILocalAccessResultOk(iRequestNr, sText);
    }

    @Override
    public void ITestResultOk(int iTestNr) {
        // Test results and step data go to testHandler, which is built in onCreate() but has no
        // initialize() step.
        testHandler.ITestResultOk(iTestNr);
    }

    @Override
    public void ITestResultFailed(int iTestNr, boolean bFirstFlag, boolean bSecondFlag, String sFirstText,
                                  String sSecondText, String sThirdText) {
        testHandler.ITestResultFailed(iTestNr, bFirstFlag, bSecondFlag, sFirstText, sSecondText, sThirdText);
    }

    @Override
    public void ITestTestDataEachStep(int iTestNr, String sStepName, String sStepData) {
        testHandler.ITestTestDataEachStep(iTestNr, sStepName, sStepData);
    }

    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int iRequestNr, String sText) {
        // Verification request results, SMS and voice alike, go to userAccountHandler keyed by
        // request number.
        userAccountHandler.IUserAccountSmsVerificationRequestSuccess(iRequestNr, sText);
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int iRequestNr, int iErrorCode) {
        userAccountHandler.IUserAccountSmsVerificationRequestFailed(iRequestNr, iErrorCode);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int iRequestNr) {
        userAccountHandler.IUserAccountNarratorVerificationRequestSuccess(iRequestNr);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int iRequestNr, int iErrorCode) {
        userAccountHandler.IUserAccountNarratorVerificationRequestFailed(iRequestNr, iErrorCode);
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int iRequestNr) {
        userAccountHandler.IUserAccountVerificationValidationRequestSuccess(iRequestNr);
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int iRequestNr, int iErrorCode) {
        userAccountHandler.IUserAccountVerificationValidationRequestFailed(iRequestNr, iErrorCode);
    }

    @Override
    public void IUserAccountBannerHide() {
        // Banner commands go to userAccountHandler; the key and value arrays for third-party
        // banners are passed untouched.
        userAccountHandler.IUserAccountBannerHide();
    }

    @Override
    public void IUserAccountBannerShowContent(String sContent, String sUrl) {
        userAccountHandler.IUserAccountBannerShowContent(sContent, sUrl);
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] sKeys, String[] sValues) {
        userAccountHandler.IUserAccountBannerThirdParty(sKeys, sValues);
    }

    /*
     * ------------------------------------------------------------
	 * IVtpProxies -> LoadProxies
	 * ------------------------------------------------------------
	 */
    @Override
    public boolean LoadProxies(List<Proxy> proxies) {
        // get proxy ip address array
        List<CProxyAddress> outIpAddressArray = new ArrayList<>();
        byte[] sAccountKey = new byte[0];
        // Storage fills the temporary list. Its boolean result is kept and returned as-is,
        // whatever the conversion below does.
        boolean load = configStorage.IConfigurationStorageLoadProxyIpAddressArray(sAccountKey, outIpAddressArray);

        // convert CProxyAddress elements in Proxy elements
        if (proxies == null) {
            // With a null argument the converted entries go only into this local list, so the
            // returned flag is the caller's only result.
            proxies = new ArrayList<>();
        }

        // Entries are appended to what the caller's list already holds, which is not cleared. For
        // example, a list holding 1 proxy plus 2 stored entries ends with 3, in stored order.
        for(CProxyAddress entry : outIpAddressArray) {
            Proxy proxy = new Proxy(entry.sIpAddress, entry.sSslServiceName, entry.iPortNr);
            proxies.add(proxy);
        }

        return load;
    }

    @Override
    public void SetWellKnownServerAddressList(String sDestinationListName, Destination[] wellKnownServerAddressList) {
        // Builds an array of the same length and order as the input. Only the IP address and port
        // of each Destination are copied, so 3 destinations become 3 stored addresses. A null
        // array fails when its length is read.
        int length = wellKnownServerAddressList.length;
        CWellKnownAddress[] stored = new CWellKnownAddress[length];
        for (int i = 0; i < length; i++) {
            Destination entry = wellKnownServerAddressList[i];
            CWellKnownAddress address = new CWellKnownAddress();
            address.sIpAddress = entry.getIpAddress();
            address.iPortNr = entry.getPort();

            stored[i] = address;
        }

        byte[] sAccountKey = new byte[0];
        configStorage.IConfigurationStorageStoreWellKnownIpAddressArray(sAccountKey, sDestinationListName, stored);
    }

    @Override
    public void SetClientSetting(Setting setting) {
        // Only the setting's key and value are copied into the new CSetting before it is stored.
        CSetting inSetting = new CSetting();
        inSetting.sKey = setting.getKey();
        inSetting.sValue = setting.getValue();

        byte[] sAccountKey = new byte[0];
        configStorage.IConfigurationStorageSettingSet(sAccountKey, inSetting);
    }

    /*
     * ------------------------------------------------------------
	 * IVtpProxies -> SaveProxies
	 * ------------------------------------------------------------
	 */
    @Override
    public void SaveProxies(Proxy[] proxies) {
        // convert Proxy elements in CProxyAddress elements
        List<CProxyAddress> inProxyIpAddressArray = new ArrayList<>();
        // Each Proxy becomes a CProxyAddress with IP, service name and port, in input order. This
        // is the reverse of the mapping in LoadProxies, so saved entries load back as equal
        // fields. An empty array stores an empty list.
        for (Proxy entry : proxies) {
            CProxyAddress address = new CProxyAddress();
            address.sIpAddress = entry.getIPAddress();
            address.sSslServiceName = entry.getServiceName();
            address.iPortNr = entry.getPort();
            inProxyIpAddressArray.add(address);
        }

        // store proxy ip address array
        CProxyAddress[] inIpAddressArray = inProxyIpAddressArray.toArray(new CProxyAddress[inProxyIpAddressArray.size()]);
        byte[] sAccountKey = new byte[0];
        configStorage.IConfigurationStorageStoreProxyIpAddressArray(sAccountKey, inIpAddressArray);
    }

    /*
    * ------------------------------------------------------------
    * Listener for current lifecycle
    * ------------------------------------------------------------
    */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void started() {
        // ON_START from the process lifecycle means at least one activity became visible, so the
        // app counts as in the foreground.
        Log2.logTrace("LifecycleObserver", "########## On Foreground ######### Event.ON_START");
        inBackground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopped() {
        Log2.logTrace("LifecycleObserver", "########## On Background ######### Event.ON_STOP");
        // ON_STOP is sent after the last visible activity stops, and from then on
        // IConnectionsIsAppInBackground() reports true.
        inBackground = true;
    }

    public boolean isAppInBackground() {
        // Reads the flag the two lifecycle callbacks keep current. Before the first event it is
        // false.
        return inBackground;
    }

	/*
	 * ------------------------------------------------------------
	 * IChat and IStorage callbacks are not handled here
	 * ------------------------------------------------------------
	 */

    @Override
    public void IChatMessagesResult(int requestId, MessageInfo[] messages, MessageData[] dataMessages) {
    }

    /**
     * Empty bodies drop these chat results and storage requests, and no reply is produced for
     * their request ids unless a subclass overrides them.
     */
    @Override
    public void IChatAllConversations(int requestId, Conversation[] conversations) {
    }

    @Override
    public void IChatMessage(MessageInfo info, MessageData data, boolean incoming, boolean isRead) {
    }

    @Override
    public void IChatMessageDelivering(Long clientId, UtcDate sendTimestamp) {
    }

    @Override
    public void IChatMessageDelivered(Long clientId, UtcDate deliveryTimestamp) {
    }

    @Override
    public void IChatMessageDeliveryFailed(Long clientId, int errorCode, String errorText) {
    }

    @Override
    public void IChatMessageRead(long[] messageIds, UtcDate readTimestamp) {
    }

    @Override
    public void IChatDeleteConverationResult(int requestId, boolean success) {
    }

    @Override
    public void IChatDeleteMessageResult(int requestId, boolean success) {
    }

    @Override
    public void IChatGetUnreadMessageCountResult(int requestId, boolean success, int unreadCount) {
    }

    @Override
    public void IStorageGetMessages(int requestId, String conversationId,
                                    String queryString) {
    }

    @Override
    public void IStorageGetAllConversations(int requestId, String conversationFilter) {
    }

    @Override
    public void IStorageInsertMessage(int requestId, String conversationId,
                                      MessageInfo messageInfo, MessageData messageData) {
    }

    @Override
    public void IStorageDeleteConversation(int requestId, String conversationFilter,
                                           String conversationId) {
    }

    @Override
    public void IStorageDeleteMessage(int requestId, String clientConnectionId, long dbMessageId) {
    }

    @Override
    public void IStorageGetUnreadMessageCount(int requestId, String conversationId) {
    }

    @Override
    public void IStorageUpdateMessageStatus(int requestId, String clientConnectionId, long[] dbMessageIds,
                                            int status, UtcDate timestamp, int errorNumber, String errorText) {
    }

    @Override
    public void IStorageGetMessage(int requestId, String clientConnectionId, long dbMessageId) {
    }

    @Override
    public void IStorageCancel(int requestId) {
    }
}
