/*
 * Forwards each trace line unchanged to Android's log at verbose level under tag "trc"; reset and
 * restart do nothing.
 */
package solredor.MobileVoip.trace;

import android.util.Log;

class LogcatTrace implements TraceSink {
	public LogcatTrace() {
	}

	@Override
	public void write(String line) {
		Log.v("trc", line);
	}

    public void reset() {
    }

	@Override
	public void restart() {
	}
}
