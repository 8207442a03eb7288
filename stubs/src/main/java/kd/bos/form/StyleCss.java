// Stand-in for the host platform's StyleCss (signatures only until its issue gives it behaviour).
package kd.bos.form;

public class StyleCss {
	public StyleCss() {
	}

	public void setHeight(String text) {
		throw new UnsupportedOperationException();
	}

	public void setWidth(String text) {
		throw new UnsupportedOperationException();
	}
}
