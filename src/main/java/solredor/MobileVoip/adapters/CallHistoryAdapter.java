/*
 * Backs a history list in one of two modes fixed at construction. The entry constructor leaves the
 * call list null and the call constructor leaves the entry list null, and each method picks its
 * mode by testing the entry list. Rows are inflated from the given layout and recycled, so getView
 * sets every field it owns on each call.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solredor.MobileVoip.account.CallLogModel;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipJumper.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import shared.MobileVoip.CallLogStore;

/**
 * Call history rows. The history tab lists grouped rows (one per run of calls with a number: name,
 * number, count, newest date and type); the contact details list one row per call (date, type and
 * duration). The owner and the flag of the constructors are not used.
 */
public class CallHistoryAdapter extends BaseAdapter {

    private final Context context;
    private final int resource;
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Each constructor fills one of these two lists and sets the other to null.
     */
    private final ArrayList<CallLogModel.CallLogEntry> groupedCalls;
    private final ArrayList<CallLogStore.Call> calls;

    public CallHistoryAdapter(Context context, int resource, ArrayList<CallLogModel.CallLogEntry> entries, BaseFragment owner) {
        this.context = context;
        this.resource = resource;
        this.groupedCalls = entries;
        this.calls = null;
    }

    public CallHistoryAdapter(Context context, int resource, ArrayList<CallLogStore.Call> calls, boolean details) {
        this.context = context;
        this.resource = resource;
        this.groupedCalls = null;
        this.calls = calls;
    }

    @Override
    public int getCount() {
        return groupedCalls != null ? groupedCalls.size() : calls.size();
    }

    @Override
    public Object getItem(int position) {
        return groupedCalls != null ? groupedCalls.get(position) : calls.get(position);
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

        // Both row layouts need the date and type views; only the grouped layout needs name and
        // number, and only the per-call layout needs duration.
        TextView dateView = (TextView) convertView.findViewById(R.id.history_call_row_date);
        TextView typeView = (TextView) convertView.findViewById(R.id.history_call_row_type);

        if (groupedCalls != null) {
            CallLogModel.CallLogEntry entry = groupedCalls.get(position);

            // A null or empty contact name falls back to the number, and a group of several calls
            // shows its count: "Ann" with 3 calls reads "Ann (3)", while a single call reads just
            // "Ann".
            String name = (entry.contactName != null && !entry.contactName.isEmpty()) ? entry.contactName : entry.contactNumber;
            if (entry.count > 1) {
                name = name + " (" + entry.count + ")";
            }

            ((TextView) convertView.findViewById(R.id.history_call_row_name)).setText(name);
            ((TextView) convertView.findViewById(R.id.history_call_row_number)).setText(entry.contactNumber);
            dateView.setText(formatDate(entry.endDate));
            typeView.setText(callTypeText(entry.callType));
        } else {
            // Duration is shown as minutes and two-digit seconds, with no hours: 125 gives 2:05
            // and 3725 gives 62:05. Locale.US keeps the digits ASCII.
            CallLogStore.Call call = calls.get(position);

            dateView.setText(formatDate(call.date));
            typeView.setText(callTypeText(call.callType));
            ((TextView) convertView.findViewById(R.id.history_call_row_duration)).setText(
                    String.format(Locale.US, "%d:%02d", call.duration / 60, call.duration % 60));
        }

        return convertView;
    }

    private String formatDate(Date date) {
        // Dates use the default locale's short date and time; a missing date leaves the field
        // empty.
        return date != null ? dateFormat.format(date) : "";
    }

    /**
     * CallLog.Calls types: 1 incoming, 2 outgoing, 3 missed.
     */
    private String callTypeText(int callType) {
        switch (callType) {
            case 1:
                return context.getString(R.string.history_call_incoming);
            case 2:
                return context.getString(R.string.history_call_outgoing);
            case 3:
                return context.getString(R.string.history_call_missed);
            // Any type the switch does not list shows no text.
            default:
                return "";
        }
    }
}
