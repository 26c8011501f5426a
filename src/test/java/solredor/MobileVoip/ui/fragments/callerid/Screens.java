package solredor.MobileVoip.ui.fragments.callerid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import solredor.MobileVoip.ui.widgets.drawer.items.DrawerItem;
import solredor.VoipJumper.R;

/** What the user does on these screens (taps a drawer entry, a list row) and what they show. */
final class Screens {
    private Screens() {
    }

    /** Opens the drawer and taps the entry that opens the given screen. */
    static void tapDrawer(Activity main, Class<?> screen) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView list = main.findViewById(R.id.list_slidermenu);
        drawer.openDrawer(list, false);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof DrawerItem && ((DrawerItem) item).getFragmentClass() == screen) {
                tapRow(list, i);
                // the closing slide ends, as it does on a device
                drawer.closeDrawer(list, false);
                return;
            }
        }
        throw new AssertionError("no drawer entry for " + screen.getSimpleName());
    }

    static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** The fragment shown in the activity's main pane. */
    static Fragment mainPane(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_pane);
    }

    /** The view of the first fragment of this class on screen, at any depth. */
    static View screen(Activity main, Class<? extends Fragment> cls) {
        Fragment f = find(((FragmentActivity) main).getSupportFragmentManager().getFragments(), cls);
        if (f == null) {
            throw new AssertionError(cls.getSimpleName() + " not shown: " + AppHost.describe(main));
        }
        return f.getView();
    }

    private static Fragment find(List<Fragment> list, Class<? extends Fragment> cls) {
        for (Fragment f : list) {
            if (f.isAdded() && cls.isInstance(f)) {
                return f;
            }
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), cls) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The texts of the dialog on screen, empty when none shows. */
    static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? AppHost.texts(d.getWindow().getDecorView()) : new ArrayList<String>();
    }

    /** Taps a button (AlertDialog.BUTTON_*) of the dialog on screen. */
    static void tapDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the last toast (the app's toasts have their own view). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : String.join(" ", AppHost.texts(t.getView()));
    }

    /** An app is installed that handles this action for this data scheme or MIME type. */
    static void install(String action, String schemeOrType) throws Exception {
        ComponentName app = new ComponentName("org.example.handler", "org.example.handler.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (schemeOrType.contains("/")) {
            filter.addDataType(schemeOrType);
        } else {
            filter.addDataScheme(schemeOrType);
        }
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        pm.addIntentFilterForActivity(app, filter);
    }

    private static NetworkInfo network;

    /** The device loses or regains its data connection, and says so as Android does. */
    static void setOnline(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
