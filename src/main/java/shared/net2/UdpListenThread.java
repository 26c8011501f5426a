/*
 * Receives datagrams on a connected socket on its own thread into one reused 4096-byte packet.
 * Each non-empty packet goes to the listener through onData under the GarleLin lock. A
 * SocketException, as raised when the socket is closed, ends the loop with only a log entry. Any
 * other IOException ends it and also reports onClosed. stop() clears the running flag, but a
 * receive already waiting returns only when a packet arrives or the socket is closed.
 */
package shared.net2;

import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpListenThread implements Runnable {
	DatagramSocket socket;
	UdpConnectionListener listener;
	boolean running;
	byte[] buffer;
	DatagramPacket packet;

	UdpListenThread(UdpConnectionListener callback, DatagramSocket scoketToClose) {
		this.listener = callback;
		this.socket = scoketToClose;
		buffer = new byte[4096];
		packet = new DatagramPacket(buffer, buffer.length);
	}

	@Override
	public void run() {
		running = true;
		try {
			receiveLoop();
		} catch (IOException e) {
			running = false;
			int ref = -1;
			if (listener != null)
				ref = ((UdpConnection)listener).getRef();
			GarleLin.CLock.getInstance().myLock();
			TraceScope.begin();
			try {
				TraceScope.logFormat(this,
						"[CAsyncUdpListenThread::Run()] ref: %d, Exception Caught: %s", ref,
						Log2.describe(e));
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
		} finally {
			TraceScope.end();
		}
		GarleLin.CLock.getInstance().myUnlock();
	};

	private void receiveLoop() throws IOException {

		while (this.running) {
			try {
				// A socket closed by its owner between receives ends the loop here without an
				// exception.
				if (this.socket.isClosed()) {
					this.running = false;

				} else {

					this.socket.receive(this.packet);
					GarleLin.CLock.getInstance().myLock();
					try {
						// running is checked again after receive returns, so a packet that arrives
						// after stop() is not delivered.
						if (running && listener != null && packet.getLength() > 0) {
							listener.onData(this.packet.getData(),
									this.packet.getLength());
						}
					} finally {
						GarleLin.CLock.getInstance().myUnlock();
					}
				}
			} catch (SocketException e) {
				// The loop ends without calling onClosed, so the owner learns of nothing on this
				// path.
				running = false;
				int ref = -1;
				if (listener != null)
					ref = ((UdpConnection)listener).getRef();
				Log2.logDebug(
						"UDP",
						"[CAsyncUdpListenThread::Listen()] -> ref: " + ref
								+ ", Thread: " + this + " (m_cDatagramSocket.receive) IOException occured: "
								+ e.toString());
				CrashReporter
						.log("[" + this.getClass().getName() + "::Listen()] (m_cDatagramSocket.receive) ref: "
								+ ref + ", IOException occured: "
								+ e.toString());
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
