// Stand-in for the host platform's SplitContainer (signatures only until its issue gives it behaviour).
package kd.bos.form.control;

public class SplitContainer extends Control {
	public void hidePanel(SplitDirection splitDirection, boolean flag) {
		throw new UnsupportedOperationException();
	}
}
