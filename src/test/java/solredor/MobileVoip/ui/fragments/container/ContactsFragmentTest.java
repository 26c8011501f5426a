/*
 * Exercises the contacts list of the Call tab through the main activity, using contacts seeded
 * with DeviceProviders where Ann is starred. It steps through the filter sheet (favourites, all,
 * phone), a text search, opening a contact's details and backing out, and the add button with no
 * contact wizard available. rows and tapRow read and tap lists by building each row through the
 * adapter, and are shared by the other tests of this package.
 */
package solredor.MobileVoip.ui.fragments.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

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

/** The contacts body of the Call tab: the list, its filter sheet, the search and a contact's details. */
@RunWith(AppTestRunner.class)
public class ContactsFragmentTest {

    /** The first text of each row of a list, as the screen shows it. */
    static List<String> rows(ListView list) {
        // Each row is built with getView and a null convertView, so the texts come from the
        // adapter itself rather than from laid-out children; a row with no text would make get(0)
        // throw.
        List<String> rows = new ArrayList<>();
        // A list with no adapter yet gives an empty result instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            rows.add(AppHost.texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return rows;
    }

    static void tapRow(ListView list, int position) {
        // The position doubles as the item id, then 500 ms of main-loop time let the click's
        // effects settle before the caller asserts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        MainActivityTest.run(500);
    }

    static void pickFilter(MainActivity main, String filter) {
        main.findViewById(R.id.imagebuttoncontactfilter).performClick();
        MainActivityTest.run(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.actionlist);
        // The filter must be one of the sheet's row labels; indexOf looks it up among the texts
        // that rows reads.
        tapRow(list, rows(list).indexOf(filter));
        // Picking a filter is expected to close the sheet.
        assertTrue(!sheet.isShowing());
    }

    @Test
    public void listFilterSearchAndDetailsOfAContact() throws Exception {
        // Only Ann is starred, which is why the first list, showing favourites, holds her alone.
        DeviceProviders.setStarred(DeviceProviders.addContact("Ann Lee", "+31201234567"));
        DeviceProviders.addContact("Bob Stone", "+31207654321");
        MainActivity main = MainActivityTest.start(new AppHost());
        main.findViewById(R.id.imagebuttoncontacts).performClick();
        MainActivityTest.run(500);
        ListView list = main.findViewById(R.id.ListViewMultipleContact);
        assertEquals("[Ann Lee]", rows(list).toString()); // the favourites at first

        pickFilter(main, "ALL Contacts");
        assertEquals("Contact filter set to\nALL Contacts", AppHost.toast());
        // Ann appears twice because the all-contacts view lists the favourites first and then
        // every contact.
        assertEquals("[Ann Lee, Ann Lee, Bob Stone]", rows(list).toString()); // favourites, then everyone
        pickFilter(main, "Favorites");
        assertEquals("[Ann Lee]", rows(list).toString());
        pickFilter(main, "Phone");

        main.findViewById(R.id.imagebuttonsearch).performClick();
        ((EditText) main.findViewById(R.id.edittextsearchinput)).setText("sto");
        // With the Phone filter set, the search text "sto" is expected to leave only Bob Stone.
        MainActivityTest.run(500);
        assertEquals("[Bob Stone]", rows(list).toString());

        tapRow(list, 0);
        // The contacts body is found two fragment levels below the main pane, and its detail pane
        // is a child of it.
        Fragment contacts = main.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager()
                .getFragments().get(0).getChildFragmentManager().findFragmentById(R.id.body_pane);
        Fragment details = contacts.getChildFragmentManager().findFragmentById(R.id.detail_pane);
        assertTrue(details instanceof ContactDetailsFragment);
        assertTrue(AppHost.texts(details.getView()).contains("+31207654321"));

        main.onBackPressed();
        MainActivityTest.run(300);
        // Back is expected to remove the details fragment, not to leave the screen.
        assertEquals(null, contacts.getChildFragmentManager().findFragmentById(R.id.detail_pane));

        main.findViewById(R.id.imagebuttoncontactadd).performClick();
        MainActivityTest.run(100);
        // The toast expected here is the one for failing to open the create-contact wizard.
        assertEquals(main.getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), AppHost.toast());
    }
}
