package shared.MobileVoip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import solredor.MobileVoip.trace.Log2;

/**
 * The device call log (CallLog.Calls): the app's own calls are added to it, and the history views
 * read it back. Reads and deletes run on a worker thread between init() and release(), and their
 * results go to the listener from that thread.
 */
public class CallLogStore {

	public static final CallLogStore instance = new CallLogStore();

	public interface Listener {
		void onCallLogResolved(ResolveRequest req, Call[] calls);

		void onCallLogDeleted(DeleteRequest req, int recordsDeleted);
	}

	public static class ResolveRequest {
		public final int maxEntries;

		ResolveRequest(int maxEntries) {
			this.maxEntries = maxEntries;
		}
	}

	public static class DeleteRequest {
		public final String number;
		public final Date from;
		public final Date to;

		DeleteRequest(String number, Date from, Date to) {
			this.number = number;
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * One row of the call log. Calls sort newest first.
	 */
	public static class Call implements Comparable<Call> {
		public long callId;
		public String number;
		public String name;
		public Date date;
		/** CallLog.Calls.TYPE: 1 incoming, 2 outgoing, 3 missed. */
		public int callType;
		/** In seconds, as the call log keeps it. */
		public long duration;

		@Override
		public int compareTo(Call other) {
			return other.date.compareTo(date);
		}
	}

	private static final String[] PROJECTION = new String[] {
			CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
			CallLog.Calls.TYPE, CallLog.Calls.DURATION };

	private Context context;
	private ExecutorService worker;

	public synchronized void init(Context context) {
		this.context = context;
		if (worker == null) {
			worker = Executors.newSingleThreadExecutor();
		}
	}

	public synchronized void release() {
		if (worker != null) {
			worker.shutdown();
			worker = null;
		}
	}

	/** Runs the job on the worker. A released store takes no more jobs: the app is stopping. */
	private void post(Runnable job) {
		if (worker != null) {
			worker.execute(job);
		}
	}

	/**
	 * Adds a call. The device call log has no column for the account or the charge, so only the
	 * number, name, date, type and duration (rounded down to seconds) are kept.
	 */
	public void insert(Date date, int type, String account, String number, String name, Long chargeMicroAmount, Long durationMs) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.DATE, date.getTime());
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DURATION, (durationMs == null) ? 0L : durationMs / 1000);
		values.put(CallLog.Calls.NEW, (type == CallLog.Calls.MISSED_TYPE) ? 1 : 0);
		try {
			context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		} catch (SecurityException e) {
			Log2.logDebugWithError("CALLLOG", "insert - WRITE_CALL_LOG not granted", e);
		}
	}

	/**
	 * Reads the newest maxEntries calls; the listener gets them newest first, or null when the log
	 * cannot be read.
	 */
	public synchronized ResolveRequest resolve(final Listener listener, final int maxEntries) {
		final ResolveRequest req = new ResolveRequest(maxEntries);
		post(new Runnable() {
			@Override
			public void run() {
				listener.onCallLogResolved(req, query(maxEntries));
			}
		});
		return req;
	}

	/**
	 * Deletes the calls with this number made between from and to (both included).
	 */
	public synchronized DeleteRequest delete(final Listener listener, final String number, final Date from, final Date to) {
		final DeleteRequest req = new DeleteRequest(number, from, to);
		post(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				try {
					count = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
							CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.DATE + " <= ?",
							new String[] { number, Long.toString(from.getTime()), Long.toString(to.getTime()) });
				} catch (SecurityException e) {
					Log2.logDebugWithError("CALLLOG", "delete - WRITE_CALL_LOG not granted", e);
				}
				listener.onCallLogDeleted(req, count);
			}
		});
		return req;
	}

	private Call[] query(int maxEntries) {
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION, null, null,
					CallLog.Calls.DATE + " DESC");
		} catch (SecurityException e) {
			Log2.logDebugWithError("CALLLOG", "resolve - READ_CALL_LOG not granted", e);
			return null;
		}
		if (cursor == null) {
			return null;
		}
		ArrayList<Call> calls = new ArrayList<Call>();
		try {
			while (calls.size() < maxEntries && cursor.moveToNext()) {
				Call call = new Call();
				call.callId = cursor.getLong(0);
				call.number = (cursor.getString(1) == null) ? "" : cursor.getString(1);
				call.name = cursor.getString(2);
				call.date = new Date(cursor.getLong(3));
				call.callType = cursor.getInt(4);
				call.duration = cursor.getLong(5);
				calls.add(call);
			}
		} finally {
			cursor.close();
		}
		return calls.toArray(new Call[calls.size()]);
	}
}
