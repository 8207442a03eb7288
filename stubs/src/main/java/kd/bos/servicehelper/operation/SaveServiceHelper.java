// Stand-in for the host platform's SaveServiceHelper (signatures only until its issue gives it behaviour).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dynamicObjects) {
		throw new UnsupportedOperationException();
	}

	public static OperationResult saveOperate(String text, DynamicObject[] dynamicObjects, OperateOption operateOption) {
		throw new UnsupportedOperationException();
	}
}
