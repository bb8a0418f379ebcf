/*
 * After an audit, looks up the stored error text of each successfully audited engineering change
 * bill in pdm_bom_eco and shows it as one tip notification. The two public overloads differ only
 * in where the ids come from and which view gets the tip: the list overload reads them from the
 * operation result, and the report overload takes them directly. Both share getAuditErrorMsg, and
 * nothing is shown when no bill has error text.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 审核后提示工程变更单的报错信息
 */
public class ECNAfterAuditUtils {

	/**
	 * ECN单据列表界面消息提示
	 * @param e
	 * @param view
	 */
	public static void throwMsg(AfterDoOperationEventArgs e, IFormView view) {
		List<Object> auditSuccessIds = e.getOperationResult().getSuccessPkIds();
		// An empty id list returns at once, so no query runs.
		if (PlatformUtils.isNullList(auditSuccessIds))
			return;
		String msg = getAuditErrorMsg(auditSuccessIds);
		if (!StringUtils.isEmpty(msg)) {
			view.showTipNotification(msg);
		}
	}
	/**
	 * ECN单据报表界面消息提示
	 * @param auditSuccessIds
	 * @param view
	 */
	public static void throwMsg(List<Object> auditSuccessIds, IReportView view) {
		if (PlatformUtils.isNullList(auditSuccessIds))
			return;
		String msg = getAuditErrorMsg(auditSuccessIds);
		if (!StringUtils.isEmpty(msg)) {
			view.showTipNotification(msg);
		}
	}

	/**
	 * 从数据库中获取eco单报错信息
	 * @param auditSuccessIds
	 * @return
	 */
	private static String getAuditErrorMsg(List<Object> auditSuccessIds) {
		StringBuilder sb = new StringBuilder();
		// Matches every successfully audited bill id in a single query.
		QFilter qfilter = new QFilter("id", "in", auditSuccessIds);
		// try-with-resources closes the DataSet even when reading a row throws.
		try (DataSet ds = QueryServiceHelper.queryDataSet(ECNAfterAuditUtils.class.getName(),
				"pdm_bom_eco", "billno,errormsg", new QFilter[] { qfilter }, "")) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				String billno = arow.getString("billno");
				String errormsg = arow.getString("errormsg");
				// Bills with null or empty error text add nothing, so an all-clean audit yields an
				// empty string and no tip.
				if (errormsg == null || "".equals(errormsg))
					continue;
				String throwMsg = String.format(ResManager.loadKDString(
						"工程变更单[%1$s]影响订单时发生错误,请检查.%2$s", "ECNAfterAuditUtils01", "mmc-pdm-formplugin"),
						billno, errormsg);
				// Each bill gets its own line, so two failing bills give two lines separated by a
				// line break.
				sb.append(throwMsg).append("\r\n");
			}
		}
		return sb.toString();
	}	
	
}
