// Stand-in for the host platform's OpenStyle: how and where a form opens; kept, not drawn.
package kd.bos.form;

public class OpenStyle {
	private ShowType showType;
	private String targetKey;
	private StyleCss inlineStyleCss;

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public ShowType getShowType() {
		return showType;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}

	public String getTargetKey() {
		return targetKey;
	}

	public void setInlineStyleCss(StyleCss css) {
		this.inlineStyleCss = css;
	}
}
