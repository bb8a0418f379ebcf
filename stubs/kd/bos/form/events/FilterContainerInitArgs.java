// Stand-in for the host platform (kd.bos): arguments of filterContainerInit.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, List<FilterColumn> columns) {
        super(source);
        this.event = new FilterContainerInitEvent(columns);
    }

    public List<FilterColumn> getCommonFilterColumns() { return event.getCommonFilterColumns(); }

    public FilterContainerInitEvent getFilterContainerInitEvent() { return event; }
}
