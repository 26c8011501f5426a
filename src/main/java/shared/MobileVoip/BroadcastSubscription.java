/*
 * Contract for attaching an IntentHandler callback to a broadcast name.
 */
package shared.MobileVoip;

import shared.MobileVoip.IntentDispatcher.IntentHandler;

public interface BroadcastSubscription {
  void subscribe(String broadcastName, IntentHandler callback);
}
