// Stand-in for the host platform's FilterBuilder: turns a metadata condition into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
	private final FilterCondition condition;
	private QFilter filter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		// In this stub entityType is ignored. The platform resolves the condition's fields against
		// that entity's metadata.
		this.condition = condition;
	}

	public void buildFilter() {
		filter = condition == null ? null : new QFilter(condition.property, condition.cp, condition.value);
	}

	public QFilter getQFilter() {
		return filter;
	}
}
