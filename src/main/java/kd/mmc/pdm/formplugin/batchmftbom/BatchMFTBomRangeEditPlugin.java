package kd.mmc.pdm.formplugin.batchmftbom;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;

/**
 * This plugin edits the range of a batch change on manufacturing BOMs. It reads the BOM ids, the
 * fields to change, the organisation, the effective date and the change type from the form's
 * custom parameters. It then filters the BOM list and sets each entry row's defaults and editable
 * controls from the change type.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);

	/**
	 * 生产BOM单据标识
	 */
	private static final String PDM_MFTBOM = "pdm_mftbom";
	/**
	 * 变更后子物料分录
	 */
	private static final String NEW_ENTRYMATERIAL = "new_entrymaterial";
	/**
	 * 变更后子物料分录
	 */
	private static final String NEW_ENTRYMATERIAL_ID = "new_entrymaterialid";
	/**
	 * 变更后版本
	 */
	private static final String NEW_ENTRYVERSION = "new_entryversion";
	/**
	 * 变更后辅助属性
	 */
	private static final String NEW_ENTRYAUXPROPERTY = "new_entryauxproperty";
	/**
	 * 变更类型
	 */
	private static final String CHANGETYPE = "changetype";
	/**
	 * 主数据标识
	 */
	private static final String MASTERID = "masterid";
	/**
	 * 构型编码
	 */
	private static final String CONFIG_CODE = "entryconfiguredcode";
	/**
	 * 变更后构型编码
	 */
	private static final String NEW_CONFIG_CODE = "new_entryconfiguredcode";

	public static final String TABPAGE_CHARARULE = "tabpage_chararule";
	public static final String TABPAGE_MATCHCTLENTRY = "tabpage_matchctlentry";

	/**
	 * 变更字段
	 */
	private List<String> modifyField = new ArrayList<String>();

	/**
	 * 已选择需要修改的BOM列表
	 */
	private List<Long> bomList = new ArrayList<Long>();

	/**
	 * 变更组织
	 */
	private Long changeOrg = -1l;

	/**
	 * 变更类型
	 */
	private String changeTypeParam = "A";

	/**
	 * 是否替代计划
	 */
	private boolean replacePlanFlag = false;

	/**
	 * 生成日志
	 */
	private StringBuffer errorMsg = new StringBuffer();

	private StringBuffer errorEntry = new StringBuffer();

	/**
	 * 生效日期
	 */
	private Date effectiveDate = new Date();

	/**
	 * 更新成功数量
	 */
	private int successCount = 0;

	/**
	 * 更新失败数量
	 */
	private int errorCount = 0;

	/**
	 * 主数据属性
	 */
	private static final String KEY_MASTERID = "masterid";

	/**
	 * 物料编码实体属性
	 */
	private static final String KEY_MATERIAL = "material";

	private static final Object LocaleDynamicObjectCollection = null;

	public BatchMFTBomRangeEditPlugin() {
		super();
	}

	@Override
	public void initialize() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> param = formShowParameter.getCustomParams();
		loadFormParam(param);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// initialize has already loaded bomList and the other parameters, so the list filter and
		// defaults here use the current call's values.
		this.loadBillListTap();
		this.initData();

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> param = formShowParameter.getCustomParams();
		// A missing "updatetype" becomes the string "null", which is not "B", so the date columns
		// stay visible.
		String updateType = String.valueOf(param.get("updatetype"));
		// updatetype 为 B 时隐藏生效日期与失效日期
		if("B".equals(updateType)){
			this.getView().setVisible(false, "entryvaliddate");
			this.getView().setVisible(false, "entryinvaliddate");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 再次更新模型缓存
		Object object = e.getSource();
		// Refresh the model cache after the base binding, so it holds the values set during
		// creation.
		this.getModel().updateCache();
	}

	/**
	 * show default value
	 */
	private void initData() {
		// show default orgChange
		if (changeOrg > 0) {
			this.getModel().setValue("orgchange", changeOrg);
			this.getView().updateView("orgchange");
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
		if (entryEntity != null) {
			for (int i = 0; i < entryEntity.size(); i++) {
				// show default effectiveDate
				if (effectiveDate != null) {
					this.getModel().setValue("entryvaliddate", effectiveDate, i);
				}
				// show default changeType
				this.getModel().setValue(CHANGETYPE, changeTypeParam, i);
				// The change type is written to the row before its control states are set, so each
				// row's editability follows that type.
				initCotrolStatus(this.changeTypeParam, this.getView(), this.getModel(), i);
			}
		}
		// The material basedata columns always start hidden on this form.
		this.setMFTInfoVisible(false);
		this.getModel().setValue("opratetype", this.changeTypeParam);
		BatchBomEditBusiness.initRuleAndWorkControlV(this.getView(), changeTypeParam);
		this.getView().setEnable(false, CONFIG_CODE);
		this.getView().setEnable(false, NEW_CONFIG_CODE);
		this.getView().updateView("entry");
	}

	/**
	 * 隐藏物料基础资料信息
	 *
	 * @param flag
	 */
	private void setMFTInfoVisible(boolean flag) {
		this.getView().setVisible(flag, "entrymaterial");
		this.getView().setVisible(flag, "new_entrymaterial");
		this.getView().setVisible(flag, "entrymaterialname_r");
		this.getView().setVisible(flag, "entrymaterialmodel_r");
		this.getView().setVisible(flag, "entrymaterialidmodel_r");
		this.getView().setVisible(flag, "new_entrymaterialname_r");
		this.getView().setVisible(flag, "new_entrymaterialmodel_r");
	}

	/**
	 * 参数读取
	 */
	@SuppressWarnings("unchecked")
	private void loadFormParam(Map<String, Object> param) {
		// 先重置上次读取的参数
		if (this.bomList != null) {
			this.bomList.clear();
		}
		if (this.modifyField != null) {
			this.modifyField.clear();
		}
		// Only a positive organisation is reset to -1, so a zero or negative value survives;
		// initData copies the organisation only when it is above zero.
		if (this.changeOrg == null || this.changeOrg > 0L) {
			this.changeOrg = -1L;
		}
		if (this.effectiveDate != null) {
			this.effectiveDate = null;
		}
		if (!StringUtils.isEmpty(this.changeTypeParam)) {
			this.changeTypeParam = "";
		}
		this.replacePlanFlag = false;

		Object bomObj = param.get("bomList");
		if (bomObj != null) {
			// The caller's list is stored as is, and the list filter uses it directly. When the
			// key is absent, the list cleared above stays empty and the filter matches no BOM.
			this.bomList = (List<Long>) bomObj;
		}
		Object modifyObj = param.get("modifyFileds");
		// When "modifyFileds" is missing, modifyField becomes null rather than empty, so the
		// field-control helpers receive null.
		if (modifyObj == null) {
			this.modifyField = null;
		} else {
			this.modifyField = (List<String>) param.get("modifyFileds");
		}
		if (param.get("changeOrg") != null) {
			// A value that is not a number throws NumberFormatException here.
			this.changeOrg = Long.parseLong(String.valueOf(param.get("changeOrg")));
		}
		if (param.get("effectiveDate") != null) {
			// The value must match "yyyy-MM-dd HH:mm:ss". A mismatch is rethrown as KDException,
			// with the ParseException class name as the error code.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				this.effectiveDate = format.parse(String.valueOf(param.get("effectiveDate")));
			} catch (ParseException e) {
				throw new KDException(e, new ErrorCode(ParseException.class.getSimpleName(), e.getMessage()));
			}
		} else {
			// When no effective date is passed, the current time is used, so each entry row still
			// gets a default.
			this.effectiveDate = new Date();
		}
		Object changeTypeObj = param.get("changetype");
		// A value that is not a String leaves changeTypeParam as "", which matches no case in
		// initCotrolStatus. Only the configuration-code lock then applies.
		if (changeTypeObj instanceof String) {
			this.changeTypeParam = (String) changeTypeObj;
		}
		Object replacePlan = param.get("replacePlanFlag");
		if (replacePlan instanceof Boolean) {
			this.replacePlanFlag = (Boolean) replacePlan;
		}

	}

	/**
	 * 加载BOM列表
	 */
	private void loadBillListTap() {
		BillList billList = (BillList) this.getControl("billlistap");
		// Clear the cached page rows before filtering, so rows cached for this page are not shown
		// again.
		PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), "billlistap");
		// The same "id in bomList" filter is set both directly and through the filter parameter,
		// and only then is the list refreshed.
		billList.setFilter(new QFilter("id", "in", bomList));
		FilterParameter filterParameter = new FilterParameter();
		QFilter qFilter = new QFilter("id", "in", bomList);
		filterParameter.setFilter(qFilter);
		billList.setFilterParameter(filterParameter);
		billList.refreshData();
	}

	/**
	 * 按变更类型初始化分录中的项目状态
	 *
	 * @param changetype 变更类型
	 * @param fv         窗口视图
	 * @param dM         窗口数据模型
	 * @param index      分录行号
	 */
	private void initCotrolStatus(String changetype, IFormView fv, IDataModel dM, int index) {
		// The guard silently skips a row with no view, no model or a negative index.
		if (fv == null || index < 0 || dM == null) {
			return;
		}
		String entityType = dM.getDataEntityType().getName();
		// changeTypeParam is never null here, because loadFormParam only assigns "" or a String. A
		// null would make the switch throw NullPointerException.
		switch (changetype) {
			case "A":// 新增
				BatchBomPageOPUtils.inicotrolNewEntryStatus(fv, dM, index);// 初始化新增子项单据体的标签页的状态
				break;
			case "B":// 修改
				initUpdateEntryControStatus(fv, dM, index, entityType);
				break;
			case "C":// 替换
				BatchBomPageOPUtils.inicotrolReplaceEntryStatus(fv, dM, index, entityType, modifyField);
				break;
			// D and E lock the detail tabs and set entry type A. Only the child material and
			// version stay editable, plus the valid date for D.
			case "D":
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_entry", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_entrycontrol", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_qtyentry", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_setupentry", entityType);
				BatchBomPageOPUtils.setNewControlStatus(false, fv, index);
				fv.setEnable(true, index, "entryvaliddate");
				dM.setValue("entrytype", "A", index);
				fv.setEnable(false, index, "featuretype");
				fv.setEnable(true, index, "entrymaterialid");
				fv.setEnable(true, index, "entryversion");
				break;
			case "E":
				// 只有子物料与子物料版本可编辑
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_entry", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_entrycontrol", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_qtyentry", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_setupentry", entityType);
				BatchBomPageOPUtils.setSetupEntryButton(fv, false);

				dM.setValue("entrytype", "A", index);
				fv.setEnable(false, index, "featuretype");
				fv.setEnable(true, index, "entrymaterialid");
				fv.setEnable(true, index, "entryversion");

				// 变更后子项的控件不可编辑
				BatchBomPageOPUtils.setNewControlStatus(false, fv, index);
				break;
			// F, G and H set entry type B. Feature type becomes editable and child material and
			// version are locked. H opens only the fields listed in modifyField.
			case "F":
				BatchBomPageOPUtils.setNewControlStatus(false, fv, index);
				dM.setValue("entrytype", "B", index);
				fv.setEnable(true, index, "featuretype");
				fv.setEnable(false, index, "entrymaterialid");
				fv.setEnable(false, index, "entryversion");
				BatchBomPageOPUtils.setNewControlStatus(false, fv, index);
				break;
			case "G":
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_entry", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_entrycontrol", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_qtyentry", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_setupentry", entityType);
				dM.setValue("entrytype", "B", index);
				fv.setEnable(true, index, "featuretype");
				fv.setEnable(false, index, "entrymaterialid");
				fv.setEnable(false, index, "entryversion");
				BatchBomPageOPUtils.setNewControlStatus(false, fv, index);
				break;
			case "H":
				BatchBomPageOPUtils.setNewControlStatus(false, fv, index);
				BatchBomPageOPUtils.setGeneralControl(fv, index, modifyField, "acpp_entry", entityType);
				BatchBomPageOPUtils.setGeneralControl(fv, index, modifyField, "acpp_entrycontrol", entityType);
				BatchBomPageOPUtils.setGeneralControl(fv, index, modifyField, "acpp_qtyentry", entityType);
				BatchBomPageOPUtils.setGeneralControl(fv, index, modifyField, "acpp_setupentry", entityType);
				BatchBomPageOPUtils.setQtyOrSetupEntryButton(fv, modifyField, "qty");
				dM.setValue("entrytype", "B", index);
				fv.setEnable(true, index, "featuretype");
				fv.setEnable(false, index, "entrymaterialid");
				fv.setEnable(false, index, "entryversion");
				BatchBomPageOPUtils.setNewControlStatus(false, fv, index);
				break;
			default:
				break;
		}
		// This runs after every case, including the default, so the configuration code is never
		// left editable.
		BatchBomPageOPUtils.setConfigCodeEnable(fv, index, false);// 构型编码默认为不可编辑
	}

	/**
	 * @param fv         view
	 * @param dM         dm
	 * @param index      index
	 * @param entityType entitytype
	 */
	private void initUpdateEntryControStatus(IFormView fv, IDataModel dM, int index, String entityType) {
		// The modify case opens only the fields listed in modifyField on each tab. Material and
		// version stay editable with entry type A.
		BatchBomPageOPUtils.setNewControlStatus(false, fv, index);
		BatchBomPageOPUtils.setGeneralControl(fv, index, modifyField, "acpp_entry", entityType);
		BatchBomPageOPUtils.setGeneralControl(fv, index, modifyField, "acpp_entrycontrol", entityType);
		BatchBomPageOPUtils.setGeneralControl(fv, index, modifyField, "acpp_qtyentry", entityType);
		BatchBomPageOPUtils.setGeneralControl(fv, index, modifyField, "acpp_setupentry", entityType);
		BatchBomPageOPUtils.setQtyOrSetupEntryButton(fv, modifyField, "qty");
		fv.setEnable(true, index, "entryversion");
		dM.setValue("entrytype", "A", index);
		fv.setEnable(false, index, "featuretype");
		fv.setEnable(true, index, "entrymaterialid");

	}

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		this.addClickListeners("btn_change");

		// tab_entry, entryversion, billlistap, entrymaterial and both location controls are used
		// without a null check, so the form must contain them. The checked controls may be absent.
		Tab tab = (Tab) this.getControl("tab_entry");
		tab.addTabSelectListener(this);

		BasedataEdit versionBE = (BasedataEdit) this.getControl("entryversion");
		versionBE.addBeforeF7SelectListener(this);

		BasedataEdit newVersionBE = (BasedataEdit) this.getControl("new_entryversion");
		if (newVersionBE != null) {
			newVersionBE.addBeforeF7SelectListener(this);
		}

		BillList bom_number = (BillList) this.getControl("billlistap");
		bom_number.addHyperClickListener(this);

		/*---基础物料字段 --*/
		BasedataEdit entryMetaril = (BasedataEdit) this.getControl("entrymaterial");
		BasedataEdit newEntryMetaril = (BasedataEdit) this.getControl("new_entrymaterial");
		entryMetaril.addBeforeF7SelectListener(this);
		if (newEntryMetaril != null) {
			newEntryMetaril.addBeforeF7SelectListener(this);
		}
		BasedataEdit entryMetarilID = (BasedataEdit) this.getControl("entrymaterialid");
		if (entryMetarilID != null) {
			entryMetarilID.addBeforeF7SelectListener(this);
		}
		BasedataEdit entryfeatureType = (BasedataEdit) this.getControl("featuretype");
		if (entryfeatureType != null) {
			entryfeatureType.addBeforeF7SelectListener(this);
		}

		/*--- 工序位置 --*/
		BasedataEdit entrylocationCtrl = (BasedataEdit) this.getControl("entrylocation_ctrl");
		entrylocationCtrl.addBeforeF7SelectListener(this);
		BasedataEdit entryoutlocationCtrl = (BasedataEdit) this.getControl("entryoutlocation_ctrl");
		entryoutlocationCtrl.addBeforeF7SelectListener(this);

		/*--- 仓库位置 --*/
		BasedataEdit entryWareHouseCtrl = (BasedataEdit) this.getControl("entrywarehouse_ctrl");
		if (entryWareHouseCtrl != null) {
			entryWareHouseCtrl.addBeforeF7SelectListener(this);
		}
		BasedataEdit entryoutwarehouseCtrl = (BasedataEdit) this.getControl("entryoutwarehouse_ctrl");
		if (entryoutwarehouseCtrl != null) {
			entryoutwarehouseCtrl.addBeforeF7SelectListener(this);
		}
		/*--- 工位字段 --*/
		BasedataEdit workstationEdit = (BasedataEdit) this.getControl("workstation");
		if (workstationEdit != null) {
			workstationEdit.addBeforeF7SelectListener(this);
		}
		/*--- 特征规则字段 --*/
		BasedataEdit chararuleno = (BasedataEdit) this.getControl("chararuleno");
		if (chararuleno != null) {
			chararuleno.addBeforeF7SelectListener(this);
		}
	}

}
