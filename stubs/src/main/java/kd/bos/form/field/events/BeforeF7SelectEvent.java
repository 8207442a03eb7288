// Stand-in for the host platform's BeforeF7SelectEvent: an F7 list about to open; listeners may add filters or cancel it.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent {
	private final Object source;
	private final IDataEntityProperty property;
	private final String sourceMethod;
	private List<QFilter> filters = new ArrayList<>();
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, String sourceMethod) {
		this.source = source;
		this.property = property;
		this.sourceMethod = sourceMethod;
	}

	public void addCustomQFilter(QFilter filter) {
		filters.add(filter);
	}

	public void setCustomQFilters(List<QFilter> filters) {
		this.filters = new ArrayList<>(filters);
	}

	public List<QFilter> getCustomQFilters() {
		return filters;
	}

	public Object getSource() {
		return source;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	/** "click" for the F7 button, "getLookUpList" for a typed lookup. */
	public String getSourceMethod() {
		return sourceMethod;
	}
}
