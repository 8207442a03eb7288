// Replacement for the base platform's flow variable: a flow-global value declared with its data type.
package kd.isc.iscb.util.flow.core;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;

public class Variable {
	private final String id;
	private final String name;
	private final String title;
	private final DataType type;
	final Map<String, Object> attributes = new HashMap<String, Object>();

	Variable(String id, String name, String title, DataType type) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.type = type;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public String getName() {
		return name;
	}

	String getId() {
		return id;
	}

	String getTitle() {
		return title;
	}

	DataType getType() {
		return type;
	}
}
