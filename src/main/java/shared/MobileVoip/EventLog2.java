/*
 * Records application events in a SQLite table through a single background writer thread. log and
 * post put records on a blocking queue, but only after init has started the worker. The writer
 * thread takes each record, traces it, passes it to a copy of the listener list, inserts it, and
 * regularly trims the oldest rows. stop queues a marker that ends the thread once earlier records
 * are written. loadRecent reads the newest rows directly on the caller's thread.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.trace.TraceScope;

public class EventLog2 {
	
	/**
	 * The code is what gets stored in the type column. fromCode maps any code it does not list,
	 * including 404, to Unspecified.
	 */
	public enum EventType {
		Application(0),
		Connectivity(1),
		Phone(2),
		User(3),
		Creation(4),
		VoipOut(5),
		P2P(6),
		C2DM(7),
		VCCB(8),
		Unspecified(404);
		// Accessors
		private final int code;		
		EventType(int code) {
			this.code = code;
		}		
		public int getCode() {
			return code;
		}
		public static EventType fromCode(int code) {
			switch(code) {
			case 0:
				return EventType.Application;
			case 1:
				return EventType.Connectivity;
			case 2:
				return EventType.Phone;
			case 3:
				return EventType.User;
			case 4:
				return EventType.Creation;
			case 5:
				return EventType.VoipOut;
			case 6:
				return EventType.P2P;
			case 7:
				return EventType.C2DM;
			case 8:
				return EventType.VCCB;
			default: 
				return EventType.Unspecified;
			}
		}
		public String getLabel() {
			switch(code) {
			case 0:
				return "APP";
			case 1:
				return "CON";
			case 2:
				return "PHN";
			case 3:
				return "USR";
			case 4:
				return "CRT";
			case 5:
				return "VOP";
			case 6:
				return "P2P";
			case 7:
				return "C2D";
			case 8:
				return "VCB";
			default: 
				return "???";
			}
		}
	}

	/**
	 * An inner class, so creating one needs an EventLog2 instance, as log does. id stays -1 until
	 * the record is read back from the database.
	 */
	public class EventRecord {
		public EventRecord(EventType type, String info) {
			setFields(-1, new Date(), type, info);
		}
		public EventRecord(int id, Date time, int code, String info) {
			setFields(id, time, EventType.fromCode(code), info);
		}
		public EventRecord(Date time, int code, String info) {
			setFields(-1, time, EventType.fromCode(code), info);
		}
		@SuppressWarnings("unused")
		private void setFields(int id, Date time, EventType type, String info) {
			this.id = id;
			this.time = time;
			this.type = type;
			this.info = info;
		}
		public int id;
		public Date time;
		public EventType type;
		public String info;
	}
	
	private class EventWriter implements Runnable {
		
		private LinkedBlockingQueue<EventRecord> queue;
		public final EventRecord STOP_MARKER;
		private boolean running;
		
		public EventWriter() {
			queue = new LinkedBlockingQueue<EventRecord>();
			running = true;
			// run compares records to this object by identity, so only this exact object stops the
			// loop. Its code 0 resolves to Application.
			STOP_MARKER = new EventRecord(null, 0, null); 
		}
		
		/**
		 * Null records, and records that arrive after the thread has ended, are dropped.
		 */
		public void enqueue(EventRecord r) {
			if (r != null && running) {
				queue.add(r);
			}
		}
		
		/**
		 * The queue is first in, first out, so records queued before the marker are still written.
		 */
		public void requestStop() {
			queue.add(STOP_MARKER);
		}
		
		@Override
		public void run() {
			SQLiteDatabase db = null;
			try {
				db = openDatabase();
				running = true;
				int i = 0;
				while(running) {
					// Blocks until a record is available, so the thread idles while nothing is
					// logged.
					EventRecord r = queue.take();
					if (r == STOP_MARKER) {
						running = false;
					} else {
						CLock.getInstance().myLock();
						try {
							TraceScope.logFormat(this, "run - %s, %s, %s", 
									DateFormat.getDateInstance(
											DateFormat.MEDIUM, 
											Locale.US).format(r.time), 
											r.type, 
											r.info);
						} finally { CLock.getInstance().myUnlock(); }

						// Listeners run on the writer thread and see a copy of the list, so adding
						// or removing a listener during a callback does not disturb the loop. A
						// listener that throws ends the thread through the catch below.
						EventLogListener[] ls = snapshotListeners();
						for (EventLogListener l : ls) {
							l.onEvent(r);
						}

						ContentValues vals = new ContentValues();
						vals.put("whn", r.time.getTime());
						vals.put("type", r.type.getCode());
						vals.put("info", r.info);
						long lastId = db.insert("events", null, vals);
						
						i++;
						// Trimming runs on every 51st insert. For example, a lastId of 500 deletes
						// rowids below 400, which keeps at most the 101 newest rows. rowid matches
						// id because id is the INTEGER PRIMARY KEY.
						if(i > 50) {
							// Keep only the most recent entries
							long maxId = lastId - 100;
							int nb = db.delete("events", "rowid < " + Long.toString(maxId), null);
							CLock.getInstance().myLock();
							try {
								TraceScope.logFormat(this, "run - deleting %d logs old than %d", nb, maxId);
							} finally { CLock.getInstance().myUnlock(); }
							i = 0;
						}
					}
				}
			} catch (Throwable error) {
				// Any error ends the thread. Because running becomes false, later enqueue calls
				// drop their records even though worker stays set.
				Log2.logDebugWithError("MobileVoip", "", error);
				running = false;
			} finally {
				if (db != null)
					db.close();
			}
		}
	}
	
	public static final EventLog2 instance = new EventLog2();
	
	private Context context;
	private EventWriter writer;
	private Thread worker;
	private final String dbName = "scydoDbs";
	private final String tableName = "events";
	private final ArrayList<EventLogListener> listeners = new ArrayList<EventLogListener>();

	/**
	 * The writer built here is never started. post ignores records until init creates the thread.
	 */
	public EventLog2() {
		writer = new EventWriter();
		worker = null;
	}
	
	public interface EventLogListener {
		public void onEvent(EventRecord r);
	}
	
	/**
	 * Only a call made while no worker exists stores the context, creates the table and starts a
	 * thread. A failure to create the table is logged, and the thread is started anyway.
	 */
	public void init(Context context) {
		if (worker == null) {
			this.context = context;
			SQLiteDatabase db = null;
			try {
				db = openDatabase();
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (id INTEGER PRIMARY KEY AUTOINCREMENT, whn TIMESTAMP, type INTEGER, info VARCHAR );");
			} catch (Throwable error) {
				Log2.logDebugWithError("MobileVoip", "", error);
			} finally {
				try {
					if (db != null)
						db.close();
				} catch (Throwable error) {
					Log2.logDebugWithError("MobileVoip", "", error);
				}
			}
			// A fresh writer is needed because a writer that has stopped has running false and
			// ignores new records.
			writer = new EventWriter();
			worker = new Thread(writer);
			worker.start();
		}
	}
	
	public void stop() {
		writer.requestStop();
		// Clearing worker makes post drop new records at once, while the thread writes whatever is
		// already queued.
		worker = null;
	}
	
	public static void log(EventType type, String info) {
			Log2.logInfo("EVENTDBS", "[EventDbs::Add] info: " + info);
			instance.post(instance.new EventRecord(type, info));
	}
	
	public void post(EventRecord r) {
		if (worker != null) {
			writer.enqueue(r);
		}
	}
	
	/**
	 * Needs the context stored by init. Each caller opens its own handle and closes it itself.
	 */
	private SQLiteDatabase openDatabase() {
		return context.openOrCreateDatabase(dbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
	}
	
	public void addListener(EventLogListener l) {
		synchronized(listeners) {
			listeners.add(l);
		}
	}
	
	public void removeListener(EventLogListener l) {
		synchronized(listeners) {
			listeners.remove(l);
		}
	}
	
	private EventLogListener[] snapshotListeners() {
		EventLogListener[] ls = null;
		synchronized(listeners) {
			ls = new EventLogListener[listeners.size()];
			listeners.toArray(ls);
		}
		return ls;
	}
	
	public ArrayList<EventRecord> loadRecent(int n) {
		ArrayList<EventRecord> result = new ArrayList<EventRecord>();
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			// The ORDER BY and LIMIT clause is appended to the table argument because it goes into
			// the FROM clause. For example, n = 20 returns the 20 newest rows, highest id first.
			Cursor c = db.query(tableName + " ORDER BY id desc LIMIT " + Integer.toString(n) + ";", null, null, null, null, null, null);
			int id = c.getColumnIndex("id");
			int time = c.getColumnIndex("whn");
			int type = c.getColumnIndex("type");
			int info = c.getColumnIndex("info");
			if (c != null && c.moveToFirst()) {
				do {
					int dbId = c.getInt(id);
					long epoch = c.getLong(time);
					int code = c.getInt(type);
					String text = c.getString(info);
					result.add(new EventRecord(dbId, new Date(epoch), code, text));
				} while (c.moveToNext());
			}
			c.close();
			return result;
		} catch (Throwable error) {
			Log2.logDebugWithError("MobileVoip", "", error);
			// A database error returns null, while an empty table returns an empty list.
			return null;
		} finally {
			if (db != null)
				db.close();
		}
	}
	
}
