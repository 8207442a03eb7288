// Stand-in for the host platform's AfterDoOperationEventArgs (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs {
	public String getOperateKey() {
		throw new UnsupportedOperationException();
	}

	public OperationResult getOperationResult() {
		throw new UnsupportedOperationException();
	}

	public Object getSource() {
		throw new UnsupportedOperationException();
	}
}
