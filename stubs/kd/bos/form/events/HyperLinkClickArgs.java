// Stand-in for the host platform (kd.bos): arguments of a list's billListHyperLinkClick.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final HyperLinkClickEvent event;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event.getSource());
        this.event = event;
    }

    public String getFieldName() { return event.getFieldName(); }

    public HyperLinkClickEvent getHyperLinkClickEvent() { return event; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
