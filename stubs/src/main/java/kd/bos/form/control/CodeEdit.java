// Stand-in for the host platform's CodeEdit: a code editor that keeps its text.
package kd.bos.form.control;

public class CodeEdit extends Control {
	private String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
