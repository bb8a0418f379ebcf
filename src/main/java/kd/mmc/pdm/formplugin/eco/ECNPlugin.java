/*
 * Runs the engineering change for each bill audited on the pdm_eco form, then refreshes what the
 * user sees. The plugin loads the successfully audited bills and passes each one to
 * ECNUtil.exeECNOp. A bill counts as a success only when that call returns an empty string. When
 * any bill fails, it shows one summary message with the success and failure counts and the
 * collected errors. The list or bill view is then refreshed the same way ECNNewPlugin does, but it
 * reads from pdm_eco.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.ECNUtil;

public class ECNPlugin extends AbstractFormPlugin{

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opr = e.getOperateKey();
		OperationResult or = e.getOperationResult();
		// 工程变更
		if (opr.equalsIgnoreCase("audit")) {
			List<Object> pks = or.getSuccessPkIds();
			ORM orm=ORM.create();
			// The new empty object is built only to obtain the pdm_eco type that load needs.
			DynamicObject o=orm.newDynamicObject("pdm_eco");
			DynamicObject[] datas = BusinessDataServiceHelper.load(pks.toArray(new Object[pks.size()]),
					o.getDynamicObjectType());
			StringBuilder errors = new StringBuilder();
			int success = 0;
			// Each bill is processed on its own, so one failure does not stop the rest. A
			// KDBizException becomes a failure message, while any other exception ends the loop.
			for (int i = 0; i < datas.length; i++) {
				DynamicObject data = datas[i];
				try {
					String error = ECNUtil.exeECNOp(data, true, opr);
					// A non-empty returned string means the change failed for this bill, and the
					// bill is not counted as a success.
					if(!error.isEmpty()){
						errors.append(error);
					} else {
						success++;
					}
				} catch (KDBizException exp) {
					errors.append(exp.getMessage()).append("\r\n");
				}
			}
			
			// The summary appears only when something failed. For example, with 5 bills loaded and
			// 3 successes, it reads 3 succeeded and 2 failed, with the error text as details.
			if (errors.length() > 0) {
				// 错误消息
				getView().showMessage(
						String.format(ResManager.loadKDString("变更成功：%1$s条，失败：%2$s条", "ECNPlugin_0", "mmc-pdm-formplugin"),
								success, datas.length - success),
						errors.toString(), MessageTypes.Default);
			}
			
			// The refresh runs whether or not errors were shown, so the view reflects whatever
			// status the change wrote.
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			if (formShowParameter instanceof ListShowParameter) {
				
				// 调用刷新操作
				getView().invokeOperation("refresh");
				
			} else {
				// 单据界面,更新数据
				IDataModel dm = getModel();
				
				// 重新获取数据
				DynamicObject data = (DynamicObject) dm.getDataEntity();
				if (data != null) {
					QFilter qFilter = new QFilter("id","=", data.getPkValue());
					
					String selectFields = "id,pentry.id entryid, pentry.pentryexecstatus pentryexecstatus, pentry.pentryexecdate pentryexecdate";
					DynamicObjectCollection newDatas = QueryServiceHelper.query("pdm_eco", selectFields, new QFilter[] { qFilter });
					// 查到新的数据,赋值回实体
					if (newDatas != null && !newDatas.isEmpty()) {
						DynamicObjectCollection pentrys = dm.getEntryEntity("pentry");
						// Each model entry takes the status and date from the first query row with
						// the same entry id; an entry with no match keeps its values.
						for (int i = 0; i < pentrys.size(); i++) {
							DynamicObject pentry = (DynamicObject) pentrys.get(i);
							String entryID = String.valueOf(pentry.getPkValue());
							
							for (DynamicObject newData : newDatas) {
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
	
}
