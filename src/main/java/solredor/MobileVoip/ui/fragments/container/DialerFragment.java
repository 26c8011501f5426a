package solredor.MobileVoip.ui.fragments.container;

import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.widgets.CallTypePopup;
import solredor.MobileVoip.ui.widgets.DialerEditText;
import solredor.MobileVoip.ui.widgets.TabButtonsController;
import solredor.VoipJumper.R;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

/**
 * Dial pad body of the Call tab: number entry, keys, delete and call. The call button opens the
 * call-type sheet; the chosen type is kept in the activity's preferences ("calltype", which
 * MainActivity uses for calls from other apps) and the number is dialed with it. A call from
 * another app before any type was chosen leaves its number here ("nr").
 */
public class DialerFragment extends BaseFragment
{
    private static final int[] KEY_IDS = {
            R.id.dialer_key_0, R.id.dialer_key_1, R.id.dialer_key_2, R.id.dialer_key_3,
            R.id.dialer_key_4, R.id.dialer_key_5, R.id.dialer_key_6, R.id.dialer_key_7,
            R.id.dialer_key_8, R.id.dialer_key_9, R.id.dialer_key_star, R.id.dialer_key_hash };
    private static final String KEYS = "0123456789*#";
    private static final String DEBUG_CODE = "*#*#33284#*#*";

    /**
     * The dialer whose view exists; updateUserState reaches it through this field.
     */
    private static DialerFragment instance = null;

    private DialerEditText numberView;
    private TextView userStateView;
    private String selectedCallType = null;

    /**
     * Takes a number that MainActivity left in the activity's preferences ("nr", a call from
     * another app) into the number field, where the user presses Call.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener numberTaker = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            String number = preferences.getString("nr", null);
            if (number != null) {
                numberView.setText(number);
                preferences.edit().remove("nr").commit();
            }
        }
    };

    public DialerFragment()
    {
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.Dialer;
    }

    public static int getLayoutIds()
    {
        return R.layout.fragment_dialer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log2.logInfo("VIEW", "Creating Dialer Fragment");

        View view = inflater.inflate(getLayoutIds(), container, false);

        numberView = (DialerEditText) view.findViewById(R.id.dialer_number);
        userStateView = (TextView) view.findViewById(R.id.dialer_user_state);

        for (int i = 0; i < KEY_IDS.length; i++) {
            final char key = KEYS.charAt(i);
            view.findViewById(KEY_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    numberView.append(String.valueOf(key));
                }
            });
        }

        View deleteButton = view.findViewById(R.id.dialer_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int length = numberView.getText().length();
                if (length > 0) {
                    numberView.getText().delete(length - 1, length);
                }
            }
        });
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberView.setText("");
                return true;
            }
        });

        final Button callButton = (Button) view.findViewById(R.id.dialer_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (numberView.getText().length() == 0) {
                    return;
                }

                // The service code *#*#DEBUG#*#* opens the debug settings as the body of this tab.
                if (numberView.getText().toString().equals(DEBUG_CODE)) {
                    ((TabControlFragment) getBaseActivity().getSupportFragmentManager().findFragmentById(R.id.main_pane))
                            .setMainFragment(getFragmentById(DebugSettingsFragment.getLayoutIds()), null);
                    return;
                }

                // Calls are offered only while logged on; otherwise the login popup is shown.
                if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
                    int[] pos = new int[2];
                    v.getLocationOnScreen(pos);
                    CallTypePopup.getInstance().show(getBaseActivity(), pos[1] - getStatusBarHeight(),
                            pos[0], v.getHeight(), getNavigationBarHeight());
                } else {
                    showLoginPopup();
                }
            }
        });

        instance = this;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        BaseActivity activity = getBaseActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) ||
                 (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)))
        {
            activity.currentFragment = this;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
        }
    }

    @Override
    public void onDestroyView()
    {
        if (instance == this) {
            instance = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        showUserState(getApp().userAccountHandler.getUserState());

        TabButtonsController.getInstance().attach(this);

        SharedPreferences preferences = getBaseActivity().getPreferences(Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(numberTaker);
        numberTaker.onSharedPreferenceChanged(preferences, "nr");
    }

    @Override
    public void onPause()
    {
        getBaseActivity().getPreferences(Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(numberTaker);
        super.onPause();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        super.registerBroadcastReceivers(subscription);

        subscription.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new IntentDispatcher.IntentHandler() {
            @Override
            public void receive(Intent intent) {
                selectedCallType = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE");

                getBaseActivity().getPreferences(Context.MODE_PRIVATE).edit().putString("calltype", selectedCallType).commit();

                placeCall();
            }
        });
    }

    /**
     * Dials the entered number with the chosen call type. A VoIP call needs RECORD_AUDIO and a
     * local-access call CALL_PHONE; a missing one is requested first, and BaseActivity calls this
     * again once it is granted.
     */
    public void placeCall()
    {
        String number = numberView.getText().toString();

        if (selectedCallType == null || number.isEmpty()) {
            return;
        }

        BaseActivity activity = getBaseActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = null;
            int requestCode = 0;

            if (selectedCallType.equalsIgnoreCase("VOIP Call")) {
                permission = Manifest.permission.RECORD_AUDIO;
                requestCode = 2;
            } else if (selectedCallType.equalsIgnoreCase("Local Access")) {
                permission = Manifest.permission.CALL_PHONE;
                requestCode = 7;
            }

            if (permission != null && ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                Log2.logDebug("PERMISSION", "[" + getClass().getName() + "] placeCall() -> requestPermissions(" + permission + ")");
                activity.currentFragment = this;
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                return;
            }
        }

        CallManager.getInstance().dialByType("Dialer", selectedCallType, number, null, activity);
    }

    /**
     * Called once READ_CALL_LOG was granted: loads the call log again.
     */
    public void reloadCallLog()
    {
        getApp().contactsView.refreshCallLog();
    }

    /**
     * Called by AppUserControl on transitions into or out of LoggedOn, on any thread; the live
     * dialer shows the state on the UI thread.
     */
    public static void updateUserState(MainActivity activity, final IUserAccount.UserState state, IUserAccount.UserState previousState)
    {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.showUserState(state);
                    }
                }
            });
        }
    }

    /**
     * While not logged on, the state is shown above the number.
     */
    private void showUserState(IUserAccount.UserState state)
    {
        if (state == IUserAccount.UserState.LoggedOn) {
            userStateView.setVisibility(View.GONE);
        } else {
            userStateView.setText(state.toUserFriendlyString());
            userStateView.setVisibility(View.VISIBLE);
        }
    }
}
