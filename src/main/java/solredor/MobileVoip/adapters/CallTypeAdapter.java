package solredor.MobileVoip.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import solredor.MobileVoip.NonWidgets.CallTypeItem;

import java.util.ArrayList;

/**
 * Rows of the call-type action sheet: each call type's icon and label. The row layout's root is a
 * TextView.
 */
public class CallTypeAdapter extends ArrayAdapter<CallTypeItem> {

    public CallTypeAdapter(Context context, int resource, ArrayList<CallTypeItem> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        CallTypeItem item = getItem(position);

        view.setText(item.getLabel());
        view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);

        return view;
    }
}
