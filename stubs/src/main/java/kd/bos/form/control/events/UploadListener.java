// Stand-in for the host platform's UploadListener (signatures only until its issue gives it behaviour).
package kd.bos.form.control.events;

public interface UploadListener {
}
