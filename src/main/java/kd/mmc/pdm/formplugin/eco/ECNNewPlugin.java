/*
 * Handles the audit result on the pdm_bom_eco bill, from either its list or its single-bill form.
 * In a list, the plugin refreshes the rows and then shows the per-bill error tip from
 * ECNAfterAuditUtils. In the bill form, it re-reads each entry's execution status and execution
 * date from the database and writes them into the open model.
 */
package kd.mmc.pdm.formplugin.eco;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ECNNewPlugin extends AbstractFormPlugin{

	private static final Log logger = LogFactory.getLog(ECNNewPlugin.class);
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opr = e.getOperateKey();
		e.getOperationResult();
		// 工程变更
		if (opr.equalsIgnoreCase("audit")) {
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			// A ListShowParameter means the view is a list, which has no single data entity to
			// patch.
			if (formShowParameter instanceof ListShowParameter) {
				
				// 调用刷新操作
				getView().invokeOperation("refresh");
				// 弹出消息
				ECNAfterAuditUtils.throwMsg(e, getView());
				
			} else {
				// 单据界面,更新数据
				IDataModel dm = getModel();
				
				// 重新获取数据
				DynamicObject data = (DynamicObject) dm.getDataEntity();
				if (data != null) {
					// Only the open bill's primary key is queried, so newDatas holds one row per
					// pentry entry of that bill.
					QFilter qFilter = new QFilter("id","=", data.getPkValue());
					
					String selectFields = "id,pentry.id entryid, pentry.pentryexecstatus pentryexecstatus, pentry.pentryexecdate pentryexecdate";
					DynamicObjectCollection newDatas = QueryServiceHelper.query("pdm_bom_eco", selectFields, new QFilter[] { qFilter });
					// 查到新的数据,赋值回实体
					if (newDatas != null && !newDatas.isEmpty()) {
						DynamicObjectCollection pentrys = dm.getEntryEntity("pentry");
						// For each model entry i, the first query row whose entryid matches it
						// sets its status and date at row index i; an entry with no matching row
						// keeps its current values.
						for (int i = 0; i < pentrys.size(); i++) {
							DynamicObject pentry = (DynamicObject) pentrys.get(i);
							String entryID = String.valueOf(pentry.getPkValue());
							
							for (DynamicObject newData : newDatas) {
								// Ids are compared as strings, since the model key and the queried
								// entryid may be different types.
								if (!entryID.equalsIgnoreCase(newData.getString("entryid"))) {
									continue;
								}
								dm.setValue("pentryexecstatus", newData.get("pentryexecstatus"), i);
								dm.setValue("pentryexecdate", newData.get("pentryexecdate"), i);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		
	}

}
