// Stand-in for the host platform's QueryServiceHelper (signatures only until its issue gives it behaviour).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String text, String text2, QFilter[] qFilters, String text3, int number) {
		throw new UnsupportedOperationException();
	}

	public static DynamicObject queryOne(String text, String text2, QFilter[] qFilters) {
		throw new UnsupportedOperationException();
	}

	public static boolean exists(String text, Object value) {
		throw new UnsupportedOperationException();
	}

	public static boolean exists(String text, QFilter[] qFilters) {
		throw new UnsupportedOperationException();
	}
}
