// Stand-in for the host platform's FilterCondition: one condition (field, operator, value) kept in metadata.
package kd.bos.entity.filter;

public class FilterCondition {
	final String property;
	final String cp;
	final Object value;

	protected FilterCondition(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}
}
