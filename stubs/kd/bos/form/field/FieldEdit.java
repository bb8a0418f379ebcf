// Stand-in for the host platform (kd.bos): a field editor control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
