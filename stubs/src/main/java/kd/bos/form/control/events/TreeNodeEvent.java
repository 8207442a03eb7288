// Stand-in for the host platform's TreeNodeEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public class TreeNodeEvent {
	public Object getNodeId() {
		throw new UnsupportedOperationException();
	}

	public Object getParentNodeId() {
		throw new UnsupportedOperationException();
	}
}
