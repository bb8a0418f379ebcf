// Stand-in for the host platform (kd.bos): a form's layout, its controls with their parents.
package kd.bos.metadata.form;

import java.util.List;

public class FormMetadata {
    private final String number;
    private final List<ControlAp<?>> items;

    public FormMetadata(String number, List<ControlAp<?>> items) {
        this.number = number;
        this.items = items;
    }

    /** Every control, each knowing its parent's id (a control's id is its key). */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    public ControlAp<?> getItem(String key) {
        for (ControlAp<?> ap : items) {
            if (ap.getKey().equalsIgnoreCase(key)) {
                return ap;
            }
        }
        return null;
    }
}
