// Stand-in for the host platform's CellClickEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public class CellClickEvent {
	public String getFieldKey() {
		throw new UnsupportedOperationException();
	}

	public int getRow() {
		throw new UnsupportedOperationException();
	}
}
