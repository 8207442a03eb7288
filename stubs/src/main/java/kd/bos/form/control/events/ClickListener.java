// Stand-in for the host platform's ClickListener: told of clicks on a control; the event's source is the control.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
	default void click(EventObject event) {
	}
}
