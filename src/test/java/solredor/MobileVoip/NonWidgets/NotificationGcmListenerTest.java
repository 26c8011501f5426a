/*
 * Calls the push listener service directly with RemoteMessages built from a Bundle, then checks
 * what the app did. The checks cover stored proxies, a dialog while an activity is in the
 * foreground, a notification once the last activity is stopped, the stored time limit, and token
 * registration with the engine stub. push() idles the host field that start() sets, so each test
 * must call start() before its first push.
 */
package solredor.MobileVoip.NonWidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.ConfigurationStorage.IConfigurationStorage.CProxyAddress;
import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.application.MobileVoipApplication;

/** Pushes as Firebase delivers them, and the push token as Firebase refreshes it. */
@RunWith(AppTestRunner.class)
public class NotificationGcmListenerTest {
    AppHost host;

    /**
     * Takes key/value pairs in turn, so an odd count throws ArrayIndexOutOfBoundsException at
     * keyValues[i + 1]. A new listener service is built for every push, and 200 ms of idling lets
     * posted work run before the test checks anything.
     */
    void push(String... keyValues) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("from", "server");
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(NotificationGcmListener.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        host.idleFor(200);
    }

    MobileVoipApplication start() throws Exception {
        host = new AppHost();
        host.startLoggedOn("demo", "secret", 500);
        return MobileVoipApplication.instance;
    }

    @Test
    public void aProxyPushIsKeptByTheEngineAndStoredByTheApp() throws Exception {
        MobileVoipApplication app = start();
        // Only the first entry is stored. It keeps its address and service name and gets port 443
        // even though it gives no port, while the second entry carries just a port of 80.
        push("viewtype", "50", "proxies", "[{\"ipaddress\":\"10.1.2.3\",\"servicename\":\"vtp.example\"},{\"port\":80}]");
        List<CProxyAddress> stored = new ArrayList<>();
        // The empty byte array is passed as it stands, and the loaded proxies are added to the
        // list.
        app.configStorage.IConfigurationStorageLoadProxyIpAddressArray(new byte[0], stored);
        assertEquals(1, stored.size());
        assertEquals("10.1.2.3", stored.get(0).sIpAddress);
        assertEquals("vtp.example", stored.get(0).sSslServiceName);
        assertEquals(443, stored.get(0).iPortNr);
    }

    @Test
    public void aMessagePushShowsADialogInTheAppOrANotificationInTheBackground() throws Exception {
        start();
        push("viewtype", "12", "title", "News", "content", "Cheap calls today");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("Cheap calls today"));
        dialog.dismiss();

        // Pausing and stopping the most recently started activity is what turns the next push into
        // a notification instead of a dialog.
        host.started.get(host.started.size() - 1).pause().stop();
        push("viewtype", "12", "content", "Back soon");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 112. Because this push has no title, the
        // notification's title becomes New Message.
        Notification notification = shadowOf(manager).getNotification(112);
        assertEquals("New Message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Back soon", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("PushNotification", false));
        assertEquals("12", open.getStringExtra("ViewType"));

        // After a push with viewtype 20, the manager still holds only the one notification from
        // before.
        push("viewtype", "20", "content", "Rates are dropped");
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void aPushWithoutAViewTypeIsDropped() throws Exception {
        start();
        push("title", "News", "content", "No type");
        // A null latest dialog means no dialog at all was shown, so the push without a viewtype
        // left no UI.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappingTheNotificationOpensTheLatestPush() throws Exception {
        start();
        host.started.get(host.started.size() - 1).pause().stop();
        // Both pushes land on notification id 112, so tapping it must open the second push, Push
        // B.
        push("viewtype", "12", "title", "First", "content", "Push A", "messagestatusid", "71", "messagestatuscreated", "1700000000");
        push("viewtype", "12", "title", "Second", "content", "Push B", "messagestatusid", "72", "messagestatuscreated", "1700000001");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getNotification(112).contentIntent.send();
        host.next(3000);
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Push B"));
        // Only status id 72, from the push that was opened, is reported to the stub, with value 2.
        // Id 71 gets no report at all.
        assertEquals((Integer) 2, EngineServer.outboxStatus(72)); // Read
        assertNull(EngineServer.outboxStatus(71));
    }

    @Test
    public void aDynamicTestPushStoresItsTimeLimit() throws Exception {
        MobileVoipApplication app = start();
        push("viewtype", "51", "timelimit", "5000");
        assertEquals(5000, app.configStorage.getInt("DynamicTestTimeLimit", 0));
        // An empty time limit stores 3600000 rather than keeping the 5000 from the push before.
        push("viewtype", "51", "timelimit", "");
        assertEquals(3600000, app.configStorage.getInt("DynamicTestTimeLimit", 0));
    }

    @Test
    public void aRefreshedTokenIsRegisteredWithTheAccount() throws Exception {
        start();
        EngineServer.reset(); // the servers forget the token registered at start
        Robolectric.buildService(NotificationTokenUpdateListener.class).create().get().onTokenRefresh();
        // Waits on EngineServer::pushToken before the comparison, since the refresh is not awaited
        // by idling.
        host.await(EngineServer::pushToken);
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), EngineServer.pushToken());
    }
}
