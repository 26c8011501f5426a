/*
 * Exercises the app's custom widgets on the screens that host them. A helper types into the
 * registration country field and collects the names its adapter offers. The tests check matches by
 * word and code, the token the recipient field builds from a typed number, and the footer button's
 * pressed color and its return to plain after release.
 */
package solredor.MobileVoip.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import host.AppHost;
import solredor.MobileVoip.account.CallDirection;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.MainActivityTest;
import solredor.MobileVoip.ui.fragments.container.ContactsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragmentTest;
import solredor.VoipJumper.R;

/** The app's own widgets, where the screens use them. */
@RunWith(AppTestRunner.class)
public class WidgetsTest {

    static List<String> suggestions(CountryTextView field, String typed) {
        // Clearing and appending edit the text as typing would, and the adapter is read right
        // after, so the filter must already have run.
        field.getText().clear();
        field.append(typed);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < field.adapter.getCount(); i++) names.add(field.adapter.getItem(i).name);
        return names;
    }

    @Test
    public void countryFieldOfTheRegistrationSuggestsByNameWordOrCode() throws Exception {
        MainActivity main = MainActivityTest.start(new AppHost());
        MainActivityTest.tapDrawer(main, "Log out");
        main.findViewById(R.id.ButtonNewUser).performClick();
        MainActivityTest.run(300);
        CountryTextView country = main.findViewById(R.id.textview_registration_country);

        // "kin" matches the start of a later word of each name, not only the first word.
        assertEquals("[Congo - Kinshasa, United Kingdom]", suggestions(country, "kin").toString());
        // No word of "Netherlands" starts with "nl", so this match comes from the code lookup.
        assertTrue(suggestions(country, "nl").contains("Netherlands"));
        // Empty text offers the whole list of countries.
        assertTrue(suggestions(country, "").size() > 200);
    }

    @Test
    public void typedRecipientBecomesAContactAndAPressedFooterButtonKeepsItsTint() throws Exception {
        MainActivity main = MainActivityTest.start(new AppHost());
        TabControlFragmentTest.tapTab(main, "Message");
        main.findViewById(R.id.imageButtonNewMessage).performClick();
        MainActivityTest.run(300);
        ContactsTextView recipients = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        recipients.requestFocus();
        recipients.append("0612345678");
        // The comma closes the typed text into a token; a number that is not in the contacts
        // becomes an entry whose name and number are both the digits.
        recipients.append(",");
        assertEquals(1, recipients.getObjects().size());
        CallDirection.ContactEntry entry = (CallDirection.ContactEntry) recipients.getObjects().get(0);
        assertEquals("0612345678", entry.name);
        assertEquals("0612345678", entry.number);

        TabControlFragmentTest.tapTab(main, "Call");
        View contacts = main.findViewById(R.id.imagebuttoncontacts);
        long now = SystemClock.uptimeMillis();
        // Pressing inside the button paints the pressed color as its background and leaves no tint
        // filter on the icon.
        contacts.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(ContextCompat.getColor(main, R.color.DialpadPressed), ((ColorDrawable) contacts.getBackground()).getColor());
        assertNull(((TintableImageButton) contacts).getColorFilter());
        // Release comes 50 ms after the press; after the run the background is back to color 0 and
        // the button is no longer pressed.
        contacts.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        MainActivityTest.run(300);
        assertEquals(0, ((ColorDrawable) contacts.getBackground()).getColor());
        assertFalse(contacts.isPressed());
        // Takes the first child fragment as the Call page, so this assumes that page is listed
        // first.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.body_pane) instanceof ContactsFragment);
    }
}
