// Stand-in for the host platform's SetFilterEvent: the filters plug-ins add before a list loads its rows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
	private List<QFilter> filters = new ArrayList<>();

	public List<QFilter> getCustomQFilters() {
		return filters;
	}

	public void setCustomQFilters(List<QFilter> filters) {
		this.filters = filters;
	}
}
