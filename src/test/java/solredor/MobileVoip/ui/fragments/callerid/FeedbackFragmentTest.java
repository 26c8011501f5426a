/*
 * Sends feedback from the screen opened from the drawer, then checks what the feedback server
 * received, the toast and the return to the tab control. Each test makes its own AppHost and
 * activity. The second test covers the screen's check for empty input, a refusal by the server,
 * and Retry from the error dialog.
 */
package solredor.MobileVoip.ui.fragments.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppTestRunner;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.VoipJumper.R;

/** The feedback screen, opened from the drawer, with the engine stand-in's feedback server. */
@RunWith(AppTestRunner.class)
public class FeedbackFragmentTest {

    /**
     * A filled form reaches the server once, with the text, the account name as contact and the
     * chosen issue index.
     */
    @Test
    public void feedbackFromTheDrawerReachesTheServerAndClosesWithThanks() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.startLoggedOn("demo", "secret", 500);
        Screens.tapDrawer(main, FeedbackFragment.class);
        host.idle();
        assertTrue(Screens.mainPane(main) instanceof FeedbackFragment);
        Spinner issue = main.findViewById(R.id.issue_spinner);
        EditText user = main.findViewById(R.id.Input_Username);
        // The username comes from the logged-on account and can't be edited.
        assertEquals("demo", user.getText().toString());
        assertFalse(user.isEnabled());
        // The eight issue types start with Other selected.
        assertEquals(8, issue.getCount());
        assertEquals("Other", issue.getSelectedItem().toString());

        ((EditText) main.findViewById(R.id.Input_Feedback)).setText("Calls drop");
        // After the 10 characters of "Calls drop" the counter reads 240.
        assertEquals("240", ((android.widget.TextView) main.findViewById(R.id.Feedback_counter)).getText().toString());
        // The selected position is what the server receives as issueType, here 0.
        issue.setSelection(0);
        main.findViewById(R.id.Button_SubmitFeedback).performClick();
        host.idle();

        assertEquals(1, EngineServer.feedback().size());
        EngineServer.Feedback sent = EngineServer.feedback().get(0);
        assertEquals("Calls drop", sent.text);
        assertEquals("demo", sent.contact);
        assertEquals(0, sent.issueType);
        // Thanks are shown as a toast, and the screen closes to the tab control.
        assertEquals("Thank you for your feedback.", Screens.toast());
        assertTrue(Screens.mainPane(main) instanceof TabControlFragment);
    }

    @Test
    public void anEmptyTextIsAskedForAndAFailedSendCanBeRetried() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.startLoggedOn("demo", "secret", 500);
        Screens.tapDrawer(main, FeedbackFragment.class);
        host.idle();
        main.findViewById(R.id.Button_SubmitFeedback).performClick();
        host.idle();
        // With nothing typed, the screen refuses to send and nothing goes to the server.
        assertEquals("Please fill in your username and your feedback.", Screens.toast());

        // a blank text passes the screen's check; the feedback server refuses it
        EditText text = main.findViewById(R.id.Input_Feedback);
        // Three spaces get past the screen's check, so the request reaches the server.
        text.setText("   ");
        main.findViewById(R.id.Button_SubmitFeedback).performClick();
        host.idle();
        assertTrue(Screens.dialog().toString(), Screens.dialog().contains("Your feedback could not be sent."));
        // The server kept nothing from the refused request.
        assertTrue(EngineServer.feedback().isEmpty());

        // Retry sends the fields as they are now
        text.setText("No sound");
        // Retry reads the fields at the moment it is tapped, so the text changed after the failure
        // is what gets sent.
        Screens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.idle();
        assertEquals(1, EngineServer.feedback().size());
        assertEquals("No sound", EngineServer.feedback().get(0).text);
        assertEquals("Thank you for your feedback.", Screens.toast());
    }
}
