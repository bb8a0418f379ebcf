// Stand-in for the host platform (kd.bos): a plain report column.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    public ReportColumn(String fieldKey) { setFieldKey(fieldKey); }
}
