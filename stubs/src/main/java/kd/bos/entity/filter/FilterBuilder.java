// Stand-in for the host platform's FilterBuilder (signatures only until its issue gives it behaviour).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
	public FilterBuilder(MainEntityType mainEntityType, FilterCondition filterCondition) {
		throw new UnsupportedOperationException();
	}

	public void buildFilter() {
		throw new UnsupportedOperationException();
	}

	public QFilter getQFilter() {
		throw new UnsupportedOperationException();
	}
}
