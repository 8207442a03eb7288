// Stand-in for the host platform's BeforeFieldPostBackEvent: a value the user typed, before it reaches the model.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent {
	private final Object source;
	private final Object value;
	private final int rowIndex;
	private boolean cancel;

	public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex) {
		this.source = source;
		this.value = value;
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getSource() {
		return source;
	}

	public Object getValue() {
		return value;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}
}
