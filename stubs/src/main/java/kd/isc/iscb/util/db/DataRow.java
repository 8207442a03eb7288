// Stand-in for the base platform's DataRow (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.db;

import java.util.Map;

public abstract class DataRow implements Map<String,Object> {
	public Object getValue(int number) {
		throw new UnsupportedOperationException();
	}
}
