// Stand-in for the base platform's DataTypeUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.db;

import kd.isc.iscb.util.dt.DataType;

public class DataTypeUtil {
	public static final DataType DOUBLE_TYPE = null;

	public static int getSqlType(String text) {
		throw new UnsupportedOperationException();
	}
}
