package shared.net2;

/**
 * Tells the SSL manager that a link has ended, so it drops the link's entry.
 */
public interface SslCallback {
	void onClosed(int ref);
}
