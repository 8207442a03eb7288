// Stand-in for the base platform's ConnectionManager (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.ObjectReader;

public class ConnectionManager {
	public static void checkConnection(DynamicObject dynamicObject) {
		throw new UnsupportedOperationException();
	}

	public static ConnectionWrapper getConnection(long id) {
		throw new UnsupportedOperationException();
	}

	public static Table getTable(ConnectionWrapper connectionWrapper, String text) {
		throw new UnsupportedOperationException();
	}

	public static boolean hasResLicense() {
		throw new UnsupportedOperationException();
	}

	public static void popResLicense() {
		throw new UnsupportedOperationException();
	}

	public static void pushResLicense(Boolean booleanValue) {
		throw new UnsupportedOperationException();
	}

	public static ObjectReader<Map<String,Object>> query(ConnectionWrapper connectionWrapper, String text, Map<String,Object> map, List<Map<String,Object>> list, Object value) {
		throw new UnsupportedOperationException();
	}
}
