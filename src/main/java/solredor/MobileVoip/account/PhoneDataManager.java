/*
 * Central store for the app's phone-side data. It resolves the device call log into grouped
 * history entries, then looks up contact avatars for them one number at a time. It keeps SMS
 * conversations in step with an SMS store, and it builds filtered contact lists from the device
 * contacts provider and the VoIP contact source. Results arrive through listener callbacks and are
 * announced with broadcast intents, so getters often return null and start a load instead. Contact
 * loads run on a Timer thread through ThrottleScheduler, which collapses repeated requests per
 * group id. Callers must call initialize before start, and stop undoes start. It also reads SIM
 * and network operator codes to report roaming state and to decide whether a number is national.
 */
package solredor.MobileVoip.account;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Overview.StateRegister;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import solredor.MobileVoip.NonWidgets.ContactSource;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

import shared.MobileVoip.CallLogStore;
import shared.MobileVoip.ContactLookup;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileNetworkInfo;
import shared.MobileVoip.PhoneDataListener;
import shared.contacts.ContactEntry;

/**
 * Call-log and avatar state is guarded by callLogLock, and pending SMS by the smsStorage monitor.
 * The contact cache is published, and the scheduler started and stopped, under contactsLock.
 */
public class PhoneDataManager implements VoipContacts.ContactsListener, VoipContacts.LookupListener , CallLogModel, MobileNetworkInfo
{
    private PhoneDataListener listener;

    /**
     * Set by initialize and read by start, stop, updateDialingPrefix and getSimCountryId, so it
     * must be set before start runs.
     */
    private ConfigStorage settings;
    private Context context;
    /**
     * VoIP contact source; start registers this object as its listener and stop removes it, and
     * both VoIP load paths read its contact array.
     */
    private VoipContacts dataSource;

    /**
     * Raw resolved calls in the order CallLogStore delivered them; getHistoryCalls filters this
     * list for one contact.
     */
    private ArrayList<CallLogStore.Call> callLogEntries = new ArrayList<>();
    private ArrayList<SmsModels.SmsMessage> pendingSms = new ArrayList<>();
    /**
     * Grouped history built from the raw calls by onCallLogResolved, one entry per run of
     * consecutive calls with the same number; the avatar chain walks it by index.
     */
    private ArrayList<CallLogEntry> callHistory = new ArrayList<>();
    private ArrayList<SmsConversations.SmsConversation> smsThreads = new ArrayList<>();
    private ArrayList<SmsModels.SmsMessage> smsList = new ArrayList<>();

    /**
     * When set, matchesFilter looks for the filter in the dialable name instead of the display
     * name.
     */
    private boolean secondaryFilter = false;
    /**
     * Result of the last loadContacts2; null both before any load and when a load found no
     * contacts.
     */
    private ContactEntry[] contactCache = null;
    /**
     * View and filter the cache was built for, written together under contactsLock and compared
     * with the requested view and filter to decide whether to reload.
     */
    private FilterType loadedContactView;
    private FilterType currentContactView = FilterType.All;
    /**
     * Idle means no resolve is outstanding, Resolving means a CallLogStore.resolve request is in
     * flight, and Resolved means both call-log lists hold its result.
     */
    private ResolveState callLogState = ResolveState.Idle;
    private MobileApplication application = null;
    private ThrottleScheduler scheduler = new ThrottleScheduler();

    /**
     * Number whose lookup the avatar chain is waiting for; onAvatarResolved advances the chain
     * only when the resolved number equals it.
     */
    private String pendingAvatarNumber = null;
    /**
     * Most recent number passed to loadAvatar; a resolved lookup for it sends the AVATAR_LOADED
     * broadcast.
     */
    private String avatarNumber = "";
    private String lastFilter = null;
    private String loadedFilter = "";
    /**
     * Null until first computed; getDialingPrefix fills it lazily through updateDialingPrefix.
     */
    private String dialingPrefix = null;
    /**
     * Filter requested through setFilter; loadContacts2 copies it at the start of each load.
     */
    private String contactFilter = "";
    /**
     * Chooses the V2 scans, which match on name, dialable name and number, over the SQL-filtered
     * loads; set together with the filter by setFilter.
     */
    private Boolean simpleFilter = false;
    private ContactsObserver contactsObserver;
    private CallLogObserver callLogObserver;

    /**
     * Position of the avatar chain in callHistory; reset to -1 by loadFirstCallLogAvatar.
     */
    private int currentIndex;
    /**
     * Lookup results keyed by the requested number and guarded by callLogLock; entries are only
     * added or replaced, never removed.
     */
    private HashMap<String, VoipContacts.LookupResult> avatars = new HashMap<>();


    private final SmsModels smsStorage;
    private SmsConversations smsHistory;
    /**
     * Guards the call-log state, both call-log lists and the avatar fields. Java monitors are
     * reentrant, so onAvatarResolved can hold it while the chain calls loadAvatar.
     */
    private final Object callLogLock = new Object();
    private final Object smsLock = new Object();
    private Object smsFetchLock = new Object();
    /**
     * Pairs the scheduler's start and stop with the isStopped checks, and makes the cache, view
     * and filter change together.
     */
    private final Object contactsLock = new Object();

    /**
     * Screen that owns this manager; it decides whether the view is persisted and which broadcast
     * a contact load sends.
     */
    private ContactsSource source = ContactsSource.Unknown;

    /**
     * One shared Runnable posted under group CL, so load requests made within the throttle window
     * collapse into one loadContacts2 run on the timer thread.
     */
    private final Runnable contactsReloadTask = new Runnable() {
        @Override
        public void run() {
            loadContacts2();
        }
    };

    /**
     * Creates the SMS store with this object as its result callback and points the ContactSource
     * singleton at the context; settings, the VoIP source and the listener come later through
     * initialize.
     */
    public PhoneDataManager(Context context, MobileApplication mainControl ) {
        this.context = context;
        this.application = mainControl;

        smsStorage = new SmsModels(this.context, this);

        smsHistory = new SmsConversations(this.context);

        ContactSource.getInstance().setContext( context );

        // The state field starts Idle, so this non-forced reset leaves it unchanged here.
        initCallLogState(false);
    }

    /**
     * Only stores its collaborators; the account manager argument is not kept. It must run before
     * start, which reads settings, the VoIP source and the listener.
     */
    public void initialize(AppUserControlListener accountManager, ConfigStorage settings, VoipContacts dataSource, PhoneDataListener listener) {
        this.settings = settings;
        this.dataSource = dataSource;
        this.listener = listener;
    }

    public void start(ContactsSource source)
    {
        this.source = source;

        // Needs the settings from initialize; resolves the SIM country to the dialing prefix that
        // isNationalNumber compares against.
        updateDialingPrefix();
        // The timer is created before this object is registered as a VoIP listener, so an
        // onDataChanged arriving at once finds a running scheduler.
        synchronized (contactsLock) {
            scheduler.start();
            dataSource.addListener(this);
        }

        callLogObserver = new CallLogObserver(new Handler());
        contactsObserver = new ContactsObserver(new Handler());

        boolean enabled = true;

        // Without READ_CALL_LOG no observer is registered, so the call log is refreshed only on
        // explicit requests.
        if( context != null && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        }
        else {
            Log2.logDebug( "PERMISSION", "[" + getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CALL_LOG permission");
        }

        // A null context counts as missing permission here as well.
        if( context == null || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Log2.logDebug( "PERMISSION", "[" + getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
            enabled = false;
        }

        if( enabled )
        {
            ContactSource.getInstance().registerObserver(contactsObserver);
        }

        // Only the Contacts screen restores a saved view, defaulting to Favorites; a stored string
        // matching none of the four names leaves currentContactView as it was.
        if( source == ContactsSource.Contacts )
        {
            try {
                String filterViewString = this.settings.getString("contactsView", FilterType.Favorites.toString());
                if( filterViewString != null && filterViewString.compareTo("") != 0 ) {
                    if (filterViewString.compareTo(FilterType.All.toString()) == 0 ) {
                        currentContactView = FilterType.All;
                    } else if (filterViewString.compareTo(FilterType.Favorites.toString()) == 0 ) {
                        currentContactView = FilterType.Favorites;
                    } else if (filterViewString.compareTo(FilterType.Voip.toString()) == 0 ) {
                        currentContactView = FilterType.Voip;
                    } else if (filterViewString.compareTo(FilterType.Phone.toString()) == 0 ) {
                        currentContactView = FilterType.Phone;
                    }
                }
            } catch (Throwable tr) {
                Log2.logDebugWithError("mobilevoip", "", tr);
            }
        }else
        {
            // Every other source starts on the All view.
            currentContactView = FilterType.All;
        }

        // Called once the view is set up, so the listener can pull fresh data.
        listener.onPhoneDataChanged();
    }

    /**
     * Reverses start: unregisters both observers and stops the scheduler, so queued reload tasks
     * return early. It saves the Contacts view and detaches from the VoIP source.
     */
    public void stop()
    {
        if( callLogObserver != null ) {
            context.getContentResolver().unregisterContentObserver(callLogObserver);
        }
        if( contactsObserver != null )
        {
            context.getContentResolver().unregisterContentObserver(contactsObserver);
        }

        // Stopping the timer and removing the listener under contactsLock pairs with the isStopped
        // checks in onDataChanged and ContactsReloadTask.
        synchronized (contactsLock) {
            scheduler.stop();
            if( source == ContactsSource.Contacts ) {
                settings.putString("contactsView", currentContactView.toString());
            }
            dataSource.removeListener(this);
        }
    }

    /**
     * Starts a new resolve unless one is already in flight; the result comes back through
     * onCallLogResolved. A denied permission is only logged, and the request still goes to
     * CallLogStore.
     */
    public void refreshCallLog() {

        if(context != null) {
            if( ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
                Log2.logDebug( "PERMISSION", "[" + getClass().getName() + "] RefreshCallLog() -> We've not been granted the READ_CALL_LOG permission");
            }
        }

        synchronized (callLogLock) {
            // CLock brackets each TraceScope call throughout this class.
            CLock.getInstance().myLock();
            try {
                TraceScope.logFormat(this, "RefreshCallLog - mCallLogResolveState=%s", callLogState.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }

            // Idle and Resolved both start a resolve, passing 50 to CallLogStore, and move to
            // Resolving. While Resolving the call does nothing, so overlapping refreshes produce a
            // single request.
            switch (callLogState) {
                case Idle:
                    CallLogStore.instance.resolve(this, 50);
                    callLogState = ResolveState.Resolving;
                    break;
                case Resolved:
                    CallLogStore.instance.resolve(this, 50);
                    callLogState = ResolveState.Resolving;
                    break;
                default: // NOOP
                    break;
            }
        }
    }

    @Override
    public void updateLocalAccessCall() {
        LocalAccessCall activeLocalAccess2 = this.getRunningLocalAccessNumber2();
        if( activeLocalAccess2 != null )
        {
            String lnumber = activeLocalAccess2.getNumber();
            String lname = activeLocalAccess2.getName2();
            if( lnumber != null && !lnumber.isEmpty() )
            {
                Log2.logTrace("LOCALACCESS", "UpdateLocalAccessCall() -> insert entry to CallLog, number: " + lnumber + ", name: " + lname );
                CallLogStore.instance.insert(new Date(),  2, application.getAppVersion(), lnumber, lname, null, null);
            }
        }
    }

    /**
     * Looks in the current activity, falling back to the last one. Activity.getPreferences reads a
     * file private to that activity's class, so values stored under another activity are not seen.
     * Returns null when no activity is known, otherwise an object whose fields may be null or
     * empty.
     */
    public LocalAccessCall getRunningLocalAccessNumber2() {
        BaseActivity activity = BaseActivity.currentActivity;
        if( activity == null )
        {
            activity = BaseActivity.lastActivity;
        }
        Log2.logTrace("LOCALACCESS", "getRunningLocalAccessNumber() -> activity: " + activity );
        LocalAccessCall result = null;

        if( activity != null ) {
            SharedPreferences settings = activity.getPreferences(Activity.MODE_PRIVATE);
            if( settings != null )
            {
                // The stored number is consumed: it is cleared once read.
                result = new LocalAccessCall(settings.getString("ActiveLocalAccessNumber", null), settings.getString("ActiveLocalAccessName", null));
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("ActiveLocalAccessNumber", "");
                editor.putString("ActiveLocalAccessName", "");
                editor.commit();
            }
        }
        return result;
    }

    @Override
    public void initCallLogState(boolean force) {
        if( force )
        {
            Log2.logTrace("AppPhoneData", "[InitCallLogState] -> Force mCallLogResolveState to Idle." );
            callLogState = ResolveState.Idle;
            return;
        }
        if (callLogState == ResolveState.Resolving) {
            callLogState = ResolveState.Idle;
        }
    }

    /**
     * Returns null until a resolve has completed, starting one when Idle. The CALL_LOG_CHANGED
     * broadcast from onCallLogResolved marks when a retry returns data.
     */
    public ArrayList<CallLogEntry> getHistorySequenceCalls() {
        synchronized (callLogLock) {

            CLock.getInstance().myLock();

            try {
                TraceScope.logFormat( this, "GetHistorySequenceCalls - [%s] mCallLogResolveState=%s", source.name(), callLogState.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }

            switch(callLogState) {
                case Idle:
                    callLogState = ResolveState.Resolving;
                    CallLogStore.instance.resolve(this, 50);
                    return null;
                case Resolving:
                    return null;
                case Resolved:
                    // ArrayList.clone is shallow: the list is a copy, but its CallLogEntry objects
                    // are shared with callHistory, including the names the avatar chain fills in.
                    return (ArrayList<CallLogEntry>) callHistory.clone();
            }
        }

        return null;
    }

    /**
     * Follows the same null-until-resolved rule as getHistorySequenceCalls, but filters the raw
     * calls instead of the grouped list.
     */
    public ArrayList<CallLogStore.Call> getHistoryCalls(String number, String name) {

        if(context != null) {
            if( ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
                Log2.logDebug( "PERMISSION", "[" + getClass().getName() + "] GetHistoryCalls() -> We've not been granted the READ_CALL_LOG permission");
            }
        }

        synchronized (callLogLock) {

            CLock.getInstance().myLock();

            try {
                TraceScope.logFormat(this, "GetHistoryCalls - name=%s, mCallLogResolveState=%s", number, callLogState.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }

            switch(callLogState) {
                case Idle:
                    CallLogStore.instance.resolve(this, 50);
                    callLogState = ResolveState.Resolving;
                    return null;
                case Resolving:
                    return null;
                case Resolved:
                {
                    ArrayList<CallLogStore.Call> result = new ArrayList<CallLogStore.Call>();

                    // If a call's name equals the number argument, it matches only when its number
                    // equals the name argument. Otherwise it matches when its number equals the
                    // number argument, or when the number argument is Private and both its name
                    // and number are empty, -1 or -2, or when its number equals the name argument.
                    for (CallLogStore.Call entry : callLogEntries) {
                        if (entry.name != null && number != null && entry.name.compareTo(number) == 0) {
                            if (entry.number != null && name != null && entry.number.compareTo(name) == 0) {
                                result.add(entry);
                            }
                        } else if (entry.number != null && number != null && entry.number.compareTo(number) == 0) {
                            result.add(entry);
                        } else if (number != null && number.compareTo("Private") == 0 && ((entry.name == null || entry.name.length() == 0) || ((entry.name != null) && (entry.name.contentEquals("-1") || entry.name.contentEquals("-2")))) && ((entry.number == null || entry.number.length() == 0) || ((entry.number != null) && (entry.number.contentEquals("-1") || entry.number.contentEquals("-2")))) ) {
                            result.add(entry);
                        } else if (name != null && entry.number != null && entry.number.compareTo(name) == 0) {
                            result.add(entry);
                        }
                    }

                    return result;
                }
            }
        }

        return null;
    }

    @Override
    public void onCallLogResolved(CallLogStore.ResolveRequest req, CallLogStore.Call[] calls) {
        synchronized (callLogLock) {

            CLock.getInstance().myLock();

            try {
                TraceScope.logFormat(this, "(%s) CallLogResolved - calls.size=%d", source.name(), (calls != null) ? calls.length : 0);
            } finally {
                CLock.getInstance().myUnlock();
            }

            callLogEntries.clear();
            callHistory.clear();
            callLogState = ResolveState.Resolved;

            if( null != calls ) {
                String last_name = null;

                for (CallLogStore.Call e : calls) {
                    callLogEntries.add(e);

                    // The display name is the call's name when present, otherwise its number.
                    String name = e.number;
                    String number = e.number;
                    if (e.name != null && e.name.length() != 0) {
                        name = e.name;
                    } else {
                        name = e.number;
                    }

                    // An empty, -1 or -2 name becomes Private with an empty number, the same form
                    // getHistoryCalls matches for Private.
                    if (name.length() == 0 || (name.contentEquals("-1")) || (name.contentEquals("-2"))) {
                        name = "Private";
                        number = "";
                    }

                    // Consecutive calls with the same number are grouped into one entry.
                    if (last_name != null && last_name.compareTo(e.number) == 0) {
                        // Grouping compares the raw e.number, not the display values. Example:
                        // numbers A, A, B give two entries. The A entry's count is incremented
                        // once, its startDate becomes the second A call's date, and callTypes
                        // gains that call's type under the new count.
                        CallLogEntry callHistItem = callHistory.get(callHistory.size() - 1);
                        callHistItem.startDate = e.date;
                        callHistItem.count++;
                        callHistItem.callTypes.put(callHistItem.count, e.callType);
                    } else {
                        CallLogEntry callHistItem = new CallLogEntry(name, number, e.date, e.callType, e.duration);
                        callHistory.add(callHistItem);
                        last_name = e.number;
                    }
                }
            }
            // Runs while still holding callLogLock; the chain's first lookup is issued from here.
            loadFirstCallLogAvatar();
        }

        // Sent on every resolve, before the avatar chain has finished; the chain sends it again
        // once it reaches the end of the list.
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
        context.sendBroadcast(intent);
    }


    /**
     * Asks CallLogStore to delete the calls of number between from and to; nothing is returned,
     * and completion arrives in onCallLogDeleted.
     */
    public void queryCallLog(String number, Date from, Date to) {
        CallLogStore.instance.delete(this, number, from, to);
    }

    @Override
    public void onCallLogDeleted(CallLogStore.DeleteRequest event, int recordsDeleted) {
        CLock.getInstance().myLock();

        try {
            TraceScope.logFormat(this, "Deleted %d records from callog", recordsDeleted);
        } finally {
            CLock.getInstance().myUnlock();
        }

        initCallLogState(true);
        refreshCallLog();
    }

    /**
     * Starts a lookup and returns whatever is cached for the number right now, which may be null
     * or an older result; the new result arrives in onAvatarResolved.
     */
    public VoipContacts.LookupResult loadAvatar(String number) {
        // Numbers shorter than three characters are not looked up
        if(number != null && number.length() < 3) {
            return null;
        }

        // A null number passes the length check above and is looked up too; HashMap accepts the
        // null key.
        synchronized(callLogLock ) {
            avatarNumber = number;
            ContactLookup.instance.lookup(this, number);
            return avatars.get(number);
        }
    }

    /**
     * Reads the cache without starting a lookup.
     */
    public VoipContacts.LookupResult getCachedAvatar(String number) {
        synchronized (callLogLock) {
            return avatars.get(number);
        }
    }

    @Override
    public void onAvatarResolved(VoipContacts.LookupRequest req, VoipContacts.LookupResult[] avatars) {
        synchronized(callLogLock ) {
            if(avatars != null && avatars.length > 0 ) {
                this.avatars.put(req.getNumber(), avatars[0]);
            }

            if( req.getNumber() != null ) {
                if (req.getNumber().contentEquals(avatarNumber)) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.AVATAR_LOADED");
                    context.sendBroadcast(intent);
                }

                if (pendingAvatarNumber != null && req.getNumber().contentEquals(pendingAvatarNumber)) {
                    loadNextCallLogAvatar();
                }
            }
        }
    }

    /**
     * Starts the sequential avatar walk over callHistory; each step issues one lookup and waits
     * for onAvatarResolved before moving on.
     */
    private void loadFirstCallLogAvatar() {
        // Starts before the first entry, so the first entry with a number long enough for a
        // lookup is taken, as for every later step.
        currentIndex = -1;
        loadNextCallLogAvatar();
    }

    /**
     * Moves to the next entry whose number has at least three characters and requests its lookup.
     * Example: numbers 12, 4567, 89 look up only 4567. After it resolves, the walk skips 89 and
     * runs off the end.
     */
    private void loadNextCallLogAvatar() {
        currentIndex++;

        // Skip empty or short numbers
        while(currentIndex < callHistory.size()) {
            CallLogEntry entry = callHistory.get(currentIndex);
            pendingAvatarNumber = entry.contactNumber;
            if(pendingAvatarNumber != null && pendingAvatarNumber.length() >= 3) {
                loadAvatar(pendingAvatarNumber);
                break;
            }
            currentIndex++;
        }

        // Reached only when the loop passed the last entry without issuing a lookup, which
        // includes an empty history.
        if(currentIndex == callHistory.size()) {
            // All lookups done; copy the resolved names into the entries.
            for(CallLogEntry entry : callHistory) {
                // Entries without a cached result keep the name they were built with.
                VoipContacts.LookupResult avatar = getCachedAvatar(entry.contactNumber);
                if(avatar != null) {
                    entry.contactName = avatar.name;
                }
            }
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
            context.sendBroadcast(intent);
        }

    }

    public SmsModels getSmsStorage2() {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] getSmsStorage()");

        return smsStorage;
    }

    @Override
    public void insertSms2(SmsModels.SmsMessage sms) {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] insertSms() -> sms: " + sms.toString());
        smsStorage.insertSms(sms, sms);
    }

    @Override
    public void onSmsInserted(Object req, boolean result, long rowid) {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageInsertSmsResult() -> success: " + result );
        // Held on the smsStorage monitor, the same one updateSms uses for pendingSms.
        synchronized(smsStorage) {

            SmsModels.SmsMessage reqSms = (SmsModels.SmsMessage)req;
            // A message whose update was requested before it had a row id waits in pendingSms;
            // taking it out here lets the deferred update be replayed below.
            boolean isPendingSms = pendingSms.remove(reqSms);
            if( result ) {
                // Success. Update passed sms id.
                reqSms.id = (int) rowid;

                refreshSmsHistory();
                onSmsDeletedIgnored(reqSms.number);
            }
            // After a failed insert the id is unchanged, so a still-negative id sends the message
            // back into pendingSms.
            if(isPendingSms ) {
                // Must update/confirm sms state.
                updateSms( reqSms );
            }
        }
    }

    /**
     * Merges the conversations for the given numbers into one list ordered by message date,
     * keeping messages at or after lastDate2 when it is set. Returns null for a null or empty
     * number list or when no conversation is found, and an empty list when every message is older.
     * Example: dates 1, 3, 3, 5 with lastDate2 at 3 give both date-3 messages in the order met,
     * then the date-5 one.
     */
    public ArrayList<SmsModels.SmsMessage> getSmsHistory2(Date lastDate2, ArrayList<shared.MobileVoip.PhoneNumber> bnrList) {

        ArrayList<SmsModels.SmsMessage> resultList = null;

        if( bnrList != null && bnrList.size() != 0 ) {
            Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] getSmsHistory() -> using date: " + ((lastDate2 != null) ? lastDate2.toString() : "?") + ", nr(s): " + bnrList.size() + " -> getSmsConversation()");

            ArrayList<SmsConversations.SmsConversation> result = getSmsConversation2(bnrList);
            SortedMap<Date, ArrayList<SmsModels.SmsMessage>> smsMap = new TreeMap<>();

            if( result != null && result.size() > 0) {
                //Group all messages by date for sorted iteration.
                for (SmsConversations.SmsConversation smsConversation : result) {
                    ArrayList<SmsModels.SmsMessage> messages = smsConversation.getMessages();
                    for (SmsModels.SmsMessage message : messages) {
                        ArrayList<SmsModels.SmsMessage> list = smsMap.get(message.date);
                        if (list == null) {
                            list = new ArrayList<>();
                            smsMap.put(message.date, list);
                        }
                        list.add(message);
                    }
                }

                resultList = new ArrayList<>();
                Collection<ArrayList<SmsModels.SmsMessage>> smsLists;
                if( lastDate2 == null ) {
                    smsLists = smsMap.values();
                }
                else {
                    // tailMap includes the key equal to lastDate2.
                    smsLists = smsMap.tailMap(lastDate2).values();
                }

                for (ArrayList<SmsModels.SmsMessage> list : smsLists) {
                    for (SmsModels.SmsMessage message : list) {
                        resultList.add(message);
                    }
                }
            }
        }
        return resultList;
    }

    public void deleteSms2(shared.MobileVoip.PhoneNumber bnr) {

        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] deleteSms() -> bnr: " + bnr.getNumber());

        // The request tag is the number itself, which onSmsDeleted casts back.
        smsStorage.deleteSms(bnr, bnr);
    }

    public void deleteSmsById(shared.MobileVoip.PhoneNumber bnr, long id) {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] deleteSms() -> bnr: " + bnr.getNumber());

        smsStorage.deleteSmsById(bnr, id);
    }

    @Override
    public void updateSms(SmsModels.SmsMessage sms) {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] updateSmsResult() -> sms id: " + sms.id );
        synchronized (smsStorage) {
            if (sms.id < 0) {
                pendingSms.add(sms);
            } else {
                smsStorage.updateSms(sms, sms, new SmsModels.Field[]{ SmsModels.Field.result });
            }
        }
    }

    @Override
    public void onSmsUpdated(Object req, boolean result) {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageUpdateSmsResult() -> success: " + result );

        if( result ) {
            refreshSmsHistory();
            SmsModels.SmsMessage reqSms = (SmsModels.SmsMessage)req;
            if (reqSms != null && !reqSms.number.isEmpty()) {
                onSmsDeletedIgnored(reqSms.number);
            }
        }
    }

    @Override
    public void onSmsDeleted(Object req, int count) {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageDeleteSmsResult() -> deleted: " + count );

        if( count > 0 ) {
            refreshSmsHistory();
            onSmsDeletedIgnored((shared.MobileVoip.PhoneNumber)req);
        } else {
            application.userAccountHandler.showMessage(context.getResources().getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    public void refreshSmsHistory() {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshSmsHistory()");

        // The callback replaces smsThreads and sends both SMS_LOADED and SMSBNR_LOADED.
        smsHistory.refresh(null, new SmsConversations.Callback() {
            @Override
            public void onResolved(Object req, boolean result, ArrayList<SmsConversations.SmsConversation> conversations) {

                Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshSmsHistory() -> result: " + result + ", sendBroadcast: <BROADCASTID_SMS_LOADED / BROADCASTID_SMSBNR_LOADED>, received: " + conversations.size() + " messages" );

                smsThreads = conversations;
                Intent intentSmsLoaded = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                Intent intentSmsBnrLoaded = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
                context.sendBroadcast(intentSmsLoaded);
                context.sendBroadcast(intentSmsBnrLoaded);
            }
        });
    }

    /**
     * Returns the live list reference; callbacks replace it with a new list rather than changing
     * it.
     */
    public ArrayList<SmsConversations.SmsConversation> getSmsThreads() {
        return smsThreads;
    }



    @Override
    public void onSmsFetched(Object req, ArrayList<SmsModels.SmsMessage> list) {

        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageFetchSmsResult() -> sendBroadcast: <BROADCASTID_SMS_LOADED>");

        synchronized(smsFetchLock ) {
        }

        smsList = list;
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED" );
        context.sendBroadcast(intent);
    }

    public ArrayList<SmsConversations.SmsConversation> getSmsConversations2() {
        Log2.logInfo("APPPHONEDATACTRL", "[" + getClass().getName() + "] getSmsConversations() -> call mSmsThreads.GetConversations (1)");

        // Returns what SmsConversations has at hand now; when its callback runs, it replaces
        // smsThreads and sends SMS_LOADED.
        ArrayList<SmsConversations.SmsConversation> result = smsHistory.getConversations(null, new SmsConversations.Callback() {
            @Override
            public void onResolved(Object req, boolean result, ArrayList<SmsConversations.SmsConversation> conversations) {
                Log2.logInfo("APPPHONEDATACTRL", "[" + getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMS_LOADED]");

                smsThreads = conversations;
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");

                context.sendBroadcast(intent);
            }
        });

        return result;
    }

    public ArrayList<SmsConversations.SmsConversation> getSmsConversation2(ArrayList<shared.MobileVoip.PhoneNumber> bnrList) {
        Log2.logInfo("APPPHONEDATACTRL", "[" + getClass().getName() + "] getSmsConversation() -> call mSmsThreads.GetConversations (3)");

        // The callback sends SMSBNR_LOADED, and an empty or null result is returned as null.
        ArrayList<SmsConversations.SmsConversation> result = smsHistory.getConversationsFor(null, new SmsConversations.Callback() {
            @Override
            public void onResolved(Object req, boolean result, ArrayList<SmsConversations.SmsConversation> conversations) {
                Log2.logInfo("APPPHONEDATACTRL", "[" + getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMSBNR_LOADED]");

                smsThreads = conversations;
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");

                context.sendBroadcast(intent);
            }
        }, bnrList);

        if( result != null && result.size() > 0 ) {
            return result;
        }
        else {
            return null;
        }
    }

    /**
     * Switches the view and asks cacheContacts2 to load unless the cache already matches; the new
     * contacts arrive through a broadcast from loadContacts2.
     */
    public void setContactView2(FilterType contactView) {

        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] setContactView() -> mCurrentContactView: " + currentContactView.toString() + ", contactView: " + contactView.toString() );

        if( contactView != currentContactView ) {
            currentContactView = contactView;
        }
        cacheContacts2(contactView);
    }

    public FilterType getContactView() {
        return currentContactView;
    }

    public ContactEntry[] getContacts2() {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] getContacts() -> mCurrentContactView: " + currentContactView + ", mLoadedContactView: " + loadedContactView );

        // Returns null and schedules a load only when the loaded view differs and either nothing
        // is cached or the filter changed. In every other case the cache is returned as it is,
        // even if null or built for another filter. Both filter checks compare String references,
        // not contents.
        if (loadedContactView != currentContactView && (contactCache == null || loadedFilter != contactFilter)) {

            CLock.getInstance().myLock();

            try {
                TraceScope.logFormat(this, "AppPhoneDataControl - getContacts()");
            } finally {
                CLock.getInstance().myUnlock();
            }

            scheduleContactLoad();

            return null;
        }

        return contactCache;
    }

    /**
     * True once a load found at least one contact; a load with no results clears it again.
     */
    public boolean hasContacts() {
        return contactCache != null;
    }

    public ContactEntry[] getForcedContacts2() {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] getForcedContacts() -> mCurrentContactView: " + currentContactView + ", mLoadedContactView: " + loadedContactView );
        // Ignores the view: a non-null cache built for the same filter reference is returned;
        // otherwise a load is scheduled and null returned.
        if (contactCache != null && loadedFilter == contactFilter) {
            return contactCache;
        }

        CLock.getInstance().myLock();

        try {
            TraceScope.logFormat(this, "AppPhoneDataControl - getForcedContacts()");
        } finally {
            CLock.getInstance().myUnlock();
        }

        scheduleContactLoad();

        return null;
    }

    public void findContacts2() {
        Log2.logInfo("APPPHONECONTROL", "[" + getClass().getName() + "] findContacts() -> mCurrentContactView: " + currentContactView + ", mLoadedContactView: " + loadedContactView );
        // Schedules a load only when the filter reference changed since the last load; the result
        // arrives by broadcast.
        if (loadedFilter != contactFilter ) {

            CLock.getInstance().myLock();

            try {
                TraceScope.logFormat(this, "AppPhoneDataControl - findContacts()");
            } finally {
                CLock.getInstance().myUnlock();
            }

            scheduleContactLoad();
        }
    }

    public void loadPhoneContacts2( ArrayList<ContactEntry> contacts, String filter, boolean onlyFavorites ) {
        // simpleFilter switches to the V2 scan, which ignores onlyFavorites.
        if( simpleFilter ) {
            loadPhoneContactsV22(contacts, filter);
        }
        else {
            loadPhoneContactsFiltered(contacts, filter, onlyFavorites, null, null);
        }
    }

    public void loadPhoneContactsByIds( ArrayList<ContactEntry> contacts, String filter, boolean onlyFavorites, String[] ids ) {
        // The V2 path ignores the ids as well.
        if( simpleFilter ) {
            loadPhoneContactsV22(contacts, filter);
        }
        else {
            loadPhoneContactsFiltered(contacts, filter, onlyFavorites, ids, null);
        }
    }

    /**
     * Queries the ContactSource provider with a selection built from the arguments, then merges
     * rows into contacts. Values go in as bind arguments in placeholder order: name filter, number
     * filter, then ids. Example: filter an, onlyFavorites and ids 7 and 9 add name like ?, starred
     * = 1 and id in (?, ?) with arguments %an%, 7, 9, besides the fixed non-empty name and number
     * checks.
     */
    public void loadPhoneContactsFiltered( ArrayList<ContactEntry> contacts, String filter, boolean onlyFavorites, String[] ids, String numbers ) {

        CLock.getInstance().myLock();
        try {
            TraceScope.logFormat(this, "loadPhoneContacts > filter=%s, onlyFavorites=%s, ids=%s", filter, onlyFavorites, ids);
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Runtime permissions are checked only from API 23 on; a denial returns without adding
        // anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                Log2.logDebug("PERMISSION", "[" + getClass().getName() + " - " + source.toString() + "] loadPhoneContacts() -> We've not been granted the READ_CONTACTS permission");
                return;
            }
        }

        Cursor cursor = null;

        try {

            ContactSource contactSource = ContactSource.getInstance();

            // Sorting by name, then number, keeps rows with equal names, and equal numbers within
            // them, adjacent, which the merge below relies on.
            String sortColumn = contactSource.getNameColumn() + "," + contactSource.getNumberColumn() + " ASC";

            ArrayList<String> selectionArgs = new ArrayList<>();
            String tmpSelection = contactSource.getNameColumn() + " != '' and ";
            if (filter != null && filter.compareTo("") != 0) {
                tmpSelection += contactSource.getNameColumn() + " like ?  and ";
                selectionArgs.add("%" + filter + "%");
            }

            if (onlyFavorites) {
                tmpSelection += contactSource.getStarredColumn() + " = 1 and ";
            }

            if(numbers != null && !numbers.contentEquals("")) {
                tmpSelection += contactSource.getNumberColumn() + " like ? and ";
                selectionArgs.add("%" + numbers + "%");
            }

            tmpSelection += contactSource.getNumberColumn() + " != '' ";

            if (ids != null) {
                String idString = " and " + contactSource.getContactIdColumn() + " in (";

                boolean first = true;
                for (String id : ids) {
                    if (first) {
                        idString += "";
                    } else {
                        idString += ", ";
                    }
                    idString += "?";
                    selectionArgs.add(id);
                    first = false;
                }
                idString += ")";
                tmpSelection += idString;
            }

            final String selection = tmpSelection;

            final String[] projection = new String[]
                    {
                            contactSource.getContactIdColumn(),
                            contactSource.getNameColumn(),
                            contactSource.getNumberColumn(),
                            contactSource.getTypeColumn(),
                            contactSource.getExtraColumn()
                    };

            // With a null context no query runs and the list is left unchanged.
            if( context != null ) {
                cursor = context.getContentResolver().query(contactSource.getContentUri(), projection, selection, selectionArgs.toArray(new String[0]), sortColumn);
            }

            if (cursor != null && cursor.getCount() > 0) {

                ContactEntry currentContact = null;
                String lastName = null;
                String lastNumber = null;
                String name;
                String contactId;
                String number;
                String labelString;

                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndex(contactSource.getNameColumn()));
                    contactId = cursor.getString(cursor.getColumnIndex(contactSource.getContactIdColumn()));

                    labelString = getContactLabel(cursor);

                    // Rows are grouped into one contact either by id or by name.
                    String currentCompare;
                    if( contactSource.groupsById() ) {
                        currentCompare = contactId;
                    }
                    else {
                        currentCompare = name;
                    }

                    // A new key closes the previous contact and opens the next one; only
                    // consecutive rows merge, so a key seen again later starts a second entry.
                    if (lastName == null || currentCompare.compareTo(lastName) != 0) {
                        if (currentContact != null) {
                            currentContact.setType(ContactEntry.ContactType.Phone);
                            addContact(contacts, currentContact);
                        }

                        lastNumber = null;
                        lastName = currentCompare;
                        currentContact = new ContactEntry();
                        currentContact.setName(name);
                        currentContact.setContactId(contactId);
                        // Favorite comes from the query argument, not the row; with onlyFavorites
                        // the selection already limits rows to starred ones.
                        currentContact.setFavorite(onlyFavorites);
                    }
                    number = cursor.getString(cursor.getColumnIndex(contactSource.getNumberColumn()));
                    // Only a change from the previous number is added, so consecutive duplicates
                    // collapse. The national flag is overwritten per number, so it ends as that of
                    // the contact's last added number.
                    if (lastNumber == null || lastNumber.compareTo(number) != 0) {
                        if (currentContact != null) {
                            currentContact.setNational(isNationalNumber(number));
                            currentContact.addNumber(number, labelString);
                        }
                        lastNumber = number;
                    }
                }

                // Not forget to add the last item
                if (currentContact != null) {
                    currentContact.setType(ContactEntry.ContactType.Phone);
                    addContact(contacts, currentContact);
                }
            }
        } catch (Throwable tr) {

            CLock.getInstance().myLock();

            try {
                TraceScope.logFormat( this, "%s", tr);
            } finally {
                CLock.getInstance().myUnlock();
            }

            Log2.logDebugWithError("MobileVoip", "", tr);
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
    }

    /**
     * Scans every row of the provider and keeps one single-number ContactEntry per matching row,
     * without merging rows into contacts. A null or empty filter runs no query and adds nothing.
     */
    private void loadPhoneContactsV22( ArrayList<ContactEntry> contacts, String filter ) {

        CLock.getInstance().myLock();

        try {
            TraceScope.logFormat(this, "loadPhoneContactsV2 -> filter=%s ", filter);
        } finally {
            CLock.getInstance().myUnlock();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                Log2.logDebug("PERMISSION", "[" + getClass().getName() + " - " + source.toString() + "] loadPhoneContactsV2() -> We've not been granted the READ_CONTACTS permission");
                return;
            }
        }

        Cursor cursor = null;

        ContactSource contactSource = ContactSource.getInstance();

        String sortColumn = contactSource.getNameColumn() + "," + contactSource.getNumberColumn() + " ASC";

        final String[] projection = new String[]
                {
                        contactSource.getContactIdColumn(),
                        contactSource.getNameColumn(),
                        contactSource.getNumberColumn(),
                        contactSource.getTypeColumn()
                };

        String name;
        String number;
        String contactId;
        String labelString;

        String dialablePrefix;

        // ContactEntry.toDialable turns the filter into the form compared with each number's
        // dialable value below.
        dialablePrefix = ContactEntry.toDialable( filter, true );

        try {
            if( filter != null && !filter.isEmpty() ) {
                if (context != null) {
                    cursor = context.getContentResolver().query(contactSource.getContentUri(), projection, null, null, sortColumn);
                }
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        name = cursor.getString(cursor.getColumnIndex(contactSource.getNameColumn()));
                        contactId = cursor.getString(cursor.getColumnIndex(contactSource.getContactIdColumn()));
                        labelString = getContactLabel(cursor);
                        number = cursor.getString(cursor.getColumnIndex(contactSource.getNumberColumn()));
                        ContactEntry currentContact = new ContactEntry();
                        currentContact.setName(name);
                        // Keypad letters become digits and everything else is dropped, e.g. Ann
                        // becomes 266, so matchesFilter can compare a digit filter against it when
                        // secondaryFilter is set.
                        String dialableName = PhoneNumberUtils.convertKeypadLettersToDigits(name);
                        if( dialableName != null && !dialableName.isEmpty() ) {
                            dialableName = dialableName.replaceAll("[^0-9]", "");
                            currentContact.setDialableName(dialableName);
                        }
                        currentContact.setContactId(contactId);
                        currentContact.setNational(isNationalNumber(number));
                        ContactEntry.ContactNumber contactNumber = currentContact.addNumber(number, labelString);

                        // A row matches when matchesFilter accepts it, when its number without
                        // spaces contains the filter, or when its dialable number contains the
                        // dialable prefix.
                        if(matchesFilter(currentContact.getName(), currentContact.getDialableName(), filter) || contactNumber.number.replaceAll(" ", "").contains(filter) ||
                                        (!contactNumber.dialableNumber.isEmpty() && contactNumber.dialableNumber.contains(dialablePrefix))) {
                            currentContact.setType(ContactEntry.ContactType.Phone);
                            addContact(contacts, currentContact);
                        }
                    }
                }
            }
        }
        catch( Throwable tr ) {

            CLock.getInstance().myLock();

            try {
                TraceScope.logFormat(this, "%s", tr);
            } finally {
                CLock.getInstance().myUnlock();
            }

            Log2.logDebugWithError("MobileVoip", "", tr);
        }
        finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
    }

    /**
     * Defaults to the unspecified label. For a main type with the extra column in the projection,
     * the stored label is used; otherwise ContactSource maps the type. The V2 projection lacks the
     * extra column, so getColumnIndex gives -1 and main types use the mapped label. Any exception
     * keeps the default.
     */
    private String getContactLabel(Cursor cursor) {
        String labelString = context.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);

        try {
            ContactSource contactSource = ContactSource.getInstance();
            int typeIdx = cursor.getColumnIndex(contactSource.getTypeColumn());
            int labelIdx = cursor.getColumnIndex(contactSource.getExtraColumn());
            int type = cursor.getInt(typeIdx);


            if( contactSource.isMainType(type) && labelIdx >= 0 ) {
                labelString = cursor.getString(labelIdx);
            }
            else {
                labelString = contactSource.getLabel(type, context);
            }
        }
        catch( Throwable tr ) {

            CLock.getInstance().myLock();

            try {
                TraceScope.logFormat( this, "%s", tr);
            } finally {
                CLock.getInstance().myUnlock();
            }

            Log2.logDebugWithError("MobileVoip", "", tr);
        }

        return labelString;
    }

    void loadVoipContacts(ArrayList<ContactEntry> contacts, String filter, boolean onlyFavorites ) {
        // Same simpleFilter switch as for phone contacts.
        if (simpleFilter) {
            loadVoipContactsV2(contacts, filter);
        } else {
            loadVoipContactsFiltered(contacts, filter, onlyFavorites, null);
        }
    }

    private void loadVoipContactsFiltered(ArrayList<ContactEntry> contacts, String filter, boolean onlyFavorites, String numbers ) {
        // VoIP contacts are not loaded as favorites, so a favorites request adds nothing.
        // Otherwise a contact is kept when the filter is empty or appears, ignoring case, in its
        // first, last or middle name.
        if( onlyFavorites ) {
            return;
        }

        VoipContacts.Contact contResult[] = null;

        CLock.getInstance().myLock();
        try {
            contResult = dataSource.getContacts();
        } finally {
            CLock.getInstance().myUnlock();
        }

        String upperFilter = null;
        boolean found = true;

        if (filter != null) {
            upperFilter = filter.toUpperCase();
        }

        for (VoipContacts.Contact entry2 : contResult) {

            if (filter == null || filter.compareTo("") == 0 ||
                            (entry2.firstName.toUpperCase().contains(upperFilter)) ||
                            (entry2.lastName.toUpperCase().contains(upperFilter)) ||
                            (entry2.middleName.toUpperCase().contains(upperFilter))) {

                found = true;

                // With a numbers filter the contact is kept only if one of its numbers contains
                // it, and then only those numbers are copied.
                if(numbers != null && !numbers.contentEquals("") ) {
                    found = false;
                    for(VoipContacts.Contact.Number currEntry : entry2.numbers) {
                        if( currEntry.number.contains(numbers)) {
                            found = true;
                        }
                    }
                }

                if( found ) {
                    ContactEntry newContact = new ContactEntry();
                    // The middle name goes between first and last name only when it is non-empty.
                    if (entry2.middleName != null && entry2.middleName.compareTo("") != 0) {
                        newContact.setName(entry2.firstName + " " + entry2.middleName + " " + entry2.lastName);
                    } else {
                        newContact.setName(entry2.firstName + " " + entry2.lastName);
                    }

                    for (VoipContacts.Contact.Number currEntry : entry2.numbers) {
                        if (numbers == null || numbers.contentEquals("") || currEntry.number.contains(numbers)) {
                            newContact.addNumber(currEntry.number, currEntry.type.name());
                        }
                    }
                    newContact.setType(ContactEntry.ContactType.Voip);
                    addContact(contacts, newContact);
                }
            }
        }
    }

    /**
     * Produces one ContactEntry per matching number, not per contact, so a contact with two
     * matching numbers appears twice. A null or empty filter skips every contact.
     */
    private void loadVoipContactsV2(ArrayList<ContactEntry> contacts, String filter) {

        String tmpNumber;

        VoipContacts.Contact contResult[] = null;

        CLock.getInstance().myLock();
        try {
            contResult = dataSource.getContacts();
        } finally {
            CLock.getInstance().myUnlock();
        }

        String dialablePrefix = ContactEntry.toDialable( filter, true );
        for (VoipContacts.Contact entry2 : contResult) {

            if (filter == null || filter.contentEquals("") ) {
                continue;
            }

            for (VoipContacts.Contact.Number currEntry : entry2.numbers) {
                String dialableName = ContactEntry.toDialableNumber( currEntry.number );
                // Same three-way match as the phone V2 scan, applied to each number.
                if(matchesFilter(entry2.getDisplayName(), entry2.getDialableName(), filter) || currEntry.number.replaceAll(" ", "").contains(filter) ||
                                (!dialableName.isEmpty() && dialableName.contains(dialablePrefix))) {
                    tmpNumber = currEntry.number.replaceAll(" ", "");
                    ContactEntry newContact = new ContactEntry();
                    newContact.setName(entry2.getDisplayName());
                    newContact.setDialableName(entry2.getDialableName());
                    newContact.addNumber(currEntry.number, currEntry.type.name());

                    newContact.setType(ContactEntry.ContactType.Voip);
                    addContact(contacts, newContact);
                }
            }
        }
    }

    private void addContact(ArrayList<ContactEntry> contacts, ContactEntry entry) {
        contacts.add(entry);
    }

    /**
     * In secondary mode an empty filter matches nothing and the filter is sought in the second
     * argument. Otherwise an empty filter matches everything and the display name is searched.
     * Both compare in upper case, so filter an matches Diana.
     */
    private boolean matchesFilter(String name, String surname, String filter) {

        boolean result;

        if( secondaryFilter ) {
            result = filter != null && !filter.isEmpty() && surname.toUpperCase().contains(filter.toUpperCase());
        }
        else {
            result = filter == null || filter.isEmpty() || name.toUpperCase().contains(filter.toUpperCase());
        }
        return  result;
    }

    public void setSecondaryFilter( boolean enable ) {
        secondaryFilter = enable;
    }

    /**
     * Runs on the scheduler's timer thread. It copies the view and filter first, so changes made
     * during the load go into the next one. It builds the list without a lock, then publishes the
     * cache, view and filter together under contactsLock and broadcasts.
     */
    private void loadContacts2() {
        FilterType loadView = currentContactView;
        String filter = contactFilter;

        Log2.logInfo("APPPHONEDATACTRL", "[" + getClass().getName() + " - " + source.toString() + "] loadContacts() -> loadView: " + loadView.toString() + " filter: " + filter );


        ArrayList<ContactEntry> contacts = new ArrayList<>();

        switch (loadView) {
            case Favorites:
                loadPhoneContacts2(contacts, filter, true);
                loadVoipContacts(contacts, filter, true);
                break;

            case Phone:
                loadPhoneContacts2(contacts, filter, false);
                break;

            case Voip:
                loadVoipContacts(contacts, filter, false);
                break;

            case All:
                // With an empty filter the All view lists favorites first and then every contact,
                // so in the SQL path starred phone contacts appear twice.
                if (filter != null && filter.isEmpty()) {
                    loadPhoneContacts2(contacts, filter, true);
                    loadVoipContacts(contacts, filter, true);
                }
                loadPhoneContacts2(contacts, filter, false);
                loadVoipContacts(contacts, filter, false);
                break;
        }

        synchronized (contactsLock) {
            // An empty result is stored as null, which getContacts2 and hasContacts treat as
            // nothing cached.
            if (contacts.size() > 0) {
                contactCache = new ContactEntry[contacts.size()];
                contacts.toArray(contactCache);
            } else {
                contactCache = null;
            }

            loadedContactView = loadView;
            loadedFilter = filter;
        }

        // The broadcast depends on the owning screen; an Unknown source sends none.
        switch( source ) {
            case Contacts:
                if( filter != null && !filter.isEmpty() ) {
                    broadcastContactsChanged2("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", loadView);
                }
                else {
                    broadcastContactsChanged2("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", loadView);
                }
                break;
            case Messages:
                broadcastContactsChanged2("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", loadView);
                break;
            case Dialer:
                broadcastContactsChanged2("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED", loadView);
                break;
        }
    }

    /**
     * Works apart from ContactSource and the cache. It reads every contact from ContactsContract
     * sorted by display name ignoring case, and runs one more query per contact for its phone
     * numbers. It returns an empty list without permission; on an exception it returns what was
     * collected so far and reports the message through trackEvent.
     */
    public ArrayList<ContactEntry> loadContactsHeadless2() {
        ArrayList<ContactEntry> contacts = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                Log2.logDebug("PERMISSION", "[" + getClass().getName() + "] loadContactsHeadless() -> We've not been granted the READ_CONTACTS permission");
                return contacts;
            }
        }

        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // Only the first phone number of each contact is taken.
                        String number = "";
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        if (pCur != null) {
                            if (pCur.moveToFirst()) {
                                number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // A contact without a number still gets an entry, with an empty
                                // number.
                                if (number == null) {
                                    number = "";
                                }
                            }
                            pCur.close();
                        }

                        ContactEntry entry = new ContactEntry();
                        entry.setName(name);
                        entry.addNumber(number, "");

                        contacts.add(entry);
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        } catch (Exception e) {
            if (MobileVoipApplication.instance != null) {
                MobileVoipApplication.instance.getServiceManager().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_Contacts),
                                context.getResources().getString(R.string.AnalyticsEventAction_LoadContactsHeadless), e.getMessage(), 1L);
            }
        }

        return contacts;
    }

    private void cacheContacts2( FilterType reloadView ) {
        // Skips the load when the cache is non-null and was built for reloadView and the same
        // filter reference; the check and the post both happen under contactsLock.
        synchronized (contactsLock) {
            if (contactCache != null && reloadView == loadedContactView && loadedFilter == contactFilter) {
                return;
            }

            CLock.getInstance().myLock();

            try {
                TraceScope.logFormat(this, "AppPhoneDataControl - cacheContacts()");
            } finally {
                CLock.getInstance().myUnlock();
            }

            scheduleContactLoad();
        }
    }

    private void scheduleContactLoad() {
        // Group CL with a 5 ms delay: posts in quick succession replace each other, and a post
        // made while a load is running is dropped.
        scheduler.post("CL", contactsReloadTask, 5);
    }

    private void broadcastContactsChanged2(String broadCastEvent, FilterType eSelectedFilter) {
        Intent intent = new Intent(broadCastEvent);
        // Carries the loaded view in the SelectedFilterView extra.
        intent.putExtra("SelectedFilterView", eSelectedFilter);

        Log2.logInfo("APPPHONEDATACTRL", "[" + getClass().getName() + " - " + source.toString() + "] broadcastContactsChanged() -> broadCastEvent: <" + broadCastEvent + "> eSelectedFilter: " + eSelectedFilter);

        context.sendBroadcast(intent);
    }

    public Bitmap getContactPhoto( String id )
    {
        return ContactSource.getInstance().getBitmap( id );
    }

    @Override
    public void onDataChanged(VoipContacts dataSource) {
        synchronized (contactsLock) {
            if (scheduler.isStopped()) {
                return;
            }
        }

        scheduleVoipReload();
    }

    private void scheduleVoipReload() {
        ContactsReloadTask task = new ContactsReloadTask(FilterType.Voip);
        scheduler.post("TVCU", task, 2000);
    }

    private void schedulePhoneReload() {
        // Device contact changes reload as the All filter under group TPCU with the same 2000 ms
        // delay.
        ContactsReloadTask task = new ContactsReloadTask(FilterType.All);
        scheduler.post("TPCU", task, 2000);
    }

    /**
     * Registered in start through ContactSource, and only when READ_CONTACTS is granted.
     */
    private class ContactsObserver extends ContentObserver {

        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            schedulePhoneReload();
        }
    }

    /**
     * Runs on the timer thread after the throttle delay. It clears the cache and schedules a fresh
     * load only when the current view is All or equals its filter. So a VoIP change reloads the
     * All and Voip views, and a device contact change reloads only the All view.
     */
    private class ContactsReloadTask implements Runnable {

        private FilterType filter;

        public ContactsReloadTask(FilterType filter) {
            this.filter = filter;
        }

        @Override
        public void run() {
            synchronized (contactsLock) {
                if (scheduler.isStopped()) {
                    return;
                }
            }

            if (currentContactView == FilterType.All || currentContactView == this.filter) {
                contactCache = null;

                CLock.getInstance().myLock();

                try {
                    TraceScope.logFormat(this, "AppPhoneDataControl - %s -> run()", source.toString());
                } finally {
                    CLock.getInstance().myUnlock();
                }

                scheduleContactLoad();
            }

            // Only device contact changes notify the listener; VoIP changes stay within the
            // contact views.
            if (filter == FilterType.All) {
                listener.onPhoneDataChanged();
            }
        }

    }

    /**
     * Runs at most one pending task per group id; a new post replaces the waiting one.
     */
    private static class ThrottleScheduler {
        /**
         * Maps each group id to its scheduled or running task. An entry is removed when its task
         * finishes or could not be scheduled, so a group holds at most one entry.
         */
        private final HashMap<String, TimerTask> tasksByGroup = new HashMap<>();
        private Timer timer;

        /**
         * temperTime is the delay in milliseconds. A waiting task of the same group is cancelled
         * and replaced. If cancel fails, meaning that task has already started running, the new
         * callback is dropped. While stopped nothing is scheduled.
         */
        public void post(String groupId, Runnable callback, long temperTime) {

            CLock.getInstance().myLock();

            try {
                TraceScope.logFormat(this, "post - groupId=%s,temperTime=%d", groupId, temperTime);
            } finally {
                CLock.getInstance().myUnlock();
            }

            synchronized (tasksByGroup) {
                TimerTask task = tasksByGroup.get(groupId);
                if (task != null) {

                    CLock.getInstance().myLock();

                    try {
                        TraceScope.logFormat(this, "Cancel last waiting task %s for groupId=%s", task, groupId);
                    } finally {
                        CLock.getInstance().myUnlock();
                    }

                    if (!task.cancel()) {

                        CLock.getInstance().myLock();

                        try {
                            TraceScope.logFormat(this, "Task with groupId=%s is running NOW so forget this post", task, groupId);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }

                        return;
                    }

                    if (timer != null) {
                        // purge drops the cancelled task from the timer queue.
                        timer.purge();
                    }
                }
                task = new ThrottledTask(callback, groupId);
                tasksByGroup.put(groupId, task);

                CLock.getInstance().myLock();

                try {
                    TraceScope.logFormat(this, "Schedule new task %s for groupId=%s, throttleTime=%dms", task, groupId, temperTime);
                } finally {
                    CLock.getInstance().myUnlock();
                }

                if (timer != null) {
                    timer.schedule(task, temperTime);
                } else {
                    // Without a timer the task would never run, so its entry is removed at once to
                    // keep the group free.
                    tasksByGroup.remove(groupId);
                }
            }
        }

        public void start() {
            // A java.util.Timer runs all its tasks on one background thread, so throttled
            // callbacks never overlap.
            timer = new Timer();
        }

        /**
         * Cancelling the Timer discards its queued tasks; the null timer is what isStopped and
         * post test.
         */
        public void stop() {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        public boolean isStopped() {
            return timer == null;
        }

        /**
         * Removes its group entry only after the callback returns, so posts to the same group
         * while it runs are dropped by post.
         */
        private class ThrottledTask extends TimerTask {
            private Runnable callback;
            private String groupId;

            public ThrottledTask(Runnable callback, String groupId) {
                this.callback = callback;
                this.groupId = groupId;
            }

            @Override
            public void run() {
                callback.run();

                synchronized (tasksByGroup) {
                    tasksByGroup.remove(groupId);
                }
            }
        }
    }

    /**
     * Also turns simpleFilter off.
     */
    public void setContactFilter( String filter ) {
        setFilter( filter, false);
    }

    /**
     * Only stores the values; nothing reloads until a getter, setContactView2 or findContacts2
     * schedules a load.
     */
    public void setFilter( String filter, boolean forceSimpleFilter ) {
        contactFilter = filter;
        simpleFilter = forceSimpleFilter;
    }

    /**
     * Maps the SIM's ISO country code to a country id from settings; returns -1 when the code is
     * empty or unknown, or when any call throws.
     */
    public int getSimCountryId() {
        try {
            TelephonyManager manager = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
            String mobileCountryCode = manager.getSimCountryIso();
            if(mobileCountryCode != null && !mobileCountryCode.contentEquals("") ) {
                ConfigStorage.CountryInfo info = settings.findByIsoCode(mobileCountryCode);

                if (info != null) {
                    return info.id;
                }
            }
        }
        catch( Throwable tr ) {
        }

        return -1;
    }


    @Override
    public int getSimMcc() {
        try {
            if (getSimMccString() != null) {
                return Integer.parseInt(getSimMccString());
            }
        }
        catch (Throwable tr) {
        }
        return -1;
    }

    private String getSimMccString() {

        TelephonyManager manager = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        String mobileCountryCodeOperator = manager.getSimOperator();
        StateRegister.instance.Set("Phone", "Operator", mobileCountryCodeOperator);

        // Example: operator code 12345 gives 123.
        if (mobileCountryCodeOperator != null && mobileCountryCodeOperator.compareTo("") != 0 && mobileCountryCodeOperator.length() >= 3) {
            return mobileCountryCodeOperator.substring(0, 3);
        } else {
            return null;
        }
    }

    @Override
    public int getSimMnc() {
        try {
            String simMnc = getSimMncString();

            if( simMnc != null ) {
                return Integer.parseInt(simMnc);
            }
        }
        catch( Throwable tr ) {
            Log2.logDebugWithError("mobilevoip", "getMobileOperatorCode", tr);
        }
        return -1;
    }

    private String getSimMncString() {

        TelephonyManager manager = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        String mobileCountryCodeOperator = manager.getSimOperator();

        if (mobileCountryCodeOperator != null && mobileCountryCodeOperator.compareTo("") != 0 && mobileCountryCodeOperator.length() > 3) {
            return mobileCountryCodeOperator.substring(3, mobileCountryCodeOperator.length());
        }
        return null;
    }

    /**
     * Same split as getSimMccString, but for the network the phone is registered on.
     */
    private String getNetworkMccString() {

        TelephonyManager manager = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        String mobileCountryCodeOperator = manager.getNetworkOperator();

        if (mobileCountryCodeOperator != null && mobileCountryCodeOperator.compareTo("") != 0 && mobileCountryCodeOperator.length() >= 3) {
            return mobileCountryCodeOperator.substring(0, 3);
        } else {
            return null;
        }
    }

    /**
     * Returns -1 when the network code is missing, short or not numeric; getRoamingState reads
     * that as no mobile network.
     */
    public int getNetworkMcc() {
        try {
            if (getNetworkMccString() != null) {
                return Integer.parseInt(getNetworkMccString());
            }
        } catch (Throwable tr) {
            Log2.logDebugWithError("mobilevoip", "getMobileCountryCodeOperator", tr);
        }

        return -1;
    }

    /**
     * Loads through the id-restricted SQL path and returns the result only when exactly one entry
     * came back. While simpleFilter is set, the V2 scan ignores the id and, with an empty filter,
     * adds nothing, so null is returned.
     */
    public ContactEntry findContactById( String contactId )
    {
        ArrayList<ContactEntry> contacts = new ArrayList<>();

        loadPhoneContactsByIds( contacts, "", false, new String[]{ contactId } );

        if( contacts.size() == 1 )
        {
            return contacts.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Loads all phone and VoIP contacts without a filter and returns the first whose name equals
     * name ignoring case, searching phone contacts first.
     */
    public ContactEntry findContactByName( String name )
    {
        ArrayList<ContactEntry> contacts = new ArrayList<>();
        ArrayList<ContactEntry> phoneContacts = new ArrayList<>();
        ArrayList<ContactEntry> voipContactsContacts = new ArrayList<>();

        loadPhoneContacts2( phoneContacts, "", false);
        loadVoipContacts( voipContactsContacts, "", false );

        contacts.addAll(phoneContacts);
        contacts.addAll(voipContactsContacts);

        for( ContactEntry entry : contacts )
        {
            if( entry.getName().compareToIgnoreCase(name) == 0 )
            {
                return entry;
            }
        }

        return null;
    }

    /**
     * Numbers are compared after keeping only digits, commas and plus signs, e.g. +1 (555) 010
     * becomes +1555010. One application type skips VoIP contacts. The list is sorted in
     * ContactEntry's natural order first, which decides which contact wins when several share the
     * number.
     */
    public ContactEntry findContactByPhone( String phone1 )
    {
        String phone = phone1.replaceAll("[^0-9,+]", "" );
        ArrayList<ContactEntry> contacts = new ArrayList<>();
        ArrayList<ContactEntry> phoneContacts = new ArrayList<>();
        ArrayList<ContactEntry> voipContacts = new ArrayList<>();

        loadPhoneContacts2(phoneContacts, "", false);
        contacts.addAll(phoneContacts);

        if( application.userAccountHandler.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi) {
            loadVoipContacts(voipContacts, "", false);
            contacts.addAll(voipContacts);
        }

        Collections.sort( contacts );

        for( ContactEntry entry : contacts )
        {
            for( String phoneEntry: entry.getNumberValues() )
            {
                if( phoneEntry.replaceAll("[^0-9,+]", "" ).compareToIgnoreCase(phone) == 0  )
                {
                    return entry;
                }
            }
        }

        return null;
    }

    @Override
    public RoamingState getRoamingState() {

        if (getNetworkMcc() == -1) { // no mobile network
            return RoamingState.no_mobile_network;
        }
        if (getSimMcc() != getNetworkMcc()) { // different network (-> roamer)
            return RoamingState.roaming;
        }
        if (getSimMnc() == -1) { // the same network but no valid MNC
            return RoamingState.no_valid_Operator;
        }
        return RoamingState.not_roaming; // the same network, all OK
    }

    /**
     * Looks up the dialing prefix of the SIM country in settings. The loop ends with the matching
     * country's prefix, or empty when none matches. With an empty country list and a valid id, the
     * field keeps its previous value.
     */
    void updateDialingPrefix() {
        int countryId = getSimCountryId();
        if( countryId == -1 ) {
            dialingPrefix = "";
        }
        for( ConfigStorage.CountryInfo country : settings.getCountries()) {
            if( country.id == countryId ) {
                dialingPrefix = country.dialingPrefix;
                break;
            }
            else{
                dialingPrefix = "";
            }
        }
    }

    String getDialingPrefix(){
        // A field still null, such as after an empty country list, is recomputed on each call.
        if( dialingPrefix == null ) {
            updateDialingPrefix();
        }
        return dialingPrefix;
    }

    /**
     * A number counts as national unless it is international, starting with 00 or a plus, and its
     * digits then do not start with the SIM dialing prefix. With prefix 46, +46 70 123 becomes
     * 4670123 and is national, while 0044 20 becomes 4420 and is not. An empty prefix makes every
     * number national.
     */
    boolean isNationalNumber( String number ) {
        boolean result = true;

        if (number.length() < 2) {
            return result;
        }

        number = number.replaceAll(Pattern.compile("[^0-9\\+]").toString(), "");

        if (number.length() < 2) {
            return result;
        }

        if (number.substring(0, 2).compareTo("00") == 0 || number.substring(0, 1).compareTo("+") == 0 ) {
            // The first 00 and the first plus anywhere in the cleaned number are removed.
            number = number.replaceFirst(Pattern.compile("00").toString(), "");
            number = number.replaceFirst(Pattern.compile("\\+").toString(), "");

            result = number.startsWith(getDialingPrefix());
        }

        return result;
    }

    /**
     * Which screen owns this manager: start and stop persist the view only for Contacts, and
     * loadContacts2 picks its broadcast from it.
     */
    public enum ContactsSource {
        Unknown,
        Dialer,
        Contacts,
        Messages,
    }

    private void onSmsDeletedIgnored(shared.MobileVoip.PhoneNumber bnr) {
    }



    /**
     * Reacts only to changes made elsewhere. It forces Idle so a resolve runs even if one is in
     * flight, records any stored local access call, then refreshes. If that insert fires this
     * observer again, the stored number is already cleared, so nothing more is inserted.
     */
    private class CallLogObserver extends ContentObserver {

        public CallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!selfChange) {
                initCallLogState(true);
                updateLocalAccessCall();
                refreshCallLog();
            }
        }

    }

    /**
     * Holds the number and name read from the activity preferences; either may be null or empty.
     */
    private class LocalAccessCall {

        String number;
        String name;

        public LocalAccessCall(String number, String name) {
            this.number = number;
            this.name = name;
        }

        public String getNumber(){
            return number;
        }

        public String getName2(){
            return name;
        }

    }
}
