package shared.MobileVoip;

import java.util.HashMap;

/**
 * Resources held for the running VoIP stack; MobileApplication.stop() clears them.
 */
public class ResourceRegistry {

	public static final ResourceRegistry instance = new ResourceRegistry();

	private final HashMap<String, Object> resources = new HashMap<String, Object>();

	public synchronized void clear() {
		resources.clear();
	}
}
