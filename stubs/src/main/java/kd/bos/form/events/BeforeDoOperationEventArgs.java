// Stand-in for the host platform's BeforeDoOperationEventArgs (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs {
	public Object getSource() {
		throw new UnsupportedOperationException();
	}

	public ListSelectedRowCollection getListSelectedData() {
		throw new UnsupportedOperationException();
	}

	public void setCancel(boolean flag) {
		throw new UnsupportedOperationException();
	}
}
