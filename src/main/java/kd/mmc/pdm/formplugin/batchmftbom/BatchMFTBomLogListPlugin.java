/*
 * Handles hyperlink clicks in the batch manufacturing BOM log list, opening either the BOM
 * referenced by a log detail entry or the detailed log of the clicked record. The click handler
 * cancels default link handling, reads the header and entry keys of the clicked row, and routes by
 * field name to linkBom or linkContent. Both open a form through showForm and return false when
 * there is nothing to open, which produces a tip.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批量工艺BOM操作日志列表
 * 包括查看日志信息、查看日志创建的BOM一级定位到日志详情二级定位
 */

public class BatchMFTBomLogListPlugin extends AbstractListPlugin {
	private static final String PDM_MFTBOM = "pdm_mftbom";
	private static final String PDM_BATCHMFTBOMLOG = "pdm_batchmftbomlog";
	private static final String BOM_NUMBER = "bomnum";
	private static final String SHOWCONTENT = "showcontent";
	private static final String PDM_BATCHLOGDERAIL = "pdm_batchlogdetail";
	/**
	 * Parameter key under which showForm passes the record id, as a string.
	 */
	private static final String PKID = "pkId";
	private static final String BILLLISTID = "billlistap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		@SuppressWarnings("unused")
		BillList bom_number = (BillList)this.getControl(BILLLISTID);
	}
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		
		BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
		if(currentRow == null) return;
		
		Object primaryKeyValue = currentRow.getPrimaryKeyValue();//主单据的id
		Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();//分录id
		// A key that is not a Long, including null, stays at -1, which linkContent, linkBom and
		// showForm all treat as nothing to open.
		Long pkId = -1L;
		Long entryPkId = -1L;
		if(primaryKeyValue instanceof Long){
			pkId = (Long) primaryKeyValue;
		}
		if(entryPrimaryKeyValue instanceof Long){
			entryPkId = (Long) entryPrimaryKeyValue;
		}
		String eventName = hyperLinkClickEvent.getFieldName();
		int rowIndex = hyperLinkClickEvent.getRowIndex();//分录索引
		// Default hyperlink handling is cancelled before dispatch, so a field name that matches no
		// case opens nothing at all.
		args.setCancel(true);
		
		// 查看BOM组装日志
		boolean flag = true;
		switch (eventName) {
		case BOM_NUMBER:
			
			
			// The BOM id is read from the log through the clicked entry's id; if no entry matches
			// or bomid is not a Long, bomId stays -1 and linkBom returns false.
			QFilter qfFilter = new QFilter("logdetailentry.id","=",entryPkId);
			DynamicObject queryOne = QueryServiceHelper.queryOne(PDM_BATCHMFTBOMLOG, "logdetailentry.bomnum,logdetailentry.bomid", new QFilter[] {qfFilter});
			Object bomPKObj = queryOne == null ? null : queryOne.get("logdetailentry.bomid");
			Long bomId = -1L;
			if(bomPKObj instanceof Long){
				bomId = (Long) bomPKObj;
			}
			flag = linkBom(rowIndex,bomId);
			if (!flag) {
				this.getView().showTipNotification(ResManager.loadKDString("选择的BOM不存在", "BatchMFTBomLogListPlugin_0", "mmc-pdm-formplugin"));
			}
			break;
		case SHOWCONTENT:
			// Uses the header id, so every entry row of one log opens the same detail log in a
			// modal view-only window.
			flag = linkContent(pkId);
			if (!flag) {
				this.getView().showTipNotification(ResManager.loadKDString("选择的BOM不存在", "BatchMFTBomLogListPlugin_0", "mmc-pdm-formplugin"));
			}
			break;

		default:
			break;
		}
	}
	/**
	 * 查看组装内容日志
	 */
	private boolean linkContent(Long pkId) {
		if(pkId < 0L) return  false;
		return this.showForm(PDM_BATCHLOGDERAIL, pkId, ShowType.Modal,OperationStatus.VIEW);
		
	}
	/**
	 * 显示单据详情
	 */
	private boolean showForm(String formId, Long pkId, ShowType showType, OperationStatus oprstatus) {
		if (StringUtils.isEmpty(formId) || pkId < 0L) {
			return false;
		}
		Map<String, Object> para = new HashMap<>();
		para.put("formId", formId);
		para.put(PKID, String.valueOf(pkId));
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		// The page id is the form id followed by the key; for example, pdm_mftbom with 1001 gives
		// "pdm_mftbom1001", so each record gets its own page id.
		showParameter.setPageId(formId + String.valueOf(pkId));
		showParameter.getOpenStyle().setShowType(showType);
		showParameter.setStatus(oprstatus);
		this.getView().showForm(showParameter);

		return true;
	}
	private boolean linkBom(int rowIndex, Long clickBomID) {
		// rowIndex only has to be non-negative; the lookup itself uses just the BOM id.
		if (rowIndex < 0 || clickBomID<0L) {
			return false;
		}
		
		QFilter qFilterNo = new QFilter("id", "=", clickBomID);
		
		// The BOM opens in a new main tab for editing only when it exists and its queried id is a
		// Long; otherwise false is returned and the caller shows a tip.
		boolean exists = QueryServiceHelper.exists(PDM_MFTBOM, new QFilter[] { qFilterNo });
		if(exists){
			DynamicObject bomDO = QueryServiceHelper.queryOne(PDM_MFTBOM, "id", new QFilter[] { qFilterNo });
			Object bomObj = bomDO.get("id");
			if (bomObj instanceof Long) {
				return showForm(PDM_MFTBOM, clickBomID, ShowType.MainNewTabPage, OperationStatus.EDIT);
			} 
		}
		return false;
		
	}
	
	
}
