// Stand-in for the host platform's BeforeClosedEvent: a view about to close.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public BeforeClosedEvent(Object view) {
		super(view);
	}
}
