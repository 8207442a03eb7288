// Stand-in for the host platform's BeforeF7ViewDetailEvent: the record of a reference field about to be shown.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final transient Object pkId;
	private boolean cancel;

	public BeforeF7ViewDetailEvent(Object source, Object pkId) {
		super(source);
		this.pkId = pkId;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}

	public Object getPkId() {
		return pkId;
	}
}
