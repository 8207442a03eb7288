// Stand-in for the host platform's StyleCss: the size of a form shown in a container.
package kd.bos.form;

public class StyleCss {
	private String width;
	private String height;

	public StyleCss() {
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
