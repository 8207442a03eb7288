// Stand-in for the host platform's BeforeF7ViewDetailEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.field.events;

public class BeforeF7ViewDetailEvent {
	public void setCancel(boolean flag) {
		throw new UnsupportedOperationException();
	}

	public Object getPkId() {
		throw new UnsupportedOperationException();
	}
}
