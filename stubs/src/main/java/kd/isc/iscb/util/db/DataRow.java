// Replacement for the base platform's DataRow: one row of a query, its values by column label (any case) or by position.
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;

public class DataRow extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	private final Object[] values;

	DataRow(String[] labels, Object[] values) {
		super(labels.length * 2);
		this.values = values;
		for (int i = 0; i < labels.length; i++) {
			put(labels[i], values[i]);
		}
	}

	/**
	 * The value of the column at that position, from 0, as it was read.
	 */
	public Object getValue(int index) {
		return values[index];
	}

	/**
	 * A label that is not there as written is looked up ignoring case.
	 */
	@Override
	public Object get(Object key) {
		Object value = super.get(key);
		if (value == null && key instanceof String && !super.containsKey(key)) {
			String label = find((String) key);
			return label == null ? null : super.get(label);
		}
		return value;
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key) || key instanceof String && find((String) key) != null;
	}

	private String find(String key) {
		for (String label : keySet()) {
			if (label.equalsIgnoreCase(key)) {
				return label;
			}
		}
		return null;
	}
}
