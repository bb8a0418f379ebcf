// Stand-in for the host platform (kd.bos): files handed to an upload control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** Each url is a Map with "type" and "url". */
    public Object[] getUrls() { return urls; }
}
