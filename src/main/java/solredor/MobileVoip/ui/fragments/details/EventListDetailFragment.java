/*
 * Shows one of two read-only logs in a single list: recorded application events or recorded state
 * changes. The list type comes from the "ListType" int in the saved state or the fragment
 * arguments, and onCreateView uses it to pick the adapter. Both adapters share one row layout with
 * time, type and info cells. EventAdapter colours each row by event type. StateChangeAdapter gives
 * every group name its own colour from a five-colour cycle. refreshEvents lets the caller redraw
 * the event list after the underlying records have changed.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.Overview.StateView;

import android.content.Context;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import solredor.MobileVoip.NonWidgets.EventLog;
import solredor.MobileVoip.NonWidgets.StateChangeLog;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.VoipJumper.R;

import shared.MobileVoip.EventLog2;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EventListDetailFragment extends BaseDetailsFragment {
    /**
     * Picks which adapter onCreateView builds; while it is Unknown the ListView gets no adapter
     * and stays empty.
     */
    private EventListType listType;
    private ListView listView = null;

    private StateChangeLog stateChangeLog = null;
    private StateChangeAdapter stateAdapter = null;

    private EventLog eventLog = null;
    private EventAdapter eventAdapter = null;

    /**
     * The list type starts as Unknown; onCreate sets the real value before any view is built.
     */
    public EventListDetailFragment()
    {
        m_eTabFragmentType = TabFragmentType.Call;

        m_eBodyFragmentType = BodyFragmentType.EventList;
        listType = EventListType.Unknown;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state, as on first creation, the arguments bundle supplies "ListType".
        // OverviewDetailFragment puts StateChanges there, for example.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        listType = EventListType.Unknown;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ListType")) {
                int value = savedInstanceState.getInt("ListType");
                // The stored int is used as an index into values(), so it must equal the
                // constant's position, and a value out of range throws
                // ArrayIndexOutOfBoundsException.
                listType = EventListType.values()[value];
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log2.logInfo("FAGMENT", "Creating EventListDetail Fragment");

        View view = inflater.inflate(getLayoutIds(), container, false);


        listView = (ListView) view.findViewById(R.id.ListViewEventRows);
        // Unknown matches no case, so the view is returned with an empty list.
        switch (listType) {
            case StateChanges:
                stateChangeLog = new StateChangeLog();
                // The state-change list is loaded once per view creation and passed the count 200;
                // this class has no refresh path for it.
                stateAdapter = new StateChangeAdapter(this.getActivity(), R.layout.listview_row_events_item, stateChangeLog.loadStateChanges(200));
                listView.setAdapter(stateAdapter);
                break;

            case Events:
                eventLog = new EventLog(this);
                // The adapter keeps the list that loadEvents returned, and refreshEvents only
                // notifies it. New events therefore appear only if they are added to that same
                // list object.
                eventAdapter = new EventAdapter(this.getActivity(), R.layout.listview_row_events_item, eventLog.loadEvents(200));
                listView.setAdapter(eventAdapter);
                break;

        }

        return view;
    }

    /**
     * Does nothing before onCreateView or in state-change mode, because eventAdapter is then null;
     * invalidate forces the ListView to redraw after the data notification.
     */
    public void refreshEvents() {
        if (eventAdapter != null && listView != null) {
            eventAdapter.notifyDataSetChanged();
            listView.invalidate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writing into the arguments bundle means that a fragment re-created from its arguments
        // reads the same list type back in onCreate; without arguments it only logs.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            bundle.putInt("ListType", listType.m_iValue);
        } else {
            Log2.logError("FRAGMENT", "[" + this.getClass().getName() + "] >  onPause() > No bundle available!!");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // onCreateView makes a new EventLog each time; the old one stops taking events here.
        if (eventLog != null) {
            EventLog2.instance.removeListener(eventLog);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the key that onCreate checks first, so a restored fragment keeps its list type.
        outState.putInt("ListType", listType.m_iValue);
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_eventlist;
    }

    /**
     * Binds event records to rows. getCount and getItem read the stored list directly, returning 0
     * and null when the list is null.
     */
    public class EventAdapter extends ArrayAdapter {
        private int rowResource;
        private List<EventLog2.EventRecord> events;

        /**
         * These view fields are reassigned on every getView call, so they only ever refer to the
         * row bound last.
         */
        private TextView whenView;
        private TextView typeView;
        private TextView infoView;
        private LinearLayout rowLayout;

        @Override
        public Object getItem(int position) {
            return getEvent(position);
        }

        public EventAdapter(Context context, int resource, List<EventLog2.EventRecord> eventsArg) {
            super(context, resource, eventsArg);
            rowResource = resource;
            events = eventsArg;
        }

        @Override
        public int getCount() {
            if (events == null) {
                return 0;
            }

            return events.size();
        }

        public EventLog2.EventRecord getEvent(int position) {
            if (events == null) {
                return null;
            }

            return events.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // With an empty list nothing is inflated, and convertView is returned as given.
            if (getCount() > 0) {
                // A recycled row is reused as is and fully rebound below; only a missing row is
                // inflated.
                if (row == null) {
                    LayoutInflater layoutInflater = EventListDetailFragment.this.getLayoutInflater(null);
                    row = layoutInflater.inflate(rowResource, parent, false);
                }

                EventLog2.EventRecord event = getEvent(position);
                if (event != null) {
                    whenView = (TextView) row.findViewById(R.id.event_when);
                    typeView = (TextView) row.findViewById(R.id.event_type);
                    infoView = (TextView) row.findViewById(R.id.event_info);
                    rowLayout = (LinearLayout) row.findViewById(R.id.event_row);

                    // Types not named in the switch keep a black background with white text.
                    int backgroundColor = Color.BLACK;
                    int fontColor = Color.WHITE;
                    switch (event.type) {
                        case C2DM:
                            backgroundColor = Color.GREEN;
                            fontColor = Color.BLACK;
                            break;
                        case User:
                            backgroundColor = Color.MAGENTA;
                            break;
                        case VCCB:
                            backgroundColor = Color.BLUE;
                            break;
                        case Application:
                            backgroundColor = Color.RED;
                            break;
                        case P2P:
                            backgroundColor = Color.DKGRAY;
                            break;
                        case Connectivity:
                            backgroundColor = Color.CYAN;
                            fontColor = Color.BLACK;
                            break;
                    }
                    rowLayout.setBackgroundColor(backgroundColor);

                    try {
                        // The seconds field "s" is not zero-padded, so 7 seconds prints as "7",
                        // not "07". A new formatter with the default locale is built for each row.
                        SimpleDateFormat sdf = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
                        whenView.setText(sdf.format(event.time));
                        whenView.setTextColor(fontColor);

                        typeView.setText(event.type.getLabel());
                        typeView.setTextColor(fontColor);

                        infoView.setText(event.info);
                        infoView.setTextColor(fontColor);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException();
                    }
                }
            }
            return row;
        }
    }

    /**
     * Binds state changes to the same row layout. The background colour depends only on the group
     * name, so all rows of one group share a colour.
     */
    public class StateChangeAdapter extends ArrayAdapter {
        private int rowResource;
        private List<StateView.StateChange> stateChanges;
        /**
         * Cursor for nextColor. Because it starts at DKGRAY, the first group drawn gets BLUE.
         */
        private int backgroundColor = Color.DKGRAY;
        private HashMap<String, Integer> colorByGroup = new HashMap<String, Integer>();

        private TextView whenView;
        private TextView typeView;
        private TextView infoView;
        private LinearLayout rowLayout;

        @Override
        public Object getItem(int position) {
            return getStateChange(position);
        }

        public StateChangeAdapter(Context context, int resource, List<StateView.StateChange> stateChanges) {
            super(context, resource, stateChanges);
            rowResource = resource;
            this.stateChanges = stateChanges;
        }

        @Override
        public int getCount() {
            if (stateChanges == null) {
                return 0;
            }

            return stateChanges.size();
        }

        public StateView.StateChange getStateChange(int position) {
            if (stateChanges == null) {
                return null;
            }

            return stateChanges.get(position);
        }

        /**
         * Advances the cycle DKGRAY, BLUE, RED, MAGENTA, BLACK and back to DKGRAY, then returns
         * the new colour. Six distinct groups get BLUE, RED, MAGENTA, BLACK, DKGRAY and BLUE
         * again, so the sixth repeats the first.
         */
        private int nextColor() {
            switch (backgroundColor) {
                case Color.BLACK:
                    backgroundColor = Color.DKGRAY;
                    break;
                case Color.DKGRAY:
                    backgroundColor = Color.BLUE;
                    break;
                case Color.BLUE:
                    backgroundColor = Color.RED;
                    break;
                case Color.RED:
                    backgroundColor = Color.MAGENTA;
                    break;
                case Color.MAGENTA:
                    backgroundColor = Color.BLACK;
                    break;
            }
            return backgroundColor;
        }

        /**
         * Caches one colour per group name. Colours follow the order in which groups are first
         * drawn, which depends on which rows getView binds first, and a new adapter starts with an
         * empty cache.
         */
        private int colorForGroup(String groupName) {
            if (colorByGroup.containsKey(groupName)) {
                return colorByGroup.get(groupName);
            } else {
                int color = nextColor();
                colorByGroup.put(groupName, color);
                return color;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (getCount() > 0) {
                if (row == null) {
                    LayoutInflater layoutInflater = EventListDetailFragment.this.getLayoutInflater(null);
                    row = layoutInflater.inflate(rowResource, parent, false);
                }

                StateView.StateChange stateChange = getStateChange(position);
                if (stateChange != null) {
                    whenView = (TextView) row.findViewById(R.id.event_when);
                    typeView = (TextView) row.findViewById(R.id.event_type);
                    infoView = (TextView) row.findViewById(R.id.event_info);
                    rowLayout = (LinearLayout) row.findViewById(R.id.event_row);

                    // This local variable shadows the field, so drawing a row never moves the
                    // colour cycle except through colorForGroup.
                    int backgroundColor = this.colorForGroup(stateChange.groupName);
                    int fontColor = Color.WHITE;
                    rowLayout.setBackgroundColor(backgroundColor);

                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
                        whenView.setText(sdf.format(stateChange.pointOfTime));
                        whenView.setTextColor(fontColor);

                        typeView.setText(stateChange.groupName);
                        typeView.setTextColor(fontColor);

                        // Formats the info cell as "key=value" with Locale.US, so the output does
                        // not depend on the device locale.
                        infoView.setText(String.format(Locale.US, "%s=%s", stateChange.key, stateChange.value));
                        infoView.setTextColor(fontColor);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException();
                    }
                }
            }
            return row;
        }
    }

}
