/*
 * Fetches the Firebase instance ID token in a background IntentService and hands it to the user
 * account as a push token. onHandleIntent only starts the asynchronous token request. The
 * completion callback later logs the token, stores it through UserAccount while holding the shared
 * CLock, and calls subscribeTopics, which only logs. Both the request start and the callback
 * synchronize on the LogTag string, so the callback body cannot run while a request is being
 * started.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import solredor.MobileVoip.trace.Log2;

public class NotificationRegistration extends IntentService
{
	private static final String[] TOPICS = {"global", "url"};
	private static final String LogTag = "RegIntentService";

	public NotificationRegistration()
	{
		// IntentService uses this name for its worker thread.
		super(LogTag);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log2.logInfo(LogTag, "SERVICE STARTING!!");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
        try
		{
			synchronized (LogTag)
			{
				// getInstanceId returns a Task at once, so this monitor covers only registering
				// the listener, not receiving the token.
				fetchInstanceToken(); // Obtain token from Firebase Instance ID
			}
		}
		catch (Exception e)
		{
			Log2.logTraceWithError(LogTag, "Failed to get the PushToken", e);
			String s = e.getLocalizedMessage();
		}
	}

	//==================================================================================================================
	/**
	 * Pass the registration token to the user account.
	 */
	private void storeToken(String token)
	{
		Log2.logInfo(LogTag, "Store the PushToken: " + token);

		String packageName = getApplication().getPackageName();
		CLock.getInstance().myLock();
		try
		{
			// A null token is logged and not stored. SetPushToken receives the app package name
			// and 0 alongside the token.
			if (token != null)
				UserAccount.getInstance().SetPushToken(token, packageName, 0);

			else
				Log2.logInfo(LogTag, "Unable to Store the PushToken, Token: " + token);
		}
		catch (Exception e)
		{
			Log2.logTraceWithError(LogTag, "Unable to Store the PushToken, Token: " + token, e);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	//==================================================================================================================
	/**
	 * Only logs the token; no topics are subscribed.
	 */
	private void subscribeTopics(String token)
	{
		Log2.logInfo(LogTag, "Subscribe Topics, Token: " + token);
	}

	//==================================================================================================================
	private void fetchInstanceToken()
	{
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task)
			{
				// A failed task is logged and leaves the stored push token unchanged.
				if (!task.isSuccessful())
				{
					Log2.logInfoWithError(LogTag, "getInstanceId failed", task.getException());
					return;
				}

				// Get new Instance ID token
				try
				{
					synchronized (LogTag)
					{
						String token = task.getResult().getToken();

						Log2.logInfo(LogTag, "GCM Registration Token: " + token);

						// Store token
						storeToken(token);
						subscribeTopics(token);
					}
				}
				catch (Exception e)
				{
					Log2.logTraceWithError(LogTag, "Failed to get the PushToken. Exception: ", e);
				}
			}
		});
	}
}
