// Stand-in for the host platform's AfterF7SelectEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.field.events;

public class AfterF7SelectEvent {
	public Object getSource() {
		throw new UnsupportedOperationException();
	}
}
