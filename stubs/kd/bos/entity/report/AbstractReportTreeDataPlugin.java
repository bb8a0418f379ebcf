// Stand-in for the host platform (kd.bos): the data plug-in of a tree report.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {
    private ReportQueryParam queryParam;

    public void setQueryParam(ReportQueryParam queryParam) { this.queryParam = queryParam; }

    public abstract List<TreeNode> query(ReportQueryParam param, String nodeId) throws Throwable;
}
