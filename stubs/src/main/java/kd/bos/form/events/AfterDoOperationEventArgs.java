// Stand-in for the host platform's AfterDoOperationEventArgs: an operation that has run, and its result.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs {
	private final AbstractOperate source;
	private final OperationResult result;

	public AfterDoOperationEventArgs(AbstractOperate source, OperationResult result) {
		this.source = source;
		this.result = result;
	}

	public String getOperateKey() {
		return source.getOperateKey();
	}

	public OperationResult getOperationResult() {
		return result;
	}

	public Object getSource() {
		return source;
	}
}
