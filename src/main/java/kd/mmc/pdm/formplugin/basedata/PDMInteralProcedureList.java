/*
 * Serves the internal procedure base data list: it seeds a fixed set of preset records for one
 * organization and blocks changes to preset rows. The "initdata" operation reads the use
 * organization from the page cache and requires the add permission there. It then queries for any
 * of the preset numbers already created by that organization, and only when none exist does it
 * build, save and cache-clear the records and refresh the list. Before delete, enable, submit,
 * audit and similar operations, the selected rows are checked for the preset flag, and the
 * operation is cancelled if any match.
 */
package kd.mmc.pdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 
 * 内部工序为预置数据，需初始化
 */
public class PDMInteralProcedureList extends AbstractListPlugin {
	/**
	 * Form id of the internal procedure entity, used for the queries, the new objects, the saves
	 * and the permission check.
	 */
	public static final String ENTITY = "pdm_internalprocedure";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		String useOrgId = "";
		// Only the initdata operation is handled here; any other operation key leaves this method
		// with no effect.
		if ("initdata".equals(operateKey)) {
			// 判断使用组织是否为生产组织
			useOrgId = this.getPageCache().get("useOrg");
			// An empty cached value means no production organization was recorded for this page,
			// so initialization stops with a message.
			if ("".equals(useOrgId)) {
				this.getView().showMessage(ResManager.loadKDString("当前组织不为生产组织,不允许操作!",
						"PDMInteralProcedureList_11", "mmc-pdm-formplugin", new Object[0]));
				return;
			} else {

				StringBuilder error = new StringBuilder();
				boolean flag = false;
				// The add right is checked for the current user in the use organization; without
				// it a tip is shown and nothing is created.
				if (!checkFunctionPermission(useOrgId, ENTITY, "47156aff000000ac")) {
					flag = true;
					error.append(ResManager.loadKDString("无当前组织下内部工序新增权",
							"PDMInteralProcedureList_13", "mmc-pdm-formplugin", new Object[0]));
				}
				if (error.length() != 0) {
					error.append(ResManager.loadKDString("，请联系管理员。", "PDMInteralProcedureList_14",
							"mmc-pdm-formplugin", new Object[0]));
					this.getView().showTipNotification(error.toString());
					return;

				}
				// This list decides which records are seeded and in what order, because the array
				// below is sized and filled from it.
				ArrayList<String> numberList = new ArrayList<String>();

				numberList.add("110"); // 排队
				numberList.add("120"); // 加工
				numberList.add("130"); // 完工
				numberList.add("150"); // 工废
				numberList.add("180"); // 料废

				QFilter filter = new QFilter("number", "in", numberList);
				// The cached organization id must be a numeric string, since Long.valueOf rejects
				// anything else with a NumberFormatException.
				QFilter filter1 = new QFilter("createorg.id", "=", Long.valueOf(useOrgId));

				QFilter[] filters = new QFilter[] { filter, filter1 };
				DynamicObjectCollection deptCol = QueryServiceHelper.query(ENTITY, "id,name,createorg", filters, "id");
				// Seeding is all-or-nothing: if even one of these numbers already exists for this
				// organization, no record is created and no message is shown. For example, if only
				// 110 exists, 120 to 180 are not added either.
				if (deptCol.size() == 0) {
					// Slot i holds the record for numberList.get(i), so the saved array has five
					// entries in the same order as the list.
					DynamicObject[] dataEntities = new DynamicObject[numberList.size()];
					for (int i = 0; i < numberList.size(); i++) {
						DynamicObject internalprocedure = BusinessDataServiceHelper.newDynamicObject(ENTITY);
						// Sets the number and localized name for each code and switches on
						// automatic flags: 120 gets auto start-up, 130 gets auto completion,
						// backflush and warehousing, and 150 gets backflush. A code with no
						// matching case receives only the common fields below.
						switch (numberList.get(i)) {
						case "110":
							internalprocedure.set("number", "110");
							internalprocedure.set("name",
									ResManager.loadKDString("排队", "PDMInteralProcedureList_3", "mmc-pdm-formplugin"));
							break;

						case "120":
							internalprocedure.set("number", "120");
							internalprocedure.set("name",
									ResManager.loadKDString("加工", "PDMInteralProcedureList_4", "mmc-pdm-formplugin"));
							internalprocedure.set("autostartup", true);
							break;
						case "130":
							internalprocedure.set("number", "130");
							internalprocedure.set("name",
									ResManager.loadKDString("完工", "PDMInteralProcedureList_5", "mmc-pdm-formplugin"));
							internalprocedure.set("autocompletion", true);
							internalprocedure.set("autobackflush", true);
							internalprocedure.set("autowarehousing", true);
							break;
						case "140":
							internalprocedure.set("number", "140");
							internalprocedure.set("name",
									ResManager.loadKDString("不良", "PDMInteralProcedureList_6", "mmc-pdm-formplugin"));
							break;
						case "150":
							internalprocedure.set("number", "150");
							internalprocedure.set("name",
									ResManager.loadKDString("工废", "PDMInteralProcedureList_7", "mmc-pdm-formplugin"));
							internalprocedure.set("autobackflush", true);
							break;
						case "160":
							internalprocedure.set("number", "160");
							internalprocedure.set("name",
									ResManager.loadKDString("暂挂", "PDMInteralProcedureList_8", "mmc-pdm-formplugin"));
							break;
						case "170":
							internalprocedure.set("number", "170");
							internalprocedure.set("name",
									ResManager.loadKDString("委外", "PDMInteralProcedureList_9", "mmc-pdm-formplugin"));
							break;
						case "180":
							internalprocedure.set("number", "180");
							internalprocedure.set("name",
									ResManager.loadKDString("料废", "PDMInteralProcedureList_10", "mmc-pdm-formplugin"));
							break;
						default:
							break;
						}
						// Fields shared by every seeded record: enabled, created in the use
						// organization, status C, marked preset, control strategy 7, and creator,
						// submitter and auditor all set to the current user at the current time.
						internalprocedure.set("enable", "1");
						internalprocedure.set("createorg", useOrgId);// 主管组织
						internalprocedure.set("status", "C");
						internalprocedure.set("preset", true);
						internalprocedure.set("ctrlstrategy", "7");// 控制策略
						internalprocedure.set("creator", RequestContext.get().getUserId());// 创建人
						internalprocedure.set("createtime", new Date());// 创建时间
						internalprocedure.set("submiter", RequestContext.get().getUserId());// 提交人
						internalprocedure.set("submittime", new Date());// 提交时间
						internalprocedure.set("auditor", RequestContext.get().getUserId());// 审核人
						internalprocedure.set("audittime", new Date());// 审核时间
						dataEntities[i] = internalprocedure;
					}
					// All records are saved in one call, then the base data cache is cleared
					// record by record and the list is refreshed so the new rows show up.
					SaveServiceHelper.save(dataEntities);
					for (int i = 0; i < dataEntities.length; i++) {
						BaseDataServiceHelper.clearCache(dataEntities[i]);
					}
					this.getView().invokeOperation("refresh");
					this.getView()
							.showSuccessNotification(ResManager.loadKDString("初始化成功", "PDMInteralProcedureList_15",
									"mmc-pdm-formplugin", new Object[0]));
				}
			}
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
		String operateKey = operate.getOperateKey();
		// Only these operation keys are checked; any other operation, including new, passes
		// through untouched.
		if ("delete".equals(operateKey) || "disable".equals(operateKey) || "enable".equals(operateKey)
				|| "submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey)
				|| "unaudit".equals(operateKey) || "copy".equals(operateKey)) {
			if (listSelectedRowCollection.size() > 0) {
				// Selected primary keys are gathered, and one load then returns only those rows
				// whose preset flag is set.
				List<Long> nodeList = new ArrayList<Long>(4);
				for (int i = 0; i < listSelectedRowCollection.size(); i++) {
					// The key is converted through its string form, so a key whose text is not a
					// long makes Long.valueOf throw.
					String selectNode = String.valueOf(listSelectedRowCollection.get(i).getPrimaryKeyValue());
					nodeList.add(Long.valueOf(selectNode));
				}
				QFilter filter = new QFilter("id", "in", nodeList);
				QFilter preSetFilter = new QFilter("preset", "=", '1');
				DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY, "id,number,preset", 
						new QFilter[] { filter, preSetFilter });
				if(objs != null){
					// One message is shown per preset row found, and the whole operation is
					// cancelled. For example, selecting three rows of which two are preset shows
					// two messages and none of the three rows is processed.
					for(int i =0 ; i < objs.length;i++){
						String message = String.format(ResManager.loadKDString("编码:%s为预置数据,不允许操作!", 
								"PDMInteralProcedureList_12", "mmc-pdm-formplugin"), objs[i].getString("number"));
						this.getView().showMessage(message);
						args.setCancel(true);
					}
				}
			}
		}
	}

	private boolean checkFunctionPermission(String userOrg, String formId, String permissionItemId) {
		// Returns true only when the permission service answers 1; any other result counts as no
		// permission. The user id from the request context is parsed as a long.
		int result = PermissionServiceHelper.checkFunctionPermission(Long.parseLong(RequestContext.get().getUserId()),
				Long.parseLong(userOrg), formId, permissionItemId);
		return result == 1;
	}

	

}
