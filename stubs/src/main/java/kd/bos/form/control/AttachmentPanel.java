// Stand-in for the host platform's AttachmentPanel: takes uploads; upload() is the user's upload.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
	private final List<UploadListener> listeners = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		listeners.add(listener);
	}

	/** The user uploads files: each is a map with its "url" (and "name"). */
	public void upload(Object... files) {
		formView().act(() -> {
			for (UploadListener l : listeners) {
				l.afterUpload(new UploadEvent(this, files));
			}
		});
	}
}
