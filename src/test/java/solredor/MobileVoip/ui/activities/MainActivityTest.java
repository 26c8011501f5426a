/*
 * Helpers that drive MainActivity under Robolectric, and tests of its drawer, back and exit,
 * dialogs, push notifications and tel and sms links. run advances the main looper's clock and real
 * time together so that posted work and the app's own threads both move on; tapDrawer, start,
 * controller and nextStarted build on it and on AppHost's list of started activities. Tests either
 * log on through start or set up an earlier run with loggedOnBefore and then start MainActivity
 * with an intent. Started intents are taken from the application's shadow one at a time.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import host.AppTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import enginestub.EngineServer;
import host.AppHost;
import solredor.MobileVoip.NonWidgets.NotificationGcmListener;
import solredor.MobileVoip.account.AppUserControlListener;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.callerid.CallerIdFragment;
import solredor.MobileVoip.ui.fragments.callerid.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.callerid.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.callerid.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.container.CallHistoryFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.widgets.drawer.items.DrawerItem;
import solredor.VoipJumper.R;

/** The main window: its drawer, back and exit, and the dialogs BaseActivity shows. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /** Lets time pass, for the main looper's clock and for the app's own threads. */
    public static void run(long millis) {
        // Works in 20 ms steps, each advancing the looper clock and sleeping as long: run(100)
        // takes five steps, and a time that is not a multiple of 20 rounds up, so run(30) takes
        // two steps and 40 ms.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last step posted with no delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user opens the drawer (the host draws no animation) and taps the entry with this label. */
    public static void tapDrawer(Activity main, String label) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView list = main.findViewById(R.id.list_slidermenu);
        drawer.openDrawer(list, false);
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof DrawerItem && ((DrawerItem) item).getTitle().equals(label)) {
                // performItemClick needs a row view, so the adapter builds one for position p; p
                // also serves as the id.
                list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
                run(500);
                drawer.closeDrawer(list, false); // the host ends the slide it cannot draw
                return;
            }
        }
        // The failure names the labels that are there.
        throw new AssertionError("no drawer entry " + label + " in " + drawerLabels(main));
    }

    /**
     * The known account's start (AppHost.startLoggedOn); then the host ends the activities the app
     * finished (the splash screen), as Android does.
     */
    public static MainActivity start(AppHost host) throws Exception {
        MainActivity main = (MainActivity) host.startLoggedOn("demo", "secret", 500);
        // host.started holds the controller of every activity the host started; those the app
        // finished are paused, stopped and destroyed, as Android would.
        for (ActivityController<? extends Activity> c : host.started) {
            if (c.get().isFinishing()) c.pause().stop().destroy();
        }
        run(100);
        return main;
    }

    static List<String> drawerLabels(Activity main) {
        ListView list = main.findViewById(R.id.list_slidermenu);
        List<String> labels = new ArrayList<>();
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            // Rows that are not DrawerItem are left out, so only entry titles are listed.
            if (item instanceof DrawerItem) labels.add(((DrawerItem) item).getTitle());
        }
        return labels;
    }

    static Fragment mainPane(Activity main) {
        return ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_pane);
    }

    /** A device has a browser and an app to share text with. */
    static void deviceHasBrowserAndShareApp(AppHost host) throws Exception {
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        // One filter answers http and https views (the browser); the other answers text/plain
        // sends (the share app).
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        view.addDataScheme("https");
        IntentFilter[] filters = {view, new IntentFilter(Intent.ACTION_SEND, "text/plain")};
        for (IntentFilter filter : filters) {
            // The component name includes the action, so each filter gets its own activity.
            ComponentName app = new ComponentName("org.example", "org.example.App" + filter.getAction(0));
            // Android adds CATEGORY_DEFAULT to implicit activity intents, so a filter without it
            // would not match them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addActivityIfNotPresent(app);
            pm.addIntentFilterForActivity(app, filter);
        }
    }

    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> controller(AppHost host, int index) {
        // A negative index picks the last activity started.
        return (ActivityController<MainActivity>) host.started.get(index < 0 ? host.started.size() - 1 : index);
    }

    static Intent nextStarted(Activity main) {
        // Each call takes the oldest started intent not yet taken, so the next call sees the one
        // after it.
        return shadowOf(main.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loggedOnDrawerEntriesOpenTheirScreensAndActions() throws Exception {
        AppHost host = new AppHost();
        Activity main = start(host);
        // Without these, the Share and Privacy policy entries would have no app to resolve to.
        deviceHasBrowserAndShareApp(host);

        // Each label is paired with the fragment it must put in the main pane; Home is last and
        // leaves the tabs showing.
        Object[][] screens = {{"Caller ID", CallerIdFragment.class}, {"Local access", LocalAccessFragment.class},
                {"Volume", VolumeControlFragment.class}, {"Diagnose", DiagnoseFragment.class}, {"Feedback", FeedbackFragment.class},
                {"Home", TabControlFragment.class}};
        for (Object[] screen : screens) {
            tapDrawer(main, (String) screen[0]);
            // The label is the message, so a failure names the entry.
            assertEquals((String) screen[0], screen[1], mainPane(main).getClass());
        }

        tapDrawer(main, "Proximity Sensor On");
        assertTrue(drawerLabels(main).contains("Proximity Sensor Off"));
        // The entry's label flips to "Off" and a toast confirms it.
        assertEquals("Proximity Sensor is disabled", AppHost.toast());

        tapDrawer(main, "Share");
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        tapDrawer(main, "Privacy policy");
        Intent policy = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(main.getString(R.string.PolicyLink_Solredor), policy.getDataString());

        // Buy credit: the engine offers no in-app product, so the account's web page opens.
        tapDrawer(main, "Buy credit");
        Intent page = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only the start is compared, since the token's value is not fixed.
        assertTrue(page.getDataString(), page.getDataString().startsWith("http://localhost/myaccount?user=demo&token="));
    }

    @Test
    public void logOutShowsTheLoginScreenAndTheLoggedOffEntries() throws Exception {
        AppHost host = new AppHost();
        Activity main = start(host);
        deviceHasBrowserAndShareApp(host);

        // Logging out from another screen shows that log-out puts the login screen in the pane.
        tapDrawer(main, "Caller ID");
        tapDrawer(main, "Log out");
        assertEquals("LoggedOff", MobileVoipApplication.instance.userAccountHandler.getUserState().name());
        assertEquals(LoginDetailsFragment.class, mainPane(main).getClass());
        // The logged-off drawer, with its entries in this order.
        assertEquals("[Home, Log in, Forgot username, Forgot password, Diagnose, Feedback, Privacy policy, Exit]",
                drawerLabels(main).toString());

        tapDrawer(main, "Home");
        assertEquals(TabControlFragment.class, mainPane(main).getClass());
        tapDrawer(main, "Log in");
        assertEquals(LoginDetailsFragment.class, mainPane(main).getClass());
        tapDrawer(main, "Forgot password");
        // Both forgot entries open a web page.
        assertEquals(Intent.ACTION_VIEW, nextStarted(main).getAction());
        tapDrawer(main, "Forgot username");
        assertEquals(Intent.ACTION_VIEW, nextStarted(main).getAction());
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless a dialog exists and is still showing.
        assertTrue(dialog != null && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void backLeavesAScreenThenAsksBeforeExitAndExitShutsTheAppDown() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = start(host);

        tapDrawer(main, "Volume");
        // The first back leaves Volume for the tabs and asks nothing.
        main.onBackPressed();
        run(500);
        assertEquals(TabControlFragment.class, mainPane(main).getClass());
        assertNull(ShadowDialog.getLatestDialog());

        // Back on the tabs asks before exit; the negative button keeps the activity running.
        main.onBackPressed();
        run(100);
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        assertFalse(main.isFinishing());

        tapDrawer(main, "Exit");
        AlertDialog exit = latestAlert();
        // The exit question holds the app's hello string.
        assertTrue(AppHost.texts(exit.getWindow().getDecorView()).contains("Exit " + main.getString(R.string.hello) + "?"));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1000);
        // The positive button kills the process and finishes the activity.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void alertDialogBroadcastShowsTheDialogWithItsButtons() throws Exception {
        start(new AppHost());
        // An array lets the lambda record the press.
        final boolean[] pressed = {false};

        // Only one button is given; the second is null.
        MobileVoipApplication.instance.userAccountHandler.showDialog("Title", "Message",
                new AppUserControlListener.AlertInfo.ButtonInfo("Go", (d, w) -> pressed[0] = true), null);
        run(100);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = latestAlert();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.CustomDialog_Title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.CustomDialog_Message)).getText().toString());
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With no second button, the negative button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(pressed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pushTappedInTheBackgroundShowsItsDialogAndItsButtonOpensTheView() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = start(host);
        ActivityController<MainActivity> controller = controller(host, -1);
        // Paused and stopped, the app is in the background when the push arrives.
        controller.pause().stop();

        Bundle push = new Bundle();
        push.putString("from", "operator");
        push.putString("title", "Missed you");
        push.putString("content", "See who called");
        push.putString("viewtype", "12"); // History
        push.putString("buttontext", "Show");
        // Creates the listener service and hands it the message as if it came from Firebase.
        Robolectric.setupService(NotificationGcmListener.class).onMessageReceived(new RemoteMessage(push));
        run(100);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification: the intent saved in its PendingIntent is delivered to the
        // stopped activity, which then restarts and resumes.
        controller.newIntent(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()).restart().resume();
        run(300);
        AlertDialog dialog = latestAlert();
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("Missed you", "See who called", "Show")));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        TabControlFragment tabs = (TabControlFragment) mainPane(main);
        // The button opened the history list in the tab's body pane.
        assertTrue(tabs.getCurrentTabFragment().getChildFragmentManager().findFragmentById(R.id.body_pane) instanceof CallHistoryFragment);
    }

    /** The app is not running; in an earlier run the policy was accepted, the permissions granted and the account stored. */
    static void loggedOnBefore(AppHost host) {
        // The engine knows "demo" with a balance of 500, a caller ID, and the credentials stored
        // on the device.
        EngineServer.reset();
        EngineServer.addAccount("demo", "secret", 500);
        EngineServer.setCallerId("demo", "+31201111111", false);
        EngineServer.storeOnDevice("demo", "secret");
        // The permissions an earlier run would have granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        // commit writes at once, so both first-time flags are false before the app starts.
        host.app.getSharedPreferences("startup_prefs", 0).edit().putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
    }

    @Test
    public void telLinkStartingTheAppDialsOnceLoggedOnAndSmsLinkOpensANewMessage() throws Exception {
        AppHost host = new AppHost();
        loggedOnBefore(host);
        // A call was made from the dial pad before, as a VoIP call.
        host.app.getSharedPreferences(MainActivity.class.getName(), 0).edit().putString("calltype", "VOIP Call").putBoolean("FirstTimeRun", false).commit();

        // The app starts straight into MainActivity from a tel link, with no launcher.
        MainActivity main = (MainActivity) host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0612345678")).setClass(host.app, MainActivity.class));
        run(1000);
        // The call waited for the log-on behind a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog was closed once the log-on ended.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent call = nextStarted(main);
        // The number and the stored call type go to CallActivity.
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0612345678", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        assertEquals("VOIP Call", call.getStringExtra("MobibleVoipCallActivity_Call_Type"));

        // The first controller is the MainActivity host.start made; an smsto link reaches it as a
        // new intent.
        controller(host, 0).newIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0687654321")).putExtra("sms_body", "Hello"));
        run(500);
        assertEquals(TabFragmentType.Message, main.getCurrentTabType());
        // The compose fragment in the detail pane got the number and body as arguments.
        Fragment compose = ((TabControlFragment) mainPane(main)).getCurrentTabFragment().getChildFragmentManager().findFragmentById(R.id.detail_pane);
        assertEquals("0687654321", compose.getArguments().getString("number"));
        assertEquals("Hello", compose.getArguments().getString("msg"));

        // an international number keeps its plus sign
        controller(host, 0).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+31612345678")));
        run(500);
        assertEquals("+31612345678", nextStarted(main).getStringExtra("MobibleVoipCallActivity_Phone_Number"));
    }

    @Test
    public void anSmsLinkStartingTheAppOpensTheMessageOnceLoggedOn() throws Exception {
        AppHost host = new AppHost();
        loggedOnBefore(host);
        // %2B decodes to "+", so the message goes to +33144556677.
        MainActivity main = (MainActivity) host.start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:%2B33144556677"))
                .putExtra("sms_body", "Sent from the browser").setClass(host.app, MainActivity.class));
        run(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // it waited for the log-on
        assertEquals(TabFragmentType.Message, main.getCurrentTabType());
        // Send passes the body from the link to the engine for that number.
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        run(300);
        assertEquals(List.of("Sent from the browser"), EngineServer.messagesTo("+33144556677"));
    }
}
