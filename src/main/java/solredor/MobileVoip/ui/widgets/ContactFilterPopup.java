package solredor.MobileVoip.ui.widgets;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipJumper.R;

/**
 * Action sheet for choosing the contact filter, opened below the filter button of the contacts
 * header. The choice goes out as a BOTTOM_ACTION_SELECTOR_FILTER broadcast carrying the filter
 * name ContactsFragment.onFilterSelected compares.
 */
public class ContactFilterPopup {

    private static final String[] FILTERS = {"ALL Contacts", "Phone", "VOIP Users", "Favorites"};

    private final BaseActivity baseActivity;
    private Dialog dlg = null;

    private ContactFilterPopup(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public static ContactFilterPopup newInstance(BaseActivity baseActivity) {
        return new ContactFilterPopup(baseActivity);
    }

    /**
     * y is the top of the anchor and xRightEdge its right edge, both on screen; the sheet opens
     * below the anchor, or above it when it would reach the navigation bar.
     */
    public void show(int y, int xRightEdge, int anchorHeight, int navigationBarHeight) {

        dismiss();

        dlg = new Dialog(baseActivity, R.style.AppTheme_ActionSheet);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setContentView(R.layout.dialog_contactfilter_selector);

        ListView lv = (ListView) dlg.findViewById(R.id.actionlist);
        lv.setAdapter(new ArrayAdapter<String>(baseActivity, android.R.layout.simple_list_item_1, FILTERS));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER");
                intent.putExtra("solredor.MobileVoip.Value.SELECTED_FILTER", FILTERS[position]);
                baseActivity.sendBroadcast(intent);

                dismiss();
            }
        });

        Display display = baseActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int neededHeight = FILTERS.length * baseActivity.getResources().getDimensionPixelSize(R.dimen.spinner_line_height);

        int top = y + anchorHeight;
        if ((top + neededHeight) > (size.y - navigationBarHeight)) {
            top = y - neededHeight;
        }

        WindowManager.LayoutParams wmlp = dlg.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.END;
        wmlp.x = size.x - xRightEdge;
        wmlp.y = top;

        dlg.show();
    }

    public void dismiss() {
        if (dlg != null) {
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
            dlg = null;
        }
    }
}
