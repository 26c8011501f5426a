package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import solredor.MobileVoip.account.CallService;
import solredor.VoipJumper.R;

/**
 * The host's part under Robolectric, done as Android does it: it launches the app's launcher
 * activity from the manifest, starts each activity the app asks for, binds the app's own service,
 * grants what the user grants, and reads what a screen shows.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public AppHost() {
        // Android creates the app's bound service on bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class),
                Robolectric.setupService(CallService.class).onBind(null));
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER filter names, as the launcher does. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(main);
    }

    public Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /**
     * A later start of a device where the user went through the first run before, granted the
     * permissions (all but those withheld), and logged on with an account the operator's server knows (seeded here in the
     * engine stand-in): the launcher leads straight to MainActivity, which shows the tabs once the
     * engine reports the log-on.
     */
    public Activity startLoggedOn(String user, String password, long balanceCents, String... withheld) throws Exception {
        enginestub.EngineServer.reset();
        enginestub.EngineServer.addAccount(user, password, balanceCents);
        enginestub.EngineServer.storeOnDevice(user, password);
        Activity main = startPastFirstRun(withheld);
        idleFor(500);
        return main;
    }

    /**
     * A later start of a device where the user went through the first run before and granted the
     * permissions (all but those withheld): the launcher leads straight to MainActivity.
     */
    public Activity startPastFirstRun(String... withheld) throws Exception {
        app.getSharedPreferences("startup_prefs", 0).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app).denyPermissions(withheld);
        launch();
        return next(3000);
    }

    /**
     * The next activity the app started, started by the host; null when none comes within the
     * wait. The app's own threads may be slow on a loaded machine, so the wait is 10 s at least.
     */
    public Activity next(long waitMillis) throws Exception {
        long end = System.currentTimeMillis() + Math.max(waitMillis, 10000);
        do {
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return start(intent);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Runs what is due on the main looper, and each service the app started, as Android starts it. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the main looper run for the given time, as the clock would. */
    public void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** The user grants what the activity asked for. */
    public void grantRequestedPermissions(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /**
     * Lets the main looper and the app's threads run until value gives an answer other than null or
     * false (5 s at most: the machine may be busy); returns the last answer.
     */
    public <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        T v;
        while ((v = value.call()) == null || Boolean.FALSE.equals(v)) {
            if (System.currentTimeMillis() > end) return v;
            idleFor(20);
        }
        return v;
    }

    /** The main looper's clock goes on: what is due within the time runs. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text of the app's last popup toast (its own view, R.layout.toast), or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    /** What the screen shows: the activity, its fragments and the visible texts. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            sb.append(" fragments=");
            fragments(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), sb);
        }
        sb.append(" texts=").append(texts(activity.getWindow().getDecorView()));
        return sb.toString();
    }

    private static void fragments(List<Fragment> list, StringBuilder sb) {
        sb.append('[');
        for (Fragment f : list) {
            if (f == null || !f.isAdded()) continue;
            sb.append(f.getClass().getSimpleName());
            List<Fragment> children = f.getChildFragmentManager().getFragments();
            if (!children.isEmpty()) fragments(children, sb);
            sb.append(' ');
        }
        sb.append(']');
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
