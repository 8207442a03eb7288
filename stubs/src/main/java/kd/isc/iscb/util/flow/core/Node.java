// Replacement for the base platform's flow node: what a node runs, who listens, and where it leads; read-only once built.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.i.arithmetic.Graph;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

public class Node extends ProcessElement implements VariableScope {
	private static final NodeExecutionSync NO_SYNC = new NodeExecutionSync() {
	};

	private final Application application;
	private final Callback callback;
	private final NodeExecutionSync sync;
	private final boolean smartMerge;
	private final boolean andSplit;
	private final Map<Event, List<Listener>> listeners = new EnumMap<Event, List<Listener>>(Event.class);
	final List<Transition> outGoing = new ArrayList<Transition>();
	final List<Node> children = new ArrayList<Node>();
	Graph graph;

	Node(NodeBuilder b) {
		super(b.id, b.title, new HashMap<String, Object>(b.attributes));
		this.application = b.application;
		this.callback = b.callback;
		this.sync = b.synchronizer == null ? NO_SYNC : b.synchronizer;
		this.smartMerge = b.smartMerge;
		this.andSplit = b.andSplit;
		for (Map.Entry<Event, List<Listener>> e : b.listeners.entrySet()) {
			listeners.put(e.getKey(), new ArrayList<Listener>(e.getValue()));
		}
	}

	public List<Transition> getOutGoing() {
		return Collections.unmodifiableList(outGoing);
	}

	public Application getApplication() {
		return application;
	}

	public Callback getCallback() {
		return callback;
	}

	/**
	 * The nodes of the flow, in the order they were built; only the root has children.
	 */
	public List<Node> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/**
	 * The transitions between the nodes; set on the root only.
	 */
	public Graph getGraph() {
		return graph;
	}

	NodeExecutionSync sync() {
		return sync;
	}

	boolean isSmartMerge() {
		return smartMerge;
	}

	boolean isAndSplit() {
		return andSplit;
	}

	List<Listener> listeners(Event event) {
		List<Listener> list = listeners.get(event);
		return list == null ? Collections.<Listener>emptyList() : list;
	}
}
