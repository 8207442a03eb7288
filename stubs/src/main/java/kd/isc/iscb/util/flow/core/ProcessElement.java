// Replacement for the base platform's flow element: id, title and attributes of a flow, node or transition.
package kd.isc.iscb.util.flow.core;

import java.util.Map;

public abstract class ProcessElement {
	private final String id;
	private final String title;
	private final Map<String, Object> attributes;
	Flow flow;

	ProcessElement(String id, String title, Map<String, Object> attributes) {
		this.id = id;
		this.title = title;
		this.attributes = attributes;
	}

	public Flow getFlow() {
		return flow;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String toString() {
		return title + "(" + id + ")";
	}
}
