package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import enginestub.EngineServer;
import solredor.VoipJumper.R;

/**
 * The start example: `mvn -q test -Dtest=AppStart`. Android creates the app's Application, the
 * host launches the launcher activity and follows every activity the app starts, as a user taps
 * through the first-run screens, and prints what each screen shows. The first run has no account;
 * the second starts with an account the engine stand-in keeps on the device.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    static Activity walkToMain(AppHost host) throws Exception {
        Activity screen = host.launch();
        while (!(screen instanceof solredor.MobileVoip.ui.activities.MainActivity)) {
            System.out.println("screen: " + AppHost.describe(screen));
            if (screen.findViewById(R.id.get_started_button) != null) {
                screen.findViewById(R.id.get_started_button).performClick();
            } else if (screen.findViewById(R.id.permission_button) != null) {
                screen.findViewById(R.id.permission_button).performClick();
                host.grantRequestedPermissions(screen);
            }
            screen = host.next(3000);
        }
        host.idleFor(1000);
        System.out.println("screen: " + AppHost.describe(screen));
        return screen;
    }

    @Test
    public void firstRunWithoutAccount() throws Exception {
        EngineServer.reset();
        walkToMain(new AppHost());
    }

    @Test
    public void startWithKnownAccount() throws Exception {
        EngineServer.reset();
        EngineServer.addAccount("demo", "secret", 500);
        EngineServer.storeOnDevice("demo", "secret");
        walkToMain(new AppHost());
    }
}
