// Stand-in for the host platform's ItemClickEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public class ItemClickEvent {
	public String getItemKey() {
		throw new UnsupportedOperationException();
	}
}
