// Stand-in for the host platform (kd.bos): a basedata lookup closed with a choice.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private final Object value;
    private final int row;

    public AfterF7SelectEvent(Object source, Object value, int row) {
        super(source);
        this.value = value;
        this.row = row;
    }
}
