// Stand-in for the host platform (kd.bos): listener of uploads.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent evt) {
    }
}
