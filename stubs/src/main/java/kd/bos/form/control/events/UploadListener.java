// Stand-in for the host platform's UploadListener: told when files are uploaded to an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
	default void afterUpload(UploadEvent event) {
	}
}
