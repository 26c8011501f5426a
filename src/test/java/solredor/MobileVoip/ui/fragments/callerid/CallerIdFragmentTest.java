/*
 * Drives the caller-id list and its verification wizard through the UI under Robolectric, and
 * checks each result both on screen and in the EngineServer account. Every test first calls open,
 * which logs on, seeds the account's numbers, sets the SIM country and opens the screen. The
 * helpers rows, tapRow, on and enterCode then read the list and drive the wizard steps. Those
 * steps are VerificationTypeSelectionFragment, VerifyCodeFragment and CallerIdInfoFragment. All
 * helpers share the host and main fields, so they work only after open has set main. Countdown
 * buttons are tested by moving the clock forward with AppHost.advance, not by waiting.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.UserAccount.UserAccount.PhoneNumberType;
import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.callerid.verify.CallerIdInfoFragment;
import solredor.MobileVoip.ui.fragments.callerid.verify.VerificationTypeSelectionFragment;
import solredor.MobileVoip.ui.fragments.callerid.verify.VerifyCodeFragment;
import solredor.VoipJumper.R;

/**
 * The caller-id screen opened from the drawer, and the verification wizard it opens, with the
 * engine stand-in's servers calling the number and checking the code.
 */
@RunWith(AppTestRunner.class)
public class CallerIdFragmentTest {
    /**
     * JUnit makes a new test-class instance for each test method, so each test gets its own
     * AppHost.
     */
    private final AppHost host = new AppHost();
    /**
     * Null until open runs; every helper below reads the screen through it.
     */
    private Activity main;

    /** Logged on with the given numbers (number, PhoneNumberType, verified...), on the caller-id screen. */
    private void open(Object... numbers) throws Exception {
        // Logging on first creates the account demo, so the addPhoneNumber calls below have an
        // account to attach to.
        main = host.startLoggedOn("demo", "secret", 500);
        // Reads the arguments in threes. A count that isn't a multiple of three ends in an
        // ArrayIndexOutOfBoundsException, and a wrong order ends in a ClassCastException;
        // open("+31...", Home, true) runs the loop once with i = 0.
        for (int i = 0; i < numbers.length; i += 3) {
            // The server stores the type as its numeric id, not as the enum.
            EngineServer.addPhoneNumber("demo", (String) numbers[i], ((PhoneNumberType) numbers[i + 1]).getId(), (Boolean) numbers[i + 2]);
        }
        // The add-number step's "+31" prefix, checked in the last test, is expected with this SIM
        // country set before the screen opens.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("nl");
        Screens.tapDrawer(main, CallerIdFragment.class);
        // Lets queued work finish so the list is filled before rows() reads it.
        host.idle();
    }

    /**
     * Turns each row into the texts of its views joined by single spaces, e.g. "Home +31201234567
     * Verified". Because every row is built through getView(i, null, list), rows outside the
     * visible area are included too.
     */
    private List<String> rows() {
        ListView list = main.findViewById(R.id.pnListViewPhoneList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join(" ", AppHost.texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /**
     * Finds the row by exact joined text. A text that isn't listed gives indexOf -1, which is
     * passed on to Screens.tapRow unchanged.
     */
    private void tapRow(String text) {
        Screens.tapRow((ListView) main.findViewById(R.id.pnListViewPhoneList), rows().indexOf(text));
        host.idle();
    }

    /**
     * Looks the id up inside the given wizard step's view, so an id that appears in several steps
     * resolves in the intended one.
     */
    private View on(Class<? extends android.support.v4.app.Fragment> step, int id) {
        return Screens.screen(main, step).findViewById(id);
    }

    /**
     * Reads the caller id the app currently uses straight from the account handler, not from the
     * screen.
     */
    private String callerId() {
        return MobileVoipApplication.instance.userAccountHandler.getCallerIdText();
    }

    private void enterCode(String code) {
        ((EditText) on(VerifyCodeFragment.class, R.id.Input_VerifyCode)).setText(code);
        on(VerifyCodeFragment.class, R.id.Button_SubmitVerifyCode).performClick();
        // Gives the server's answer time to arrive and the screen time to react before the caller
        // asserts.
        host.idle();
    }

    /**
     * Covers the order of the list, choosing a caller id, the limit on numbers and removal through
     * the long-press menu.
     */
    @Test
    public void theListShowsTheNumbersAndTappingOneSetsTheCallerId() throws Exception {
        open("+31201234567", PhoneNumberType.Home, true, "+31301234567", PhoneNumberType.Office, false,
                "+31612345678", PhoneNumberType.Mobile, true, "+31401234567", PhoneNumberType.Office, true);
        // Set after the screen opened. The list is read only after the next row tap, which lists
        // this number first, as VOIPIn.
        EngineServer.setVoipInNumber("demo", "+3185000111");
        tapRow("No caller ID");
        // Seven rows: the VOIPIn number, the four numbers in the order they were added, then the
        // two fixed rows.
        assertEquals(Arrays.asList("VOIPIn +3185000111", "Home +31201234567 Verified", "Office +31301234567 Not verified",
                "Mobile +31612345678 Verified", "Office +31401234567 Verified", "No caller ID", "Add caller ID"), rows());

        tapRow("Home +31201234567 Verified");
        assertEquals("+31201234567", callerId());
        tapRow("No caller ID");
        // Choosing "No caller ID" leaves an empty string, not null.
        assertEquals("", callerId());
        tapRow("VOIPIn +3185000111");
        assertEquals("+3185000111", callerId());

        // seven rows: no room for another number
        tapRow("Add caller ID");
        // With seven rows the add row answers with this toast only.
        assertEquals("The maximum number of caller IDs has been reached.", Screens.toast());

        // long press, Remove: the number is gone from the account
        ListView list = main.findViewById(R.id.pnListViewPhoneList);
        // Uses the index from rows() as a child index, which assumes every row is laid out as a
        // child starting at position 0.
        list.getChildAt(rows().indexOf("Office +31301234567 Not verified")).performLongClick();
        // The long press opens an AlertDialog list whose first item is Remove.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        host.idle();
        // The message argument prints the whole list when the check fails.
        assertFalse(rows().toString(), rows().contains("Office +31301234567 Not verified"));
        // Six is the seven rows less the one removed.
        assertEquals(6, rows().size());
        assertEquals("+3185000111", callerId()); // the VOIPIn number stays the caller ID
    }

    /**
     * Covers the call route, going back to enter a code already heard, a wrong code and the
     * correct one.
     */
    @Test
    public void anUnverifiedNumberVerifiedByCallBecomesTheCallerId() throws Exception {
        open("+31201234567", PhoneNumberType.Home, true, "+31301234567", PhoneNumberType.Office, false,
                "+31612345678", PhoneNumberType.Mobile, false);
        tapRow("Office +31301234567 Not verified");
        // The list pane is hidden while a wizard step is shown; the same view is checked as
        // visible again at the end.
        View list = Screens.screen(main, CallerIdFragment.class).findViewById(R.id.main_pane);
        assertEquals(View.GONE, list.getVisibility());
        // The label holds two spaces before the number.
        assertTrue(AppHost.texts(Screens.screen(main, VerificationTypeSelectionFragment.class)).contains("Number to verify:  +31301234567"));

        on(VerificationTypeSelectionFragment.class, R.id.RelLayoutVerificationTypeSelectionPhonecall).performClick();
        host.idle();
        // The code the server's call carried; the wizard never shows it, so it is read from the
        // server.
        String code = EngineServer.lastCodeSentTo("+31301234567");
        assertNotNull(code);
        // Redial starts disabled because its countdown runs right after the call.
        assertFalse(on(VerifyCodeFragment.class, R.id.Button_Redial).isEnabled());

        // the user heard the code: back, and "I already have a code"
        main.onBackPressed();
        // Back returns to the choice of verification type without sending a new code.
        host.idle();
        on(VerificationTypeSelectionFragment.class, R.id.RelLayoutVerificationTypeSelectionHavecode).performClick();
        host.idle();
        assertEquals(code, EngineServer.lastCodeSentTo("+31301234567"));

        // a wrong code: the server says so and the code can be entered again
        enterCode(code.equals("111111") ? "222222" : "111111");
        // The wrong code is picked so it always differs from the real one: 222222 if the real code
        // is 111111, otherwise 111111.
        assertTrue(Screens.dialog().toString(), Screens.dialog().contains("The code is not valid."));
        // A refused code leaves the number unverified on the server.
        assertFalse(EngineServer.isVerified("demo", "+31301234567"));
        enterCode(code);

        assertTrue(EngineServer.isVerified("demo", "+31301234567"));
        // Verifying changes only that row's status; the order of the rows stays as added.
        assertEquals(Arrays.asList("Home +31201234567 Verified", "Office +31301234567 Verified", "Mobile +31612345678 Not verified",
                "No caller ID", "Add caller ID"), rows());
        assertEquals("+31301234567", callerId());
        // After success the wizard steps are popped, leaving only the caller-id screen; describe
        // is passed as the message to show the stack on failure.
        assertTrue(AppHost.describe(main), AppHost.describe(main).contains("fragments=[CallerIdFragment ]"));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /**
     * With the device's own number being verified by text, the code is taken from the message
     * without being typed.
     */
    @Test
    public void aNumberVerifiedByTextMessageTakesTheCodeFromTheMessage() throws Exception {
        open("+31612345678", PhoneNumberType.Mobile, false);
        // the number of this device, whose SMS retriever (Play services) hands the message over
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+31612345678");
        tapRow("Mobile +31612345678 Not verified");
        on(VerificationTypeSelectionFragment.class, R.id.RelLayoutVerificationTypeSelectionText).performClick();
        // await polls until the server reports the number verified, and no code is entered by the
        // test.
        assertTrue(host.await(() -> EngineServer.isVerified("demo", "+31612345678")));
        // Exactly one message reached the number, and it carries the code the server sent.
        assertEquals(Arrays.asList("Your verification code is " + EngineServer.lastCodeSentTo("+31612345678")),
                EngineServer.messagesTo("+31612345678"));
        // Lets the list refresh after the verification that happened in the background.
        host.idle();
        assertEquals(Arrays.asList("Mobile +31612345678 Verified", "No caller ID", "Add caller ID"), rows());
    }

    /**
     * Covers adding a number, the resend and redial countdowns, and what happens when a call goes
     * unanswered.
     */
    @Test
    public void anAddedNumberIsAskedForAgainAfterTheCountdownAndRemovedWhenUnreachable() throws Exception {
        open("+31201234567", PhoneNumberType.Home, true);
        tapRow("Add caller ID");
        assertEquals("+31", ((EditText) on(CallerIdInfoFragment.class, R.id.CallerIDPhoneNumberPrefix)).getText().toString());
        on(CallerIdInfoFragment.class, R.id.button_moreinfo).performClick();
        // The more-info dialog names the logged-on account.
        host.idle();
        assertTrue(Screens.dialog().toString(), Screens.dialog().contains("Enter the number of the account demo with its country, without the leading zero."));
        ((EditText) on(CallerIdInfoFragment.class, R.id.phone_number)).setText("612345678");
        // Only the national part was typed; the number is added to the account with the "+31"
        // prefix before it is verified.
        on(CallerIdInfoFragment.class, R.id.button_verify).performClick();
        host.idle();
        assertTrue(rows().contains("Mobile +31612345678 Not verified"));
        assertTrue(AppHost.texts(Screens.screen(main, VerificationTypeSelectionFragment.class)).contains("Number to verify:  +31612345678"));
        // By text message, to a number that is not this device's: the code does not come
        on(VerificationTypeSelectionFragment.class, R.id.RelLayoutVerificationTypeSelectionText).performClick();
        // The message goes to a number other than this device's, so no code arrives and the
        // sending dialog stays up.
        host.idle();
        View resend = on(VerifyCodeFragment.class, R.id.Button_Resend);
        assertFalse(resend.isEnabled());
        assertTrue(Screens.dialog().contains("Sending a verification code to +31612345678…"));
        // Moving 21 seconds ahead is enough for the resend countdown to end and the sending dialog
        // to close.
        AppHost.advance(21000);
        assertTrue(resend.isEnabled());
        assertTrue(Screens.dialog().isEmpty());
        // Pressing Resend starts the countdown again, which disables the button at once.
        resend.performClick();
        assertFalse(resend.isEnabled());

        // Back to the choice, then by call
        main.onBackPressed();
        // Back leaves the code step and returns to the choice of verification type.
        host.idle();
        on(VerificationTypeSelectionFragment.class, R.id.RelLayoutVerificationTypeSelectionPhonecall).performClick();
        host.idle();
        String first = EngineServer.lastCodeSentTo("+31612345678");
        View redial = on(VerifyCodeFragment.class, R.id.Button_Redial);
        assertFalse(redial.isEnabled());
        // Redial waits longer than Resend; 31 seconds is enough for it to become enabled again.
        AppHost.advance(31000);
        assertTrue(redial.isEnabled());
        redial.performClick();
        host.idle();
        assertFalse(redial.isEnabled());
        // Each redial makes a new call with a new code.
        assertNotEquals(first, EngineServer.lastCodeSentTo("+31612345678"));

        // the next call is not answered: the number is taken off the account and offered for editing
        EngineServer.setNoAnswer("+31612345678", true);
        // Waits for the redial countdown again, so the next click is accepted.
        AppHost.advance(31000);
        redial.performClick();
        host.idle();
        // An unanswered call removes the number from the account and returns to the add-number
        // step.
        assertTrue(Screens.dialog().toString(), Screens.dialog().contains("The verification call was not answered."));
        assertEquals(Arrays.asList("Home +31201234567 Verified", "No caller ID", "Add caller ID"), rows());
        // The add-number form is filled again, split into the national part and the "+31" prefix,
        // so the user can correct it.
        assertEquals("612345678", ((EditText) on(CallerIdInfoFragment.class, R.id.phone_number)).getText().toString());
        assertEquals("+31", ((EditText) on(CallerIdInfoFragment.class, R.id.CallerIDPhoneNumberPrefix)).getText().toString());
    }
}
