// Stand-in for the host platform's BillListHyperLinkClickEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
	public ListSelectedRow getCurrentRow() {
		throw new UnsupportedOperationException();
	}
}
