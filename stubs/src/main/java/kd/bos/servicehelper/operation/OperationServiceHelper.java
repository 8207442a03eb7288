// Stand-in for the host platform's OperationServiceHelper (signatures only until its issue gives it behaviour).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String text, String text2, Object[] objectValues, OperateOption operateOption) {
		throw new UnsupportedOperationException();
	}
}
