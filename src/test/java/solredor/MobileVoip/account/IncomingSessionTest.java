package solredor.MobileVoip.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVibrator;

import enginestub.EngineServer;
import host.AppHost;
import host.DeviceProviders;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

/** Incoming P2P sessions the engine reports: the phone rings, and the session ends when the caller gives up or the GSM line is taken. */
@RunWith(AppTestRunner.class)
public class IncomingSessionTest {
    final AppHost host = new AppHost();

    @Test
    public void anIncomingSessionRingsUntilTheCallerGivesUpOrTheGsmLineIsTaken() throws Exception {
        // Needed before the call log is read through log().
        DeviceProviders.install();
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        AppCommunicationControl calls = MobileVoipApplication.instance.callEventHandler;
        ShadowVibrator vibrator = shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));

        EngineServer.callIn("+31201234567", "Ann");
        host.idle();
        assertEquals(CallDirection.P2PState.incomming, calls.getP2PState());
        assertTrue(vibrator.isVibrating());
        // The ring's vibration pattern, in milliseconds as Vibrator patterns are.
        assertArrayEquals(new long[]{500, 800, 400}, vibrator.getPattern());
        Intent ringing = Dial.lastBroadcast("solredor.MobileVoip.BroadCastId.P2P");
        assertEquals("+31201234567", ringing.getStringExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR"));
        assertEquals("Ann", ringing.getStringExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME"));

        EngineServer.hangUp("+31201234567"); // Ann gives up
        host.idle();
        assertEquals(CallDirection.P2PState.idle, calls.getP2PState());
        assertFalse(vibrator.isVibrating());
        // The missed call is the only entry so far.
        assertEquals(List.of("+31201234567"), log(CallLog.Calls.NUMBER));
        assertEquals(List.of("3"), log(CallLog.Calls.TYPE)); // missed

        EngineServer.callIn("+31207654321", "Bob");
        host.idle();
        assertTrue(vibrator.isVibrating());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK); // the user answers a GSM call
        host.idle();
        // The busy broadcast carries true; its default of false makes a missing extra fail.
        assertTrue(Dial.lastBroadcast("solredor.MobileVoip.Value.PHONE_BUSY").getBooleanExtra("solredor.MobileVoip.Value.PHONE_BUSY", false));
        assertEquals(CallDirection.P2PState.idle, calls.getP2PState());
        assertFalse(vibrator.isVibrating());
        // The session ended by the GSM call is logged too, after the first.
        assertEquals(List.of("+31201234567", "+31207654321"), log(CallLog.Calls.NUMBER));

        EngineServer.callIn("+31201111111", "Carl"); // while the line is busy
        host.idle();
        assertEquals(CallDirection.P2PState.idle, calls.getP2PState());
        assertFalse(vibrator.isVibrating());
        // Still two entries: the call during the busy line left no trace.
        assertEquals(2, log(CallLog.Calls.NUMBER).size());

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.idle();
        // The default here is true, so only an explicit false passes.
        assertFalse(Dial.lastBroadcast("solredor.MobileVoip.Value.PHONE_BUSY").getBooleanExtra("solredor.MobileVoip.Value.PHONE_BUSY", true));
    }

    /**
     * Values of one column over every call-log row, as the provider returns them.
     */
    static List<String> log(String column) {
        return DeviceProviders.column(CallLog.Calls.CONTENT_URI, column);
    }

    @Test
    public void loggingOffStopsTheRinging() throws Exception {
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        ShadowVibrator vibrator = shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
        EngineServer.callIn("+31201234567", "Ann");
        host.idle();
        assertTrue(vibrator.isVibrating());
        MobileVoipApplication.instance.userAccountHandler.logout(); // the drawer's Log out
        host.idle();
        // Logging out returns the P2P state to idle and stops the vibration.
        assertEquals(CallDirection.P2PState.idle, MobileVoipApplication.instance.callEventHandler.getP2PState());
        assertFalse(vibrator.isVibrating());
    }
}
