// Stand-in for the base platform's ShowStackTraceUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core;

public class ShowStackTraceUtil {
	public static String getErrorMsg(Throwable throwable) {
		throw new UnsupportedOperationException();
	}
}
