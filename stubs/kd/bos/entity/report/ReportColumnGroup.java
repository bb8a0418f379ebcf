// Stand-in for the host platform (kd.bos): a group of report columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public ReportColumnGroup(String fieldKey) { setFieldKey(fieldKey); }

    public List<AbstractReportColumn> getChildren() { return children; }
}
