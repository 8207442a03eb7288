// Replacement for the base platform's flow transition: an edge from one node to the next.
package kd.isc.iscb.util.flow.core;

import java.util.Collections;

public class Transition extends ProcessElement {
	private final Node source;
	private final Node target;
	private final Type type;

	Transition(String id, String title, Node source, Node target, Type type) {
		super(id, title, Collections.<String, Object>emptyMap());
		this.source = source;
		this.target = target;
		this.type = type;
	}

	public Node getSource() {
		return source;
	}

	public Node getTarget() {
		return target;
	}

	Type getType() {
		return type;
	}

	public static enum Type {
		NORMAL;
	}
}
