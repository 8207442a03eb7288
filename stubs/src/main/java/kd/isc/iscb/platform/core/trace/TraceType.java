// Replacement for the base platform's TraceType: how trace views show an elapsed time.
package kd.isc.iscb.platform.core.trace;

public class TraceType {
	/**
	 * Milliseconds below one second as "850ms", longer times in seconds, e.g. "1.250s".
	 */
	public static String getTime(int millis) {
		return millis < 1000 ? millis + "ms" : String.format("%.3fs", millis / 1000.0);
	}
}
