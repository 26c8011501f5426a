/*
 * Provides the shared navigation drawer for the activities that extend it. setupDrawer looks up
 * the drawer views with findViewById, so the content layout must already be set when it runs. It
 * builds one item list for the logged-on state and one for the logged-off state from parallel
 * resource arrays filtered by feature settings, and adds a header row showing user name, label,
 * balance and app version. applyUserState picks which list is shown and refreshes the header; it
 * runs at setup, on resume and when a user-state broadcast arrives. Taps go through selectItem,
 * which maps list positions to adapter indices, navigates to the item's fragment, runs its click
 * listener and closes the drawer.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.account.AppSettings;
import solredor.MobileVoip.account.AppUserControl;
import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.audio.AudioSettings2;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.fragments.callerid.CallerIdFragment;
import solredor.MobileVoip.ui.fragments.callerid.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.callerid.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.callerid.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.widgets.drawer.adapters.DrawerAdapter;
import solredor.MobileVoip.ui.widgets.drawer.items.DrawerItem;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

/**
 * Until setupDrawer runs, the drawer fields stay null; the lifecycle, menu and back-key overrides
 * test for null before touching them.
 */
public abstract class DrawerBaseActivity extends BaseActivity {

    /**
     * The drawer's ListView; once the header is added it sits at list position 0, so tapped rows
     * arrive one position ahead of their adapter index.
     */
    private ListView drawerList;


    private ActionBarDrawerToggle drawerToggle;
    /**
     * Holds loggedOnAdapter or loggedOffAdapter, whichever applyUserState set last. openFragment,
     * selectItem and the proximity listener all index into it, and selectItem reads it while CLock
     * is held.
     */
    private DrawerAdapter currentAdapter;
    /**
     * Inflated once by addHeaderView and null before that; onResume and the balance broadcast
     * handler test it before updating the balance text.
     */
    private View headerView;
    /**
     * Both adapters are built once in setupDrawer, so applyUserState switches lists by swapping
     * references rather than rebuilding items.
     */
    private DrawerAdapter loggedOnAdapter;
    private DrawerAdapter loggedOffAdapter;
    /**
     * Stays null if the layout has no R.id.drawer_layout; every use in this class checks for that
     * first.
     */
    private DrawerLayout drawerLayout;
    /**
     * Read from R.string.hello in onCreate. The forgot-username and forgot-password handlers
     * compare it with one brand name, ignoring case, to choose which web page to open.
     */
    protected String brandName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        brandName = getResources().getString(R.string.hello);
    }


    @Override
    protected void onResume() {

        // This block runs only after setupDrawer has inflated the header. It refreshes the balance
        // text, its low-balance colour and its visibility from the UI notifier and the
        // show_balance setting before the superclass resume runs.
        if (headerView != null) {
            TextView balanceText = (TextView) headerView.findViewById(R.id.balance);
            AppUserControl appUserControl = ((MobileVoipApplication) getApplication()).userAccountHandler;
            if (appUserControl.getUiNotifier().balance != null)
                balanceText.setText(appUserControl.getUiNotifier().balance);
            else
                balanceText.setText("");

            if (appUserControl.getUiNotifier().lowBalance)
                balanceText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
            else
                balanceText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));

            if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.show_balance))
                balanceText.setVisibility(View.VISIBLE);
            else
                balanceText.setVisibility(View.GONE);


            // Switching to the current state also refills the header. For any state except
            // LoggedOn it clears the back stack when the logged-on list was showing.
            IUserAccount.UserState status = getVoipApplication().userAccountHandler.getUserState();
            applyUserState(status);

            // On NoInternet the user gets a long toast and a reconnect attempt starts; other
            // states need nothing more here.
            if (status == IUserAccount.UserState.NoInternet) {
                getVoipApplication().userAccountHandler.showMessage("Connection is lost, trying to reconnect ...", Toast.LENGTH_LONG, 0);
                getVoipApplication().connectionsHandler.retryConnection();
            }
        }

        super.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // drawerToggle exists only when setupDrawer found both an action bar and a DrawerLayout.
        // syncState aligns the toggle indicator with the drawer's restored open or closed state.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log2.logInfo("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onConfigurationChanged() <<<<<<<<<<");

        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes taps on the home icon, which open or close the drawer; every other
        // item falls through to the superclass.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean ok = super.onPrepareOptionsMenu(menu);

        if (ok) {
            if (drawerLayout != null) {
                // isDrawerOpened is true when the drawer is closed. So every item except balance
                // and active call is shown while the drawer is closed and hidden while it is open.
                boolean isDrawerOpened = !drawerLayout.isDrawerOpen(drawerList);

                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);

                    switch (item.getItemId()) {
                        case R.id.item_action_balance:
                        case R.id.item_active_call:
                            break;
                        default:
                            item.setVisible(isDrawerOpened);
                    }
                }
            }

            // Returns true whenever the superclass did, even when no DrawerLayout exists and no
            // item was touched.
            return true;
        }

        return false;
    }

    /**
     * Chooses the drawer list and header contents for a user state. LoggedOn selects the logged-on
     * list with the user's details; every other state selects the logged-off list with the
     * not-logged-on text.
     */
    private void applyUserState(IUserAccount.UserState status) {

        TraceScope.begin();

        try {
            switch (status) {
                case LoggedOn:
                    Log2.logTrace("MobileVOIP", String.format(Locale.US, "Setting drawer for logged on state (%s)", status.toString()));
                    currentAdapter = loggedOnAdapter;
                    fillHeader(headerView, false);
                    break;
                default:
                    // Leaving the logged-on list pops back to the first back-stack entry
                    // inclusive, which empties the stack, so Back no longer returns to fragments
                    // opened while logged on.
                    if (currentAdapter == loggedOnAdapter) {
                        FragmentManager fm = getSupportFragmentManager();

                        if (fm.getBackStackEntryCount() > 0) {
                            FragmentManager.BackStackEntry bsEntry = fm.getBackStackEntryAt(0);
                            fm.popBackStack(bsEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }

                    Log2.logTrace("MobileVOIP", String.format(Locale.US, "Setting drawer for logged off state (%s)", status.toString()));
                    currentAdapter = loggedOffAdapter;
                    fillHeader(headerView, true);
                    break;
            }

            // Setting the adapter again makes the list redraw with the chosen items. If drawerList
            // is still null, the resulting exception is caught below.
            drawerList.setAdapter(currentAdapter);
        } catch (Exception e) {
            // Failures are only logged at debug level and never reach the caller; TraceScope.end
            // runs either way, keeping begin and end paired.
            Log2.logDebug("DRAWER", "Error: " + e.getMessage());
        }
        finally {
            TraceScope.end();
        }
    }


    /**
     * Inflates the header with drawerList as layout parent without attaching it, fills it as
     * logged on, and adds it as a non-selectable row with no data. From then on it holds list
     * position 0.
     */
    private void addHeaderView(ListView listView) {
        headerView = getLayoutInflater()
                .inflate(R.layout.sliding_menu_header, drawerList, false);

        fillHeader(headerView, false);
        listView.addHeaderView(headerView, null, false);
    }

    /**
     * Writes name, label, balance and app version into the header, clearing the user fields when
     * loggedOff is true. CLock is held for the whole fill.
     */
    private void fillHeader(View header, boolean loggedOff) {

        CLock.getInstance().myLock();

        // Every caller passes the headerView field, so this null test and the lookups below refer
        // to the same view.
        if (header != null) {
            try {
                TextView name = (TextView) headerView.findViewById(R.id.name);
                TextView label = (TextView) headerView.findViewById(R.id.label);
                TextView balance = (TextView) headerView.findViewById(R.id.balance);
                TextView version = (TextView) headerView.findViewById(R.id.version);


                AppUserControl appUserControl = ((MobileVoipApplication) getApplication()).userAccountHandler;

                //Load the app version:
                try {
                    PackageManager manager = getPackageManager();
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    String appVersion = info.versionName;

                    // A version name of 1.4 is shown as v1.4; an empty name leaves the version
                    // text as the layout set it.
                    if (!appVersion.isEmpty())
                        version.setText("v" + appVersion);

                } catch (PackageManager.NameNotFoundException e) {
                    // A failed package lookup only prints the stack trace; the rest of the header
                    // is still filled.
                    e.printStackTrace();
                }

                // Two application types hide the label. INVISIBLE keeps the label's space in the
                // layout, whereas GONE would remove it.
                if (getVoipApplication().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer
                        || getVoipApplication().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
                    label.setVisibility(View.INVISIBLE);

                if (loggedOff) {
                    name.setText(getResources().getString(R.string.AppUserControl_Credit_NotLoggedOn));
                    label.setText("");
                    balance.setText("");
                } else {

                    // A null user name or label leaves the previous text in place, while a null
                    // balance clears the balance text.
                    String userName = appUserControl.getUserName();
                    if (userName != null)
                        name.setText(userName);

                    if (appUserControl.getLabelName() != null)
                        label.setText(appUserControl.getLabelName());

                    if (appUserControl.getUiNotifier().balance != null)
                        balance.setText(appUserControl.getUiNotifier().balance);
                    else
                        balance.setText("");

                    if (appUserControl.getUiNotifier().lowBalance)
                        balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
                    else
                        balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));

                }
            } catch (Throwable e) {
                // Releases CLock before rethrowing, because the unlock after this block would be
                // skipped, so each myLock here meets exactly one myUnlock on both paths.
                CLock.getInstance().myUnlock();
                throw e;
            }
        }

        CLock.getInstance().myUnlock();
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer; only with the drawer closed, or with no DrawerLayout,
        // does it reach the default handling.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerList))
            drawerLayout.closeDrawer(drawerList);
        else
            super.onBackPressed();
    }


    @Override
    protected void registerBroadcastReceivers2(BroadcastSubscription subscription) {
        // Keeps the superclass subscriptions and adds three: user-state changes, balance text for
        // the drawer header and caller ID requests.
        super.registerBroadcastReceivers2(subscription);

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new IntentDispatcher.IntentHandler() {

            @Override
            public void receive(Intent intent) {

                CLock.getInstance().myLock();

                TraceScope.begin();

                try {
                    // A missing extra yields -1, which is passed to UserState.parse unchanged. The
                    // parsed state is applied while CLock is held, inside the trace scope.
                    IUserAccount.UserState userState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
                    applyUserState(userState);
                }
                finally {
                    TraceScope.end();
                    CLock.getInstance().myUnlock();
                }
            }

        });


        subscription.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new IntentDispatcher.IntentHandler() {

            @Override
            public void receive(Intent intent) {
                // The header is updated only when this boolean extra is true; any other intent on
                // this channel is ignored.
                if (intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false)) {
                    CLock.getInstance().myLock();
                    try {
                        if (headerView != null) {
                            TextView balanceText = (TextView) headerView.findViewById(R.id.balance);

                            String information = intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION");
                            if (balanceText != null) {
                                // Text of one character or less clears the field: for example "7"
                                // is dropped and "$7" is shown. The colour is set from the
                                // low-balance flag only when text is shown.
                                if (information.length() > 1) {
                                    balanceText.setText(information);
                                    if (getVoipApplication().userAccountHandler.getUiNotifier().lowBalance)
                                        balanceText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
                                    else
                                        balanceText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
                                } else {
                                    balanceText.setText("");
                                }
                                // Visibility follows the show_balance setting on every update,
                                // whether or not text was shown.
                                if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.show_balance))
                                    balanceText.setVisibility(View.VISIBLE);
                                else
                                    balanceText.setVisibility(View.GONE);
                            }
                        }

                    }
                    finally {
                        CLock.getInstance().myUnlock();
                    }
                }
            }
        });


        subscription.subscribe("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                // openFragment selects the caller ID item only if the current list holds it. No
                // logged-off index maps to CallerIdFragment, so this does nothing while logged
                // off.
                openFragment(CallerIdFragment.class);
            }
        });
    }


    /**
     * Builds both drawer lists, the header, the item click handling and the action-bar toggle,
     * then applies the current user state. Each resource array must be parallel to its matching
     * title and icon arrays, since entry i of each describes one item.
     */
    protected void setupDrawer() {
        String[] navDrawerItemTitlesLoggedOn = getResources().getStringArray(R.array.nav_drawer_items_loggedon_prox_on);
        String[] navDrawerItemTitlesLoggedOff = getResources().getStringArray(R.array.nav_drawer_items_loggedoff);

        String[] titleDrawerItemTitlesLoggedOn = getResources().getStringArray(R.array.actionbar_title_items_loggedon);
        String[] titleDrawerItemTitlesLoggedOff = getResources().getStringArray(R.array.actionbar_title_items_loggedoff);


        TypedArray navDrawerIconsLoggedOn = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_on);
        TypedArray navDrawerIconsLoggedOff = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_off);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);

        // With the proximity sensor off, the logged-on titles and icons come from the prox_off
        // arrays. The first typed array is recycled before the reference is replaced so it goes
        // back to the resource pool.
        if (!AudioSettings2.getInstance().isProximityEnabled()) {
            navDrawerItemTitlesLoggedOn = getResources().getStringArray(R.array.nav_drawer_items_loggedon_prox_off);
            navDrawerIconsLoggedOn.recycle();
            navDrawerIconsLoggedOn = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_off);
        }

        // Set slider list view width
        ViewGroup.LayoutParams params = drawerList.getLayoutParams();
        // Converts 320 dp to pixels; the +0.5 makes the truncating cast round to nearest. At
        // density 2.0: 320 × 2.0 + 0.5 = 640.5, giving 640 pixels.
        params.width =  (int) (320 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        drawerList.setLayoutParams(params);

        ArrayList<DrawerItem> itemsLoggedOn = new ArrayList<>();
        ArrayList<DrawerItem> itemsLoggedOff = new ArrayList<>();

        // Each index has a fixed meaning and is kept only if its setting allows. Once an item is
        // skipped, adapter positions stop matching i, but titles and icons are still read at i.
        for (int i = 0; i < navDrawerItemTitlesLoggedOn.length; i++) {
            View.OnClickListener clickListener = null;
            boolean addItem = false;

            switch (i) {
                case 0:
                    addItem = true;
                    // This analytics event is sent while the list is built, not when home is
                    // tapped, once for each setupDrawer call.
                    if(MobileVoipApplication.instance != null)
                        MobileVoipApplication.instance.getServiceManager().trackEvent(getResources().getString(R.string.AnalyticsCategories_SlidingMenu), getResources().getString(R.string.AnalyticsEventAction_MenuHome), getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    break;

                case 1:
                    // This item's action is the refresh listener; loggedOnFragmentFor(1) returns
                    // null, so it has no fragment of its own.
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.buy_credit)) {
                        addItem = true;
                        clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CLock.getInstance().myLock();

                                TraceScope.begin();

                                try {
                                    getVoipApplication().userAccountHandler.refresh();
                                }
                                finally {
                                    TraceScope.end();
                                    CLock.getInstance().myUnlock();
                                }
                            }
                        };
                    }
                    break;

                case 2:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.caller_id)) {
                        addItem = true;
                    }
                    break;

                case 3:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.local_access)) {
                        addItem = true;
                    }
                    break;
                case 4:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.show_volumecontrol)) {
                        addItem = true;
                    }
                    break;
                case 5:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.proximity)) {
                        addItem = true;
                        // skipped items shift adapter positions: the item goes where the list ends now
                        final int proximityPosition = itemsLoggedOn.size();
                        clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CLock.getInstance().myLock();

                                TraceScope.begin();

                                try {
                                    // The stored setting is flipped first, so enabled holds the
                                    // new value used for the toast, title and icon below.
                                    boolean enabled = !AudioSettings2.getInstance().isProximityEnabled();
                                    AudioSettings2.getInstance().setProximityEnabled(enabled);

                                    getVoipApplication().userAccountHandler.showMessage("Proximity Sensor is " + (enabled ? "enabled" : "disabled"),
                                            Toast.LENGTH_LONG, 0);

                                    // The item is updated in place, and the adapter is set again so
                                    // the list redraws the new title and icon.
                                    DrawerItem currentItem = ((DrawerItem) currentAdapter.getItem(proximityPosition));
                                    // The lookup uses currentAdapter at click time. The listener
                                    // is reached through selectItem, which only acts on items from
                                    // the current list.
                                    if (currentItem != null) {

                                        if (enabled) {
                                            // The arrays read at setup have been recycled by now,
                                            // so a fresh one is obtained. Index 5 is this item's
                                            // entry in both icon arrays, matching case 5 above,
                                            // and the array is recycled right after.
                                            TypedArray navDrawerIconsLoggedOn = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_on);

                                            currentItem.setTitle(getResources().getString(R.string.ProximitySensorOn));
                                            currentItem.setIconResource(navDrawerIconsLoggedOn.getResourceId(5, -1));
                                            navDrawerIconsLoggedOn.recycle();
                                        } else {
                                            TypedArray navDrawerIconsLoggedOn = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_off);

                                            currentItem.setTitle(getResources().getString(R.string.ProximitySensorOff));
                                            currentItem.setIconResource(navDrawerIconsLoggedOn.getResourceId(5, -1));
                                            navDrawerIconsLoggedOn.recycle();
                                        }


                                        // The title and icon strings set here must keep containing
                                        // R.string.ProximitySensor, because selectItem uses that
                                        // test to leave the drawer open after a toggle.
                                        currentAdapter.replaceItem(currentItem, proximityPosition);
                                        drawerList.setAdapter(currentAdapter);
                                    }

                                }
                                finally {
                                    TraceScope.end();
                                    CLock.getInstance().myUnlock();
                                }
                            }
                        };

                    }
                    break;
                case 6:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.diagnose)) {
                        addItem = true;
                    }
                    break;

                case 7:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.feedback)) {
                        addItem = true;
                    }
                    break;
                case 8:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.share)) {
                        addItem = true;
                        clickListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                CLock.getInstance().myLock();

                                TraceScope.begin();

                                try {
                                    shareApp();
                                }
                                finally {
                                    TraceScope.end();
                                    CLock.getInstance().myUnlock();
                                }
                            }
                        };
                    }
                    break;
                case 9:
                    addItem = true;
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            CLock.getInstance().myLock();

                            TraceScope.begin();

                            try {
                                // Logout runs while CLock is held; the drawer switch and fragment
                                // opening below run after the lock has been released.
                                getVoipApplication().userAccountHandler.logout();
                            }
                            finally {
                                TraceScope.end();
                                CLock.getInstance().myUnlock();
                            }


                            // The engine reports the log-off later; the logged-off drawer,
                            // which holds the login entry, is shown now. Open the login fragment.
                            applyUserState(IUserAccount.UserState.LoggedOff);
                            openFragment(LoginDetailsFragment.class);
                        }
                    };
                    break;
                case 10:
                    addItem = true;
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The policy link is chosen from R.string.app_name, not from
                            // brandName.
                            openPolicyLink(getString(R.string.app_name));
                        }
                    };
                    break;
                case 11:
                    addItem = true;
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            askForExit2();
                        }
                    };
                    break;
            }

            if (addItem) {
                // Each kept item gets the action-bar title and drawer title at index i, the icon
                // at i (-1 if the entry is not a resource), its fragment class or null, and its
                // click listener or null.
                itemsLoggedOn.add(new DrawerItem(titleDrawerItemTitlesLoggedOn[i], navDrawerItemTitlesLoggedOn[i], navDrawerIconsLoggedOn.getResourceId(i, -1), loggedOnFragmentFor(i), clickListener));
            }
        }

        // The logged-off list uses its own indices. Home and login are always added, the forgot
        // links and diagnose or feedback depend on settings, and policy and exit are always added.
        for (int i = 0; i < navDrawerItemTitlesLoggedOff.length; i++) {
            boolean addItem = false;
            View.OnClickListener clickListener = null;

            switch (i) {
                case 0:
                    addItem = true;
                    if(MobileVoipApplication.instance != null)
                        MobileVoipApplication.instance.getServiceManager().trackEvent(getResources().getString(R.string.AnalyticsCategories_SlidingMenu), getResources().getString(R.string.AnalyticsEventAction_MenuHome), getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    break;

                case 1:
                    addItem = true;
                    break;
                case 2:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.forgot_username)) {
                        addItem = true;
                        clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openForgotUsername();
                            }
                        };
                    }
                    break;
                case 3:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.forgot_password)) {
                        addItem = true;
                        clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openForgotPassword();
                            }
                        };
                    }
                    break;

                case 4:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.diagnose)) {
                        addItem = true;
                    }
                    break;

                case 5:
                    if (getVoipApplication().smsHandler.isEnabled(AppSettings.SettingKey.feedback)) {
                        addItem = true;
                    }
                    break;

                case 6:
                    addItem = true;
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPolicyLink(getString(R.string.app_name));
                        }
                    };
                    break;

                case 7:
                    addItem = true;
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            askForExit2();
                        }
                    };
                    break;
            }


            if (addItem) {
                itemsLoggedOff.add(new DrawerItem(titleDrawerItemTitlesLoggedOff[i], navDrawerItemTitlesLoggedOff[i], navDrawerIconsLoggedOff.getResourceId(i, -1), loggedOffFragmentFor(i), clickListener));
            }
        }

        // Recycle the typed array
        navDrawerIconsLoggedOn.recycle();
        // Both arrays are recycled only after both loops, which read icons by index; the proximity
        // listener obtains its own arrays.
        navDrawerIconsLoggedOff.recycle();

        drawerList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        TextView drawer_item = (TextView) view.findViewById(R.id.hamburger_item_title);

                        // position counts the header row; selectItem subtracts it while the drawer
                        // is open.
                        selectItem(position);
                    }
                });

        // The header is added before any setAdapter call, which ListView requires on older Android
        // versions. It is first filled as logged on and then corrected by applyUserState below.
        addHeaderView(drawerList);

        loggedOnAdapter = new DrawerAdapter(getApplicationContext(), itemsLoggedOn);
        loggedOffAdapter = new DrawerAdapter(getApplicationContext(), itemsLoggedOff);


        // Init with proper user state ...
        CLock.getInstance().myLock();

        Log2.logTrace("MobileVOIP", "Setting initial drawer");

        AppUserControl userAccount = ((MobileVoipApplication) getApplication()).userAccountHandler;
        // Sets the list and header for the state at setup time; later changes arrive through the
        // CURRENT_USER_STATE broadcast and onResume.
        applyUserState(userAccount.getUserState());

        CLock.getInstance().myUnlock();


        ActionBar actionBar = getSupportActionBar();
        // Without an action bar or a DrawerLayout no toggle is created; drawerToggle then stays
        // null, and the overrides above skip it.
        if (actionBar != null && drawerLayout != null) {
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            drawerToggle = new ActionBarDrawerToggle(this,                  /* Home activity      */
                    drawerLayout,            /* DrawerLayout object */
                    R.string.hello,              /* "open drawer" description */
                    R.string.app_name   /* "close drawer" description */
            ) {

                // Opening and closing the drawer each send one analytics event here.
                @Override
                public void onDrawerOpened(View drawerView) {
                    if (MobileVoipApplication.instance != null) {
                        MobileVoipApplication.instance.getServiceManager().trackEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar), getResources().getString(R.string.AnalyticsEventAction_MenuOpened), getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
                }

                @Override
                public void onDrawerClosed(View view) {
                    if (MobileVoipApplication.instance != null) {
                        MobileVoipApplication.instance.getServiceManager().trackEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar), getResources().getString(R.string.AnalyticsEventAction_MenuClosed), getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
                }

            };

            // Registers the toggle so the drawer's open, close and slide events reach it.
            drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    public void shareApp() {
        String title = getResources().getString(R.string.hello).toLowerCase();
        String strHref = "www." + title + ".com";
        String url = "http://" + strHref;
        String message = getResources().getString(R.string.share_Message) + strHref;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TITLE, message + "\r\n" + url);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message + "\r\n" + url);
        shareIntent.setType("text/plain");

        // The chooser starts only when some activity can handle the intent. A failed check and an
        // ActivityNotFoundException both show the same long toast.
        if (BaseActivity.canResolveIntent(this, shareIntent)) {
            try {
                startActivity(Intent.createChooser(shareIntent, "Share " + title));
            } catch (android.content.ActivityNotFoundException ex) {
                getVoipApplication().userAccountHandler.showMessage(getResources().getString(R.string.AppUserControl_OpenShareDialogFailed), Toast.LENGTH_LONG, 0);
            }
        }
        else {
            getVoipApplication().userAccountHandler.showMessage(getResources().getString(R.string.AppUserControl_OpenShareDialogFailed), Toast.LENGTH_LONG, 0);
        }

    }

    /**
     * Opens the username-recovery web page, but only when performAction for ForgotUsername returns
     * true.
     */
    public void openForgotUsername() {

        if (getVoipApplication().userAccountHandler.performAction(AppUserControlListener.AccountAction.ForgotUsername)) {

            Intent intent;
            // One brand, matched ignoring case, gets its own page; every other brand, and a null
            // brandName, gets the common page.
            if (brandName != null && brandName.equalsIgnoreCase("mobicalls")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brand-calls.example/mobile/retrieve_username"));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voip-app.example/mobile/forgotpassword/index.php"));
            }
            if (BaseActivity.canResolveIntent(this, intent)) {
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    getVoipApplication().userAccountHandler.showMessage(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
                }
            }
            else
                getVoipApplication().userAccountHandler.showMessage(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
        }
    }

    /**
     * Same flow as openForgotUsername for the ForgotPassword action; the non-brand page is the one
     * both methods share.
     */
    public void openForgotPassword() {

        if (getVoipApplication().userAccountHandler.performAction(AppUserControlListener.AccountAction.ForgotPassword)) {

            Intent intent;
            if (brandName != null && brandName.equalsIgnoreCase("mobicalls")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brand-calls.example/mobile/retrieve_password"));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voip-app.example/mobile/forgotpassword/index.php"));
            }
            if (BaseActivity.canResolveIntent(this, intent)) {
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    getVoipApplication().userAccountHandler.showMessage(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
                }
            }
            else
                getVoipApplication().userAccountHandler.showMessage(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
        }
    }

    /**
     * Indices match the cases of setupDrawer's logged-on loop. Indices 1, 5 and 8 to 11 return
     * null because those items act through click listeners instead.
     */
    private Class<?> loggedOnFragmentFor(int index) {
        switch (index) {
            case 0:
                return TabControlFragment.class;
            case 2:
                return CallerIdFragment.class;
            case 3:
                return LocalAccessFragment.class;
            case 4:
                return VolumeControlFragment.class;
            case 6:
                return DiagnoseFragment.class;
            case 7:
                return FeedbackFragment.class;
            default:
                return null;
        }
    }

    /**
     * Indices match the logged-off loop. Indices 2, 3, 6 and 7 return null because those items act
     * through click listeners.
     */
    private Class<?> loggedOffFragmentFor(int index) {
        switch (index) {
            case 0:
                return TabControlFragment.class;
            case 1:
                return LoginDetailsFragment.class;
            case 4:
                return DiagnoseFragment.class;
            case 5:
                return FeedbackFragment.class;
        }
        return null;
    }

    /**
     * Matches by class identity, and the first match wins; with no match nothing happens. Example:
     * drawer open and the match at index 2 gives selectItem(3), which subtracts the header row
     * back to 2.
     */
    public void openFragment(Class<?> cls) {
        // Search in Drawer
        for (int i = 0; i < currentAdapter.getCount(); i++) {
            DrawerItem item = ((DrawerItem) currentAdapter.getItem(i));
            if (item.getFragmentClass() == cls) {
                // selectItem takes a list position: while the drawer is open, the header row
                // comes before the items.
                selectItem(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START) ? i + 1 : i);
                return;
            }
        }
    }

    private void selectItem(int position) {

        CLock.getInstance().myLock();

        // The reference is copied while CLock is held and then used after unlocking, so a state
        // switch during the tap does not change which list is indexed.
        DrawerAdapter curAdapter = currentAdapter;

        CLock.getInstance().myUnlock();

        // Skip the header row when the drawer is open
        if (headerView != null && drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            // The ListView header occupies list position 0, so a tapped row's position is one more
            // than its adapter index. The shift applies only while the drawer is open, and
            // openFragment() adds the header row in that case.
            position--;
        }

        // Positions past the end of the current list are ignored.
        if (position < curAdapter.getCount()) {


            DrawerItem item = (DrawerItem) curAdapter.getItem(position);

            if (item != null) {
                // When navigateToFragment() declines, the tap stops here: no analytics event, no click
                // listener, and the drawer stays open.
                if (!navigateToFragment(item.getFragmentClass(), drawerLayout, drawerList,  item.getTag())) {
                    return;
                }

                if(MobileVoipApplication.instance != null)
                    MobileVoipApplication.instance.getServiceManager().trackEvent(getResources().getString(R.string.AnalyticsCategories_SlidingMenu), item.getTitle(), getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                // Passes null as the view to the item's performClick once navigation has gone
                // ahead.
                item.performClick(null);

                // setSelection receives the position after the header shift, that is, the adapter
                // index.
                drawerList.setSelection(position);

                // Close the drawer unless the proximity sensor item was toggled
                if (drawerLayout != null && !item.getTitle().contains(getResources().getString(R.string.ProximitySensor))) {
                    drawerLayout.closeDrawer(drawerList);
                }
            }
        }
    }

    /**
     * Opens a policy web page chosen from the app name; a null name, or a link no activity can
     * open, shows a warning dialog with a single OK button instead.
     */
    private void openPolicyLink(String appName) {

        if (appName != null) {
            Uri policyLink;

            // Names are compared ignoring case: one name maps to one policy resource, three others
            // share a second, and every other name gets the default.
            if (appName.compareToIgnoreCase("mobicalls") == 0) {
                policyLink = Uri.parse(getResources().getString(R.string.PolicyLink_KeyCollect));

            } else if (appName.compareToIgnoreCase("sipgo") == 0 || appName.compareToIgnoreCase("softdialer") == 0 || appName.compareToIgnoreCase("yourdialer") == 0) {
                policyLink = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));

            } else {
                policyLink = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));

            }

            Intent intent = new Intent(Intent.ACTION_VIEW, policyLink);

            // Both an unresolvable intent and an ActivityNotFoundException end in the same warning
            // dialog; the OK button carries no action.
            if (BaseActivity.canResolveIntent(this, intent)) {

                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    AppUserControlListener.AlertInfo.ButtonInfo ok = new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null);

                    getVoipApplication().userAccountHandler.showDialog(getString(R.string.Global_DialogTitleWarning), getString(R.string.AppUserControl_OpenWebsiteFailed), ok, null);
                }
            }
            else {
                AppUserControlListener.AlertInfo.ButtonInfo ok = new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null);

                getVoipApplication().userAccountHandler.showDialog(getString(R.string.Global_DialogTitleWarning), getString(R.string.AppUserControl_OpenWebsiteFailed), ok, null);
            }
        }
        else {
            AppUserControlListener.AlertInfo.ButtonInfo ok = new AppUserControlListener.AlertInfo.ButtonInfo(getResources().getString(R.string.Global_ButtonTextOk), null);

            getVoipApplication().userAccountHandler.showDialog(getString(R.string.Global_DialogTitleWarning), getString(R.string.AppUserControl_OpenWebsiteFailed), ok, null);
        }
    }
}
