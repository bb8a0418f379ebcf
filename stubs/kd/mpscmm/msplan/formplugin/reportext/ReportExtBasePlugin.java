// Stand-in for the maker's planning module (msplan report extension): the base of its report forms.
package kd.mpscmm.msplan.formplugin.reportext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * A report form whose result list shows one of several report entities. Subclasses name the list
 * control ({@link #getReportListAp()}) and the entity for a query ({@link #getReportEntity}); the
 * query itself is the host's (the filter panel's search, or the runner's {@code query}), run by
 * the form's data plug-in. The other hooks are empty here.
 */
public class ReportExtBasePlugin extends AbstractReportFormPlugin {

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    /** Notes on the view which report entity the list shows for this query. */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        String entity = getReportEntity(queryParam);
        if (entity != null && getView() instanceof standin.FormView) {
            ((standin.FormView) getView()).record("report entity: " + entity + " in " + getReportListAp());
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public Set<String> sortAndFilterFieldSet() {
        return new HashSet<String>();
    }

    /** Export file names; the subclass adds its name. */
    public void setExcelName(List<String> names) {
    }

    public void addToEntry(String excelData) {
    }

    public String getReportListAp() {
        return "reportlistap";
    }

    public String getReportEntity(ReportQueryParam queryParam) {
        return null;
    }
}
