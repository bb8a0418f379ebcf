// Stand-in for the host platform (kd.bos): an upload panel.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    public void addUploadListener(UploadListener listener) { listen("upload", listener); }
}
