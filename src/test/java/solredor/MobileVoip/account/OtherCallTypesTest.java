/*
 * Covers call types other than a plain VoIP call. In call back the servers ring the user's own
 * phone and then the far number, and in local access the device's phone app dials an access
 * number. The Message and Top Up choices and an emergency number are also covered. The shared
 * loggedOn helper registers the user's number and two rates on EngineServer. Dial.number then
 * picks a call type from the dialer, and each test inspects the resulting screen, notification,
 * device call log, toast and server balance.
 */
package solredor.MobileVoip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import enginestub.EngineServer;
import host.AppHost;
import host.DeviceProviders;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.callerid.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.VoipJumper.R;

/** Calls that the servers set up between two phones (call back) and calls through a local access number. */
@RunWith(AppTestRunner.class)
public class OtherCallTypesTest {
    static final String ME = "+31612345678";
    static final String FAR = "442071234567";
    final AppHost host = new AppHost();

    /**
     * Numbers starting 44 get a setup charge of 100000 plus 60000 per 60-second period. Numbers
     * starting 316, which covers the user's own number, get no setup charge and 120000 per period.
     * All amounts are in the micro units that balanceMicro reports.
     */
    BaseActivity loggedOn() throws Exception {
        DeviceProviders.install();
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        EngineServer.addPhoneNumber("demo", ME, 1, true);
        EngineServer.addRate("44", 100000, 60000, 60);
        EngineServer.addRate("316", 0, 120000, 60);
        return main;
    }

    @Test
    public void callBackRingsMyPhoneThenTheNumberAndEndsWhenEitherHangsUp() throws Exception {
        BaseActivity main = loggedOn();
        Dial.number(host, main, FAR, "Call Back");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog(); // which of my numbers is rung first
        // The list holds the registered number and "Not listed", and item 0 picks the registered
        // number.
        assertEquals(List.of(ME, "Not listed"), Arrays.asList(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(0);
        CallActivity call = (CallActivity) host.next(3000);
        host.idleFor(300);
        assertTrue(call.fragment instanceof Phone2PhoneCallFragment);
        List<String> shown = AppHost.texts(call.getWindow().getDecorView());
        // The nine texts start at the user's number. Each leg shows its number, its state, the
        // per-period rate and the setup charge: 0.120 and 0.000 for the own phone, 0.060 and 0.100
        // for the far number.
        assertEquals(List.of(ME, "Connected", "€ 0.120", "€ 0.000", "Called number", FAR, "Connected", "€ 0.060", "€ 0.100"),
                shown.subList(shown.indexOf(ME), shown.indexOf(ME) + 9));
        Notification ongoing = shadowOf(main.getServiceConnection().getService()).getLastForegroundNotification();
        assertEquals(ME + " - " + FAR, ongoing.extras.getString(Notification.EXTRA_TEXT));

        // Sixty seconds plus the 300 ms already idled puts both legs into a second period.
        AppHost.advance(60000);
        EngineServer.hangUp(FAR);
        host.idle();
        AppHost.advance(2000);
        assertTrue(call.isFinishing());
        assertEquals(main.getString(R.string.AppCommunicationControl_CallEndMessageNormal), AppHost.toast());
        // Only the far number is logged, not the user's own phone.
        assertEquals(List.of(FAR), DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
        // The balance is 5000000 − 2 × 120000 for the own leg − (100000 + 2 × 60000) for the far
        // leg = 4540000.
        assertEquals(4540000, EngineServer.balanceMicro("demo"));

        // A second call back, this time ended through the ongoing-call notification's first action
        // instead of by the far end.
        CallManager.getInstance().dialByType("Dialer", "Call Back", FAR, "Ann", main);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        call = (CallActivity) host.next(3000);
        host.idleFor(300);
        shadowOf(main.getServiceConnection().getService()).getLastForegroundNotification().actions[0].actionIntent.send(); // End
        host.idle();
        AppHost.advance(2000);
        assertTrue(call.isFinishing());
        // Ending clears the call-back details, and the second call is charged as well.
        assertEquals(null, MobileVoipApplication.instance.callEventHandler.getPhone2PhoneInformation());
        assertTrue(EngineServer.balanceMicro("demo") < 4540000);
    }

    @Test
    public void localAccessCallsTheAccessNumberWithThePhone() throws Exception {
        BaseActivity main = loggedOn();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimCountryIso("nl");
        // Operator 20408 has country code 204, which matches the access number added below.
        phone.setSimOperator("20408");
        phone.setNetworkOperator("20408");
        EngineServer.addLocalAccessNumber(204, "+31851234567");
        Dial.installPhoneApp();

        Dial.number(host, main, FAR, "Local Access");
        host.idle();
        // The first local-access call opens the LocalAccessFragment wizard instead of dialling.
        // Once the wizard is marked complete, the next attempt dials.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof LocalAccessFragment);
        MobileVoipApplication.instance.callEventHandler.setWizardCompleted(); // as the wizard does at its end
        main.onBackPressed();
        host.idle();

        Dial.number(host, main, FAR, "Local Access");
        host.idle();
        Intent dialed = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dialed.getAction());
        // The phone app is asked to call the access number, while the call log below gets the
        // number the user dialled.
        assertEquals("tel:+31851234567", dialed.getDataString());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK); // the phone app's call, until it hangs up
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.idle();
        assertEquals(List.of(FAR), DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));

        phone.setNetworkOperator("26201"); // abroad, where the servers have no access number
        phone.setSimOperator("26201");
        phone.setSimCountryIso("de");
        CallManager.getInstance().dialByType("Dialer", "Local Access", FAR, null, main);
        host.idle();
        // With operator 26201 there is no access number, so no activity is started and the
        // no-geo-number toast appears.
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
        assertEquals(main.getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber), AppHost.toast());
    }

    /**
     * Reads the type of the tab shown in the main pane. The cast throws ClassCastException if
     * another fragment is there.
     */
    static TabFragmentType currentTab(BaseActivity main) {
        return ((TabControlFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_pane)).getCurrentTabFragment().getTabFragmentType();
    }

    @Test
    public void messageAndTopUpOpenTheirTabsWithTheNumberAndAnEmergencyNumberIsCalledByThePhone() throws Exception {
        BaseActivity main = loggedOn();
        Dial.number(host, main, FAR, "Message");
        host.idleFor(300);
        assertEquals(TabFragmentType.Message, currentTab(main));
        ContactsTextView recipients = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        // The Message tab opens with the dialled number as its first recipient.
        assertEquals(FAR, ((CallDirection.ContactEntry) recipients.getObjects().get(0)).number);
        main.onBackPressed();

        Dial.number(host, main, FAR, "Top Up");
        host.idle();
        assertEquals(TabFragmentType.MobileTopUp, currentTab(main));
        // Top Up hands the number to its tab by broadcast, which is read here from the last one
        // sent.
        assertEquals(FAR, Dial.lastBroadcast("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER").getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER"));

        Dial.installPhoneApp();
        // 112 is dialled as a VOIP Call, yet it goes to the phone app with ACTION_CALL and no call
        // screen follows.
        CallManager.getInstance().dialByType("Dialer", "VOIP Call", "112", null, main);
        host.idle();
        Intent emergency = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, emergency.getAction());
        assertEquals("tel:112", emergency.getDataString());
        assertEquals(null, shadowOf(host.app).getNextStartedActivity()); // no call screen
    }
}
