/*
 * When Firebase reports a refreshed instance ID token, starts NotificationRegistration, which
 * fetches the new token and stores it as the push token. A failure to start that service is only
 * logged.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

import solredor.MobileVoip.trace.Log2;

public class NotificationTokenUpdateListener extends FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
		try
		{
			// Fetch updated instance ID token.
			Intent intent = new Intent(this, NotificationRegistration.class);
			startService(intent);
		}
		catch (Exception e)
		{
			Log2.logDebug("Connectivity", "Exception occured: " + e.getMessage());
		}
	}
}
