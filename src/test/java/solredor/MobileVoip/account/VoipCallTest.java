/*
 * Follows VoIP calls from the dialer through CallActivity, CallService and AppCommunicationControl
 * to EngineServer. Each test logs on, dials, waits for the call screen with host.next, and moves
 * the clock with AppHost.advance so the screen can close after the call ends. Checks cover the
 * shown charges, the ongoing notification and its End action, the device call log, the server
 * balance, and end toasts and tones. They also cover the missing caller-id dialog and calls ended
 * by a GSM call, a failing microphone or exiting the app.
 */
package solredor.MobileVoip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioRecord;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToneGenerator;

import enginestub.EngineServer;
import host.AppHost;
import host.DeviceProviders;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.callerid.CallerIdFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.VoipJumper.R;

/** VoIP calls placed from the dial pad, through CallActivity and AppCommunicationControl to the engine. */
@RunWith(AppTestRunner.class)
public class VoipCallTest {
    static final String ME = "+31612345678";
    static final String FAR = "442071234567";
    /** The ToneGenerator tones RingingToneController plays for a busy line and for a call's end. */
    static final int BUSY_TONE = 32, CONGESTION_TONE = 21;
    final AppHost host = new AppHost();

    /**
     * Numbers starting 44 cost a 100000 setup charge plus 60000 per started 60-second period,
     * against a balance of 5000000 in balanceMicro's units.
     */
    BaseActivity loggedOnWithCallerId() throws Exception {
        DeviceProviders.install();
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        EngineServer.addPhoneNumber("demo", ME, 1, true);
        EngineServer.setCallerId("demo", ME, false);
        EngineServer.addRate("44", 100000, 60000, 60);
        return main;
    }

    static AppCommunicationControl calls() {
        return MobileVoipApplication.instance.callEventHandler;
    }

    @Test
    public void dialledCallConnectsShowsItsChargesAndIsLoggedWhenTheFarEndHangsUp() throws Exception {
        BaseActivity main = loggedOnWithCallerId();
        // the count is static: 0 in a new process, whatever calls earlier tests left open
        while (CallManager.getInstance().getActiveCallCount() > 0) CallManager.getInstance().onCallEnded(main);
        Dial.number(host, main, FAR, "VOIP Call");
        CallActivity call = (CallActivity) host.next(3000);
        host.idleFor(300);

        assertTrue(call.fragment instanceof ActiveCallFragment);
        // The call screen shows the number, its state, and the rate's setup and per-period
        // charges.
        assertTrue(AppHost.texts(call.getWindow().getDecorView()).containsAll(List.of(FAR, "Connected", "€ 0.100", "€ 0.060")));
        Notification ongoing = shadowOf(main.getServiceConnection().getService()).getLastForegroundNotification();
        assertEquals(FAR, ongoing.extras.getString(Notification.EXTRA_TEXT));
        // The action bar counter reads 1 while the call is up.
        assertEquals("1", ((TextView) main.findViewById(R.id.actionbar_notifcation_textview)).getText().toString());

        // 61 seconds crosses into a second period, so the call is logged with duration 61 and the
        // period charge is taken twice.
        AppHost.advance(61000);
        EngineServer.hangUp(FAR);
        host.idle();
        // The extra two seconds let the call screen close after the call ends.
        AppHost.advance(2000);
        assertEquals("Ended", calls().getCallState().name());
        assertTrue(call.isFinishing());
        assertEquals(0, CallManager.getInstance().getActiveCallCount());
        assertEquals(List.of(FAR), DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
        assertEquals(List.of("61"), DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.DURATION));
        // The balance is 5000000 − 100000 − 2 × 60000 = 4780000.
        assertEquals(5000000 - 100000 - 2 * 60000, EngineServer.balanceMicro("demo"));
    }

    @Test
    public void theOngoingCallNotificationsEndActionHangsUp() throws Exception {
        BaseActivity main = loggedOnWithCallerId();
        // The name passed here ends up as the call log's cached name.
        CallManager.getInstance().dialByType("Dialer", "VOIP Call", FAR, "Ann", main);
        CallActivity call = (CallActivity) host.next(3000);
        host.idleFor(300);
        CallService service = (CallService) main.getServiceConnection().getService();

        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        host.idle();
        AppHost.advance(2000);
        // Ending from the notification leaves the state Idle rather than Ended.
        assertEquals("Idle", calls().getCallState().name());
        assertTrue(call.isFinishing());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(List.of(FAR), DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
        assertEquals(List.of("Ann"), DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.CACHED_NAME));
        // A call ended right away is charged a single period.
        assertEquals(5000000 - 100000 - 60000, EngineServer.balanceMicro("demo"));
        assertEquals(CONGESTION_TONE, lastTone());
    }

    /**
     * Returns the type of the most recently played tone, and throws if no tone was played.
     */
    static int lastTone() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        return tones.get(tones.size() - 1).type();
    }

    /** Dials as the dialer does and lets the engine answer; the call screen has closed itself when it returns. */
    void callThatFails(BaseActivity main, String number) throws Exception {
        // host.next waits for the call screen. The engine ends the call while the looper idles,
        // and two more seconds let the screen close.
        CallManager.getInstance().dialByType("Dialer", "VOIP Call", number, null, main);
        CallActivity call = (CallActivity) host.next(3000);
        host.idle();
        AppHost.advance(2000);
        assertEquals("Ended", calls().getCallState().name());
        assertTrue(call.isFinishing());
    }

    @Test
    public void callsThatCannotConnectSayWhy() throws Exception {
        BaseActivity main = loggedOnWithCallerId();
        EngineServer.setBusy("442079999999", true);
        callThatFails(main, "442079999999");
        assertEquals(main.getString(R.string.AppCommunicationControl_CallEndMessageBuzy), AppHost.toast());
        // A busy far end gives the busy toast and the busy tone.
        assertEquals(BUSY_TONE, lastTone());

        callThatFails(main, "12");
        // The number 12 ends with the invalid-number message.
        assertEquals(main.getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber), AppHost.toast());

        // A setup charge as large as the starting balance cannot be paid, so the call ends in the
        // buy-credit dialog.
        EngineServer.addRate("1", 5000000, 600000, 60);
        callThatFails(main, "12125551234");
        assertTrue(Dial.dialog().contains(main.getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage)));
        // Every failed call is still logged, in dialling order.
        assertEquals(List.of("442079999999", "12", "12125551234"), DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
    }

    @Test
    public void withoutCallerIdTheFirstCallAsksForOne() throws Exception {
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        Dial.number(host, main, FAR, "VOIP Call");
        assertTrue(Dial.dialog().contains(main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall)));
        Dial.tap(host, DialogInterface.BUTTON_POSITIVE); // Select now
        host.idleFor(300);
        // Select now opens the caller-id screen and starts no call screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof CallerIdFragment);
        assertEquals(null, shadowOf(host.app).peekNextStartedActivity());

        main.onBackPressed();
        calls().setCallerIdWarned(false); // as registering a new number does
        Dial.number(host, main, FAR, "VOIP Call");
        // With the warning reset, the dialog returns, and Later lets the call go through to
        // Connected.
        Dial.tap(host, DialogInterface.BUTTON_NEGATIVE); // Later: the call goes ahead
        host.next(3000);
        host.idleFor(300);
        assertEquals("Connected", calls().getCallState().name());
        // Stops the call so that it does not stay open after the test.
        calls().stopCall();
        host.idle();
    }

    @Test
    public void theCallEndsWhenTheGsmLineIsTakenOrTheAudioFails() throws Exception {
        BaseActivity main = loggedOnWithCallerId();
        CallManager.getInstance().dialByType("Dialer", "VOIP Call", FAR, "Ann", main);
        CallActivity call = (CallActivity) host.next(3000);
        host.idleFor(300);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
        // A GSM call taking the line ends the VoIP call. The state is set back to IDLE before the
        // next dial.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.idle();
        AppHost.advance(2000);
        assertEquals("Idle", calls().getCallState().name());
        assertTrue(call.isFinishing());
        assertEquals(List.of(FAR), DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);

        // Every microphone read now fails, and the next call ends with the congestion tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION; // the microphone fails
            }
        });
        CallManager.getInstance().dialByType("Dialer", "VOIP Call", FAR, "Ann", main);
        call = (CallActivity) host.next(3000);
        host.idleFor(500);
        AppHost.advance(2000);
        assertEquals("Idle", calls().getCallState().name());
        assertTrue(call.isFinishing());
        assertEquals(CONGESTION_TONE, lastTone());
    }

    @Test
    public void exitingTheAppEndsTheCall() throws Exception {
        BaseActivity main = loggedOnWithCallerId();
        CallManager.getInstance().dialByType("Dialer", "VOIP Call", FAR, "Ann", main);
        host.next(3000);
        host.idleFor(300);
        MobileVoipApplication.instance.userAccountHandler.exitApp(); // the menu's Exit
        // This is checked without idling, so the call is already Idle when exitApp returns,
        // charged one period and logged.
        assertEquals("Idle", calls().getCallState().name());
        assertEquals(5000000 - 100000 - 60000, EngineServer.balanceMicro("demo")); // the engine ended it
        assertEquals(List.of(FAR), DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
    }
}
