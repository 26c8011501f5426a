/*
 * Runs the account handler's server-facing operations against the engine stub: providers, account
 * creation, fetching the registration URL, the account and top-up pages, the buy-credit flow and
 * feedback. Each test logs on through the shared base class, then calls control. It then checks
 * broadcasts recorded by the application shadow, ACTION_VIEW activity starts found by browsed(),
 * and the latest dialog or toast. Results that arrive later are collected by idling the host
 * between a request and its check.
 */
package solredor.MobileVoip.account;

import host.AppHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount;
import enginestub.EngineServer;
import solredor.VoipJumper.R;

/**
 * The account's server side through the handler: providers (J3), account creation (J4), the
 * registration URL relay (J5), the my-account site (J11), top-up pages (J12), buy credit (J13,
 * J14) and feedback (J16).
 */
@RunWith(AppTestRunner.class)
public class AppUserControlAccountTest extends AppUserControlTestBase {

    /**
     * Action of the broadcast that carries createMvUser's result, which sent() filters on.
     */
    static final String URL_SENT = "solredor.Scydo.BroadCastId.REGISTRATION";

    @Test
    public void providersComeSortedWithTheSystemProviderFirst() throws Exception {
        logOn(500);
        EngineServer.addProvider(7, 70, 700, "Zeta");
        EngineServer.addProvider(3, 30, 300, "alpha");
        EngineServer.addProvider(0, 10, 100, "Mobile");
        // Called with true before any fetch has run, getProviders returns null. After idling,
        // getProviders(false) returns the list that was fetched.
        assertNull(control.getProviders(true));
        host.idle();
        List<String> names = new ArrayList<>();
        for (AppUserControlListener.ListItem item : control.getProviders(false)) names.add(item.providerId + " " + item.name);
        // Provider 0 comes first although it was added last. The order 3 alpha, 7 Zeta fits both
        // id order and a case-insensitive name order, whereas a case-sensitive name sort would put
        // Zeta first.
        assertEquals("[0 Mobile, 3 alpha, 7 Zeta]", names.toString());

        // without a connection the list comes empty, with an alert
        shadowOf((ConnectivityManager) host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The broadcast tells the app about the cleared shadow network. The second fetch then ends
        // with an empty list and a connection-down alert.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
        assertNull(control.getProviders(true));
        host.idle();
        assertTrue(control.getProviders(false).isEmpty());
        assertEquals(text(R.string.AppUserControl_PermissionDialogTitle) + ": " + text(R.string.VCCBError_userAccountConnectionDown), dialog());
    }

    @Test
    public void createdAccountLogsOnAndATakenNameFails() throws Exception {
        logOn(500);
        EngineServer.addProvider(4, 40, 400, "Mobile");
        // The test logs out and clears the recorded broadcasts first, so get(0) below is the
        // creation's own result.
        control.logout();
        host.idle();
        clearSent();
        // Provider 4, 40, 400 matches the provider added just above. A successful creation also
        // logs the new user on.
        control.createMvUser(4, 40, 400, "newbie", "pw1234", 31, "n@example.org", "+31611111111");
        host.idle();
        Intent result = sent(URL_SENT).get(0);
        assertTrue(result.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false));
        assertEquals(UserState.LoggedOn, control.getUserState());
        assertEquals("newbie", control.getUserName());

        clearSent();
        // The name demo already belongs to the logged-on test account. So creation fails with a
        // non-zero error code and the generic unknown-error header.
        control.createMvUser(4, 40, 400, "demo", "pw1234", 31, "d@example.org", "");
        host.idle();
        result = sent(URL_SENT).get(0);
        assertFalse(result.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", true));
        assertTrue(result.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0) != 0);
        assertEquals(text(R.string.ErrorCode_Unknown_Header), result.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER"));
    }

    @Test
    public void registrationUrlTheEngineAsksForIsFetched() throws Exception {
        final List<String> asked = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", exchange -> {
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            logOn(500);
            app.IUserAccountCallRegistrationUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/register?u=42");
            // The request is awaited by polling the list, not by idling the looper: up to 1000
            // checks 20 ms apart, about 20 seconds in all.
            for (int i = 0; i < 1000 && asked.isEmpty(); i++) Thread.sleep(20);
            assertEquals("[GET /register?u=42]", asked.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void myAccountOpensOnceWithItsAutoLoginPageOrTheProductPage() throws Exception {
        logOn(500);
        control.openWebsite();
        control.openWebsite();
        // Two calls before the idle give one wait toast and one browsed page, and the second
        // browsed() call finds nothing more.
        host.idle();
        assertEquals(text(R.string.AppUserControl_OpenWebsiteWaitFor), AppHost.toast());
        String page = browsed();
        assertTrue(page, page.startsWith("http://localhost/myaccount?user=demo&token="));
        assertNull(browsed());

        // logged off, no auto-login page can be had: the product's page opens at once
        control.logout();
        host.idle();
        control.openWebsite();
        // No idle comes between openWebsite and browsed() here, so when logged off the product
        // page opens at once.
        assertEquals("http://www.voiceapp.example/mobile/", browsed());
    }

    @Test
    public void topUpPageComesToItsRequesterUnlessCancelledOrNotAllowed() throws Exception {
        logOn(500);
        final List<String> got = new ArrayList<>();
        AppUserControlListener.MessageSink sink = new AppUserControlListener.MessageSink() {
            public void onAccept() { got.add("failed"); }
            public void onAcceptText(String url) { got.add(url); }
        };
        control.startTopUpUrlRequest(sink, "+31612345678");
        // The second request's handle is cancelled before idling, so only the first number's URL
        // reaches the sink, with + sent as %2B.
        control.cancelGetUrl(control.startTopUpUrlRequest(sink, "+31687654321"));
        host.idle();
        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("http://localhost/topup?user=demo&number=%2B31612345678&token="));

        // With top-up switched off, the sink's onAccept is called, which the test records as
        // failed.
        EngineServer.setFeature("demo", UserAccount.FEATURE_MOBILETOPUP, false);
        control.startTopUpUrlRequest(sink, "+31612345678");
        host.idle();
        assertEquals("failed", got.get(1));
    }

    @Test
    public void lowCreditDialogLeadsToTheBuyCreditPageAndInAppBillingStaysUnpaid() throws Exception {
        EngineServer.addInAppProduct("credit10", 1000);
        // The test logs on with 100 cents, after the stub gets an in-app product. showBuyCredit
        // returns true and shows the buy dialog.
        logOn(100);
        // The product name Gold is what appears in the buy-credit toast below.
        EngineServer.setProduct("demo", 42, "Gold");
        assertTrue(control.showBuyCredit());
        host.idle();
        assertEquals(text(R.string.AppUserControl_ShowBuyCreditDialogTitle) + ": " + text(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage), dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // After the buy button, in-app billing is marked not possible and the account page opens
        // in the browser instead.
        assertTrue(control.getPurchaseFlow().isBillingNotPossible());
        assertEquals(host.app.getString(R.string.AppUserControl_OpenWebsiteMessage_buycredit, "Gold"), AppHost.toast());
        assertTrue(browsed().startsWith("http://localhost/myaccount?user=demo&token="));
    }

    @Test
    public void replacedOrCancelledFeedbackNeverReachesTheServer() throws Exception {
        logOn(500);
        clearSent();
        control.sendFeedback("First", UserAccount.EIssueType.issueTypeAudio, "me@example.org");
        // The second call comes before any idle and replaces the first. Only Second reaches the
        // stub, and the handler sends three progress broadcasts.
        control.sendFeedback("Second", UserAccount.EIssueType.issueTypeAudio, "me@example.org");
        host.idle();
        assertEquals(AppUserControlListener.FeedbackState.SubmitState.Submitted, control.getFeedbackSender().getState());
        assertEquals(3, sent("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE").size());
        EngineServer.Feedback got = EngineServer.feedback().get(0);
        assertEquals("Second me@example.org demo", got.text + " " + got.contact + " " + got.user);

        control.sendFeedback("Third", UserAccount.EIssueType.issueTypeAudio, "");
        // Resetting before the idle drops the pending Third, so the sender is Idle and the stub
        // still holds just one feedback.
        control.getFeedbackSender().reset();
        host.idle();
        assertEquals(AppUserControlListener.FeedbackState.SubmitState.Idle, control.getFeedbackSender().getState());
        assertEquals(1, EngineServer.feedback().size());
    }
}
