// Stand-in for the host platform's BeforeFieldPostBackEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

public class BeforeFieldPostBackEvent {
	public int getRowIndex() {
		throw new UnsupportedOperationException();
	}

	public Object getSource() {
		throw new UnsupportedOperationException();
	}

	public Object getValue() {
		throw new UnsupportedOperationException();
	}

	public void setCancel(boolean flag) {
		throw new UnsupportedOperationException();
	}
}
