/*
 * Startup screen that shows a splash layout, fixes the orientation, and after a short pause picks
 * the next screen. onResume starts one background thread that waits up to 500 ms, or less if the
 * screen is touched. It then launches MainActivity, GetStartedActivity or PermissionsActivity,
 * chosen by the app name, the first-time policy and permission flags, and the Android version. The
 * chosen activity starts in a new task and receives the splash intent's extras, and the splash
 * finishes.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.trace.Log2;
import solredor.VoipJumper.R;

public class SplashScreenActivity extends BaseActivity {
    private Thread splashThread;
    public static SplashScreenActivity instance;
    /**
     * While false, onCreate skips the lock to the current orientation and only locks non-tablet
     * devices to portrait.
     */
    boolean allowRotation2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.logInfo("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_splash);

        // The Callmi application type hides the splash title.
        if (((MobileVoipApplication) getApplication()).userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            TextView splashscreenTitle = (TextView) findViewById(R.id.splashscreen_title);
            splashscreenTitle.setVisibility(View.GONE);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        // Logs the screen size in dp, e.g. 1080 px at density 3.0 gives 360.0.
        Log2.logError("METRICS", "Width: dp" + metrics.widthPixels / metrics.density + " "
                + "Height: " + metrics.heightPixels / metrics.density
                + "dp");

        if (allowRotation2) {
            Configuration config = getResources().getConfiguration();
            switch (config.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    break;
            }
        } else if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume() {
        Log2.logInfo("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        super.onResume();
        // Only one splash thread per activity, so a later resume does not start a second timer or
        // launch the next screen twice.
        if (splashThread != null) {
            return;
        }
        final SplashScreenActivity activity = this;

        // thread for displaying the SplashScreen
        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Waits on the thread object itself, which onTouchEvent notifies to cut the
                    // 500 ms wait short.
                    synchronized (this) {
                        // Wait given period of time or exit on touch
                        wait(500);
                    }
                } catch (InterruptedException ex) {
                }
                // The checks run in order, so a Callmi build goes straight to MainActivity even on
                // first run.
                if (isCallmiBuild()) {
                    startNextActivity(activity, MainActivity.class);

                } else if (isFirstTimePolicy()) {
                    startNextActivity(activity, GetStartedActivity.class);

                } else if (isFirstTimePermission()) {
                    //show request permissions in case of MarshMallow
                    Class<?> splashActivity = Build.VERSION.SDK_INT < 23 ? MainActivity.class : PermissionsActivity.class;
                    // Runtime permission requests exist only from API 23, so older devices skip
                    // PermissionsActivity.
                    startNextActivity(activity, splashActivity);

                } else {
                    startNextActivity(activity, MainActivity.class);
                }
            }
        };

        splashThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch down wakes the waiting splash thread early; every touch event is consumed.
            synchronized (splashThread) {
                splashThread.notifyAll();
            }
        }
        return true;
    }

    @Override
    public void finish() {
        instance = null;
        super.finish();
    }

    private boolean isCallmiBuild() {
        String activityName = getString(R.string.app_name);
        // Matches without regard to case, so any app name containing callmi in any mix of upper
        // and lower case counts as a Callmi build.
        return activityName.toLowerCase().contains("callmi");
    }

    /**
     * Copies the extras of the intent that launched the splash so they reach the next screen, then
     * finishes the splash so Back does not return to it.
     */
    private void startNextActivity(SplashScreenActivity activity, Class<?> splashActivity) {
        Intent intent = new Intent(activity, splashActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
