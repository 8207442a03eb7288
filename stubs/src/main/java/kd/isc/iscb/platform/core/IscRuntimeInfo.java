// Stand-in for the base platform's IscRuntimeInfo (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core;

public class IscRuntimeInfo {
	public static IscRuntimeInfo get() {
		throw new UnsupportedOperationException();
	}

	public void incDataFlowStreamCount() {
		throw new UnsupportedOperationException();
	}

	public void incDataFlowExecuteTotalCount() {
		throw new UnsupportedOperationException();
	}

	public void incDataFlowFiberCount() {
		throw new UnsupportedOperationException();
	}

	public void incDataFlowFiberCompleteCount() {
		throw new UnsupportedOperationException();
	}

	public void incDataFlowExecuteFailedCount() {
		throw new UnsupportedOperationException();
	}
}
