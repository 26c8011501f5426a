package shared.net;

/**
 * The result of one host name lookup.
 */
public interface DnsEvents {
	void onResolved(int ref, String host, String address);
	void onResolveFailed(int ref, String host, String error);
}
