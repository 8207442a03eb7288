// Stand-in for the host platform's HyperLinkClickEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

public class HyperLinkClickEvent {
	public int getRowIndex() {
		throw new UnsupportedOperationException();
	}

	public String getFieldName() {
		throw new UnsupportedOperationException();
	}

	public Object getSource() {
		throw new UnsupportedOperationException();
	}
}
