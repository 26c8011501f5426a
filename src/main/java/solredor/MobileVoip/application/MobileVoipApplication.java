package solredor.MobileVoip.application;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Overview.StateRegister;
import GarleLin.UserAccount.UserAccount;

import android.content.pm.PackageManager;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipJumper.R;

/**
 * The application object of VoipJumper: configures MobileApplication for this product before it
 * builds the handlers.
 */
public class MobileVoipApplication extends MobileApplication {

    /**
     * Set in initializeComponents(), before any handler is constructed.
     */
    public static MobileVoipApplication instance;

    /**
     * VoipJumper's provider code (see VoipProviderRegistry).
     */
    private static final int CLIENT_NR = 958;

    /**
     * Shows on the overview screen whether the debug settings' timer runs.
     */
    public static class TimerIndicator {
        public void setActive(boolean active) {
            StateRegister.instance.Set("Timer", "Active", active ? "yes" : "no");
        }
    }

    public final TimerIndicator timerIndicator = new TimerIndicator();

    @Override
    public void onCreate() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }

        // The event screen's row layout and its views are handed over as appId, appType,
        // appFlavor, platformId and clientVersion (see shared.MobileVoip.EventLog).
        configure(CLIENT_NR,
                IConfigurationStorage.ApplicationType.MobileVoip,
                IConfigurationStorage.Platform.Android,
                getString(R.string.app_name),
                version,
                MainActivity.class,
                R.layout.listview_row_events_item, R.id.event_when, R.id.event_type, R.id.event_info, R.id.event_row,
                0, 0, 0, 0, 0,
                CallActivity.class);
        super.onCreate();
    }

    @Override
    protected void initializeComponents() {
        instance = this;
    }

    /**
     * Tells the server that the user is active (before a call, a call back or a local access
     * request).
     */
    public void notifyUserActivity() {
        CLock.getInstance().myLock();
        try {
            UserAccount.getInstance().SendAlive();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }
}
