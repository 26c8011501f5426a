/*
 * Adapts a list of contact entries to rows of the given layout, showing each contact's name and
 * the first of its numbers. The filter type is kept only so the owner can ask which filter this
 * adapter was built for; it does not affect which rows appear.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solredor.MobileVoip.account.CallLogModel;
import solredor.VoipJumper.R;

import java.util.List;

import shared.contacts.ContactEntry;

/**
 * Rows of the contacts list for one filter: the contact's name and first number. The last
 * constructor argument is not used.
 */
public class ContactsAdapter extends BaseAdapter {

    private final CallLogModel.FilterType filterType;
    private final Context context;
    private final int resource;
    private final List<ContactEntry> contacts;

    public ContactsAdapter(CallLogModel.FilterType filterType, Context context, int resource, List<ContactEntry> contacts, boolean flag) {
        this.filterType = filterType;
        this.context = context;
        this.resource = resource;
        this.contacts = contacts;
    }

    public CallLogModel.FilterType getFilterType() {
        return filterType;
    }

    @Override
    public int getCount() {
        // The caller's list is held, not copied, so changes to it show once the list view redraws.
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled row views are reused as they are; both text fields are set on every call so
        // that no old values remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        ContactEntry contact = contacts.get(position);
        // A contact without numbers shows an empty number field instead of failing on index 0.
        ContactEntry.ContactNumber[] numbers = contact.getNumbers();

        ((TextView) convertView.findViewById(R.id.contacts_row_name)).setText(contact.getName());
        ((TextView) convertView.findViewById(R.id.contacts_row_number)).setText(numbers.length > 0 ? numbers[0].number : "");

        return convertView;
    }
}
