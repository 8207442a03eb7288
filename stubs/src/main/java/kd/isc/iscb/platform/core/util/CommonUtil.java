// Stand-in for the base platform's CommonUtil (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class CommonUtil {
	public static void check(OperationResult operationResult) {
		throw new UnsupportedOperationException();
	}

	public static OperateOption getSkipPermissionOption() {
		throw new UnsupportedOperationException();
	}
}
