package solredor.MobileVoip.services;

import android.app.Application;
import android.util.Log;

/**
 * The crash-report service's breadcrumb log. No crash service is wired in, so the lines go to the
 * system log.
 */
public class CrashReporter {
	private static final String TAG = "CrashReporter";
	private static String userName = "";

	/**
	 * Called once from the application's onCreate; the breadcrumbs are tagged with its package.
	 */
	public static void initialize(Application application) {
		Log.d(TAG, "initialized for " + application.getPackageName());
	}

	/**
	 * The user the following breadcrumbs belong to; "" after a log off.
	 */
	public static void setUserName(String name) {
		userName = name;
		Log.d(TAG, "user: " + name);
	}

	public static void log(String message) {
		Log.d(TAG, "[" + userName + "] " + message);
	}
}
