// Stand-in for the host platform (kd.bos): listener of progress polls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
