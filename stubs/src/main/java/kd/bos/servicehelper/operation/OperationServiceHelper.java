// Stand-in for the host platform's OperationServiceHelper: the standard save and delete operations on the H2 store; delete refuses a row still referred to.
package kd.bos.servicehelper.operation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.Orm;

public class OperationServiceHelper {
	/**
	 * "save" takes rows and fills creator, createtime, modifier and modifytime where the entity has
	 * them; "delete" takes rows or ids and keeps a row that a reference field of another stored row
	 * still refers to. A failure is reported in the result.
	 */
	public static OperationResult executeOperate(String operation, String entity, Object[] data, OperateOption option) {
		OperationResult result = new OperationResult();
		try {
			if ("save".equals(operation)) {
				DynamicObject[] rows = Arrays.copyOf(data, data.length, DynamicObject[].class);
				for (DynamicObject row : rows) {
					stamp(row);
				}
				result.getSuccessPkIds().addAll(Arrays.asList(Orm.save(rows)));
			} else if ("delete".equals(operation)) {
				List<Object> free = new ArrayList<>();
				for (Object pk : data) {
					Object id = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
					String referrer = Orm.referrer(entity, id);
					if (referrer == null) {
						free.add(id);
					} else {
						String message = String.format("%s %s is referred to by %s and is not deleted.", entity, id, referrer);
						result.getAllErrorOrValidateInfo().add(() -> message);
					}
				}
				result.getSuccessPkIds().addAll(Orm.delete(entity, free.toArray()));
			} else {
				throw new IllegalArgumentException("operation not supported by the stand-in: " + operation);
			}
		} catch (RuntimeException e) {
			String message = e.getMessage() == null ? e.toString() : e.getMessage();
			result.getAllErrorOrValidateInfo().add(() -> message);
		}
		return result;
	}

	private static void stamp(DynamicObject row) {
		DynamicObjectType type = row.getDataEntityType();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		RequestContext ctx = RequestContext.get();
		if (type.getProperty("createtime") != null && row.get("createtime") == null) {
			row.set("createtime", now);
		}
		if (type.getProperty("modifytime") != null) {
			row.set("modifytime", now);
		}
		if (ctx != null && type.getProperty("creator") != null && row.getLong("creator_id") == 0L) {
			row.set("creator", ctx.getCurrUserId());
		}
		if (ctx != null && type.getProperty("modifier") != null) {
			row.set("modifier", ctx.getCurrUserId());
		}
	}
}
