package solredor.MobileVoip.NonWidgets;

import android.app.ListActivity;
import android.os.Handler;

import solredor.MobileVoip.ui.fragments.details.EventLogFragment;

import java.util.ArrayList;

import shared.MobileVoip.eventlog.EventLogListener;
import shared.MobileVoip.eventlog.EventLogManager;
import shared.MobileVoip.eventlog.EventRecord;

public class EventLog extends ListActivity implements EventLogListener
{
	private ArrayList<EventRecord> events = new ArrayList<EventRecord>();
	Handler handler = new Handler();
	EventLogFragment detailsFragment;
	
	public EventLog(EventLogFragment fragment)
	{
		super();
		detailsFragment = fragment;
		// Stays registered for the life of this object; removal happens only in finalize.
		EventLogManager.addListener(this);
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			EventLogManager.removeListener(this);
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
			// The Handler was created with this object, so list changes and refreshes run on that
			// thread's looper.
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
			// Newest events go first.
			events.add(0, event);
			detailsFragment.refreshEvents();
		}
	}
	
	public ArrayList<EventRecord> loadEvents(int maxEvents)
	{
		// Replaces the list; events posted afterwards are prepended to the new one.
		events = EventLogManager.loadRecent(maxEvents);
		return events;
	}
}
