package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import solredor.MobileVoip.account.AppCommunicationControl;
import solredor.MobileVoip.account.CallDirection;
import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

/**
 * The call screen. Started with a call type and number (BaseActivity.startCallActivity) it places
 * the call and shows its fragment: ActiveCallFragment for a VoIP call, Phone2PhoneCallFragment for
 * a call back. Started without a call type (the active-call badge, the call notification) it shows
 * the fragment of the running call.
 */
public class CallActivity extends BaseActivity {

    public static CallActivity instance = null;

    /**
     * The call fragment shown in main_pane; null while no call is shown.
     */
    public BaseFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.logInfo("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_call);

        if (savedInstanceState == null) {
            handleCallIntent(getIntent());
        } else {
            fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_pane);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        instance = this;
        handleCallIntent(intent);
    }

    @Override
    protected void onResume() {
        currentActivity = this;
        super.onResume();
    }

    @Override
    protected void onPause() {
        currentActivity = null;
        lastActivity = this;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Back leaves a pushed screen (such as the volume control) first; with the call fragment on top
     * it returns to the main screen and the call goes on.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (fragment == null) {
            finish();
        } else {
            openMainActivity();
        }
    }

    /**
     * Closes the call screen; CallManager calls it when the call UI stops.
     */
    public void stopCallActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment = null;
                finish();
            }
        });
    }

    private void handleCallIntent(Intent intent) {
        String callType = intent.getStringExtra("MobibleVoipCallActivity_Call_Type");
        String phoneNumber = intent.getStringExtra("MobibleVoipCallActivity_Phone_Number");
        String name = intent.getStringExtra("MobibleVoipCallActivity_Name");
        String callbackNumber = intent.getStringExtra("MobibleVoipCallActivity_CallBack_Number");

        Log2.logInfo("ACTIVITY", "[" + getClass().getName() + "] handleCallIntent() -> type: " + callType + ", number: " + phoneNumber);

        if (callType == null) {
            showRunningCall();
        } else if (callType.equalsIgnoreCase("VOIP Call")) {
            if (CallManager.getInstance().tryVoipCall(phoneNumber, name, this)) {
                CallManager.getInstance().onCallStarted(this);
                showCallFragment(new ActiveCallFragment());
            } else if (fragment == null) {
                finish();
            }
        } else if (callType.equalsIgnoreCase("Call Back")) {
            if (callbackNumber != null) {
                if (CallManager.getInstance().dialWithAccount(phoneNumber, name, callbackNumber, this)) {
                    CallManager.getInstance().onCallStarted(this);
                    showCallFragment(new Phone2PhoneCallFragment());
                } else if (fragment == null) {
                    finish();
                }
            } else {
                // The caller id is chosen first; the choice comes back here as a call back with a
                // callback number.
                getVoipApplication().callEventHandler.startCallBackWithNumbers(this, phoneNumber, name);
            }
        }

        if (!bringCallToFront) {
            moveTaskToBack(true);
        }
    }

    private void showRunningCall() {
        if (fragment != null) {
            return;
        }

        AppCommunicationControl calls = getVoipApplication().callEventHandler;
        CallDirection.CallState callState = calls.getCallState();

        if (callState != CallDirection.CallState.Idle && callState != CallDirection.CallState.Ended) {
            showCallFragment(new ActiveCallFragment());
        } else if (calls.getPhone2PhoneInformation() != null) {
            showCallFragment(new Phone2PhoneCallFragment());
        } else {
            finish();
        }
    }

    private void showCallFragment(BaseFragment callFragment) {
        fragment = callFragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_pane, callFragment, callFragment.getClass().getName())
                .commit();
    }
}
