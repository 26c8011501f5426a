package shared.MobileVoip;

/**
 * Tells whether the app has what it needs to work.
 */
public interface ReadinessCheck {
	boolean isReady();
}
