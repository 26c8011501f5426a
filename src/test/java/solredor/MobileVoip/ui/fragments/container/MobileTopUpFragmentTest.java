/*
 * Checks that the Top Up tab loads the engine's top-up page in its WebView, first with an empty
 * number when the tab is opened directly, then with the number chosen in the dialer through the
 * "Top Up" call type. Only the start of each URL is compared, so the token part can vary.
 */
package solredor.MobileVoip.ui.fragments.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import host.AppHost;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.MainActivityTest;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragmentTest;
import solredor.VoipJumper.R;

/** The Mobile top-up tab: the engine's top-up page in the WebView, for the number chosen in the dialer. */
@RunWith(AppTestRunner.class)
public class MobileTopUpFragmentTest {

    static void topUpFromTheDialer(MainActivity main, String number) {
        TabControlFragmentTest.tapTab(main, "Call");
        // The long press clears any digits left on the pad, so the typed number is the only one.
        main.findViewById(R.id.dialer_delete).performLongClick();
        DialerFragmentTest.type(main, number);
        main.findViewById(R.id.dialer_call).performClick();
        MainActivityTest.run(300);
        DialerFragmentTest.pickCallType("Top Up");
        MainActivityTest.run(500);
    }

    @Test
    public void topUpPageIsLoadedForTheTabAndForTheNumberChosenInTheDialer() throws Exception {
        MainActivity main = MainActivityTest.start(new AppHost());
        TabControlFragmentTest.tapTab(main, "Top Up");
        MainActivityTest.run(500);
        WebView web = main.findViewById(R.id.WebView);
        // The loaded URL is passed as the assertion message so a failure shows what was loaded;
        // opened from the tab, the number parameter is empty.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://localhost/topup?user=demo&number=&token="));

        topUpFromTheDialer(main, "0612345678");
        // Choosing "Top Up" on the dialer is expected to switch to the top-up tab and reload the
        // page with the typed number.
        assertEquals(TabFragmentType.MobileTopUp, main.getCurrentTabType());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://localhost/topup?user=demo&number=0612345678&token="));
    }
}
