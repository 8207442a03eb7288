// Stand-in for the host platform's ListRowClickEvent: a click on a row of a list, with the rows selected.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final transient ListSelectedRow current;
	private final ListSelectedRowCollection selected;

	public ListRowClickEvent(Object source, ListSelectedRow current, ListSelectedRowCollection selected) {
		super(source);
		this.current = current;
		this.selected = selected;
	}

	public ListSelectedRow getCurrentListSelectedRow() {
		return current;
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		return selected;
	}
}
