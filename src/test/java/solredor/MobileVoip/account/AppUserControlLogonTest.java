/*
 * Follows the account handler's user-state tracking as the engine reports states through
 * IUserAccountUserLogonResult. It covers the broadcasts each change sends, the error texts and
 * alerts, call blocking, retries with no internet, the balance display and logout. Tests set the
 * shadow connectivity state with network() and feed states with engineReports(). They then read
 * broadcasts, dialogs, toasts and the action-bar balance view.
 */
package solredor.MobileVoip.account;

import host.AppHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static GarleLin.UserAccount.IUserAccount.UserState.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import enginestub.EngineServer;
import solredor.VoipJumper.R;

/** Login state tracking (J1), the balance (J2), log in (J7) and log out (J10) through the account handler. */
@RunWith(AppTestRunner.class)
public class AppUserControlLogonTest extends AppUserControlTestBase {

    @Test
    public void logOnBroadcastsEachNewStateOnceAndUnblocksCalls() throws Exception {
        logOn(500);
        // Log-on gives exactly these four states in order. The fourth broadcast names LoggingOn as
        // the previous state, and a changed broadcast goes out for each of the four.
        assertEquals(Arrays.asList(Connecting, Connected, LoggingOn, LoggedOn), statesSent());
        Intent last = sent(USER_STATE).get(3);
        assertEquals(LoggingOn.getId(), last.getIntExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", -1));
        assertEquals(4, sent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED").size());
        // Reaching LoggedOn lifts the block on calls.
        assertFalse(app.callEventHandler.callBlocked);

        // a state the engine repeats is ignored
        clearSent();
        // A second LoggedOn adds no broadcast, because only a change of state is sent out.
        engineReports(LoggedOn, 0);
        assertTrue(statesSent().isEmpty());
    }

    @Test
    public void engineErrorsGoOutWithTheirTextsAndTheConnectionLostAlert() throws Exception {
        logOn(500);
        clearSent();
        // A Disconnected report with the connection-lost code does four things. It puts that
        // code's header and text into the state broadcast, shows an alert, blocks calls and blanks
        // the balance.
        engineReports(Disconnected, shared.MobileVoip.ErrorCode.connectionLostError.getCode());
        Intent intent = sent(USER_STATE).get(0);
        assertEquals(text(R.string.ErrorCode_ConnectionLost_Header), intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER"));
        assertEquals(text(R.string.ErrorCode_ConnectionLost_Text), intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING"));
        // The alert title names the error and the state in brackets, and the message stays empty.
        assertEquals("Connection Lost (Disconnected): ", dialog());
        assertTrue(app.callEventHandler.callBlocked);
        assertEquals("", control.getUiNotifier().balance);

        // the same loss while the device itself has no network brings no alert
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        // The current alert is kept so that assertSame can show no new dialog came. Connecting is
        // reported first so that Disconnected counts as a new state again and is not dropped as a
        // repeat.
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        engineReports(Connecting, 0);
        engineReports(Disconnected, shared.MobileVoip.ErrorCode.connectionLostError.getCode());
        assertSame(alert, ShadowDialog.getLatestDialog());

        // error 3007 also gets its own toast; an unknown code reads as the generic error
        clearSent();
        // The shadow network is still null here, yet this failure does bring a new alert, unlike
        // the connection loss above.
        engineReports(LoggedOnFailed, 3007);
        assertEquals("Invalid proxy details", AppHost.toast());
        assertEquals(text(R.string.ErrorCode_Unknown_Text), sent(USER_STATE).get(0).getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING"));
        assertNotSame(alert, ShadowDialog.getLatestDialog());

        // logged on again, the alert goes away
        engineReports(LoggedOn, 0);
        // The latest dialog is still the same one but is no longer showing, so it was dismissed
        // and not replaced.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The device loses its network (and the engine its servers), or gets it back without telling the app. */
    void network(boolean up, boolean tell) {
        // When up, a connected Wi-Fi NetworkInfo is installed; when down, there is no active
        // network at all. With tell false the app gets no CONNECTIVITY_ACTION, so it learns of the
        // change only through a later engine report.
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (tell) host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
    }

    @Test
    public void noInternetRetriesTheConnectionAtMostThreeTimes() throws Exception {
        logOn(500);
        control.logout();
        host.idle();
        // The loop runs twice, with retry set to 1 and then 3. Each pass goes offline with a
        // broadcast and sees NoInternet. It then brings the network back silently and reports
        // Connecting, then NoInternet with error 1011. After the first pass the handler is
        // LoggedOff again; after the second it stays NoInternet.
        for (int retry = 1; retry <= 3; retry += 2) {
            // retries 1 and 3 come while the device is offline, 2 reconnects once it is back; no 4th
            network(false, true);
            assertEquals(NoInternet, control.getUserState());
            network(true, false);
            engineReports(Connecting, 0);
            engineReports(NoInternet, 1011);
            assertEquals(retry == 1 ? LoggedOff : NoInternet, control.getUserState());
        }
    }

    @Test
    public void balanceShowsLowBelowTwoAndARiseOfACentIsAnnounced() throws Exception {
        logOn(200);
        TextView balance = main.findViewById(R.id.actionbar_balance);
        // 200 cents shows as € 2.00. Exactly 2.00 still has the low colour, while 2.01 below goes
        // back to the normal one.
        assertEquals("€ 2.00", balance.getText().toString());
        assertEquals(main.getColor(R.color.BalanceLow), balance.getCurrentTextColor());
        // Log-on shows no toast, so the first balance received does not count as a rise.
        assertNull(AppHost.toast());

        // A one-cent top-up is enough to bring the credit-increased toast.
        EngineServer.topUp("demo", 1);
        host.idle();
        balance = main.findViewById(R.id.actionbar_balance);
        assertEquals("€ 2.01", balance.getText().toString());
        assertEquals(main.getColor(R.color.Balance), balance.getCurrentTextColor());
        assertEquals(text(R.string.AppUserControl_Credit_Increased), AppHost.toast());

        // a fall is not announced, and the balance goes out to the main, drawer and login screens
        ShadowToast.reset();
        clearSent();
        // Calls the engine's balance callback directly with a lower value. The formatted string is
        // then sent unchanged to the three screens' broadcasts.
        app.IUserAccountUserBalanceInformationString(1.5f, "€", "€ 1.50");
        host.idle();
        assertNull(AppHost.toast());
        for (String screen : new String[] {"USERBALANCE_INFORMATION_MAIN", "BROADCASTID_USERBALANCE_INFORMATION_DRAWER", "BROADCASTID_USERBALANCE_INFORMATION_LOGIN"}) {
            assertEquals("€ 1.50", sent("solredor.Scydo.BroadCastId." + screen).get(0).getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION"));
        }
    }

    @Test
    public void logOutBlocksCallsClearsTheBalanceAndIsNotRepeated() throws Exception {
        logOn(500);
        control.logout();
        host.idle();
        assertEquals(LoggedOff, control.getUserState());
        assertTrue(app.callEventHandler.callBlocked);
        assertEquals("", control.getUiNotifier().balance);

        // A second logout while LoggedOff is refused with the should-log-in reason and suggestion.
        control.logout();
        host.idle();
        assertEquals(text(R.string.AppUserControl_PermissionDialogTitle) + ": Unable to log out. "
                + text(R.string.AppUserControl_PermissionShouldLoginReason) + "\n" + text(R.string.AppUserControl_PermissionShouldLoginSuggestion), dialog());

        // only the account stored on the device can sign in
        assertTrue(control.startSignIn("other") != 0);
        // startSignIn returns non-zero for a name other than the stored one, and after idling the
        // state is still LoggedOff.
        host.idle();
        assertEquals(LoggedOff, control.getUserState());
    }
}
