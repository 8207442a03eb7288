// Stand-in for the host platform's CellStyle: the style of one cell of a list.
package kd.bos.entity.report;

public class CellStyle {
	private String fieldKey;
	private String foreColor;
	private int row;

	public CellStyle() {
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	public String getForeColor() {
		return foreColor;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getRow() {
		return row;
	}
}
