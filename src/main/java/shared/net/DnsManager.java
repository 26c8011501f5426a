/*
 * Starts host lookups on background threads, keeps each lookup's worker under its client reference
 * so it can be cancelled, and reads the device's configured DNS servers. lookup creates a
 * HostResolveThread with the caller's callback, records it and starts its thread; cancel detaches
 * the worker and forgets it. One shared instance is created on first request.
 */
package shared.net;

import solredor.MobileVoip.trace.TraceScope;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import shared.net2.HostResolveThread;

public class DnsManager {

    private static DnsManager inst;
    /**
     * Workers by client reference; lookup adds entries and only cancel removes them.
     */
    Map<Integer, HostResolveThread> connections;

    private DnsManager() {
        connections = new HashMap<Integer, HostResolveThread>();
    }

    public static DnsManager getInstance() {
        if (inst == null) {
            inst = new DnsManager();
        }
        return inst;
    }

    public void lookup(int iClientReference, String sIpAddress, DnsEvents callback) {
        TraceScope.begin();
        try {
            TraceScope.logFormat(this, "DnsQuery - iClientReference=%d, sHostName=%s", iClientReference, sIpAddress);

            HostResolveThread thread = new HostResolveThread(iClientReference, callback, sIpAddress);

            Thread t = new Thread(thread);
            // Recorded before start so cancel can find the worker as soon as its thread runs; put
            // replaces any earlier worker stored under the same reference.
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
            HostResolveThread connection = connections.get(iClientReference);
            // An unknown or already cancelled reference is ignored.
            if (connection != null) {
                connection.detach();
                connections.remove(iClientReference);
            }
        } finally {
            TraceScope.end();
        }
    }

    @SuppressWarnings("rawtypes")
    public String getSystemDnsServers() {
        // Stays empty when android.os.SystemProperties or its get(String) method cannot be found.
        String result = "";
        Class SystemProperties = null;
        try {
            SystemProperties = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e3) {
        }
        if (SystemProperties != null) {
            Method method = null;
            try {
                method = SystemProperties.getMethod("get", new Class[]{String.class});
            } catch (NoSuchMethodException e2) {
            }
            if (method != null) {
                ArrayList<String> servers = new ArrayList<String>();

                for (String s : new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"}) {
                    String server = null;
                    try {
                        server = (String) method.invoke(null, new Object[]{s});
                    } catch (IllegalArgumentException e1) {
                    } catch (IllegalAccessException e1) {
                    } catch (InvocationTargetException e1) {
                    }
                    // Blank and repeated values are skipped and each kept server ends with a
                    // semicolon: if net.dns1 and net.dns2 both give A, net.dns3 gives B and
                    // net.dns4 is empty, the result is "A;B;".
                    if ((!(server == null)) && (!("".equals(server))) && (!servers.contains(server))) {
                        servers.add(server);
                        result += server + ";";
                    }
                }
            }
        }

        return result;
    }
}
