// Stand-in for the host platform's BusinessDataServiceHelper (signatures only until its issue gives it behaviour).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject[] load(String text, String text2, QFilter[] qFilters) {
		throw new UnsupportedOperationException();
	}

	public static DynamicObject[] load(String text, String text2, QFilter[] qFilters, String text3) {
		throw new UnsupportedOperationException();
	}

	public static DynamicObject newDynamicObject(String text) {
		throw new UnsupportedOperationException();
	}

	public static DynamicObject loadSingle(Object value, String text) {
		throw new UnsupportedOperationException();
	}

	public static DynamicObject loadSingle(Object value, String text, String text2) {
		throw new UnsupportedOperationException();
	}

	public static DynamicObject loadSingle(String text, QFilter[] qFilters) {
		throw new UnsupportedOperationException();
	}

	public static DynamicObject loadSingle(String text, String text2, QFilter[] qFilters) {
		throw new UnsupportedOperationException();
	}

	public static DynamicObject loadSingleFromCache(String text, QFilter[] qFilters) {
		throw new UnsupportedOperationException();
	}

	public static DynamicObject loadSingleFromCache(String text, String text2, QFilter[] qFilters) {
		throw new UnsupportedOperationException();
	}
}
