// Stand-in for the host platform's QueryServiceHelper: queries on the H2 store; each result row is the whole entity row.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		rows.addAll(Arrays.asList(Orm.load(entity, filters, orderBy, top)));
		return rows;
	}

	/** The first row that matches, or null. */
	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		return BusinessDataServiceHelper.loadSingle(entity, filters);
	}

	public static boolean exists(String entity, Object pk) {
		return Orm.find(entity, pk) != null;
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return Orm.exists(entity, filters);
	}
}
