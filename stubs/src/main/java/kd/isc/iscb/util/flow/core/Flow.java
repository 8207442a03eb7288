// Replacement for the base platform's flow: the built, read-only graph of nodes that runtimes execute.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.i.arithmetic.Graph;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class Flow extends ProcessElement {
	static final String ROOT_ID = "$";

	private final Node root;
	private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
	private final Map<String, Variable> variables;

	Flow(FlowBuilder b) {
		super(b.id, b.title, new HashMap<String, Object>(b.attributes));
		this.flow = this;
		this.variables = new LinkedHashMap<String, Variable>(b.variables);
		this.root = new Node(b.root);
		root.flow = this;
		Map<String, List<String>> successors = new HashMap<String, List<String>>();
		for (NodeBuilder nb : b.nodes.values()) {
			Node node = new Node(nb);
			node.flow = this;
			nodes.put(node.getId(), node);
			root.children.add(node);
			successors.put(node.getId(), new ArrayList<String>());
		}
		for (FlowBuilder.Edge e : b.transitions) {
			Transition t = new Transition(e.id, e.title, nodes.get(e.from), nodes.get(e.to), e.type);
			t.flow = this;
			t.getSource().outGoing.add(t);
			successors.get(e.from).add(e.to);
		}
		root.graph = new Graph(successors);
		for (Node node : nodes.values()) {
			if (node.getApplication() != null) {
				node.getApplication().compile(node);
			}
			if (node.getCallback() != null) {
				node.getCallback().compile(node);
			}
		}
	}

	/**
	 * The root element, id "$": its children are all the nodes.
	 */
	public Node getRoot() {
		return root;
	}

	public Node getNode(String id) {
		return nodes.get(id);
	}

	public Map<String, Node> getNodes() {
		return Collections.unmodifiableMap(nodes);
	}

	/**
	 * The declared variables by id, in declaration order.
	 */
	public Map<String, ? extends Variable> getVariables() {
		return Collections.unmodifiableMap(variables);
	}

	Variable getVariableByName(String name) {
		for (Variable v : variables.values()) {
			if (v.getName().equals(name)) {
				return v;
			}
		}
		return null;
	}

	public FlowRuntime newInstance(String runtimeId) {
		return new FlowRuntime(this, runtimeId);
	}

	/**
	 * Restores a runtime written by FlowRuntime.toJson, whether or not it went through JSON text.
	 */
	public FlowRuntime fromJson(Map<String, Object> json) {
		return FlowRuntime.fromJson(this, json);
	}

	/**
	 * A readable listing of what each node runs: application, callback, features, listeners and
	 * transitions.
	 */
	public String dumpMicroPrograms() {
		StringBuilder sb = new StringBuilder();
		sb.append("flow ").append(this).append('\n');
		for (Variable v : variables.values()) {
			sb.append("var ").append(v.getName()).append(" : ").append(v.getType()).append(" // ").append(v.getTitle()).append('\n');
		}
		for (Node n : root.children) {
			sb.append("node ").append(n);
			if (n.isSmartMerge()) {
				sb.append(" smart-merge");
			}
			if (n.isAndSplit()) {
				sb.append(" and-split");
			}
			sb.append('\n');
			if (n.getApplication() != null) {
				sb.append("  app ").append(n.getApplication().getClass().getName()).append('\n');
			}
			if (n.getCallback() != null) {
				sb.append("  wait ").append(n.getCallback()).append('\n');
			}
			dumpListeners(sb, n);
			for (Transition t : n.outGoing) {
				sb.append("  goto ").append(t.getTarget().getId()).append(" by ").append(t.getId()).append(' ').append(t.getType()).append('\n');
			}
		}
		dumpListeners(sb, root);
		return sb.toString();
	}

	private static void dumpListeners(StringBuilder sb, Node n) {
		for (Event event : Event.values()) {
			for (Listener l : n.listeners(event)) {
				sb.append("  on ").append(event).append(' ').append(l.getClass().getName()).append('\n');
			}
		}
	}
}
