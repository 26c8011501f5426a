package solredor.MobileVoip.trace;

/**
 * Hooks around traced blocks; all of them are currently no-ops.
 */
public class TraceScope
{
	public static final void begin() {
	}

	public static final void flush() {
	}

	public static final void end() {
	}

	public static final void log(String str) {
	}

	/**
	 * src takes the first argument, so a call that passes the format string first binds it to src.
	 */
	public static final void logFormat(Object src, String format, Object... args) {
	}
}
