/*
 * Routes broadcast intents to handlers chosen by the intent's action. One BroadcastReceiver is
 * registered with the context once for each subscribed action. Handlers must be subscribed before
 * register, because an action added later is not registered with the system until unregister and
 * register run again. The registered flag makes a repeated register or unregister call only write
 * a trace. Any exception thrown by a handler is logged and swallowed in onReceive.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;

public class IntentDispatcher implements BroadcastSubscription {
	/**
	 * Receive a broadcasted intent.
	 */
	public interface IntentHandler {
		/**
		 * Receive the broadcast intent.
		 * @param intent the broadcasted intent.
		 */
		public void receive(Intent intent);
	}
	
	// Associate intents to an object that can handle it
	private HashMap<String, IntentHandler> receivers = new HashMap<String, IntentHandler>();
	
    /**
     * All filters share this one receiver, so a single unregisterReceiver call removes every
     * registration. Each trace call holds the CLock lock and releases it in a finally block, even
     * if formatting throws.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CLock.getInstance().myLock();
			try {
				TraceScope.logFormat(this, "onReceive - context=%s, intent=%s, mContext=%s", context, intent, IntentDispatcher.this.context);
			} finally { CLock.getInstance().myUnlock(); }
			try {
				IntentDispatcher.this.dispatch(intent);
			} catch (Throwable e) {
				Log2.logDebugWithError("MobileVoip", "", e);
			}
		}
    };
    
    /**
     * Set by register even when no action was registered, and cleared by unregister.
     */
    private boolean registered = false;
	private android.content.Context context;

	public IntentDispatcher(android.content.Context context) {
		this.context = context;
	}
	
	/**
	 * Register dispatcher's receivers.
	 */
	public void register() {
		if(registered) {
			CLock.getInstance().myLock();
			try {
				TraceScope.logFormat(this, "registerReceivers - ############ ALREADY REGISTERED ############# mContext=%s", context);
			} finally { CLock.getInstance().myUnlock(); }
			return;
		}
		// Each subscribed action gets its own IntentFilter registration on the shared receiver.
		// With no subscriptions nothing is registered, but the flag is still set.
		for(String intentName: receivers.keySet()) {
			CLock.getInstance().myLock();
			try {
				TraceScope.logFormat(this, "registerReceivers - register mReceiver=%s for '%s', mContext=%s", receiver, intentName, context);
			} finally { CLock.getInstance().myUnlock(); }
			IntentFilter filter = new IntentFilter(intentName);
			context.registerReceiver(receiver, filter);
		}
		registered = true;
	}
	
	/**
	 * Unregister dispatcher's receivers.
	 */
	public void unregister() {
		if(!registered) {
			CLock.getInstance().myLock();
			try {
				TraceScope.logFormat(this, "unregisterReceivers - ############ ALREADY UNREGISTERED #############  (mContext=%s)", context);
			} finally { CLock.getInstance().myUnlock(); }
			return;
		}
		if (receiver != null) {
			for(String intentName: receivers.keySet()) {
				CLock.getInstance().myLock();
				try {
					TraceScope.logFormat(this, "unregisterReceivers - unregister mReceiver=%s for '%s' (mContext=%s)", receiver, intentName, context);
				} finally { CLock.getInstance().myUnlock(); }
			}
			// Unregisters only when something was registered. Android throws
			// IllegalArgumentException when asked to unregister a receiver that was never
			// registered.
			if(receivers.size() > 0) {
				CLock.getInstance().myLock();
				try {
					TraceScope.logFormat(this, "unregisterReceivers - mReceiver=%s (mContext=%s)", receiver, context);
				} finally { CLock.getInstance().myUnlock(); }
				context.unregisterReceiver(receiver);
			}
		}
		registered = false;
	}

	/**
	 * Intents that arrive while unregistered, or while no handlers exist, are traced and dropped.
	 * Otherwise the handler is looked up by the intent's action, and the local variable hides the
	 * field of the same name.
	 */
	private void dispatch(Intent intent) {
		// Only process if registered and some receivers
		if(!(registered && receiver != null && receivers.size() != 0)) {
			CLock.getInstance().myLock();
			try {
				TraceScope.logFormat(this, "onIntentReceived - ############ NOT REGISTERED while receiving intent=%s ############# (mContext=%s)", intent, context);
			} finally { CLock.getInstance().myUnlock(); }
			return;
		}
		
		IntentHandler receiver = receivers.get(intent.getAction());
		if(receiver != null) {
			receiver.receive(intent);
			return;
		}
		CLock.getInstance().myLock();
		try {
			TraceScope.logFormat(this, "onIntentReceived - No receiver found for intent=%s", intent);
		} finally { CLock.getInstance().myUnlock(); }
	}
	
	@Override
	public void subscribe(String intentName, IntentHandler receiver) {
		// Keeps one handler per action, so subscribing the same action again replaces the earlier
		// handler.
		receivers.put(intentName, receiver);
	}
	
	/**
	 * Check if the dispatcher is registered, i.e. dispatching.
	 * @return true if registered, false otherwise.
	 */
	public boolean isRegistered() {
		return registered;
	}
}
