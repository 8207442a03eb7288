// Stand-in for the host platform's OperationResult (signatures only until its issue gives it behaviour).
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {
	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		throw new UnsupportedOperationException();
	}

	public List<Object> getSuccessPkIds() {
		throw new UnsupportedOperationException();
	}

	public boolean isSuccess() {
		throw new UnsupportedOperationException();
	}

	public String getMessage() {
		throw new UnsupportedOperationException();
	}
}
