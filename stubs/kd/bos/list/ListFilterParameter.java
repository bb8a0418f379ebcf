// Stand-in for the host platform (kd.bos): filters a list (or F7 lookup) applies.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() { return qFilters; }

    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters; }

    public void setFilter(QFilter filter) { this.filter = filter; }

    /** Host use: every filter, the single one first. */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) all.add(filter);
        for (QFilter q : qFilters) if (q != null) all.add(q);
        return all;
    }
}
