// Stand-in for the host platform's RowClickEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public class RowClickEvent {
	public int getRow() {
		throw new UnsupportedOperationException();
	}
}
