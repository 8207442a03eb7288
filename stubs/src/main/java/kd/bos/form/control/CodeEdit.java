// Stand-in for the host platform's CodeEdit (signatures only until its issue gives it behaviour).
package kd.bos.form.control;

public class CodeEdit extends Control {
	public void setText(String text) {
		throw new UnsupportedOperationException();
	}

	public String getText() {
		throw new UnsupportedOperationException();
	}
}
