/*
 * Reads decrypted bytes from an established TLS socket on its own thread and hands them to an
 * SslSocketListener, reporting end of stream or a TLS failure as a closure and any other I/O
 * failure as an error. Each read result is passed on while holding the CLock lock, and stop clears
 * the loop flag and the listener so nothing more is delivered. The loop checks its flag only after
 * each read returns.
 */
package shared.net2;

import GarleLin.CLock;

import java.io.DataInputStream;
import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import solredor.MobileVoip.services.CrashReporter;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.EventLog2.EventType;

public class SslListenThread implements Runnable {
    DataInputStream reader;
    boolean running;
    SslSocketListener listener;
    SSLSocket socket;
    /**
     * One 4096-byte buffer is reused: every onData call gets the same array, which the next read
     * overwrites.
     */
    byte[] buffer;

    SslListenThread(SslSocketListener listener, SSLSocket socket) {
        this.listener = listener;
        this.socket = socket;

        buffer = new byte[4096];
    }

    public void run() {
        running = true;
        try {
            listen();
        } catch (IOException e1) {
            // Reached for I/O failures other than SSLException, which listen handles itself; -1
            // stands for no reference when the listener was already cleared.
            int iRef = -1;
            // Assumes the listener is an SslConnectionThread.
            if(listener != null)
                iRef = ((SslConnectionThread)listener).getReference();
            CLock.getInstance().myLock();
            TraceScope.begin();
            try {
                TraceScope.logFormat(this, "[CAsyncSslListenThread::Run()] ref: %d, Exception Caught: %s",iRef, Log2.describe(e1));
                EventLog2.log(EventType.Connectivity, "[CAsyncSslListenThread::run()] ref: "+iRef+", Exception Caught: "+Log2.describe(e1));
                CrashReporter.log("[" + this.getClass().getName() + "::run()] SSL -> ref: "+iRef+", Exception occured: " + e1.toString());
                running = false;
                if(listener != null)
                    listener.onListenError(e1.getMessage());
                else
                	Log2.logDebug("SSL", "[CAsyncSslListenThread::Run()] SKIP IAsyncSslThreadError()? ->  m_itfAsyncSsl: " + listener);
            } finally {
                TraceScope.end();
                CLock.getInstance().myUnlock();
            }
        }
    }

    /**
     * A read in progress is not interrupted; when it returns, the cleared flag and listener stop
     * any delivery and end the loop.
     */
    public void stop() {
        CLock.getInstance().myLock();
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Listen - Cancel => m_itfAsyncSsl: " + listener);

            running = false;
            listener = null;
        } finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    private void listen() throws IOException {

        CLock.getInstance().myLock();
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Listen - Started");
            EventLog2.log(EventType.Connectivity, "Listen() -> Started");
        } finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }

        reader = new DataInputStream(socket.getInputStream());

        while (running) {
            int iRef = -1;
            try {
                // Blocks until up to 4096 bytes arrive, the peer ends the stream (-1) or the
                // socket fails.
                int len = reader.read(buffer, 0, buffer.length);
                // Example: the peer closes cleanly, len is -1, running becomes false and
                // onListenClosed(false) is called; the data guard below then skips onData and the
                // loop ends.
                if (len == -1) {
                    CLock.getInstance().myLock();
                    TraceScope.begin();
                    try {
                        running = false;
                        if(listener != null)
                        {
                            EventLog2.log(EventType.Connectivity, "Listen() -> End of DataInputStream reached -> IGNORE Disconnect.");
                            Log2.logDebug("SSL", "[CAsyncSslListenThread::Listen()] -> End of DataInputStream reached -> IAsyncSslThreadClosed (Close Connection, bExceptionOccured: false");
                            listener.onListenClosed(false);
                        }
                    } finally {
                        TraceScope.end();
                        CLock.getInstance().myUnlock();
                    }
                }
                CLock.getInstance().myLock();
                try {
                    // Data read while stop was running is discarded.
                    if (running && listener != null)
                        listener.onData(buffer, len);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            } catch (SSLException e2) {
                // A TLS failure ends the loop and is reported as a closure with the error flag
                // set, not through onListenError.
                CLock.getInstance().myLock();
                try {
                    running = false;
                    if(listener != null)
                        iRef = ((SslConnectionThread)listener).getReference();
                    Log2.logDebug("SSL","[CAsyncSslListenThread::Listen()] (m_cDatagramSocket.receive) ref: "+iRef+", SSLException occured: " + e2.toString());
                    CrashReporter.log("[" + this.getClass().getName() + "::Listen()] SSL -> ref: "+iRef+", Exception occured: " + e2.toString());
                    EventLog2.log(EventType.Connectivity, "Listen() -> (m_cDatagramSocket.receive) ref: "+iRef+", SSLException occured: " + e2.toString());
                    if(listener != null)
                        listener.onListenClosed(true);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        }

        CLock.getInstance().myLock();
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Listen - Stopped");
        } finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }
}
