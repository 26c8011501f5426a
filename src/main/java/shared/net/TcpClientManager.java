/*
 * Opens TCP client connections, one TcpConnection per client reference run on its own thread, and
 * forwards close, cancel and send to it by reference. It also receives the connections' close
 * reports and then forgets that reference. One shared instance is created on first request.
 */
package shared.net;

import solredor.MobileVoip.trace.TraceScope;

import java.util.HashMap;
import java.util.Map;

import shared.net2.TcpCloseListener;
import shared.net2.TcpConnection;

public class TcpClientManager implements TcpCloseListener {
    private static TcpClientManager inst;
    Map<Integer, TcpConnection> connections;

    private TcpClientManager() {
        connections = new HashMap<Integer, TcpConnection>();
    }

    public static TcpClientManager getInstance() {
        if (inst == null) {
            inst = new TcpClientManager();
        }
        return inst;
    }

    public void connect(int iClientReference, String sIpAddress, int iPort, TcpEvents eventHandler) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);

            TcpConnection thread = new TcpConnection(iClientReference, eventHandler, this, sIpAddress, iPort);
            Thread t = new Thread(thread);
            // Stored before start, so a close report from the new thread removes this entry
            // instead of arriving before it exists.
            connections.put(iClientReference, thread);
            t.start();
        } finally {
            TraceScope.end();
        }
    }

    public void close(int iClientReference) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Close - iClientReference=%d", iClientReference);
            // close, cancel and send expect a registered reference; for an unknown one get returns
            // null.
            connections.get(iClientReference).close();
            connections.remove(iClientReference);
        } finally {
            TraceScope.end();
        }
    }

    public void cancel(int iClientReference) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Cancel - iClientReference=%d", iClientReference);
            connections.get(iClientReference).cancel();
            connections.remove(iClientReference);
        } finally {
            TraceScope.end();
        }
    }

    public void send(int iClientReference, byte[] sData) {
        connections.get(iClientReference).write(sData);
    }

    //implements shared.net2.TcpCloseListener
    @Override
    public void onClosed(int iSystemReference) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "IAsyncTcpClosedConnectionClosed - iSystemReference=%d", iSystemReference);
            // Removes by reference alone, with no check of which connection reported, unlike the
            // TLS manager.
            connections.remove(iSystemReference);
        } finally {
            TraceScope.end();
        }
    }
}
