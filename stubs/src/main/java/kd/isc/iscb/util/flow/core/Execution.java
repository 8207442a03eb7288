// Replacement for the base platform's flow execution: one pass of a runtime through one node.
package kd.isc.iscb.util.flow.core;

import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.except.IscBizException;

public class Execution {
	enum State {
		/** begun at its node, to be run */
		ARRIVED,
		/** begun at a smart merge, runs when no other live execution can reach the node */
		MERGING,
		/** to invoke the application (again, after a resume) */
		INVOKING,
		/** the application ran, the callback has not accepted an inject yet */
		WAITING,
		/** the callback accepted an inject, the node goes on at the next resume */
		INJECTED,
		/** failed, runs the application again at the next resume */
		SUSPENDED,
		/** ended by stop(), leaves the runtime once the current step returns */
		STOPPED
	}

	private final FlowRuntime runtime;
	private final Execution parent;
	private final String id;
	private final Node define;
	private final String priorId;
	private final String transitionId;
	State state = State.ARRIVED;
	volatile IscBizException failure;

	Execution(FlowRuntime runtime, String id, Node define, String priorId, String transitionId) {
		this.runtime = runtime == null ? (FlowRuntime) this : runtime;
		this.parent = runtime;
		this.id = id;
		this.define = define;
		this.priorId = priorId;
		this.transitionId = transitionId;
	}

	public String getId() {
		return id;
	}

	/**
	 * The node this execution is at; the root execution's is the flow's root element, id "$".
	 */
	public ProcessElement getDefine() {
		return define;
	}

	Node getNode() {
		return define;
	}

	public FlowRuntime getRuntime() {
		return runtime;
	}

	/**
	 * The root execution for a node execution, null for the root.
	 */
	public Execution getParent() {
		return parent;
	}

	public List<Execution> getChildren() {
		return Collections.emptyList();
	}

	/**
	 * The execution this one came from, null for one created at startup.
	 */
	public String getPriorId() {
		return priorId;
	}

	public String getTransitionId() {
		return transitionId;
	}

	/**
	 * The application ran and the node waits on its callback.
	 */
	public boolean isAppStarted() {
		return state == State.WAITING || state == State.INJECTED;
	}

	/**
	 * Ends this execution at once: no further listener, no transition. It stays among its parent's
	 * children until the step that stopped it returns.
	 */
	public void stop() {
		state = State.STOPPED;
	}

	/**
	 * Marks the node failed without throwing; the failure surfaces from the runtime's resume.
	 */
	public void appFailed(IscBizException error) {
		failure = error;
	}

	/**
	 * The flow-global variable; in-place changes to the returned value are kept.
	 */
	public Object get(String name) {
		return runtime.getVariable(name);
	}

	/**
	 * Sets the flow-global variable; a declared variable stores the value narrowed to its type.
	 */
	public void set(String name, Object value) {
		runtime.setVariable(name, value);
	}
}
