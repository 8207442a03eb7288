// Stand-in for the base platform's ConnectorUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

public class ConnectorUtil {
	public static void close(ConnectionWrapper connectionWrapper) {
		throw new UnsupportedOperationException();
	}

	public static void delete(String text, long id) {
		throw new UnsupportedOperationException();
	}

	public static void disable(DynamicObject dynamicObject) {
		throw new UnsupportedOperationException();
	}

	public static void enable(DynamicObject dynamicObject) {
		throw new UnsupportedOperationException();
	}

	public static String getIscHub(DynamicObject dynamicObject) {
		throw new UnsupportedOperationException();
	}

	public static void save(DynamicObject dynamicObject) {
		throw new UnsupportedOperationException();
	}
}
