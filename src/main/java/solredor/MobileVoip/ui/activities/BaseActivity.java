/*
 * Base class for the app's activities: it ties each activity's lifecycle to the call service, a
 * broadcast subscription, replay of runtime-permission results and shared back-button and fragment
 * navigation. onCreate binds the CallService and locks orientation and font scale, and onDestroy
 * unbinds it. onResume attaches an IntentDispatcher and onPause detaches it, so toast and alert
 * broadcasts are handled only while an activity is in the foreground. Permission results stored by
 * onRequestPermissionsResult are acted on in the next onResume through currentFragment. Detail
 * views are opened by looking up a fragment class's static getLayoutIds(), building a fragment for
 * that id and handing it to every TabControlFragment, while static maps and flags carry target
 * fragments and call-screen options between activities.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.AppSettings;
import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.account.CallService;
import solredor.MobileVoip.account.CallServiceConnection;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.fragments.callerid.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.callerid.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.callerid.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.container.CallHistoryFragment;
import solredor.MobileVoip.ui.fragments.container.ContactsFragment;
import solredor.MobileVoip.ui.fragments.container.DialerFragment;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipJumper.R;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;
import shared.MobileVoip.MobileApplication;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The toast and alert handlers registered in registerBroadcastReceivers2 call currentActivity,
     * not the activity that subscribed, so it must refer to a live activity whenever a broadcast
     * arrives; this class only reads it.
     */
    public static BaseActivity currentActivity = null;
    public static BaseActivity lastActivity = null;

    /**
     * Source of the ids that link a pending target fragment to a details request; openDetailsView
     * pre-increments it, so the first id handed out is 1 and 0 is never used.
     */
    private static int nextTargetId = 0;
    private static boolean resumed = false;
    /**
     * Static, so it is shared by every subclass: the latest onCreate sets it and the latest
     * onDestroy of any activity clears it.
     */
    private static boolean created = false;

    /**
     * Target fragments waiting for their details fragment, keyed by the id placed in the "target"
     * bundle entry; openDetailsView adds entries under CLock and switchToDetailsView removes them,
     * so an entry stays only until its request is handled.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, BaseFragment> pendingFragments = new HashMap<Integer, BaseFragment>();
    /**
     * Written by startCallActivity and openCallActivity just before CallActivity is started; this
     * class never reads it.
     */
    protected static boolean bringCallToFront = true;
    /**
     * Latest grant results keyed by permission name, filled by onRequestPermissionsResult and
     * consumed and cleared by onResume on API 23 and above.
     */
    private static HashMap<String, Integer> permissionResults = new HashMap<>();
    /**
     * Only stored and returned here; this class never checks it.
     */
    private static boolean skipPermissionFlow = false;

    /**
     * Created on the first onResume and reused after that, so a single dispatcher is registered
     * and unregistered across pause/resume cycles.
     */
    private IntentDispatcher subscription = null;
    /**
     * Tracks whether setContentHidden has already hidden the content, so repeated calls with the
     * same value change nothing.
     */
    private boolean contentHidden = false;
    private boolean allowRotation = false;
    /**
     * Changed only for MainActivity and CallActivity (see setCallScreenActive); for every other
     * subclass it stays false.
     */
    protected boolean callScreenActive = false;

    protected AlertDialog alertDialog = null;
    protected AlertDialog.Builder alertBuilder = null;
    protected Toast popupToast = null;
    private boolean exiting = false;
    public BaseFragment currentFragment = null;
    /**
     * Request code of the last permission result that onResume should replay; 0 means no replay.
     */
    private int pendingPermissionRequest = 0;
    /**
     * The binding to the call service that carries the ongoing-call notification.
     */
    private final CallServiceConnection serviceConnection = new CallServiceConnection();

    /**
     * Reached when an activity started with FLAG_ACTIVITY_SINGLE_TOP is already on top, as with
     * the launches in startCallActivity and openMainActivity. It only logs, and the new intent
     * does not replace getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Log2.logInfo("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
        super.onNewIntent(intent);
    }

    /**
     * Called when the activity is first created. This is where you should do all of your normal static set up: create views, bind data to lists, and so on. 
     * This method is passed a Bundle object containing the activity's previous state, if that state was captured. Always followed by onStart().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log2.logInfo("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");

        super.onCreate(savedInstanceState);
        // Set before the service binding so that isCreated() reports true while the rest of
        // onCreate runs.
        created = true;
        // BIND_AUTO_CREATE starts CallService if it is not running; onDestroy unbinds the same
        // connection object, so each activity instance binds once and unbinds once.
        bindService(new Intent(this, CallService.class), serviceConnection, Context.BIND_AUTO_CREATE);


        // allowRotation starts as false and this class never changes it, so here the else branch
        // runs unless the value is changed before this point.
        if(this.allowRotation)
        {
            // Fixes the orientation the device has now: a portrait start stays portrait, and a
            // landscape start may only flip between the two landscape sides.
            switch (this.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }            
        }
        else
        { 
            // Phones are locked to portrait; when R.bool.isTablet is true no orientation is
            // requested, so tablets follow the device.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }        
        
        Configuration configuration = this.getResources().getConfiguration();
        // Forcing fontScale to 1.0 ignores the user's system font-size setting, so sp-sized text
        // renders at the same size as dp.
        configuration.fontScale = 1.0f;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // scaledDensity is set equal to density to match; for example, density 2.0 with a system
        // font scale of 1.3 gives scaledDensity 2.0 instead of 2.6.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    @Override
    protected void onResume()
    {
    	Log2.logInfo("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

        if(subscription == null){
            subscription = new IntentDispatcher(this);
        }

        // Handlers are subscribed before register() is called (see attachSubscription), so no
        // broadcast can arrive before its handler exists.
        this.attachSubscription(subscription);
        // Marks the call screen active for MainActivity and CallActivity only; onPause clears it
        // again.
        setCallScreenActive(true);

        // Permission results are replayed here because onRequestPermissionsResult only stores
        // them; the action that asked for the permission runs again once the activity is back in
        // the foreground.
        if (Build.VERSION.SDK_INT >=23) {
            // A replay needs both stored results and a currentFragment; this class only clears
            // currentFragment, so the requester has to set it before asking for the permission.
            if (permissionResults != null && permissionResults.size() > 0 && currentFragment != null) {
                switch (pendingPermissionRequest) {
                    // Code 2 is a microphone request made before a call: once granted, the dialer
                    // or contact-details fragment places its call again.
                    case 2:
                        if (permissionResults.get("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                            Log2.logDebug("PERMISSION", "[" + getClass().getName() + "] PERMISSION GRANTED -> RECORD_AUDIO");
                            if (currentFragment instanceof DialerFragment) {
                                ((DialerFragment) currentFragment).placeCall();
                            } else if (currentFragment instanceof ContactDetailsFragment) {
                                ((ContactDetailsFragment) currentFragment).placeCall();
                            }
                        }
                        break;
                    // Code 7 is the phone-call permission, and each fragment type that can start a
                    // call repeats its own call method.
                    case 7:
                        if (permissionResults.get("android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
                            if (currentFragment instanceof DialerFragment) {
                                ((DialerFragment) currentFragment).placeCall();
                            } else if (currentFragment instanceof LocalAccessFragment) {
                                ((LocalAccessFragment) currentFragment).callReceiver();
                            } else if (currentFragment instanceof ContactDetailsFragment) {
                                ((ContactDetailsFragment) currentFragment).placeCall();
                            }
                        }
                        break;
                    // Code 4 reloads the contacts list once contact access has been granted.
                    case 4:
                        if (permissionResults.get("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                            if (currentFragment instanceof ContactsFragment) {
                                ((ContactsFragment) currentFragment).reloadContent();
                            }
                        }
                        break;
                    // Code 9 reloads the call log either in the dialer or, for the history screen,
                    // through the shared contactsView.
                    case 9:
                        if (permissionResults.get("android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED) {
                            Log2.logTrace("PERMISSION", "[" + getClass().getName() + "] PERMISSION GRANTED -> READ_CALL_LOG");
                            if(currentFragment instanceof  DialerFragment){
                                ((DialerFragment) currentFragment).reloadCallLog();
                            }else if(currentFragment instanceof  CallHistoryFragment) {
                                MobileApplication.instance.contactsView.refreshCallLog();
                            }
                        }
                        break;
                    // Code 6 restarts the diagnose test after a microphone grant.
                    case 6:
                        if (permissionResults.get("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED){
                            if (currentFragment instanceof DiagnoseFragment) {
                                ((DiagnoseFragment) currentFragment).startTest();
                            }
                        }
                        break;
                }
            }
            // Cleared after every resume on API 23 and above, whether or not a replay ran, so a
            // stale fragment cannot receive a later result; code 1 results are stored but have no
            // branch here and are only cleared.
            currentFragment = null;
            if(permissionResults != null) {
                permissionResults.clear();
            }
        }

        super.onResume();
        // Records the resumed state in the static flag only after super.onResume() has returned.
        setResumed();
    }
    
    @Override
    protected void onPause()
    {
    	Log2.logInfo("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

        // The dispatcher is unregistered on every pause, so toast and alert broadcasts sent while
        // no activity is resumed are not handled here.
        this.detachSubscription(subscription);
        setCallScreenActive(false);
        super.onPause();
        setPaused();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() 
    {
        // Takes the last non-null fragment in the activity's fragment list as the one the back
        // press belongs to.
        FragmentManager fm = this.getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        Fragment f = null;

        if (fragments != null)
        {
            for (Fragment fragment : fragments)
            {
                if (fragment != null)
                    f = fragment;
            }
        }
        if (f != null)
        {
            // For the tab container, the current tab's body fragment may consume the back press
            // itself; only when it returns false does navigation move to the back stacks.
            if (TabControlFragment.class.getName().equals(f.getTag()))
            {
                TabControlFragment tabcontrol = (TabControlFragment) f;
                BaseFragment body = tabcontrol.getCurrentTabFragment();

                if (body != null)
                {
                    if (!body.onBackPressed())
                    {
                        Log2.logInfo("ACTIVITY", "[" + BaseActivity.this.getClass().getName() + "] > onBackPressed(), pop backstack");

                        // Pops the tab control's own child back stack first, and the activity back
                        // stack only when the child stack is empty.
                        if (tabcontrol.getChildFragmentManager().getBackStackEntryCount() > 0)
                        {
                            try {
                                tabcontrol.getChildFragmentManager().popBackStack();
                            } catch (Exception e) {
                                Log2.logDebug("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
                            }

            			} else {
                            Log2.logInfo("ACTIVITY", "[" + BaseActivity.this.getClass().getName() + "] > onBackPressed(), No other containers active?? -> pop backstack");

                            // popBackStackImmediate runs the pop at once instead of queueing it;
                            // errors are logged and the back press is then dropped.
                            if (fm.getBackStackEntryCount() > 0) {
                                Log2.logInfo("ACTIVITY", "[" + BaseActivity.this.getClass().getName() + "] > -> pop backstack immediate! ("
                                        + fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName() + " - " + fm.getBackStackEntryCount() + ")");
                                try {
                                    fm.popBackStackImmediate();
                                } catch (Exception e) {
                                    Log2.logDebug("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
                                }

                            } else {
                                Log2.logInfo("ACTIVITY", "[" + BaseActivity.this.getClass().getName() + "] > onBackPressed(), Nothing on the backstack call super.onBackPressed");
                                // With nothing left to pop on either stack, the user is asked to
                                // confirm exiting instead of the activity simply finishing.
                                askForExit2();
                            }
                        }
                    }
                } else {
                    // No current tab body: the platform's default back handling applies.
                    super.onBackPressed();
                }
            } else {
                // A RegistrationFragment on top may consume the back press completely, and then
                // nothing else runs.
                if (RegistrationFragment.class.getName().equals(f.getTag())) {
                    RegistrationFragment registrationFragment = ((RegistrationFragment) f);
                    if (registrationFragment.onBackPressed())
                        return;
                }

                // A fragment with its own child back stack must be a BaseFragment here, because it
                // is cast without a check before being asked to handle the back press.
                if (f.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    BaseFragment body = (BaseFragment) f;
                    if (!body.onBackPressed()) {
                        super.onBackPressed();
                    }
                } else if (fm.getBackStackEntryCount() == 0) {
                    // An empty activity back stack asks to exit instead of finishing the last
                    // activity.
                    askForExit2();
                } else {
                    try {
                        super.onBackPressed();
                    } catch (Exception e) {
                        Log2.logDebug("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
                    }
                }
            }
        } else {
            askForExit2();
        }
    }
    
    public void notifyKeyboardVisibilityChanged(boolean keyboardVisible) 
    {
    	Log2.logInfo("ACTIVITY", "[" + BaseActivity.this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + keyboardVisible + ") <<<<<<<<<<");

    	// Every visible top-level fragment is cast to BaseFragment without a check, so each
    	// fragment that can be visible in these activities must extend it.
    	List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments)
        {
        	if ((f != null) && (f.isVisible()))
        	{                
        		Log2.logInfo("ACTIVITY", "[" + BaseActivity.this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + keyboardVisible + ") <<<<<<<<<< (" + f.getClass().getName() + ")");
        		((BaseFragment) f).onKeyboardVisibilityChanged(keyboardVisible);
        	}
		}
	}
    
    public MobileVoipApplication getVoipApplication() {
        return (MobileVoipApplication) getApplication();
    }
    
    private void attachSubscription(BroadcastSubscription subscription) {
		// The subclass hook adds its handlers first, and register() then activates the whole set.
		registerBroadcastReceivers2(subscription);
        ((IntentDispatcher) subscription).register();
	}
    
    /**
     * Subclasses that override this must call super to keep the toast and alert-dialog handlers;
     * without super those broadcasts are no longer shown.
     */
    protected void registerBroadcastReceivers2(BroadcastSubscription subscription) {
		Log2.logWarning("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");

        subscription.subscribe("solredor.MobileApplication.Value.POPUP_TOAST", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(final Intent intent) {
                Log2.logDebug("ACTIVITY", "[" + getClass().getName() +"] >>>>>>>>  RECEIVED: BROADCASTID_POPUP_TOAST <<<<<<<<<<");
                // Shown on currentActivity rather than on this activity, so the toast appears on
                // whichever activity that field points to.
                currentActivity.showPopupToast(intent);
            }
        });
        
        subscription.subscribe("solredor.MobileApplication.Value.ALERTDIALOG", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(final Intent intent) {
            	Log2.logInfo("ACTIVITY", "[" + getClass().getName() +"] >>>>>>>>  RECEIVED: BROADCASTID_ALERTDIALOG <<<<<<<<<<");
            	currentActivity.showAlertDialog(intent);
            }
        });
    }
    
    /**
     * Undoes only register(); the handlers stay subscribed to the same dispatcher, which onResume
     * reuses.
     */
    private void detachSubscription(BroadcastSubscription subscription) {
		Log2.logWarning("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  unregisterBroadcastReceivers() <<<<<<<<<<");
		
		((IntentDispatcher) subscription).unregister();
	}

    /**
     * Same as switchTab without extras, so a MobileTopUp switch broadcasts a null phone number.
     */
    public void goToTab2(TabFragmentType tabType)
    {
        switchTab(tabType, null);
    }

    /**
     * Switches every TabControlFragment found by tag, then runs the extra step for the chosen tab
     * type; null or Unknown does nothing.
     */
    public void switchTab(TabFragmentType type, Bundle bundle)
    {
        String phonenumber = null;

        if (type != null && type != TabFragmentType.Unknown)
        {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null)
            {
                for (int i = 0; i < fragments.size(); i++)
                {
                    if (fragments.get(i) != null)
                    {
                        if (TabControlFragment.class.getName().equals(fragments.get(i).getTag()))
                        {
                            TabControlFragment tabControl = (TabControlFragment) fragments.get(i);
                            if (tabControl != null) {
                                tabControl.goToTab(type);

                                switch (type)
                                {
                                    case Message:
                                        // Message opens the compose view straight in this activity
                                        // (switchInActivity true) instead of through a broadcast,
                                        // with the given bundle as arguments.
                                        openDetailsView(ComposeMessageFragment.class, bundle, null, true);
                                        break;
                                    case MobileTopUp:
                                        // A missing bundle or missing "phonenumber" extra yields
                                        // null.
                                        phonenumber = bundle != null ? bundle.getString("phonenumber", null) : null;
                                        // The top-up broadcast is sent for a null number or a
                                        // non-empty one, and skipped only for an empty string.
                                        if (phonenumber == null || !phonenumber.isEmpty())
                                        {
                                            Intent intent = new Intent("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER");
                                            intent.putExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER", phonenumber);
                                            sendBroadcast(intent);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike switchTab, matches the tab control by exact class and stops after the first one; the
     * body tab is switched only when the current tab fragment is a CallTabControlFragment.
     */
    public void switchTabAndBody(TabFragmentType tabType, BodyFragmentType bodyType, Intent intent)
    {
        if(tabType != null && bodyType != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i) != null) {
                        if (fragments.get(i).getClass() == TabControlFragment.class) {
                            TabControlFragment tabControl = (TabControlFragment) fragments.get(i);
                            tabControl.goToTab(tabType);
                            BaseFragment baseFragment = tabControl.getCurrentTabFragment();
                            if (baseFragment instanceof CallTabControlFragment) {
                                CallTabControlFragment bodyFragment = (CallTabControlFragment) baseFragment;
                                bodyFragment.goToTab(bodyType);
                            }

                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Opens a details view without a target fragment and delivers the request by broadcast.
     */
    public void openDetails(Class<?> newFragmentClass, Bundle extras)
    {
        openDetailsWithFragment(newFragmentClass, extras, null);
    }

    public void openDetailsWithFragment(Class<?> newFragmentClass, Bundle extras, BaseFragment targetFragment)
    {
        openDetailsView(newFragmentClass, extras, targetFragment, false);
    }

    /**
     * Turns a fragment class into a details request: the layout id from the class's static
     * getLayoutIds() identifies the fragment to build, and the caller's extras become the new
     * fragment's arguments.
     */
    protected void openDetailsView(Class<?> newFragmentClass, Bundle extras, BaseFragment targetFragment, boolean switchInActivity)
    {
        int layout_id;

        try
        {
            // getLayoutIds must be public, static and return an Integer; invoke(null) fails for an
            // instance method, and any failure logs and returns without opening anything.
            Method method = newFragmentClass.getMethod("getLayoutIds");
            layout_id = (Integer) method.invoke(null);
        }
        catch (Throwable t)
        {
            Log2.logDebug("MobileVOIP", String.format(Locale.US, "Could not find LayoutID for class %s, did you implement a static getLayoutIds() function?", newFragmentClass.getName()));
            return;
        }

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW");
        // replaceExtras replaces any extras on the new intent with a copy of the caller's bundle;
        // the nested "DetailsActivityBundle" entry is added after that.
        intent.replaceExtras(extras);

        Bundle fragbundle = new Bundle();
        fragbundle.putInt("layout_id", layout_id);

        if (targetFragment != null)
        {
            // Pre-increment: the first target gets id 1; the put and the bundle entry are made
            // while CLock's lock is held, so two callers cannot share an id or overwrite each
            // other's entry.
            int targetID = ++nextTargetId; //increase first
            CLock.getInstance().myLock();
            pendingFragments.put(targetID, targetFragment); // put target fragment into list
            fragbundle.putInt("target", targetID); // put target fragment reference into the bundle
            CLock.getInstance().myUnlock();
        }

        intent.putExtra("DetailsActivityBundle", fragbundle);

        // true handles the request in this activity at once; false sends it as a broadcast
        // instead.
        if (switchInActivity) {
            switchToDetailsView(this, intent);
        } else {
            BaseActivity.this.sendBroadcast(intent);
        }
    }
    
    /**
     * Asks by broadcast for the active-call view to be removed; onCallFinished uses this.
     */
    public void removeActiveCallView()
    {
    	Intent intent = new Intent("solredor.MobileVoip.BroadCastId.REMOVE_ACTIVECALL_VIEW");
    	sendBroadcast(intent);
    }
    
    /**
     * Pops back to the deepest back-stack entry whose name matches any of the tags, removing that
     * entry and everything above it.
     */
    public void popBackStackToTag(String... tags)
    {
    	FragmentManager fm = getSupportFragmentManager();

        String lastTag = null;

    	// The scan goes from top to bottom and keeps overwriting lastTag, so the match nearest the
    	// bottom wins; with stack [A, X, B, Y] and tags {X, Y}, lastTag becomes X and only A
    	// remains.
    	for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--)
    	{    		
    		String tag = fm.getBackStackEntryAt(i).getName();
    		
    		for (int j = 0; j < tags.length; j++)
    		{
    			 if (tag.equals(tags[j]))
                 {
                     lastTag = tag;
                     break;
                 }
			}    		
		}    	
    	
		// If no tag matches, the back stack is left unchanged.
		if (lastTag != null)
		{
			try {
                fm.popBackStack(lastTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                Log2.logDebug("BASE", "Error: " + e.getMessage());
            }
		}
    }
    
    /**
     * Completes a details request made by openDetailsView: it checks the bundle and layout id,
     * attaches any pending target fragment and installs the new fragment in each
     * TabControlFragment.
     */
    protected void switchToDetailsView(BaseActivity activity, Intent intent)
    {
    	Bundle bundle = intent.getBundleExtra("DetailsActivityBundle");

        if (bundle == null)
        {
            Log2.logDebug("MobileVOIP", "Missing DetailsActivityBundle for DetailsActivity");
            return;
        }

        // -1 is the marker for a missing layout id; openDetailsView always stores one, so this
        // catches intents built elsewhere.
        int layout_id = bundle.getInt("layout_id", -1);

        if (layout_id == -1)
        {
            Log2.logDebug("MobileVOIP", "Received invalid layout_id for SWITCH_VIEW broadcast");
            return;
        }
        
        BaseFragment targetFragment = null;

        if (bundle.containsKey("target")) // check for target fragments existence
        {
            int targetID = bundle.getInt("target");
            // remove() both fetches and drops the pending entry, so a target is handed over only
            // once; an unknown id yields null and no target is set.
            targetFragment = pendingFragments.remove(targetID); // remove target fragment from pending list and attach it into newly created fragment
        }

        BaseFragment newFragment = BaseFragment.getFragmentById(layout_id);
        
        // The target was already removed from pendingFragments above, so when no fragment exists
        // for the layout id that target is discarded.
        if (newFragment == null)
        {
            Log2.logDebug("MobileVOIP", String.format(Locale.US, "Could not find a fragment for layout_id %d in SWITCH_VIEW broadcast (BaseActivity.switchToDetailsView)", layout_id));
            return;
        }

        // Request code 0 is used for every target.
        if (targetFragment != null)
            newFragment.setTargetFragment(targetFragment, 0);

        // The arguments are the whole intent extras, including the nested DetailsActivityBundle
        // with layout_id and target.
        newFragment.setArguments(intent.getExtras());
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
    	if(fragments != null){
            for (int i=0; i < fragments.size(); i++) {
                if (fragments.get(i) != null) {
                    // Every TabControlFragment whose tag matches receives the same new fragment
                    // instance.
                    if (TabControlFragment.class.getName().equals(fragments.get(i).getTag())) {
                        TabControlFragment tabControl = (TabControlFragment) fragments.get(i);
                        if (tabControl != null) {
                            tabControl.setDetailFragment(newFragment);
                        }
                    }
                }
            }
    	}    	
    }
    
    /**
     * Hiding makes the content view invisible and sets the window to fullscreen; showing undoes
     * both. The contentHidden guard makes repeated calls with the same value do nothing.
     */
    public void setContentHidden(boolean hideContent)
    {
        View content = this.findViewById(android.R.id.content);
        WindowManager.LayoutParams attributeParams = this.getWindow().getAttributes();

        if (hideContent && !contentHidden)
        {
            content.setVisibility(View.INVISIBLE);
            attributeParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentHidden = true;
            this.getWindow().setAttributes(attributeParams);
        }
        else if ((!hideContent) && contentHidden)
        {
            content.setVisibility(View.VISIBLE);
            // The XOR clears FLAG_FULLSCREEN because the hide branch set it and contentHidden
            // shows that branch ran last; if the flag were already clear, XOR would set it
            // instead.
            attributeParams.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentHidden = false;
            this.getWindow().setAttributes(attributeParams);
        }
    }

    /**
     * Builds a text description of the first proximity sensor for diagnostics; which of the three
     * messages comes back shows how far the lookup got.
     */
    public String getProximitySensorInfo()
    {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
        String result = "No proximity sensor detected";
        if (sensorList.size() > 0)
        {
            Sensor sensor = sensorList.get(0);
            if (sensor != null) {
                // This placeholder remains if reading the sensor properties or formatting throws,
                // since the exception is ignored.
                result = "getSensorList() returned a sensor, but no valid values could be read";
                try {
                    result = String.format(Locale.US, "ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f resolution=%f type=%d vendor=%s version=%d}",
                            sensor.getMaximumRange(),
                            sensor.getMinDelay(),
                            sensor.getName(),
                            sensor.getPower(),
                            sensor.getResolution(),
                            sensor.getType(),
                            sensor.getVendor(),
                            sensor.getVersion());
                } catch (Exception e) {

                }
            }
        }

        return result;
    }

    /**
     * Puts a fragment of the given class into the main pane, reusing an instance already
     * registered under the class name as tag, and adds a back-stack entry with the same name.
     */
    public void replaceMainFragment(Class<?> newFragmentClass)
    {
        if (newFragmentClass != null)
        {
            BaseFragment newFragment = null;
            FragmentManager fm = getSupportFragmentManager();

            newFragment = (BaseFragment) fm.findFragmentByTag(newFragmentClass.getName());

            if (newFragment == null)
            {
                try {
                    // newInstance needs an accessible no-argument constructor; if it fails, the
                    // error is logged and nothing is replaced.
                    newFragment = (BaseFragment) newFragmentClass.newInstance();
                } catch (Throwable t) {
                    Log2.logDebugWithError("MobileVOIP", "Could not create fragment", t);
                }
            }

            if (newFragment != null)
            {
                try {
                    // Errors such as a commit after the activity state was saved are logged
                    // instead of thrown, and the pane stays as it was.
                    fm.beginTransaction().replace(R.id.main_pane, newFragment, newFragment.getClass().getName())
                            .addToBackStack(newFragment.getClass().getName())
                            .commit();
                } catch (Throwable t) {
                    Log2.logDebugWithError("MobileVOIP", "Could not replace fragment", t);
                }
            }
        }
    }

    /**
     * Empty hook; subclasses may override it.
     */
    public void onStartupDone()
    {

    }

    /**
     * Ending a call only asks, by broadcast, for the active-call view to be removed.
     */
    public void onCallFinished()
    {
        removeActiveCallView();
    }

    public CallServiceConnection getServiceConnection()
    {
        return serviceConnection;
    }

    /**
     * Shorthand: no callback number and the call screen brought to front.
     */
    public void startCall(String callType, String phoneNumber, String name)
    {
        startCallWithFlag(callType, phoneNumber, name, true);
    }

    public void startCallWithCallBack(String callType, String phoneNumber, String name, String callbackNumber)
    {
        startCallActivity(callType, phoneNumber, name, callbackNumber, true);
    }
    
    public void startCallWithFlag(String callType, String phoneNumber, String name, boolean bringToFront)
    {
        startCallActivity(callType, phoneNumber, name, null, bringToFront);
    }

    /**
     * Shared by all call-start variants: it stores the bring-to-front choice in the static flag
     * and starts CallActivity with the call details as extras.
     */
    public void startCallActivity(String callType, String phoneNumber, String name, String callbackNumber, boolean bringToFront)
    {
        bringCallToFront = bringToFront;

        Intent intent = new Intent(BaseActivity.this, CallActivity.class);
        // The extra keys are literal strings, so whatever reads them has to use exactly this
        // spelling; the callback number is stored even when it is null, and the name only when it
        // is non-null.
        intent.putExtra("MobibleVoipCallActivity_Call_Type", callType);
        intent.putExtra("MobibleVoipCallActivity_Phone_Number", phoneNumber);
        intent.putExtra("MobibleVoipCallActivity_CallBack_Number", callbackNumber);
        if (name != null)
            intent.putExtra("MobibleVoipCallActivity_Name", name);
        // SINGLE_TOP reuses a CallActivity already on top (it gets onNewIntent), NEW_TASK lets it
        // start from any context, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
    
    public void showCallActivity()
    {
        openCallActivity(true);
    }
    
    /**
     * Brings CallActivity forward without call extras; REORDER_TO_FRONT moves an existing instance
     * in the task to the top instead of creating another one.
     */
    public void openCallActivity(boolean bringToFront)
    {
        bringCallToFront = bringToFront;

        Intent intent = new Intent(BaseActivity.this, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Returns to MainActivity and reuses an existing instance through SINGLE_TOP and
     * REORDER_TO_FRONT.
     */
    public void openMainActivity()
    {
        Intent intent = new Intent(BaseActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public boolean isCallScreenActive()
    {
        return callScreenActive;
    }

    private void setCallScreenActive(boolean callScreenActive)
    {
    	// Only MainActivity and CallActivity track the call screen; for all other activities the
    	// call is ignored and isCallScreenActive stays false.
    	if ((this instanceof MainActivity) || (this instanceof CallActivity))
    		this.callScreenActive = callScreenActive;
    }    

    /**
     * Shows a yes/no exit confirmation; "Yes" shuts the app down by killing its process, and "No"
     * only closes the dialog.
     */
    protected void askForExit2()
    {
        AlertDialog.Builder builder =     new AlertDialog.Builder(this);

        String version = getResources().getString(R.string.hello);
        // The ask_for_exit resource is a format string that receives the R.string.hello text as
        // its argument.
        builder.setTitle(String.format(Locale.US, getResources().getString(R.string.ask_for_exit), version));
        
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
            	Log2.logTrace("BASEACTIVITY", "[askForExit()] >>> Application will Exit <<<");
            	
            	// exitApp runs first so the account handler can shut down before the process dies.
            	exiting = true;
                ((MobileVoipApplication) getApplication()).userAccountHandler.exitApp();

            	// Killing the process ends it at once, so onPause, onDestroy and the service
            	// unbinding of this activity do not run.
            	int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);
            }
        });
        
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            }
        });
        
        builder.show();        
    }

    @Override
    protected void onDestroy()
    {
        created = false;
        resumed = false;
        // Pairs with the bindService in onCreate; every onDestroy releases the connection this
        // instance bound.
        unbindService(serviceConnection);
        super.onDestroy();
    }
    
    /**
     * Shows the pending alert whose id comes with the broadcast, as either a custom layout or a
     * standard AlertDialog depending on a setting; with no matching pending alert nothing is
     * shown.
     */
    public void showAlertDialog(Intent intent)
    {
    	// A missing id extra defaults to 0, and that value is passed to getPendingAlert like any
    	// other id.
    	int alertID = intent.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);
    	alertDialog = null;
    	alertBuilder = null;
        AppUserControlListener.AlertInfo alertInfo = null;

        // The lookup runs while CLock's lock is held, and the finally block releases it even if
        // getPendingAlert throws.
        CLock.getInstance().myLock();

        try
        {
            alertInfo = ((MobileVoipApplication) getApplication()).userAccountHandler.getPendingAlert(alertID);

            if (alertInfo != null)
            {
                // The builder exists only when an alert was found, so alertBuilder != null below
                // means alertInfo is non-null too.
                alertBuilder = new AlertDialog.Builder(currentActivity);
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        if (alertBuilder != null)
        {
            // The show_customdialog setting chooses the inflated dialog_alert layout with its own
            // title and message views over the platform title and message.
            if(((MobileVoipApplication) getApplication()).smsHandler.isEnabled(AppSettings.SettingKey.show_customdialog))
            {
                LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View dialog = inflater.inflate(R.layout.dialog_alert, (ViewGroup) findViewById(R.id.alertdialog_layout_root));

                TextView title = (TextView) dialog.findViewById(R.id.CustomDialog_Title);

                if (alertInfo != null)
                {
                    title.setText(alertInfo.title);
                    ((TextView) dialog.findViewById(R.id.CustomDialog_Message)).setText(alertInfo.message);
                }

                try
                {
                    // The builder is created again with the dialog theme; if that constructor is
                    // missing, the untyped builder is used instead.
                    alertBuilder = new AlertDialog.Builder(currentActivity, R.style.AppTheme_AlertDialog);
                }
                catch (NoSuchMethodError e)
                {
                    alertBuilder = new AlertDialog.Builder(currentActivity);
                }

                if (alertInfo != null && alertInfo.positiveButton != null)
                    alertBuilder.setPositiveButton(alertInfo.positiveButton.label, alertInfo.positiveButton.listener);
                if (alertInfo != null && alertInfo.negativeButton != null)
                    alertBuilder.setNegativeButton(alertInfo.negativeButton.label, alertInfo.negativeButton.listener);

                alertDialog = alertBuilder
                    .setView(dialog)
                    .create();
                alertDialog.show();
            }
            else
            {
                if (alertInfo != null)
                {
                    alertBuilder.setTitle(alertInfo.title);
                    alertBuilder.setMessage(alertInfo.message);

                    if (alertInfo.positiveButton != null)
                        alertBuilder.setPositiveButton(alertInfo.positiveButton.label, alertInfo.positiveButton.listener);
                    if (alertInfo.negativeButton != null)
                        alertBuilder.setNegativeButton(alertInfo.negativeButton.label, alertInfo.negativeButton.listener);
                }
                // alertDialog keeps the shown dialog so dismissAlertDialog can cancel it later.
                alertDialog = alertBuilder.create();
                alertDialog.show();
            }

        }
    }
    
    /**
     * cancel() fires the dialog's cancel listener and then dismisses it; nothing happens if no
     * dialog has been shown yet.
     */
    public void dismissAlertDialog()
    {
    	if (alertDialog != null)
    		alertDialog.cancel();
    }    
    
    /**
     * Builds a toast from the custom R.layout.toast using title, text, duration and gravity
     * extras; without a message view in that layout no toast is shown.
     */
    public void showPopupToast(Intent intent)
    {
    	popupToast = null;
    		
    	String title = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE");
    	String text = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
    	// Duration defaults to LENGTH_LONG; gravity 0 means no gravity was sent.
    	int duration = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", Toast.LENGTH_LONG);
        int gravity= intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY",0);
    	
		LayoutInflater inflater = getLayoutInflater();
		View toastView = inflater.inflate(R.layout.toast,(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView titleTextView = (TextView) toastView.findViewById(R.id.title);
		TextView textTextView = (TextView) toastView.findViewById(R.id.message);

        // The title view is changed only for a non-empty title; otherwise the layout's own
        // visibility is kept.
        if (titleTextView != null && title != null && !title.isEmpty()) {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        }

    	if (textTextView != null)
        {
            textTextView.setVisibility(View.VISIBLE);
    		textTextView.setText(text);

            popupToast = new Toast(this);
            // Any value other than LENGTH_SHORT is treated as LENGTH_LONG, so a custom duration
            // such as 5000 becomes a long toast.
            if (duration != Toast.LENGTH_SHORT)
                popupToast.setDuration(Toast.LENGTH_LONG);
            else
            	popupToast.setDuration(Toast.LENGTH_SHORT);
            popupToast.setView(toastView);
            // Gravity 0 leaves the platform's default toast position.
            if(gravity!=0) {
                popupToast.setGravity(gravity,0,0);
            }
            popupToast.show();
    	}
    }

    public Drawable getDrawableCompat(int drawable)
    {
        return ContextCompat.getDrawable(this, drawable);
    }    

    /**
     * Reports whether at least one activity can handle the intent, so a caller can check before
     * startActivity.
     */
    public static boolean canResolveIntent(Context c, Intent intent)
    {
    	boolean result = false;
    	
    	PackageManager packageManager = c.getPackageManager();
    	// MATCH_DEFAULT_ONLY counts only activities declaring CATEGORY_DEFAULT, which is what
    	// startActivity with an implicit intent resolves against.
    	List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        
    	if (list.size() > 0)
    		result = true;

        return result;
    }

    /**
     * Stores the grant results for onResume to act on instead of acting here; results with empty
     * arrays are ignored and leave the previous state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (permissions.length > 0 && grantResults.length > 0) {

            Log2.logDebug("PERMISSION", "[ACTIVITY] Request Permission Result for requestCode: " + requestCode + ", permission: " + permissions[0] + ", granted: " + grantResults[0]);

            // Only the latest request's results are kept.
            permissionResults.clear();

            switch (requestCode) {
                // These codes each ask for one permission; a multi-permission result for them is
                // not stored and the pending code is left unchanged.
                case 2:
                case 4:
                case 6:
                case 7:
                    if (permissions.length == 1) {
                        permissionResults.put(permissions[0], grantResults[0]);
                        pendingPermissionRequest = requestCode;
                    }
                    break;
                // Codes 1 and 9 may carry several permissions, and each name/result pair is
                // stored.
                case 1:
                case 9:
                    for (int i = 0; i < permissions.length; i++) {
                        permissionResults.put(permissions[i], grantResults[i]);
                    }
                    pendingPermissionRequest = requestCode;
                    break;
                // Unknown codes go to the framework handler and turn replay off.
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    pendingPermissionRequest = 0;
                    break;
            }
        }
    }

    /**
     * Returns Unknown when no TabControlFragment is registered under its class-name tag.
     */
    public TabFragmentType getCurrentTabType()
    {
        TabFragmentType type = TabFragmentType.Unknown;

        TabControlFragment fragment = (TabControlFragment) this.getSupportFragmentManager().findFragmentByTag(TabControlFragment.class.getName());

        if (fragment != null)
        {
            type = fragment.getCurrentFragmentType();
        }

        return type;
    }

    /**
     * Shows the title of the fragment in the main pane in the action bar; a fragment without a
     * title leaves the current one.
     */
    public void updateTitle()
    {
        // Looks at whatever fragment currently occupies main_pane; a fragment that is not a
        // BaseFragment, or no action bar, leaves the title unchanged.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_pane);
        ActionBar actionBar = getSupportActionBar();

        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).mTitle != null && actionBar != null)
        {
            actionBar.setTitle(((BaseFragment) fragment).mTitle);
        }
    }

    @Override
    public void onLowMemory()
    {
        // The memory figures go to the crash reporter before the framework's own low-memory
        // handling.
        CrashReporter.log(this.getClass().getName() + ".onLowMemory() > Running low on memory!! -> heap memory: used/available/max " + getMemoryUsage());
        super.onLowMemory();
    }

    /**
     * Formats heap use in megabytes as used / total / max.
     */
    protected String getMemoryUsage()
    {
        Runtime rt = Runtime.getRuntime();

        long maxMemory = rt.maxMemory();
        long totalMemory = rt.totalMemory();
        // This value is the heap in use (total minus free); for example total 64 MB and free 16 MB
        // give 48 MB, and with max 256 MB the result reads "(48.00 Mb / 64.00 Mb / 256.00 Mb)".
        long freeMemory = rt.totalMemory() - rt.freeMemory();
        int mb = 1024*1024;

        return String.format(Locale.US, "(%.2f Mb / %.2f Mb / %.2f Mb)", freeMemory / (double) mb, totalMemory / (double) mb, maxMemory / (double) mb);
    }

    /**
     * True between the latest onCreate and the latest onDestroy of any subclass.
     */
    public static boolean isCreated()
    {
        return created;
    }

    /**
     * The resumed flag is static and shared by all activities; onResume sets it and onPause clears
     * it.
     */
    public static void setResumed()
    {
        resumed = true;
    }

    public static void setPaused()
    {
        resumed = false;
    }

    /**
     * Only stored and returned here, with no effect inside this class.
     */
    public static boolean isSkipPermissionFlow() {
        return skipPermissionFlow;
    }

    public static void setSkipPermissionFlow(boolean skip) {
        skipPermissionFlow = skip;
    }

    /**
     * Shows the fragment class in the main pane from the navigation drawer. It returns true when a
     * transaction was committed or the class is null, and false when the target is refused,
     * already on top or cannot be created.
     */
    public boolean navigateToFragment(Class<?> newFragmentClass, DrawerLayout mDrawerLayout, ListView mDrawerListView, String fragmentTitle) {

        if (newFragmentClass != null) {
            // The diagnose screen is refused while any call is active: the user sees a centered
            // message and nothing changes.
            if (newFragmentClass.getName() == DiagnoseFragment.class.getName() && CallManager.getInstance().getActiveCallCount() != 0){
                String error = this.getResources().getString(R.string.DrawerBaseActivity_DiagnoseCallActive);
                ((MobileVoipApplication) this.getApplication()).userAccountHandler.showMessage(error, Toast.LENGTH_LONG, Gravity.CENTER);
                return false;
            }

            BaseFragment newFragment = null;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            List<Fragment> fragments = fm.getFragments();
            boolean otherTabActive = fm.findFragmentByTag(TabControlFragment.class.getName()) != null;
            boolean popped = false;

            // Scans the fragments for an existing instance of the class and for the last non-null
            // one, which is taken as the top.
            Fragment topFragment = null;
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    if (fragment.getClass() == newFragmentClass) {
                        newFragment = (BaseFragment) fragment;
                    }

                    topFragment = fragment;
                }
            }

            // Navigating to the fragment already on top only closes the drawer, when both drawer
            // views are given.
            if (newFragment != null && newFragment == topFragment) {
                if (mDrawerLayout != null && mDrawerListView != null)
                    mDrawerLayout.closeDrawer(mDrawerListView);
                return false;
            }

            // A new instance needs an accessible no-argument constructor; it gets the drawer
            // title, and a creation failure returns false without touching the stacks.
            if (newFragment == null) {
                try {
                    newFragment = (BaseFragment) newFragmentClass.newInstance();
                    newFragment.setFragmentTitle(fragmentTitle);
                } catch (Throwable t) {
                    Log2.logDebugWithError("MobileVOIP", "Could not create fragment", t);
                    return false;
                }
            }

            // Pops entries from the top until it reaches one named after the target class. For
            // example, with stack [Contacts, Settings, About] and target Settings, About is
            // popped, Settings is found and popped becomes true; if no entry matches, every entry
            // is popped.
            for (int i = fm.getBackStackEntryCount(); i > 0; i--) {
                if (newFragment.getClass().getName().equals(fm.getBackStackEntryAt(i - 1).getName())) {
                    popped = true;
                    break;
                }else{
                    try{
                        fm.popBackStack();
                    }catch (Exception e) {
                        Log2.logDebug("BASE", "Error: " + e.getMessage());
                    }
                }
            }

            // The pops above are queued before this transaction is committed, so they run before
            // the replace.
            transaction.replace(R.id.main_pane, newFragment, newFragment.getClass().getName());

            // A back-stack entry is added only after the first run, for fragments other than the
            // tab control, while a tab control exists and when the target was not already on the
            // stack; this keeps an existing entry from being added again.
            if(!isFirstTimeRun() && newFragment.getClass() != TabControlFragment.class && otherTabActive && !popped) {
                transaction.addToBackStack(newFragment.getClass().getName());
            }
            transaction.commit();

            return true;
        }else{
            return true;
        }
    }

    /**
     * Reads the activity's own preferences file, so each activity class keeps its own flag; if the
     * key is missing the value is true.
     */
    protected boolean isFirstTimeRun()
    {
        return this.getPreferences(Context.MODE_PRIVATE).getBoolean("FirstTimeRun", true);
    }

    /**
     * Reads the shared "startup_prefs" file; a missing key or any error while reading gives true.
     */
    public boolean isFirstTimePolicy()
    {
        boolean firstTimePolicy = true;
        try
        {
            SharedPreferences prefs = getSharedPreferences("startup_prefs", MODE_PRIVATE);
            firstTimePolicy = prefs.getBoolean("FirstTimePolicy", true);
        }
        catch (Throwable t) {
        }

        return firstTimePolicy;
    }

    /**
     * Same pattern as isFirstTimePolicy for the "FirstTimePermission" key: missing or unreadable
     * means true.
     */
    public boolean isFirstTimePermission()
    {
        boolean firstTimePermission = true;
        try
        {
            SharedPreferences prefs = getSharedPreferences("startup_prefs", MODE_PRIVATE);
            firstTimePermission = prefs.getBoolean("FirstTimePermission", true);
        }
        catch (Throwable t) {
        }

        return firstTimePermission;
    }
}
