// Stand-in for the host platform's attachment upload listener.
package kd.bos.form.control.events;

public interface UploadListener {
}
