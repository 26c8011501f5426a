package solredor.MobileVoip.services;

import android.util.Log;

/**
 * The crash-report service's breadcrumb log. No crash service is wired in, so the lines go to the
 * system log.
 */
public class CrashReporter {
	private static final String TAG = "CrashReporter";

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
