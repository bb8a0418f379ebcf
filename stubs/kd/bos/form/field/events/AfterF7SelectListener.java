// Stand-in for the host platform (kd.bos): listener of lookup choices.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
