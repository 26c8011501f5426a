/*
 * Supplies the drawer list's rows from a list of DrawerItem, inflating drawer_list_item only when
 * the list gives no view to reuse and then filling its icon and title. The list passed in is kept
 * as the adapter's own, so replaceItem writes into that same list.
 */
package solredor.MobileVoip.ui.widgets.drawer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.MobileVoip.ui.widgets.drawer.items.DrawerItem;
import solredor.VoipJumper.R;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer, one per DrawerItem: its icon and its label.
 */
public class DrawerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DrawerItem> items;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes if it moves.
        return position;
    }

    /**
     * The position must already exist, since set throws outside the list; notifyDataSetChanged
     * makes the list redraw its rows.
     */
    public void replaceItem(DrawerItem item, int position) {
        items.set(position, item);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row keeps its old content until the icon and title are overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
        }

        DrawerItem item = items.get(position);

        ImageView icon = (ImageView) convertView.findViewById(R.id.hamburger_item_icon);
        TextView title = (TextView) convertView.findViewById(R.id.hamburger_item_title);

        // Resource ids are positive, so 0 or less means no icon; the image is cleared so a reused
        // row does not keep another item's icon.
        if (item.getIconResource() > 0) {
            icon.setImageResource(item.getIconResource());
        } else {
            icon.setImageDrawable(null);
        }
        title.setText(item.getTitle());

        return convertView;
    }
}
