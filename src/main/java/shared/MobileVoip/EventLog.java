/*
 * The activity loads the latest EventLog2 records, up to the eventsLimit integer resource, and
 * gives that same list to EventAdapter, so inserting into events changes what the list shows. It
 * subscribes to EventLog2 in onCreate and unsubscribes in onDestroy. Each onEvent is posted
 * through a Handler to the thread that built the activity, where EventAppender inserts the record
 * at index 0 and refreshes the view. After onDestroy the null handler and adapter turn late events
 * into no-ops.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import solredor.VoipJumper.R;

import shared.MobileVoip.EventLog2.EventLogListener;
import shared.MobileVoip.EventLog2.EventRecord;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows recent events, newest first, and prepends live events from EventLog2 for as long as the
 * activity exists.
 */
public class EventLog extends ListActivity implements EventLogListener {
  private EventAdapter adapter;
  private ArrayList<EventRecord> events = new ArrayList<EventRecord>();
  /**
   * A no-argument Handler binds to the looper of the thread constructing the activity, which runs
   * the posted appenders; it is nulled in onDestroy so that no new posts are made.
   */
  Handler handler = new Handler();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EditText et = new EditText(this);
    et.setSelection(et.getText().length());
    events = EventLog2.instance.loadRecent(getResources().getInteger(R.integer.eventsLimit));
    EventLog2.instance.addListener(this);
    adapter = new EventAdapter(this, MobileApplication.appId, events);
    setListAdapter(adapter);
  }
  
  @Override
  public void onStart() {
    super.onStart();
  }
  
  @Override
  public void onStop() {
    super.onStop();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    EventLog2.instance.removeListener(this);
    adapter = null;
    handler = null;
  }
  
  @Override
  public void onEvent(EventRecord event) {
    // The list is changed only inside the posted runnable, never on the caller's thread.
    if (handler != null) {
      handler.post(new EventAppender(event));
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return false;
  }
  
  private class EventAppender implements Runnable {
    private EventRecord event;
    public EventAppender(EventRecord event) {
      this.event = event;
    }
    public void run() {
      // An appender already queued when onDestroy runs sees a null adapter and drops its event.
      if (adapter != null) {
        events.add(0, event);
        adapter.notifyDataSetChanged();
        getListView().invalidate();
      }
    }
  }
  
  public class EventAdapter extends ArrayAdapter {
    private int layoutId;
    private List<EventRecord> events;
    
    private LinearLayout rowLayout;
    private TextView dateView;
    private TextView titleView;
    private TextView detailView;
    
    /**
     * Returns the EventRecord from this adapter's own list through getEvent.
     */
    @Override
    public Object getItem(int position) {
      return EventAdapter.this.getEvent(position);
    }

    @SuppressWarnings("unchecked")
    public EventAdapter(Context context, int layoutId, List<EventRecord> items) {
      super(context, layoutId, items);
      this.layoutId = layoutId;
      this.events = items;
    }
    
    @Override
    public int getCount() {
      return (events == null) ? 0 : events.size();
    }
    
    public EventRecord getEvent(int position) {
      return (events == null) ? null : events.get(position);
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
      // A recycled row is reused, and the layout is inflated only when no row is passed in.
      if (view == null) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(layoutId, parent, false);
      }
      EventRecord event = getEvent(position);
      if (event != null) {
        // The four view ids come from MobileApplication fields, and each must resolve in the
        // inflated layout, since the views are used without null checks.
        dateView = (TextView)view.findViewById(MobileApplication.appType);
        titleView = (TextView)view.findViewById(MobileApplication.appFlavor);
        detailView = (TextView)view.findViewById(MobileApplication.platformId);
        rowLayout = (LinearLayout)view.findViewById(MobileApplication.clientVersion);
        // Black background with white text unless a case below matches; Connectivity and C2DM
        // switch to black text on light backgrounds.
        int bgColor = Color.BLACK;
        int fgColor = Color.WHITE;
        switch (event.type) {
          case Connectivity:
            bgColor = Color.CYAN;
            fgColor = Color.BLACK;
            break;
          case C2DM:
            bgColor = Color.GREEN;
            fgColor = Color.BLACK;
            break;
          case P2P:
            bgColor = Color.DKGRAY;
            break;
          case Application:
            bgColor = Color.RED;
            break;
          case User:
            bgColor = Color.MAGENTA;
            break;
          case VCCB:
            bgColor = Color.BLUE;
        }
        rowLayout.setBackgroundColor(bgColor);
        // Shows the date only, in US medium format, with no time of day.
        dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(event.time));
        dateView.setTextColor(fgColor);
        titleView.setText(event.type.getLabel()); 
        titleView.setTextColor(fgColor);
        detailView.setText(event.info);
        detailView.setTextColor(fgColor);
      }
      return view;
    }
  }  

}
