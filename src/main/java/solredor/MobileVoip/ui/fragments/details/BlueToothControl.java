/*
 * Abstract fragment base that tracks whether call audio should go to a Bluetooth headset and
 * switches the AudioManager SCO route to match. onCreate looks for an adapter, sets the starting
 * route state and registers a receiver for headset connection changes, which onDestroy
 * unregisters. toggleBluetooth2 flips the user's Bluetooth choice and then routes audio to the
 * headset, opens the system Bluetooth settings, or returns audio to the phone. Each route change
 * and each onResume sends a data-less button-state broadcast; the states themselves are read
 * through getAudioRouteState and getBluetoothState.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

@TargetApi(14)
public abstract class BlueToothControl extends BaseFragment {

    public enum BluetoothState {
        BluetoothOn (0),
        BluetoothOff (1);

        private final int bluetoothStateCode;

        BluetoothState(final int bluetoothStateCode) { this.bluetoothStateCode = bluetoothStateCode; }
    }

    public enum BluetoothAudioRouteState {
        Inactive (0),               // Switching to BT active is possible
        Active (1),                 // Switching to Phone is possible
        NotClickable (2),           // Button unclickable
        Hide (3),                   // Button is hidden
        ;

        private final int audioRouteStateCode;

        BluetoothAudioRouteState (final int audioRouteStateCode) {
            this.audioRouteStateCode = audioRouteStateCode;
        }
    }


    private AudioManager mAudioManager;
    BluetoothConnectActivityReceiver mConnectReceiver = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Starts Off on every new instance and only toggleBluetooth2 sets it On. The receiver acts on
     * headset events only while it is On.
     */
    BluetoothState bluetoothState = BluetoothState.BluetoothOff;
    /**
     * Hide until onCreate decides. It stays Hide when there is no adapter or the SDK level is
     * below 14.
     */
    private BluetoothAudioRouteState audioRouteState = BluetoothAudioRouteState.Hide;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAudioManager = (AudioManager) getActivity().getSystemService(Activity.AUDIO_SERVICE);
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // null when the device does not support Bluetooth
        } catch (RuntimeException t) {
            Log2.logDebugWithError("mobilevoip", "", t);
            mBluetoothAdapter = null;
        }

        if ((mBluetoothAdapter != null) && (Build.VERSION.SDK_INT >= 14)) {

            if (isBluetoothHeadsetConnected() && (bluetoothState == BluetoothState.BluetoothOn)) {
                audioRouteState = BluetoothAudioRouteState.Active;
            } else if (isBluetoothHeadsetConnected()) {
                audioRouteState = BluetoothAudioRouteState.Inactive;
            } else {
                audioRouteState = BluetoothAudioRouteState.Inactive;
                bluetoothState = BluetoothState.BluetoothOff;
            }

            // The receiver is registered on the activity. A non-null mConnectReceiver marks that
            // registration, and onDestroy undoes it.
            mConnectReceiver = new BluetoothConnectActivityReceiver();
            IntentFilter intFilt = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            getActivity().registerReceiver(mConnectReceiver, intFilt);

        } else {
            audioRouteState = BluetoothAudioRouteState.Hide;
            bluetoothState = BluetoothState.BluetoothOff;
            mConnectReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        sendButtonStateBroadcast();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mConnectReceiver != null) {
            getActivity().unregisterReceiver(mConnectReceiver);
            mConnectReceiver = null;
        }
    }

    /**
     * isBluetoothHeadsetConnected() Checks if there is a headset connected on
     * Bluetooth.
     */
    public boolean isBluetoothHeadsetConnected() {
        if (mBluetoothAdapter == null)
            return false;

        boolean bonded = false;  // If there is no headset connected, state will be DISCONNECTED
        // A disabled adapter returns false without querying. Any exception from the profile query
        // is swallowed and leaves bonded false, so errors read as no headset.
        if (mBluetoothAdapter.isEnabled())
        {
            try {
                bonded = mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
            } catch (Exception t) {
                // don't do anything here; ignore this problem.
            }
        }
        return bonded;
    }

    public BluetoothState getBluetoothState() {
        return bluetoothState;
    }

    public void toggleBluetooth2() {

        // The choice is flipped first, then acted on: On to Off returns audio to the phone, and
        // Off to On asks for the Bluetooth route.
        switch (bluetoothState) {
            case BluetoothOn:
                Log2.logInfo("BLUETOOTH", "BluetoothControl::toggleBluetooth() => ON");
                bluetoothState = BluetoothState.BluetoothOff;
                routeAudioToPhone();
                break;

            case BluetoothOff:
                Log2.logInfo("BLUETOOTH", "BluetoothControl::toggleBluetooth() => OFF");
                bluetoothState = BluetoothState.BluetoothOn;
                // If no headset is connected yet, bluetoothState is already On, so a later
                // STATE_CONNECTED broadcast makes the receiver route audio to the headset.
                requestBluetoothRoute();
                break;
        }
    }

    public void requestBluetoothRoute() {
        // With no headset, the user is sent to the system Bluetooth settings if some activity can
        // handle that intent. Otherwise, or if launching throws, a long message is shown.
        if (isBluetoothHeadsetConnected()) {
            Log2.logInfo("BLUETOOTH", "BluetoothControl::routeAudioBluetoothRequest() is Connected, call -> routeAudioBlueTooth()");
            routeAudioToBluetooth();
        } else {
            Log2.logInfo("BLUETOOTH", "BluetoothControl::routeAudioBluetoothRequest() NOT Connected call -> ACTION_BLUETOOTH_SETTINGS()");
            try {
                Intent intentOpenBluetoothSettings = new Intent();
                intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                if (BaseActivity.canResolveIntent(getBaseActivity(), intentOpenBluetoothSettings))
                    startActivity(intentOpenBluetoothSettings);
                else {
                    getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), Toast.LENGTH_LONG, 0);
                }
            } catch (Throwable t) {  // Accept ALL exceptions!
                Log2.logDebugWithError("mobilevoip", "", t);
                getApp().userAccountHandler.showMessage(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), Toast.LENGTH_LONG, 0);
            }
        }
    }

    private void routeAudioToBluetooth() {
        Log2.logInfo("BLUETOOTH", "BluetoothControl::routeAudioBlueTooth()");
        // The connection is checked again, so a request without a headset changes neither the
        // route state nor sends a broadcast.
        if (isBluetoothHeadsetConnected()) {
            Log2.logInfo("BLUETOOTH", "BluetoothControl::routeAudioBlueTooth() => ENABLE");

            // Turns on the SCO flag and starts the SCO link; routeAudioToPhone undoes both in the
            // same order.
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();

            audioRouteState = BluetoothAudioRouteState.Active;

            Log2.logInfo("BLUETOOTH", "BluetoothControl::routeAudioBlueTooth() => ENABLED  Send broadcast for state");
            sendButtonStateBroadcast();
        }
    }

    /**
     * Runs whether or not a headset or adapter exists and always leaves the route Inactive. It
     * needs mAudioManager, which is set in onCreate.
     */
    public void routeAudioToPhone() {

        Log2.logInfo("BLUETOOTH", "BluetoothControl::routeAudioPhone() => Switch BLUETOOTH OFF go back to phone");

        //Turn bluetooth off.
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();

        audioRouteState = BluetoothAudioRouteState.Inactive;

        sendButtonStateBroadcast();
    }

    public BluetoothAudioRouteState getAudioRouteState() {
        return audioRouteState;
    }

    /**
     * Package-private. The broadcast goes out through the hosting activity, so getActivity must be
     * non-null when this is called.
     */
    void sendButtonStateBroadcast() {

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED");
        getActivity().sendBroadcast(intent);
    }

    /**
     * BroadcastReceiver to detect Bluetooth headset connect and disconnect, to
     * update the audio route.
     *
     */
    public class BluetoothConnectActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log2.logInfo("BLUETOOTH", "BluetoothConnectActivityReceiver::onReceive() -> action: " + intent.getAction());

            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {

                // A missing extra defaults to 0, which equals BluetoothProfile.STATE_DISCONNECTED,
                // so it is handled as a disconnect.
                int status = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                Log2.logInfo("BLUETOOTH", "BluetoothConnectActivityReceiver::onReceive() -> status: " + status);

                // Headset events are ignored while the user's choice is Off. With it On, a connect
                // routes audio to the headset, a disconnecting or disconnected state returns it to
                // the phone, and other states such as connecting do nothing.
                if (bluetoothState == BluetoothState.BluetoothOn) {

                    if  (status == BluetoothProfile.STATE_CONNECTED) {
                        routeAudioToBluetooth();
                    }

                    if ((status == BluetoothProfile.STATE_DISCONNECTING) || (status == BluetoothProfile.STATE_DISCONNECTED)) {
                        routeAudioToPhone();
                    }
                }
            }
        }
    }
}
