/*
 * Creates an account through the registration screen, reached from the login screen's new-user
 * button, with providers and accounts seeded in EngineServer. open resets the server, adds two
 * providers, sets the SIM country and opens the form; fill and register then type into the form
 * and submit it. The first test covers prefill from telephony and AccountManager, choosing a
 * provider, the provider's links and the logged-on result. The second covers the form's own checks
 * and an account the server refuses.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.account.AppUserControl;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipJumper.R;

/** A new account, from the login screen's "new user" button, with the stand-in's providers. */
@RunWith(AppTestRunner.class)
public class RegistrationFragmentTest {
    /**
     * A new instance for each test method, so each test starts with a fresh host.
     */
    private final AppHost host = new AppHost();
    private Activity main;

    /** A device past the first run without an account: the login screen; the user taps "new user". */
    private void open() throws Exception {
        // Resetting first means only the two providers added below are offered; the provider list
        // later shows just these two under their initials.
        EngineServer.reset();
        EngineServer.addProvider(220, 300, 958, "VoipJumper");
        EngineServer.addProvider(221, 301, 959, "Budget Calls");
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("nl");
        main = host.startPastFirstRun();
        // Gives the login screen time to come up before the new-user button is clicked.
        host.idleFor(300);
        main.findViewById(R.id.ButtonNewUser).performClick();
        host.idle();
    }

    private void fill(String user, String password, String repeat, String email) {
        ((EditText) main.findViewById(R.id.RegistrationEditTextUserName)).setText(user);
        ((EditText) main.findViewById(R.id.RegistrationEditTextPassword)).setText(password);
        ((EditText) main.findViewById(R.id.RegistrationEditTextRepeatPassword)).setText(repeat);
        // A null email leaves the field as it was prefilled.
        if (email != null) {
            ((EditText) main.findViewById(R.id.RegistrationEditTextEmail)).setText(email);
        }
    }

    private void register() {
        main.findViewById(R.id.RegistrationButtonRegister).performClick();
        host.idle();
    }

    @Test
    public void anAccountIsCreatedWithTheChosenProviderAndLogsOn() throws Exception {
        // the phone's own number and Google account fill the form
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+31612345678");
        // The line number and the account are set before open, so the form fills the email and
        // phone fields from them.
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("newbie@example.com", "com.google"));
        open();
        assertEquals("newbie@example.com", ((EditText) main.findViewById(R.id.RegistrationEditTextEmail)).getText().toString());
        assertEquals("+31612345678", ((EditText) main.findViewById(R.id.RegistrationEditTextPhoneNumber)).getText().toString());
        assertTrue(Screens.mainPane(main) instanceof RegistrationFragment);
        assertTrue(AppHost.texts(main.findViewById(R.id.detail_pane)).containsAll(Arrays.asList("Register with VoipJumper", "+31")));
        // Register stays disabled until the terms checkbox is ticked, as checked further down.
        assertFalse(main.findViewById(R.id.RegistrationButtonRegister).isEnabled());

        main.findViewById(R.id.RegistrationButtonLabels).performClick();
        host.idle();
        // The provider list is sorted with a heading for each initial, and opening it also shows a
        // hint dialog.
        assertEquals(Arrays.asList("B", "Budget Calls", "V", "VoipJumper"), AppHost.texts(Screens.screen(main, RegistrationFragment.class).findViewById(R.id.main_pane)));
        assertEquals(Arrays.asList("Hint", "Choose the provider you want to call with through VoipJumper.", "OK"), Screens.dialog());
        main.onBackPressed();
        // Back closes the provider list pane and shows the form again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.detail_pane).getVisibility());
        assertEquals(View.GONE, Screens.screen(main, RegistrationFragment.class).findViewById(R.id.main_pane).getVisibility());
        main.findViewById(R.id.RegistrationButtonLabels).performClick();
        host.idle();
        Screens.tapRow((ListView) main.findViewById(R.id.ListViewSelectLabel), 0);
        host.idle();
        // Picking the first provider row puts that provider's name in the form's title.
        assertTrue(AppHost.texts(main.findViewById(R.id.detail_pane)).contains("Register with Budget Calls"));

        // the provider's pages open in the browser
        Screens.install(Intent.ACTION_VIEW, "https");
        // Both schemes are installed because the terms link uses https and the rates link uses
        // http.
        Screens.install(Intent.ACTION_VIEW, "http");
        main.findViewById(R.id.textViewTerms).performClick();
        assertEquals("https://www.BudgetCalls.com/terms_of_use", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.RegistrationButtonRates).performClick();
        assertEquals("http://www.BudgetCalls.com/mobile_info/", shadowOf(main).getNextStartedActivity().getDataString());

        fill("newbie", "pw1234", "pw1234", null);
        main.findViewById(R.id.checkBoxTermsPolicy).performClick();
        // Ticking the terms checkbox is what enables Register.
        assertTrue(main.findViewById(R.id.RegistrationButtonRegister).isEnabled());
        register();
        // Extra idle time lets the new account log on before the checks below.
        host.idleFor(300);

        assertEquals(Arrays.asList("Account created", "Your account newbie has been created with Budget Calls.", "Close", "Buy credit"), Screens.dialog());
        assertTrue(Screens.mainPane(main) instanceof TabControlFragment);
        AppUserControl user = MobileVoipApplication.instance.userAccountHandler;
        assertEquals("LoggedOn", user.getUserState().name());
        assertEquals("newbie", user.getUserName());
        assertEquals("Budget Calls", user.getLabelName());
        // The phone number from the form becomes the first number on the new account.
        assertEquals("+31612345678", user.getPhoneNumberInfo().phoneVerifyInfoList.get(0).phoneInfo.phoneNr);
    }

    @Test
    public void theFormIsCheckedAndARefusedAccountIsReported() throws Exception {
        EngineServer.reset();
        open();
        // The account is added after the form is open, so the name is taken when the form is
        // submitted.
        EngineServer.addAccount("taken", "secret", 0);
        // Terms are ticked first so Register is enabled; each fill below then breaks one check at
        // a time.
        main.findViewById(R.id.checkBoxTermsPolicy).performClick();
        fill("abc", "pw1234", "pw1234", "abc@example.com");
        register();
        // "abc" has 3 characters, one fewer than the minimum of 4.
        assertTrue(Screens.dialog().contains("The username must have at least 4 characters."));
        fill("taken", "pw1234", "pw9999", "abc@example.com");
        register();
        assertTrue(Screens.dialog().contains("The passwords do not match."));
        fill("taken", "pw1234", "pw1234", "abc-example.com");
        register();
        // Without an @ the address is rejected before anything is sent.
        assertTrue(Screens.dialog().contains("Please enter a valid e-mail address."));

        fill("taken", "pw1234", "pw1234", "abc@example.com");
        register();
        // The server refuses the taken name with a generic error; the form stays open and no one
        // is logged on.
        assertEquals(Arrays.asList("Error", "Something went wrong. Please try again.", "OK"), Screens.dialog());
        assertTrue(Screens.mainPane(main) instanceof RegistrationFragment);
        assertFalse("LoggedOn".equals(MobileVoipApplication.instance.userAccountHandler.getUserState().name()));
    }
}
