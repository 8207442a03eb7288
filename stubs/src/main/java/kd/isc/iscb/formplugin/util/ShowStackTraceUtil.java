// Replacement for the base platform's ShowStackTraceUtil: an error's stack trace as text.
package kd.isc.iscb.formplugin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ShowStackTraceUtil {
	public static String getErrorMsg(Throwable error) {
		StringWriter s = new StringWriter();
		error.printStackTrace(new PrintWriter(s));
		return s.toString();
	}
}
