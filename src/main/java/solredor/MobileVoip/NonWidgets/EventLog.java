/*
 * Keeps an in-memory list of event records, newest first, and refreshes a detail fragment when
 * EventLog2 reports a new event. Each reported event goes through a Handler, so the insert and the
 * fragment refresh run on the thread that created this object; loadEvents replaces the list with
 * recent records from EventLog2.
 */
package solredor.MobileVoip.NonWidgets;

import android.app.ListActivity;
import android.os.Handler;

import solredor.MobileVoip.ui.fragments.details.EventListDetailFragment;

import java.util.ArrayList;

import shared.MobileVoip.EventLog2;
import shared.MobileVoip.EventLog2.EventLogListener;
import shared.MobileVoip.EventLog2.EventRecord;

public class EventLog extends ListActivity implements EventLogListener
{
	private ArrayList<EventRecord> events = new ArrayList<EventRecord>();
	Handler handler = new Handler();
	EventListDetailFragment detailsFragment;
	
	public EventLog(EventListDetailFragment fragment)
	{
		super();
		detailsFragment = fragment;
		// Stays registered until the fragment's view is destroyed, which removes it.
		EventLog2.instance.addListener(this);
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			EventLog2.instance.removeListener(this);
		}
        finally
        {
        	super.finalize();
        }
	}

	@Override
	public void onEvent(EventRecord event)
	{
		if (handler != null)
		{
			// Wrapping the event in an EventPoster defers the list change and refresh to the
			// Handler's thread instead of the reporting thread.
			handler.post(new EventPoster(event));
		}
	}

	private class EventPoster implements Runnable
	{
		private EventRecord event;
	
		public EventPoster(EventRecord event)
		{
			this.event = event;
		}
	
		@Override
		public void run()
		{
			// Inserting at index 0 keeps the newest record first.
			events.add(0, event);
			detailsFragment.refreshEvents();
		}
	}
	
	public ArrayList<EventRecord> loadEvents(int maxEvents)
	{
		// Replaces the list object, so events posted later are inserted into the freshly loaded
		// list.
		events = EventLog2.instance.loadRecent(maxEvents);
		return events;
	}
}
