// Replacement for the base platform's flow builder: nodes, transitions and variables, then end() makes the Flow.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;

public class FlowBuilder {
	final String id;
	final String title;
	final NodeBuilder root;
	final Map<String, NodeBuilder> nodes = new LinkedHashMap<String, NodeBuilder>();
	final List<Edge> transitions = new ArrayList<Edge>();
	final Map<String, VariableBuilder> variables = new LinkedHashMap<String, VariableBuilder>();
	final Map<String, Object> attributes = new HashMap<String, Object>();

	FlowBuilder(String id, String title) {
		this.id = id;
		this.title = title;
		this.root = new NodeBuilder(this, Flow.ROOT_ID, title);
	}

	public NodeBuilder node(String id, String title) {
		NodeBuilder node = new NodeBuilder(this, id, title);
		nodes.put(id, node);
		return node;
	}

	public NodeBuilder getNode(String id) {
		return nodes.get(id);
	}

	/**
	 * The builder of the flow's root element, whose only event is ON_TERMINATED.
	 */
	public NodeBuilder getRootBuilder() {
		return root;
	}

	public void transition(String id, String title, String fromId, String toId, Transition.Type type) {
		if (!nodes.containsKey(fromId) || !nodes.containsKey(toId)) {
			throw new IllegalArgumentException("transition " + id + " joins an unknown node: " + fromId + " -> " + toId);
		}
		transitions.add(new Edge(id, title, fromId, toId, type));
	}

	int countTransitions(String nodeId, boolean outgoing) {
		int count = 0;
		for (Edge t : transitions) {
			if (nodeId.equals(outgoing ? t.from : t.to)) {
				count++;
			}
		}
		return count;
	}

	public VariableBuilder variable(String id, String name, String title, DataType type) {
		VariableBuilder v = new VariableBuilder(id, name, title, type);
		variables.put(id, v);
		return v;
	}

	public Variable getVariable(String name) {
		for (Variable v : variables.values()) {
			if (v.getName().equals(name)) {
				return v;
			}
		}
		return null;
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public Flow end() {
		return new Flow(this);
	}

	static final class Edge {
		final String id, title, from, to;
		final Transition.Type type;

		Edge(String id, String title, String from, String to, Transition.Type type) {
			this.id = id;
			this.title = title;
			this.from = from;
			this.to = to;
			this.type = type;
		}
	}
}
