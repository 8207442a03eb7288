// Replacement for the base platform's node builder: collects a node's application, listeners and features.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

public class NodeBuilder {
	final String id;
	final String title;
	private final FlowBuilder flowBuilder;
	Application application;
	Callback callback;
	NodeExecutionSync synchronizer;
	boolean smartMerge;
	boolean andSplit;
	final Map<Event, List<Listener>> listeners = new EnumMap<Event, List<Listener>>(Event.class);
	final Map<String, Object> attributes = new HashMap<String, Object>();

	NodeBuilder(FlowBuilder flowBuilder, String id, String title) {
		this.flowBuilder = flowBuilder;
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public FlowBuilder getFlowBuilder() {
		return flowBuilder;
	}

	public void biz(Application application) {
		biz(application, null);
	}

	/**
	 * With a callback the node waits, after the application ran, until inject is accepted.
	 */
	public void biz(Application application, Callback callback) {
		this.application = application;
		this.callback = callback;
	}

	public Application getApplication() {
		return application;
	}

	public Callback getCallback() {
		return callback;
	}

	/**
	 * Listeners of one event fire in the order they are added.
	 */
	public void listener(Event event, Listener listener) {
		listeners.computeIfAbsent(event, k -> new ArrayList<Listener>()).add(listener);
	}

	public void setSynchronizer(NodeExecutionSync synchronizer) {
		this.synchronizer = synchronizer;
	}

	/**
	 * The node waits until no other live execution can still reach it, then runs once.
	 */
	public void smartMerge() {
		this.smartMerge = true;
	}

	/**
	 * The node leaves along every outgoing transition; otherwise it takes the first one only.
	 */
	public void andSplit() {
		this.andSplit = true;
	}

	public int inComingsCount() {
		return flowBuilder.countTransitions(id, false);
	}

	public int outGoingsCount() {
		return flowBuilder.countTransitions(id, true);
	}

	public void setAttribute(String key, boolean value) {
		attributes.put(key, value);
	}

	@Override
	public String toString() {
		return title + "(" + id + ")";
	}
}
