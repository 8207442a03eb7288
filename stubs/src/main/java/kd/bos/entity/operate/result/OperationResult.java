// Stand-in for the host platform's OperationResult: the ids an operation handled and its errors; it succeeds when there are none.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> errors = new ArrayList<>();

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public String getMessage() {
		StringBuilder s = new StringBuilder();
		for (IOperateInfo e : errors) {
			s.append(s.length() == 0 ? "" : "\n").append(e.getMessage());
		}
		return s.toString();
	}
}
