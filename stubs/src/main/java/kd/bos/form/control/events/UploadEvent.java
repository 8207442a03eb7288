// Stand-in for the host platform's UploadEvent (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public class UploadEvent {
	public Object[] getUrls() {
		throw new UnsupportedOperationException();
	}
}
