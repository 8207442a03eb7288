// Stand-in for the host platform's FilterParameter (signatures only until its issue gives it behaviour).
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
	public void setFilter(QFilter qFilter) {
		throw new UnsupportedOperationException();
	}

	public List<QFilter> getQFilters() {
		throw new UnsupportedOperationException();
	}
}
