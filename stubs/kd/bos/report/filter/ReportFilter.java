// Stand-in for the host platform (kd.bos): a report's filter panel.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    private boolean collapse;

    /** Runs the report's query. */
    public void search() {
        if (view instanceof standin.FormView) ((standin.FormView) view).query();
    }

    public void setCollapse(boolean collapse) { this.collapse = collapse; }
}
