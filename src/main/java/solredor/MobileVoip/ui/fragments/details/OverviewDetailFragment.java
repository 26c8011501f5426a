/*
 * Shows a snapshot of the shared state register as a list of named groups, each drawn as a table
 * of key/value rows. When the view is created, it writes the SIM and network operator codes into
 * the "Phone" group while holding the global CLock, then loads the groups so that this data is
 * included. The refresh button reloads the snapshot. The changes button opens
 * EventListDetailFragment in state-change mode through the host's display listener. The host
 * activity is notified when this detail is shown and when it is destroyed.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;
import GarleLin.Overview.StateView;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import solredor.MobileVoip.NonWidgets.NetworkUtils;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.VoipJumper.R;

public class OverviewDetailFragment extends BaseDetailsFragment {
    private ListView groupList;
    private Button refreshButton;
    private Button changesButton;

    public OverviewDetailFragment() {
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.Overview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log2.logInfo("VIEW", "Creating DetailOverview Fragment");

        View view = inflater.inflate(getLayoutIds(), container, false);
        groupList = (ListView) view.findViewById(R.id.ListViewOverviewGroups);
        refreshButton = (Button) view.findViewById(R.id.ButtonOverviewRefresh);
        changesButton = (Button) view.findViewById(R.id.ButtonOverviewChanges);

        // Each click builds a new adapter from a fresh snapshot instead of updating the old one.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadGroups();
            }
        });
        changesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Bundle args = new Bundle();
                    // EventListDetailFragment.onCreate reads this "ListType" value to choose its
                    // state-change adapter.
                    args.putInt("ListType", EventListType.StateChanges.m_iValue);
                    m_onItemSelectedListener.onDisplayDetailFragment(args,
                            OverviewDetailFragment.this,
                            new EventListDetailFragment(),
                            DebugSettingsFragment.class,
                            false);
                } catch (Throwable e) {
                    // Any failure while opening the next fragment, including a listener cleared by
                    // onDetach, is logged rather than thrown from the click handler.
                    Log2.logDebugWithError("MobileVoip","",e);
                }
            }
        });

        // Provide infos about cellular operator
        try {
            // All four writes happen under the lock, and finally releases it even if a getter
            // throws. The Set calls after a failing one are skipped.
            CLock.getInstance().myLock();
            StateRegister.instance.Set("Phone", "CountryCode", getApp().messagesView.getSimMcc());
            StateRegister.instance.Set("Phone", "CountryCodeOperator", getApp().messagesView.getNetworkMcc());
            StateRegister.instance.Set("Phone", "OperatorCode", getApp().messagesView.getSimMnc());
            StateRegister.instance.Set("Phone", "IsoCountry", NetworkUtils.getSimCountryIso2(getApp()));
        } catch (Throwable t) {
            Log2.logDebugException("mv", t);
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Runs after the Phone entries are written, so the first snapshot already contains them.
        loadGroups();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tells the host this detail is visible; onDestroy sends false before the fragment is torn
        // down.
        m_onDetailChangeListener.onDetailChanged(true, this);
    }

    @Override
    public void onDestroy() {
        m_onDetailChangeListener.onDetailChanged(false, this);

        super.onDestroy();
    }

    /**
     * Copies the groups while holding the lock, then builds the adapter after releasing it, so no
     * UI work happens under the lock.
     */
    private void loadGroups() {
        StateView.Group groups[];
        CLock.getInstance().myLock();
        try {
            groups = StateView.instance.GetGroups();
        } finally {
            CLock.getInstance().myUnlock();
        }
        GroupAdapter adapter = new GroupAdapter(this.getActivity(), groups);
        groupList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The host must implement both listener interfaces or attaching fails with
        // ClassCastException; onDetach clears both references.
        if (activity instanceof OnDetailChangeListener) {
            m_onDetailChangeListener = (OnDetailChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement " + this.getClass().getName() + ".OnDetailChangeListener");
        }

        if (activity instanceof OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_onItemSelectedListener = null;
        m_onDetailChangeListener = null;
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_overview;
    }

    /**
     * Positions are plain array indices, and getItemId reuses them as ids.
     */
    public class GroupAdapter extends BaseAdapter {
        private Context context = null;
        private StateView.Group[] groups = null;

        public GroupAdapter(Context argsContext, StateView.Group[] argsGroups) {
            context = argsContext;
            groups = argsGroups;
        }

        @Override
        public int getCount() {
            return groups.length;
        }

        @Override
        public Object getItem(int position) {
            return groups[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // The inflater comes from the adapter's own context, not from the fragment.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.listview_row_overview_group_item, parent, false);
            }

            StateView.Group group = groups[position];
            TextView textView = (TextView) row.findViewById(R.id.textViewOverviewGroupRowGroupName);
            textView.setText(group.name);

            TableLayout table = (TableLayout) row.findViewById(R.id.tableOverviewGroupRow);
            // A recycled row still holds the previous group's table rows. Clearing it first keeps
            // rows from piling up across groups.
            table.removeAllViews();
            // Each pair becomes one table row of three cells: "key:", a single space, and the
            // value.
            for (StateView.KeyValue keyValue : group.keyValues) {
                TableRow tableRow = new TableRow(context);

                TextView keyTextView = new TextView(context);
                keyTextView.setText(keyValue.key + ":");

                TextView spaceTextView = new TextView(context);
                spaceTextView.setText(" ");

                TextView valueTextView = new TextView(context);
                valueTextView.setText(keyValue.value);

                tableRow.addView(keyTextView);
                tableRow.addView(spaceTextView);
                tableRow.addView(valueTextView);

                table.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }

            return row;
        }
    }
}
