// Stand-in for the host platform's QFilter: a condition on an entity's fields, joined left to right with and/or; the store turns it into SQL.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nested = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		return join("AND", filter);
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		return join("OR", filter);
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public String getCP() {
		return cp;
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	/** The conditions joined to this one: pairs of "AND"/"OR" and the filter, in order. */
	List<Object[]> getNested() {
		return nested;
	}

	private QFilter join(String op, QFilter filter) {
		if (filter != null) {
			nested.add(new Object[] { op, filter });
		}
		return this;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder().append(property).append(' ').append(cp).append(' ').append(value);
		for (Object[] n : nested) {
			s.insert(0, '(').append(' ').append(n[0]).append(" (").append(n[1]).append("))");
		}
		return s.toString();
	}
}
