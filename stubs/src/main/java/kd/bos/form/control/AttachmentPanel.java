// Stand-in for the host platform's AttachmentPanel (signatures only until its issue gives it behaviour).
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
	public void addUploadListener(UploadListener uploadListener) {
		throw new UnsupportedOperationException();
	}
}
