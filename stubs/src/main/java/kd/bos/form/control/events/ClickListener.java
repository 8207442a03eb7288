// Stand-in for the host platform's ClickListener (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
	default void click(EventObject eventObject) {
	}
}
