// Replacement for the base platform's CommonUtil: operation options and results.
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.util.except.IscBizException;

public class CommonUtil {
	/**
	 * Throws the errors of a failed operation as one business error.
	 */
	public static void check(OperationResult result) {
		if (!result.isSuccess()) {
			throw new IscBizException(result.getMessage());
		}
	}

	public static OperateOption getSkipPermissionOption() {
		OperateOption option = OperateOption.create();
		option.setVariableValue("skip_permission", "true");
		return option;
	}
}
