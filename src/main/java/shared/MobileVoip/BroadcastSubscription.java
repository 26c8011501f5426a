package shared.MobileVoip;

import shared.MobileVoip.BroadcastRegistry.BroadcastCallback;

/**
 * Lets subclasses register named broadcast callbacks without holding the registry itself.
 */
public interface BroadcastSubscription {
  void subscribe(String broadcastName, BroadcastCallback callback);
}
