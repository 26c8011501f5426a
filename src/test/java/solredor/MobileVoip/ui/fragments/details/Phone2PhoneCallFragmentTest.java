/*
 * Places a callback call from a logged-on account through CallManager, as the dial pad does, and
 * follows the call screen it opens. callBack adds a rate for numbers starting 31 and a mobile
 * number of the user's own. It picks that number from the dialog, takes the started CallActivity
 * and advances a second so both legs are connected. The tests read each leg's number, state and
 * charges, and end the call from either side.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import GarleLin.UserAccount.UserAccount;
import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.account.CallManager;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.VoipJumper.R;

/** The callback call screen, for a call back placed as the dial pad places it and set up by the servers. */
@RunWith(AppTestRunner.class)
public class Phone2PhoneCallFragmentTest {
    static final String ANN = "+31201234567";
    static final String MINE = "+31612345678";
    final AppHost host = new AppHost();

    CallActivity callBack() throws Exception {
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        // The rate charges 10000 micro units to set up and 60000 per 60 seconds, shown as € 0.010
        // and € 0.060.
        EngineServer.addRate("31", 10000, 60000, 60);
        EngineServer.addPhoneNumber("demo", MINE, UserAccount.PhoneNumberType.Mobile.getId(), true);
        CallManager.getInstance().dialByType("Dialer", "Call Back", ANN, "Ann", main);
        host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the user's own phone: MINE
        CallActivity call = (CallActivity) host.next(3000);
        AppHost.advance(1000);
        return call;
    }

    static String text(CallActivity call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBothLegsWithTheirStateAndCharges() throws Exception {
        CallActivity call = callBack();
        assertEquals(MINE, text(call, R.id.textviewtelephonenumberPh2PhA));
        assertEquals(ANN, text(call, R.id.textviewtelephonenumberPh2PhB));
        assertEquals("Connected|Connected", text(call, R.id.textviewcallstatePh2PhA) + "|" + text(call, R.id.textviewcallstatePh2PhB));
        assertEquals("€ 0.060|€ 0.010", text(call, R.id.textviewCallingChargePh2PhB) + "|" + text(call, R.id.p2p_textviewstaticconnectionfeePh2PhB));
        assertTrue(AppHost.texts(call.getWindow().getDecorView()).containsAll(List.of("€ 0.060", "€ 0.010", "Hang up")));
    }

    @Test
    public void hangUpEndsBothLegsAndClosesTheScreen() throws Exception {
        CallActivity call = callBack();
        call.findViewById(R.id.imagebuttondisconnect).performClick();
        host.idle();
        assertFalse(call.isFinishing());
        // The screen does not finish at once after the hang-up, but it has closed within the next
        // 1.5 seconds.
        AppHost.advance(1500);
        assertTrue(call.isFinishing());
        // Each leg costs 10000 to set up plus 60000 for the started minute, 70000 in all, since
        // both numbers start with 31.
        assertEquals(5000000 - 2 * 70000, EngineServer.balanceMicro("demo")); // both legs: setup and a minute
    }

    @Test
    public void aHangUpAtTheFarEndClosesTheScreen() throws Exception {
        CallActivity call = callBack();
        EngineServer.hangUp(ANN);
        host.idle();
        AppHost.advance(1500);
        assertTrue(call.isFinishing());
    }
}
