// Replacement for the base platform's flow variable builder: the variable as it is declared.
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;

public class VariableBuilder extends Variable {
	VariableBuilder(String id, String name, String title, DataType type) {
		super(id, name, title, type);
	}

	public VariableBuilder setAttribute(String key, Object value) {
		attributes.put(key, value);
		return this;
	}
}
