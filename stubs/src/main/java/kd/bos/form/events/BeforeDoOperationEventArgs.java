// Stand-in for the host platform's BeforeDoOperationEventArgs: an operation about to run; a plug-in may cancel it.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs {
	private final AbstractOperate source;
	private final ListSelectedRowCollection selected;
	private boolean cancel;

	public BeforeDoOperationEventArgs(AbstractOperate source, ListSelectedRowCollection selected) {
		this.source = source;
		this.selected = selected;
	}

	public Object getSource() {
		return source;
	}

	/** The rows selected in the list the operation runs on (none on a form). */
	public ListSelectedRowCollection getListSelectedData() {
		return selected;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}
}
