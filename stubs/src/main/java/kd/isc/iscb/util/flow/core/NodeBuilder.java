// Stand-in for the base platform's NodeBuilder (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

public class NodeBuilder {
	public void andSplit() {
		throw new UnsupportedOperationException();
	}

	public Callback getCallback() {
		throw new UnsupportedOperationException();
	}

	public FlowBuilder getFlowBuilder() {
		throw new UnsupportedOperationException();
	}

	public int inComingsCount() {
		throw new UnsupportedOperationException();
	}

	public int outGoingsCount() {
		throw new UnsupportedOperationException();
	}

	public void setAttribute(String text, boolean flag) {
		throw new UnsupportedOperationException();
	}

	public void setSynchronizer(NodeExecutionSync nodeExecutionSync) {
		throw new UnsupportedOperationException();
	}

	public void smartMerge() {
		throw new UnsupportedOperationException();
	}

	public Application getApplication() {
		throw new UnsupportedOperationException();
	}

	public String getId() {
		throw new UnsupportedOperationException();
	}

	public String getTitle() {
		throw new UnsupportedOperationException();
	}

	public void listener(Event event, Listener listener) {
		throw new UnsupportedOperationException();
	}

	public void biz(Application application) {
		throw new UnsupportedOperationException();
	}

	public void biz(Application application, Callback callback) {
		throw new UnsupportedOperationException();
	}
}
