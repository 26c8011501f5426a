/*
 * Tests the Message tab with two SMS seeded through DeviceProviders, one from a saved contact and
 * one to an unknown number. It checks the conversation list, opening a conversation into the
 * compose screen with its number, starting a new message, and removing a conversation through the
 * long-press menu of CallHistoryFragmentTest, confirmed against the SMS provider. detail reads the
 * detail pane of whichever tab is current.
 */
package solredor.MobileVoip.ui.fragments.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import host.AppHost;
import host.DeviceProviders;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.MainActivityTest;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragmentTest;
import solredor.VoipJumper.R;

/** The Message tab: the device's conversations, opening one, a new message, removing one. */
@RunWith(AppTestRunner.class)
public class MessagesFragmentTest {

    static Fragment detail(MainActivity main) {
        TabControlFragment tabs = (TabControlFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // The detail pane is looked up inside the current tab's fragment, so it returns null when
        // nothing is open there.
        return tabs.getCurrentTabFragment().getChildFragmentManager().findFragmentById(R.id.detail_pane);
    }

    @Test
    public void conversationsAreListedOpenedWrittenAndRemoved() throws Exception {
        long now = System.currentTimeMillis();
        DeviceProviders.addContact("Ann Lee", "+31201234567");
        DeviceProviders.addSms("+31201234567", "See you", now - 3600000, Telephony.Sms.MESSAGE_TYPE_INBOX);
        // Ann's received message is an hour old and the sent one two hours old; the list below is
        // expected to show Ann's conversation first.
        DeviceProviders.addSms("+31207654321", "Call me", now - 7200000, Telephony.Sms.MESSAGE_TYPE_SENT);
        MainActivity main = MainActivityTest.start(new AppHost());
        TabControlFragmentTest.tapTab(main, "Message");
        MainActivityTest.run(500);
        ListView list = main.findViewById(R.id.ListViewHistory);
        // The known number shows the contact's name, while the unknown number shows as itself.
        assertEquals("[Ann Lee, +31207654321]", ContactsFragmentTest.rows(list).toString());
        assertTrue(AppHost.texts(list.getChildAt(0)).contains("See you"));

        ContactsFragmentTest.tapRow(list, 0);
        assertTrue(detail(main) instanceof ComposeMessageFragment);
        // The compose screen receives the conversation's number in its "number" argument.
        assertEquals("+31201234567", detail(main).getArguments().getString("number"));
        main.onBackPressed();
        MainActivityTest.run(300);
        assertEquals(null, detail(main));

        // The new-message button opens the same compose fragment, with no conversation chosen.
        main.findViewById(R.id.imageButtonNewMessage).performClick();
        MainActivityTest.run(300);
        assertTrue(detail(main) instanceof ComposeMessageFragment);
        main.onBackPressed();
        MainActivityTest.run(300);

        // Row 1 is the conversation with the unknown number; after removal only Ann's address is
        // left in the provider and the list.
        CallHistoryFragmentTest.longPressAndPick(list, 1, main.getString(R.string.context_menu_remove_conversation));
        MainActivityTest.run(1000);
        assertEquals("[+31201234567]", DeviceProviders.column(Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS).toString());
        assertEquals("[Ann Lee]", ContactsFragmentTest.rows(list).toString());
    }
}
