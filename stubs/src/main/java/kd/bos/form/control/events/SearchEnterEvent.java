// Stand-in for the host platform's SearchEnterEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public class SearchEnterEvent {
	public String getText() {
		throw new UnsupportedOperationException();
	}
}
