/*
 * Starts the app logged on through AppHost and checks the VoIP stack's lifecycle as the app
 * reports it. State changes are read back from the broadcasts the app has sent, and event-log rows
 * from a polled load, because a writer thread stores them later. The tests cover a single start, a
 * one-way exit that closes the engine's connections, newest-first ordering and trimming of the
 * log, and the background flag driven by the process lifecycle. They also check that proxies, host
 * addresses and settings from a push message can be read back through the engine's storage calls.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppTestRunner;
import org.robolectric.android.controller.ActivityController;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Vtp.Proxy;
import host.AppHost;
import solredor.MobileVoip.NonWidgets.NotificationGcmListener;
import solredor.MobileVoip.account.VoipBase;
import solredor.MobileVoip.ui.activities.MainActivity;

/** The VoIP stack's start and stop, the event log, the process flag and the engine's proxy store. */
@RunWith(AppTestRunner.class)
public class MobileApplicationTest {

    /**
     * Goes through every broadcast sent so far, in order, and keeps the CURRENT_STATE extra of the
     * VCCB_STATE ones, with -1 if the extra is missing. The list is the whole history, so its size
     * also shows whether a later call sent anything more.
     */
    static List<Integer> vccbStates(Application app) {
        List<Integer> states = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("solredor.MobileVoip.Value.VCCB_STATE".equals(i.getAction())) {
                states.add(i.getIntExtra("solredor.MobileVoip.Value.CURRENT_STATE", -1));
            }
        }
        return states;
    }

    /** The newest event rows, once the writer thread has stored the one with the given text. */
    static List<String> eventsUpTo(String info) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        // Up to 100 tries 50 ms apart, about 5 s, reloading from scratch each time. If the text
        // never appears, the last load is returned without it and the caller's assertions fail.
        for (int tries = 0; tries < 100 && !rows.contains(info); tries++) {
            Thread.sleep(50);
            rows.clear();
            for (EventLog2.EventRecord r : EventLog2.instance.loadRecent(1000)) {
                rows.add(r.info);
            }
        }
        return rows;
    }

    @Test
    public void theStackStartsOnceFromTheMainScreenAndLogsIt() throws Exception {
        AppHost host = new AppHost();
        host.startLoggedOn("demo", "secret", 500);
        MobileApplication app = MobileApplication.instance;

        // Logon triggers exactly two state broadcasts, Starting and then Started.
        assertEquals(Arrays.asList(VoipBase.ServiceState.Starting.getCode(), VoipBase.ServiceState.Started.getCode()), vccbStates(host.app));
        assertTrue(app.isStarted());
        // A second start is refused with false and, as the next line checks, sends no further
        // state broadcast.
        assertFalse(app.start());
        assertEquals(2, vccbStates(host.app).size());

        List<String> rows = eventsUpTo("Started: VoipJumper");
        // Rows come newest first, so a larger index means an older row: Starting was logged before
        // Started, and Started before "Started: VoipJumper".
        assertTrue(rows.indexOf("Voip base is Started") > rows.indexOf("Started: VoipJumper"));
        assertTrue(rows.indexOf("Voip base is Starting") > rows.indexOf("Voip base is Started"));
    }

    @Test
    public void exitStopsTheStackForGood() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.startLoggedOn("demo", "secret", 500);
        MobileApplication app = MobileApplication.instance;

        // Port 0 takes a free port. Link ref 1 is opened through the app, and accept gives the
        // server's end to watch for the close.
        ServerSocket server = new ServerSocket(0);
        app.IConnectionsStartTcpConnection(1, "127.0.0.1", server.getLocalPort());
        Socket peer = server.accept();
        // The timeout makes the read below fail, rather than block the test, if the link is never
        // closed.
        peer.setSoTimeout(10000);

        // what the drawer's Exit does once the user confirms (the drawer itself: MainActivityTest)
        app.userAccountHandler.exitApp();
        host.idle();
        // the engine's connections are closed
        assertEquals(-1, peer.getInputStream().read());
        server.close();

        // Four broadcasts in all: the two from starting, then two more from stopping.
        assertEquals(Arrays.asList(1, 2, 3, 4), vccbStates(host.app));
        assertEquals(VoipBase.ServiceState.Stopped, app.callCoordinator.getState());
        assertTrue(main.isFinishing());
        assertTrue(app.isShuttingDown());
        // one-way: the stack does not start again in this process
        assertFalse(app.start());
        assertEquals(4, vccbStates(host.app).size());
        // get(0) is the newest row, so the stopped state is the last thing logged.
        assertEquals("Voip base is Stopped", eventsUpTo("Voip base is Stopped").get(0));
    }

    @Test
    public void eventLogKeepsTheNewestRowsNewestFirst() throws Exception {
        new AppHost().startLoggedOn("demo", "secret", 500);
        // 160 rows are added on top of the startup events.
        for (int i = 0; i < 160; i++) {
            EventLog2.log(EventLog2.EventType.User, "event " + i);
        }
        List<String> rows = eventsUpTo("event 159");
        assertEquals(Arrays.asList("event 159", "event 158", "event 157"), rows.subList(0, 3));
        // Any count from 101 to 151 passes. The upper bound shows that older rows were dropped,
        // without pinning how far trimming had got when the rows were read.
        assertTrue(rows.size() + " rows", rows.size() >= 101 && rows.size() <= 151);
        // loadRecent(1) returns only the newest record, and that record keeps the type it was
        // logged with.
        assertEquals(EventLog2.EventType.User, EventLog2.instance.loadRecent(1).get(0).type);
    }

    @Test
    public void theEngineIsToldWhenTheAppGoesToTheBackgroundAndComesBack() throws Exception {
        // Android creates the manifest's providers, this one among them; Robolectric does not
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "solredor.VoipJumper.lifecycle-trojan");
        AppHost host = new AppHost();
        host.startLoggedOn("demo", "secret", 500);
        MobileApplication app = MobileApplication.instance;
        assertFalse(app.IConnectionsIsAppInBackground());

        // the user leaves the app: every activity stops
        for (ActivityController<? extends Activity> c : host.started) {
            // Every started activity is paused and then stopped, as when the user leaves the app.
            c.pause().stop();
        }
        // The lifecycle library reports the background only after a short delay, so the main
        // looper's clock is moved on a second for that to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(app.IConnectionsIsAppInBackground());

        // The last activity started is the one brought back to the front.
        ActivityController<? extends Activity> main = host.started.get(host.started.size() - 1);
        // restart then resume is the order in which Android returns a stopped activity to the
        // front.
        main.restart().resume();
        host.idle();
        assertFalse(app.IConnectionsIsAppInBackground());
    }

    @Test
    public void proxiesHostsAndSettingsFromAPushAreKeptForTheEngine() throws Exception {
        new AppHost().startLoggedOn("demo", "secret", 500);
        MobileApplication app = MobileApplication.instance;

        Bundle push = new Bundle();
        push.putString("from", "operator");
        push.putString("viewtype", "50");
        push.putString("proxies", "[{\"ipaddress\":\"10.0.0.1\",\"servicename\":\"vtp.example\",\"port\":8443}]");
        // "destinations" is a JSON array held as a string inside the outer JSON, so its quotes are
        // escaped twice.
        push.putString("dns", "[{\"servername\":\"sip.example\",\"destinations\":\"[{\\\"ipaddress\\\":\\\"10.0.0.2\\\",\\\"port\\\":5061}]\"}]");
        push.putString("settings", "{\"Codec\":\"opus\"}");
        // The listener gets the message directly, as the push service would deliver it.
        Robolectric.setupService(NotificationGcmListener.class).onMessageReceived(new RemoteMessage(push));
        // Runs any work the listener posted to the main thread before the stores are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Proxy> proxies = new ArrayList<>();
        assertTrue(app.LoadProxies(proxies));
        assertEquals(1, proxies.size());
        assertEquals("10.0.0.1 vtp.example 8443",
                proxies.get(0).getIPAddress() + " " + proxies.get(0).getServiceName() + " " + proxies.get(0).getPort());

        List<IConfigurationStorage.CWellKnownAddress> hosts = new ArrayList<>();
        // Hosts are looked up by the server name given in the push's dns entry.
        assertTrue(app.IConfigurationStorageLoadWellKnownIpAddressArray(new byte[0], "sip.example", hosts));
        assertEquals("10.0.0.2:5061", hosts.get(0).sIpAddress + ":" + hosts.get(0).iPortNr);

        // CSetting goes both ways: the caller sets sKey, and the call fills sValue.
        IConfigurationStorage.CSetting setting = new IConfigurationStorage.CSetting();
        setting.sKey = "Codec";
        assertTrue(app.IConfigurationStorageSettingGet(new byte[0], setting));
        assertEquals("opus", setting.sValue);
    }
}
