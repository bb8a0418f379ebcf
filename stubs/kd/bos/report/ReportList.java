// Stand-in for the host platform (kd.bos): a report's result grid.
package kd.bos.report;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    public void addHyperClickListener(HyperLinkClickListener listener) { listen("hyperlink", listener); }
}
