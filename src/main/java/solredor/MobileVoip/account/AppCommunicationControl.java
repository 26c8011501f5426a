/*
 * Coordinates one account's outgoing VoIP calls, peer-to-peer sessions, two-leg callbacks, SMS and
 * local-access dialing by calling the native engine singletons and receiving their callbacks
 * through CallDirection. Each state change goes out as an Android broadcast for screens to follow,
 * while the tone controller and the connectivity tracker are told when calls start and end. Engine
 * calls are mostly wrapped in the global CLock lock, and the peer-to-peer state machine is also
 * guarded by stateLock. The constructor wires broadcast receivers, and initialize must run before
 * any callback or receiver fires, because they use the collaborators it stores. Call-log rows for
 * VoIP and callback calls wait as one postponed record until a total charge or a release writes
 * them.
 */
package solredor.MobileVoip.account;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import solredor.MobileVoip.NonWidgets.AppSignatureHasher;
import solredor.MobileVoip.NonWidgets.ForegroundCheckTask;
import solredor.MobileVoip.account.SmsModels.SmsMessage;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.CpuMonitor;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.callerid.CallerIdFragment;
import solredor.MobileVoip.ui.fragments.callerid.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.callerid.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.callerid.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.callerid.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogStore;
import shared.MobileVoip.ContactEnrichment;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.IntentDispatcher;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PhoneNumber;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.EventLog2.EventType;

public class AppCommunicationControl implements CallDirection
{
    /**
     * Activity that started the most recent VoIP call; startVoipCall writes it before any of its
     * checks run, so a refused call still replaces it.
     */
    static BaseActivity callingActivity;

    /**
     * Set through setCallBlocked; while true, startVoipCall and startCallBack show the
     * blocked-state message and start nothing.
     */
    boolean callBlocked;

    private Context context;
    private CallDirection.CallListener callListener = null;
    /**
     * VoIP call state, starting at Idle; setCallState is the only writer, so every change also
     * produces the call-state broadcast.
     */
    private CallDirection.CallState callState = CallState.Idle;
    private CallDirection.CallType callType = CallType.None;
    /**
     * Monitor for p2pState: onP2PEvent changes the state inside it and getP2PState reads under it,
     * so a reader never sees a transition half done.
     */
    private final Object stateLock = new Object();
    /**
     * Current node of the peer-to-peer state chart; starts idle, and isCallActive, abortAllCalls
     * and stopAnyCalls2 treat any other value as a session in progress.
     */
    private CallDirection.P2PState p2pState= P2PState.idle;
    private String otherPartyNumber;
    private String otherPartyName;
    /**
     * Engine reference of the latest peer-to-peer session; each P2P callback overwrites it and
     * endSession passes it back to P2P.EndSession.
     */
    private int p2pSessionReference;
    private ToneController audioRouter;
    private AppUserControlListener appPolicy;
    private ConnectivityControl callStateTracker;
    private ContactEnrichment callStatusReporter;
    private CallLogStore callLogger;
    /**
     * Reference that CallControl.StartCall filled in; EndCall, SendDtmf and AudioDeviceStopped all
     * address the call through it.
     */
    private int systemCallId;
    /**
     * At most one call-log record waiting for its charge; postponeCallLog replaces any earlier
     * one, and it is cleared once written with or without a charge.
     */
    private PostponedCallLog postponedCallLog = null;
    Timer timer = new Timer();

    /**
     * Date, number and name captured when a call ends, kept until TotalCharge supplies the charge
     * and duration or releaseCallbackLog writes the row without them.
     */
    private static class PostponedCallLog
    {
        public Date callDate;
        public String otherNumber;
        public String otherName;

        public PostponedCallLog(Date callDate, String otherNumber, String otherName)
        {
            this.callDate = callDate;
            this.otherNumber = otherNumber;
            this.otherName = otherName;
        }
    }

    /**
     * Outgoing messages awaiting their ISmsResult, keyed by the reference Sms.SendSms returned;
     * Hashtable is synchronized, as callbacks and senders may touch it from different threads.
     */
    private Hashtable<Integer, SmsMessage> pendingSmsMap = new Hashtable<>();
    private ConfigStorage settingsStore;

    /**
     * Null unless updateCallbackSession received two non-zero timeouts; setCallState starts it
     * when a call enters Dialing and stops it when the call leaves its active states.
     */
    CallbackSession callbackSession = null;

    /**
     * Engine reference of the running callback call, non-null exactly while one is in progress; it
     * doubles as the busy flag for isCallActive, startCallBack and abortAllCalls.
     */
    Integer phone2PhoneCallId = null;

    /**
     * Reference of the outstanding local-access request; requestLocalAccess cancels it before
     * issuing a new one, and both result callbacks clear it.
     */
    Integer localAccessRequestId = null;

    private String accountName;

    int retryCount = 0;
    /**
     * Number of the current call; the empty string stands for no call, and each end path resets it
     * through setNumberAndName.
     */
    private String phoneNumber = "";
    private String contactName = "";

    private int activeCallId = 0;

    /**
     * Source of the SIM and network country codes used for local access, and of the call-log state
     * refreshed when the GSM line goes idle.
     */
    private CallLogModel phoneLineControl;
    /** The messages' data (MobileApplication.messagesView): the SMS screens show what is stored through it. */
    private CallLogModel smsStore;

    /**
     * Cached currency symbol; an unknown currency caches the empty string, which the length check
     * treats as unset, so getCurrency asks UserAccount again next time.
     */
    private String currencySymbol = null;
    /**
     * Tariff text built by Charge for the call screen; each end path clears it so the next call
     * starts without a stale rate.
     */
    private String chargeText = "";
    private String pendingCharge = null;
    /**
     * Moment the current VoIP call connected; storeCallLog uses it as the call-log date, and it is
     * reset to null once the postponed row is written.
     */
    private Date callConnectedTime;


    /**
     * Guards registerPhoneStateListener so the telephony listener is attached at most once; it
     * stays false when registration throws.
     */
    private boolean telephonyListening = false;
    /**
     * True while the GSM line is off-hook or ringing; an incoming peer-to-peer session arriving
     * then is rejected as busy.
     */
    private boolean phoneBusy = false;

    /**
     * Persisted under "smswarned" so the missing caller-id warning before sending SMS is shown
     * only once per installation.
     */
    private boolean smsWarned = false;

    /**
     * Persisted under "calleridwarned" so the missing caller-id warning before a call is shown
     * only once.
     */
    private boolean callerIdWarned = false;

    /**
     * Set just before a local-access number is dialed; the next idle report from the telephony
     * listener then updates the local-access call and clears it.
     */
    private boolean callBackDialed = false;

    /**
     * Handlers are subscribed before register() so the dispatcher starts with the full set; the
     * handlers use appPolicy and other collaborators that exist only after initialize.
     */
    public AppCommunicationControl(Context context, String accountName){
        this.context = context;
        this.accountName = accountName;
        eventSubscriber = new IntentDispatcher(this.context);
        registerReceivers(eventSubscriber);
        eventSubscriber.register();
    }

    /**
     * The collaborators are stored first because everything after uses them: the warned flags and
     * generateVerificationAppId go through settingsStore, and the telephony listener, attached
     * last, calls into phoneLineControl as soon as the line state is reported.
     */
    public void initialize(ToneController audioRouter, AppUserControlListener appPolicy, ConnectivityControl callStateTracker, CallLogStore callLogger, ConfigStorage settingsStore, CallLogModel phoneLineControl, CallLogModel functionsAccount, CallLogModel smsHandler, ContactEnrichment callStatusReporter, AppSettings settingsUpdateControl)
    {
        this.audioRouter = audioRouter;
        this.callStateTracker = callStateTracker;
        this.callLogger = callLogger;
        this.appPolicy = appPolicy;
        this.settingsStore = settingsStore;
        this.phoneLineControl = phoneLineControl;
        this.smsStore = smsHandler;
        this.callStatusReporter = callStatusReporter;

        smsWarned = this.settingsStore.getBoolean("smswarned", false);
        callerIdWarned = this.settingsStore.getBoolean("calleridwarned", false);

        generateVerificationAppId();

        registerPhoneStateListener();
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }
    public String getContactName()
    {
        return contactName;
    }

    public int getActiveCallId()
    {
        return activeCallId;
    }

    /**
     * Store the phone number and contact name.
     * @param phoneNumber The phone number.
     * @param contactName The name of the contact, or null if no name could be found.
     */
    @Override
    public void setNumberAndName(String phoneNumber, String contactName)
    {
        this.phoneNumber = phoneNumber;
        this.contactName = contactName;
    }

    public void setActiveCallId(int activeCallId)
    {
        this.activeCallId = activeCallId;
    }

    /**
     * Engine callback for an alerting VoIP call; changeCallState records Ringing with end cause -1
     * and broadcasts it.
     */
    @Override
    public void Ringing(int iSystemReference)
    {
        TraceScope.logFormat(this, "Ringing - iSystemReference=%d", iSystemReference);

        EventLog2.log(EventType.VCCB, "Call ringing");

        changeCallState(CallState.Ringing);
    }

    @Override
    public void Connected(int iSystemReference)
    {
        TraceScope.logFormat(this, "Connected - iSystemReference=%d", iSystemReference);

        EventLog2.log(EventType.VCCB, "Call connected");

        // The connect time is taken before the state change so the notification chronometer and
        // the later call-log row both count from the same instant.
        callConnectedTime = new Date();

        changeCallState(CallState.Connected);

        // Rebuilds the foreground notification, this time with a chronometer, because a non-null
        // time is passed.
        createActiveCallNotification(context, phoneNumber, callConnectedTime);
    }

    /**
     * Engine callback for the end of a VoIP call: it parks the call-log row, resets call data,
     * plays a tone, shows a message for failure causes, reports analytics, moves the state to
     * Ended and closes the call screen if the app is in front.
     */
    @Override
    public void End(int iSystemReference, int iEndCause)
    {
        TraceScope.logFormat(this, "End - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);

        // storeCallLog must run before setNumberAndName clears the number, since it copies the
        // current number and name into the postponed record; TotalCharge or a release writes that
        // record later.
        storeCallLog();

        setNumberAndName("", null);
        setActiveCallId(0);

        EventLog2.log(EventType.VCCB, "Call end, cause="+iEndCause);

        chargeText = "";

        // Cause 2 is the busy case in the switch below and gets the busy tone; every other cause,
        // including a normal end, plays the congestion tone.
        if (iEndCause == 2)
        {
            audioRouter.playBusyTone();
        }
        else
        {
            audioRouter.playCongestionTone();
        }

        // Causes without a case keep this label, so cause 6 becomes "Unknown (6)" with no user
        // message; cause 1 likewise leaves sEventLabel null, so a normal end shows nothing.
        String sEndCause = "Unknown (" + iEndCause+")";
        String sEventLabel = null;

        switch (iEndCause)
        {
            case 1:
                sEndCause = "Normal (" + iEndCause+")";
                break;
            case 2:
                sEndCause = "Busy (" + iEndCause+")";
                sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                break;
            case 3:
                sEndCause = "NoAnswer (" + iEndCause + ")";
                sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                break;
            case 4:
                sEndCause = "SystemFailure (" + iEndCause + ")";
                sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 5:
                sEndCause = "ExternalProtocolCause (" + iEndCause + ")";
                sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 7:
                sEndCause = "BalanceTooLow (" + iEndCause + ")";

                // For cause 7 the buy-credit flow goes first; only when showBuyCredit returns
                // false is the dialog-title text shown as a message instead.
                if (!appPolicy.showBuyCredit())
                    sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
                else
                    sEventLabel = null;
                break;
            case 8:
                sEndCause = "InvalidNumber (" + iEndCause + ")";
                sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                break;
            case 9:
                sEndCause = "InvalidNumber (" + iEndCause + ")";
                sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                break;
            case 10:
                sEndCause = "ServiceNotAllowdForThisLabel (" + iEndCause + ")";
                sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 11:
                sEndCause = "SIP_Unauthorized (" + iEndCause+")";
                sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
                break;
            case 12:
                sEndCause = "SIP_PaymentRequired (" + iEndCause+")";
                sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
                break;
            case 13:
                sEndCause = "SIP_Unspecified_Error (" + iEndCause+")";
                sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
                break;

        }

        // Only causes that set a label reach the user, as a long centered message under the
        // localized call-failed header.
        if (sEventLabel !=null)
        {
            appPolicy.showMessage(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed)), sEventLabel, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        // The analytics label is reused: for cause 4 it becomes "Device: " plus the upper-cased
        // manufacturer and the model, otherwise the total-clicks label; the action text appends
        // the cause, such as "Busy (2)".
        if (MobileVoipApplication.instance != null)
        {
            String value = Build.MANUFACTURER;
            String model = Build.MODEL;

            if (iEndCause == 4) // System failure
            {
                sEventLabel = "Device: " + value.toUpperCase() + " " + model;
            }
            else
            {
                sEventLabel = context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
            }

            MobileVoipApplication.instance.getServiceManager().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall), context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause, sEventLabel, 1L);
            TraceScope.logFormat(this, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, sEventLabel);
            EventLog2.log(EventType.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", sEndCause.toString(), sEventLabel.toString()));
        }

        // Passing the real cause moves the state from an active one to Ended, which makes
        // setCallState unblock contact enrichment, stop the callback session, send the call-ended
        // broadcast and close the call fragment.
        setCallState(CallState.Ended, iEndCause);
        callStateTracker.onCallEnded();

        try
        {
            // Prefers the visible activity and falls back to the last one; the ForegroundCheckTask
            // result is awaited with get(), so this thread blocks until it finishes, and any
            // failure, including a null activity, is only logged.
            BaseActivity activity = null;

            if (BaseActivity.currentActivity != null)
            {
                activity = BaseActivity.currentActivity;
            }
            else
            {
                activity = BaseActivity.lastActivity;
            }

            ForegroundCheckTask onShow = new ForegroundCheckTask();
            Boolean isShown = onShow.execute(activity).get();

            if (isShown) activity.onCallFinished();
        }
        catch (Throwable ex)
        {
            Log2.logDebugWithError("MobileVoip", "", ex);
        }

        // System failure (4) and external protocol cause (5) also start a dynamic test run
        // labelled with the cause.
        if (iEndCause == 4)
        {
            MobileVoipApplication.instance.startDynamicTestRun("EndCause: SystemFailure (4)", null, false);
        }
        else if (iEndCause == 5)
        {
            MobileVoipApplication.instance.startDynamicTestRun("EndCause: ExternalProtocolCause (5)", null, false);
        }
    }

    /**
     * Maps the account currency code, compared case-insensitively, to a symbol: "eur" gives the
     * euro sign, "GBP" the pound sign, "USD" a dollar sign, and any other code the empty string.
     */
    private String getCurrency()
    {
        if (currencySymbol == null || currencySymbol.length() == 0)
        {
            String currency = UserAccount.getInstance().GetCurrency();

            TraceScope.logFormat(this, "GetCurrency = %s", currency);

            if (currency.compareToIgnoreCase("EUR") == 0)
            {
                currencySymbol = "\u20ac";
            }
            else if (currency.compareToIgnoreCase("GBP") == 0)
            {
                currencySymbol = "\u00a3";
            }
            else if (currency.compareToIgnoreCase("USD") == 0)
            {
                currencySymbol = "$";
            }
            else
            {
                currencySymbol = "";
            }
        }

        return currencySymbol;
    }

    public String getChargeText()
    {
        return chargeText;
    }
    public String getSetupChargeText()
    {
        return setupChargeText;
    }

    /**
     * Engine callback with the final charge of a call; a valid charge writes the postponed row
     * with charge and duration, an invalid one writes it without them.
     */
    @Override
    public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs)
    {
        TraceScope.logFormat(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, bValidTotalCharge?"true":"false", lChargeMicroCents, iDurationMs);

        EventLog2.log(EventType.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));

        if (bValidTotalCharge)
        {
            // Example: a valid charge of 2,500,000 micro-units over 60000 ms is stored with
            // exactly those two values on the postponed record.
            processPostponedCallLog(lChargeMicroCents, iDurationMs);
        }
        else
        {
            releaseCallbackLog();
        }
    }

    /**
     * Setup-charge text from the latest Charge callback, read through getSetupChargeText; unlike
     * chargeText, the end paths do not clear it.
     */
    String setupChargeText = "";

    /**
     * Engine callback with the call's rates: both are formatted in major units and broadcast
     * together so the call screen can show the running tariff and the setup charge.
     */
    @Override
    public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
    {
        TraceScope.logFormat(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);

        EventLog2.log(EventType.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));

        chargeText = formatCharge(lTariff, iTariffInterval);
        setupChargeText = formatSetupCharge(lSetupCharge);

        Intent broadcast = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");

        broadcast.putExtra("solredor.MobileVoip.Value.CHARGE", chargeText);
        broadcast.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", setupChargeText);

        context.sendBroadcast(broadcast);
    }

    /**
     * Amounts arrive in millionths of the currency unit and are divided by 1e6; the pattern keeps
     * at least three and at most seven decimals, so 150000 becomes "0.150" and 1234567 becomes
     * "1.234567" before being placed in the resource format with the symbol.
     */
    public String formatCharge(long lCharge, int interval)
    {
        String currency = getCurrency();

        double dCharge = lCharge;

        DecimalFormat formatter5 = new DecimalFormat("0.000####");

        return String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_FormatCharge), currency, formatter5.format(dCharge / 1e6));
    }

    // formatting the setupcharge
    public String formatSetupCharge(long lSetupCharge)
    {
        String currency = getCurrency();

        double dCharge = lSetupCharge;

        DecimalFormat formatter5 = new DecimalFormat("0.000####");

        return currency + " " + formatter5.format(dCharge / 1e6);
    }

    @Override
    public void setCallBlocked(boolean callBlocked) {
        this.callBlocked = callBlocked;
    }


    public CallDirection.CallState getCallState()
    {
        return getCurrentCallState();
    }

    /**
     * Called when the user state changes; a non-idle machine gets a reset event, which every
     * non-idle state turns into a return to idle with ringing or tones stopped.
     */
    @Override
    public void resetP2PStateMachine()
    {
        if (p2pState != P2PState.idle)
        {
            onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
        }
    }

    public CallDirection.CallState getCurrentCallState()
    {
        return callState;
    }

    /**
     * End cause passed with the latest state change; -1 marks a change that is not an end.
     */
    private int m_iEndCause;

    /**
     * Central writer of the VoIP call state: it toggles the permission-flow skip, runs start or
     * end side effects only on real transitions, stores the new state and broadcasts state, number
     * and call type.
     */
    public void setCallState(CallDirection.CallState eCurrentCallState, final int iEndCause)
    {
        TraceScope.logFormat(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", callState, eCurrentCallState, iEndCause);

        Log2.logInfo("MobileVoip", String.format(Locale.US, "Call is %s (%d)", eCurrentCallState, iEndCause));
        EventLog2.log(EventType.VoipOut, "Call is " + eCurrentCallState.toString());

        // During Dialing, Ringing and Connected the permission flow is skipped; any other state
        // re-enables it.
        if(eCurrentCallState == CallDirection.CallState.Dialing
                || eCurrentCallState == CallDirection.CallState.Ringing
                || eCurrentCallState == CallDirection.CallState.Connected)
        {
            BaseActivity.setSkipPermissionFlow(true);
        }
        else
        {
            BaseActivity.setSkipPermissionFlow(false);
        }

        // Cleanup runs only when leaving an active state: stopCall sets Ended and then Idle, and
        // only the first of those steps stops the CPU monitor, unblocks enrichment, stops the
        // callback session and closes the call screen.
        if ( (eCurrentCallState == CallDirection.CallState.Ended || eCurrentCallState == CallDirection.CallState.Idle)
                && (callState != CallDirection.CallState.Ended && callState != CallDirection.CallState.Idle) )
        {
            CpuMonitor.getInstance().stop();

            EventLog2.log(EventType.Connectivity, "Unblock Contact Enrichment ");
            callStatusReporter.unblock();

            if (callbackSession != null)
            {
                callbackSession.stop();
            }

            Log2.logInfo("CONTROLER", "[" + getClass().getName() + "] > setCurrentCallState() > state: " + eCurrentCallState + " -> sendBroadcast(BROADCAST_CALL_ENDED)");
            context.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Call_Ended"));

            stopActiveCall(ActiveCallFragment.class.getName());
        }

        // Start effects run only on entering Dialing from another state; a repeated Dialing does
        // nothing here, which matters because CallbackSession.start throws unless the session is
        // in its normal state.
        if (callState != CallDirection.CallState.Dialing && eCurrentCallState == CallDirection.CallState.Dialing)
        {
            CpuMonitor.getInstance().recordSample(5);
            EventLog2.log(EventType.Connectivity, "Block Contact Enrichment ");
            callStatusReporter.block();

            if (callbackSession != null)
            {
                callbackSession.start();
            }
        }

        // The new state and cause are stored before the broadcast, so code that handles it and
        // calls getCallState reads the value just announced.
        callState = eCurrentCallState;
        m_iEndCause = iEndCause;

        Intent broadcast = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
        broadcast.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", eCurrentCallState.getCode());
        broadcast.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", phoneNumber);
        broadcast.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallType().getCode());
        TraceScope.logFormat(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
        context.sendBroadcast(broadcast);
    }

    /**
     * Shortcut for changes that are not call ends; -1 fills the end-cause slot.
     */
    public void changeCallState(CallDirection.CallState eCurrentCallState)
    {
        setCallState(eCurrentCallState, -1);
    }

    /**
     * Drops the service out of foreground and removes its notification, using the current activity
     * or else the last one, and only when that activity is a BaseActivity whose service connection
     * is bound.
     */
    private void stopForegroundService()
    {
        Activity currentActivity;

        if (BaseActivity.currentActivity != null)
        {
            currentActivity = BaseActivity.currentActivity;
        } else
        {
            currentActivity = BaseActivity.lastActivity;
        }

        BaseActivity activity = null;
        if (currentActivity instanceof BaseActivity)
        {
            activity = (BaseActivity) currentActivity;
        }

        if (activity != null && activity.getServiceConnection().isBound())
        {
            activity.getServiceConnection().getService().stopForeground(true);
        }
    }


    private IntentDispatcher eventSubscriber;

    public CallDirection.CallType getCallType()
    {
        return callType;
    }

    public void setCallType(CallDirection.CallType callType)
    {
        this.callType = callType;
    }

    /**
     * Stores the GSM line flag and broadcasts it under the PHONE_BUSY action, so screens can
     * disable calling while the phone line is in use.
     */
    private void setPhoneBusy(boolean value)
    {
        TraceScope.logFormat(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(value));

        EventLog2.log(EventType.Phone, value?"Phone is busy":"Phone is not busy");

        phoneBusy = value;

        Intent broadcast = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");

        broadcast.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", value);

        context.sendBroadcast(broadcast);
    }

    /**
     * Tracks the device's GSM call state: idle refreshes the phone line's call-log state and
     * finishes a pending local-access dial, off-hook ends any VoIP call or P2P session in
     * progress, and ringing only marks the line busy.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            // state - Call state
            // incomingNumber - A Phone number

            switch (state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    phoneBusy = false;

                    // The idle state is reported again after every GSM call, so this refresh runs
                    // once per finished phone call as well as at registration.
                    phoneLineControl.initCallLogState(true);

                    if (callBackDialed)
                    {
                        phoneLineControl.updateLocalAccessCall();
                        callBackDialed = false;
                    }

                    break;
                // Going off-hook means a GSM call took the line, so the app's own calls are torn
                // down before they compete for audio.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneBusy = true;
                    // Stop all activitiy
                    stopAnyCalls2();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    phoneBusy = true;
                    break;
            }

            // Broadcasts on every report, even when the flag did not change, so late subscribers
            // still learn the current line state.
            setPhoneBusy(phoneBusy);

            TraceScope.logFormat(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(phoneBusy));
        }
    };

    /**
     * Attaches the listener through the application context; any exception, for example when
     * telephony is missing, is only logged.
     */
    private void registerPhoneStateListener()
    {
        try
        {
            if (telephonyListening == false)
            {
                TelephonyManager telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                telephonyListening = true;
            }
        }
        catch (Throwable ex)
        {
            Log2.logDebugWithError("MobileVoip", "", ex);
        }
    }


    /**
     * Ends whatever the GSM call interrupts: a VoIP call in any state but Idle, including Ended,
     * goes through stopCall, and a non-idle P2P session is ended with the reason "Phone off hook".
     */
    protected void stopAnyCalls2()
    {
        Log2.logTrace("APPCOM", "[" + getClass().getName() + "] stopAnyCalls() > state: " + getCurrentCallState());

        if (getCurrentCallState() != CallState.Idle)
        {
            stopCall();
        }

        if (getP2PState()!= P2PState.idle)
        {
            endSession("Phone off hook");
        }
    }

    /**
     * Called when audio stops mid-call: under CLock it informs the engine, jumps straight to Idle,
     * which runs the end-of-call cleanup if a call was active, plays congestion and writes the
     * postponed call-log row without a charge.
     */
    public void onAudioDeviceStopped(String error)
    {
        Log2.logInfo("APPCOM", "[" + getClass().getName() + "] > AudioDeviceStopped() -> error: " + error);

        CLock.getInstance().myLock();

        try
        {
            EventLog2.log(EventType.VoipOut, "Audio Device stoppped, error: "+error);
            CallControl control = CallControl.getInstance();

            control.AudioDeviceStopped(systemCallId, error);

            chargeText = "";

            setNumberAndName("", null);
            setActiveCallId(0);

            changeCallState(CallState.Idle);
            callStateTracker.onCallEnded();

            audioRouter.playCongestionTone();

            releaseCallbackLog();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Event carrying a free-text reason; addExtras chains to the base class first, so every event
     * broadcast carries the type code plus each subclass's extras in order.
     */
    private class P2PInfoEvent extends P2PEventBase
    {
        public String info;

        public P2PInfoEvent(String info, P2PEventType eventType)
        {
            super(eventType);

            this.info = info;
        }

        @Override
        protected void addExtras(Intent broadcast)
        {
            super.addExtras(broadcast);

            broadcast.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", info);
        }
    }

    /**
     * Reset event built by resetP2PStateMachine; every non-idle state maps it to idle.
     */
    private class ResetEvent extends P2PInfoEvent
    {
        public ResetEvent(String info)
        {
            super(info, P2PEventType.reset);
        }
    }

    /**
     * Event produced when the local side ends a session through endSession.
     */
    private class EndSessionEvent extends P2PInfoEvent
    {
        public EndSessionEvent(String info)
        {
            super(info, P2PEventType.end);
        }
    }

    /**
     * Event for engine-reported session changes, adding the other party's number and the session
     * type id to the broadcast.
     */
    private class P2PSessionEvent extends P2PInfoEvent
    {
        public String otherPartyNr;
        public IP2P.SessionType sessionType;

        public P2PSessionEvent(IP2P.SessionType sessionType, String otherPartyNr, String sInformation, P2PEventType eventType)
        {
            super(sInformation, eventType);

            this.otherPartyNr = otherPartyNr;
            this.sessionType = sessionType;
        }

        @Override
        protected void addExtras(Intent broadcast)
        {
            super.addExtras(broadcast);

            broadcast.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNr);
            broadcast.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * Incoming-session event, which additionally carries the caller's name so the incoming screen
     * can show it.
     */
    private class IncomingSessionEvent extends P2PSessionEvent
    {
        public String otherPartyName;

        public IncomingSessionEvent(IP2P.SessionType sessionType, String otherPartyNr, String otherPartyName, String sInformation, P2PEventType eventType)
        {
            super(sessionType, otherPartyNr, sInformation, eventType);

            this.otherPartyName = otherPartyName;
        }

        @Override
        protected void addExtras(Intent broadcast)
        {
            super.addExtras(broadcast);

            broadcast.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", otherPartyName);
        }
    }

    /**
     * Wakeup event, raised when the server reports it is waking the other party's devices; in
     * dialing it moves the machine to wakingupdevice.
     */
    private class WakeupEvent extends P2PEventBase
    {
        public String otherPartyNr;
        public IP2P.SessionType sessionType;

        public WakeupEvent(IP2P.SessionType sessionType, String otherPartyNr)
        {
            super(P2PEventType.wakeup);

            this.otherPartyNr = otherPartyNr;
            this.sessionType = sessionType;
        }

        @Override
        protected void addExtras(Intent broadcast)
        {
            super.addExtras(broadcast);

            broadcast.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNr);
            broadcast.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * Base of all P2P events: fillIntent writes the numeric event code and then calls addExtras,
     * which subclasses extend, so one call fills the whole broadcast.
     */
    private class P2PEventBase
    {
        private P2PEventType eventType;

        public P2PEventBase(P2PEventType eventType)
        {
            this.eventType = eventType;
        }

        public P2PEventType getEventType()
        {
            return eventType;
        }

        public void fillIntent(Intent broadcast)
        {
            broadcast.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", eventType.getCode());
            addExtras(broadcast);
        }

        protected void addExtras(Intent broadcast)
        {
        }
    }

    /**
     * Engine callback for an incoming P2P session: while the GSM line is busy it is ended at once
     * with the busy result, otherwise the party and reference are recorded and the state machine
     * moves to incomming, starting the ringtone.
     */
    @Override
    public void IP2PIncommingSession(final int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String otherPartyName, String sInformation)
    {
        TraceScope.logFormat(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, (sessionType.toString()), sOtherParty, otherPartyName, sInformation);

        EventLog2.log(EventType.VCCB, "IP2PIncommingSession");

        if(phoneBusy)
        {
            EventLog2.log(EventType.VCCB, "EndSession because Busy");

            TraceScope.logFormat(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");

            CLock.getInstance().myLock();
            P2P self = P2P.getInstance();
            self.EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
            CLock.getInstance().myUnlock();
        }
        else
        {
            setCallType(CallType.P2PIncoming);

            p2pSessionReference = iSystemReference;
            this.otherPartyNumber = sOtherParty;
            this.otherPartyName = otherPartyName;
            onP2PEvent(new IncomingSessionEvent(sessionType, sOtherParty, otherPartyName, sInformation, P2PEventType.incomming));
        }
    }

    /**
     * Engine callback for a session the far side or the server ended; a non-empty reason is shown
     * to the user, the text "busy" in any letter case picks the busy tone, and the ended event
     * returns any non-idle state to idle.
     */
    @Override
    public void IP2PEndSession(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, IP2P.SessionResult eSessionResult, String sInformation)
    {
        TraceScope.logFormat(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", iSystemReference, (sessionType.toString()), sOtherParty, eSessionResult.toString(), sInformation);
        EventLog2.log(EventType.VCCB, "IP2PEndSession");

        if (sInformation.compareTo("") != 0)
        {
            appPolicy.showMessage(sInformation, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        if (sInformation.equalsIgnoreCase("busy"))
            audioRouter.playBusyTone();
        else
            audioRouter.playCongestionTone();

        p2pSessionReference = iSystemReference;
        onP2PEvent(new P2PSessionEvent(sessionType, sOtherParty, sInformation, P2PEventType.ended));
    }

    /**
     * Engine callback when the other party is alerted; in dialing or wakingupdevice the machine
     * moves to ringing and starts the ringback tone.
     */
    @Override
    public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation)
    {
        TraceScope.logFormat(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, (sessionType.toString()), sOtherParty, sInformation);
        EventLog2.log(EventType.VCCB, "IP2PSessionAlerting");

        p2pSessionReference = iSystemReference;
        onP2PEvent(new P2PSessionEvent(sessionType, sOtherParty, sInformation, P2PEventType.alterting));
    }

    /**
     * Engine callback when the other party accepts; ringing moves to connected, and a call-log row
     * with type code 2 and no name, charge or duration is inserted at once.
     */
    @Override
    public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation)
    {
        TraceScope.logFormat(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, (sessionType.toString()), sOtherParty, sInformation);
        EventLog2.log(EventType.VCCB, "IP2PSessionAccepted");

        p2pSessionReference = iSystemReference;
        onP2PEvent(new P2PSessionEvent(sessionType, sOtherParty, sInformation, P2PEventType.accepted));

        callLogger.insert(new Date(), 2, accountName, sOtherParty, null, null, null);
    }

    /**
     * Engine callback for a session error: the error tone plays and the error event returns any
     * non-idle state to idle.
     */
    @Override
    public void IP2PSessionError(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, int iError, String sErrorString)
    {
        TraceScope.logFormat(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, (sessionType.toString()), sOtherParty, iError, sErrorString);
        EventLog2.log(EventType.VCCB, "IP2PSessionError");

        audioRouter.playErrorTone();

        p2pSessionReference = iSystemReference;
        onP2PEvent(new P2PSessionEvent(sessionType, sOtherParty, sErrorString, P2PEventType.error));
    }

    /**
     * Engine callback with a session's outcome, used only to write the call log.
     */
    @Override
    public void IP2PCallStatistics(IP2P.SessionType sessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult)
    {
        TraceScope.logFormat(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", sessionType.toString(), sOtherParty, sOtherPartyName, eSessionResult.toString());
        EventLog2.log(EventType.VCCB, "IP2PCallStatistics");

        insertCallLog(sessionType, sOtherParty, sOtherPartyName, eSessionResult);
    }

    /**
     * Engine callback with server text; "wakingupdevices" in any case becomes a wakeup event, and
     * any other text an info event, which changes no state but is still broadcast.
     */
    @Override
    public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation)
    {
        TraceScope.logFormat(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, (sessionType.toString()), sOtherParty, sInformation);
        EventLog2.log(EventType.VCCB, "IP2PSessionServerInformation");

        p2pSessionReference = iSystemReference;

        if (sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices"))
        {
            this.onP2PEvent(new WakeupEvent(sessionType, sOtherParty));
        }
        else
        {
            this.onP2PEvent(new P2PSessionEvent(sessionType, sOtherParty, sInformation, P2PEventType.info));
        }
    }

    /**
     * Ends the current session through P2P under CLock; only a zero result plays congestion and
     * feeds the end event, otherwise the machine is left as it was and the result is returned to
     * the caller.
     */
    public int endSession(String information)
    {
        EventLog2.log(EventType.P2P, "EndSession");

        CLock.getInstance().myLock();
        P2P self = P2P.getInstance();
        int result = self.EndSession(p2pSessionReference, information);
        CLock.getInstance().myUnlock();

        TraceScope.logFormat(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", p2pSessionReference, information, result);

        if (result == 0)
        {
            audioRouter.playCongestionTone();
            onP2PEvent(new EndSessionEvent(information));
        }
        else
        {
            Log2.logDebug("P2P", "EndSession failed, result=" + result);
        }
        return result;
    }

    public P2PState getP2PState()
    {
        synchronized (stateLock)
        {
            return p2pState;
        }
    }

    /**
     * The numeric codes travel in broadcast extras, so receivers compare these numbers; changing
     * or reusing a code would break screens that decode it.
     */
    enum P2PEventType
    {
        incomming(0),
        ended(1),
        alterting(2),
        accepted(3),
        error(4),
        info(5),
        stats(6),
        start(7),
        end(8),
        accept(9),
        reject(10),
        reset(11),
        wakeup(12);

        private final int code;

        private P2PEventType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Advances the peer-to-peer state chart for one event and broadcasts the from and to states
     * with the event's extras; both the instance monitor and stateLock are held, so events from
     * engine and UI threads are applied one at a time.
     */
    public synchronized void onP2PEvent(P2PEventBase p2pEvent)
    {
        synchronized (stateLock)
        {
            TraceScope.logFormat(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, p2pState);

            P2PState oldState = p2pState;

            // Start following the state chart diagram
            switch (p2pState)
            {
                case idle:
                    switch (p2pEvent.getEventType())
                    {
                        case incomming:
                            // Both ways out of idle tell the connectivity tracker a call started;
                            // only the incoming path starts the ringtone.
                            callStateTracker.onCallStarted();
                            audioRouter.startRinging();
                            p2pState = P2PState.incomming;
                            break;
                        case start:
                            callStateTracker.onCallStarted();
                            p2pState = P2PState.dialing;
                            break;
                        default:
                            break;
                    }
                    break;
                case incomming:
                    switch (p2pEvent.getEventType())
                    {
                        case end:
                        case ended:
                        case error:
                        case reject:
                        case reset:
                            // Any way out of incomming other than accept is a teardown: the
                            // tracker is told, the foreground service is dropped and the ringtone
                            // stops.
                            callStateTracker.onCallEnded();
                            stopForegroundService();
                            audioRouter.stopRinging();
                            p2pState = P2PState.idle;
                            break;
                        case accept:
                            audioRouter.stopRinging();
                            p2pState = P2PState.connected;
                            break;
                        default:
                            break;
                    }
                    break;
                case dialing:
                case wakingupdevice:
                    switch (p2pEvent.getEventType())
                    {
                        case error:
                        case reset:
                        case end:
                        case ended:
                            callStateTracker.onCallEnded();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        // Ringback starts on alerting; the ringing state's exits stop it again.
                        case alterting:
                            audioRouter.startTone();
                            p2pState = P2PState.ringing;
                            break;
                        case wakeup:
                            p2pState = P2PState.wakingupdevice;
                            break;
                    }
                    break;
                case ringing:
                    switch (p2pEvent.getEventType())
                    {
                        case error:
                        case reset:
                        case end:
                        case ended:
                            callStateTracker.onCallEnded();
                            audioRouter.stopTone();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case accepted:
                            audioRouter.stopTone();
                            p2pState = P2PState.connected;
                            break;
                    }
                    break;
                case connected:
                    switch (p2pEvent.getEventType())
                    {
                        case end:
                        case error:
                        case ended:
                        case reset:
                            callStateTracker.onCallEnded();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

            TraceScope.logFormat(this, "onP2PEvent - transition from %s to %s", oldState, p2pState);
            EventLog2.log(EventType.P2P, "P2P is " + p2pState.toString());
            Log2.logInfo("MobileVoip", String.format(Locale.US, "P2P is %s", p2pState));

            // Sent for every event, even one that changed nothing, in which case the from and to
            // codes are equal.
            Intent broadcast = new Intent("solredor.MobileVoip.BroadCastId.P2P");
            broadcast.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", p2pState.getCode());
            broadcast.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", oldState.getCode());
            broadcast.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallType().getCode());
            p2pEvent.fillIntent(broadcast);

            context.sendBroadcast(broadcast);
        }
    }

    /**
     * Writes the call log for a finished P2P call; without call-log permissions it asks for both,
     * using request code 9, on Android 6 and later, but still attempts the insert below.
     */
    private void insertCallLog(IP2P.SessionType sessionType, String otherPartyNr, String otherPartyName, IP2P.SessionResult sessionResult)
    {
        Activity currentActivity;

        if (BaseActivity.currentActivity != null)
        {
            currentActivity = BaseActivity.currentActivity;
        } else
        {
            currentActivity = BaseActivity.lastActivity;
        }

        if (context != null && (ActivityCompat.checkSelfPermission(this.context, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_DENIED || ActivityCompat.checkSelfPermission(this.context, "android.permission.WRITE_CALL_LOG") == PackageManager.PERMISSION_DENIED))
        {
            Log2.logDebug("PERMISSION", "[" + getClass().getName() + "] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");

            if (currentActivity != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    ActivityCompat.requestPermissions(currentActivity, new String[]{android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.WRITE_CALL_LOG}, 9);
                }
            }
        }

        // Only call sessions are logged: Missed and Reject use type code 3, Accepted and
        // AcceptedOtherDevice type code 1, and any other result writes nothing.
        if (sessionType == IP2P.SessionType.sessionTypeCall)
        {
            switch (sessionResult)
            {
                case Missed:
                    callLogger.insert(new Date(), 3, accountName, otherPartyNr, otherPartyName, null, null);
                    break;
                case AcceptedOtherDevice:
                case Accepted:
                    callLogger.insert(new Date(), 1, accountName, otherPartyNr, otherPartyName, null, null);

                    break;
                case Reject:
                    callLogger.insert(new Date(), 3, accountName, otherPartyNr, otherPartyName, null, null);
                    break;
            }
        }
    }

    /**
     * A call is active when the P2P machine is not idle, the VoIP state is neither Idle nor Ended,
     * or a callback call is running; && binds tighter than ||, giving exactly that grouping.
     */
    public boolean isCallActive()
    {
        return p2pState != P2PState.idle || (callState != CallState.Idle && callState != CallState.Ended || phone2PhoneCallId != null);
    }

    /**
     * Tears down every kind of call under one CLock hold, then writes any postponed call-log row
     * without a charge so it is not lost.
     */
    @Override
    public void abortAllCalls()
    {
        Log2.logTrace("APPCOM", "[" + getClass().getName() + "] AbortAllCalls() > state: " + callState);

        CLock.getInstance().myLock();

        try
        {
            if (p2pState != P2PState.idle)
            {
                endSession("Exit");
            }

            if (callState != CallState.Idle && callState != CallState.Ended)
            {
                stopCall();
            }

            if (phone2PhoneCallId != null)
            {
                stopCallBackSession();
            }

            releaseCallbackLog();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Registers the low-importance "call_service" channel with private lock-screen visibility;
     * Android treats re-creating an existing channel as an update, so calling this for every
     * notification is harmless.
     */
    private String createNotificationChannelId()
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "call_service";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(chan);

        return channelId;
    }

    /**
     * Builds the ongoing call notification and makes the bound service foreground with it: tapping
     * opens CallActivity with the activecall flag, and the end-call action sends the broadcast
     * that registerReceivers routes to stopCall.
     */
    private void createActiveCallNotification(Context context, String message, Date when)
    {
        Log2.logTrace("APPCOM", "[" + getClass().getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");
        Intent startIntent = new Intent("MobibleVoipApplication_Broadcast_End_Call");

        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("activecall", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "";

        // Notification channels exist only from Android 8, so older versions keep the empty
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channelId = createNotificationChannelId();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setContentTitle(context.getResources().getString(R.string.hello));
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(false);
        builder.setOngoing(true);
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), PendingIntent.getBroadcast(context, 1, startIntent, PendingIntent.FLAG_ONE_SHOT)));
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setWhen(0L);

        // With no time, when stays 0 and no chronometer shows, as while dialing; with a time, the
        // chronometer counts up from it.
        if (when !=null)
        {
            builder.setWhen(when.getTime());
            builder.setUsesChronometer(true);
        }

        try
        {
            Notification notification = builder.build();

            Activity currentActivity;

            if (BaseActivity.currentActivity != null)
            {
                currentActivity = BaseActivity.currentActivity;
            } else
            {
                currentActivity = BaseActivity.lastActivity;
            }

            BaseActivity activity = null;

            if (currentActivity instanceof BaseActivity)
            {
                activity = (BaseActivity) currentActivity;
            }

            // Foreground id 1 belongs to VoIP calls; the callback notification uses id 2. An
            // unbound service is only logged, leaving no notification.
            if (currentActivity != null && activity.getServiceConnection().isBound())
            {
                activity.getServiceConnection().getService().startForeground(1, notification);
            } else
            {
                Log2.logDebug("APPCOM", "[" + getClass().getName() + "] > createActiveCallNotification() ->  Activity: " + (currentActivity == null ? "NULL" : currentActivity) + " or Service is not bound!");
            }
        }
        catch (Throwable ex)
        {
            Log2.logDebugWithError("MobileVoip", "", ex);
        }
    }

    /**
     * Callback counterpart of createActiveCallNotification: the text is "A - B", and the end
     * action sends the end-callback broadcast that registerReceivers routes to stopCallBack.
     */
    private void createCallBackNotification(Context context, String phoneNumberA, String phoneNumberB, Date when)
    {
        Intent startIntent = new Intent("MobibleVoipApplication_Broadcast_End_CallBack");

        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("activecall", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channelId = createNotificationChannelId();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setContentTitle(context.getResources().getString(R.string.hello));
        builder.setContentText(phoneNumberA + " - " + phoneNumberB);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(false);
        builder.setOngoing(true);
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), PendingIntent.getBroadcast(context, 1, startIntent, PendingIntent.FLAG_ONE_SHOT)));
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setWhen(0L);

        if (when != null)
        {
            builder.setWhen(when.getTime());
            builder.setUsesChronometer(true);
        }

        Notification notification = builder.build();

        Activity currentActivity;

        if (BaseActivity.currentActivity != null)
        {
            currentActivity = BaseActivity.currentActivity;
        } else
        {
            currentActivity = BaseActivity.lastActivity;
        }

        BaseActivity activity = null;

        if (currentActivity instanceof BaseActivity)
        {
            activity = (BaseActivity) currentActivity;
        }

        if (currentActivity != null && activity.getServiceConnection().isBound())
        {
            activity.getServiceConnection().getService().startForeground(2, notification);
        }
    }

    /**
     * Starts an outgoing VoIP call: it refuses, returning false, when policy forbids it, calls are
     * blocked, or any call is active; on engine success it stores the reference, sets type and
     * Dialing state, tells the tracker and shows the notification.
     */
    public boolean startVoipCall(String phoneNumber, String contactName, BaseActivity activity)
    {
        MobileVoipApplication.instance.notifyUserActivity();

        CLock.getInstance().myLock();

        callingActivity = activity;

        try
        {
            if (!appPolicy.performAction(AppUserControlListener.AccountAction.CallVoip))
                return false;

            if (callBlocked)
            {
                appPolicy.showMessage(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return false;
            }

            if (isCallActive())
            {
                appPolicy.showMessage(context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), Toast.LENGTH_LONG, Gravity.CENTER);
                EventLog2.log(EventType.P2P, "Call block - already calling");
                return false;
            }

            // The number is stored before StartCall so the Dialing broadcast and the notification
            // already carry it.
            setNumberAndName(phoneNumber, contactName);

            CallControl self = CallControl.getInstance();

            // The engine returns the call reference through a one-element array; zero means
            // success.
            int[] arrSystemReference = new int[1];

            int iResult = self.StartCall(arrSystemReference, phoneNumber);

            if (iResult == 0)
            {
                systemCallId = arrSystemReference[0];
                setCallType(CallType.VoIPOut);
                changeCallState(CallState.Dialing);
                callStateTracker.onCallStarted();
                createActiveCallNotification(context, this.phoneNumber, null);
                Log2.logInfo("MobileVOIP", "Notification sent!");
            }
            else
            {
                appPolicy.showMessage(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                String sMessage = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", iResult);
                TraceScope.logFormat(this, sMessage);
                Log2.logDebug("VPO", sMessage);
                return false;
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        return true;
    }

    /**
     * Returns true when a caller-id warning dialog was shown and the caller must not dial now; the
     * dialog's "later" button then restarts the call through the START_CALL_NO_CALLERID broadcast
     * with the same type, number and name.
     */
    public boolean checkCallerIdBeforeCall(final String callType, final String phoneNumber, final String contactName)
    {
        CLock.getInstance().myLock();

        String callerId = appPolicy.getCallerIdText();

        CLock.getInstance().myUnlock();

        // For this configured application type the warning is marked as already shown and the call
        // proceeds.
        if (appPolicy.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
        {
            setCallerIdWarned(true);

            // The warning appears only when the caller_id setting is on, no caller id is set and
            // it was never shown; it is marked first, so it appears once even if the dialog is
            // dismissed.
            return false;
        }
        else if (MobileApplication.instance.smsHandler.isEnabled(AppSettings.SettingKey.caller_id) && (callerId == null || callerId.contentEquals("")) && !callerIdWarned)
        {
            setCallerIdWarned(true);

            CLock.getInstance().myLock();
            try
            {
                appPolicy.showDialog(
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
                        new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");

                                        context.sendBroadcast(intent);
                                    }
                                }),
                        new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextLater),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                                        intent.putExtra("CallType", callType);
                                        intent.putExtra("PhoneNumber", phoneNumber);
                                        intent.putExtra("ContactName", contactName);
                                        context.sendBroadcast(intent);
                                    }
                                })
                );
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }

            return true;
        }

        return false;
    }

    /**
     * Sends DTMF digits to the VoIP call addressed by systemCallId, holding CLock around the
     * engine call.
     */
    public void sendDtmf(String sDtmf)
    {
        TraceScope.logFormat(this, "SendDTMF - sDtmf=%s", sDtmf);

        CLock.getInstance().myLock();
        CallControl self = CallControl.getInstance();
        self.SendDtmf(systemCallId, sDtmf);
        CLock.getInstance().myUnlock();
    }

    /**
     * Ends the VoIP call on user request: Ended is set first so cleanup and the ended broadcast
     * run at once, then the engine ends the call and the row is parked; only a zero result resets
     * the call data, moves to Idle and plays congestion.
     */
    public void stopCall()
    {
        Log2.logTrace("APPCOM", "[" + getClass().getName() + "] > StopCall()");
        CLock.getInstance().myLock();

        try
        {
            EventLog2.log(EventType.VoipOut, "User ends call");
            changeCallState(CallState.Ended);
            CallControl self = CallControl.getInstance();
            int iResult = self.EndCall(systemCallId);
            chargeText = "";

            storeCallLog();

            if (iResult == 0)
            {
                setNumberAndName("", null);
                setActiveCallId(0);
                changeCallState(CallState.Idle);
                callStateTracker.onCallEnded();
                audioRouter.playCongestionTone();
            }
            else
            {
                Log2.logDebug("VPO", "StopCall failed, result=" + iResult);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Parks the call-log row dated at the connect time, or at the current time for a call that
     * never connected, with the current number and name.
     */
    private void storeCallLog()
    {
        if (callConnectedTime != null)
        {
            postponeCallLog(callConnectedTime, getPhoneNumber(), getContactName());
        }
        else
        {
            postponeCallLog(new Date(), getPhoneNumber(), getContactName());
        }
    }

    /**
     * Ends the callback call in the engine and closes its call screen.
     */
    public void stopCallBack()
    {
        stopCallBackSession();

        stopActiveCall(Phone2PhoneCallFragment.class.getName());
    }

    public Date getCallConnectedTime()
    {
        return callConnectedTime;
    }

    private void postponeCallLog(Date date, String otherNumber, String otherName)
    {
        postponedCallLog = new PostponedCallLog(date, otherNumber, otherName);
    }

    /**
     * Writes the parked row without charge or duration, under CLock; does nothing when none is
     * parked.
     */
    private void releaseCallbackLog()
    {
        CLock.getInstance().myLock();
        try
        {
            if (postponedCallLog != null)
            {
                storePostponedCallLog(postponedCallLog);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Writes the parked row with the final charge and duration, then clears it and the connect
     * time; with no row parked, for example when the call ended through onAudioDeviceStopped
     * first, it only traces.
     */
    private void processPostponedCallLog(long chargeMicroAmount, long durationMilliSeconds)
    {
        if (postponedCallLog != null)
        {
            callLogger.insert(postponedCallLog.callDate, 2, accountName, postponedCallLog.otherNumber, postponedCallLog.otherName, chargeMicroAmount, durationMilliSeconds);
            postponedCallLog = null;
            callConnectedTime = null;
        }
        else
        {
            TraceScope.logFormat(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d", chargeMicroAmount, durationMilliSeconds);
        }
    }

    /**
     * The identity check writes the given record only while it is still the parked one, so a
     * record already written and cleared by another path is not written twice.
     */
    private void storePostponedCallLog(PostponedCallLog callLog)
    {
        if (postponedCallLog == callLog)
        {
            callLogger.insert(postponedCallLog.callDate, 2, accountName, postponedCallLog.otherNumber, postponedCallLog.otherName, null, null);
            postponedCallLog = null;
            callConnectedTime = null;
        }
    }

    /**
     * Starts a callback call between number A and number B; it refuses when policy forbids it,
     * calls are blocked or a callback is already running, and on failure shows a support message
     * formatted with the engine's result code.
     */
    public void startCallBack(String phoneNumberA, String phoneNumberB)
    {
        MobileVoipApplication.instance.notifyUserActivity();

        CLock.getInstance().myLock();

        try
        {
            if (!appPolicy.performAction(AppUserControlListener.AccountAction.CallBack))
                return;

            if (callBlocked)
            {
                appPolicy.showMessage(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }

            if (phone2PhoneCallId != null)
            {
                appPolicy.showMessage(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }

            int[] arrSystemReference = new int[1];
            int iResult;
            iResult = Phone2PhoneControl.getInstance().StartCall(arrSystemReference, phoneNumberA, phoneNumberB);

            if (iResult == 0)
            {
                phone2PhoneCallId = arrSystemReference[0];

                callStateTracker.onCallStarted();

                createCallBackNotification(context, phoneNumberA, phoneNumberB, null);
            }
            else
            {
                appPolicy.showMessage(String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), iResult), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the running callback call in the engine, clears number and active id and tells the
     * tracker; with no callback running it returns at once.
     */
    public void stopCallBackSession()
    {
        CLock.getInstance().myLock();

        try
        {
            if (phone2PhoneCallId == null)
            {
                return;
            }

            setNumberAndName("", null);
            setActiveCallId(0);

            Phone2PhoneControl self = Phone2PhoneControl.getInstance();
            self.EndCall(phone2PhoneCallId);
            callStateTracker.onCallEnded();
            phone2PhoneCallId = null;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Engine progress report for a callback call, flattened into one broadcast with number, state
     * and connected seconds for each side.
     */
    @Override
    public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation callInformation)
    {

        Intent broadcast = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");

        broadcast.putExtra("solredor.MobileVoip.Phone2Phone.ANR", callInformation.ASideInfo.Nr);
        broadcast.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", callInformation.ASideInfo.State.getId());
        broadcast.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", callInformation.ASideInfo.ConnectedSecs);

        // Charge fields are added only when that side has a charge; the VALID flag tells receivers
        // whether to read them.
        if (callInformation.ASideInfo.Charge!=null)
        {
            broadcast.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
            broadcast.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", callInformation.ASideInfo.Charge.SetupCharge);
            broadcast.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", callInformation.ASideInfo.Charge.Tariff);
            broadcast.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", callInformation.ASideInfo.Charge.Interval);
        }
        else
        {
            broadcast.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
        }

        broadcast.putExtra("solredor.MobileVoip.Phone2Phone.BNR", callInformation.BSideInfo.Nr);
        broadcast.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", callInformation.BSideInfo.State.getId());

        broadcast.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", callInformation.BSideInfo.ConnectedSecs);

        if (callInformation.BSideInfo.Charge!=null)
        {
            broadcast.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
            broadcast.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", callInformation.BSideInfo.Charge.SetupCharge);
            broadcast.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", callInformation.BSideInfo.Charge.Tariff);
            broadcast.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", callInformation.BSideInfo.Charge.Interval);
        }
        else
        {
            broadcast.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
        }

        context.sendBroadcast(broadcast);
    }

    /**
     * Engine callback for the end of a callback call: the row is parked and written straight away
     * without a charge, the call data is reset and broadcast, a message or the buy-credit flow is
     * shown, analytics are sent and the call screen is closed.
     */
    @Override
    public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause endCause, IPhone2PhoneControl.EndLocation endLocation)
    {
        TraceScope.logFormat(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, endCause, endLocation);

        // storeCallLog runs while phoneNumber still holds the B number set by initiateCallBack,
        // and releaseCallbackLog writes it at once.
        storeCallLog();

        releaseCallbackLog();

        callStateTracker.onCallEnded();

        phone2PhoneCallId = null;
        String sEventLabel = null;
        String sEndCause = "Unknown (" + endCause.getId() + ")";

        setNumberAndName("", null);
        setActiveCallId(0);

        Intent broadcast = new Intent("solredor.MobileVoip.Phone2Phone.END");
        broadcast.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", endCause.getId());
        broadcast.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", endLocation.getId());
        context.sendBroadcast(broadcast);

        if (endCause == IPhone2PhoneControl.EndCause.BalanceTooLow)
        {
            appPolicy.showBuyCredit();
        }
        else
        {
            String sTitle = null;

            // Every listed cause sets both title and text; the default branch sets only a title,
            // and since sEventLabel stays null no message is shown for it.
            switch (endCause)
            {
                case Busy:
                    sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                    break;
                case NoAnswer:
                    sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                    break;
                case Normal:
                    sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
                    break;
                case SystemFailure:
                    sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                    break;
                case InvalidNumber:
                    sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                    break;
                case NotFound:
                    sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                    break;
                case ServiceNotAllowdForThisLabel:
                    sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
                    break;
                case ExternalProtocolCause:
                    sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                    break;
                case Unknown:
                    sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sEventLabel = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                    break;
                default:
                    sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    break;
            }

            if (sEventLabel != null)
            {
                appPolicy.showMessage(sTitle, sEventLabel, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }

        // The analytics action ends with the cause name and its id, such as "Busy(" plus the id
        // and ")".
        sEndCause = endCause.toString() + "("+endCause.getId()+")";

        String sEventCategory = context.getResources().getString(R.string.AnalyticsCategories_ActiveCall);
        String sEventAction = context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause;
        sEventLabel = context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);

        if (MobileVoipApplication.instance != null)
            MobileVoipApplication.instance.getServiceManager().trackEvent(sEventCategory, sEventAction, sEventLabel, 1L);

        stopActiveCall(Phone2PhoneCallFragment.class.getName());
    }

    /**
     * Asks the engine for the running callback call's details under CLock; returns null when no
     * callback is running.
     */
    public IPhone2PhoneControl.CallInformation getPhone2PhoneInformation()
    {
        CLock.getInstance().myLock();

        try
        {
            if (phone2PhoneCallId == null)
            {
                return null;
            }

            Phone2PhoneControl self = Phone2PhoneControl.getInstance();

            return self.GetInformation(phone2PhoneCallId);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    private void markSmsWarned()
    {
        smsWarned = true;
        settingsStore.putBoolean("smswarned", true);
    }

    public void setCallerIdWarned(boolean value)
    {
        callerIdWarned = value;
        settingsStore.putBoolean("calleridwarned", value);
    }

    /**
     * Sends one text to each recipient and records every message as outgoing; returns the result
     * of the last recipient only, so [ok, failed] returns the failure and [failed, ok] returns
     * eNoError, while an empty list returns eUnknownError.
     */
    public ErrorCode sendSmsToContacts(ArrayList<ContactEntry> numbers, String text, BaseActivity currentActivity)
    {
        TraceScope.logFormat(this, "SendSms - Number of recipients[%d] text[%s] ", numbers.size(), text);
        Log2.logInfo("APPCOM", "[" + getClass().getName() + "] > SendSms() ->  - Number of recipients: " + numbers.size() +" text: " +text);

        if (! appPolicy.performAction(AppUserControlListener.AccountAction.SendMessage))
        {
            EventLog2.log(EventType.VCCB, "Sms not permitted");
            return ErrorCode.eUnknownError;
        }

        ErrorCode result = ErrorCode.eUnknownError;

        CLock.getInstance().myLock();

        try
        {
            String callerId = appPolicy.getCallerIdText();

            // On the first send without a caller id nothing is sent and eUnknownError is returned;
            // the dialog either requests caller-id setup or, through "later" and a second OK,
            // broadcasts SEND_SMS_NO_CALLERID so the send can be repeated.
            if ((callerId == null || callerId.contentEquals("")) && ! smsWarned)
            {
                markSmsWarned();

                appPolicy.showDialog(
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
                        new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");

                                        context.sendBroadcast(intent);
                                    }
                                }),
                        new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextLater),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        CLock.getInstance().myLock();
                                        try
                                        {
                                            appPolicy.showDialog(
                                                    context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
                                                    String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), appPolicy.getAccountInfo().sUserName),
                                                    new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextOk),
                                                            new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
                                                                    context.sendBroadcast(intent);
                                                                }
                                                            }),
                                                    null
                                            );
                                        }
                                        finally
                                        {
                                            CLock.getInstance().myUnlock();
                                        }
                                    }
                                })
                );

                return ErrorCode.eUnknownError;
            }

            for (ContactEntry contact : numbers)
            {
                TraceScope.logFormat(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.number, contact.name, text);
                EventLog2.log(EventType.User, String.format(Locale.US, "SendSms to %s (%s): %s", contact.number, contact.name, text));

                int[] arrSystemReference = {0};

                Log2.logInfo("APPCOM", "[" + getClass().getName() + "] > SendSms() -> nummer: " + contact.number +" text: " +text);

                int iResult = Sms.getInstance().SendSms(arrSystemReference, contact.number, text);

                result = ErrorCode.fromCode(iResult);
                // The stored status reflects only whether the engine accepted the request;
                // ISmsResult later replaces it with the delivery response.
                SmsMessage message = new SmsMessage(new PhoneNumber(contact.number), new Date(), text,
                        (result == ErrorCode.eNoError) ? SmsMessage.Status.sendRequestSuccess : SmsMessage.Status.sendRequestFailed,
                        SmsMessage.Direction.outgoing);

                smsStore.insertSms2(message);

                // Only accepted sends are tracked by reference, so only those can be matched when
                // their result arrives.
                if (result == ErrorCode.eNoError)
                {
                    pendingSmsMap.put(arrSystemReference[0], message);
                }
                else
                {
                    EventLog2.log(EventType.VCCB, String.format(Locale.US, "Sms send error %s", result.toString()));
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        return result;
    }

    /**
     * Reads the engine's length figures for the text the id names, copying its four out-values
     * into the counter as used, capacity, parts and maxLength, in that order.
     */
    public void readSmsInfo(String sSmsId, int iSmsExpiresSecs, CallDirection.SmsCounter counter)
    {
        int[] arrSmsChars = new int[1];
        int[] arrSmsChars2 = new int[1];
        int[] arrSmsParts = new int[1];
        int[] arrSmsState = new int[1];

        Sms smsControl = Sms.getInstance();

        smsControl.SmsInfo(sSmsId, arrSmsChars, arrSmsChars2, arrSmsParts, arrSmsState);

        counter.used = arrSmsChars[0];
        counter.capacity = arrSmsChars2[0];
        counter.parts = arrSmsParts[0];
        counter.maxLength = arrSmsState[0];
    }

    /**
     * Engine callback with a message's outcome: the pending message leaves the map, its status
     * becomes the response result and is stored, and a failure shows the buy-credit flow for low
     * balance or a generic error dialog otherwise.
     */
    @Override
    public void ISmsResult(int iSystemReference, ISms.SmsResult eSmsResult, String sOptionsResultString)
    {
        TraceScope.logFormat(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", iSystemReference, eSmsResult.toString(), sOptionsResultString);
        EventLog2.log(EventType.VCCB, String.format(Locale.US, "Sms result: %s", eSmsResult.toString()));

        SmsMessage message = pendingSmsMap.remove(iSystemReference);

        if (eSmsResult == ISms.SmsResult.Success)
        {
            message.status = SmsMessage.Status.sendResponseSuccess;
            smsStore.updateSms(message);
        }
        else
        {
            message.status = SmsMessage.Status.sendResponseFailed;
            smsStore.updateSms(message);

            if (eSmsResult == ISms.SmsResult.BalanceTooLow)
            {
                appPolicy.showBuyCredit();
            }
            else
            {
                appPolicy.showDialog(
                        ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title)),
                        ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_default)),
                        new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.close), null),
                        null
                );
            }
        }
    }

    /**
     * Engine callback for a failed local-access request; the request reference is cleared, the
     * result picks a toast text, and LowBalance opens the buy-credit flow instead, while results
     * with no case show nothing.
     */
    @Override
    public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription)
    {
        TraceScope.logFormat(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", iSystemReference, eLocalAccessResult.toString(), sLocalAccessResultDescription);

        String sToastText = null;

        localAccessRequestId = null;

        switch (eLocalAccessResult)
        {
            case DestinationNotSupported:
                sToastText = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
                break;
            case NoGeoNumberForThisArea:
                sToastText = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
                break;
            case ConditionRed:
            case NotFree:
            case MaxFreeCallsReached:
            case MaxTariffReached:
            case Blocked:
                sToastText = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;
            case InvalidNumber:
            case GeoNumberNotRecognized:
                sToastText = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
                break;
            case ServiceNotAllowdForThisLabel:
                sToastText = context.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
                break;
            case AllGeoNumbersInUseForThisSource:
                sToastText = context.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
                break;
            case Unspecified:
            case Unknown:
            case QueryServerTimeout:
            case NoQueryServerAvailable:
            case GeoCallServerRespTimeout:
            case GeoCallServerNotAvailable:
            case EncodeErrorToQs:
            case DecodeErrorFromQs:
            case DecodeError:
            case MissingIE:
            case MissingMessageType:
            case UnsupportedMessageType:
            case LoginFailed:
                sToastText = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case LowBalance:
                appPolicy.showBuyCredit();
                break;
        }

        if (sToastText != null)
        {
            appPolicy.showMessage(sToastText, Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Engine callback with the number to dial; it is called through ACTION_CALL with a "tel:" URI,
     * and on Android 6 and later a missing CALL_PHONE permission is requested with code 7 and this
     * dial is dropped.
     */
    @Override
    public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
    {
        TraceScope.logFormat(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);
        EventLog2.log(EventType.Phone, String.format(Locale.US, "Action call %s", sLocalAccessNumberToUse));

        localAccessRequestId = null;

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sLocalAccessNumberToUse)));

        if (BaseActivity.canResolveIntent(context, intent))
        {
            try
            {
                if (Build.VERSION.SDK_INT >= 23)
                {
                    if (context != null && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
                    {
                        Log2.logDebug("PERMISSION", "[" + getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");

                        ActivityCompat.requestPermissions(BaseActivity.currentActivity, new String[]{android.Manifest.permission.CALL_PHONE}, 7);

                        return;
                    }
                }

                // The flag is set just before dialing so the telephony listener's next idle
                // report, after this GSM call, updates the local-access call.
                callBackDialed = true;
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                appPolicy.showMessage(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        }
        else
        {
            appPolicy.showMessage(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
        }
    }

    /**
     * Asks LocalAccess for a number to reach phoneNumber, passing the network and SIM country
     * codes; an outstanding request is cancelled first, even when policy then refuses the new one.
     */
    public void requestLocalAccess(String phoneNumber)
    {
        MobileVoipApplication.instance.notifyUserActivity();

        CLock.getInstance().myLock();

        try
        {
            if (localAccessRequestId != null)
            {
                LocalAccess.getInstance().CancelRequest(localAccessRequestId);
                localAccessRequestId = null;
            }

            if (!appPolicy.performAction(AppUserControlListener.AccountAction.LocalAccess))
            {
                return;
            }

            int simOldCode = phoneLineControl.getSimMcc();

            // -1 means the SIM code was not read yet; after syncing it is read again, which can
            // still yield -1.
            if (simOldCode == -1)
            {
                syncSimOperatorCode();
                simOldCode = phoneLineControl.getSimMcc();
            }

            int callCode = phoneLineControl.getNetworkMcc();

            EventLog2.log(EventType.User, String.format(Locale.US, "LocalAccess to %s (%d)", phoneNumber, callCode));

            int[] requestReference = new int[1];

            LocalAccess self = LocalAccess.getInstance();

            int iResult = self.RequestLocalAccessNumber(requestReference, phoneNumber, callCode, simOldCode);

            // Result 9000 and any unlisted non-zero result show the failure toast; 9001 shows a
            // dialog naming the number. Zero stores the request reference for the result
            // callbacks.
            if (iResult != 0)
            {
                switch (iResult)
                {
                    case 9000:
                        appPolicy.showMessage(
                                context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed),
                                Toast.LENGTH_LONG,
                                Gravity.CENTER
                        );
                        break;
                    case 9001:
                        appPolicy.showDialog(
                                context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle),
                                String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), phoneNumber),
                                new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextOk), null),
                                null
                        );
                        break;
                    default:
                        appPolicy.showMessage(
                                context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed),
                                Toast.LENGTH_LONG,
                                Gravity.CENTER
                        );
                        break;
                }
            }
            else
            {
                localAccessRequestId = requestReference[0];
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Saves the number and name being reached in the current or last activity's private
     * preferences; with no activity nothing is saved, and commit writes synchronously.
     */
    private void storeLocalAccessNumber(String number, String sName)
    {
        Activity currentActivity;

        if (BaseActivity.currentActivity != null)
        {
            currentActivity = BaseActivity.currentActivity;
        }
        else
        {
            currentActivity = BaseActivity.lastActivity;
        }

        if (currentActivity == null)
        {
            return;
        }

        BaseActivity activity = null;

        if (currentActivity instanceof BaseActivity)
        {
            activity = (BaseActivity) currentActivity;
        }

        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            Log2.logTrace("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + number + ", name: " + sName);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ActiveLocalAccessNumber", number);
            editor.putString("ActiveLocalAccessName", sName);
            editor.commit();
        }
    }

    /**
     * Entry point for a local-access call, gated by the same policy action as requestLocalAccess.
     */
    public void requestLocalAccessCall(Context context, String phoneNumber, String sName)
    {
        if (!appPolicy.performAction(AppUserControlListener.AccountAction.LocalAccess))
            return;

        handleLocalAccess(context, phoneNumber, sName);
    }

    /**
     * Tells LocalAccess the setup wizard was finished, so handleLocalAccess stops showing it.
     */
    public void setWizardCompleted()
    {
        CLock.getInstance().myLock();

        LocalAccess self = LocalAccess.getInstance();
        self.SetWizardCompleted();

        CLock.getInstance().myUnlock();
    }

    public String getOwnNumber()
    {
        CLock.getInstance().myLock();
        LocalAccess self = LocalAccess.getInstance();
        String result = self.GetOwnNumber();
        CLock.getInstance().myUnlock();

        return result;
    }

    public void setOwnNumber(String value)
    {
        CLock.getInstance().myLock();
        LocalAccess self = LocalAccess.getInstance();
        self.SetOwnNumber(value);
        CLock.getInstance().myUnlock();
    }

    /**
     * Resolves the SIM's country code to a name through the settings store; an unknown code gives
     * "Unknown".
     */
    public String getSimCountryName()
    {
        CLock.getInstance().myLock();
        LocalAccess self = LocalAccess.getInstance();
        int countryCode = self.GetSIMIsoCountryCode();
        CLock.getInstance().myUnlock();

        ConfigStorage.CountryInfo info = settingsStore.getCountry(countryCode);

        return (info == null) ? "Unknown" : info.name;
    }

    /**
     * Same lookup for the country code of the call, also "Unknown" when the store has no match.
     */
    public String getCallCountryName()
    {
        CLock.getInstance().myLock();
        LocalAccess self = LocalAccess.getInstance();
        int countryCode = self.GetCallIsoCountryCode();
        CLock.getInstance().myUnlock();

        ConfigStorage.CountryInfo info = settingsStore.getCountry(countryCode);

        return (info == null) ? "Unknown" : info.name;
    }

    /**
     * Passes phoneLineControl's SIM country code to LocalAccess; callers already hold CLock.
     */
    private void syncSimOperatorCode()
    {
        LocalAccess self = LocalAccess.getInstance();

        self.SetSIMImsiOperatorCode(phoneLineControl.getSimMcc());
    }

    /**
     * Stores B's number and name, which IPhone2PhoneControlCallEnd later logs, and tries to start
     * the callback; it returns true whenever policy allows, even if prepareCallBack rejects the
     * numbers, for example when A equals B.
     */
    public boolean initiateCallBack(Context context, String phoneNumberB, String contactName, String phoneNumberA)
    {
        boolean result = false;

        if (appPolicy.performAction(AppUserControlListener.AccountAction.CallBack))
        {
            setNumberAndName(phoneNumberB, contactName);
            prepareCallBack(context, phoneNumberB, phoneNumberA);
            result = true;
        }

        return result;
    }

    /**
     * Lets the user pick the A-side number from the account's caller ids; the chosen one is passed
     * to the current activity's startCallWithCallBack with "Call Back" as call type.
     */
    public void startCallBackWithNumbers(Context context, final String phoneNumber, final String contactName)
    {
        ArrayList<String> numbers = appPolicy.getCallerIds();

        showCallerIdChoice(numbers, new CallbackHandler()
        {
            @Override
            public void onNumberSelected(String phoneNumberA, boolean notListed)
            {
                BaseActivity currentActivity = BaseActivity.currentActivity;
                currentActivity.startCallWithCallBack("Call Back", phoneNumber, contactName, phoneNumberA);
            }
        }, context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage), context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), context, context.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber));

    }

    /**
     * This method is called when a call back is initiated.
     * @param context
     * @param phoneNumberB
     * @param phoneNumberA It can be null.
     */
    private void prepareCallBack(Context context, String phoneNumberB, String phoneNumberA)
    {
        // Null, empty or identical numbers start nothing; with A equal to B the caller gets no
        // message here.
        if (phoneNumberA == null || phoneNumberB == null || phoneNumberA.length() == 0 || phoneNumberB.length() == 0 || phoneNumberA.equals(phoneNumberB))
        {
            return;
        }

        startCallBack(phoneNumberA, phoneNumberB);

        return;
    }

    /**
     * Receives the caller id picked in showCallerIdChoice.
     */
    private interface CallbackHandler
    {
        public void onNumberSelected(String phoneNumber, boolean notListed);
    }

    /**
     * This method is called when a local access call is requested.
     * @param context
     * @param toNumber
     * @param contactName
     */
    private void handleLocalAccess(Context context, String toNumber, String contactName)
    {
        if (!LocalAccess.getInstance().GetWizardCompleted())
        {
            try
            {
                FragmentActivity activity = (FragmentActivity) context;

                LocalAccessFragment fragment = new LocalAccessFragment();
                Bundle args = new Bundle();
                args.putString("phonenumber", toNumber);
                args.putString("name", contactName);
                fragment.setArguments(args);

                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
                fragmentTransaction.addToBackStack(fragment.getClass().getName());
                fragmentTransaction.commit();
            }
            catch (ClassCastException ex)
            {
                Log2.logTrace("CONTROL", "Can't get the fragment manager with this");
            }
        }
        else
        {
            storeLocalAccessNumber(toNumber, contactName);
            requestLocalAccess(toNumber);
        }
    }

    /**
     * With caller ids, "Not listed" is appended to the caller's own list and a picker shows them
     * under the hint: for ["A","B"] the items are A, B, Not listed, and index 2 opens the
     * add-caller-id hint. A null or empty list opens that hint directly.
     */
    void showCallerIdChoice(ArrayList<String> callerIds,
                            final CallbackHandler handler, final String text, final String hint, final Context dialogContext, final String title)
    {
        if (callerIds != null && callerIds.size() > 0)
        {
            if (callerIds.size() == 0 )
            {
                appPolicy.showDialog(context.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber), title,
                        new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // Notify interested parties that calrerId settings are required.
                                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(intent);
                                    }
                                }),
                        new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextLater), null)
                );
            }
            else
            {
                callerIds.add("Not listed");

                // setup the alert builder
                final String[] items = new String[callerIds.size()];

                callerIds.toArray(items);

                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

                builder.setTitle(hint);
                builder.setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // Every item but the appended last one is a real caller id and goes to the
                        // handler.
                        if (item < items.length - 1)
                        {
                            if (handler != null)
                            {
                                handler.onNumberSelected(items[item], false);
                            }
                        }
                        else
                        {
                            appPolicy.showDialog(context.getResources().getString(R.string.Global_DialogTitleHint), text,
                                    new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    // Notify interested parties that calrerId settings are required.
                                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                                    context.sendBroadcast(intent);
                                                }
                                            }),
                                    new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextLater), null)
                            );
                        }
                    }
                });

                AlertDialog dialog = builder.create();

                dialog.show();
            }
        }
        else
        {
            appPolicy.showDialog(context.getResources().getString(R.string.Global_DialogTitleHint), text,
                    new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Notify interested parties that calrerId settings are required.
                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                    context.sendBroadcast(intent);
                                }
                            }),
                    new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextLater), null)
            );
        }
    }

    /**
     * Watches a running call for network disruption: start schedules the idle timeout, its expiry
     * raises the UDP-disrupted flag and schedules the recovery timeout, whose expiry lowers the
     * flag again. With idle 5000 and recovery 3000, the flag rises 5 s after dialing and falls at
     * 8 s unless the call stops first.
     */
    private class CallbackSession implements CallbackInfo
    {
        CallbackState state = new StateNormal();
        /**
         * The timer's monitor also serializes every state change, so timer expiries and start,
         * stop and release calls never interleave.
         */
        private final Timer callbackTimer = new Timer();
        private TimerTask timeoutTask = null;
        private int idleTimeout;
        private int recoveryTimeout;

        CallbackSession(int idleTimeout, int recoveryTimeout)
        {
            this.idleTimeout = idleTimeout;
            this.recoveryTimeout = recoveryTimeout;
        }

        public void start()
        {
            synchronized (callbackTimer)
            {
                state = state.onStart();
            }
        }

        /**
         * Audio focus is abandoned on every stop, whatever the state, before the state machine
         * returns to normal.
         */
        public void stop()
        {

            AudioController.getInstance().abandonAudioFocus();
            synchronized (callbackTimer)
            {
                state = state.onStop();
            }
        }

        public void release()
        {
            synchronized (callbackTimer)
            {
                state = state.onRelease();
            }
        }

        private void startUdpDisruption()
        {
            Log2.logInfo("MV", "** UDP DISRUPTION STARTED **");
            callStateTracker.setUdpDisrupted(true);
        }

        private void stopUdpDisruption()
        {
            Log2.logInfo("MV", "## UDP DISRUPTION STOPPED ##");
            callStateTracker.setUdpDisrupted(false);
        }

        /**
         * Each task checks it is still the current timeoutTask before acting, so a task cancelled
         * or replaced after its run began does nothing. Delays are in milliseconds.
         */
        private void scheduleTimeout(int timeout)
        {
            synchronized (callbackTimer)
            {
                timeoutTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        synchronized (callbackTimer)
                        {
                            if (timeoutTask == this)
                            {
                                timeoutExpired();
                            }
                        }
                    }
                };
                callbackTimer.schedule(timeoutTask, timeout);
            }
        }

        private void cancelTimeout()
        {
            synchronized (callbackTimer)
            {
                if (timeoutTask != null)
                {
                    timeoutTask.cancel();
                }
                timeoutTask = null;
            }
        }

        /**
         * Runs only from a timeout task, which already holds the timer monitor.
         */
        private void timeoutExpired()
        {
            state = state.onDisruption();
        }

        @Override
        public int getIdleTimeout()
        {
            return idleTimeout;
        }

        @Override
        public int getRecoveryTimeout()
        {
            return recoveryTimeout;
        }

        /**
         * Normal is the resting state: only start leaves it, and no timeout runs in it, so a
         * disruption here is a programming error.
         */
        private class StateNormal implements CallbackState
        {
            @Override
            public CallbackState onStart()
            {
                scheduleTimeout(idleTimeout);
                return new StateRecovering();
            }

            @Override
            public CallbackState onStop()
            {
                return this;
            }

            @Override
            public CallbackState onDisruption()
            {
                throw new IllegalStateException();
            }

            @Override
            public CallbackState onRelease()
            {
                return this;
            }
        }

        /**
         * Waiting out the idle timeout; a second start throws, which is why setCallState starts
         * the session only on entering Dialing.
         */
        private class StateRecovering implements CallbackState
        {
            @Override
            public CallbackState onStart()
            {
                throw new IllegalStateException();
            }

            @Override
            public CallbackState onStop()
            {
                cancelTimeout();
                return new StateNormal();
            }

            /**
             * The idle timeout expired: the connectivity tracker is told UDP is disrupted and the
             * recovery timeout starts.
             */
            @Override
            public CallbackState onDisruption()
            {
                startUdpDisruption();
                scheduleTimeout(recoveryTimeout);
                return new StateDisrupted();
            }

            @Override
            public CallbackState onRelease()
            {
                cancelTimeout();
                return new StateNormal();
            }
        }

        private class StateDisrupted implements CallbackState
        {
            @Override
            public CallbackState onStart()
            {
                throw new IllegalStateException();
            }

            @Override
            public CallbackState onStop()
            {
                stopUdpDisruption();
                cancelTimeout();
                return new StateNormal();
            }

            /**
             * The recovery timeout expired: the flag is lowered and the session rests in Idle
             * until the call stops.
             */
            @Override
            public CallbackState onDisruption()
            {
                stopUdpDisruption();
                return new StateIdle();
            }

            @Override
            public CallbackState onRelease()
            {
                stopUdpDisruption();
                cancelTimeout();
                return new StateNormal();
            }
        }

        /**
         * Reached after both timeouts; nothing is scheduled, so stop returns to normal without
         * cancelling anything.
         */
        private class StateIdle implements CallbackState
        {
            @Override
            public CallbackState onStart()
            {
                throw new IllegalStateException();
            }

            @Override
            public CallbackState onStop()
            {
                return new StateNormal();
            }

            @Override
            public CallbackState onDisruption()
            {
                throw new IllegalStateException();
            }

            @Override
            public CallbackState onRelease()
            {
                return this;
            }
        }
    }

    /**
     * Each handler returns the next state, which the session stores, so a transition is a plain
     * assignment.
     */
    private interface CallbackState
    {
        CallbackState onStart();

        CallbackState onStop();

        CallbackState onDisruption();

        CallbackState onRelease();
    }

    /**
     * Returns the current session under CLock, or null when none is configured.
     */
    public CallbackInfo getCallbackState()
    {
        CLock.getInstance().myLock();

        try
        {
            return callbackSession;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Replaces the session: the old one is released and its Timer thread cancelled; a new one is
     * built only when both timeouts are non-zero, so (0, 3000) leaves no session at all.
     */
    public void updateCallbackSession(int idleTimeout, int recoveryTimeout)
    {
        CLock.getInstance().myLock();

        try
        {
            if (callbackSession != null)
            {
                callbackSession.release();
                callbackSession.callbackTimer.cancel();
                callbackSession = null;
            }

            if (idleTimeout != 0 && recoveryTimeout != 0)
            {
                callbackSession = new CallbackSession(idleTimeout, recoveryTimeout);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * View type 50 carries proxy, DNS and client-setting lists, each non-empty one handed to
     * VtpProxies; a missing or non-numeric view type makes parseInt throw, and the catch then only
     * logs the proxies.
     */
    public void handleSilentPushNotification(final Intent broadcastMessage)
    {
        String sViewType = broadcastMessage.getStringExtra("ViewType");

        try
        {
            int viewType = Integer.parseInt(sViewType);

            if (viewType == 50)
            {
                ArrayList<Proxy> proxyArrayList = broadcastMessage.getParcelableArrayListExtra("proxies");
                ArrayList<Dns> dnsArrayList = broadcastMessage.getParcelableArrayListExtra("dns");
                ArrayList<Setting> settingsArrayList = broadcastMessage.getParcelableArrayListExtra("settings");

                if (proxyArrayList != null && proxyArrayList.size() > 0)
                {
                    VtpProxies.getInstance().AddProxies(proxyArrayList.toArray(new Proxy[proxyArrayList.size()]));
                }

                if (dnsArrayList != null && dnsArrayList.size() > 0)
                {
                    VtpProxies.getInstance().AddWellKnownHosts(dnsArrayList.toArray(new Dns[dnsArrayList.size()]));
                }

                if (settingsArrayList != null && settingsArrayList.size() > 0)
                {
                    VtpProxies.getInstance().SetClientSettings(settingsArrayList.toArray(new Setting[settingsArrayList.size()]));
                }
            }
        }
        catch (Exception e)
        {
            Log2.logDebug("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + sViewType);

            ArrayList<Proxy> proxyArrayList = broadcastMessage.getParcelableArrayListExtra("proxies");

            if (proxyArrayList != null)
            {
                for (Proxy proxy : proxyArrayList)
                {
                    Log2.logDebug("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + proxy.getIPAddress() + ", name: " + proxy.getServiceName() + ", port: " + proxy.getPort());
                }

            }
        }
    }

    /**
     * Shows a pushed message as a dialog: its notification 112 is cancelled, the message is marked
     * read when it has a positive id, and the confirm button marks it opened, records analytics
     * and rebroadcasts the intent with all its extras to the switch-to-view handler.
     */
    public void showPushNotificationDialog(final Intent broadcastMessage)
    {
        final String sTitle = broadcastMessage.getStringExtra("Title");
        String sContent = broadcastMessage.getStringExtra("Content");
        String sButtonText = broadcastMessage.getStringExtra("Button");
        String sViewType = broadcastMessage.getStringExtra("ViewType");

        PushNotificationViewType eViewType = PushNotificationViewType.Unknown;

        final String sMessageStatusId = broadcastMessage.getStringExtra("MessageStatusId");
        final String sMessageStatusCreated = broadcastMessage.getStringExtra("MessageStatusCreated");

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(112);

        if (sButtonText == null || sButtonText.isEmpty())
        {
            sButtonText = "OK";
        }

        if (sViewType != null)
        {
            eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
        }

        int n64MessageStatusId = 0;
        long n64MessageStatusCreated;

        // If the id parses but the creation time does not, the id is kept and the time becomes 0;
        // if the id fails, it stays 0 and no status update is sent.
        try
        {
            n64MessageStatusId = Integer.parseInt(sMessageStatusId);
            n64MessageStatusCreated = Long.parseLong(sMessageStatusCreated);
        }
        catch (Throwable ex)
        {
            Log2.logDebugWithError("APPCOM", "Failed to convert message status info, error: ", ex);
            n64MessageStatusCreated = 0;
        }

        final int n64MessageStatusIdFinal = n64MessageStatusId;
        final long n64MessageStatusCreatedFinal = n64MessageStatusCreated;

        if (n64MessageStatusId > 0)
        {
            UserAccount.getInstance().updateOutboxStatus(n64MessageStatusId, n64MessageStatusCreated, IUserAccount.OutboxStatus.Read);
        }

        // Register and Login pushes are dropped for a logged-on user, and TopUp pushes when the
        // show_mobile_top_up setting is off.
        switch (eViewType)
        {
            case Register:
            case Login:
                if (appPolicy.getUserState() == IUserAccount.UserState.LoggedOn)
                {
                    Log2.logTrace("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
                    return;
                }
                break;
            case TopUp:
            {
                boolean isTopUpAllowed = MobileApplication.instance.smsHandler.isEnabled(AppSettings.SettingKey.show_mobile_top_up);

                if (!isTopUpAllowed)
                {
                    Log2.logTrace("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + isTopUpAllowed);
                    return;
                }
            }
            break;
        }

        Activity activity = null;

        if (BaseActivity.currentActivity != null)
        {
            activity = BaseActivity.currentActivity;
        }
        else
        {
            activity = BaseActivity.lastActivity;
        }

        Log2.logTrace("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle + ", sButtonText: " + sButtonText + ", sContent: " + sContent + ", eViewType: " + eViewType + " <<<");

        appPolicy.showDialog(sTitle, sContent, new AppUserControlListener.AlertInfo.ButtonInfo(sButtonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (MobileVoipApplication.instance != null)
                        {
                            if (n64MessageStatusIdFinal > 0)
                            {
                                UserAccount.getInstance().updateOutboxStatus(n64MessageStatusIdFinal, n64MessageStatusCreatedFinal, IUserAccount.OutboxStatus.Opened);
                            }

                            MobileVoipApplication.instance.getServiceManager().trackEvent(
                                    context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened),
                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L);
                        }

                        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
                        intent.putExtras(broadcastMessage);

                        context.sendBroadcast(intent);
                    }
                }),
                new AppUserControlListener.AlertInfo.ButtonInfo(context.getResources().getString(R.string.Global_ButtonTextCancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (MobileVoipApplication.instance != null)
                        {
                            MobileVoipApplication.instance.getServiceManager().trackEvent(
                                    context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored),
                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L);
                        }
                    }
                })
        );
    }

    /**
     * Maps each broadcast action this class reacts to onto its handler; the constructor calls this
     * before registering the dispatcher.
     */
    public void registerReceivers(BroadcastSubscription subscriber)
    {
        // Raised by the caller-id warning's "later" button; redials with the saved type, number
        // and name through the call manager.
        subscriber.subscribe("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                String callType = intent.getStringExtra("CallType");
                String phoneNumber = intent.getStringExtra("PhoneNumber");
                String contactName = intent.getStringExtra("ContactName");

                CallManager.getInstance().dialByType("Dialer", callType, phoneNumber, contactName, BaseActivity.currentActivity);
            }
        });

        // Raised by the VoIP notification's end-call action.
        subscriber.subscribe("MobibleVoipApplication_Broadcast_End_Call", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                Log2.logTrace("APPCOM", "[" + getClass().getName() + "] BROADCAST_END_CALL -> StopCall ");

                stopCall();
            }
        });

        // Raised by the callback notification's end action.
        subscriber.subscribe("MobibleVoipApplication_Broadcast_End_CallBack", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                stopCallBack();
            }
        });

        subscriber.subscribe("MobibleVoipApplication_Broadcast_Push_Notification", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                Log2.logTrace("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");

                showPushNotificationDialog(intent);
            }
        });

        // Silent push carrying network settings; analytics are recorded before the settings are
        // applied.
        subscriber.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                Log2.logTrace("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");

                if (MobileVoipApplication.instance != null)
                {
                    MobileVoipApplication.instance.getServiceManager().trackEvent(
                            context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
                            context.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies),
                            context.getResources().getString(R.string.AnalyticsEventLabel_Triggered),
                            1L);
                }

                handleSilentPushNotification(intent);
            }
        });

        // Silent push that starts a dynamic test run labelled "Push Request".
        subscriber.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_StartTest", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                Log2.logTrace("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");

                if (MobileVoipApplication.instance != null)
                {
                    MobileVoipApplication.instance.getServiceManager().trackEvent(
                            context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
                            context.getResources().getString(R.string.AnalyticsEventAction_PushRequestDynamicTest),
                            context.getResources().getString(R.string.AnalyticsEventLabel_Triggered),
                            1L);
                }

                MobileVoipApplication.instance.startDynamicTestRun("Push Request", null, true);
            }
        });

        // Target of the confirm button in showPushNotificationDialog; the pushed view type picks
        // the screen to open in the current activity.
        subscriber.subscribe("MobibleVoipApplication_Broadcast_Switch_to_View", new IntentDispatcher.IntentHandler()
        {
            @Override
            public void receive(Intent intent)
            {
                String sUrl = intent.getStringExtra("Url");
                String sViewType = intent.getStringExtra("ViewType");

                PushNotificationViewType vieType = PushNotificationViewType.Unknown;

                if (sViewType != null)
                {
                    vieType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
                }

                switch (vieType)
                {
                    case Register:
                    {
                        Class modalFragmentClass = RegistrationFragment.class;
                        BaseActivity currentActivity = BaseActivity.currentActivity;
                        currentActivity.navigateToFragment(modalFragmentClass, null, null, "Register");
                    }
                    break;
                    case Login:
                    {
                        Class modalFragmentClass = LoginDetailsFragment.class;
                        BaseActivity currentActivity = BaseActivity.currentActivity;
                        currentActivity.navigateToFragment(modalFragmentClass, null, null, "Log In");
                    }
                    break;
                    case TopUp:
                    {
                        // Top-up needs a logged-on user; otherwise the login screen opens instead.
                        if(appPolicy.getUserState() != IUserAccount.UserState.LoggedOn)
                        {
                            Class modalFragmentClass = LoginDetailsFragment.class;
                            BaseActivity currentActivity = BaseActivity.currentActivity;
                            currentActivity.navigateToFragment(modalFragmentClass, null, null, "Log In");
                            return;
                        }

                        BaseActivity currentActivity = BaseActivity.currentActivity;

                        currentActivity.goToTab2(TabFragmentType.MobileTopUp);
                    }
                    break;
                    case Contacts:
                    {
                        BaseActivity currentActivity = BaseActivity.currentActivity;

                        currentActivity.switchTabAndBody(TabFragmentType.Call, BodyFragmentType.Contacts, null);
                    }
                    break;
                    case Dialpad:
                    {
                        BaseActivity currentActivity = BaseActivity.currentActivity;

                        currentActivity.switchTabAndBody(TabFragmentType.Call, BodyFragmentType.Dialer, null);
                    }
                    break;
                    case History:
                    {
                        BaseActivity currentActivity = BaseActivity.currentActivity;

                        currentActivity.switchTabAndBody(TabFragmentType.Call, BodyFragmentType.History, null);
                    }
                    break;
                    case Feedback:
                    {
                        Class modalFragmentClass = FeedbackFragment.class;
                        BaseActivity currentActivity = BaseActivity.currentActivity;
                        currentActivity.navigateToFragment(modalFragmentClass, null, null, "Feedback");
                    }
                    break;
                    case BuyCredit:
                    {
                        if(appPolicy.getUserState() != IUserAccount.UserState.LoggedOn)
                        {
                            Class modalFragmentClass = LoginDetailsFragment.class;
                            BaseActivity currentActivity = BaseActivity.currentActivity;
                            currentActivity.navigateToFragment(modalFragmentClass, null, null, "Log In");
                            return;
                        }

                        // Buy-credit refreshes the account policy under CLock inside a trace
                        // scope, and only when the buy_credit setting is on.
                        if (MobileApplication.instance.smsHandler.isEnabled(AppSettings.SettingKey.buy_credit))
                        {
                            CLock.getInstance().myLock();

                            TraceScope.begin();

                            try
                            {
                                appPolicy.refresh();
                            }
                            finally
                            {
                                TraceScope.end();
                                CLock.getInstance().myUnlock();
                            }
                        }
                    }
                    break;
                    case Url:
                    {
                        // A missing URL ends the handler; otherwise the page opens only when some
                        // app can handle ACTION_VIEW, else the open-website failure message shows.
                        Uri webpage = (sUrl == null) ? null : Uri.parse(sUrl);

                        if (webpage == null)
                            return;

                        Intent intent2 = new Intent(Intent.ACTION_VIEW, webpage);

                        if (BaseActivity.canResolveIntent(BaseActivity.currentActivity, intent2))
                        {
                            try
                            {
                                BaseActivity.currentActivity.startActivity(intent2);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                appPolicy.showMessage(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                            }
                        }
                        else
                        {
                            appPolicy.showMessage(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                        }
                    }
                    break;
                    case CallerId:
                    {
                        Class modalFragmentClass = CallerIdFragment.class;
                        BaseActivity currentActivity = BaseActivity.currentActivity;
                        currentActivity.navigateToFragment(modalFragmentClass, null, null, "CallerID");
                    }
                    break;
                    case Diagnose:
                    {
                        Class modalFragmentClass = DiagnoseFragment.class;
                        BaseActivity currentActivity = BaseActivity.currentActivity;
                        currentActivity.navigateToFragment(modalFragmentClass, null, null, "Diagnose");
                    }
                    break;
                    default:
                        Log2.logDebug("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + vieType + ")");
                        break;
                }
            }
        });
    }

    /**
     * Closes the call screen after a call ends, when CallActivity exists: visibility is awaited,
     * then on the UI thread the top back-stack fragment, or CallActivity's own fragment, is told
     * the call ended; with neither found and the app hidden, the call manager clears the
     * activities.
     */
    private void stopActiveCall(final String sourceFragmentName)
    {
        Log2.logTrace("CONTROL", "StopActiveCall");

        if (CallActivity.instance != null)
        {
            BaseActivity currentActivity;

            if (BaseActivity.currentActivity != null)
            {
                currentActivity = BaseActivity.currentActivity;
            }
            else
            {
                currentActivity = BaseActivity.lastActivity;
            }

            try
            {
                ForegroundCheckTask onShow = new ForegroundCheckTask();
                Boolean isShown = onShow.execute(currentActivity).get();

                final boolean visible = isShown;

                Log2.logTrace("CONTROL", "App is beeing shown");

                final BaseActivity owner = currentActivity;

                owner.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BaseFragment activeFragment = null;
                        Class activeFragmentClass = null;

                        if (visible)
                        {
                            owner.onCallFinished();

                            FragmentManager fm = CallActivity.instance.getSupportFragmentManager();

                            // The top back-stack entry's name is the tag used to find the fragment
                            // on screen.
                            if (fm.getBackStackEntryCount() > 0)
                            {
                                activeFragment = (BaseFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());

                                activeFragmentClass = (activeFragment == null) ? null : activeFragment.getClass();
                            }
                        }

                        // With another screen on top (the volume screen), the call's own fragment ends.
                        if (activeFragmentClass != ActiveCallFragment.class && activeFragmentClass != Phone2PhoneCallFragment.class)
                        {
                            if (CallActivity.instance.fragment != null)
                            {
                                activeFragment = CallActivity.instance.fragment;
                                activeFragmentClass = CallActivity.instance.fragment.getClass();
                            }
                        }

                        if (activeFragment != null)
                        {
                            if (activeFragmentClass == ActiveCallFragment.class)
                            {
                                ((ActiveCallFragment)activeFragment).onCallEnded();
                            }
                            else if (activeFragmentClass == Phone2PhoneCallFragment.class)
                            {
                                ((Phone2PhoneCallFragment)activeFragment).onCallEnded();
                            }
                        }
                        else
                        {
                            if (!visible)
                            {
                                Log2.logTrace("CONTROL", "App is not beeing shown, just stop the call");
                                CallManager.getInstance().clearActivities(owner);
                            }
                        }
                    }
                });
            }
            catch (Throwable ex)
            {
                Log2.logDebugWithError("MobileVoip", "", ex);
            }
        }
    }

    /**
     * Stores the app's first signature hash under "VerificationAppIdentity" in the settings store.
     */
    private void generateVerificationAppId()
    {
        AppSignatureHasher hasher = new AppSignatureHasher(context);
        ArrayList<String> signature = hasher.getAppSignatures();

        Log2.logTrace("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + signature.get(0));

        settingsStore.putString("VerificationAppIdentity", signature.get(0));
    }

    @Override
    public void IChargeInfoSuccess(int iSystemReference, long lChargeMicroCents, long lScheduledDurationSecs, int iDurationSecs) {

    }

    @Override
    public void IChargeInfoFailed(int iSystemReference) {

    }


}
