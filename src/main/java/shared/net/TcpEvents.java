package shared.net;

/**
 * What a TCP client link reports to its owner. The data buffer is reused by the reader, so a
 * receiver keeps only a copy of the first len bytes.
 */
public interface TcpEvents {
	void onConnected(int ref);
	void onData(int ref, byte[] data, int len);
	void onClosed(int ref);
	void onError(int ref, String message);
}
