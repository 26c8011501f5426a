/*
 * Hosts the app's main pane and detail pane of fragments, shows either a login screen or the tab
 * screen at start, and turns dial and SMS intents from other apps into calls or message
 * composition. When the user is not logged on, the number or SMS is kept in postponedNumber or
 * postponedSms behind a cancellable progress dialog. The CURRENT_USER_STATE_CHANGED broadcast
 * handler later runs it once the account reports LoggedOn. Broadcast handlers and listeners
 * refresh the action bar through invalidateOptionsMenu, which rebuilds the active-call counter and
 * balance items in onCreateOptionsMenu. Child fragments report detail, container, footer and
 * verified-number changes through the BaseFragment listener interfaces implemented here.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.AppSettings;
import solredor.MobileVoip.account.AppUserControl;
import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.account.SmsManager;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.fragments.container.ContainerFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipJumper.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

/**
 * Implements the BaseFragment callbacks so fragments can ask the activity to swap detail
 * fragments, toggle panes and footers, or forward a verified number, without knowing each other.
 */
public class MainActivity extends MobileApplicationTabActivity  
		implements BaseFragment.OnDetailChangeListener, BaseFragment.OnDisplayDetailFragmentListener,  
		BaseFragment.OnContainerItemChangedListener, BaseFragment.OnUpdateVerifiedNumberListener, BaseFragment.OnFooterVisibilityListener {

	// Instance
	public static MainActivity instance;	
	
	// Fragment Control	
	private final HashMap<Class<?>, BaseFragment> fragmentCache = new HashMap<Class<?>, BaseFragment>();
	
	// user control
	private static boolean userLoggedOn = false;	
	
	// call control
	private static boolean activeCallPresent = false;
	/**
	 * Single shared dialog for postponed calls and SMS. It is set to null whenever it is dismissed
	 * or cancelled, so showProgressDialog knows to build a new one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Number waiting for log-on. Only one is kept: a later postponeCall overwrites it, and
	 * startPostponedCall or a cancel of the dialog clears it.
	 */
	private String postponedNumber = null;
	/**
	 * SMS waiting for log-on. Like postponedNumber, only one is kept. It is cleared when the
	 * message is composed or the dialog is cancelled.
	 */
	private SmsManager.SmsDetails postponedSms = null;
	/**
	 * Only written by onSaveInstanceState and onRestoreInstanceState, so the value survives
	 * activity recreation.
	 */
	private boolean permissionsChecked = false;
	
	public MainActivity(){
		Log2.logInfo("ACTIVITY", "Constructing MainActivity");		
	}	
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		// Set Instance
		instance = this;
		// Write Debug Info
		Log2.logInfo("MAINACTIVITY",
				"[" + this.getClass().getName() + "] >>>>>>>>  onCreate()  <<<<<<<<<<");	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		
			// super.onCreate has already restored any saved fragments, so a non-empty main pane
			// means the activity was recreated. The launch intent is then not handled a second
			// time, which would otherwise dial the same number again.
			if(isMainPaneEmpty()){
		 		handleIntent(getIntent());
			}
		// Initialize Layout Items (Actionbar)
		setupDrawer();		
		// Initialize Fragment
		initMainFragment();
		// Restore active call fragment after activity recreation
		if (getIntent().getBooleanExtra("activecall", false)) { 
			Log2.logInfo("CALL", "Restoring active call");
			// The activecall extra reopens the ongoing call screen in the detail area after the
			// main fragment is set up.
			openDetailsView(ActiveCallFragment.class, null, null, true);
		}
		Log2.logInfo("ACTIVITY", "[" + this.getClass().getName() + "] > onCreate: used heap memory: " + getMemoryUsage());		
	}	
	@Override public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Registers this activity's handlers first, then calls the base class so it can add its own
	 * subscriptions.
	 */
	@Override
	protected void registerBroadcastReceivers2(BroadcastSubscription subscription) {
		{
			// Captured because inside the anonymous handler `this` refers to the handler, not to
			// the activity.
			final BaseActivity activity = this;
			subscription.subscribe("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW", new IntentDispatcher.IntentHandler() {
				@Override
				public void receive(Intent intent) {
					switchToDetailsView(activity, intent);
				}
			});
		}

		subscription.subscribe("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN",
			new IntentDispatcher.IntentHandler() {
				@Override
				public void receive(Intent intent) {
				// A missing extra reads as false, so the menu is rebuilt only when the broadcast
				// explicitly marks a balance update.
				boolean b = intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);
				if (b) {
					CLock.getInstance().myLock();
					try {
						invalidateOptionsMenu();
					} finally {
						CLock.getInstance().myUnlock();
					}
				}
			}
		});		
		subscription.subscribe("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT",
			new IntentDispatcher.IntentHandler() {
				@Override
				public void receive(Intent intent) {
					// A missing count reads as 0, so activeCallPresent becomes false. For example,
					// a count of 2 sets it to true and 0 clears it.
					int activeCallCount = intent.getIntExtra(
							"solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", 0);
					if (activeCallCount > 0) {
						activeCallPresent = true;
					} else {
						activeCallPresent = false;
					}
					CLock.getInstance().myLock();
					try {
						invalidateOptionsMenu();
					} finally {
						CLock.getInstance().myUnlock();
					}
				}
			});
		subscription.subscribe("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE",
			new IntentDispatcher.IntentHandler() {
				@Override
				public void receive(Intent intent) {
					handleBuyCreditRequest();
				}
			});

		subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED",
			new IntentDispatcher.IntentHandler() {
				@Override
				public void receive(Intent intent) {
					CLock.getInstance().myLock();
					try {
						invalidateOptionsMenu();
					} finally {
						CLock.getInstance().myUnlock();
					}
					// The state is read from the account handler rather than from the intent, so
					// any state other than LoggedOn clears userLoggedOn.
					if (((MobileVoipApplication) getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
						userLoggedOn = true;
						// A pending call is started before a pending SMS. Both can be waiting at
						// once, and each is cleared by its own start method.
						if (hasPostponedCall()) {
							Log2.logWarning("ACTIVITY",
									"[" + this.getClass().getName() + "] receive - Starting postponed call after user logged on");
							startPostponedCall();							
						}
						if (postponedSms != null) {
							startPostponedSms();
						}
					} else {
						userLoggedOn = false;
					}
				}
			});
		// Calling base class to register other receivers 
		super.registerBroadcastReceivers2(subscription);
	}

	// Methods
	private void initMainFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = fm.findFragmentById(R.id.main_pane); 
		// On a first run the login fragment is the main pane; otherwise the tab control fragment
		// is.
		if (isFirstTimeRun()) {
			try {
				android.os.Process.myPid();
				Runtime.getRuntime().exec("logcat -P \"" +""+ "\"").waitFor();
			} catch (Exception ex) {
				// A failing external command is only logged, and startup continues with fragment
				// setup.
				ex.printStackTrace();
				Log2.logDebug("MOBILEAPPLICATION",
						"[" + this.getClass().getName() + "] Exception: "
						+ ex.getMessage());
			}
			// Login Fragment
			if (fm.findFragmentByTag(LoginDetailsFragment.class.getName()) == null && fragment == null) {
				// A new fragment is built only when neither a tagged fragment nor a restored
				// main-pane fragment exists. Otherwise `fragment` keeps the restored instance and
				// is committed again in its place.
				fragment = BaseFragment.getFragmentById(LoginDetailsFragment.getLayoutIds());
			}
		} else {
			// TabControl Fragment
			if (fm.findFragmentByTag(TabControlFragment.class.getName()) == null && fragment == null) {
				fragment = BaseFragment.getFragmentById(TabControlFragment.getLayoutIds());
			}
		}
		// Replace fragment with new one
		ft.replace(R.id.main_pane, fragment, fragment.getClass().getName());
		ft.commit();
	}
	
	// Load a  main pane fragment.
	public void showMainFragment(Class<?> mainFragmentClass) {
		BaseFragment fragment = null;
		// Instances are cached per class, so showing the same class again reuses the same fragment
		// object and whatever state it holds.
		if (fragmentCache.containsKey(mainFragmentClass))
		{
			fragment = fragmentCache.get(mainFragmentClass);
		}
		else 
		{
			try {
				// newInstance needs a public no-argument constructor. On any failure the error is
				// logged, `fragment` stays null and nothing is shown.
				fragment = (BaseFragment) mainFragmentClass.newInstance();
				fragmentCache.put(mainFragmentClass, fragment);
			} catch (Throwable t) {
				Log2.logDebugWithError("MobileVOIP", "Could not create fragment", t);
			}
		}
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();					
			Log2.logInfo("ACTIVITY", "[" + this.getClass().getName() + "] > displayMainFragment > Add fragment: " + fragment.getClass().getName());
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.main_pane, fragment, fragment.getClass().getName());	
			// Do not add "stay" fragments to backstack
			if (fragment.getClass().getName() != TabControlFragment.class.getName()) {
				// Every other main fragment gets a back-stack entry named after its class, so Back
				// removes it and brings back the previous main-pane content.
				ft.addToBackStack(fragment.getClass().getName());		
			}
			ft.commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log2.logTrace("ACTIVITY", "Setting menu");
		// Inflate the menu, this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.active_calls, menu);
		getMenuInflater().inflate(R.menu.balance, menu);

		
		// Both menu resources are inflated into the same menu first. Both items are then filled
		// while the CLock lock is held, and the unlock sits in finally so it runs even if an
		// update throws.
		CLock.getInstance().myLock();
		try {
			updateActiveCallsMenu(menu);
			updateBalanceMenu(menu);
		} finally {
			CLock.getInstance().myUnlock();
		}
		// Returning true makes the inflated items appear.
		return true;
	}	
	
	/**
	 * Logged on: shows the notifier's balance text, red-styled when lowBalance is set, and hides
	 * the login icon; the show_balance setting decides whether the text is visible. Not logged on:
	 * clears and hides the balance and shows a login icon, or hides the whole item while the login
	 * fragment is present.
	 */
	private void updateBalanceMenu(Menu menu) {
		Log2.logTrace("ACTIVITY", "Setting menu balance");

		if (menu != null) {
			MenuItem menuBalance = menu.findItem(R.id.item_action_balance);
			menuBalance.setVisible(true);
			menuBalance.setEnabled(true);
			RelativeLayout notifCount = (RelativeLayout) menuBalance
					.getActionView();
			if (notifCount != null) {
				TextView balanceTextView = (TextView) notifCount
						.findViewById(R.id.actionbar_balance);
				ImageView loginIcon = (ImageView) notifCount
						.findViewById(R.id.actionbar_login);

				// The click listener is attached in every state; balanceClickListener decides
				// between login and buying credit.
				notifCount.setOnClickListener(balanceClickListener);
				AppUserControl uc = null;
				if (((MobileVoipApplication) getApplication()).userAccountHandler
						.getUserState() == IUserAccount.UserState.LoggedOn) {
					// logged in
					uc = ((MobileVoipApplication) getApplication()).userAccountHandler;
					if (uc.getUiNotifier().balance != null) {
						balanceTextView.setText(uc.getUiNotifier().balance);
					} else {
						balanceTextView.setText("");
					}
					if (uc.getUiNotifier().lowBalance) {
						balanceTextView
								.setTextColor(ContextCompat.getColor(
										getBaseContext(), R.color.BalanceLow));
					} else {
						balanceTextView.setTextColor(ContextCompat.getColor(
								getBaseContext(), R.color.Balance));
					}
					loginIcon.setVisibility(View.GONE);

					// The show_balance flag is read through smsHandler.isEnabled; when off, the
					// balance stays hidden even while logged on.
					if (getVoipApplication().smsHandler
							.isEnabled(AppSettings.SettingKey.show_balance)) {
						balanceTextView.setVisibility(View.VISIBLE);
					} else {
						balanceTextView.setVisibility(View.GONE);
					}
				} else {
					// not logged in
					Fragment fragment = getSupportFragmentManager()
							.findFragmentByTag(
									LoginDetailsFragment.class.getName());
					balanceTextView.setText("");
					balanceTextView.setVisibility(View.GONE);
					if (fragment != null) {
						// login fragment is present
						loginIcon.setVisibility(View.GONE);
						menuBalance.setVisible(false);
					} else {
						loginIcon.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			TraceScope.log("updateBalanceInfo skipped, MENU is not yet created?");
		}
	}
	
	/**
	 * Shows the active call count as a badge. For example, a count of 2 shows "2" with its icon,
	 * while 0 hides the badge and disables the item.
	 */
	private void updateActiveCallsMenu(Menu menu) {
		Log2.logTrace("ACTIVITY", "Setting menu active calls");
		String value = Integer.toString(CallManager.getInstance()
				.getActiveCallCount());
		Log2.logTrace("ACTIVITY", " - Value: " + value);
		boolean displayMenuItem = true;
		// Integer.toString gives a non-empty string, so in practice the item is hidden exactly
		// when the count is 0.
		if (value == null || value.isEmpty() || value.equalsIgnoreCase("0")) {
			displayMenuItem = false;
		}
		if (menu != null) {
			MenuItem menuItem = menu.findItem(R.id.item_active_call);
			RelativeLayout notifCount = (RelativeLayout) menuItem
					.getActionView();
			if (notifCount != null) {
				ImageView icon = (ImageView) notifCount
						.findViewById(R.id.actionbar_notifcation_imageview);
				TextView tv = (TextView) notifCount
						.findViewById(R.id.actionbar_notifcation_textview);
				// The text is set even when the badge is hidden, so it is already current when the
				// badge appears.
				tv.setText(value);
				if (displayMenuItem) {
					notifCount.setVisibility(View.VISIBLE);
					// The click listener is attached only while there are active calls.
					notifCount.setOnClickListener(activeCallClickListener);
					tv.setVisibility(View.VISIBLE);
					icon.setVisibility(View.VISIBLE);
				} else {
					notifCount.setVisibility(View.GONE);
					tv.setVisibility(View.GONE);
					icon.setVisibility(View.GONE);
				}
				menuItem.setVisible(displayMenuItem);
				menuItem.setEnabled(displayMenuItem);
			}
		} else {
			TraceScope.log("updateActiveCalls skipped, MENU is not yet created?");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item is handled here; every selection goes to the base class.
		switch (item.getItemId()) {
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void applyPendingState(boolean hiddenSplashSreenPermissionsDialog) {
		// Passes the flag straight to setContentHidden.
		setContentHidden(hiddenSplashSreenPermissionsDialog);
	}		

	@Override protected void onStart() {
		Log2.logInfo("ACTIVITY",
				"[" + this.getClass().getName()	+ "] >>>>>>>>  onStart() <<<<<<<<<<" + " ( Title: "
				+ getIntent().getStringExtra("Title") + " )");
		super.onStart();		
	}
	
	@Override protected void onResume() {
		Log2.logInfo("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
		// The base class's currentActivity is set here and cleared in onPause, which also records
		// this activity as lastActivity.
		currentActivity = this;
		// Once the main activity is in front, any splash screen or permissions activity still
		// alive is finished.
		if (SplashScreenActivity.instance != null) {
			SplashScreenActivity.instance.finish();
		}
		if (PermissionsActivity.instance != null) {
			PermissionsActivity.instance.finish();
		}
		super.onResume();	
		// Runs after super.onResume, so a push notification carried by the current intent is shown
		// on a resumed activity.
		checkDelayedNotifications();
	}
	
	@Override protected void onPause() {
		Log2.logInfo("ACTIVITY",
				"[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");	
		currentActivity = null;
		lastActivity = this;
		super.onPause();
	}

	@Override protected void onStop() {
		Log2.logInfo("ACTIVITY",
				"[" + this.getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
		super.onStop();
	}
	
	@Override protected void onRestart() {
		Log2.logInfo("ACTIVITY",
				"[" + this.getClass().getName() + "] >>>>>>>>  onRestart() <<<<<<<<<<");
		super.onRestart();
	}
	
	@Override protected void onDestroy() {
		Log2.logInfo("ACTIVITY",
				"[" + this.getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
		// Dismissed before destruction so a showing dialog is not left attached to a window that
		// is going away.
		dismissProgressDialog();
		super.onDestroy();
	}
	
	@Override protected void onSaveInstanceState(Bundle outState) {
		// Stored under "PermissionsChecked" and read back in onRestoreInstanceState, where it
		// defaults to false.
		outState.putBoolean("PermissionsChecked", permissionsChecked);		
		super.onSaveInstanceState(outState);
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			permissionsChecked = savedInstanceState.getBoolean("PermissionsChecked", false);
		else {
			permissionsChecked = false;
		}		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override protected void onNewIntent(Intent intent) {
	    Log2.logWarning("ACTIVITY", "[" + this.getClass().getName()
	            + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
	    super.onNewIntent(intent);
	    // setIntent makes later getIntent calls, such as those in checkDelayedNotifications,
	    // onStart and hideLastAlertDialog, see this new intent instead of the launch intent.
	    setIntent(intent);
	    handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
	    if (intent != null) {
	    	Uri data = intent.getData();
	        String action = intent.getAction();
	        String scheme = intent.getScheme();

            // Intents without action or scheme are ignored. For example, a plain launcher start
            // has no data, so its scheme is null.
            if (action == null || action.isEmpty() || scheme == null || scheme.isEmpty()) {
            	return;
            }
            
            // URLDecoder turns a raw '+' into a space, so '+' is escaped first. For example,
            // "tel:+123" becomes "tel:%2B123" and decodes back to "tel:+123".
            String decodedData = decodeUrl(data.toString().replace("+", "%2B"));
            // Only tel URIs with the privileged call, dial or view action become calls; other
            // actions with a tel scheme fall through.
            if ((action.contentEquals("android.intent.action.CALL_PRIVILEGED") ||
                    action.contentEquals(Intent.ACTION_DIAL) ||
                    action.contentEquals(Intent.ACTION_VIEW)) &&
                    scheme.contentEquals("tel")) {
                if (decodedData == null || decodedData.isEmpty() || !decodedData.startsWith("tel" + ":")) {
                    return;
                }
                // Strips the "tel:" prefix, so "tel:+123" dials "+123" through dispatchCall.
                String dialIntent = decodedData.substring(("tel" + ":").length());
                Log2.logWarning("ACTIVITY", "Start background call to "+dialIntent);
                dispatchCall(dialIntent);
            }
            else if (action.contentEquals(Intent.ACTION_CALL_BUTTON)) {
               // Call button intents are not handled
            }
            else if (action.contentEquals(Intent.ACTION_SENDTO) &&
            		decodedData != null &&
                    decodedData.startsWith("sms"))
            {
                // "smsto:" starts with "sms" but not "sms:", so the second branch handles it. For
                // example, "smsto:555" gives "555", while any other sms-prefixed string is kept
                // whole.
                String smsto = decodedData;
                if (decodedData.startsWith("sms:")) {
                    smsto = decodedData.substring(("sms:").length());
                }
                else if (decodedData.startsWith("smsto:")) {
                    smsto = decodedData.substring(("smsto:").length());
                }
                SmsManager.SmsDetails smsDetails = new SmsManager.SmsDetails();
                smsDetails.number = smsto;
                smsDetails.recipient = smsDetails.number;
                smsDetails.body = intent.getStringExtra("sms_body");
                // When logged on the Message tab opens at once; otherwise the SMS waits for the
                // log-on broadcast.
                if (((MobileVoipApplication) getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
                    composeSms(smsDetails);
                }
                else {
                    postponeSms(smsDetails);
                }
            }
        }
	}
	
	// URL and String operations
	protected String decodeUrl(String url) {
        // Returns null only when the UTF-8 charset is reported unsupported. handleIntent checks
        // for null before using the result.
        String filtered = null;
        try {
            filtered = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log2.logDebugWithError("ACTIVITY", "checkStartCallIntent - Caught: %s", e);
        }
        return filtered;
    }
	
	/**
	 * Opens the call screen and, when the application instance exists, records one analytics
	 * click. TraceScope.end and the unlock run in finally, in reverse order of acquisition.
	 */
	private final View.OnClickListener activeCallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CLock.getInstance().myLock();
			TraceScope.begin();
			try {
				showCallActivity();
				if (MobileVoipApplication.instance != null) {
					MobileVoipApplication.instance
							.getServiceManager()
							.trackEvent(
									MainActivity.this
											.getResources()
											.getString(
													R.string.AnalyticsCategories_TitleBar),
									MainActivity.this.getResources().getString(
											R.string.AnalyticsEventAction_ActiveCall),
									MainActivity.this
											.getResources()
											.getString(
													R.string.AnalyticsEventLabel_TotalClicks),
									1L);
				}
			} finally {
				TraceScope.end();
				CLock.getInstance().myUnlock();
			}
		}
	};
	
	// balance
	private final View.OnClickListener balanceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CLock.getInstance().myLock();
			TraceScope.begin();
			try {
				if (MobileVoipApplication.instance == null
						|| MobileVoipApplication.instance
								.userAccountHandler.getUserState() != IUserAccount.UserState.LoggedOn) {

					openFragment(LoginDetailsFragment.class);
				} else if (getVoipApplication().smsHandler
						.isEnabled(AppSettings.SettingKey.buy_credit)) {

					MobileVoipApplication.instance
							.getServiceManager()
							.trackEvent(
									MainActivity.this
											.getResources()
											.getString(
													R.string.AnalyticsCategories_TitleBar),
									MainActivity.this
											.getResources()
											.getString(
													R.string.AnalyticsEventAction_BuyCredit),
									MainActivity.this
											.getResources()
											.getString(
													R.string.AnalyticsEventLabel_TotalClicks),
									1L);
					MobileVoipApplication.instance
							.userAccountHandler.refresh();
				}
			} finally {
				TraceScope.end();
				CLock.getInstance().myUnlock();
			}
		}
	};
	
	// quick call for background calls
	private void dispatchCall(String contactInfo) {
	    if (this.getApplication() != null && ((MobileVoipApplication) this.getApplication()).userAccountHandler != null) {
	        switch (((MobileVoipApplication) this.getApplication()).userAccountHandler.getUserState()) {
	            // Only a logged-on user is dialed immediately; every other state postpones or
	            // rejects the call.
	            case LoggedOn:
	            	placeCallByType(contactInfo);
	                break;
	            case LoggedOnFailed:
	            case LoggedOff:
	                // For LoggedOff and LoggedOnFailed, performAction decides. True postpones the
	                // call until log-on; false shows the cancel message and drops the number.
	                if (((MobileVoipApplication) this.getApplication()).userAccountHandler.performAction(AppUserControlListener.AccountAction.CallVoip)) {
	                    postponeCall(contactInfo);
	                }
	                else {
	                    ((MobileVoipApplication) this.getApplication()).userAccountHandler.showMessage(
	                            this.getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall),
	                            Toast.LENGTH_SHORT, Gravity.CENTER);
	                }
	                break;
	            // For NoInternet, performAction's result is ignored and the call is always
	            // postponed through the default branch.
	            case NoInternet:
	                ((MobileVoipApplication) this.getApplication()).userAccountHandler.performAction(AppUserControlListener.AccountAction.CallVoip);
	                // no break - but process like all errors;
	            default:
	                postponeCall(contactInfo);
	                break;
	        }
	    }
	    else {
	        Log2.logDebug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  Could not retreive user status <<<<<<<<<<");
	        postponeCall(contactInfo);
	    }
	}
	
	/**
	 * Shows or updates the waiting dialog with the hello string and the number, then stores the
	 * number. All of this happens under CLock.
	 */
	private void postponeCall(String phoneNumber) {
	    CLock.getInstance().myLock();
	    try {
	        TraceScope.logFormat(this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);
	        showProgressDialog(
	        		getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle),
	                String.format(Locale.US, getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage), getResources().getString(R.string.hello), phoneNumber));            
	        postponedNumber = phoneNumber;
	    }
	    finally {
	        CLock.getInstance().myUnlock();
	    }
	}
	
	private boolean hasPostponedCall(){
		return postponedNumber != null;
	}
	
	/**
	 * The dialog is dismissed before dialing, and the number is cleared only after placeCallByType
	 * has read it.
	 */
	private void startPostponedCall() {		
		dismissProgressDialog();
		placeCallByType(postponedNumber);		
		postponedNumber = null;
	}
	
	/**
	 * The Message tab receives the keys "new", "number" and "msg" through switchTab.
	 */
	private void composeSms(SmsManager.SmsDetails smsDetails) {
		Bundle smsBundle = new Bundle();
		smsBundle.putBoolean("new", true);
		smsBundle.putString("number", smsDetails.number);
		smsBundle.putString("msg", smsDetails.body);
		switchTab(TabFragmentType.Message, smsBundle);
	}

	/**
	 * Uses the same title as a postponed call, but the SMS message text, and replaces any SMS
	 * already waiting.
	 */
	private void postponeSms(SmsManager.SmsDetails smsDetails) {
		showProgressDialog(
				getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle),
				String.format(Locale.US, getResources().getString(R.string.MobileApplicationTabActivity_PostPoneSmsMessage), getResources().getString(R.string.hello), smsDetails.number));
		postponedSms = smsDetails;
	}

	/**
	 * The message opens once the tabs are there: on a first log-on the login screen makes way for
	 * them only after the log-on, and a later state change finds them; their pages come with the
	 * next layout.
	 */
	private void startPostponedSms() {
		// Flushes committed fragment transactions so the tag lookup below sees a tab fragment
		// committed just before this call.
		getSupportFragmentManager().executePendingTransactions();
		// Without the tab fragment, postponedSms and the dialog are left as they are, so a later
		// state-change broadcast tries again.
		if (getSupportFragmentManager().findFragmentByTag(TabControlFragment.class.getName()) != null) {
			dismissProgressDialog();
			// Copied and cleared before posting, so the runnable composes this SMS even if another
			// one is postponed before it runs.
			final SmsManager.SmsDetails smsDetails = postponedSms;
			postponedSms = null;
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					composeSms(smsDetails);
				}
			});
		}
	}

	private void placeCallByType(String phoneNumber) {
		// Mode 0 is the private mode of the activity's own preferences. The calltype key chooses
		// how to dial.
		SharedPreferences value = getPreferences(0);
		String type = value.getString("calltype", null);
		SharedPreferences.Editor passed = value.edit();
		passed.putString("nr", phoneNumber);
		// The number is written under "nr" synchronously with commit before any dialing starts.
		passed.commit();
		// Matching is case-insensitive. "VOIP Call" and "Call Back" go through startCall and
		// "Local Access" through CallManager. A missing or other type stores the number but places
		// no call.
		if (type != null) {
			if (type.equalsIgnoreCase("VOIP Call")
					|| type.equalsIgnoreCase("Call Back")) {
				startCall(type, phoneNumber, null);
			} else if (type.equalsIgnoreCase("Local Access")) {
				CallManager.getInstance().dialByType(
						"Posponed", type, phoneNumber, "", this);
			}
		}
	}
	
	private void dismissProgressDialog() {
	    if (progressDialog != null) {
	        if (progressDialog.isShowing()) progressDialog.dismiss();
	        progressDialog = null;
	    }
	}
	
	private void showProgressDialog(String title, String message) {
	    if (progressDialog == null)  {
	        progressDialog = ProgressDialog.show(this, title, message, true, true, new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialogInterface) {
	                // Provide infos to user
	                if(postponedSms != null && postponedNumber != null)
	                {
	                    ((MobileVoipApplication) getApplication()).userAccountHandler.showMessage(
	                            MainActivity.this.getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall),
	                            Toast.LENGTH_LONG, Gravity.CENTER);
	                }
	                else if (postponedSms != null && postponedNumber == null)
	                {
	                    ((MobileVoipApplication) getApplication()).userAccountHandler.showMessage(
	                            MainActivity.this.getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS),
	                            Toast.LENGTH_LONG, Gravity.CENTER);
	                }
	                else
	                {
	                    ((MobileVoipApplication) getApplication()).userAccountHandler.showMessage(
	                            MainActivity.this.getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall),
	                            Toast.LENGTH_LONG, Gravity.CENTER);
	                }
	                // After a cancel both pending requests are dropped, so a later log-on starts
	                // nothing. The reference is cleared so the next postponement builds a fresh
	                // dialog.
	                postponedSms = null;
	                postponedNumber = null;
	                progressDialog = null;	                
	            }
	        });
	    }
	    // Shows the dialog again if it was created earlier but is no longer showing.
	    if (progressDialog.isShowing() != true) progressDialog.show();
	    progressDialog.setMessage(message);
	}
		
	private boolean isMainPaneEmpty() {
		return getSupportFragmentManager().findFragmentById(R.id.main_pane) == null;		
	}
	
	@Override
	public void onDisplayDetailFragment(Bundle args, BaseFragment parentFragment, BaseFragment displayedFragment, Class<?> ancestorClass, Boolean addToBackStack) {
		// Does nothing while the activity is finishing.
		if (!isFinishing()) {
			FragmentManager fm = null;
			// With no ancestor class, the parent's child fragment manager is used. Otherwise the
			// nearest ancestor of exactly that class is used; if none is found, nothing is shown.
			if (ancestorClass == null) {
				fm = parentFragment.getChildFragmentManager();
			}
			else {
				BaseFragment ancestor = findAncestorFragment(parentFragment, ancestorClass);
				if (ancestor != null) fm = ancestor.getChildFragmentManager();
			}
			if (fm != null) {
				FragmentTransaction ft = fm.beginTransaction();
				if (args != null) displayedFragment.setArguments(args);	
				// The pop is done immediately, so it completes before the replace transaction
				// below is committed.
				if (addToBackStack && fm.findFragmentByTag(displayedFragment.getClass().getName()) != null) {
					try {
						// Remove previous instance of this fragment
						fm.popBackStackImmediate();
					} catch (Exception e) {
						Log2.logDebug("MAIN", "Error: " + e.getMessage());
					}						
				}
				try {
					ft.replace(R.id.detail_pane, displayedFragment, displayedFragment.getClass().getName());					
					// The new fragment is added to the back stack in every case; addToBackStack
					// only controls the pop above.
					ft.addToBackStack(displayedFragment.getTag());
					ft.commit();
				} catch (Exception e) {
					Log2.logDebug("MAIN", "Error: " + e.getMessage());
				}
			}
		}
	}
	
	@Override
	public void onDetailChanged(Boolean detailEnabled, BaseFragment view) {
		// hide the parent's main pane while a detail fragment is displayed
		if (view != null && view.getParentFragment() != null) {
			if (detailEnabled) {
				((BaseFragment)view.getParentFragment()).hideMainPane();
			}
			else {
				((BaseFragment)view.getParentFragment()).showMainPane();				
			}
		}
	}
	
	@Override
	public void onContainerItemChanged(int itemID, BaseFragment calling) {
		// Class names are compared, so only an exact ContainerFragment is handled and a subclass
		// is logged. The footer callback below uses instanceof instead.
		if (calling.getClass().getName().equalsIgnoreCase(ContainerFragment.class.getName())) {
			ContainerFragment container = (ContainerFragment)calling;
			container.setMainPaneVisibility(itemID);
		}
		else {
			Log2.logDebug("ACTIVITY", "onContainerItemChanged received '" +
					calling.getClass().getName() +
					"' instead of '" +
					ContainerFragment.class.getName() +
					"'");
		}
	}
	
	@Override
	public void onUpdateVerifiedNumber(BaseFragment fragment, UserAccount.PhoneNumberInfo numberInfo) {
		 // Only direct children are searched, and only the first VerificationWizardFragment gets
		 // the number. getFragments may return null, which is checked.
		 final List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
		 if (childFragments != null) {
			 for (Fragment frag : childFragments) {
				 if (frag instanceof VerificationWizardFragment) {
					 VerificationWizardFragment vwf = (VerificationWizardFragment)frag;
					 vwf.selectPhoneNumber(numberInfo);
					 break;
				 }
			 }
		 }
	}
	
	/**
	 * Walks up the parent chain until the class matches exactly; a subclass does not count. It
	 * returns null when no match exists or the descendant has no parent.
	 */
	private BaseFragment findAncestorFragment(BaseFragment descendant, Class<?> ancestorClass) {
		Fragment ancestor = descendant.getParentFragment();
		if (ancestor != null) {
			while (ancestor != null &&
				   ancestor.getClass() != ancestorClass) { 
				ancestor = ancestor.getParentFragment();
			}			
		}		
		// After the loop, ancestor is either the match or null, and either is returned as is.
		if (ancestor == null || ancestor.getClass() == ancestorClass) {
			return (BaseFragment)ancestor;
		}
		return null;
	}	
	
	public void handleBuyCreditRequest(){
		CLock.getInstance().myLock();
		try {
		    MobileVoipApplication app = ((MobileVoipApplication) getApplication());
		    AppUserControlListener.BillingHandler buyCreditRequest = app.userAccountHandler.getPurchaseFlow();
		    if (buyCreditRequest != null) {
		    	TraceScope.logFormat(this, "[MainActivity] buyCreditRequest state = %s",
		        		buyCreditRequest.getState().name());
		        // Acts only when the purchase flow is idle, not cancelled, and its state changed
		        // since the last rememberState.
		        if (!buyCreditRequest.isBusy() && !buyCreditRequest.isStateUnchanged() && !buyCreditRequest.isCancelled()) {
		            // When billing cannot be done in the app, a credit website is opened: the
		            // label-specific URL when a label name exists, the default website otherwise.
		            if (buyCreditRequest.isBillingNotPossible()) {
		                AppUserControl userControl = ((MobileVoipApplication) getApplication()).userAccountHandler;
		                if (userControl.getLabelName() != null && !userControl.getLabelName().isEmpty()) {
		                	app.userAccountHandler.openUrl(String.format(Locale.US, getBaseContext().getResources().getString(R.string.AppUserControl_OpenWebsiteMessage_buycredit), userControl.getLabelName()));		                   
		                }
		                else {
		                    app.userAccountHandler.openWebsite();
		                }
		            }
		            else {
		                String titleString = null;
		                String messageTitle = null;
		                
		                String ok = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
		                String cancel = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);
		                
		                // Only the Error and PurchaseFailed states lead to the buy credit dialog below
		                switch (buyCreditRequest.getState()) {
		                    case Error:
		                    	titleString = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
		                        messageTitle = buyCreditRequest.getErrorMessage();
		                        break;
		                    case PurchaseFailed:
		                    	titleString = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
		                        messageTitle = buyCreditRequest.getErrorMessage();
		                        break;
		                    // A successful purchase shows a notice with only an OK button.
		                    // titleString stays null, so the error dialog below is skipped.
		                    case PurchaseOk:
		                    	String okTitle = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification);
		                    	String okMessage = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification);
		                        app.userAccountHandler.showDialog(okTitle,
		                                okMessage,
		                                new AppUserControlListener.AlertInfo.ButtonInfo(ok, null), null);
		                        break;
		                    default:
		                        break;
		                }
		                if (titleString != null) {
		                    // For example, an Error state shows the flow's error message followed
		                    // by the buy-credit text. OK opens the website and Cancel only closes
		                    // the dialog.
		                    String message = messageTitle + " " + getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit);		                    
		                    app.userAccountHandler.showDialog(titleString,
		                    		message,
		                            new AppUserControlListener.AlertInfo.ButtonInfo(ok, new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialogInterface, int i) {
		                             ((MobileVoipApplication) getApplication()).userAccountHandler.openWebsite();
		                        }
		                    }), new AppUserControlListener.AlertInfo.ButtonInfo(cancel, null));
		                }
		            }
		            // Records the current state so repeated broadcasts for the same state do not
		            // show the same dialog again.
		            buyCreditRequest.rememberState();			                
		        }
		    }
		} finally {
		    CLock.getInstance().myUnlock();
		}
	}
	
	@Override
	public void onViewFooterVisibilityListener(BaseFragment fragment, int visibility) {
		// A null fragment is ignored; any ContainerFragment, including a subclass, gets the
		// visibility value.
		if (fragment != null) {
			if (fragment instanceof ContainerFragment) {
				ContainerFragment container = (ContainerFragment)fragment;
				container.setFooterVisibility(visibility);
			}
			else {
				Log2.logDebug("ACTIVITY", "onViewFooterVisibilityListener received '" +
						fragment.getClass().getName() +
						"' instead of '" +
						ContainerFragment.class.getName() +
						"'");
			}
		}
	}
	
	// Push Notification START
	public void checkDelayedNotifications() {
		// The extra is reset to false after the dialog is shown, so later resumes with the same
		// intent do not show it again.
		if (getIntent().getBooleanExtra("PushNotification", false))
		{
			Log2.logInfo("PUSH", "[" + this.getClass().getName() + "] > checkForDelayedNotifications: Show Push Notification Dialog");
			getVoipApplication().callEventHandler.showPushNotificationDialog(getIntent());
			getIntent().putExtra("PushNotification", false);
		}
	}
		
	public void hideLastAlertDialog() {
		// ViewType arrives as a numeric string. When it is missing the type stays Unknown, and no
		// dialog is dismissed.
		String viewTypeString = getIntent().getStringExtra("ViewType");		
		PushNotificationViewType viewType = PushNotificationViewType.Unknown;
		Log2.logInfo("PUSH", "[" + this.getClass().getName() + "] > hideLastAlertDialog: Hide Push Notification Dialog");
		if (viewTypeString != null) {
			viewType = PushNotificationViewType.fromInt(Integer.parseInt(viewTypeString));
		}
		// Only the Login and Register view types close the alert dialog.
		switch (viewType) {
			case Login:
			case Register:
				dismissAlertDialog();
				break;
			default:
				break;
		}
	} 
	// Push Notification END	
	
	public void clearPendingState() {
	}

	@Override
	public void onUiStateChanged() {
		// Schedules a menu rebuild; onCreateOptionsMenu takes the CLock lock itself.
		invalidateOptionsMenu();
	}

}
