// Stand-in for the host platform's BeforeF7SelectEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.field.events;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent {
	public void addCustomQFilter(QFilter qFilter) {
		throw new UnsupportedOperationException();
	}

	public Object getSource() {
		throw new UnsupportedOperationException();
	}

	public void setCancel(boolean flag) {
		throw new UnsupportedOperationException();
	}

	public void setCustomQFilters(List<QFilter> list) {
		throw new UnsupportedOperationException();
	}

	public IDataEntityProperty getProperty() {
		throw new UnsupportedOperationException();
	}

	public String getSourceMethod() {
		throw new UnsupportedOperationException();
	}
}
