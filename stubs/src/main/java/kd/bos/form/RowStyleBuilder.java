// Stand-in for the host platform's RowStyleBuilder (signatures only until its issue gives it behaviour).
package kd.bos.form;

public class RowStyleBuilder {
	public RowStyleBuilder setRows(int[] intValues) {
		throw new UnsupportedOperationException();
	}

	public RowStyleBuilder setBackColor(String text) {
		throw new UnsupportedOperationException();
	}

	public RowStyleBuilder buildStyle() {
		throw new UnsupportedOperationException();
	}

	public RowStyleBuilder build() {
		throw new UnsupportedOperationException();
	}

	public void invokeControlMethod(IClientViewProxy iClientViewProxy, String text) {
		throw new UnsupportedOperationException();
	}
}
