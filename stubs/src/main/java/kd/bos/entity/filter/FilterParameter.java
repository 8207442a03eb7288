// Stand-in for the host platform's FilterParameter: the filters of a list; setFilter replaces them with one.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
	private final List<QFilter> filters = new ArrayList<>();

	public void setFilter(QFilter filter) {
		filters.clear();
		if (filter != null) {
			filters.add(filter);
		}
	}

	public List<QFilter> getQFilters() {
		return filters;
	}
}
