// Stand-in for the host platform's BusinessDataServiceHelper: reads entity rows from the H2 store (all fields; references are read when used).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return load(entity, fields, filters, null);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
		return Orm.load(entity, filters, orderBy, 0);
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(Orm.type(entity));
	}

	/** Throws a KDException with code bos.orm.read.dataNotExist when there is no row of the id. */
	public static DynamicObject loadSingle(Object pk, String entity) {
		DynamicObject row = Orm.find(entity, pk);
		if (row == null) {
			throw new KDBizException(null, new ErrorCode("bos.orm.read.dataNotExist",
					String.format("%s: no row with id %s", entity, pk)));
		}
		return row;
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return loadSingle(pk, entity);
	}

	/** The first row that matches, or null. */
	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		DynamicObject[] rows = Orm.load(entity, filters, null, 1);
		return rows.length == 0 ? null : rows[0];
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, filters);
	}

	/**
	 * Reads the store on every call; the platform's helper answers these from a cache.
	 */
	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, filters);
	}
}
