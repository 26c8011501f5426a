/*
 * Writes trace lines to a text file on a dedicated worker thread. write only queues the line under
 * the object's monitor and wakes the worker; the worker opens the file in append mode, drains the
 * queue, and sleeps when the queue is empty. stop clears running and wakes the worker, which then
 * flushes and closes the stream. If the file cannot be opened, the worker logs the failure and
 * exits, and queued lines are never written.
 */
package solredor.MobileVoip.trace;

import GarleLin.CLock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import shared.MobileVoip.MobileApplication;

class FileTrace implements TraceSink, Runnable {
	private static final byte[] newline = new byte[] { '\r', '\n' };
	private String currentFile = "";
	private Thread worker;
	/**
	 * Trace files go under the app's external files directory, in VoipClientApi/Trace/.
	 */
	private final String traceDir = MobileApplication.instance.getBaseContext().
			getExternalFilesDir(null) + File.separator + "VoipClientApi" +
			File.separator + "Trace" + File.separator;

	/**
	 * Shared between write() callers and the worker; 1000 is only the initial capacity, not a
	 * bound.
	 */
	private final ArrayList<String> pendingLines = new ArrayList<String>(1000);

	private boolean running = false;

	public FileTrace() {
	}

	public void start() {
		worker = new Thread(this);
		worker.setName("FileTrace");

		running = true;

		worker.start();
	}

	public synchronized void stop() {
		running = false;
		this.notify();
	}

	@Override
	public synchronized void write(String line) {
		pendingLines.add(line);
		this.notify();
	}

	public String buildFileName() {
		new GregorianCalendar();
		// The name is always filetrace.txt inside traceDir, so every run appends to the same file.
		return String.format(Locale.US, "%sfiletrace.txt", traceDir);
	}

	@Override
	public void run() {
		FileOutputStream traceStream = null;
		if (running) {
			try
			{
				currentFile = buildFileName();

				CLock lock = CLock.getInstance();
				lock.myLock();
				TraceScope.begin();
				try {
					TraceScope.logFormat("Creating directories for file: %s", currentFile);
				}
				finally {
					TraceScope.end();
					lock.myUnlock();
				}

				new File(traceDir).mkdirs();

				Log2.logTrace("TRACE", "["+getClass().getName()+"] *** run() -> fileName: "+currentFile);

				// Opening with append set keeps earlier traces in the file.
				traceStream = new FileOutputStream(currentFile, true);
			}
			catch (FileNotFoundException e)
			{
				CLock lock = CLock.getInstance();
				lock.myLock();
				TraceScope.begin();
				try {
					TraceScope.logFormat("Could not create directories: %s", e.getMessage());
				}
				finally {
					TraceScope.end();
					lock.myUnlock();
				}
			}
		}

		int count = 0;
		if (null != traceStream) {
			while (running) {
				try {
					while (true) {
						String strToLog;
						// Each line is taken under the monitor but written outside it, so write()
						// callers never wait on disk I/O.
						synchronized (this) {
							if (pendingLines.isEmpty())
								break;
							strToLog = pendingLines.remove(0);
						}
						// Flushes happen after the 1st, 101st and 201st lines written, and so on.
						// Once running is false, lines taken from the queue are dropped.
						if (running && strToLog != null) {
							traceStream.write(strToLog.getBytes("UTF-8"));
							traceStream.write(newline);

							// flush decision uses the count before this line
							if (count++ % 100 == 0)
								traceStream.flush();
						}
						else {
							toString();
						}
					}

					synchronized (this) {
						// Rechecking emptiness under the same monitor that write() uses means a
						// line added after the drain is not missed by the wait.
						if (running && pendingLines.isEmpty())
							this.wait();
					}
				}
				catch (Exception e) {
					// An exception ends only this pass; the outer loop goes on while running is
					// true.
					e.printStackTrace();
				}
			}

			try {
				traceStream.flush();
				traceStream.close();
			}
			catch (IOException e) {
				TraceScope.log("[FileTraceObserver] Error occured when calling functions traceStream.flush or traceStream.close");
				TraceScope.log("[FileTraceObserver] " + e.toString());
			}
		}
		else {
			TraceScope.log("[FileTraceObserver] Could not start stream");
		}
	}

	@Override
	public void restart() {
	}
}
