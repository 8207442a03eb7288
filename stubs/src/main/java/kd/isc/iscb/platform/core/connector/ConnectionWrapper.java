// Stand-in for the base platform's ConnectionWrapper (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.ObjectReader;

public abstract class ConnectionWrapper implements AutoCloseable {
	public void classify(Table table, List<Map<String,Object>> list, List<Column> list2, List<Map<String,Object>> list3, List<Map<String,Object>> list4) {
		throw new UnsupportedOperationException();
	}

	public void executeBatch(String text, List<List<Object>> list, List<Integer> list2) {
		throw new UnsupportedOperationException();
	}

	public ObjectReader<DataRow> executeQuery(String text, List<Object> list, List<Integer> list2) {
		throw new UnsupportedOperationException();
	}

	public ConnectionFactory getFactory() {
		throw new UnsupportedOperationException();
	}

	public Schema getTable(String text) {
		throw new UnsupportedOperationException();
	}

	public DynamicObject getConfig() {
		throw new UnsupportedOperationException();
	}

	public String getQuot() {
		throw new UnsupportedOperationException();
	}

	public void close() {
		throw new UnsupportedOperationException();
	}
}
