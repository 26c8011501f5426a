/*
 * Starts the app past its first-run screens with no stored account, so the login screen fills the
 * main pane, and works it as a user would. logIn types a user and a password, taps Login and idles
 * while the engine stub answers. toast reads the latest toast's title and message joined by "|",
 * the same form as an ErrorCode header and text. The tests cover a right and a wrong logon,
 * missing credentials, a device with no data connection, and the help links. They check the user
 * state, which pane replaced the login screen, and what the user was told.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import enginestub.EngineServer;
import host.AppHost;
import shared.MobileVoip.ErrorCode;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.callerid.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.callerid.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipJumper.R;

/** The login screen of a device without a stored account, used as the user types and taps. */
@RunWith(AppTestRunner.class)
public class LoginDetailsFragmentTest {
    final AppHost host = new AppHost();
    MainActivity main;

    /** A later start after the first-run screens, with no account stored: the login screen. */
    void startLoggedOff() throws Exception {
        // Resetting the engine stub and adding one account gives each test the same server state,
        // with a balance of 500 that shows as € 5.00 after logon.
        EngineServer.reset();
        EngineServer.addAccount("demo", "secret", 500);
        main = (MainActivity) host.startPastFirstRun();
        host.idleFor(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof LoginDetailsFragment);
    }

    void logIn(String user, String password) throws Exception {
        ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText(user);
        // Focus moves to the password field before its text is set, as it would when the user taps
        // into it.
        main.findViewById(R.id.EditTextSettingsPassword).requestFocus();
        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText(password);
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
        host.idleFor(500);
    }

    static String toast() {
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(R.id.title)).getText() + "|" + ((TextView) view.findViewById(R.id.message)).getText();
    }

    @Test
    public void theRightCredentialsLogOnAndShowTheTabsWithTheBalance() throws Exception {
        startLoggedOff();
        // The leading space and trailing newline around the name do not stop the logon, as the
        // LoggedOn state shows.
        logIn(" demo\n", "secret");
        assertEquals("LoggedOn", MobileVoipApplication.instance.userAccountHandler.getUserState().name());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof TabControlFragment);
        assertTrue(AppHost.texts(main.getWindow().getDecorView()).contains("€ 5.00"));
    }

    @Test
    public void wrongOrMissingCredentialsKeepTheFormAndTellTheUser() throws Exception {
        startLoggedOff();
        // After the failed logon the form stays in place, and the toast carries the engine's error
        // as header and text.
        logIn("demo", "wrong");
        assertEquals("LoggedOnFailed", MobileVoipApplication.instance.userAccountHandler.getUserState().name());
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayoutLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LoggingInOverlay).getVisibility());
        ErrorCode wrongPassword = ErrorCode.fromCode(3001); // the engine's answer
        assertEquals(ErrorCode.getHeader(wrongPassword, main) + "|" + ErrorCode.getText(wrongPassword, main), toast());

        logIn("", "");
        assertTrue(toast().endsWith(main.getString(R.string.LogOn_CheckParametersAskForCredentials)));

        logIn("demo", "secret"); // a retry with the right password works
        assertEquals("LoggedOn", MobileVoipApplication.instance.userAccountHandler.getUserState().name());
    }

    @Test
    public void withoutDataTheOverlayOffersDiagnoseAndCloseAndLogInExplainsWhy() throws Exception {
        // Clearing the active network before start makes the app begin in the NoInternet state
        // with the overlay shown.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startLoggedOff();
        assertEquals("NoInternet", MobileVoipApplication.instance.userAccountHandler.getUserState().name());
        assertEquals(View.VISIBLE, main.findViewById(R.id.LoggingInOverlay).getVisibility());
        assertTrue(AppHost.texts(main.getWindow().getDecorView()).containsAll(List.of(
                main.getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet), "Diagnose", "Feedback", "Close")));
        main.findViewById(R.id.LayoutSettings_Diagnose).performClick();
        host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof DiagnoseFragment);

        // Back from Diagnose shows the login screen with the overlay again, since there is still
        // no network; Close then hides the overlay.
        main.onBackPressed(); // the login screen again, still without data
        host.idle();
        main.findViewById(R.id.LayoutSettings_Close).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayoutLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LoggingInOverlay).getVisibility());
        logIn("demo", "secret");
        // Logging on without data opens a dialog that gives the no-internet reason.
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
                .contains(main.getString(R.string.AppUserControl_PermissionNoInternetReason)));
    }

    @Test
    public void newUserOpensTheRegistrationAndTheForgotLinksOpenTheirPages() throws Exception {
        startLoggedOff();
        main.findViewById(R.id.ButtonForgotUserName).performClick();
        // No activity on the device handles a view intent for an https link yet, so opening the
        // page fails and a toast says so.
        host.idle();
        assertTrue(toast().endsWith(main.getString(R.string.AppUserControl_OpenWebsiteFailed)));

        // Registering a browser activity with a default https view filter lets the next click
        // resolve, and the started intent carries the page.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        main.findViewById(R.id.ButtonForgotUserName).performClick();
        assertEquals("https://www.voip-app.example/mobile/forgotpassword/index.php",
                shadowOf(host.app).getNextStartedActivity().getDataString());
        main.findViewById(R.id.ButtonForgotPassword).performClick();
        assertEquals("https://www.voip-app.example/mobile/forgotpassword/index.php",
                shadowOf(host.app).getNextStartedActivity().getDataString());

        // New user replaces the login screen with the registration screen.
        main.findViewById(R.id.ButtonNewUser).performClick();
        host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof RegistrationFragment);
    }
}
