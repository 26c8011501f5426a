package solredor.MobileVoip.services;

import android.util.Log;

import shared.MobileVoip.MobileApplication;

/**
 * The analytics service's tracker for events and screens. No analytics service is wired in, so
 * each hit goes to the system log.
 */
public class AnalyticsTracker {
	private static final String TAG = "AnalyticsTracker";

	private final String packageName;

	public AnalyticsTracker(MobileApplication application) {
		this.packageName = application.getPackageName();
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i(TAG, packageName + " event: " + category + " / " + action + " / " + label + " / " + value);
	}

	public void trackScreen(String screenName) {
		Log.i(TAG, packageName + " screen: " + screenName);
	}
}
