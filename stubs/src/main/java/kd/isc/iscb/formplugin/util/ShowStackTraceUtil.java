// Stand-in for the base platform's ShowStackTraceUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.formplugin.util;

public class ShowStackTraceUtil {
	public static String getErrorMsg(Throwable throwable) {
		throw new UnsupportedOperationException();
	}
}
