/*
 * Shows a contact's numbers from ContactName items, which carry the number in firstName and its
 * label in lastName, and highlights at most one row. The selected position is kept in the adapter
 * and read only in getView, so the owner sets it and then redraws the list.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solredor.MobileVoip.NonWidgets.ContactName;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.VoipJumper.R;

import java.util.ArrayList;

/**
 * The numbers of a contact on its details screen: number (firstName) and label (lastName). The
 * row picked for a call is highlighted. The owner is not used.
 */
public class PhoneNumberAdapter extends BaseAdapter {

    private final Context context;
    private final int resource;
    private final ArrayList<ContactName> numbers;
    /**
     * Starts with no row picked.
     */
    private int selectedRow = -1;

    public PhoneNumberAdapter(Context context, int resource, ArrayList<ContactName> numbers, ContactDetailsFragment owner) {
        this.context = context;
        this.resource = resource;
        this.numbers = numbers;
    }

    /**
     * -1 highlights no row.
     */
    public void setSelectedRow(int selectedRow) {
        // Only stores the position; the highlight shows after the list redraws, for example after
        // notifyDataSetChanged.
        this.selectedRow = selectedRow;
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        ContactName number = numbers.get(position);

        ((TextView) convertView.findViewById(R.id.contactdetails_row_number)).setText(number.firstName);
        ((TextView) convertView.findViewById(R.id.contactdetails_row_label)).setText(number.lastName);

        // The background is set for every row, not only the selected one, because a recycled view
        // may still carry the highlight of the row it showed before.
        convertView.setBackgroundColor(ContextCompat.getColor(context,
                position == selectedRow ? R.color.ListRowSelected : android.R.color.transparent));

        return convertView;
    }
}
