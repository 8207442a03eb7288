// Replacement for the base platform's flow runtime: runs one instance of a flow in the calling thread; it is its own root execution, id "$".
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.flow.trace.FlowDebuggerTrace;

public class FlowRuntime extends Execution {
	private final Flow flow;
	private final String runtimeId;
	private final List<Execution> children = new ArrayList<Execution>();
	private final Map<String, Object> variables = new LinkedHashMap<String, Object>();
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private final Map<String, Object> transientProperties = new HashMap<String, Object>();
	private String[] startup;
	private boolean started;
	private boolean closed;
	private int sequence;
	private FlowDebuggerTrace flowTrace;

	FlowRuntime(Flow flow, String id) {
		super(null, Flow.ROOT_ID, flow.getRoot(), null, null);
		this.flow = flow;
		this.runtimeId = id;
	}

	public Flow getFlow() {
		return flow;
	}

	public Execution getRootExecution() {
		return this;
	}

	/**
	 * The live node executions: running, waiting, merging or suspended.
	 */
	@Override
	public List<Execution> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public Execution getExecution(String id) {
		if (Flow.ROOT_ID.equals(id)) {
			return this;
		}
		for (Execution e : children) {
			if (e.getId().equals(id)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The nodes the first resume starts at; without it, the nodes no transition leads to.
	 */
	public void setStartup(String[] nodeIds) {
		this.startup = nodeIds;
	}

	Object getVariable(String name) {
		return variables.get(name);
	}

	void setVariable(String name, Object value) {
		Variable v = flow.getVariableByName(name);
		variables.put(name, v == null || v.getType() == null || value == null ? value : v.getType().narrow(value));
	}

	/**
	 * Kept by toJson; values are strings, booleans, numbers, maps, lists and sets.
	 */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * Not kept by toJson.
	 */
	public Object getTransientProperty(String name) {
		return transientProperties.get(name);
	}

	public void setTransientProperty(String name, Object value) {
		transientProperties.put(name, value);
	}

	public void setFlowTrace(FlowDebuggerTrace flowTrace) {
		this.flowTrace = flowTrace;
	}

	/**
	 * True once no live execution is left, or after terminate.
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Runs until every live execution has ended, waits on a callback or waits at a merge that
	 * another waiting execution can still reach. The first resume starts the startup nodes; a later
	 * one first runs the suspended nodes' applications again. An application's or listener's
	 * exception leaves its node suspended and is thrown from here.
	 */
	public void resume() {
		if (closed) {
			return;
		}
		if (!started) {
			started = true;
			for (Node node : startNodes()) {
				arrive(new Execution(this, newId(node), node, null, null), children.size());
			}
		} else {
			for (Execution e : new ArrayList<Execution>(children)) {
				if (e.state == State.SUSPENDED) {
					fire(e, Event.ON_RESUMED);
					e.getNode().sync().resume(e);
					e.state = State.INVOKING;
				}
			}
		}
		for (Execution e = next(); e != null; e = next()) {
			run(e);
		}
		if (children.isEmpty()) {
			closed = true;
		}
	}

	private List<Node> startNodes() {
		List<Node> nodes = new ArrayList<Node>();
		if (startup != null) {
			for (String id : startup) {
				Node node = flow.getNode(id);
				if (node == null) {
					throw new IllegalArgumentException("flow " + flow + " has no node " + id);
				}
				nodes.add(node);
			}
		} else {
			nodes.addAll(flow.getRoot().children);
			for (Node n : flow.getRoot().children) {
				for (Transition t : n.outGoing) {
					nodes.remove(t.getTarget());
				}
			}
		}
		return nodes;
	}

	private String newId(Node node) {
		String id = node.sync().newId(node, this);
		return id != null ? id : String.valueOf(++sequence);
	}

	/**
	 * Drops stopped executions, then picks the first one that can run, in the order of the
	 * transitions that made them.
	 */
	private Execution next() {
		children.removeIf(e -> e.state == State.STOPPED);
		for (Execution e : children) {
			State s = e.state;
			if (s == State.ARRIVED || s == State.INVOKING || s == State.INJECTED || s == State.MERGING && !isReachable(e)) {
				return e;
			}
		}
		return null;
	}

	private boolean isReachable(Execution merge) {
		String nodeId = merge.getDefine().getId();
		for (Execution e : children) {
			if (e != merge && e.state != State.STOPPED && flow.getRoot().getGraph().reach(e.getDefine().getId(), nodeId)) {
				return true;
			}
		}
		return false;
	}

	private void arrive(Execution e, int index) {
		Node node = e.getNode();
		if (node.isSmartMerge()) {
			for (Execution other : children) {
				if (other.getNode() == node && other.state == State.MERGING) {
					node.sync().reenter(e);
					return;
				}
			}
			e.state = State.MERGING;
		}
		children.add(index, e);
		node.sync().begin(e);
	}

	private void run(Execution e) {
		Node node = e.getNode();
		NodeExecutionSync sync = node.sync();
		try {
			if (e.state == State.ARRIVED || e.state == State.MERGING) {
				sync.ready(e);
				if (!fire(e, Event.ON_READY)) {
					return;
				}
				e.state = State.INVOKING;
			}
			if (e.state == State.INVOKING) {
				if (node.getApplication() != null) {
					node.getApplication().invoke(e);
				}
				if (!goesOn(e)) {
					return;
				}
				sync.started(e);
				if (node.getCallback() != null) {
					e.state = State.WAITING;
					return;
				}
			} else if (!goesOn(e)) {
				return;
			}
			if (!fire(e, Event.ON_APP_COMPLETED)) {
				return;
			}
			sync.complete(e);
			if (!fire(e, Event.ON_COMPLETED)) {
				return;
			}
			leave(e);
		} catch (Throwable err) {
			suspend(e, err);
			throw err;
		}
	}

	/**
	 * Fires the node's listeners of the event in order; false when one of them stopped the
	 * execution.
	 */
	private boolean fire(Execution e, Event event) {
		for (Listener l : e.getNode().listeners(event)) {
			l.execute(e);
			if (!goesOn(e)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Throws a failure reported by appFailed; false when the execution was stopped.
	 */
	private static boolean goesOn(Execution e) {
		RuntimeException failure = e.failure;
		if (failure != null) {
			e.failure = null;
			throw failure;
		}
		return e.state != State.STOPPED;
	}

	private void suspend(Execution e, Throwable err) {
		e.state = State.SUSPENDED;
		e.failure = null;
		NodeExecutionSync sync = e.getNode().sync();
		try {
			sync.suspend(e);
			sync.fail(e);
			for (Listener l : e.getNode().listeners(Event.ON_SUSPENED)) {
				l.execute(e);
			}
		} catch (Throwable other) {
			err.addSuppressed(other);
		}
	}

	/**
	 * An and-split leaves along every outgoing transition, in order, any other node along its first.
	 * The new executions take this one's place, so each branch runs as far as it can before the
	 * next.
	 */
	private void leave(Execution e) {
		Node node = e.getNode();
		int index = children.indexOf(e);
		children.remove(index);
		int count = node.isAndSplit() ? node.outGoing.size() : Math.min(1, node.outGoing.size());
		for (int i = 0; i < count; i++) {
			Transition t = node.outGoing.get(i);
			int size = children.size();
			arrive(new Execution(this, newId(t.getTarget()), t.getTarget(), e.getId(), t.getId()), index);
			index += children.size() - size;
		}
	}

	/**
	 * Hands the params to the callback of a node waiting on it; true when the callback accepts
	 * them, and the node then goes on at the next resume.
	 */
	public boolean inject(String executionId, Object params) {
		Execution e = getExecution(executionId);
		if (e == null || !e.isAppStarted() || !e.getNode().getCallback().inject(e, params)) {
			return false;
		}
		e.state = State.INJECTED;
		return true;
	}

	/**
	 * Ends every live execution, fires the root's ON_TERMINATED and closes the runtime.
	 */
	public void terminate() {
		if (closed) {
			return;
		}
		for (Execution e : children) {
			e.getNode().sync().terminate(e);
		}
		children.clear();
		closed = true;
		for (Listener l : flow.getRoot().listeners(Event.ON_TERMINATED)) {
			l.execute(this);
		}
	}

	/**
	 * A plain JSON copy of the state: variables, properties, the live executions with their ids
	 * and states, the startup nodes and the id sequence.
	 */
	public Map<String, Object> toJson() {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("id", runtimeId);
		json.put("started", started);
		json.put("closed", closed);
		json.put("sequence", sequence);
		if (startup != null) {
			json.put("startup", Arrays.asList(startup));
		}
		json.put("variables", copy(variables));
		json.put("properties", copy(properties));
		List<String> sets = new ArrayList<String>();
		for (Map.Entry<String, Object> p : properties.entrySet()) {
			if (p.getValue() instanceof Set) {
				sets.add(p.getKey());
			}
		}
		json.put("sets", sets);
		List<Map<String, Object>> executions = new ArrayList<Map<String, Object>>(children.size());
		for (Execution e : children) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", e.getId());
			item.put("node", e.getDefine().getId());
			item.put("state", e.state.name());
			item.put("prior", e.getPriorId());
			item.put("transition", e.getTransitionId());
			executions.add(item);
		}
		json.put("executions", executions);
		return json;
	}

	@SuppressWarnings("unchecked")
	static FlowRuntime fromJson(Flow flow, Map<String, Object> json) {
		FlowRuntime r = new FlowRuntime(flow, (String) json.get("id"));
		r.started = Boolean.TRUE.equals(json.get("started"));
		r.closed = Boolean.TRUE.equals(json.get("closed"));
		r.sequence = ((Number) json.get("sequence")).intValue();
		Object startup = copy(json.get("startup"));
		if (startup != null) {
			r.startup = ((Collection<Object>) startup).stream().map(String::valueOf).toArray(String[]::new);
		}
		Map<String, Object> variables = (Map<String, Object>) copy(json.get("variables"));
		for (Map.Entry<String, Object> v : variables.entrySet()) {
			r.setVariable(v.getKey(), v.getValue());
		}
		r.properties.putAll((Map<String, Object>) copy(json.get("properties")));
		for (Object name : (Collection<Object>) json.get("sets")) {
			r.properties.put((String) name, new LinkedHashSet<Object>((Collection<Object>) r.properties.get(name)));
		}
		for (Map<String, Object> item : (Collection<Map<String, Object>>) json.get("executions")) {
			Node node = flow.getNode((String) item.get("node"));
			if (node == null) {
				throw new IllegalArgumentException("flow " + flow + " has no node " + item.get("node"));
			}
			Execution e = new Execution(r, (String) item.get("id"), node, (String) item.get("prior"), (String) item.get("transition"));
			e.state = State.valueOf((String) item.get("state"));
			r.children.add(e);
		}
		return r;
	}

	/**
	 * A deep copy made of JSON types only (maps, lists, strings, numbers, booleans), as the value
	 * reads back from JSON text.
	 */
	private static Object copy(Object value) {
		return value == null ? null : JSON.parse(JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));
	}
}
