// Stand-in for the host platform (kd.bos): a basedata field editor with lookup listeners.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { listen("beforef7", listener); }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) { listen("afterf7", listener); }
}
