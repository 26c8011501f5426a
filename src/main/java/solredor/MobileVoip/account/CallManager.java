/*
 * Routes a dial request to an emergency phone call, a VoIP call, call back, local access, the
 * message tab or the top-up tab, and keeps a process-wide active call count that is broadcast on
 * each change. Every dial entry point stores its activity in lastActivity, which onCallEnded and
 * clearActivities later use to send broadcasts and tear down the call UI. stopCallUi runs under
 * the shared CLock and ends by calling onCallEnded. setProximityLock creates the power manager and
 * a proximity wake lock on first use and caches them in static fields.
 */
package solredor.MobileVoip.account;

import GarleLin.CLock;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import solredor.MobileVoip.NonWidgets.EchoTraceRecorder;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.VoipJumper.R;

// Starts calls of the different types from the app and keeps the active call count.
public class CallManager
{
	/**
	 * Created by getInstance on its first call; all other state is static, so it is shared
	 * whichever reference is used.
	 */
	private static CallManager instance = null;
	/**
	 * Raised by onCallStarted and lowered by onCallEnded, which stops at zero, so the count never
	 * goes negative.
	 */
	private static int activeCallCount = 0;
	
	// The powerManager.
	private static PowerManager powerManager = null;
	
	// The lock that turns the screen on/off according to the proximity sensor.
	private static PowerManager.WakeLock wakeLock = null;
		
	/**
	 * Holds the activity from the latest dialByType, tryVoipCall or dialWithAccount call; it is
	 * only replaced, never set back to null.
	 */
	private static BaseActivity lastActivity = null;
	
	protected CallManager()
	{
		// Exists only to defeat instantiation.
	}
	  
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CallManager getInstance()
	{
		if(instance == null)
		{
			instance = new CallManager();
		}
		return instance;
	}

    /*
     * Dials the destination number with the given call type; uiState is passed on to event tracking.
     */
    public void dialByType(String uiState, String callType, String destinationNumber, String name, final BaseActivity baseActivity)
    {
		MobileVoipApplication mobileVoipApplication = (MobileVoipApplication) baseActivity.getApplication();
		// Stored before the emergency check, so even an emergency call changes the activity that
		// onCallEnded and clearActivities use.
		lastActivity = baseActivity;
		
        // When creating a call start, look for an emergency call.
		if (PhoneNumberUtils.isEmergencyNumber(destinationNumber))
		{
			// Emergency numbers are called as a phone call and leave the method here, before any
			// VoIP, call back, local access, message or top-up path and before event tracking.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
        	callIntent.setData(Uri.parse("tel:" + destinationNumber));
			baseActivity.startActivity(callIntent);
			return;
		}
    	
    	// An empty number that passed the emergency check does nothing: no call, no tab switch and
    	// no tracking event.
    	if(destinationNumber.length() > 0) {
			// Applied once for each non-empty dial, before the type is matched, even when the type
			// matches no branch.
			EchoTraceRecorder.getInstance().applyTraceBufferSize();

    		// Start a VoIP call - even to an e164
    		if(callType.equalsIgnoreCase("VOIP Call")) {
    			// Call types are compared ignoring case, and an unmatched type does nothing. If
    			// no missing-caller-id dialog is shown, the activity starts the call itself; the event is
    			// tracked either way.
    			if (!mobileVoipApplication.callEventHandler.checkCallerIdBeforeCall(callType, destinationNumber, name)) {
	    			baseActivity.startCall(callType, destinationNumber, name);
    			}
				mobileVoipApplication.getServiceManager().trackEvent(uiState,
						baseActivity.getResources().getString(R.string.AnalyticsEventAction_CallTypeVoip),
						baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						(long) 1);
    		}
    		// Call back
    		else if(callType.equalsIgnoreCase("Call Back")) {
    			mobileVoipApplication.callEventHandler.startCallBackWithNumbers(baseActivity, destinationNumber, name);
				mobileVoipApplication.getServiceManager().trackEvent(uiState,
						baseActivity.getResources().getString(R.string.AnalyticsEventAction_CallTypeCallBack),
						baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
    		}
    		// Local call
    		else if(callType.equalsIgnoreCase("Local Access")) {
    			mobileVoipApplication.callEventHandler.requestLocalAccessCall(baseActivity, destinationNumber, name);
				mobileVoipApplication.getServiceManager().trackEvent(uiState,
						baseActivity.getResources().getString(R.string.AnalyticsEventAction_CallTypeLocalAccess),
						baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						(long) 1);
    		}
    		// Chat call
    		else if(callType.equalsIgnoreCase("Message")) {
				// The Message tab receives a new-conversation flag, the number and a name, with a
				// null name passed as an empty string.
				Bundle args = new Bundle();
				args.putBoolean("new", true);
        		args.putString("number", destinationNumber);
        		args.putString("name", name == null ? "" : name);
        		baseActivity.switchTab(TabFragmentType.Message, args);
				mobileVoipApplication.getServiceManager().trackEvent(uiState,
						baseActivity.getResources().getString(R.string.AnalyticsEventAction_CallTypeMessage),
						baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						(long) 1);
    		}
    		// Go to TopUp UI to enter data.
    		else if(callType.equalsIgnoreCase("Top Up")) {
				// Top Up passes only the number to the top-up tab; the name is not used on this
				// path.
				Bundle bundle = new Bundle();
				bundle.putString("phonenumber", destinationNumber);
				baseActivity.switchTab(TabFragmentType.MobileTopUp, bundle);
				mobileVoipApplication.getServiceManager().trackEvent(uiState,
						baseActivity.getResources().getString(R.string.AnalyticsEventAction_CallTypeTopUp),
						baseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						(long) 1);
			}
    	}
    }
    
    /**
     * Starts a VoIP call directly, with no emergency, caller-id or empty-number check and no
     * tracking event, and returns the handler's result.
     */
    public boolean tryVoipCall(String number, String name, final BaseActivity baseActivity)
    {
		MobileVoipApplication mobileVoipApplication = (MobileVoipApplication) baseActivity.getApplication();
		lastActivity = baseActivity;

        return mobileVoipApplication.callEventHandler.startVoipCall(number, name, baseActivity);
    }
    
    /*
     * Dials the number using the given account.
     */
    public boolean dialWithAccount(String destinationNumber, String name, final String account, final BaseActivity baseActivity)
    {
		MobileVoipApplication mobileVoipApplication = (MobileVoipApplication) baseActivity.getApplication();
		lastActivity = baseActivity;
        // Returns the call-back handler's result; unlike dialByType, this path sends no tracking
        // event.
        return mobileVoipApplication.callEventHandler.initiateCallBack(baseActivity,destinationNumber, name,account);
    }
 
    public void onCallStarted(BaseActivity baseActivity)
	{
		// Counts up with no upper check, and the broadcast carries the new total, for example 1
		// after the first call starts.
		activeCallCount++;
		Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        Log2.logInfo("APPCOMMUNICATIONCONTROL","SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount)+"}");
        baseActivity.sendBroadcast(intent);
	}

	public void onCallEnded(BaseActivity baseActivity)
	{
		// The guard keeps the count at zero, so ending a call when none is active still broadcasts
		// 0.
		if(activeCallCount > 0)
			activeCallCount--;
		Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        Log2.logInfo("APPCOMMUNICATIONCONTROL","SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount)+"}");
        // Sent through lastActivity rather than the argument, so nothing is broadcast until a dial
        // method has stored an activity, though the count still changes.
        if(lastActivity != null)
            lastActivity.sendBroadcast(intent);
	}
	
	public int getActiveCallCount()
	{
		return activeCallCount;
	}

	
	/**
	 * Tears down the call UI for the given activity and then for lastActivity. Each stopCallUi run
	 * calls onCallEnded, so two non-null values, even the same object, lower the count twice, for
	 * example from 2 to 0.
	 */
	public void clearActivities(BaseActivity activity) {
		if(activity != null) {
			stopCallUi(activity);
		}
		if(lastActivity != null) {
			stopCallUi(lastActivity);
		}
	}
			
 	private void stopCallUi(BaseActivity activity) {
		// The finally releases this lock and closes the trace scope even if a teardown step
		// throws.
		CLock.getInstance().myLock();
    	TraceScope.begin();
    	try {
	    	if (activity != null) { 
	    		// stopForeground is reached only when the connection reports that it is bound,
	    		// because the service is used directly here.
	    		if(activity.getServiceConnection().isBound()){
	    			activity.getServiceConnection().getService().stopForeground(true);
	    		}
	    		activity.getVoipApplication().cancelNotifications();
	    	}
	    	// Only a CallActivity has its call screen stopped; other activities only lose their
	    	// foreground state and notifications.
	    	if(activity != null && activity instanceof CallActivity) {
	    		((CallActivity)activity).stopCallActivity();
	    	}
 			// Called inside the lock after the UI teardown, so each stopCallUi run lowers the
 			// count and broadcasts it.
 			onCallEnded(activity);
    	} finally {
			TraceScope.end();
			CLock.getInstance().myUnlock();
    	}
 	}
 	
 	/**
 	 * Acquires or releases a proximity wake lock; any error, including a failed reflection lookup,
 	 * is logged and swallowed, and the lock is left as it was.
 	 */
 	public void setProximityLock(BaseActivity activity, Boolean enable) {
 		 try {
	        // Looked up by reflection.
	        int whichWakeLock = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
	
	        // The power manager and the wake lock are created once and cached in static fields, so
	        // later calls reuse them whatever activity is passed.
	        if(powerManager == null) {
				powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
	        }
	        if(wakeLock == null && powerManager != null) {
				String lockName = activity.getResources().getString(R.string.hello);
	            // Falls back to the class name when the resource text is null or empty.
	            if(lockName == null || lockName.isEmpty()) {
	                lockName = this.getClass().getName();
	            }
	            wakeLock = powerManager.newWakeLock(whichWakeLock, lockName);
	        }
	
	        if(wakeLock != null && powerManager != null) {
	            // The held-state checks give one acquire per hold: calling enable twice still
	            // needs only one disable to release the lock.
	            if(enable) {
					if(wakeLock.isHeld() == false)
	                    wakeLock.acquire();
	            }
	            else {
					if(wakeLock.isHeld() == true)
	            	wakeLock.release();
	            }
	        }
		}
		catch (Throwable t) {
	    	Log2.logDebugWithError("MobileVoip", "", t);
		}
 	}
}
