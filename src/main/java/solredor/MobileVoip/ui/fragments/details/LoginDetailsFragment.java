/*
 * Drives the login screen: it reads and cleans the username and password, starts a sign-in through
 * the application's user account handler, and reacts to user-state broadcasts by switching between
 * the login form and a "logging in" overlay with a frame-by-frame loader animation. Broadcasts,
 * onResume and the close button all funnel into applyUserState, which picks the visible panels and
 * status text. It also decides whether to leave the screen. Once attemptLogin reports that sign-in
 * started, loginInProgress stays set until handleRegistrationResult sees a final state and clears
 * it. For one application type a SIP provider spinner adds a preset-provider or custom-server
 * login path.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.account.AppSettings;
import solredor.MobileVoip.NonWidgets.NetworkUtils;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.DrawerBaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.callerid.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.callerid.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.callerid.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.widgets.NoDefaultSpinner;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

/**
 * Login screen fragment whose inflated layout comes from getLayoutIds; every field below is bound
 * in onCreateView.
 */
public class LoginDetailsFragment extends BaseDetailsFragment {

	private LinearLayout loginHolder;
	private LinearLayout loggingInOverlay;
	private LinearLayout loginLayout;
	private Button forgotUsernameButton;
	private Button forgotPasswordButton;
	private Button newUserButton;
	private Button loginButton;
	private Button diagnoseButton;
	private Button feedbackButton;
	private Button closeButton;
	private EditText usernameField;
	private EditText passwordField;
	private ImageView loaderImage;
	private TextView loggingInText;
    private String brandName;
	/**
	 * Set by the close button so onResume stops re-applying the user state; only a LoggedOff or
	 * LoggedOn state clears it again.
	 */
	private Boolean closedByUser = false;
	/**
	 * True from a successful startSignIn until handleRegistrationResult sees NoInternet,
	 * LoggedOnFailed or LoggedOn; it keeps the overlay and the form visible and lets onResume
	 * restart the loader.
	 */
	private boolean loginInProgress = false;
	/**
	 * Index into loaderFrames of the frame on screen, kept within 0..loaderFrameCount.
	 */
	private int loaderFrameIndex = 0;
	/**
	 * Highest frame index the animation reaches, not a frame count: 16 cycles through indices
	 * 0..16 (17 frames), and 9 cycles through 0..9.
	 */
	private int loaderFrameCount = 16;
	/**
	 * Drawable ids of the loader frames, filled in onCreateView.
	 */
	private int loaderFrames[] = new int[17];
	private Handler handler = new Handler();
	/**
	 * The pending delayed frame step; non-null exactly while a step is posted, which is how
	 * isLoaderScheduled and scheduleLoaderFrame avoid posting twice.
	 */
	private Runnable loaderRunnable = null;
	/**
	 * Credentials from the last submit or setCredentials; attemptLogin compares the form against
	 * them to choose between a plain re-sign-in and storing a new account.
	 */
	private String lastUsername = "";
	private String lastPassword = "";
	/**
	 * Set by applyUserState when the state is known but not one it handles explicitly; such states
	 * keep the login form visible.
	 */
	private boolean defaultState;

	private NoDefaultSpinner sipProviderSpinner;
	private RelativeLayout customServerLayout;
	private LinearLayout customServerMoreLayout;
	private ToggleButton pushToggle;
	private ImageView logoImage;
	private ImageView callmiLogo;

	private EditText sipServerField;
	private EditText proxyField;
	private EditText portField;

    /**
     * Layout resource inflated by onCreateView.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_login;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached to the container here; the fragment framework attaches it.
		View view = inflater.inflate(getLayoutIds(), container, false);

        // Only used to pick the loader length further down.
        brandName = getResources().getString(R.string.hello);


        loginHolder = (LinearLayout) view.findViewById(R.id.LinearLayoutLoginHolder);
		loginLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutLogin);
		diagnoseButton = (Button) view.findViewById(R.id.LayoutSettings_Diagnose);
		feedbackButton = (Button) view.findViewById(R.id.LayoutSettings_Feedback);
		closeButton = (Button) view.findViewById(R.id.LayoutSettings_Close);
		passwordField = (EditText) view.findViewById(R.id.EditTextSettingsPassword);
		loginButton = (Button) view.findViewById(R.id.ButtonSettingsLogin);

		sipProviderSpinner = (NoDefaultSpinner) view.findViewById(R.id.SipProviderSpinner);
		customServerLayout = (RelativeLayout) view.findViewById(R.id.sip_login_custom_server);
		customServerMoreLayout = (LinearLayout) view.findViewById(R.id.sip_login_custom_server_more);

		sipServerField = (EditText) view.findViewById(R.id.sip_login_sip_server);
		proxyField = (EditText) view.findViewById(R.id.sip_login_proxy);
		portField = (EditText) view.findViewById(R.id.sip_login_port);

		pushToggle = (ToggleButton) view.findViewById(R.id.sip_login_more_push);

		// Checking the push toggle reveals the extra custom-server fields; unchecking hides them.
		pushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					customServerMoreLayout.setVisibility(View.VISIBLE);
				} else {
					customServerMoreLayout.setVisibility(View.GONE);
				}
			}
		});

		// Shows or hides the custom-server inputs depending on whether the spinner's selected text
		// matches the custom entry, ignoring case.
		sipProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int pos, long id) {
				if (((String)(sipProviderSpinner.getSelectedItem())).compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
					
					// An empty port field is filled with the default port when custom is chosen; a
					// port the user typed is kept.
					if (portField.getText().toString().isEmpty()) {
						portField.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
					}
					
					customServerLayout.setVisibility(View.VISIBLE);
				} else {
					// Choosing a preset provider clears the custom fields and resets the port.
					// Unchecking the push toggle also fires its listener, which hides the extra
					// layout again.
					customServerLayout.setVisibility(View.GONE);
					customServerMoreLayout.setVisibility(View.GONE);
					pushToggle.setChecked(false);
					sipServerField.setText("");
					proxyField.setText("");
					portField.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		newUserButton = (Button)view.findViewById(R.id.ButtonNewUser);
		Drawable myNewUserIcon = ContextCompat.getDrawable(getBaseActivity(),R.drawable.ic_person_add_white_36dp );
		myNewUserIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

		forgotUsernameButton = (Button)view.findViewById(R.id.ButtonForgotUserName);
		Drawable myForgetUsernameIcon = ContextCompat.getDrawable(getBaseActivity(),R.drawable.ic_forgot_username_white_36dp );
		myForgetUsernameIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

		forgotPasswordButton = (Button)view.findViewById(R.id.ButtonForgotPassword);
		Drawable myForgetPasswordIcon = ContextCompat.getDrawable(getBaseActivity(),R.drawable.ic_forgot_password_white_36dp );
		myForgetPasswordIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

		usernameField = (EditText) view.findViewById(R.id.EditTextSettingsName);

		loggingInOverlay = (LinearLayout) view.findViewById(R.id.LoggingInOverlay);
		loggingInText = (TextView) view.findViewById(R.id.LoggingInText);

		// The login logo is only made visible for one application type; for other types callmiLogo
		// stays null.
		if (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi){
			callmiLogo = (ImageView) view.findViewById(R.id.imageLoginLogo);
			callmiLogo.setVisibility(View.VISIBLE);
		}

		// Starts the diagnostic test and opens its fragment, both while holding the CLock lock
		// inside a trace scope; the finally block releases both even if either step throws.
		diagnoseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CLock.getInstance().myLock();
				TraceScope.begin();
				try {
					BaseActivity lBaseActivity  = getBaseActivity();
					// The instanceof test also fails when getBaseActivity returns null, so a
					// detached fragment does nothing.
					if (lBaseActivity instanceof BaseActivity) {
						getApp().testHandler.startTest("\nStart testing, this can take serveral minutes ...\n", getBaseActivity().getProximitySensorInfo());

						lBaseActivity.replaceMainFragment(DiagnoseFragment.class);
					}
				} finally {
					TraceScope.end();
					CLock.getInstance().myUnlock();
				}
			}
		});

		// Opens the feedback fragment when a base activity is present.
		feedbackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                BaseActivity lBaseActivity  = getBaseActivity();
                if (lBaseActivity instanceof BaseActivity) {
                    lBaseActivity.replaceMainFragment(FeedbackFragment.class);
                }
			}
		});

	    // Registration needs a network: with one, it opens the registration fragment and records
	    // an analytics event; without one, it shows a dialog with a single OK button and no
	    // listener.
	    newUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(NetworkUtils.isNetworkAvailable(getContext())){

                    BaseActivity lBaseActivity  = getBaseActivity();
                    if (lBaseActivity instanceof BaseActivity) {
                        lBaseActivity.replaceMainFragment(RegistrationFragment.class);
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewUser), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);
                    }

				}else{
					// no connection to the Internet
					String lStringTitle = getString(R.string.SettingsActivity_CreateUserNoConnection);
					String title = getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet);
					getApp().userAccountHandler.showDialog(title, lStringTitle, new AppUserControlListener.AlertInfo.ButtonInfo(getString(R.string.Global_ButtonTextOk),null),null);
				}
			}
		});
    	
		// The forgot-password flow is only reachable when the host is a DrawerBaseActivity; other
		// hosts ignore the click and record no event.
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                BaseActivity lBaseActivity  = getBaseActivity();
                if(lBaseActivity instanceof DrawerBaseActivity){
                    ((DrawerBaseActivity) lBaseActivity).openForgotPassword();
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotPassword), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
                }
			}
		});

		forgotUsernameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                BaseActivity lBaseActivity  = getBaseActivity();
                if(lBaseActivity instanceof DrawerBaseActivity){
                    ((DrawerBaseActivity) lBaseActivity).openForgotUsername();
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotUsername), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
                }
			}
		});

		// Returns from the overlay to the form without cancelling the login. Because closedByUser
		// is set, later onResume calls leave the screen as it is.
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				stopLoaderAnimation();
				closedByUser = true;
				loggingInOverlay.setVisibility(View.GONE);
				loginHolder.setVisibility(View.VISIBLE);
			}
		});

		// The analytics event is recorded on every click, including clicks that attemptLogin
		// rejects.
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                attemptLogin();
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Login), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                    1L);
			}
		});
		
		// Gaining focus empties the password field, so the password always has to be typed fresh.
		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordField.setText("");
				} else {
					passwordField.clearFocus();
				}
				
			}
		});
		
		// Enter or the IME done action submits through performClick, so the login listener's
		// analytics event is recorded as well.
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A key event on the "enter" button or the "done" action triggers the login
				if (
					((event != null)
					 && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					 || (actionId == EditorInfo.IME_ACTION_DONE)) {
					
					loginButton.performClick();
				}
				// Returning false lets the editor also run its default handling for the action.
				return false;
			}
		});

		// Focusing the username empties the password as well.
		usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordField.setText("");
				}
			}
		});

		// Any edit of the username empties a non-empty password. setCredentials relies on this
		// order: it sets the username first and the password afterwards.
		usernameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!passwordField.getText().toString().contentEquals("")) {
					passwordField.setText("");
				}
			}
		});

		// Index i holds frame i+1; all 17 slots are used when loaderFrameCount is 16.
		loaderFrames[0] = R.drawable.loader_frame_1;
		loaderFrames[1] = R.drawable.loader_frame_2;
		loaderFrames[2] = R.drawable.loader_frame_3;
		loaderFrames[3] = R.drawable.loader_frame_4;
		loaderFrames[4] = R.drawable.loader_frame_5;
		loaderFrames[5] = R.drawable.loader_frame_6;
		loaderFrames[6] = R.drawable.loader_frame_7;
		loaderFrames[7] = R.drawable.loader_frame_8;
		loaderFrames[8] = R.drawable.loader_frame_9;
		loaderFrames[9] = R.drawable.loader_frame_10;
		loaderFrames[10] = R.drawable.loader_frame_11;
		loaderFrames[11] = R.drawable.loader_frame_12;
		loaderFrames[12] = R.drawable.loader_frame_13;
		loaderFrames[13] = R.drawable.loader_frame_14;
		loaderFrames[14] = R.drawable.loader_frame_15;
		loaderFrames[15] = R.drawable.loader_frame_16;
		loaderFrames[16] = R.drawable.loader_frame_17;

		loaderImage = (ImageView) view.findViewById(R.id.LoggingInLoader);

		// For one brand the loop is cut to indices 0..9, showing only the first 10 frames.
		if (brandName.equalsIgnoreCase("mobicalls")){
			loaderFrameCount = 9;
		}

		// Shows frame 0 before any animation starts.
		loaderFrameIndex = 0;
		showLoaderFrame();

        // Only this application type uses the provider spinner. Clearing providersLoaded first
        // makes fillSipProviderSpinner2 give this newly inflated spinner an adapter; a flag left
        // true would make it return early.
        if (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo) {
			providersLoaded = false;
			fillSipProviderSpinner2();
			sipProviderSpinner.setVisibility(View.VISIBLE);
        }

		CLock.getInstance().myLock();
		try {
			TraceScope.logFormat(this,"onCreate - End");
		} finally {
			CLock.getInstance().myUnlock();
		}

		return view;
	}

	/**
	 * Clears focus from both inputs and stops the loader while the fragment is paused; onResume
	 * restarts it if a login is still running.
	 */
	@Override
	public void onPause() {
		super.onPause();

		usernameField.clearFocus();
		passwordField.clearFocus();

		if (isLoaderScheduled()) {
			stopLoaderAnimation();
		}
	}

	/**
	 * Unless the user closed the overlay, restarts the loader for a running login and re-applies
	 * the current user state.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!closedByUser) {
			if (loginInProgress && !isLoaderScheduled()) {
				scheduleLoaderFrame();
			}
			
			// The current state is wrapped in an Intent under the same extra key the broadcasts
			// use, so applyUserState handles both the same way.
			int userState = getApp().userAccountHandler.getUserState().getId();
			
			Intent retIntent = new Intent();
			retIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", userState);
			
			applyUserState(retIntent);
		}
	}

	/**
	 * Two broadcasts drive the screen. Both are applied only while the fragment is visible; the
	 * user-state one also logs the state and notes any update it skips.
	 */
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		subscription.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN", new IntentDispatcher.IntentHandler() {
			@Override
			public void receive(Intent intent) {
				if (isVisible())
					applyUserState(intent);
			}
			
		});
		
		subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new IntentDispatcher.IntentHandler() {
			@Override
			public void receive(Intent intent) {
				CLock.getInstance().myLock();
				try {
					// A missing extra reads as -1; applyUserState only logs a value that parses to
					// Unknown.
					int state = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
					TraceScope.logFormat(this,"[SettingsActivity::onSetupReceivers] receive - BROADCASTID_CURRENT_USER_STATE triggered, state: %s(%d)", IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1)).toUserFriendlyString(), state);
					
					if (isVisible())
						applyUserState(intent);
					else
						TraceScope.log("SKIPPING BROADCASTID_CURRENT_USER_STATE UPDATE!!!!");
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
	}

	/**
	 * Shows the frame at loaderFrameIndex; the caller keeps the index within 0..loaderFrameCount.
	 */
	private void showLoaderFrame() {
		loaderImage.setImageResource(this.loaderFrames[this.loaderFrameIndex]);
	}

	/**
	 * Maps a user state to the screen in three passes: panels and loader, then the extra buttons,
	 * then the overlay text. Afterwards it either shows the form with saved credentials or leaves
	 * the screen. Everything runs while holding the CLock lock, which the finally block releases.
	 */
	private void applyUserState(Intent intent) {
		CLock.getInstance().myLock();
		try {
			IUserAccount.UserAccountInfo accountInfo = getApp().userAccountHandler.getAccountInfo();

			// Reset on every call, so it only reflects the state in this intent.
			defaultState = false;

			int userState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
			TraceScope.logFormat(this,"[LoginFragment] update - userState: %s(%d)", IUserAccount.UserState.parse(userState).toUserFriendlyString(), userState);
			
			// Unknown states change nothing on screen; they are only logged in the else branch.
			if (IUserAccount.UserState.parse(userState) != IUserAccount.UserState.Unknown) {
				switch (IUserAccount.UserState.parse(userState)) {

					// LoggedOff and LoggedOn fall through to the LoggedOnFailed handling. For
					// LoggedOn the first handleRegistrationResult call clears loginInProgress, so
					// the second call finds no login pending and does nothing.
					case LoggedOff:
					case LoggedOn:
						closedByUser = false;
						handleRegistrationResult(IUserAccount.UserState.parse(userState), intent);
						// fall through
					case LoggedOnFailed:
						if (loginHolder != null) {
							loginHolder.setVisibility(View.VISIBLE);
						}
						loggingInOverlay.setVisibility(View.GONE);
						handleRegistrationResult(IUserAccount.UserState.parse(userState), intent);
						stopLoaderAnimation();
						break;

					// Every in-between state, NoInternet included, hides the form and runs the
					// loader. For NoInternet the text pass below stops the loader again.
					case LoggingOn:
					case LogonRequest:
					case Connecting:
					case Disconnected:
					case ReadyCalibrating:
					case StartCalibrating:
					case NoInternet:
						if (loginHolder != null) {
							loginHolder.setVisibility(View.GONE);
						}
						loggingInOverlay.setVisibility(View.VISIBLE);
						startLoaderAnimation();
						handleRegistrationResult(IUserAccount.UserState.parse(userState), intent);
						break;

					default:
						defaultState = true;
						break;
				}
				
				// The diagnose, feedback and close buttons appear only for NoInternet, letting the
				// user troubleshoot or dismiss the overlay.
				switch (IUserAccount.UserState.parse(userState)) {
					case NoInternet:
						diagnoseButton.setVisibility(View.VISIBLE);
						feedbackButton.setVisibility(View.VISIBLE);
						closeButton.setVisibility(View.VISIBLE);
						break;

					default:
						diagnoseButton.setVisibility(View.GONE);
						feedbackButton.setVisibility(View.GONE);
						closeButton.setVisibility(View.GONE);
						break;
				}

				// States without a case keep whatever text the overlay showed before.
				switch (IUserAccount.UserState.parse(userState)) {
					case Connecting:
						loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextConnecting));
						break;

					case LoggingOn:

						loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextLogging));
						break;

					case Disconnected:

						loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextDisconnected));
						break;

					case NoInternet:

						loggingInText.setText(getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet));
						stopLoaderAnimation();
						break;
						
					default:
						// do nothing
				}
				
				// Same condition as the form block below: a login needed, a login running, or an
				// unlisted state keeps the login screen.
				if (getApp().userAccountHandler.isAccountSet() || loginInProgress || defaultState) {
			        if (getApp().smsHandler.isEnabled(AppSettings.SettingKey.sign_up)) {
			        	newUserButton.setVisibility(View.VISIBLE);
			    	} else {
			    		newUserButton.setVisibility(View.GONE);
			    	}
				}


		        // The forgot-username and forgot-password buttons follow their feature switches on
		        // every known state, whether or not the form is shown.
		        if (getApp().smsHandler.isEnabled(AppSettings.SettingKey.forgot_username)) {
		        	forgotUsernameButton.setVisibility(View.VISIBLE);
		    	} else {
		    		forgotUsernameButton.setVisibility(View.GONE);
		    	}

		        if (getApp().smsHandler.isEnabled(AppSettings.SettingKey.forgot_password)) {
		        	forgotPasswordButton.setVisibility(View.VISIBLE);
		    	} else {
		    		forgotPasswordButton.setVisibility(View.GONE);
		    	}
				
				// When the form stays, the saved account fills it. If accountInfo is null, the
				// fields keep what they hold.
				if (getApp().userAccountHandler.isAccountSet() || loginInProgress || defaultState) {
		        	loginLayout.setVisibility(View.VISIBLE);

					if (logoImage != null) {
						logoImage.setVisibility(View.VISIBLE);
					}

					if (accountInfo != null) {
						setCredentials(accountInfo.sUserName, accountInfo.sPassword);
					}
				} else {
					// hide the keyboard and leave the login screen
					InputMethodManager imm = (InputMethodManager) getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Both fields are used as window tokens so the keyboard is hidden whichever
					// one had focus.
					imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

		    		loginLayout.setVisibility(View.GONE);

					if (logoImage != null) {
						logoImage.setVisibility(View.GONE);
					}
					
					// On the first logon after the app was started, show the tab control
					SharedPreferences settings = getBaseActivity().getPreferences(Context.MODE_PRIVATE);
	
					// The flag defaults to true, so the tab control is shown on the first LoggedOn
					// in MainActivity and never again once false is committed.
					boolean firstTimeRun = settings.getBoolean("FirstTimeRun", true);

					// Compares the host activity's class name with MainActivity's before casting
					// to MainActivity below.
					if ((this.getBaseActivity().getClass().getName() == solredor.MobileVoip.ui.activities.MainActivity.class.getName())
							&& (IUserAccount.UserState.parse(userState) == IUserAccount.UserState.LoggedOn) && firstTimeRun) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("FirstTimeRun", false);
	
						// Commit the edits!
						editor.commit();
						Log2.logInfo("FRAGMENT", "[" + getClass().getName() + "] > update() > displayMainFragment -> TabControlFragment!!");                         		
						((MainActivity) this.getBaseActivity()).showMainFragment(TabControlFragment.class);
					} else {
						// In every other case the activity pops its back stack to this fragment's
						// tag, which leaves the login screen.
						Log2.logInfo("FRAGMENT", String.format(Locale.US, "Removing LoginDetailsFragment with tag %s", getFragmentTag()));
						getBaseActivity().popBackStackToTag(new String[]{getFragmentTag()});
					}
				}
			} else {
				TraceScope.log("[LoginFragment] update - Unknown UserState. Do nothing");
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Puts a username and the remembered password into the form. The password argument is only
	 * checked for emptiness: if either argument is null or empty, lastPassword is cleared;
	 * otherwise the field shows the existing lastPassword.
	 */
	public void setCredentials(String username, String password) {
		lastUsername = username;
		
		// Example: setCredentials("bob", "") clears lastPassword, so the password field ends up
		// empty.
		if ((username == null || username.compareTo("") == 0)
				|| (password == null || password.compareTo("") == 0)) {
			lastPassword = "";
		}
		
		// This must come first: the username watcher empties the password field, and the next line
		// then fills it.
		usernameField.setText(username);
		passwordField.setText(lastPassword);
	}
	
	/**
	 * Switches to the overlay and starts the loader only once per attempt; further calls while
	 * loginInProgress is true do nothing.
	 */
	private void showLoggingIn() {
		if (loginInProgress == false) {

			if (loginHolder != null) {
				loginHolder.setVisibility(View.GONE);
			}
			loggingInOverlay.setVisibility(View.VISIBLE);
			startLoaderAnimation();
			loginInProgress = true;
		}
	}

    // reports the outcome of a pending login attempt
    private void handleRegistrationResult(IUserAccount.UserState userstate, Intent intent) {
        // Only acts while a login started here is pending, so state broadcasts arriving without
        // one show no message.
        String errorMessage;
        String errorHeader;

        // Missing or empty header and message extras fall back to localized defaults. Example:
        // LoggedOnFailed with no error string shows the generic failure text under the default
        // title.
        if (loginInProgress == true) {
            errorMessage = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
            errorHeader = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
            if ((errorHeader == null) || errorHeader.isEmpty()) {
                errorHeader = getBaseResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle) ;
            }

            // Final states end the attempt: the two failure states show a message first, and all
            // three clear loginInProgress and stop the loader. Other states leave the login
            // pending.
            switch (userstate) {
                case NoInternet:
                    if ((errorMessage == null) || errorMessage.isEmpty()) {
                        errorMessage = getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultNoInternet) ;
                    }
                    getApp().userAccountHandler.showMessage(errorHeader, errorMessage, 1, Gravity.CENTER);
                    loginInProgress = false;
                    stopLoaderAnimation();
                    break;
                case LoggedOnFailed:
                    if ((errorMessage == null) || errorMessage.isEmpty()) {
                        errorMessage = getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultFailed) ;
                    }
                    getApp().userAccountHandler.showMessage(errorHeader, errorMessage, 1, Gravity.CENTER);
                    loginInProgress = false;
                    stopLoaderAnimation();
                    break;

                case LoggedOn:
                    loginInProgress = false;
                    stopLoaderAnimation();
                    break;
                default:
                    // do nothing
            }
        }
    }

	/**
	 * Reads and validates the form, then logs on. Nothing runs unless performAction allows LogIn;
	 * otherwise the VoIP contacts are reset.
	 */
	private void attemptLogin() {
		// The form is read and validated only after the account handler allows the LogIn action.
		if (getApp().userAccountHandler.performAction(AppUserControlListener.AccountAction.LogIn)) {
			String myLastUsername = usernameField.getText().toString();
			String myLastPassword = passwordField.getText().toString();

			// Newlines and tabs are removed anywhere, then the ends are trimmed. Example: "
			// al\tice\n" becomes "alice".
			myLastUsername = myLastUsername.replaceAll("\n", "");
			myLastUsername = myLastUsername.replaceAll("\t", "");
			myLastUsername = myLastUsername.trim();

			myLastPassword = myLastPassword.replaceAll("\n", "");
			myLastPassword = myLastPassword.replaceAll("\t", "");
			myLastPassword = myLastPassword.trim();

			// The checks run from most to least general, so a form with both fields empty gets a
			// single request for both instead of a username prompt.
			if ((myLastUsername == null || myLastUsername.equalsIgnoreCase("")) && (myLastPassword == null || myLastPassword.equalsIgnoreCase(""))) {
				getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.LogOn_CheckParametersAskForCredentials), Toast.LENGTH_SHORT, Gravity.CENTER);
				return;
			}

			if (myLastUsername == null || myLastUsername.equalsIgnoreCase("")) {
				getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.LogOn_CheckParametersAskForUsername), Toast.LENGTH_SHORT, Gravity.CENTER);
				return;
			}

			if (myLastPassword == null || myLastPassword.equalsIgnoreCase("")) {
				getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.LogOn_CheckParametersAskForPassword), Toast.LENGTH_SHORT, Gravity.CENTER);
				return;
			}

			// Counts as unchanged when the username matches lastUsername ignoring case and the
			// password matches exactly; a null last value counts as a match. Example: last
			// "Bob"/"pw", typed "bob"/"pw" takes the re-sign-in path and does not store the
			// account again.
			if (!((lastUsername != null && !lastUsername.equalsIgnoreCase(myLastUsername))
					|| (lastPassword != null && lastPassword.compareTo(myLastPassword) != 0))) {
				// same credentials, so just log in again
				if (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo) {
					loginWithSipProvider();
				} else {
					CLock.getInstance().myLock();
					// The overlay only appears when startSignIn returns 0; any other result leaves
					// the form visible with no message from here.
					if (getApp().userAccountHandler.startSignIn(myLastUsername) == 0)
					{
						showLoggingIn();
					}
					CLock.getInstance().myUnlock();
				}
				return;
			}
			// New credentials are remembered before they are handed on, and loginWithSipProvider
			// reads these fields rather than the form.
			lastUsername = myLastUsername;
			lastPassword = myLastPassword;
			
			if (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo) {
				loginWithSipProvider();
			} else {
				// Sign-in only starts if storing the account succeeds; on failure nothing further
				// happens here.
				if (getApp().userAccountHandler.setSipAccount(myLastUsername, myLastPassword, "", "", -1, "", -1)) {
					CLock.getInstance().myLock();
					if (getApp().userAccountHandler.startSignIn(myLastUsername) == 0)
					{
						showLoggingIn();
					}
					CLock.getInstance().myUnlock();
				}
			}
		}
		else
		{
			getApp().p2pHandler.reset();
		}
	}
	
	/**
	 * Submits lastUsername and lastPassword either with the selected preset provider or with the
	 * custom server, proxy and port. This path shows no overlay and does not set loginInProgress.
	 */
	private void loginWithSipProvider() {

		
		// Toggles the soft keyboard, so it hides or shows depending on its current state.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

		String providerName = (String)sipProviderSpinner.getSelectedItem();
		// With nothing selected there is no provider to log in with, so nothing is submitted.
		if (providerName == null) {
			return;
		}
		
		if (providerName.compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
			//perform custom sip login here
			int port = 0;
			String sipServer = sipServerField.getText().toString();
			String proxy = proxyField.getText().toString();
			try{
				// A port that is not a number, including an empty field, is sent as 0. Example:
				// "5060" gives 5060, "abc" gives 0.
				port = Integer.parseInt(portField.getText().toString());
			}
			catch(NumberFormatException ex){
				// port stays 0 when the field holds no number
			}
			
			CLock.getInstance().myLock();
			getApp().userAccountHandler.setSIPAccount2(lastUsername, lastPassword, null, sipServer, proxy, port);
			CLock.getInstance().myUnlock();
		} else {
			// perform pre-defined provider sip login here
			CLock.getInstance().myLock();
			getApp().userAccountHandler.setSIPAccount2(lastUsername, lastPassword, providerName, null, null, -1);
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Set once a non-empty provider list has filled the spinner; onCreateView clears it for every
	 * new view.
	 */
	boolean providersLoaded = false;
	
	/**
	 * Builds the spinner entries from the account handler's providers, with the custom entry
	 * always last. Example: providers {A, B} give [A, B, custom]; no providers give ["", custom].
	 */
	public void fillSipProviderSpinner2() {
		Log2.logInfo("FRAGMENT", "[" + getClass().getName() + "] > fillSipProviderSpinner()");
		if (providersLoaded) {
			return;
		}
		
        String[] items = getApp().userAccountHandler.getSipProviders();
        // An empty or null provider list gets a single blank entry and leaves providersLoaded
        // false, so a later call fetches the list again.
        if ((items == null) || (items.length == 0)) {
        	// init to default value
        	items = new String[1];
        	items[0] = "";
        } else {
        	providersLoaded = true;
        }

        ArrayList<String> list = new ArrayList<String>(items.length + 1);
 
        for (String item : items) {
            list.add(item);
        }

        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.dropdown_item, list);
        // The list was sized for this extra entry, so adding it does not grow the list.
        adapter.add(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom));
        
        sipProviderSpinner.setAdapter(adapter);
	}

	/**
	 * Each step shows the next frame and queues the following one; scheduleLoaderFrame skips
	 * queueing if a step is already pending.
	 */
	private void startLoaderAnimation() {
		advanceLoaderFrame();
		scheduleLoaderFrame();
	}

	/**
	 * Wraps past loaderFrameCount back to 0. Example: with a count of 16, index 16 advances to 17
	 * and is reset to 0.
	 */
	private void advanceLoaderFrame() {
		this.loaderFrameIndex++;

		if (this.loaderFrameIndex > this.loaderFrameCount) {
			this.loaderFrameIndex = 0;
		}
		showLoaderFrame();
	}

	/**
	 * Posts one step 100 ms ahead, giving about ten frames per second. The null check keeps start
	 * calls from stacking up several loops.
	 */
	private void scheduleLoaderFrame() {
		if (loaderRunnable == null) {
			loaderRunnable = new Runnable() {

				@Override
				public void run() {
					// Clearing the reference before restarting lets the following
					// scheduleLoaderFrame post the next step.
					loaderRunnable = null;
					startLoaderAnimation();
				}
			};
			handler.postDelayed(loaderRunnable, 100);
		}
	}

	/**
	 * Removes any queued step and parks the index on the last frame, so the next start wraps to
	 * frame 0. The image is not redrawn here, so the frame on screen stays.
	 */
	private void stopLoaderAnimation() {
		handler.removeCallbacks(loaderRunnable);
		this.loaderFrameIndex = this.loaderFrameCount;
		loaderRunnable = null;
	}

	/**
	 * True between posting a step and running it, or until stopLoaderAnimation cancels it.
	 */
	private boolean isLoaderScheduled() {
		return loaderRunnable != null;
	}
}
