/*
 * Starts the app from its launcher through AppHost and follows the activities it opens. A run with
 * no known account walks splash, policy and permissions to the login screen and stores the
 * accepted policy; a run with a known engine account ends logged on in the tab screen with its
 * balance and push token. AppHost.next waits for the next activity the app starts, and
 * EngineServer holds the accounts, balance and token the engine side knows.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipJumper.R;

/** The app's start from its launcher, as Android runs it. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunShowsPolicyThenPermissionsThenTheLoginScreen() throws Exception {
        // Clears the engine's accounts, so nothing is stored and the first-run path is taken.
        EngineServer.reset();
        AppHost host = new AppHost();
        Activity splash = host.launch();
        assertTrue(splash instanceof SplashScreenActivity);

        // Waits up to 3000 ms for the next activity the app starts.
        Activity policy = host.next(3000);
        assertTrue(policy instanceof GetStartedActivity);
        policy.findViewById(R.id.get_started_button).performClick();

        Activity permissions = host.next(3000);
        assertTrue(permissions instanceof PermissionsActivity);
        permissions.findViewById(R.id.permission_button).performClick();
        // Grants what the activity asked for, as if the user accepted the system prompts.
        host.grantRequestedPermissions(permissions);

        MainActivity main = (MainActivity) host.next(3000);
        host.idleFor(500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof LoginDetailsFragment);
        assertEquals("LoggedOff", MobileVoipApplication.instance.userAccountHandler.getUserState().name());
        // Accepting the policy stored FirstTimePolicy as false.
        assertTrue(!host.app.getSharedPreferences("startup_prefs", 0).getBoolean("FirstTimePolicy", true));
    }

    @Test
    public void startWithAKnownAccountLogsOnAndShowsTheTabsAndBalance() throws Exception {
        AppHost host = new AppHost();
        // The balance of 500 given here is shown as "€ 5.00" below.
        MainActivity main = (MainActivity) host.startLoggedOn("demo", "secret", 500);

        assertEquals("LoggedOn", MobileVoipApplication.instance.userAccountHandler.getUserState().name());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof TabControlFragment);
        assertTrue(AppHost.texts(main.getWindow().getDecorView()).contains("€ 5.00"));
        // Play services is there: the app registered the token that Firebase issued
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), EngineServer.pushToken());
    }
}
