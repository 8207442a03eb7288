// Stand-in for the base platform's Execution (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

import java.util.List;

import kd.isc.iscb.util.except.IscBizException;

public class Execution {
	public void appFailed(IscBizException iscBizException) {
		throw new UnsupportedOperationException();
	}

	public ProcessElement getDefine() {
		throw new UnsupportedOperationException();
	}

	public String getId() {
		throw new UnsupportedOperationException();
	}

	public Execution getParent() {
		throw new UnsupportedOperationException();
	}

	public FlowRuntime getRuntime() {
		throw new UnsupportedOperationException();
	}

	public String getTransitionId() {
		throw new UnsupportedOperationException();
	}

	public boolean isAppStarted() {
		throw new UnsupportedOperationException();
	}

	public void stop() {
		throw new UnsupportedOperationException();
	}

	public Object get(String text) {
		throw new UnsupportedOperationException();
	}

	public void set(String text, Object value) {
		throw new UnsupportedOperationException();
	}

	public List<Execution> getChildren() {
		throw new UnsupportedOperationException();
	}

	public String getPriorId() {
		throw new UnsupportedOperationException();
	}
}
