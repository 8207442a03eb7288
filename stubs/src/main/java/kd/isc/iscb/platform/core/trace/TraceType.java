// Stand-in for the base platform's TraceType (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.trace;

public class TraceType {
	public static String getTime(int number) {
		throw new UnsupportedOperationException();
	}
}
