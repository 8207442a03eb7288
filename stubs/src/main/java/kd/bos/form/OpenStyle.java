// Stand-in for the host platform's OpenStyle (signatures only until its issue gives it behaviour).
package kd.bos.form;

public class OpenStyle {
	public void setShowType(ShowType showType) {
		throw new UnsupportedOperationException();
	}

	public void setTargetKey(String text) {
		throw new UnsupportedOperationException();
	}

	public void setInlineStyleCss(StyleCss styleCss) {
		throw new UnsupportedOperationException();
	}
}
