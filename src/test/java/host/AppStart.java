package host;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import enginestub.EngineServer;
import solredor.VoipJumper.R;

/**
 * The start example: `mvn -q test -Dtest=AppStart`. Android creates the app's Application, the
 * host launches the launcher activity and follows every activity the app starts, as a user taps
 * through the first-run screens, and prints what each screen shows and what the drawer offers. The first run has no account;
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
        // The user opens the drawer (the host draws no slide).
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        ListView menu = screen.findViewById(R.id.list_slidermenu);
        drawer.openDrawer(menu, false);
        List<String> entries = new ArrayList<>();
        for (int p = 0; p < menu.getCount(); p++) {
            entries.addAll(AppHost.texts(menu.getAdapter().getView(p, null, menu)));
        }
        System.out.println("drawer: " + entries);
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
