package shared.MobileVoip;

/**
 * Resources held for the running VoIP stack; MobileApplication.stop() clears them. Nothing in the
 * app registers one, so there is nothing to release.
 */
public class ResourceRegistry {

	public static final ResourceRegistry instance = new ResourceRegistry();

	public synchronized void clear() {
	}
}
