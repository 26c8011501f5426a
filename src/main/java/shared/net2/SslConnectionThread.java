/*
 * Runs one TLS client connection as a command loop: the owner's write, cancel and close calls only
 * enqueue SslCommand records, and run takes them one at a time on its own thread, starting with
 * the open command queued at construction. Opening connects, sets the server name where possible,
 * handshakes, checks the peer's host name and starts an SslListenThread that hands incoming data
 * back through the SslSocketListener methods. Events reach the owner through SslEvents and the
 * manager learns of the end through SslCallback, with both calls made while holding the CLock
 * lock. An exception out of the loop is reported and ends the connection.
 */
package shared.net2;

import GarleLin.CLock;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;
import shared.net.SslEvents;

public class SslConnectionThread implements Runnable, SslSocketListener {

    /**
     * Loop flag for processCommands; set on entry to run and cleared by the cancel and close
     * commands.
     */
    private Boolean running;
    private SslCommandQueue commandQueue;
    private SSLSocket socket;
    private SslEvents callback;
    private SslCallback closeCallback;
    private int reference;
    private SslListenThread listenThread;
    private Thread listenerThread;
    private String host;
    private int port;
    private String hostname;
    /**
     * True from a successful open until cancel, close or a failure; it decides whether a failure
     * is reported as a closed connection or as a connection error.
     */
    private Boolean connected;
    /**
     * Holds write commands returned after being sent, so later writes can reuse their buffers.
     */
    private SslCommandPool pool;

    public SslConnectionThread(int reference, SslEvents callback, SslCallback closeCallback,
                              String host, int port, String sslServiceName) {
        this.reference = reference;
        this.callback = callback;
        this.closeCallback = closeCallback;
        this.commandQueue = new SslCommandQueue();
        SslCommand c = new SslCommand();
        c.type = SslCommand.CommandType.eOpen;
        try {
            // Queued here, ahead of any write the owner queues later, so run opens the connection
            // before writing.
            commandQueue.enqueue(c);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.host = host;
        this.port = port;
        this.connected = false;
        this.pool = new SslCommandPool();
        this.hostname = sslServiceName;
    }

    public int getReference() {
        return this.reference;
    }

    @Override
    public void run() {
        this.running = true;
        try {
            // The open command was queued by the constructor.
            processCommands();
        } catch (Exception e) {
            // Reached only when processCommands throws; a normal end after cancel or close returns
            // without this report.
            CLock.getInstance().myLock();
            TraceScope.begin();
            try {
                TraceScope.logFormat(this, "[CAsyncSslThread::Run()] m_bConnected: %b, ref: %d, Caught: %s", connected, reference, e.toString());
                // Example: a failed host-name check throws before connected is set, so the owner
                // gets onConnectionError with the exception message; an IOException during an
                // established session gives onConnectionClosed with the error flag set.
                if (connected) {
                    if (callback != null) {
                        callback.onConnectionClosed(reference, true);
                    }
                    connected = false;
                } else {
                    if (callback != null) {
                        callback.onConnectionError(reference, e.getMessage(), true);
                    }
                }
                if(null != closeCallback)
                    closeCallback.onClosed(reference);
            } finally {
                TraceScope.end();
                CLock.getInstance().myUnlock();
            }
            // Clears both callbacks and any pending commands, so later listen-thread events reach
            // no one.
            cancel();
            // The command loop has ended, so the listen thread and socket are stopped here.
            if (listenThread != null)
                listenThread.stop();
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable t) {
                    //ignore
                }
            }
        }
    }

    /**
     * Runs on the caller's thread and only queues the data; the bytes are copied into the command,
     * so the caller may reuse its array once this returns.
     */
    public void write(byte[] data) {
        SslCommand c;
        if(pool.size()>0)
            c = pool.acquire();
        else
            c = null;
        if(c==null)
            c = new SslCommand();
        c.type = SslCommand.CommandType.eWrite;
        c.setData(data);
        try {
            commandQueue.enqueue(c);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dropping the callbacks first means the owner hears nothing more from this connection, not
     * even onClosed; clearing the queue discards writes not yet sent.
     */
    public void cancel() {
        TraceScope.begin();
        try {
            callback = null;
            closeCallback = null;
            commandQueue.clear();
            SslCommand c = new SslCommand();
            c.type = SslCommand.CommandType.eCancel;
            try {
                commandQueue.enqueue(c);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } finally {
            TraceScope.end();
        }
    }

    /**
     * Unlike cancel, this keeps the queue, so writes already queued are sent first, and if the
     * connection was open the owner still gets onConnectionClosed and onClosed.
     */
    public void close() {
        TraceScope.begin();
        try {
            SslCommand c = new SslCommand();
            c.type = SslCommand.CommandType.eClose;
            try {
                commandQueue.enqueue(c);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } finally {
            TraceScope.end();
        }
    }

    /**
     * Only the run thread consumes the queue; each command is finished before the next is taken,
     * and any exception ends the loop and reaches run's handler.
     */
    private void processCommands() throws IOException, KeyManagementException, NoSuchAlgorithmException {

        DataOutputStream writer = null;
        SslCommand c;
        // Checked after each command, so the loop ends right after an eCancel or eClose.
        while (running) {
            try {
                c = commandQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;          //exit
            }
            switch (c.type) {
                case eOpen:

                    // Use the platform's default trust managers
                    SSLContext sc = SSLContext.getInstance("TLS");

                    sc.init(null, null, new SecureRandom());
                    SSLSocketFactory factory = sc.getSocketFactory();

                    // Connects the plain socket to host and port; the TLS handshake is done
                    // further down.
                    socket = (SSLSocket) factory.createSocket(this.host, this.port);

                    try
                    {
                        // The service name, when given, is set on the socket before the handshake
                        // so it can be offered as the server name; without one the connect address
                        // is used only for verification below.
                        if(hostname!=null) {
                            if (factory instanceof android.net.SSLCertificateSocketFactory) {
                                android.net.SSLCertificateSocketFactory sslSocketFactory = (android.net.SSLCertificateSocketFactory) factory;

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    sslSocketFactory.setHostname(socket, hostname);
                                    TraceScope.logFormat(this, "[CAsyncSslThread::Talk()] setHostname: %s", hostname);
                                }else{
                                    TraceScope.logFormat(this, "[CAsyncSslThread::Talk()] setHostname: %s failed SDK_INT=%d", hostname, android.os.Build.VERSION.SDK_INT);
                                }

                            }else {
                                // set the hostname through reflection on the socket itself
                                Method setHostnameMethod = socket.getClass().getMethod("setHostname", String.class);
                                if(setHostnameMethod != null) {
                                    setHostnameMethod.invoke(socket, hostname);
                                    TraceScope.logFormat(this, "[CAsyncSslThread::Talk()] setHostnameMethod: %s", hostname);
                                }else{
                                    TraceScope.logFormat(this, "[CAsyncSslThread::Talk()] setHostnameMethod: %s failed", hostname);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure in setting the name, including a socket class without a
                        // setHostname method, is only logged and the handshake still runs.
                        TraceScope.logFormat(this, "[CAsyncSslThread::Talk()] Exception caught while settings hostname (%s): %s", hostname, e.toString());
                    }

                    // Disables Nagle's algorithm so small writes go out without waiting to be
                    // batched.
                    socket.setTcpNoDelay(true);

                    socket.startHandshake();

                    // Example: with no service name the certificate must match the connect address
                    // itself; with a service name given, that name is checked instead.
                    String expectedHost = (hostname != null) ? hostname : this.host;
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(expectedHost, socket.getSession())) {
                        try {
                            socket.close();
                        } catch (Throwable t) {
                            //ignore
                        }
                        // Thrown while connected is still false, so run reports it as
                        // onConnectionError.
                        throw new SSLPeerUnverifiedException("Host name verification failed for " + expectedHost);
                    }

                    writer = new DataOutputStream(socket.getOutputStream());

                    //start Listener Thread
                    listenThread = new SslListenThread(this, socket);
                    // The reader starts before connected is set; its onData goes through the same
                    // CLock lock that is held while onConnected is reported below.
                    listenerThread = new Thread(listenThread);
                    listenerThread.setPriority(Thread.MAX_PRIORITY);
                    listenerThread.start();

                    CLock.getInstance().myLock();
                    TraceScope.begin();
                    try {
                        if(callback != null)
                            callback.onConnected(reference);
                        connected = true;
                    } finally {
                        TraceScope.end();
                        CLock.getInstance().myUnlock();
                    }
                    break;
                case eWrite:
                    // Sends only the first length bytes of the reused buffer, then returns the
                    // command to the pool for a later write.
                    if (null != writer) {
                        writer.write(c.data, 0, c.length);
                        pool.release(c);
                    }
                    break;
                case eCancel:
                    // Stops the loop without any event to the owner; cancel has already cleared
                    // the callbacks.
                    this.running = false;
                    if (connected) {
                        Log2.logTrace("SSL", "[CAsyncSslThread::Talk()], eCancel, cancel ListenTread -> ref: "+this.reference);
                        listenThread.stop();
                        // Each shutdown and the close are tried separately, so one failure does
                        // not skip the rest.
                        try
                        {
                        	socket.shutdownInput();
                        }
                        catch(Throwable t)
                        {
                        	//ignore
                        }
                        try
                        {
                        socket.shutdownOutput();
                        }
                        catch(Throwable t)
                        {
                        	//ignore
                        }
                        try
                        {
                        	socket.close();
                        }
                        catch(Throwable t)
                        {
                        	//ignore
                        }
                        CLock.getInstance().myLock();
                        try {
                            connected = false;
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                    }
                    break;
                case eClose:
                    this.running = false;
                    // Nothing is reported when the connection was never established.
                    if (connected) {
                        Log2.logTrace("SSL", "[CAsyncSslThread::Talk()], Close, eCancel ListenTread -> ref: "+this.reference);

                        listenThread.stop();
                        // Not guarded: if this throws, run's handler sees connected still true and
                        // reports onConnectionClosed with the error flag set.
                        socket.close();

                        CLock.getInstance().myLock();
                        TraceScope.begin();
                        try {
                            if(callback != null) {
                                callback.onConnectionClosed(reference, false);
                            }
                            // Runs on the thread the manager started, which is what its onClosed
                            // check expects.
                            if(null != closeCallback)
                                closeCallback.onClosed(reference);
                            connected = false;
                        } finally {
                            TraceScope.end();
                            CLock.getInstance().myUnlock();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Called on the listen thread with that thread's own buffer, valid for dataLen bytes until its
     * next read; data arriving after cancel is dropped because the callback is null.
     */
    @Override
    public void onData(byte[] data, int dataLen) {

        CLock.getInstance().myLock();
        if (callback != null) {
            callback.onDataReceived(reference, data, dataLen);
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * Reports the end seen by the listen thread, then queues eCancel so the command thread closes
     * the socket; because cancel clears closeCallback, the manager gets no onClosed on this path.
     */
    @Override
    public void onListenClosed(boolean exceptionOccurred) {

        CLock.getInstance().myLock();
        TraceScope.begin();
        try {
            if (callback != null) {
                callback.onConnectionClosed(reference, exceptionOccurred);
            }
            cancel();
        } finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Same path as onListenClosed, reported as an error instead.
     */
    @Override
    public void onListenError(String localizedMessage) {

        CLock.getInstance().myLock();
        TraceScope.begin();
        try {
            if (callback != null) {
                callback.onConnectionError(reference, localizedMessage, true);
            }
            cancel();
        } finally {
            TraceScope.end();
            CLock.getInstance().myUnlock();
        }
    }
}
