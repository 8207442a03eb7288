// Stand-in for the host platform's AfterF7SelectEvent: an F7 pick was set on its field.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public AfterF7SelectEvent(Object source) {
		super(source);
	}
}
