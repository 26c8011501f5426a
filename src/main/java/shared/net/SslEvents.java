package shared.net;

/**
 * What an SSL client link reports to its owner. The data buffer is reused by the reader, so a
 * receiver keeps only a copy of the first len bytes.
 */
public interface SslEvents {
	void onConnected(int ref);
	void onDataReceived(int ref, byte[] data, int len);
	void onConnectionClosed(int ref, boolean exceptionOccurred);
	void onConnectionError(int ref, String message, boolean fatal);
}
