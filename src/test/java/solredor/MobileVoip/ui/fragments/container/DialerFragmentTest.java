/*
 * Tests the dial pad of the Call tab: typing, deleting and clearing digits, the call-type sheet,
 * and the hand-over to the call screen, checked through the intent the app starts. type presses
 * key views by character, pickCallType reads every label of the sheet and taps the matching one,
 * and nextCallScreen takes the next started activity and requires it to be CallActivity. The
 * second part of the first test and the second test deliver tel: links as new intents to the
 * running activity, once after a call type was chosen and once before any was, where the number
 * only waits on the pad. These helpers are reused by MobileTopUpFragmentTest.
 */
package solredor.MobileVoip.ui.fragments.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.MainActivityTest;
import solredor.VoipJumper.R;

/** The dial pad of the Call tab, up to the hand-over of the call to the call screen. */
@RunWith(AppTestRunner.class)
public class DialerFragmentTest {

    public static void type(MainActivity main, String keys) {
        // The array is indexed by digit, so c - '0' maps '0'..'9' to 0..9; any character other
        // than a digit, '*' or '#' gives an index out of range or a wrong key.
        int[] ids = {R.id.dialer_key_0, R.id.dialer_key_1, R.id.dialer_key_2, R.id.dialer_key_3, R.id.dialer_key_4,
                R.id.dialer_key_5, R.id.dialer_key_6, R.id.dialer_key_7, R.id.dialer_key_8, R.id.dialer_key_9};
        for (char c : keys.toCharArray()) {
            main.findViewById(c == '*' ? R.id.dialer_key_star : c == '#' ? R.id.dialer_key_hash : ids[c - '0']).performClick();
        }
    }

    /** The labels of the call-type sheet; taps the one given. */
    static List<String> pickCallType(String label) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.actionlist);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            String text = AppHost.texts(list.getAdapter().getView(i, null, list)).get(0);
            labels.add(text);
            // Every label is still collected after the match, so the full sheet contents come
            // back; if no label matches, nothing is tapped.
            if (text.equals(label)) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        MainActivityTest.run(300);
        return labels;
    }

    static Intent nextCallScreen(AppHost host) {
        // Each call takes one started intent off the shadow application's queue; with none started
        // it returns null and getComponent throws.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void typedNumberIsCalledWithTheChosenTypeAndLinksFromOtherAppsUseThatType() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = MainActivityTest.start(host);
        EngineServer.setCallerId("demo", "+31201111111", false);
        EditText number = main.findViewById(R.id.dialer_number);

        // Typing "0031209*#" and deleting twice removes '#' and '*', so adding "87" gives
        // "003120987".
        type(main, "0031209*#");
        main.findViewById(R.id.dialer_delete).performClick();
        main.findViewById(R.id.dialer_delete).performClick();
        type(main, "87");
        assertEquals("003120987", number.getText().toString());
        // The number field must fill its parent's width and height, with a height above zero.
        android.view.View scroll = (android.view.View) number.getParent();
        assertEquals(scroll.getWidth(), number.getWidth());
        assertTrue(number.getHeight() > 0 && number.getHeight() == scroll.getHeight());

        main.findViewById(R.id.dialer_call).performClick();
        // The sheet is expected to offer exactly these four types in this order.
        assertEquals("[VOIP Call, Call Back, Message, Top Up]", pickCallType("VOIP Call").toString());
        Intent call = nextCallScreen(host);
        assertEquals("VOIP Call", call.getStringExtra("MobibleVoipCallActivity_Call_Type"));
        assertEquals("003120987", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));

        // A tel: link from another app reaches the running window and is dialed the same way.
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) host.started.get(host.started.size() - 1);
        // Percent-decoding the link turns %2B into '+' and %20 into spaces, so the call screen
        // gets "+31 20 555"; since a call type was chosen above, the link is expected to start a
        // call straight away.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B31%2020%20555")));
        MainActivityTest.run(300);
        assertEquals("+31 20 555", nextCallScreen(host).getStringExtra("MobibleVoipCallActivity_Phone_Number"));

        // A long press on delete clears the whole number, not one digit.
        main.findViewById(R.id.dialer_delete).performLongClick();
        assertEquals("", number.getText().toString());
    }

    @Test
    public void aNumberFromAnotherAppBeforeAnyCallTypeWasChosenWaitsOnTheDialPad() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = MainActivityTest.start(host);
        EngineServer.setCallerId("demo", "+31201111111", false);
        // This link arrives before any call type was chosen in this run.
        host.started.get(host.started.size() - 1).newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:442079460123")));
        MainActivityTest.run(300);
        assertEquals("442079460123", ((EditText) main.findViewById(R.id.dialer_number)).getText().toString());
        // The number only fills the pad: no call screen is started until the user taps call and
        // picks a type.
        assertNull(shadowOf(host.app).getNextStartedActivity());

        main.findViewById(R.id.dialer_call).performClick();
        pickCallType("VOIP Call");
        assertEquals("442079460123", nextCallScreen(host).getStringExtra("MobibleVoipCallActivity_Phone_Number"));
    }
}
