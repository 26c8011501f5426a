/*
 * Opens TLS client connections, one worker per client reference, and routes close, cancel and send
 * calls to that worker. connect builds an SslConnectionThread, runs it on its own maximum-priority
 * thread and records both the worker and the thread; close and cancel forward the call and drop
 * both records. As the worker's close callback, onClosed drops the records only when it is called
 * from the thread this manager started for that reference. One shared instance is created on first
 * request.
 */
package shared.net;

import solredor.MobileVoip.trace.TraceScope;

import java.util.HashMap;
import java.util.Map;

import shared.net2.SslCallback;
import shared.net2.SslConnectionThread;

public class SslClientManager implements SslCallback {
    private static SslClientManager inst;
    Map<Integer, SslConnectionThread> connections;
    /**
     * Thread per reference, used only to check which worker is reporting in onClosed.
     */
    private Map<Integer, Thread> threads;

    private SslClientManager() {
        connections = new HashMap<Integer, SslConnectionThread>();
        threads = new HashMap<Integer, Thread>();
    }

    public static SslClientManager getInstance() {
        if (inst == null) {
            inst = new SslClientManager();
        }
        return inst;
    }

    public void connect(int iClientReference, String sIpAddress, int iPort, String sSslServiceName, SslEvents eventhandler) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d, sSslServiceName=%s", iClientReference, sIpAddress, iPort, sSslServiceName);

            SslConnectionThread thread = new SslConnectionThread(iClientReference, eventhandler, this, sIpAddress, iPort, sSslServiceName);
            Thread t = new Thread(thread);
            t.setPriority(Thread.MAX_PRIORITY);
            connections.put(iClientReference, thread);
            // Both maps are filled before start, so a close report from the new thread finds its
            // own entry.
            threads.put(iClientReference, t);
            t.start();
        } finally {
            TraceScope.end();
        }
    }

    public void close(int iClientReference) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Close - iClientReference=%d", iClientReference);
            // The reference must still be registered; the worker handles this after any writes
            // already queued for it.
            connections.get(iClientReference).close();
            connections.remove(iClientReference);
            threads.remove(iClientReference);
        } finally {
            TraceScope.end();
        }
    }

    public void cancel(int iClientReference) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Cancel - iClientReference=%d", iClientReference);
            // The worker clears its callbacks here, so no close events follow this call.
            connections.get(iClientReference).cancel();
            connections.remove(iClientReference);
            threads.remove(iClientReference);
        } finally {
            TraceScope.end();
        }
    }

    public void send(int iClientReference, byte[] sData) {
        connections.get(iClientReference).write(sData);
    }

    //implements shared.net2.SslCallback
    @Override
    public void onClosed(int iSystemReference) {
        // Called from the connection thread when the link ends. Only the entry registered for
        // this thread is removed; a reference that is already gone or reused is left alone.
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "IAsyncSslClosedConnectionClosed - iSystemReference=%d", iSystemReference);
            // Example: close(5) drops the records, connect(5) registers thread T2, then the old
            // thread T1 reports onClosed(5); threads.get(5) is T2, not T1, so the new connection
            // stays registered.
            if (threads.get(iSystemReference) == Thread.currentThread()) {
                connections.remove(iSystemReference);
                threads.remove(iSystemReference);
            }
        } finally {
            TraceScope.end();
        }
    }
}
