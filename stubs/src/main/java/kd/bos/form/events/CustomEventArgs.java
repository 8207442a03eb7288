// Stand-in for the host platform's CustomEventArgs (signatures only until its issue gives it behaviour).
package kd.bos.form.events;

public class CustomEventArgs {
	public String getEventName() {
		throw new UnsupportedOperationException();
	}

	public String getEventArgs() {
		throw new UnsupportedOperationException();
	}
}
