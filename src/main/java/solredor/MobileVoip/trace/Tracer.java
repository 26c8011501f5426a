/*
 * Routes trace lines to a Vector of sinks, starting with one LogcatTrace added by the constructor.
 * logLine stamps each line with the time, thread id and current indentation, then writes it to
 * every sink; pushIndent and popIndent change that indentation and track the thread that opened
 * the block. reset rereads the LogCat, network and file switches from configuration storage and
 * replaces or removes the matching sink. enable turns tracing on and restarts every sink, which
 * lets a SocketTrace added earlier begin connecting.
 */
package solredor.MobileVoip.trace;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;

import shared.MobileVoip.MobileApplication;

/**
 * Central handling of all sorts of trace settings.
 * Encapsulates Logcat tracing, socket tracing (to a trace server) and
 * file tracing, and handles indenting of blocks for nice displays.
 */
public final class Tracer {
	private static final Tracer instance = new Tracer();

	public static final Tracer getInstance() {
		return instance;
	}

	private final Vector<TraceSink> sinks;
	private int indent = 0;
	private String indentText = "";
	/**
	 * Read by SocketTrace.reconnectIfEnabled; a socket sink added while this is false does not
	 * connect until enable() runs.
	 */
	private boolean enabled = false;
	/**
	 * Id of the thread that owns the current indent block, or -1 when no block is open; popIndent
	 * resets it once the indent returns to 0.
	 */
	private long owningThread = -1;
	/**
	 * Path of the trace file chosen by the latest startFileTrace call.
	 */
	private String lastFile = "";

	private Tracer() {
		sinks = new Vector<TraceSink>();
		sinks.add(new LogcatTrace());
	}

	boolean isEnabled() {
		return enabled;
	}

	public final void enable() {
		enabled = true;
		for (int i = 0; i < sinks.size(); i++) {
			sinks.elementAt(i).restart();
		}
	}

	public final void pushIndent(int indent) {
		Thread thread = Thread.currentThread();

		// A push from a thread other than the block's owner is logged as a warning but still
		// changes the shared indent.
		if((owningThread != -1) && (owningThread != thread.getId())) {
			// log error message
			logLine("=================================");
			logLine("==PUSH INDENT FROM WRONG THREAD==");
			logLine("=================================");
		}
		else {
			owningThread = thread.getId();
		}

		this.indent += indent;

		// Capacity equals the new indent, and the loop appends one space per unit of capacity, so
		// an indent of 4 yields four spaces and 0 yields an empty prefix.
		StringBuilder builder = new StringBuilder(this.indent);

		int i = 0;
		while(i < builder.capacity()) {
			builder.append(" ");
			i += 1;
		}

		this.indentText = builder.toString();

		System.gc();
	}

	public final void popIndent(int indent) {
		this.indent -= indent;
		int unclampedIndent = this.indent;

		// The stored indent is clamped at 0, while the unclamped value is kept for the warning
		// below.
		this.indent = (this.indent < 0) ? 0 : this.indent;

		StringBuilder builder = new StringBuilder(this.indent);

		int i = 0;
		while(i < builder.capacity()) {
			builder.append(" ");
			i += 1;
		}

		this.indentText = builder.toString();

		// Closing the outermost block writes a blank, prefix-only line and frees the block for any
		// thread.
		if((this.indent == 0)) {
			logLine("");
			owningThread = -1;
		}
		// Warns when this pop goes below zero. With indent 2 and a pop of 5, unclamped is -3, the
		// indent is clamped to 0, and -3 + 5 = 2 passes the check.
		if(unclampedIndent < 0) {
			if((indent + unclampedIndent) >= 0)
			{
				logLine("======================");
				logLine("==NEGATIVE INDENTING==");
				logLine("======================");
			}
		}

		System.gc();
	}

	public final void logFormat(String format, Object... args) {
		if(sinks.size() > 0) {
			// Locale.US keeps number formatting, such as the decimal point in %.1f, the same on
			// every device.
			logLine(String.format(Locale.US, format, args));
		}
	};

    public final void logLine(String line) {
        if(sinks.size() > 0) {
			Calendar sysCal = new GregorianCalendar();
			// Calendar months are 0-based, hence the +1; the thread id is zero-padded to five
			// digits, so thread 42 prints as [00042], followed by the indent text.
			String prefix = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d.%03d [%05d] %s",
					sysCal.get(Calendar.YEAR),
					sysCal.get(Calendar.MONTH) + 1,
					sysCal.get(Calendar.DAY_OF_MONTH),
					sysCal.get(Calendar.HOUR_OF_DAY),
					sysCal.get(Calendar.MINUTE),
					sysCal.get(Calendar.SECOND),
					sysCal.get(Calendar.MILLISECOND),
					Thread.currentThread().getId(),
					indentText);

			// Scanner reports no lines for an empty string, so this branch is what lets an empty
			// line still reach the sinks as a bare prefix.
			if (line.length() == 0)
			{
				for (int i = 0; i < sinks.size(); i++) {
					TraceSink sink = sinks.elementAt(i);
					sink.write(prefix);
				}
			}
			else
			{
				// Splits multi-line text so that each line gets its own prefix: "a\nb" produces
				// two writes per sink.
				Scanner sc = new Scanner(line);
				while (sc.hasNextLine())
				{
					String line2 = String.format(Locale.US, "%s%s",
							prefix, sc.nextLine());
					for (int i = 0; i < sinks.size(); i++) {
						TraceSink sink = sinks.elementAt(i);
						sink.write(line2);
					}
				}
				sc.close();
			}
        }
    }

    /**
     * Each refresh removes an existing sink of its kind before it adds one, so it replaces that
     * sink rather than stacking a second.
     */
    public void reset() {
        TraceScope.begin();
        try {
            refreshLogCat();
            refreshNetwork();
            refreshFile();
        }
        finally {
            TraceScope.end();
        }
    }

    public void refreshLogCat() {
        TraceScope.begin();
        try {
            // LogCat tracing defaults to on; when on, the existing LogcatTrace is removed and a
            // new one is appended.
            if (MobileApplication.instance.configStorage.getBoolean("LogCatTraces_enabled", true))
            {
                stopLogCat();
                startLogCat();
            }
            else
            {
                stopLogCat();
            }
        }
        finally {
            TraceScope.end();
        }
    }

    public void refreshNetwork() {
        TraceScope.begin();
        try {
            if (MobileApplication.instance.configStorage.getBoolean("NetworkTraces_enabled", false))
            {
                String ip = MobileApplication.instance.configStorage.getString("NetworkTraces_IP", null);
                int port = MobileApplication.instance.configStorage.getInt("NetworkTraces_port", 7600);

                // A missing IP or a port outside 1 to 65535 leaves any current socket sink in
                // place rather than stopping it; the port defaults to 7600.
                if (ip != null && port > 0 && port <= 65535) {
                    stopNetwork();
                    startNetwork(ip, port);
                }
            }
            else
            {
                stopNetwork();
            }
        }
        finally {
            TraceScope.end();
        }
    }

    public void refreshFile() {
        TraceScope.begin();
        try {
            if (MobileApplication.instance.configStorage.getBoolean("FileTraces_enabled", false)) {
                stopFileTrace();
                startFileTrace();
            }
            else {
                stopFileTrace();
            }
        }
        finally {
            TraceScope.end();
        }
    }

    private final void startNetwork(String ip, int port) {
        TraceScope.begin();
        try {
            SocketTrace socket = new SocketTrace(ip, port);
            sinks.add(socket);
            // Connects now only if tracing is already enabled; otherwise enable() starts the
            // connection through restart().
            socket.reconnectIfEnabled();
        }
        finally {
            TraceScope.end();
        }
    }

    private final void stopNetwork() {
        TraceScope.begin();
        try {
            SocketTrace socket = null;
            // Only the first SocketTrace found is stopped and removed; stopLogCat and
            // stopFileTrace search the same way.
            for (int i = 0; i < sinks.size(); i++) {
                if(sinks.elementAt(i) instanceof SocketTrace) {
                    socket = (SocketTrace)sinks.elementAt(i);
                    break;
                }
            }
            if(socket != null) {
                socket.stop();
                sinks.remove(socket);
            }
        }
        finally {
            TraceScope.end();
        }
    }

    private final void startLogCat() {
        TraceScope.begin();
        try {
            sinks.add(new LogcatTrace());
        }
        finally {
            TraceScope.end();
        }
    }

    private final void stopLogCat() {
        TraceScope.begin();
        try {
		    LogcatTrace logcat = null;
            for (int i = 0; i < sinks.size(); i++) {
                if(sinks.elementAt(i) instanceof LogcatTrace) {
                    logcat = (LogcatTrace)sinks.elementAt(i);
                    break;
                }
            }
		    if(logcat != null) {
                logcat.reset();
                sinks.remove(logcat);
            }
        }
        finally {
            TraceScope.end();
        }
    }

    private final void startFileTrace() {
		Log2.logTrace("TRACE", "["+getClass().getName()+"] *** StartFileTrace() ***");

        TraceScope.begin();
        try {
            FileTrace filetrace = new FileTrace();
            // buildFileName returns a fixed name, so lastFile is known before the worker thread
            // opens the file.
            lastFile = filetrace.buildFileName();

            // The sink is added before start, so lines written in the meantime queue inside it
            // until the worker opens the file.
            sinks.add(filetrace);
            filetrace.start();
        }
        finally {
            TraceScope.end();
        }
    }

    private final void stopFileTrace() {
        TraceScope.begin();
        try {
            FileTrace fileTrace = null;

            for (int i = 0; i < sinks.size(); i++) {
                if(sinks.elementAt(i) instanceof FileTrace) {
                    fileTrace = (FileTrace)sinks.elementAt(i);
                    break;
                }
            }
            if(fileTrace != null) {
                // stop() wakes the worker, which then flushes and closes the file on its own
                // thread; removing the sink here does not wait for that.
                fileTrace.stop();
                sinks.remove(fileTrace);
            }
        }
        finally {
            TraceScope.end();
        }
    }
}
