// Stand-in for the host platform's SaveServiceHelper: writes rows (with their entry rows) to the H2 store; ids set before are kept.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.Orm;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] rows) {
		return Orm.save(rows);
	}

	public static OperationResult saveOperate(String entity, DynamicObject[] rows, OperateOption option) {
		return OperationServiceHelper.executeOperate("save", entity, rows, option);
	}
}
