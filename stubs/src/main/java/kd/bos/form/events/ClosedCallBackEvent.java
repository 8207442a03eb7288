// Stand-in for the host platform's ClosedCallBackEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

public class ClosedCallBackEvent {
	public String getActionId() {
		throw new UnsupportedOperationException();
	}

	public Object getReturnData() {
		throw new UnsupportedOperationException();
	}
}
