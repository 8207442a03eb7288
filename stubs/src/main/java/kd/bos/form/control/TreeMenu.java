// Stand-in for the host platform's TreeMenu (signatures only until its issue gives it behaviour).
package kd.bos.form.control;

public class TreeMenu extends Control {
	public void treeMenuClick(String text, String text2) {
		throw new UnsupportedOperationException();
	}
}
