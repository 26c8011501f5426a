/*
 * Logging entry points grouped by level (trace, debug, info, warning, error, fatal), with plain,
 * with-error and exception variants. Every method ignores its arguments and returns 0, and
 * describe returns null.
 */
package solredor.MobileVoip.trace;

public class Log2 {
	public static int logTrace(String tag, String msg) {return 0;}

	public static int logTraceWithError(String tag, String msg, Throwable throwable) {return 0;}
	public static int logException(String tag, Throwable throwable) {return 0;}
	public static String describe(Throwable throwable) {return null;}

	public static int logDebug(String tag, String msg) {return 0;}
	public static int logDebugWithError(String tag, String msg, Throwable throwable) {return 0;}
	public static int logDebugException(String tag, Throwable throwable) {return 0;}

	public static int logInfo(String tag, String msg) {return 0;}
	public static int logInfoWithError(String tag, String msg, Throwable throwable) {return 0;}

	public static int logWarning(String tag, String msg) {return 0;}

	public static int logError(String tag, String msg) {return 0;}
	public static int logFatal(String tag, String msg) {return 0;}
}
