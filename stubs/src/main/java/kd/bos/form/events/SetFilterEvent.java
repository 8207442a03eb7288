// Stand-in for the host platform's SetFilterEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
	public List<QFilter> getCustomQFilters() {
		throw new UnsupportedOperationException();
	}

	public void setCustomQFilters(List<QFilter> list) {
		throw new UnsupportedOperationException();
	}
}
