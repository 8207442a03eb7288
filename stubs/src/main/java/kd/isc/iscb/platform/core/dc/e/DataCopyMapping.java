// Stand-in for the base platform's DataCopyMapping (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;

import kd.isc.iscb.util.except.IscBizException;

public class DataCopyMapping {
	public static void handleErrors(List<IscBizException> list) {
		throw new UnsupportedOperationException();
	}

	public static Object wrapException(Object value, Object value2, Object value3, Exception exception) {
		throw new UnsupportedOperationException();
	}
}
