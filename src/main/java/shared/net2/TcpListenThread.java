/*
 * Reads a connected TCP socket on its own thread, up to 4096 bytes at a time, and passes each
 * chunk to a UdpConnectionListener through onData. It reports onClosed when the peer closes the
 * stream or a read throws. stop() clears the running flag and the listener under the GarleLin
 * lock, so nothing is delivered after it. A read that is already waiting returns only when data
 * arrives or the socket is shut down.
 */
package shared.net2;

import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.EventLog2.EventType;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpListenThread implements Runnable {

	UdpConnectionListener listener;
	Socket socket;
	DataInputStream reader;
	boolean running;
	/**
	 * The same array is passed to every onData call, so a listener that keeps it sees it
	 * overwritten by the next read.
	 */
	byte[] buffer;

	TcpListenThread(UdpConnectionListener callback, Socket scoketToClose) {
		listener = callback;
		socket = scoketToClose;
		buffer = new byte[4096];
	}

	@Override
	public void run() {
		running = true;
		try {
			readLoop();
		} catch (IOException e) {
			GarleLin.CLock.getInstance().myLock();
			TraceScope.begin();
			try {
				TraceScope
						.logFormat(
								this,
								"[CAsyncTcpListenThread::Run()] Exception Caught: %s",
								Log2.describe(e));
				EventLog2
						.log(EventType.Connectivity,
								"[CAsyncTcpListenThread::Run()] Exception Caught: "
										+ Log2.describe(e));
				if (listener != null)
					listener.onClosed();
			} finally {
				TraceScope.end();
				GarleLin.CLock.getInstance().myUnlock();
			}
		}
	}

	public void stop() {
		GarleLin.CLock.getInstance().myLock();
		TraceScope.begin();
		try {
			running = false;
			listener = null;
		} finally {
			TraceScope.end();
			GarleLin.CLock.getInstance().myUnlock();
		}
	};

	private void readLoop() throws IOException {
		int bytes_read;
		reader = new DataInputStream(socket.getInputStream());
		while (running) {
			// read returns -1 at end of stream. After the close report, that ends the loop.
			bytes_read = reader.read(buffer, 0, 4096);
			if (bytes_read == -1) {
				// thread end because of close connection
				GarleLin.CLock.getInstance().myLock();
				TraceScope.begin();
				try {
					if (listener != null)
						listener.onClosed();
				} finally {
					TraceScope.end();
					GarleLin.CLock.getInstance().myUnlock();
				}
				running = false;
			}
			// callback to the client
			GarleLin.CLock.getInstance().myLock();
			try {
				if (listener != null)
					listener.onData(buffer, bytes_read);
			} finally {
				GarleLin.CLock.getInstance().myUnlock();
			}

		}
		GarleLin.CLock.getInstance().myLock();
		TraceScope.begin();
		try {
			TraceScope.logFormat(this, "Listen - Stopped");
		} finally {
			TraceScope.end();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}
}
;
