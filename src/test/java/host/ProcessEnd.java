package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import shared.MobileVoip.MobileApplication;

/** Runs in the test's Android: the app's own exit, then time for its threads to finish. */
public class ProcessEnd {
    public static void run() throws InterruptedException {
        MobileApplication app = MobileApplication.instance;
        if (app == null || app != RuntimeEnvironment.getApplication() || app.userAccountHandler == null) {
            return;
        }
        app.userAccountHandler.exitApp();
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
