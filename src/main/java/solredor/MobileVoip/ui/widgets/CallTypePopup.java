/*
 * Shows a dialog listing call types next to a touch point and reports the outcome by broadcast.
 * show builds the list from CallTypeProvider and places the dialog window at the touch
 * coordinates. It moves the dialog above the point when the list would run into the bottom panel.
 * It sends one broadcast when a labelled item is picked and another whenever the dialog closes.
 * The shared instance holds no state, and each call creates a fresh dialog.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import solredor.MobileVoip.NonWidgets.CallTypeItem;
import solredor.MobileVoip.NonWidgets.CallTypeProvider;
import solredor.MobileVoip.adapters.CallTypeAdapter;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipJumper.R;

import java.util.ArrayList;

public class CallTypePopup {

    private static CallTypePopup instance = null;

    protected CallTypePopup() {
        // Exists only to defeat instantiation.
    }

    /**
     * Creates the shared instance on first use and returns that same instance afterwards.
     */
    public static CallTypePopup getInstance() {
        if(instance == null) {
            instance = new CallTypePopup();
        }
        return instance;
    }

    /**
     * xHitX and xHitY are the window coordinates the dialog's top-left corner is aligned to.
     * topPadding is added below the touch point. panelSize is the height at the bottom of the
     * display that the list must not reach into.
     */
    public void show(final BaseActivity baseActivity, int xHitY, int xHitX, int topPadding, int panelSize) {

        final Dialog dlg = new Dialog(baseActivity, R.style.AppTheme_ActionSheet);
        // Touching outside closes the dialog, and that also fires the dismiss broadcast registered
        // below.
        dlg.setCanceledOnTouchOutside(true);
        dlg.setContentView(R.layout.dialog_calltype_selector);

        ArrayList<CallTypeItem> entries = CallTypeProvider.getInstance().buildCallTypeItems(baseActivity, true);

        // Set up the list
        ListView lv = (ListView) dlg.findViewById(R.id.actionlist);
        CallTypeAdapter aa = new CallTypeAdapter(baseActivity, android.R.layout.simple_spinner_item, entries);
        lv.setAdapter(aa);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                CallTypeItem selectedItem = (CallTypeItem) parent.getItemAtPosition(position);

                // An item with a null or empty label closes the dialog without sending a selection
                // broadcast.
                if (selectedItem != null && selectedItem.getLabel() != null && !selectedItem.getLabel().isEmpty()) {

                    // Notify view
                    Intent shortIntent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR");
                    shortIntent.putExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", selectedItem.getLabel());
                    baseActivity.sendBroadcast(shortIntent);
                }

                // Every click dismisses the dialog, whether or not anything was selected, so the
                // closing broadcast follows each click.
                dlg.dismiss();
            }
        });

        Display display = baseActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);

        Point size = new Point();
        display.getSize(size);

        // getDimension already returns pixels. applyDimension multiplies by density and the next
        // line divides it back out, so dps equals the dimension in pixels. With a 48 px dimension
        // and four entries, neededHeight is 192.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseActivity.getResources().getDimension(R.dimen.spinner_line_height), displaymetrics);
        float dps = pixels / displaymetrics.density;

        int neededHeight = (int)(entries.size() * dps);

        // Example: xHitY 1000 and topPadding 20 give y 1020. With neededHeight 192, a display 1920
        // tall and panelSize 800, 1212 exceeds 1120. y then becomes 808, so the list ends exactly
        // at the touch point.
        int y = xHitY + topPadding;

        // Open above the hit point when the list would not fit below it
        if ((y + neededHeight) > (size.y - panelSize)) {
            y = xHitY - neededHeight;
        }

        WindowManager.LayoutParams wmlp = dlg.getWindow().getAttributes();
        // Top-start gravity makes x and y offsets from the window's top-left corner rather than
        // from its center.
        wmlp.gravity = Gravity.TOP | Gravity.START;
        wmlp.x = xHitX;
        wmlp.y = y;

        // This fires on every way the dialog closes: an item click, a touch outside, or back.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Notify view
                Intent shortIntent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE");
                baseActivity.sendBroadcast(shortIntent);
            }
        });

        dlg.show();
    }
}
