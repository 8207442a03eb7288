// Replacement for the base platform's ShowStackTraceUtil: the text of an error shown to users, with its stack trace.
package kd.isc.iscb.platform.core;

import kd.isc.iscb.util.misc.StringUtil;

public class ShowStackTraceUtil {
	public static String getErrorMsg(Throwable error) {
		return StringUtil.toString(error);
	}
}
