/*
 * Feeds message pushes to the app's Firebase listener service and checks the dialog it shows, the
 * status reported back to EngineServer, and the screen the dialog's button opens. The push helper
 * builds the message data from key-value pairs, always adds a sender, delivers the message and
 * idles so the dialog is up before the next check.
 */
package solredor.MobileVoip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.NonWidgets.NotificationGcmListener;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.callerid.CallerIdFragment;
import solredor.VoipJumper.R;

/** Message pushes as Firebase hands them to the running app: the dialog, and the screen its button leads to. */
@RunWith(AppTestRunner.class)
public class PushMessageTest {
    final AppHost host = new AppHost();

    void push(String... keyValues) {
        Bundle data = new Bundle();
        data.putString("from", "operator");
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(NotificationGcmListener.class).onMessageReceived(new RemoteMessage(data));
        host.idle();
    }

    @Test
    public void aPushedMessageIsShownAndItsButtonOpensTheScreenItNames() throws Exception {
        BaseActivity main = (BaseActivity) host.startLoggedOn("demo", "secret", 500);
        BaseActivity.setSkipPermissionFlow(false); // static: fresh in a new process, whatever call an earlier test left
        push("viewtype", "5", "title", "Caller ID", "content", "Show your number", "buttontext", "Set it",
                "messagestatusid", "77", "messagestatuscreated", "1700000000");
        // The dialog shows the title, the content, a Cancel button and the pushed button text.
        assertEquals(List.of("Caller ID", "Show your number", "Cancel", "Set it"), Dial.dialog());
        assertEquals((Integer) 2, EngineServer.outboxStatus(77)); // Read
        Dial.tap(host, DialogInterface.BUTTON_POSITIVE);
        host.idleFor(300);
        // View type 5 leads to the caller-id screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof CallerIdFragment);
        assertEquals((Integer) 4, EngineServer.outboxStatus(77)); // Opened

        main.onBackPressed();
        push("viewtype", "12", "title", "Calls", "content", "See your calls");
        Dial.tap(host, DialogInterface.BUTTON_POSITIVE);
        host.idleFor(300);
        // View type 12 opens the call history tab.
        assertTrue(AppHost.describe(main).contains("CallTabControlFragment[CallHistoryFragment ]"));

        Dialog shown = ShadowDialog.getLatestDialog();
        push("viewtype", "1", "title", "Log in", "content", "Please log in"); // not while logged on
        // The latest dialog is still the one captured before the push, so the log-in message
        // produced no new dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}
