// Stand-in for the base platform's Column (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.db;

import java.util.Map;

import kd.isc.iscb.util.dt.DataType;

public class Column {
	public Column(Map<String,Object> map, int number, String text) {
		throw new UnsupportedOperationException();
	}

	public boolean getBinding() {
		throw new UnsupportedOperationException();
	}

	public DataType getDataType() {
		throw new UnsupportedOperationException();
	}

	public String getName() {
		throw new UnsupportedOperationException();
	}

	public int getSqlType() {
		throw new UnsupportedOperationException();
	}

	public Object narrow(Object value) {
		throw new UnsupportedOperationException();
	}

	public Object toSqlParam(Object value) {
		throw new UnsupportedOperationException();
	}
}
