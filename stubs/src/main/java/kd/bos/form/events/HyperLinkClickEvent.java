// Stand-in for the host platform's HyperLinkClickEvent: a click on a link cell of a grid or list.
package kd.bos.form.events;

public class HyperLinkClickEvent {
	private final Object source;
	private final String fieldName;
	private final int rowIndex;

	public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
		this.source = source;
		this.fieldName = fieldName;
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Object getSource() {
		return source;
	}
}
