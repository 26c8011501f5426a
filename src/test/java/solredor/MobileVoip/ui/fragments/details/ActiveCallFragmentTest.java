/*
 * Tests the VoIP call screen on a call that connectedCall sets up: log on, register a rate and
 * caller ID at the engine stub, dial ANN with the "VOIP Call" type and wait for the connected
 * state. Each test then works one control and checks the outcome at the engine stub, in the
 * device's audio and Bluetooth shadows or on the screen: charges and clock, mute with the
 * microphone level, speaker, Bluetooth routing, the DTMF keypad and hanging up at either end.
 * speak feeds the shadow microphone a constant level so lastSampleHeard can tell from what ANN
 * received whether the microphone was muted.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.audio.AudioController;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.VoipJumper.R;

/** The VoIP call screen's own actions, on a call dialled as the dialer does and answered by the far end. */
@RunWith(AppTestRunner.class)
public class ActiveCallFragmentTest {
    /**
     * ANN is the far end of every call here, and the engine stub is queried by this number.
     */
    static final String ANN = "+31201234567";
    /**
     * JUnit creates a new test instance per test method, so each test gets its own host.
     */
    final AppHost host = new AppHost();

    /** Logs on, dials Ann as the dial pad does ("VOIP Call") and returns the call screen once she answered. */
    static CallActivity connectedCall(AppHost host) throws Exception {
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        // The rate is registered for prefix 31, which ANN's number starts with.
        EngineServer.addRate("31", 10000, 60000, 60);
        EngineServer.setCallerId("demo", "+31612345678", false);
        // The call is dialled with the same "VOIP Call" type the dial pad sheet offers.
        CallManager.getInstance().dialByType("Dialer", "VOIP Call", ANN, "Ann", main);
        // The call screen is taken as the next activity the host starts; the cast fails if
        // something else started first.
        CallActivity call = (CallActivity) host.next(3000);
        host.idleFor(300);
        // The call must already be Connected here, so each test starts from an answered call.
        assertEquals("Connected", MobileVoipApplication.instance.callEventHandler.getCallState().name());
        return call;
    }

    static List<String> texts(CallActivity call) {
        return AppHost.texts(call.getWindow().getDecorView());
    }

    @Test
    public void showsTheCallWithItsChargesStateQualityAndClock() throws Exception {
        CallActivity call = connectedCall(host);
        // The screen is expected to show the name, the number, the state and both charge figures
        // of the rate.
        assertTrue(texts(call).containsAll(List.of("Ann", ANN, "Connected", "€ 0.010", "€ 0.060")));

        Thread.sleep(1100);
        AppHost.advance(1000);
        // Real time and the scheduler have both moved past a second, and the clock must read from
        // 0:00:01 to 0:00:09.
        assertTrue(((TextView) call.findViewById(R.id.textviewduration)).getText().toString().matches("0:00:0[1-9]"));

        // A reported playout quality of 8 is expected to show the "good" quality label and a
        // rating of 4.
        MobileVoipApplication.instance.IMediaStreamPlayoutQuality(8); // as the engine reports it
        host.idle();
        assertTrue(texts(call).contains(call.getString(R.string.AppMediaControl_CallQualityGood)));
        assertEquals(4f, ((RatingBar) call.findViewById(R.id.call_quality_value)).getRating(), 0f);
    }

    /** The microphone hears a steady level of 1000. */
    static void speak() {
        // Every read fills the requested range with 1000 and returns the full size, so the
        // microphone never gives a short read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
    }

    @Test
    public void muteSilencesTheMicrophoneAtTheFarEndAndAtLevelZeroOpensTheVolumeScreen() throws Exception {
        // The source is set before the call starts, so ANN receives the steady level from the
        // start.
        speak();
        CallActivity call = connectedCall(host);
        host.idleFor(300);
        assertFalse(lastSamplesSilent());

        call.findViewById(R.id.imagebuttonmicrophone).performClick();
        host.idleFor(500);
        assertTrue(call.findViewById(R.id.imagebuttonmicrophone).isSelected());
        assertTrue(lastSamplesSilent());

        call.findViewById(R.id.imagebuttonmicrophone).performClick();
        host.idleFor(500);
        assertFalse(call.findViewById(R.id.imagebuttonmicrophone).isSelected());
        assertFalse(lastSamplesSilent());

        // With the microphone gain at 0, the microphone button is expected to open the volume
        // screen and leave the microphone off, not just toggle mute.
        AudioController.getInstance().setMicrophoneGainPercentage(0);
        call.findViewById(R.id.imagebuttonmicrophone).performClick();
        host.idle();
        assertTrue(call.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof VolumeControlFragment);
        assertFalse(MobileVoipApplication.instance.mediaHandler.getAudioState().microphoneOn);

        // the far end hangs up while the volume screen is shown: the call screen closes
        EngineServer.hangUp(ANN);
        host.idle();
        AppHost.advance(1500);
        // The screen closes only after the 1500 ms advance, as in the hang-up tests below.
        assertTrue(call.isFinishing());
    }

    static boolean lastSamplesSilent() {
        return lastSampleHeard() == 0;
    }

    /** What Ann heard last: the last samples are all this value. */
    static int lastSampleHeard() {
        // ANN must have received more than 800 samples, and the last 800 must all equal the final
        // one, so "silent" means a whole run of zeros, not one zero sample.
        short[] heard = EngineServer.audioReceivedBy(ANN);
        assertTrue(heard.length > 800);
        for (int i = heard.length - 800; i < heard.length; i++) {
            assertEquals(heard[heard.length - 1], heard[i]);
        }
        return heard[heard.length - 1];
    }

    @Test
    public void speakerButtonSwitchesTheSpeakerOnAndOff() throws Exception {
        CallActivity call = connectedCall(host);
        // Speakerphone state is read from the system audio service, not from the button.
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.imagebuttonspeaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(call.findViewById(R.id.imagebuttonspeaker).isSelected());
        call.findViewById(R.id.imagebuttonspeaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(call.findViewById(R.id.imagebuttonspeaker).isSelected());
    }

    @Test
    public void bluetoothRoutesToAHeadsetOrElseOpensTheSettingsOrTellsTheUser() throws Exception {
        CallActivity call = connectedCall(host);
        call.findViewById(R.id.imagebuttonbluetooth).performClick();
        host.idle();
        // With no Bluetooth headset and no settings activity installed, the button is expected to
        // toast the failure.
        assertEquals(call.getString(R.string.AppUserControl_OpenBluetoothFailed), AppHost.toast());

        ComponentName settings = new ComponentName("com.android.settings", "BluetoothSettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_BLUETOOTH_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        call.findViewById(R.id.imagebuttonbluetooth).performClick(); // off again
        // With the settings activity registered, this press is expected to open Bluetooth settings
        // instead of toasting.
        call.findViewById(R.id.imagebuttonbluetooth).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        // the headset the user paired in the settings connects: the call goes to it
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // The adapter shadow reports the headset as connected before the broadcast, so the app
        // finds a connected headset when it reacts.
        call.sendBroadcast(new Intent(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        host.idle();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Routing to the headset turns Bluetooth SCO on and marks the button selected.
        assertTrue(audio.isBluetoothScoOn());
        assertTrue(call.findViewById(R.id.imagebuttonbluetooth).isSelected());
    }

    @Test
    public void keypadSendsTheTonesToTheFarEndAndShowsThem() throws Exception {
        CallActivity call = connectedCall(host);
        call.findViewById(R.id.imagebuttondialer2).performClick();
        // 0 is View.VISIBLE: the keypad pane is shown after the first tap.
        assertEquals(0, call.findViewById(R.id.dtmf_pane).getVisibility());
        call.findViewById(R.id.imagebutton5).performClick();
        call.findViewById(R.id.imagebutton0).performClick();
        call.findViewById(R.id.imagebuttonstar).performClick();
        call.findViewById(R.id.imagebuttonpound).performClick();
        host.idle();
        // The tones reach ANN in the order pressed, and the screen shows them after the number.
        assertEquals("50*#", EngineServer.tonesReceivedBy(ANN));
        assertTrue(texts(call).contains(ANN + "50*#"));
    }

    @Test
    public void hangUpEndsTheCallAndClosesTheScreen() throws Exception {
        CallActivity call = connectedCall(host);
        call.findViewById(R.id.imagebuttondisconnect).performClick();
        host.idle();
        assertEquals("Idle", MobileVoipApplication.instance.callEventHandler.getCallState().name());
        // The hang-up is also expected to charge the demo account at the engine stub.
        assertEquals(5000000 - 70000, EngineServer.balanceMicro("demo"));
        // The screen stays open right after the hang-up and finishes only once 1500 ms have been
        // advanced.
        assertFalse(call.isFinishing());
        AppHost.advance(1500);
        assertTrue(call.isFinishing());
    }

    @Test
    public void aHangUpAtTheFarEndClosesTheScreen() throws Exception {
        CallActivity call = connectedCall(host);
        // The hang-up comes from the engine stub's side, not from a button on the screen.
        EngineServer.hangUp(ANN);
        host.idle();
        AppHost.advance(1500);
        assertTrue(call.isFinishing());
    }
}
