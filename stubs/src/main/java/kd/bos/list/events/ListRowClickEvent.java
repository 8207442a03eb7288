// Stand-in for the host platform's ListRowClickEvent (signatures only until its issue gives it behaviour).
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent {
	public ListSelectedRow getCurrentListSelectedRow() {
		throw new UnsupportedOperationException();
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		throw new UnsupportedOperationException();
	}
}
