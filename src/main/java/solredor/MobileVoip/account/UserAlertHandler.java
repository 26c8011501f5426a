package solredor.MobileVoip.account;

import GarleLin.WakeUp.IWakeUp;

/**
 * Answers the engine's request for this device's wake-up id. The identifier carries nothing the
 * app could fill in (the push token reaches the engine through NotificationRegistration), so no id
 * is given.
 */
public class UserAlertHandler implements IWakeUp {

	@Override
	public boolean IWakeUpGetWakeUpId(WakeUpIdentifier outWakeUpId) {
		return false;
	}
}
