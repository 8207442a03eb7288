// Stand-in for the host platform's CellStyle (signatures only until its issue gives it behaviour).
package kd.bos.entity.report;

public class CellStyle {
	public CellStyle() {
	}

	public void setFieldKey(String text) {
		throw new UnsupportedOperationException();
	}

	public void setForeColor(String text) {
		throw new UnsupportedOperationException();
	}

	public void setRow(int number) {
		throw new UnsupportedOperationException();
	}
}
