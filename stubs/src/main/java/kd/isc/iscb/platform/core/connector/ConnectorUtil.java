// Replacement for the base platform's ConnectorUtil: saves and deletes objects through the data layer, and enables or disables an object through the ConnectorHandler of its entity (java.util.ServiceLoader).
package kd.isc.iscb.platform.core.connector;

import java.util.ServiceLoader;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectorUtil {
	public static void close(ConnectionWrapper cn) {
		if (cn != null) {
			cn.close();
		}
	}

	/**
	 * Deletes the object of that entity and id; fails when the data layer refuses.
	 */
	public static void delete(String entity, long id) {
		check(OperationServiceHelper.executeOperate("delete", entity, new Object[] { id }, OperateOption.create()), entity);
	}

	public static void disable(DynamicObject obj) {
		handler(obj).disable(obj);
	}

	public static void enable(DynamicObject obj) {
		handler(obj).enable(obj);
	}

	/**
	 * The event hub of a database link: the one named by the link's number.
	 */
	public static String getIscHub(DynamicObject config) {
		return config.getString("number");
	}

	/**
	 * Saves the object (with its entry rows) through the data layer's save operation; fails with
	 * the operation's messages when it does not succeed.
	 */
	public static void save(DynamicObject obj) {
		String entity = obj.getDataEntityType().getName();
		check(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { obj }, OperateOption.create()), entity);
	}

	private static void check(OperationResult result, String entity) {
		if (!result.isSuccess()) {
			throw new IscBizException(String.format("The operation on %s failed: %s", entity, result.getMessage()));
		}
	}

	private static ConnectorHandler handler(DynamicObject obj) {
		String entity = obj.getDataEntityType().getName();
		for (ConnectorHandler h : ServiceLoader.load(ConnectorHandler.class)) {
			if (entity.equals(h.entityType())) {
				return h;
			}
		}
		throw new IscBizException(String.format("No connector handler enables or disables objects of %s.", entity));
	}
}
