/*
 * Opens UDP endpoints, one UdpConnection per client reference run on a maximum-priority thread,
 * and forwards cancel and send to it. Entries leave the map through cancel or through the
 * connection's close report; there is no separate close operation. One shared instance is created
 * on first request.
 */
package shared.net;

import solredor.MobileVoip.trace.TraceScope;

import java.util.HashMap;
import java.util.Map;

import shared.net2.UdpCloseListener;
import shared.net2.UdpConnection;

public class UdpClientManager implements UdpCloseListener {
    private static UdpClientManager inst;
    Map<Integer, UdpConnection> connections;

    private UdpClientManager() {
        connections = new HashMap<Integer, UdpConnection>();
    }

    public static UdpClientManager getInstance() {
        if (inst == null) {
            inst = new UdpClientManager();
        }
        return inst;
    }

    public void connect(int iClientReference, String sIpAddress, int iPort, UdpEvents eventhandler) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);

            UdpConnection thread = new UdpConnection(iClientReference, eventhandler, this, sIpAddress, iPort);
            Thread t = new Thread(thread);
            t.setPriority(Thread.MAX_PRIORITY);
            // Registered before start so a close report from the new thread finds this entry.
            connections.put(iClientReference, thread);
            t.start();
        } finally {
            TraceScope.end();
        }
    }

    public void cancel(int iClientReference) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "Cancel - iClientReference=%d", iClientReference);
            UdpConnection connection = connections.get(iClientReference);
            // Unknown or already removed references are ignored, unlike send, which expects a
            // registered one.
            if(connection != null) {
	            connection.cancel();
	            connections.remove(iClientReference);
            }
        } finally {
            TraceScope.end();
        }
    }

    public void send(int iClientReference, byte[] sData) {
        connections.get(iClientReference).write(sData);
    }

    //implements shared.net2.UdpCloseListener
    @Override
    public void onClosed(int iSystemReference) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "IAsyncUdpClosedConnectionClosed - iSystemReference=%d", iSystemReference);
            // Removes by reference alone, whichever connection reported.
            connections.remove(iSystemReference);
        } finally {
            TraceScope.end();
        }
    }
}
