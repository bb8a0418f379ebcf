// Stand-in for the host platform (kd.bos): a list's grid.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private standin.FormView fv() { return (standin.FormView) view; }

    public void addHyperClickListener(HyperLinkClickListener listener) { listen("hyperlink", listener); }

    public ListSelectedRowCollection getSelectedRows() { return fv().getSelectedRows(); }

    public Object getFocusRowPkId() { return fv().getFocusRowPkId(); }

    public void refresh() { fv().refresh(); }

    public void refreshData() { fv().refresh(); }

    public void setFilter(QFilter filter) { fv().setListFilter(filter); }

    public void setFilterParameter(FilterParameter p) { fv().setListFilter(p == null ? null : p.getFilter()); }
}
