package solredor.MobileVoip.ui.fragments.tabcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.MainActivityTest;
import solredor.MobileVoip.ui.fragments.container.CallHistoryFragment;
import solredor.MobileVoip.ui.fragments.container.ContactsFragment;
import solredor.MobileVoip.ui.fragments.container.DialerFragment;
import solredor.VoipJumper.R;

/** The tab screen: the tab strip, the Call tab's bodies switched by the footer, the balance. */
@RunWith(AppTestRunner.class)
public class TabControlFragmentTest {

    public static ViewGroup tabStrip(MainActivity main) {
        // The sliding tabs layout keeps its tab views inside its first child, one per tab, in
        // display order.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
    }

    public static List<String> tabTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        // Each tab view is a TextView, and the list keeps strip order, so an index into this list
        // is also a child index of the strip.
        for (int i = 0; i < tabStrip(main).getChildCount(); i++) titles.add(((TextView) tabStrip(main).getChildAt(i)).getText().toString());
        return titles;
    }

    /** The user taps the tab with this title. */
    public static void tapTab(MainActivity main, String title) {
        // An unknown title gives index -1; getChildAt then returns null and performClick throws,
        // so a bad title fails the test at once.
        tabStrip(main).getChildAt(tabTitles(main).indexOf(title)).performClick();
        // Lets the tab switch and its fragment transactions settle.
        MainActivityTest.run(300);
    }

    static Fragment callBody(MainActivity main) {
        // main_pane holds the tab control; its child manager holds the tab pages; the Call page's
        // own child manager holds the body in body_pane. Returns null when no Call page is
        // attached.
        TabControlFragment tabs = (TabControlFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page instanceof CallTabControlFragment) return page.getChildFragmentManager().findFragmentById(R.id.body_pane);
        }
        return null;
    }

    static void tapFooter(MainActivity main, int button) {
        // The footer buttons belong to the current body's view, so every tap is looked up through
        // callBody again.
        callBody(main).getView().findViewById(button).performClick();
        MainActivityTest.run(300);
    }

    @Test
    public void footerSwitchesTheCallBodiesAndTheStripSwitchesTabs() throws Exception {
        MainActivity main = MainActivityTest.start(new AppHost());
        assertEquals("[Call, Message, Top Up]", tabTitles(main).toString());
        assertTrue(callBody(main) instanceof DialerFragment);

        tapFooter(main, R.id.imagebuttoncontacts);
        assertTrue(callBody(main) instanceof ContactsFragment);
        View footer = callBody(main).getView();
        // The footer marks only the active body's button as selected.
        assertTrue(footer.findViewById(R.id.imagebuttoncontacts).isSelected());
        assertFalse(footer.findViewById(R.id.imagebuttondialer).isSelected());
        tapFooter(main, R.id.imagebuttonhistory);
        assertTrue(callBody(main) instanceof CallHistoryFragment);
        tapFooter(main, R.id.imagebuttondialer);
        assertTrue(callBody(main) instanceof DialerFragment);

        tapTab(main, "Message");
        assertEquals(TabFragmentType.Message, main.getCurrentTabType());
        // Index 1 is the Message tab, following the strip order asserted earlier.
        assertTrue(tabStrip(main).getChildAt(1).isSelected());
        tapTab(main, "Call");
        assertEquals(TabFragmentType.Call, main.getCurrentTabType());
        // The Call tab keeps the body last chosen.
        tapFooter(main, R.id.imagebuttonhistory);
        tapTab(main, "Top Up");
        tapTab(main, "Call");
        assertTrue(callBody(main) instanceof CallHistoryFragment);
    }

    @Test
    public void balanceFollowsTheAccountAndTopUpTabLeavesOnLogOff() throws Exception {
        MainActivity main = MainActivityTest.start(new AppHost());
        EngineServer.topUp("demo", 250);
        MainActivityTest.run(500);
        List<String> texts = AppHost.texts(main.getWindow().getDecorView());
        // Engine.postBalance formats this text as the currency symbol, a space, then the balance
        // with two decimals. Passing the collected texts as the message shows them all on failure.
        assertTrue(texts.toString(), texts.contains("€ 7.50"));
        // Tapping the balance buys credit: without an in-app product, on the account's web page.
        ((View) main.findViewById(R.id.actionbar_balance).getParent()).performClick();
        MainActivityTest.run(300);
        // The balance click starts an activity whose data URL is the account page for the
        // logged-on user.
        assertTrue(org.robolectric.Shadows.shadowOf(main.getApplication()).getNextStartedActivity().getDataString()
                .startsWith("http://localhost/myaccount?user=demo"));

        // Top Up is made the current tab before logging out, so the check below also covers
        // removing the selected tab.
        tapTab(main, "Top Up");
        MainActivityTest.tapDrawer(main, "Log out");
        MainActivityTest.tapDrawer(main, "Home");
        // Logged off, the strip keeps only two tabs.
        assertEquals("[Call, Message]", tabTitles(main).toString());
        assertFalse(AppHost.texts(main.getWindow().getDecorView()).contains("€ 7.50"));
    }
}
