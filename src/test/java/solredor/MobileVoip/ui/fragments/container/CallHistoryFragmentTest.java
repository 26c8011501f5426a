/*
 * Drives the call history list through the real main activity against call-log rows seeded with
 * DeviceProviders, then checks both what the list shows and what is left in the call log provider.
 * One test lists two calls, opens a row's details, goes back and removes a row through its context
 * menu. The other starts without the call-log permissions, expects an empty list, then grants them
 * and pauses and resumes the last started activity before expecting the row. Row reading and
 * tapping come from ContactsFragmentTest, and longPressAndPick is reused by MessagesFragmentTest.
 */
package solredor.MobileVoip.ui.fragments.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import host.DeviceProviders;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.MainActivityTest;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.VoipJumper.R;

/** The call history body of the Call tab: the device's call log, a call's details and its removal. */
@RunWith(AppTestRunner.class)
public class CallHistoryFragmentTest {

    /** The user long-presses a row and picks the entry of its context menu. */
    static void longPressAndPick(ListView list, int position, String entry) {
        // The position indexes the list's laid-out child views, not adapter items, so the row must
        // already be on screen.
        list.showContextMenuForChild(list.getChildAt(position));
        MainActivityTest.run(300);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Only the first entry of the context menu is checked and tapped, so the wanted action
        // must be that first entry; a different label fails here before anything is tapped.
        assertEquals(entry, AppHost.texts(menu.getAdapter().getView(0, null, menu)).get(0));
        ContactsFragmentTest.tapRow(menu, 0);
    }

    @Test
    public void callsAreListedOpenTheirDetailsAndCanBeRemoved() throws Exception {
        long now = System.currentTimeMillis();
        // Ann's call is one hour old and the unnamed call two hours old; the assertion below
        // expects Ann's more recent call first.
        DeviceProviders.addCall("+31201234567", "Ann Lee", now - 3600000, CallLog.Calls.OUTGOING_TYPE, 60);
        DeviceProviders.addCall("+31207654321", null, now - 7200000, CallLog.Calls.MISSED_TYPE, 0);
        MainActivity main = MainActivityTest.start(new AppHost());
        main.findViewById(R.id.imagebuttonhistory).performClick();
        MainActivityTest.run(500);
        ListView list = main.findViewById(R.id.ListViewHistory);
        // A call stored without a name shows its number as the row's first text.
        assertEquals("[Ann Lee, +31207654321]", ContactsFragmentTest.rows(list).toString());
        assertTrue(AppHost.texts(list.getChildAt(1)).contains("Missed"));

        ContactsFragmentTest.tapRow(list, 1);
        // The history body sits two fragment levels below the main pane: the first child fragment
        // of the main pane, then that fragment's body pane.
        Fragment history = main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager()
                .getFragments().get(0).getChildFragmentManager().findFragmentById(R.id.body_pane);
        Fragment details = history.getChildFragmentManager().findFragmentById(R.id.detail_pane);
        assertTrue(details instanceof ContactDetailsFragment);
        main.onBackPressed();
        MainActivityTest.run(300);

        // Row 0 is Ann's call, so removing it should leave only the unnamed call, both in the
        // provider and in the list.
        longPressAndPick(list, 0, main.getString(R.string.context_menu_remove_call_history));
        MainActivityTest.run(1000);
        assertEquals("[+31207654321]", DeviceProviders.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER).toString());
        assertEquals("[+31207654321]", ContactsFragmentTest.rows(list).toString());
    }

    @Test
    public void callsAreListedOnceTheCallLogPermissionIsGranted() throws Exception {
        DeviceProviders.addCall("+31201234567", "Ann Lee", System.currentTimeMillis() - 3600000, CallLog.Calls.OUTGOING_TYPE, 60);
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.startLoggedOn("demo", "secret", 500,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        main.findViewById(R.id.imagebuttonhistory).performClick();
        MainActivityTest.run(500);
        ListView list = main.findViewById(R.id.ListViewHistory);
        // The call is seeded, but without the granted permissions the list is expected to stay
        // empty.
        assertEquals("[]", ContactsFragmentTest.rows(list).toString());

        host.grantRequestedPermissions(main);
        // The list is expected to fill only after this pause and resume of the most recently
        // started activity controller.
        host.started.get(host.started.size() - 1).pause().resume();
        MainActivityTest.run(500);
        assertEquals("[Ann Lee]", ContactsFragmentTest.rows(list).toString());
    }
}
