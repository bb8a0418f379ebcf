/*
 * Applies one set of component-row edits to many manufacturing BOMs at once. initialize reads the
 * launch parameters (BOM ids, changed field names, change org, effective date and change type).
 * These values then set the BOM list filter, each entry row's defaults and which controls can be
 * edited. During editing, propertyChanged validates cells, restores rejected values and copies
 * each _ctrl control into the entry row named by entryseq_ctrl, while beforeF7Select narrows
 * lookups. On confirm, BOMs are either grouped by type and passed to the ECN business, or each one
 * is locked, checked, edited row by row, saved with the others, logged and unlocked.
 */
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
import java.util.HashMap;
import java.util.Iterator;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import java.util.HashSet;
import java.util.Set;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.util.ECNNewUtil;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.ORM;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.bos.form.control.SubEntryGrid;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * This plugin edits the range of a batch change on manufacturing BOMs. It reads the BOM ids, the
 * fields to change, the organisation, the effective date and the change type from the form's
 * custom parameters. It then filters the BOM list and sets each entry row's defaults and editable
 * controls from the change type.
 * <p>
 * Form plugin for changing a batch of manufacturing BOMs. It narrows F7 lookups on the change
 * form, opens a BOM from a hyperlink in the list, and checks the component rows before asking the
 * user to confirm the change.
 * <p>
 * 批量生产BOM区间变更
 * <p>
 * This is the form plugin for batch range edits of a manufacturing BOM. Controls suffixed with
 * _ctrl edit one entry row and are copied back to the matching entry field after each change.
 * <p>
 * Form plugin for editing component rows of a batch manufacturing BOM range. Each handler checks
 * one edited cell against the rest of its row or entry, and puts the old value back when the check
 * fails.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

	/**
	 * Shared log for the change run. changeBom writes the start, each BOM's result and the lock
	 * release here, and writeChangeBomLog records whether the log bill saved.
	 */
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

	/**
	 * Keys of the match-control and characteristic-rule tabs. tabSelected and afterDoOperation
	 * compare against the same text written out in place, not against these constants.
	 */
	public static final String TABPAGE_CHARARULE = "tabpage_chararule";
	public static final String TABPAGE_MATCHCTLENTRY = "tabpage_matchctlentry";

	/**
	 * 变更字段
	 * 用于标识当前的批量变更哪个属性
	 * Field names chosen for the range edit. checkQtyAndSetup uses them to pick its rule, so an
	 * empty list skips that check.
	 */
	private List<String> modifyField = new ArrayList<String>();

	/**
	 * 已选择需要修改的BOM列表
	 * BOM ids passed to queryMFTBOMEntryMaterialPK to narrow the material lookup for component
	 * rows.
	 */
	private List<Long> bomList = new ArrayList<Long>();

	/**
	 * 变更组织
	 * -1 means no change org is set. The value is passed to every material lookup.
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

	/**
	 * Holds the failure text of one BOM's change rows. changeBom replaces it with a new buffer
	 * before each BOM and copies it into errorMsg only when that BOM fails.
	 */
	private StringBuffer errorEntry = new StringBuffer();

	/**
	 * 生效日期
	 * This date is taken when the plugin instance is created, not when each row is added.
	 */
	private Date effectiveDate = new Date();

	/**
	 * 更新成功数量
	 * 行数据校验成功数量
	 */
	private int successCount = 0;

	/**
	 * 更新失败数量
	 * 行数据校验错误数量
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

	/**
	 * Reads the launch parameters before any data exists, so afterCreateNewData, the F7 filters
	 * and the change handlers already see the BOM ids, fields, org, date and change type.
	 */
	@Override
	public void initialize() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> param = formShowParameter.getCustomParams();
		loadFormParam(param);
	}

	/**
	 * Runs once the blank form data exists. The BOM list is filtered first, then initData fills
	 * defaults into the entry rows that the new data already holds.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.loadBillListTap();
		this.initData();

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> param = formShowParameter.getCustomParams();
		// String.valueOf turns a missing parameter into the text "null", which simply fails the
		// "B" test below.
		String updateType = String.valueOf(param.get("updatetype"));
		// updatetype 为 B 时隐藏生效日期与失效日期
		if("B".equals(updateType)){
			this.getView().setVisible(false, "entryvaliddate");
			this.getView().setVisible(false, "entryinvaliddate");
		}
	}

	/**
	 * Refreshes the model cache once the view is bound, after the defaults written in
	 * afterCreateNewData.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 再次更新模型缓存
		Object object = e.getSource();
		this.getModel().updateCache();
	}

	/**
	 * show default value
	 */
	private void initData() {
		// show default orgChange
		if (changeOrg > 0) {
			// Only a positive org id is written. loadFormParam leaves -1 when no changeOrg
			// parameter came, and the orgchange field then keeps its own value.
			this.getModel().setValue("orgchange", changeOrg);
			this.getView().updateView("orgchange");
		}
		// Each existing row gets the launch effective date (when one is set) and the launch change
		// type, and initCotrolStatus then enables or locks its controls for that type. Rows added
		// later get the same treatment through addRowEntry.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
		if (entryEntity != null) {
			for (int i = 0; i < entryEntity.size(); i++) {
				// show default effectiveDate
				if (effectiveDate != null) {
					this.getModel().setValue("entryvaliddate", effectiveDate, i);
				}
				// show default changeType
				this.getModel().setValue(CHANGETYPE, changeTypeParam, i);
				initCotrolStatus(this.changeTypeParam, this.getView(), this.getModel(), i);
			}
		}
		// Hides the material-info columns, stores the change type on the header field opratetype,
		// and lets BatchBomEditBusiness adjust the rule and work controls for it. It then locks
		// both configured-code columns and redraws the entry.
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
		// Shows or hides, in one call, the old and new material columns and their name and model
		// readouts. initData passes false.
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
			// Resets the launch values first so a second call cannot mix old and new parameters.
			// After the reset the lists are empty, changeOrg is -1 when it was null or positive,
			// effectiveDate is null, changeTypeParam is empty and replacePlanFlag is false.
			this.bomList.clear();
		}
		if (this.modifyField != null) {
			this.modifyField.clear();
		}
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

		// The list object from the parameters is used as it is, through an unchecked cast. Without
		// the parameter the cleared list stays, and the BOM list filter then gets no ids.
		Object bomObj = param.get("bomList");
		if (bomObj != null) {
			this.bomList = (List<Long>) bomObj;
		}
		Object modifyObj = param.get("modifyFileds");
		// When "modifyFileds" is missing, modifyField becomes an empty list, so the
		// field-control helpers receive no fields.
		if (modifyObj == null) {
			this.modifyField = new ArrayList<String>();
		} else {
			this.modifyField = (List<String>) param.get("modifyFileds");
		}
		// The org id is read through its text form, so a Long, an Integer or a numeric String all
		// work. Any non-numeric text throws NumberFormatException here.
		if (param.get("changeOrg") != null) {
			this.changeOrg = Long.parseLong(String.valueOf(param.get("changeOrg")));
		}
		// The date text must match yyyy-MM-dd HH:mm:ss. A parse failure is rethrown as a
		// KDException that carries the ParseException. A missing parameter falls back to the
		// current time.
		if (param.get("effectiveDate") != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				this.effectiveDate = format.parse(String.valueOf(param.get("effectiveDate")));
			} catch (ParseException e) {
				throw new KDException(e, new ErrorCode(ParseException.class.getSimpleName(), e.getMessage()));
			}
		} else {
			this.effectiveDate = new Date();
		}
		// The change type and the replace-plan flag are taken only when they have the expected
		// Java type. Otherwise changeTypeParam stays empty and replacePlanFlag stays false.
		Object changeTypeObj = param.get("changetype");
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
		// Clears this page's cached list rows first, so rows from an earlier filter are not shown.
		// It then applies the same id-in-bomList filter both as the list filter and as its filter
		// parameter, and refreshes the list.
		BillList billList = (BillList) this.getControl("billlistap");
		PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), "billlistap");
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
		// Returns early for a missing view or model or a negative row index. The entity name is
		// passed to the helpers that lock the sub-entry panels.
		if (fv == null || index < 0 || dM == null) {
			return;
		}
		String entityType = dM.getDataEntityType().getName();
		// Dispatches on the change type letter. A uses the new-row setup, B the update setup and C
		// the replace setup driven by modifyField. D and E lock the four sub-entry panels, set
		// entrytype to A, lock featuretype and leave material id and version editable. F, G and H
		// set entrytype to B, unlock featuretype and lock material id and version. G also locks
		// the panels, and H opens them only for the fields in modifyField. Unknown letters change
		// nothing but the configured code.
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
			case "D":
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_entry", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_entrycontrol", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_qtyentry", entityType);
				BatchBomPageOPUtils.setControlNoEdit(fv, index, "acpp_setupentry", entityType);
				BatchBomPageOPUtils.setNewControlStatus(false, fv, index);
				// D also keeps the row's effective date editable, so the invalidation time can be
				// chosen per row.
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
				// E also switches off the setup-entry button, besides locking the panels.
				BatchBomPageOPUtils.setSetupEntryButton(fv, false);

				dM.setValue("entrytype", "A", index);
				fv.setEnable(false, index, "featuretype");
				fv.setEnable(true, index, "entrymaterialid");
				fv.setEnable(true, index, "entryversion");

				// 变更后子项的控件不可编辑
				BatchBomPageOPUtils.setNewControlStatus(false, fv, index);
				break;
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
		BatchBomPageOPUtils.setConfigCodeEnable(fv, index, false);// 构型编码默认为不可编辑
	}

	/**
	 * @param fv         view
	 * @param dM         dm
	 * @param index      index
	 * @param entityType entitytype
	 */
	private void initUpdateEntryControStatus(IFormView fv, IDataModel dM, int index, String entityType) {
		// Update setup for change type B. New-value controls are locked, and each sub-entry panel
		// opens only the fields named in modifyField. The row keeps material id and version
		// editable, gets entrytype A, and has featuretype locked.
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

		// Hooks up the change button, tab switching, hyperlinks on the BOM list and the F7 lookups
		// below. Every F7 registered here is answered by beforeF7Select.
		super.registerListener(e);
		this.addClickListeners("btn_change");

		Tab tab = (Tab) this.getControl("tab_entry");
		tab.addTabSelectListener(this);

		// entryversion, billlistap, entrymaterial, entrylocation_ctrl and entryoutlocation_ctrl
		// are used without a null check, so the form must contain them. The other controls are
		// registered only when present.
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

    /**
     * <pre>F7过滤前置动作
     * </pre>
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String keyName = event.getProperty().getName();
        IDataModel dm = this.getModel();
        // 实际下拉列表展示的formId
        FormShowParameter fsp = event.getFormShowParameter();
        // Only list-type lookups that carry a list filter parameter are narrowed. Any other lookup
        // opens unchanged.
        if (fsp == null) {
            return;
        }
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lfp == null) {
            return;
        }
        // 自定义的过滤条件
        List<QFilter> qFilterList = new ArrayList<>(4);
        // Filters gathered by the cases below are appended to the lookup's own filters at the end,
        // and only when at least one was added.
        int rowIndex = event.getRow();

        switch (keyName) {
            // Version lookups are limited to versions of the row's material: the new material for
            // new_entryversion, otherwise entrymaterialid. The master id is used when the material
            // has a master, else the material's own id. An empty id text becomes 0.
            case "entryversion":
            case "new_entryversion": {
                DynamicObject entryMFTInfoDO;
                if (StringUtils.equals("new_entryversion", keyName)) {
                    entryMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "new_entrymaterial", rowIndex);
                }else {
                    entryMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "entrymaterialid", rowIndex);
                }
                if (entryMFTInfoDO == null) {
                    return;
                }
                // 组件信息.组件编码.主版本
                DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entryMFTInfoDO, "masterid");
                String entryMaterialIDStr = entryMaterialDO == null ? entryMFTInfoDO.getPkValue().toString() : entryMaterialDO.getPkValue().toString();
                Long entryMaterialID = MMCUtils.isEmptyString(entryMaterialIDStr) ? 0L : Long.parseLong(entryMaterialIDStr);
                qFilterList.add(new QFilter("material", "=", entryMaterialID));
                break;
            }
            // Old-material lookups go through createMatOrFilterF7QFilter. For new_entrymaterial
            // that method returns null, so that lookup stays unfiltered.
            case "entrymaterial":
            case "new_entrymaterial":{
                QFilter materialQFilter = createMatOrFilterF7QFilter(keyName,rowIndex);
                if (materialQFilter != null){
                    qFilterList.add(materialQFilter);
                }
                break;
            }
            // Location lookups are limited to the locations listed on the chosen warehouse (the
            // out warehouse for entryoutlocation_ctrl). With no warehouse, or a warehouse whose
            // entry lists no locations, the filter id is null is added so no location can be
            // picked. If the warehouse record or its entry cannot be read, no filter is added.
            case "entrylocation_ctrl":
            case "entryoutlocation_ctrl":{
                String wareHouseKey = "entrywarehouse_ctrl";
                if (StringUtils.equalsIgnoreCase("entryoutlocation_ctrl", keyName)){
                    wareHouseKey = "entryoutwarehouse_ctrl";
                }
                DynamicObject entryWarehouseDO = MMCUtils.getDataModelDynamicObjectData(dm, wareHouseKey);
                Object entryWarehousePKObj = entryWarehouseDO == null ? null : entryWarehouseDO.getPkValue();
                Long entryWarehousePK;
                if (entryWarehousePKObj == null){
                    entryWarehousePK = 0L;
                }else {
                    entryWarehousePK = Long.parseLong(entryWarehousePKObj.toString());
                }
                if (entryWarehousePK > 0){
                    // 从仓库的货位分录中取货位id作为过滤范围
                    StringBuilder sb = new StringBuilder();
                    // The warehouse is loaded with only its number, name and location-entry
                    // fields, which is all this lookup needs.
                    sb.setLength(0);
                    sb.append("masterid");
                    sb.append(", number");
                    sb.append(", name");
                    sb.append(", entryentity");
                    sb.append(", entryentity.seq");
                    sb.append(", entryentity.location");
                    sb.append(", entryentity.location.masterid");
                    sb.append(", entryentity.location.number");
                    sb.append(", entryentity.location.name");
                    DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingle(entryWarehousePK, "bd_warehouse", sb.toString());
                    DynamicObjectCollection warehouseEntryDOC = warehouseDO == null ? null : warehouseDO.getDynamicObjectCollection("entryentity");
                    if (warehouseEntryDOC != null){
                        int warehouseEntryDOCSize = warehouseEntryDOC == null ? 0 : warehouseEntryDOC.size();
                        List locationPKList = new ArrayList();
                        for (int index = 0; index < warehouseEntryDOCSize; index++){
                            DynamicObject warehouseEntryDO = (DynamicObject)warehouseEntryDOC.get(index);
                            if (warehouseEntryDO == null){
                                continue;
                            }
                            DynamicObject locationDO = MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                            Object locationDOPK = locationDO == null ? null : locationDO.getPkValue();
                            if (locationDOPK != null){
                                locationPKList.add(locationDOPK);
                            }
                        }
                        if (MMCUtils.isEmptyList(locationPKList)){
                            qFilterList.add(new QFilter("id", "is null", null));
                        }else {
                            qFilterList.add(new QFilter("id", "in", locationPKList));
                        }
                        break;
                    }
                }else {
                    qFilterList.add(new QFilter("id", "is null", null));
                }
                break;
            }
            // Warehouse lookups are limited to warehouses set up under the supply org (the out org
            // for entryoutwarehouse_ctrl) whose setup has initstatus B, startstatus B and enable
            // 1. With no org the id 0 is used in the filter.
            case "entrywarehouse_ctrl":
            case "entryoutwarehouse_ctrl":{
                String supplyorgCtrl = "entrysupplyorg_ctrl";
                if (StringUtils.equalsIgnoreCase(keyName, "entryoutwarehouse_ctrl")){
                    supplyorgCtrl = "entryoutorg_ctrl";
                }
                DynamicObject orgUnit = MMCUtils.getDataModelDynamicObjectData(this.getModel(), supplyorgCtrl);
                Long orgID = MMCUtils.getDynamicObjectPK(orgUnit);
                QFilter orgFilter = new QFilter("org.id", "=", orgID > 0 ? orgID : 0);
                QFilter initstatusFilter = new QFilter("initstatus", "=", "B");
                QFilter startstatusFilter = new QFilter("startstatus", "=", "B");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id",
                        new QFilter[] { orgFilter,initstatusFilter,startstatusFilter,enableFilter });
                List<Object> obj = new ArrayList<>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    obj.add(col.get(i).get("warehouse.id"));
                }
                qFilterList.add(new QFilter("id", "in", obj));
                break;
            }
            // entryseq_rulctl holds the 1-based seq of the row shown on the rule page, so seq - 1
            // is its index. It is unboxed to int, so it must hold a value. Rules already on that
            // row are excluded; for example, a row holding rules 11 and 12 gives id not in (11,
            // 12).
            case "chararuleno": {
                int seq = (Integer) this.getModel().getValue("entryseq_rulctl");
                DynamicObject entryDOC = this.getModel().getEntryRowEntity("entry", seq - 1);
                if (entryDOC != null) {
                    DynamicObjectCollection ruleCollection = entryDOC.getDynamicObjectCollection("subentryentity");
                    List<Long> ids = new ArrayList<>();
                    for (DynamicObject ruleDynamicObject : ruleCollection) {
                        ids.add(ruleDynamicObject.getLong("chararuleno.id"));
                    }
                    QFilter qFilter = new QFilter("id", "not in", ids);
                    qFilterList.add(qFilter);
                }
                break;
            }
            // Feature type and material id lookups are limited to values already used in the
            // selected BOMs, through createMatOrFilterF7QFilter.
            case "featuretype":
            case "entrymaterialid":{
                QFilter featuerType = createMatOrFilterF7QFilter(keyName,rowIndex);
                if (featuerType != null){
                    qFilterList.add(featuerType);
                }
                break;
            }
            case "workstation":
            default:
                break;
        }

        // The list filter parameter is changed in place, set back on the show parameter, and the
        // show parameter is put back on the event so the lookup opens with the extra filters.
        if (!MMCUtils.isEmptyList(qFilterList)) {
            lfp.getQFilters().addAll(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }

    private QFilter createMatOrFilterF7QFilter(String keyName,int rowIndex) {

        // Returns null, meaning no extra filter, for a negative row or an empty key. It also
        // returns null for new_entrymaterial and for a row whose change type is empty, A or F, so
        // those rows keep the full list.
        if (rowIndex < 0 || StringUtils.isEmpty(keyName) ) {
            return null;
        }

        if ("new_entrymaterial".equals(keyName)){
            return null;
        }

        IDataModel model = getModel();
        Object changeType = model.getValue("changetype", rowIndex);
        if (null==changeType ||"A".equals(changeType) || "F".equals(changeType)){
            return  null;
        }

        // Otherwise the lookup is limited to the ids found in that field across the entries of the
        // selected BOMs. When none are found, null is returned and the lookup stays unfiltered.
        List<Long> pkList=queryMFTBOMEntryMaterialPK(bomList ,keyName);

        QFilter qFilter = null;
        if (pkList != null && !pkList.isEmpty()) {
            qFilter = new QFilter("id", "in", pkList);
        }
        return qFilter;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();

        // The clicked BOM id is the list's focus row key; a key that is not a Long leaves 0. Only
        // the number column opens a BOM.
        BillList billList = (BillList) event.getSource();
        Object focusRowPkId = billList.getFocusRowPkId();
        Long clickBomID = 0L;
        if(focusRowPkId instanceof Long) {
            clickBomID = (Long) focusRowPkId;
        }

        int rowIndex = event.getRowIndex();
        if(rowIndex < 0) {
            return;
        }

        switch (fieldName) {
            case "number":
                linkBom(rowIndex, clickBomID);
                break;
            default:
                break;
        }
    }

    /**
     * 跳转到BOM界面
     * @param rowIndex
     * @param clickBomID
     */
    private void linkBom(int rowIndex, Long clickBomID) {
        // A negative row index or BOM id is ignored.
        if(rowIndex < 0 || clickBomID < 0) {
            return;
        }

        // The BOM opens only when it still exists and its id reads back as a Long. It opens in
        // edit status in a new main tab, with page id pdm_mftbom followed by the BOM id.
        QFilter qFilterNo = new QFilter("id", "=", clickBomID);
        boolean exists = QueryServiceHelper.exists("pdm_mftbom", new QFilter[] { qFilterNo });
        if(exists) {
            DynamicObject bomDO = QueryServiceHelper.queryOne("pdm_mftbom", "id", new QFilter[] { qFilterNo });
            Object bomObj = bomDO.get("id");
            if(bomObj instanceof  Long) {
                Map<String, Object> para = new HashMap<>();
                para.put("formId", "pdm_mftbom");      // 要打开的表单标识
                para.put("pkId", String.valueOf(clickBomID));       // 要打开的单据主键
                // 根据参数创建表单显示参数
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                showParameter.setPageId("pdm_mftbom" + String.valueOf(clickBomID));
                // 设置新的界面在主工作界面的新的tab打开
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String keySource = source.getKey();
        // The change button requires at least one selected BOM and validates all component rows
        // with checkChangeEntry before asking for confirmation. The change itself is done in
        // confirmCallBack under the callback id confirm.
        if ("btn_change".equals(keySource)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            Object[] entryPKValues = selectRows.getPrimaryKeyValues();
            if (entryPKValues == null || entryPKValues.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要变更的BOM。", "BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            // 字符串拼接 最终结果
            StringBuilder logEntryErrorMsg = new StringBuilder();
            StringBuilder infoStr = new StringBuilder();
            boolean checkChagneEntry = checkChangeEntry(logEntryErrorMsg, infoStr);
            // Each error message ends with a newline, so two failures split into two or more
            // parts. Several lines are shown in a message box under the infoStr title, and a
            // single line as a tip. Trailing empty parts are dropped by split, so one message with
            // a final newline still counts as one line.
            if (!checkChagneEntry) {
                String[] split = logEntryErrorMsg.toString().split("\n");
                if (split != null && split.length > 1) {
                    getView().showConfirm(infoStr.toString(), logEntryErrorMsg.toString(),  MessageBoxOptions.None, ConfirmTypes.Default,null,null,null);
                } else {
                    getView().showTipNotification(logEntryErrorMsg.toString());
                }
                return;
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm");
            getView().showConfirm(ResManager.loadKDString("确认是否变更?", "BatchMFTBomRangeEditPlugin_1", "mmc-pdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 调用基础逻辑结果校验
     * @param logEntryErrorMsg
     * @param infoStr
     * @return 验证是否通过
     */
    private boolean checkChangeEntry(StringBuilder logEntryErrorMsg, StringBuilder infoStr) {
        // 组件分录
        DynamicObjectCollection changeEntrys = this.getModel().getEntryEntity("entry");
        // An empty component entry fails at once with a single message and no title.
        if (changeEntrys == null || changeEntrys.isEmpty()) {
            logEntryErrorMsg.append(ResManager.loadKDString("请填写组件信息。", "BatchMFTBomRangeEditPlugin_2", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }
        // 校验组件的必填信息
        int successCount = 0;
        // These are local counters; the fields with the same names are not changed by this check.
        int errorCount = 0;
        if (infoStr == null) {
            infoStr = new StringBuilder();
        }
        boolean isAddEntry = true;
        // resetMap groups rows of change type B or C by their material, version and aux property
        // ids joined as text. For example, ids 101, 7 and 9 give the key 10179. Any key with two
        // or more rows is reported after the loop.
        Map<String, List<Integer>> resetMap = new HashMap<>(4);
        int row = 0;
        String resetText = "";
        // row is the 0-based position. Every path advances it, including the early continues, so
        // messages use row + 1 as the 1-based line.
        for (DynamicObject changeEntry : changeEntrys) {
            // 组件行数据校验，此行数据校验是否通过
            boolean successFlag = true;
            // 校验是否填写物料
            String materialStr = CheckBOMUtils.checkEntryMaterial(changeEntry, row + 1);
            // A row without a material fails and skips every later check for that row.
            if (!StringUtils.isBlank(materialStr)) {
                materialStr = materialStr.replace("。", "。\n");
                logEntryErrorMsg.append(materialStr);
                isAddEntry = false;
                successFlag = false;
                row++;
                errorCount++;
                continue;
            }
            // 校验辅助属性是否填写
            String auxpropertyStr = CheckBOMUtils.checkEntryAuxproperty(changeEntry,row + 1);
            if (!StringUtils.isBlank(auxpropertyStr)) {
                auxpropertyStr = auxpropertyStr.replace("。", "。\n");
                logEntryErrorMsg.append(auxpropertyStr);
                isAddEntry = false;
                successFlag = false;
            }
            //校验配置编码是否未必录
            String checkConfCodeMsg = CheckBOMUtils.checkConfCodeMust(changeEntry,row + 1);
            if (!StringUtils.isBlank(checkConfCodeMsg)) {
                checkConfCodeMsg = checkConfCodeMsg.replace("。", "。\n");
                logEntryErrorMsg.append(checkConfCodeMsg);
                isAddEntry = false;
                successFlag = false;
            }
            String changeType = MMCUtils.getDynamicObjectStringData(changeEntry, "changetype");
            // 替换和跟其他组件替换
            if (StringUtils.equals(changeType, "B") || StringUtils.equals(changeType, "C")) {
                // 组件编码
                DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");
                Long materialId = MMCUtils.getDynamicObjectPK(materialDO);
                // 版本
                DynamicObject materialVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entryversion");
                Long versionId = MMCUtils.getDynamicObjectPK(materialVersionDO);
                // 物料辅助属性
                DynamicObject materialAuxProp = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entryauxproperty");
                Long auxPropId = MMCUtils.getDynamicObjectPK(materialAuxProp);
                StringBuilder entryEntryStr = new StringBuilder();
                entryEntryStr.append(materialId).append(versionId).append(auxPropId);
                // A repeated key marks the row failed and skips its later checks. resetText gets
                // the replaced wording only when the first duplicate found is a replace row, and
                // that one text is then used for all groups.
                if (resetMap.containsKey(entryEntryStr.toString())) {
                    List<Integer> list = resetMap.get(entryEntryStr.toString());
                    list.add(row + 1 );
                    if (StringUtils.equals(resetText, "") && StringUtils.equals(changeType, "C")){
                        resetText = ResManager.loadKDString("被替换的","BatchMFTBomRangeEditPlugin_3",  "mmc-pdm-formplugin", new Object[0]);
                    }
                    isAddEntry = false;
                    successFlag = false;
                    row++;
                    errorCount++;
                    continue;
                }
                // The first row with a key opens its group with its 1-based line number.
                List<Integer> list = new ArrayList<>(1);
                list.add(row + 1);
                resetMap.put(entryEntryStr.toString(), list);
            }
            // 数量错误校验
            String qtyEntryStr = CheckBOMUtils.qtyEntryValidate(changeEntry,row);
            if (!StringUtils.isEmpty(qtyEntryStr)) {
                logEntryErrorMsg.append(qtyEntryStr);
                isAddEntry = false;
                successFlag = false;
            }
            // Supply method, issue mode and backflush must all be filled. Their messages are
            // joined with commas into one sentence per row. For example, missing issue mode and
            // backflush give both texts separated by a comma, ending in a full stop and a newline.
            String ownerType = MMCUtils.getDynamicObjectStringData(changeEntry, "entryownertype");
            String issueMode = MMCUtils.getDynamicObjectStringData(changeEntry, "entryissuemode");
            String isBackLush = MMCUtils.getDynamicObjectStringData(changeEntry, "entryisbackflush");
            StringBuilder mustErrorMsg = new StringBuilder();
            if (StringUtils.isEmpty(ownerType)) {
                isAddEntry = false;
                successFlag = false;
                mustErrorMsg.append(String.format(ResManager.loadKDString("请填写组件分录第%s行“供应方式”",
                        "BatchMFTBomRangeEditPlugin_4", "mmc-pdm-formplugin", new Object[0]), (row + 1)));
            }
            if (StringUtils.isEmpty(issueMode)) {
                isAddEntry = false;
                successFlag = false;
                if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
                    mustErrorMsg.append("，");
                }
                mustErrorMsg.append(String.format(ResManager.loadKDString("请填写组件分录第%s行“领送料方式”",
                        "BatchMFTBomRangeEditPlugin_5", "mmc-pdm-formplugin", new Object[0]), (row + 1)));
            }
            if (StringUtils.isEmpty(isBackLush)){
                if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
                    mustErrorMsg.append("，");
                }
                mustErrorMsg.append(String.format(ResManager.loadKDString("请填写组件分录第%s行“倒冲”",
                        "BatchMFTBomRangeEditPlugin_6", "mmc-pdm-formplugin", new Object[0]), (row + 1)));
                successFlag = false;
                isAddEntry = false;
            }
            if (StringUtils.isNotEmpty(mustErrorMsg.toString())) {
                mustErrorMsg.append("。\n");
                logEntryErrorMsg.append(mustErrorMsg);
            }
            // A row that passes every check counts as a success, otherwise as an error. isAddEntry
            // stays true only when all rows passed.
            row++;
            if (successFlag) {
                successCount++;
                continue;
            }
            errorCount++;
        }

        // The lines of each duplicate group are listed with 、 between them. For example, rows 2
        // and 5 give 2、5, followed by resetText and the duplicate text.
        Iterator<Map.Entry<String, List<Integer>>> resetMapIterator = resetMap.entrySet().iterator();
        while (resetMapIterator.hasNext()) {
            Map.Entry<String, List<Integer>> next = resetMapIterator.next();
            List<Integer> valueList = next.getValue();
            if (valueList != null && valueList.size() > 1) {
                logEntryErrorMsg.append(ResManager.loadKDString("组件分录第", "BatchMFTBomRangeEditPlugin_7", "mmc-pdm-formplugin", new Object[0]));
                for (int i =0;i<valueList.size();i++) {
                    if (i == valueList.size()-1){
                        logEntryErrorMsg.append(valueList.get(i));
                    }else {
                        logEntryErrorMsg.append(valueList.get(i)).append("、");
                    }
                }
                logEntryErrorMsg.append(resetText)
                        .append(ResManager.loadKDString("组件编码+", "BatchMFTBomRangeEditPlugin_8", "mmc-pdm-formplugin", new Object[0]))
                        .append(ResManager.loadKDString("版本号+", "BatchMFTBomRangeEditPlugin_9", "mmc-pdm-formplugin", new Object[0]))
                        .append(ResManager.loadKDString("辅助属性重复。\n", "BatchMFTBomRangeEditPlugin_10", "mmc-pdm-formplugin", new Object[0]));
            }
        }
        // The title is appended whatever the outcome. click shows it only when the check failed.
        infoStr.append(ResManager.loadKDString("组件校验失败", "BatchMFTBomRangeEditPlugin_11", "mmc-pdm-formplugin", new Object[0]));
        return isAddEntry;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the OK result of the confirm dialog continues; Cancel returns with nothing changed.
        if ("confirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                return;
            }
            // Counters and message buffers are reset so the summary covers this run only. The
            // selection and the entry are read again here, after the dialog closes.
            errorMsg = new StringBuffer();
            errorEntry = new StringBuffer();
            successCount = 0;
            errorCount = 0;
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            Object[] entryPKValues = selectRows.getPrimaryKeyValues();
            if (entryPKValues == null || entryPKValues.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要变更的BOM。", "BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin"));
                return;
            }
            // Each selected key is cast to Long, so the list must use Long primary keys.
            Long[] bomIds = new Long[entryPKValues.length];
            for (int i = 0; i < entryPKValues.length; i++) {
                bomIds[i] = (Long) entryPKValues[i];
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            if (entryEntity == null || entryEntity.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写组件信息。", "BatchMFTBomRangeEditPlugin_2", "mmc-pdm-formplugin"));
                return;
            }
            logger.info("开始执行变更：");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> param = formShowParameter.getCustomParams();
            // updatetype B sends the change through ECN bills grouped by BOM type, and every BOM
            // not reported as a success counts as an error. Any other value edits the BOMs
            // directly in changeBom, which sets the counters itself.
            String updateType = String.valueOf(param.get("updatetype"));
            if ("B".equals(updateType)) {
                successCount = branchBillHandle(bomIds, entryEntity, param, errorMsg);
                errorCount = bomIds.length - successCount;
            } else {
                changeBom(this.getModel(), bomIds, entryEntity);
            }
            logger.info("变更结束；");
            // The summary shows the success and failure counts, with errorMsg as the detail text
            // of the message box.
            StringBuilder info = new StringBuilder();
            info.append(ResManager.loadKDString("变更已完成,", "BatchMFTBomRangeEditPlugin_12",
                    "mmc-pdm-formplugin"));
            info.append(ResManager.loadKDString("成功", "BatchMFTBomRangeEditPlugin_13",
                    "mmc-pdm-formplugin")).append(successCount).append(ResManager.loadKDString(
                    "条;", "BatchMFTBomRangeEditPlugin_14", "mmc-pdm-formplugin"));
            info.append(ResManager.loadKDString("失败", "BatchMFTBomRangeEditPlugin_15",
                    "mmc-pdm-formplugin")).append(errorCount).append(ResManager.loadKDString(
                    "条;\r\n", "BatchMFTBomRangeEditPlugin_16", "mmc-pdm-formplugin"));
            this.getView()
                    .showConfirm(info.toString(), errorMsg.toString(), MessageBoxOptions.None, ConfirmTypes.Default,
                            null, null, null);
            // After the run, the form model cache and the qty entry grid's model cache are
            // refreshed.
            this.getModel().updateCache();
            EntryGrid qtyEntryGrid = this.getControl("qtyentry");
            if (qtyEntryGrid != null) {
                qtyEntryGrid.getModel().updateCache();
            }
        }
    }

    /**
     * 按BOM类型分组生成ECN变更，返回成功数量
     */
    private int branchBillHandle(Long[] bomIds, DynamicObjectCollection entryEntity, Map<String, Object> param,
            StringBuffer errorMsg) {
        int sucessTotal = 0;
        // Loads only the id, number and type fields of the selected BOMs. If none load, a tip is
        // shown and 0 is returned, so every selected BOM counts as failed.
        DynamicObject[] bomInfos = BusinessDataServiceHelper.load("pdm_mftbom",
                "id,number,type.id,type.number,type.purpose,type.configtype", new QFilter[] {
                        new QFilter("id", "in", bomIds) });
        if (bomInfos == null || bomInfos.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未查到BOM信息。", "BatchMFTBomRangeEditPlugin_17", "mmc-pdm-formplugin"));
            return sucessTotal;
        }
        // BOMs are grouped by type id. typeMap keeps the first type object for each id, and
        // bomToTypeMap keeps the BOM ids. For example, BOMs 1 and 3 of type 50 and BOM 2 of type
        // 60 give two calls, one with [1, 3] and one with [2].
        Map<Long, Object> typeMap = new HashMap<>(8);//存BOM类型
        Map<Long, List<Object>> bomToTypeMap = new HashMap<>(8);//存BOM类型对应的BOM
        for (int i = 0; i < bomInfos.length; i++) {
            DynamicObject bomInfo = bomInfos[i];
            long bomPkValue = bomInfo.getLong("id");
            long typePkValue = bomInfo.getLong("type.id");
            Object type = bomInfo.get("type");
            if (!typeMap.containsKey(typePkValue)) {
                typeMap.put(typePkValue, type);
            }
            List<Object> bomPkList = bomToTypeMap.getOrDefault(typePkValue, new ArrayList<>(16));
            bomPkList.add(bomPkValue);
            bomToTypeMap.put(typePkValue, bomPkList);
        }
        if (typeMap.isEmpty()) {
            return sucessTotal;
        }
        int success = 0;
        for (Map.Entry<Long, Object> entry : typeMap.entrySet()) {
            Long typePk = entry.getKey();
            Object typeObj = entry.getValue();
            List<Object> bomPkList = bomToTypeMap.get(typePk);
            if (bomPkList == null) {
                continue;
            }
            Long[] bomPks = bomPkList.toArray(new Long[bomPkList.size()]);
            // Each call gets its own copy of the launch parameters plus typePK and typeObj, so one
            // group's values do not carry into the next. The successes returned by the calls are
            // summed.
            Map<String, Object> branchParam = new HashMap<>(16);
            branchParam.putAll(param);
            branchParam.put("typePK", typePk);
            branchParam.put("typeObj", typeObj);
            success = BatchBomToECNBusiness.getInstance()
                    .doEcnmodify(getModel(), bomPks, entryEntity, branchParam, errorMsg);
            sucessTotal += success;
        }
        return sucessTotal;
    }

    /**
     * 区间BOM变更
     */
    private void changeBom(IDataModel dm, Long[] bomIds, DynamicObjectCollection changeEntrys) {
        // For each loaded BOM: take the modify lock, reject order BOMs and disallowed option-class
        // changes, apply every change row to the in-memory BOM, and mark the BOM handled only if
        // all rows succeeded. Handled BOMs are saved in one call, a change log is written either
        // way, and the locks are released in finally.
        if (bomIds == null || changeEntrys == null) {
            return;
        }
        List<DynamicObject> handleBom = new ArrayList<>(8);
        List<DynamicObject> lockBomList = new ArrayList<>(8);
        DynamicObjectCollection bomDOC = queryMFTBOM(bomIds);
        if (bomDOC == null || bomDOC.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未查到BOM信息。", "BatchMFTBomRangeEditPlugin_17", "mmc-pdm-formplugin"));
            return;
        }
        // Counters and errorMsg are reset here as well, because the direct path fills them only in
        // this method.
        errorMsg = new StringBuffer();
        errorCount = 0;
        successCount = 0;
        List<MFTBOMLogEntry> logEntryList = new ArrayList<>();
        try {
            StringBuilder syncCastbillNo = new StringBuilder();
            List<Object> syncCastBomId = new ArrayList<>(2);
            List<DynamicObject> syncCastBoms = new ArrayList<>(2);
            for (DynamicObject bomDO : bomDOC) {
                if (bomDO == null) {
                    continue;
                }
                // obj is an empty row of the change entry type. It is used only as the change row
                // argument of writeLogEntry.
                String bomNumberStr = bomDO.getString("number");
                DynamicObject obj = new DynamicObject(
                        this.getModel().getEntryEntity("entry").getDynamicObjectType());
                StringBuilder errMsg = new StringBuilder();

                boolean require = false;
                if (bomDO != null) {
                    // The lock on pdm_mftbom with key modify must be obtained. If it cannot be,
                    // the BOM is skipped, counted as an error and logged with the lock message.
                    // Only locked BOMs go into lockBomList, so only they are released in finally.
                    require = MutexHelper.require("pdm_mftbom", bomDO.getPkValue(), "modify", true, errMsg);
                }
                if (!require) {
                    if (!StringUtils.isEmpty(errorMsg)) {
                        errorMsg.append("\n");
                    }
                    errorMsg.append(bomNumberStr).append("：").append(errMsg);
                    errorCount++;
                    // The log row for a lock failure carries the lock message and has no change
                    // row attached.
                    logEntryList.add(writeLogEntry(bomDO, null, new StringBuilder(errMsg)));
                    continue;
                }
                logger.info(String.format("BOM（%s）开始执行变更。", bomNumberStr));
                // Added before the later checks, so a BOM rejected after locking is still
                // unlocked.
                lockBomList.add(bomDO);

                // 校验BOM是否为订单BOM
                boolean bomSourceFlag = checkBomSource(bomDO);
                // A BOM whose datasource is 2 (see checkBomSource) is rejected as a whole.
                if (bomSourceFlag) {
                    String sourceMsg = ResManager.loadKDString("不允许变更产品选配生成的订单BOM。",
                            "BatchMFTBomRangeEditPlugin_18", "mmc-pdm-formplugin");
                    errorMsg.append(bomNumberStr).append("：").append(sourceMsg);
                    errorCount++;
                    logEntryList.add(writeLogEntry(bomDO, null, new StringBuilder(sourceMsg)));
                    continue;
                }

                //校验BOM
                boolean isBomTypeEntryType = BatchBomEditBusiness.checkBomTypeEntryType(bomDO, changeTypeParam);
                // A true result from checkBomTypeEntryType rejects the whole BOM for the launch
                // change type.
                if (isBomTypeEntryType) {
                    String sourceMsg = ResManager.loadKDString("非特征选配的配置BOM不允许维护选项类。",
                            "BatchMFTBomRangeEditPlugin_65", "mmc-pdm-formplugin");
                    errorMsg.append(bomNumberStr).append("：").append(sourceMsg);
                    errorCount++;
                    logEntryList.add(writeLogEntry(bomDO, null, new StringBuilder(sourceMsg)));
                    continue;
                }
                DynamicObject bomTypeDO = bomDO.getDynamicObject("type");
                boolean isAddEntry = true;
                // Per-BOM state: errorEntry collects this BOM's row errors, and bomReplaceRowSet
                // collects the 0-based rows with a replace plan, found while handling replace
                // rows.
                errorEntry = new StringBuffer();
                Set<Integer> bomReplaceRowSet = new HashSet<>(1);
                // The change rows are applied in order even after one fails, so all messages are
                // collected. A failed row can leave earlier rows' edits on the in-memory BOM, but
                // that BOM is then left out of the save.
                for (DynamicObject changeEntry : changeEntrys) {
                    StringBuilder logEntryErrorMsg = new StringBuilder();
                    String changeType = changeEntry.getString("changetype");
                    // 校验组件物料的生产信息
                    boolean isCheckMatMftInfo = BatchBomEditBusiness
                            .checkBomMatMftInfo(bomTypeDO, changeEntry, changeType, logEntryErrorMsg, changeType);
                    // checkBomMatMftInfo returning true means the row failed. Its message is
                    // recorded and the row is not applied.
                    if (isCheckMatMftInfo) {
                        //组装错误原因
                        errorEntry.append(bomNumberStr).append("：").append(logEntryErrorMsg).append("\n");
                        isAddEntry = false;
                        continue;
                    }
                    // Dispatch by change type: A add, B modify, C replace, D invalidate, E delete,
                    // and F, G, H feature type rows. Each handler returns false on failure and
                    // writes its reason into logEntryErrorMsg.
                    switch (changeType) {
                        case "A":// 增加
                            boolean modify = handleNewEntry(bomDO, changeEntry, logEntryErrorMsg);
                            if (!modify) {
                                isAddEntry = false;
                            }
                            break;
                        case "B":// 修改
                            boolean mFlag = handleModifyEntry(bomDO, changeEntry, logEntryErrorMsg, bomReplaceRowSet);
                            if (!mFlag) {
                                isAddEntry = false;
                            }
                            break;
                        case "C":// 替代
                            boolean replace = handleReplaceEntry(bomDO, changeEntry, logEntryErrorMsg, bomReplaceRowSet);
                            if (!replace) {
                                isAddEntry = false;
                            }
                            break;
                        case "D":// 失效
                            boolean invalid = handleInvalidEntry(bomDO, changeEntry, logEntryErrorMsg);
                            if (!invalid) {
                                isAddEntry = false;
                            }
                            break;
                        case "E":// 删除
                            boolean delEntry = BatchBomEditBusiness
                                    .handleDelEntry(bomDO, changeEntry, logEntryErrorMsg, modifyField, "E");
                            if (!delEntry) {
                                isAddEntry = false;
                            }
                            break;
                        case "F":
                        case "G":
                        case "H":
                            boolean addFeatureTypeEntry = BatchBomEditBusiness
                                    .handleFeatureTypeEntry(changeOrg, bomDO, changeEntry, logEntryErrorMsg, modifyField,
                                            changeType);
                            if (!addFeatureTypeEntry) {
                                isAddEntry = false;
                            }
                            break;
                        default:
                            break;
                    }
                    //组装错误原因
                    if (!StringUtils.isEmpty(logEntryErrorMsg)) {
                        errorEntry.append(bomNumberStr).append("：").append(logEntryErrorMsg).append("\n");
                    }
                }
                // Unless replacePlanFlag is true, the rows recorded while handling replace rows
                // are handed to CheckBOMUtils.delReplace together with this BOM's entry.
                if (!replacePlanFlag && !bomReplaceRowSet.isEmpty()) {
                    Integer[] temp = bomReplaceRowSet.toArray(new Integer[0]);
                    int[] rows = new int[temp.length];
                    for (int i = 0; i < temp.length; i++) {
                        rows[i] = temp[i];
                    }
                    if (bomDO != null) {
                        DynamicObjectCollection bomEntry = bomDO.getDynamicObjectCollection("entry");
                        CheckBOMUtils.delReplace(rows, bomEntry);
                        logger.info("替代删除完成；");
                    }
                }
                // A successful BOM is logged with any row notes and queued for saving. When its
                // status is C, it is also queued for the cost BOM sync.
                if (isAddEntry) {
                    logEntryList.add(writeLogEntry(bomDO, obj, new StringBuilder(errorEntry)));
                    handleBom.add(bomDO);
                    // 状态为C的BOM需同步成本BOM
                    String bomStatus = MMCUtils.getDynamicObjectStringData(bomDO, "status");
                    if (StringUtils.equals(bomStatus, "C") && bomDO != null) {
                        syncCastBomId.add(bomDO.getPkValue());
                        syncCastBoms.add(bomDO);
                        syncCastbillNo.append(bomNumberStr);
                    }
                    successCount++;
                    logger.info(String.format("BOM（%s）组件变更处理完成。", bomNumberStr));
                } else {
                    // A failed BOM is logged, and its errors are added to errorMsg, only when
                    // errorEntry has text. It is counted as an error in either case.
                    if (!StringUtils.isBlank(errorEntry)) {
                        logEntryList.add(writeLogEntry(bomDO, obj, new StringBuilder(errorEntry)));
                        errorMsg.append(errorEntry.toString());
                    }
                    errorCount++;
                    logger.info(String.format("BOM（%s）组件变更处理失败。失败信息：%s", bomNumberStr, errorEntry.toString()));
                }
            }

            // 保存单据
            if (!handleBom.isEmpty()) {
                // All handled BOMs are saved together in one call. The log and the cost BOM sync
                // run only after that save returns.
                SaveServiceHelper.save(handleBom.toArray(new DynamicObject[handleBom.size()]));
                logger.info(String.format("批量更新BOM成功。BOM信息：%s", handleBom.toArray()));
                writeChangeBomLog(changeEntrys, logEntryList, new Date(), changeOrg);
                logger.info("本次变更结束。");
                if (!syncCastBomId.isEmpty()) {
                    ECNNewUtil.syncCostBom(syncCastBomId, syncCastbillNo.toString(), syncCastBoms);
                }
            } else {
                // With nothing to save, the log is still written, so rejected BOMs appear in it.
                writeChangeBomLog(changeEntrys, logEntryList, new Date(), changeOrg);
                logger.info("本次变更结束。");
            }
        } finally {
            // Releases each lock taken above, keyed by the BOM id as text, even when a save or a
            // check throws.
            for (DynamicObject bom : lockBomList) {
                if (bom != null) {
                    Object pkValue = bom.getPkValue();
                    MutexHelper.release("pdm_mftbom", "modify", String.valueOf(pkValue));
                }
            }
            logger.info(String.format("释放BOM的互斥锁。BOM信息：%s", lockBomList == null ? "[]" : lockBomList.toArray()));
        }

    }

    /**
     * 判断BOM是产品订单选配生成的BOM
     */
    public boolean checkBomSource(DynamicObject bomDO) {
        // Returns true only when datasource is 2; a null BOM returns false.
        boolean flag = false;
        if (bomDO == null) {
            return flag;
        }
        String dataSource = MMCUtils.getDynamicObjectStringData(bomDO, "datasource");
        if (StringUtils.equals(dataSource, "2")) {
            flag = true;
        }
        return flag;
    }

    /**
     * 失效
     */
    private boolean handleInvalidEntry(DynamicObject bomInfo, DynamicObject invalidEntry,
            StringBuilder logEntryErrorMsg) {
        // Invalidates the BOM rows matched by one change row. With opKey D, checkBomExistEntry
        // also sets each matching row's invalid time to one second before the change row's
        // effective date.
        if (bomInfo == null || invalidEntry == null) {
            return false;
        }
        // 获取BOM类型
        DynamicObject type = bomInfo.getDynamicObject("type");
        // An empty purpose is used when the BOM has no type. An empty purpose compares materials
        // by the master of entrymaterial.
        String purpose = type == null ? "" : type.getString("purpose");
        DynamicObject materilDO = getMaterialToEntry(invalidEntry);
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(materilDO, "number");
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null) {
            logEntryErrorMsg.append(
                    String.format(ResManager.loadKDString("失效失败，%s不存在分录。", "BatchMFTBomRangeEditPlugin_19",
                            "mmc-pdm-formplugin"), bomNumber));
            return false;
        }
        // 校验BOM对应组件是否存在
        boolean existEntry = this.checkBomExistEntry(entryDOC, invalidEntry, modifyBomEntryDOC, purpose, "D");
        // checkBomExistEntry returns true when no row matched, which here means failure.
        if (existEntry) {
            logEntryErrorMsg.append(
                    String.format(ResManager.loadKDString("失效失败，失效组件%s在BOM中不存在。", "BatchMFTBomRangeEditPlugin_20",
                                    "mmc-pdm-formplugin"), modifyMaterilNumber));
            return false;
        }
        // 校验BOM对应配置是否存在
        boolean confCode = BatchBomEditBusiness.checkBomEntryConfCode(invalidEntry, modifyBomEntryDOC);
        // A true result from checkBomEntryConfCode means the configuration was not found among the
        // matched rows.
        if (confCode) {
            logEntryErrorMsg.append(
                    String.format(ResManager.loadKDString("失效失败，失效组件%s对应配置在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_21", "mmc-pdm-formplugin"), modifyMaterilNumber));
            return false;
        }
        // 校验失效后的分录日期及分录信息
        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
        // The matched rows are checked again after their invalid time was moved, and the first bad
        // date or bad entry fails the change. bomTypeDO is read without a null check, so the BOM
        // must have a type.
        boolean isVersion = bomTypeDO.getBoolean("isversion");
        for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
            int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
            String checkValidDate = CheckBOMUtils.checkValidDate(modifyBomEntryDO, seq);
            if (!StringUtils.isEmpty(checkValidDate)) {
                logEntryErrorMsg.append(
                        ResManager.loadKDString("失效失败，变更后", "BatchMFTBomRangeEditPlugin_22", "mmc-pdm-formplugin"))
                        .append(checkValidDate);
                return false;
            }
            String entryInfo = CheckBOMUtils.checkEntry(modifyBomEntryDO, isVersion, seq);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg.append(
                        ResManager.loadKDString("失效组件后，BOM", "BatchMFTBomRangeEditPlugin_23", "mmc-pdm-formplugin"))
                        .append(entryInfo);
                return false;
            }
        }
        return true;
    }
    private boolean handleReplaceEntry(DynamicObject bomInfo, DynamicObject replaceEntry,
            StringBuilder logEntryErrorMsg, Set<Integer> bomReplaceRowSet) {
        if (bomInfo == null || replaceEntry == null) {
            return false;
        }

        // row is the change row's seq and is used only in messages.
        int row = replaceEntry.getInt("seq");

        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");

        // 修改前组件
        DynamicObject modifyMateril = getMaterialToEntry(replaceEntry);
        // Both the replaced component and the replacement must be set. Each falls back from the
        // material id field to the master of the material field.
        if (modifyMateril == null) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，第%s行被替换组件不能为空。", "BatchMFTBomRangeEditPlugin_24", "mmc-pdm-formplugin"), row));
            return false;
        }
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMateril, "number");

        // 替换后组件
        DynamicObject replaceMaterilInfo = getNewMaterialToEntry(replaceEntry);
        if (replaceMaterilInfo == null) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，第%s行替换组件不能为空。", "BatchMFTBomRangeEditPlugin_25", "mmc-pdm-formplugin"), row));
            return false;
        }

        // The replacement's number for messages is read from the masterid of the resolved
        // replacement.
        DynamicObject replaceMateril = MMCUtils.getDynamicObjectDynamicObjectData(replaceMaterilInfo, "masterid");
        String replaceMaterilNumber = MMCUtils.getDynamicObjectStringData(replaceMateril, "number");

        // Matching BOM rows are gathered into modifyBomEntryDOC by checkBomExistEntry below; a
        // true result means none matched.
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();

        String bomNumber = bomInfo.getString("number");

        if (entryDOC == null) {
            logEntryErrorMsg.append(
                    String.format(ResManager.loadKDString("替换失败，%s不存在分录。", "BatchMFTBomRangeEditPlugin_26", "mmc-pdm-formplugin"), bomNumber));
            return false;
        }

        // 检查BOM组件是否存在
        boolean existEntry = checkBomExistEntry(entryDOC, replaceEntry, modifyBomEntryDOC, purpose, "C");
        // BOM组件不存在
        if (existEntry) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，第%1$s行被替换组件%2$s在BOM中不存在。", "BatchMFTBomRangeEditPlugin_27", "mmc-pdm-formplugin",
                            new Object[0]),
                    row, modifyMaterilNumber));
            return false;
        }

        // 检查当前组件编码对应配置是否存在
        boolean confCode = BatchBomEditBusiness.checkBomEntryConfCode(replaceEntry, modifyBomEntryDOC);
        // 如果BOM中没有的配置行，不支持替换
        if (confCode) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，第%1$s行组件编码%2$s对应配置在BOM中不存在。", "BatchMFTBomRangeEditPlugin_28",
                            "mmc-pdm-formplugin", new Object[0]),
                    row, modifyMaterilNumber));
            return false;
        }

        // 是否与BOM 主产品一致
        if (checkNewEntry(bomInfo, replaceEntry)) {
            // 替换后与主产品一致
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，第%1$s行替换组件%2$s与BOM主产品一致。", "BatchMFTBomRangeEditPlugin_29", "mmc-pdm-formplugin",
                            new Object[0]),
                    row, replaceMaterilNumber));
            return false;
        }

        // The replacement may not be the BOM's own product. For a co-product BOM it also may not
        // be one of the co-products.
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        if (coIsProduct) {
            DynamicObjectCollection coProductDOC = bomInfo.getDynamicObjectCollection("copentry");
            DynamicObject bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
            // 联副产品BOM 再检查组件与联副产品物料一致性
            checkCoProduct = checkNewEntryCoproduct(coProductDOC, replaceEntry, bomVersionDO);
        }
        if (checkCoProduct) {
            // 是否与联副产品物料一致
            // 替换后与联副产品物料一致
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，第%1$s行替换组件%2$s与BOM联副产品一致。", "BatchMFTBomRangeEditPlugin_30", "mmc-pdm-formplugin",
                            new Object[0]),
                    row, replaceMaterilNumber));
            return false;
        }

        // 检查替换计划
        StringBuilder replaceErrorMsg = new StringBuilder();
        // checkReplacePlan adds the 0-based index of every matched row that carries a replace plan
        // to bomReplaceRowSet, for changeBom to use after all rows.
        boolean checkReplacePlan = checkReplacePlan(replaceEntry, modifyBomEntryDOC, replaceErrorMsg, bomReplaceRowSet);
        if (checkReplacePlan && !StringUtils.isEmpty(replaceErrorMsg)) {
            logEntryErrorMsg.append(
                    ResManager.loadKDString("替换失败，第%s行", "BatchMFTBomRangeEditPlugin_31", "mmc-pdm-formplugin")).append(row)
                    .append(replaceErrorMsg);
            return false;

        }

        // 检查数量和设备行一致性
        StringBuilder qtyAndSetupErrorMsg = new StringBuilder();
        // Quantity and setup consistency is checked against the fields being changed, as described
        // at checkQtyAndSetup.
        boolean qtyAndSetupFlag = checkQtyAndSetup(replaceEntry, modifyBomEntryDOC, modifyField, qtyAndSetupErrorMsg);
        if (qtyAndSetupFlag) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("第%1$s行组件编码%2$s替换之后，", "BatchMFTBomRangeEditPlugin_32", "mmc-pdm-formplugin",
                            new Object[0]),
                    row, modifyMaterilNumber)).append(qtyAndSetupErrorMsg);
            return false;

        }

        // 检查物料是否已审核且可用
        boolean checkMatIsAudit = CheckBOMUtils.checkMaterialIsAudit(replaceEntry, changeOrg, purpose);
        // 如果物料没有审核/禁用
        if (checkMatIsAudit) {
            // checkMaterialIsAudit returned true, meaning the material has no audited, usable
            // record under changeOrg. The message names the org, the operation and the material.
            getCheckMatIsAuditMsg(logEntryErrorMsg, replaceEntry, changeOrg, purpose, "C");
            return false;
        }

        // A non-empty text from checkEntryLegal is the reason the row is not acceptable for this
        // purpose.
        String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose, replaceEntry);
        if (StringUtils.isNotEmpty(checkEntryLegal)) {
            // 第%1$s行组件编码
            logEntryErrorMsg
                    .append(String.format(
                            ResManager.loadKDString("第%1$s行组件编码", "BatchMFTBomRangeEditPlugin_69", "mmc-pdm-formplugin"), row))
                    .append(checkEntryLegal);
            return false;
        }

        // Matched rows are rewritten only after every check has passed. They are then checked
        // again, so a failure below leaves them changed in memory for this BOM.
        handleBomEntry(bomInfo, replaceEntry, "C", modifyBomEntryDOC);

        // 验证对组件需求分录和组件行编码
        for (DynamicObject modifyBomEntry : modifyBomEntryDOC) {
            int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntry, "seq");
            DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
            boolean isVersion = bomTypeDO.getBoolean("isversion");
            String entryInfo = CheckBOMUtils.checkEntry(modifyBomEntry, isVersion, seq);
            if (!StringUtils.isBlank(entryInfo)) {
                // 替换组件后，BOM
                logEntryErrorMsg
                        .append(ResManager.loadKDString("替换组件后，BOM", "BatchMFTBomRangeEditPlugin_34", "mmc-pdm-formplugin"))
                        .append(entryInfo);
                return false;
            }
        }
        return true;
    }

    private void getCheckMatIsAuditMsg(StringBuilder logEntryErrorMsg, DynamicObject entry, Long changeOrg,
            String purpose, String opType) {

        // Names the new material when checkUseNewField says the row uses the new fields, else the
        // old material.
        boolean useNewField = CheckBOMUtils.checkUseNewField(entry);
        String materialField = "entrymaterialid";
        if (useNewField) {
            materialField = "new_entrymaterialid";
        }

        DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, materialField);
        String matNumber = MMCUtils.getDynamicObjectStringData(entryMaterialDO, "number");
        // The org name for the message is looked up in bos_org by changeOrg.
        QFilter orgQFilter = new QFilter("id", "in", changeOrg);

        DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter[] {orgQFilter});
        String org = MMCUtils.getDynamicObjectStringData(queryOne, "name");

        String opTypeMsg = BatchBomEditBusiness.getOpTypeMsg(opType);

        // Purpose B names the object as material; any other purpose names it as material
        // production info.
        String matStr = ResManager.loadKDString("物料生产信息", "BatchMFTBomRangeEditPlugin_67", "mmc-pdm-formplugin");
        if ("B".equals(purpose)) {
            matStr = ResManager.loadKDString("物料", "BatchMFTBomRangeEditPlugin_68", "mmc-pdm-formplugin");
        }
        logEntryErrorMsg.append(String.format(ResManager
                .loadKDString("在[%1$s]下，%2$s[%3$s]不存在审核且可用的%4$s。", "BatchMFTBomRangeEditPlugin_33", "mmc-pdm-formplugin"),
                org, opTypeMsg, matNumber, matStr));

    }

    /**
     * @Description : 将待替换分录中含替换计划的行号（从0开始）记录到bomReplaceRowSet
     * @param replaceEntry      变更行
     * @param modifyBomEntryDOC 待替换分录
     * @return 始终返回false
     */
    private boolean checkReplacePlan(DynamicObject replaceEntry, DynamicObjectCollection modifyBomEntryDOC,
            StringBuilder errorMsg, Set<Integer> bomReplaceRowSet) {

        // 判断参数是否为空
        if (modifyBomEntryDOC == null || replaceEntry == null) {
            logger.info("");
            return false;
        }

        if (errorMsg == null) {
            errorMsg = new StringBuilder();
        }

        // 跨层替换计划
        boolean entryisjumplevel = MMCUtils.getDynamicObjectBooleanData(replaceEntry, "entryisjumplevel");
        // 记录包含替换计划的分录行
        for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
            // 替换计划（如果非空，说明包含替换计划数据至少一条）
            DynamicObject replacePlanDO = MMCUtils.getDynamicObjectDynamicObjectData(modifyBomEntryDO, "entryreplaceplan");
            // Each matched row holding a replace plan adds seq - 1, its 0-based index. For
            // example, matched rows with seq 3 and 7 add 2 and 6. The set drops repeats when
            // several change rows match the same BOM row.
            if (replacePlanDO != null) {
                int row = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
                bomReplaceRowSet.add(row - 1);
            }
        }
        return false;
    }

    /**
     * @param replaceEntry BOM分录组件行
     * @param modifyBomEntryDOC 待替换分录
     * @param fieldList 待修改的字段名
     * @param qtyAndSetupErrorMsg 错误信息提示
     * @return true 设备需求数量之和大于组件数量
     */
    private boolean checkQtyAndSetup(DynamicObject replaceEntry, DynamicObjectCollection modifyBomEntryDOC,
            List<String> fieldList, StringBuilder qtyAndSetupErrorMsg) {

        // 判断参数是否为空
        if (modifyBomEntryDOC == null || replaceEntry == null) {
            // Missing rows return false, meaning no conflict.
            return false;
        }
        // fieldList is read directly below, so it must not be null; the caller passes modifyField.
        if (qtyAndSetupErrorMsg == null) {
            qtyAndSetupErrorMsg = new StringBuilder();
        }

        /**
         * fieldList 待修改的字段名，可能包含组件用量分子/分母（entryqtynumerator、entryqtydenominator）
         * 和设备需求分录（setupentry）；只校验仅修改用量、或仅修改设备需求分录两种情况
         */

        if (fieldList.contains("entryqtynumerator") && fieldList.contains("entryqtydenominator")
                && !fieldList.contains("setupentry")) {

            // Case one: both usage parts are changed but the setup entry is not. The change row's
            // new usage is compared with the setup quantities already on each matched BOM row. For
            // example, numerator 3 and denominator 2 with a unit of precision 2 give 1.50. A
            // matched row with setup quantities 1 and 1 sums to 2, which is over 1.50, so the
            // check fails.
            BigDecimal count = new BigDecimal(0);
            BigDecimal qtyNumberator =
                    MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtynumerator", new BigDecimal(0));
            BigDecimal qtyDenominator =
                    MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtydenominator", new BigDecimal(0));
            DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(replaceEntry, "entryunit");
            BigDecimal zero = new BigDecimal("0");
            // A non-positive numerator or denominator skips the comparison, so the check passes.
            if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumberator) < 0) {
                count = divideUnit(qtyNumberator, qtyDenominator, qtyUnit);
                for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
                    BigDecimal setupCount = new BigDecimal(0);
                    // 设备需求分录行
                    DynamicObjectCollection setupDOC = modifyBomEntryDO.getDynamicObjectCollection("setupentry");
                    // A matched row without setup rows has nothing to compare and is skipped.
                    if (setupDOC == null || setupDOC.isEmpty()) {
                        continue;
                    }
                    // 累加设备需求分录的数量
                    for (DynamicObject setupDo : setupDOC) {
                        BigDecimal setupEntryQty =
                                MMCUtils.getDynamicObjectBigDecimalData(setupDo, "setupentryqty", new BigDecimal(0));
                        setupCount = setupCount.add(setupEntryQty);
                    }
                    // 如果 设备行数量大于总的数量 不符合条件
                    if (setupCount.compareTo(count) > 0) {
                        qtyAndSetupErrorMsg.append(ResManager.loadKDString("组件数量之和大于总数量。", "BatchMFTBomRangeEditPlugin_35", "mmc-pdm-formplugin"));
                        return true;
                    }
                }
            }
        } else if (!fieldList.contains("entryqtynumerator") && !fieldList.contains("entryqtydenominator")
                && fieldList.contains("setupentry")) {

            // 根据范围要改的字段来制定规则
            DynamicObjectCollection setupDOC = replaceEntry.getDynamicObjectCollection("setupentry");
            // Case two: only the setup entry is changed. The change row's setup quantities are
            // summed once and compared with each matched row's own usage. For example, setup 2 + 2
            // = 4 against a row of 6 / 2 = 3 fails. Any other mix of fields returns false without
            // checking.
            BigDecimal setupCount = new BigDecimal(0);
            if (setupDOC != null && !setupDOC.isEmpty()) {
                // 累加设备需求分录的数量
                for (DynamicObject setupDo : setupDOC) {
                    BigDecimal setupEntryQty =
                            MMCUtils.getDynamicObjectBigDecimalData(setupDo, "setupentryqty", new BigDecimal(0));
                    setupCount = setupCount.add(setupEntryQty);
                }
            }

            BigDecimal zero = new BigDecimal("0");
            for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
                BigDecimal count = new BigDecimal(0);
                BigDecimal qtyNumberator =
                        MMCUtils.getDynamicObjectBigDecimalData(modifyBomEntryDO, "entryqtynumerator", new BigDecimal(0));
                BigDecimal qtyDenominator =
                        MMCUtils.getDynamicObjectBigDecimalData(modifyBomEntryDO, "entryqtydenominator", new BigDecimal(0));
                DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(modifyBomEntryDO, "entryunit");
                if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumberator) < 0) {
                    // 计算当前数量
                    count = divideUnit(qtyNumberator, qtyDenominator, qtyUnit);
                    // 如果 设备行数量大于总的数量 不符合条件
                    if (setupCount.compareTo(count) > 0) {
                        qtyAndSetupErrorMsg.append(ResManager.loadKDString("组件数量之和大于总数量。", "BatchMFTBomRangeEditPlugin_35", "mmc-pdm-formplugin"));
                        return true;
                    }

                }

            }
        }
        return false;
    }

    // 按计量单位的精度和舍入方式计算 分子/分母；单位为空时返回0
    private BigDecimal divideUnit(BigDecimal dividend, BigDecimal divisor, DynamicObject qtyUnit) {
        // Without a unit the result is 0, so any positive setup sum is over it in
        // checkQtyAndSetup.
        String precisionaccount = "1";
        if (qtyUnit == null) {
            return new BigDecimal(0);
        }
        precisionaccount = MMCUtils.getDynamicObjectStringData(qtyUnit, "precisionaccount");
        Integer precision = 10;
        if (qtyUnit != null) {
            precision = MMCUtils.getDynamicObjectIntegerData(qtyUnit, "precision");
        }
        // precisionaccount 2 rounds down, 3 rounds up, and anything else rounds half up, at the
        // unit's precision as scale. For example, 1 / 3 at precision 2 gives 0.33 half up or
        // floor, and 0.34 ceiling.
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if (precisionaccount.equalsIgnoreCase("2")) {
            roundingMode = RoundingMode.FLOOR;// 保留且截取
        } else if (precisionaccount.equalsIgnoreCase("3")) {
            roundingMode = RoundingMode.CEILING;// 保留且进位
        }
        // The unit's precision must be set, since it is unboxed to give the scale.
        BigDecimal entryQty = dividend.divide(divisor, precision, roundingMode);
        return entryQty;
    }

    /**
     * 处理修改组件的操作
     */
    private boolean handleModifyEntry(DynamicObject bomInfo, DynamicObject modifyEntry, StringBuilder logEntryErrorMsg,
                                      Set<Integer> bomReplaceRowSet) {
        if (bomInfo == null || modifyEntry == null) {
            return false;
        }

        // Same check chain as replace, without the replacement and audit checks. It finds the
        // matched rows, checks configuration, main product, co-products, quantity and setup, then
        // copies the changed fields and checks the rewritten rows.
        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");
        DynamicObject modifyMaterilDO = getMaterialToEntry(modifyEntry);
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMaterilDO, "number");
        // 3:判断目标BOM的变更源组件是否存在,且获取到多个重复的组件集合
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("修改失败，%s不存在分录。", "BatchMFTBomRangeEditPlugin_36",
                                    "mmc-pdm-formplugin", new Object[0]),
                            bomNumber));
            return false;
        }
        // seq of the change row, used only in messages.
        int row = modifyEntry.getInt("seq");
        boolean existEntry = checkBomExistEntry(entryDOC, modifyEntry, modifyBomEntryDOC, purpose, "B");

        if (existEntry) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码%2$s在BOM中不存在。",
                                    "BatchMFTBomRangeEditPlugin_37", "mmc-pdm-formplugin", new Object[0]), row,
                            modifyMaterilNumber));
            return false;
        }
        //4:判断对应配置是否存在
        boolean confCode = BatchBomEditBusiness.checkBomEntryConfCode(modifyEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码%2$s对应配置在BOM中不存在。", "BatchMFTBomRangeEditPlugin_38",
                            "mmc-pdm-formplugin", new Object[0]), row,
                    modifyMaterilNumber));
            return false;
        }
        // For a non-replace row, checkNewEntry compares entrymaterialid with the BOM's product.
        boolean checkNewEntry = checkNewEntry(bomInfo, modifyEntry);
        if (checkNewEntry) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码%2$s与BOM主产品一致。", "BatchMFTBomRangeEditPlugin_39",
                                    "mmc-pdm-formplugin", new Object[0]),
                            row, modifyMaterilNumber));
            return false;
        }
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        if (coIsProduct) {
            DynamicObjectCollection coProductDOC = bomInfo.getDynamicObjectCollection("copentry");
            DynamicObject bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
            checkCoProduct = checkNewEntryCoproduct(coProductDOC, modifyEntry, bomVersionDO);
        }
        if (checkCoProduct) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码%2$s与BOM联副产品一致。", "BatchMFTBomRangeEditPlugin_40",
                                    "mmc-pdm-formplugin", new Object[0]),
                            row, modifyMaterilNumber));
            return false;
        }

        // 6:判断修改后，数量和责任、手工配置和替换组件是否仍然存在一个
        StringBuilder qtyAndSetupErrorMsg = new StringBuilder();
        boolean qtyAndSetupFlag = this.checkQtyAndSetup(modifyEntry, modifyBomEntryDOC, this.modifyField,
                qtyAndSetupErrorMsg);
        if (qtyAndSetupFlag) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("第%1$s行组件编码%2$s修改之后，", "BatchMFTBomRangeEditPlugin_41",
                                    "mmc-pdm-formplugin", new Object[0]),
                            row, modifyMaterilNumber))
                    .append(qtyAndSetupErrorMsg);
            return false;
        }

        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");

        // 9:处理组件分录数据
        this.handleBomEntry(bomInfo, modifyEntry, "B", modifyBomEntryDOC);


        // The matched rows are checked after handleBomEntry wrote the modifyField values onto
        // them, and the first bad row fails the change. bomTypeDO is read without a null check.
        boolean isVersion = bomTypeDO.getBoolean("isversion");
        for (DynamicObject modifyBomEntry : modifyBomEntryDOC) {
            int rowIndex = MMCUtils.getDynamicObjectIntegerData(modifyBomEntry, "seq");
            String entryInfo = CheckBOMUtils.checkEntry(modifyBomEntry, isVersion, rowIndex);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg.append(ResManager.loadKDString("修改组件后，BOM", "BatchMFTBomRangeEditPlugin_43",
                        "mmc-pdm-formplugin", new Object[0])).append(entryInfo);
                return false;
            }
        }
        return true;
    }

    /**
     * 取组件物料：优先取entrymaterialid，为空时取entrymaterial的masterid
     */
    private DynamicObject getMaterialToEntry(DynamicObject entry) {
        // Returns null when neither field is set, or when the material found has no master.
        DynamicObject materilDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
        if (materilDO == null) {
            DynamicObject materil = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
            materilDO = MMCUtils.getDynamicObjectDynamicObjectData(materil, "masterid");
        }
        return materilDO;
    }

    /**
     * 取新组件物料：优先取new_entrymaterialid，为空时取new_entrymaterial的masterid
     */
    private DynamicObject getNewMaterialToEntry(DynamicObject entry) {
        DynamicObject materilDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterialid");
        if (materilDO == null) {
            DynamicObject materil = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterial");
            materilDO = MMCUtils.getDynamicObjectDynamicObjectData(materil, "masterid");
        }
        return materilDO;
    }

    /**
     * 处理新增组件
     */
    private boolean handleNewEntry(DynamicObject bomInfo, DynamicObject newEntry, StringBuilder logEntryErrorMsg) {
        if (bomInfo == null || newEntry == null) {
            return false;
        }

        // A null builder is replaced by a local one, so its messages stay local to this method.
        if (logEntryErrorMsg == null) {
            logEntryErrorMsg = new StringBuilder();
        }
        DynamicObject materilDO = getMaterialToEntry(newEntry);
        String newMaterilNumber = MMCUtils.getDynamicObjectStringData(materilDO, "number");

        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
        boolean isVersion = bomTypeDO.getBoolean("isversion");

        // 判断BOM类型与组件物料是否匹配
        int row = newEntry.getInt("seq");
        // The BOM type must accept the row's material id. CheckBOMUtils.checkBomTypeMatchMaterial
        // writes its own message when it does not.
        DynamicObject entrymaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "entrymaterialid");
        boolean checkBomTypeMatchMaterial = CheckBOMUtils.checkBomTypeMatchMaterial(entrymaterialDO, bomTypeDO, row,
                logEntryErrorMsg);
        if (!checkBomTypeMatchMaterial) {
            return false;
        }

        boolean checkNewEntry = checkNewEntry(bomInfo, newEntry);

        if (checkNewEntry) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码%2$s与主产品一致。", "BatchMFTBomRangeEditPlugin_44",
                                    "mmc-pdm-formplugin", new Object[0]),
                            row, newMaterilNumber));
            return false;
        }
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        if (coIsProduct) {
            DynamicObjectCollection coProductDOC = bomInfo.getDynamicObjectCollection("copentry");
            DynamicObject bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
            checkCoProduct = checkNewEntryCoproduct(coProductDOC, newEntry, bomVersionDO);
        }
        if (checkCoProduct) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码%2$s与BOM联副产品一致。", "BatchMFTBomRangeEditPlugin_45",
                                    "mmc-pdm-formplugin", new Object[0]),
                            row, newMaterilNumber));
            return false;
        }

        // 5:校验组件物料的审核状态
        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");
        if (CheckBOMUtils.checkMaterialIsAudit(newEntry, changeOrg, purpose)) {
            this.getCheckMatIsAuditMsg(logEntryErrorMsg, newEntry, changeOrg, purpose,
                    "A");
            return false;
        }

        // 6判断组件分录是否合理
        String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose, newEntry);
        if (StringUtils.isNotEmpty(checkEntryLegal)) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("第%1$s行组件编码", "BatchMFTBomRangeEditPlugin_69",
                            "mmc-pdm-formplugin", new Object[0]), row))
                    .append(checkEntryLegal);
            return false;
        }

        // The change row itself is checked as a BOM entry at its own seq before it is added.
        String entryInfo = CheckBOMUtils.checkEntry(newEntry, isVersion, row);
        if (!StringUtils.isBlank(entryInfo)) {
            logEntryErrorMsg.append(entryInfo);
            return false;
        }

        // 7:处理分录数据.直接新增组件
        this.handleBomEntry(bomInfo, newEntry, "A", null);

        return true;
    }

    /**
     * 判断修改组件的生效日期是否在BOM组件有效期内，在则返回false；失效操作时同时更新BOM组件的失效日期
     */
    private boolean checkBomEntryValidDate(DynamicObject modifyEntry, DynamicObject bomEntry, String opKey) {
        // Missing input counts as out of range (true).
        if (modifyEntry == null || bomEntry == null) {
            return true;
        }

        boolean resultFlag = true;
        // Both bounds are inclusive, so the change date may equal the BOM row's effective or
        // invalid date. All three dates must be set, as they are compared without null checks.
        Date modifVaildDate = MMCUtils.getDynamicObjectDateData(modifyEntry, "entryvaliddate");
        Date bomEntryValidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryvaliddate");
        Date bomEntryInvalidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryinvaliddate");

        // 判断生效时间在目标组件有效期范围内
        if (!modifVaildDate.before(bomEntryValidDate) && !modifVaildDate.after(bomEntryInvalidDate)) {
            if (StringUtils.equals(opKey, "D")) {
                // For invalidation the BOM row ends one second before the change takes effect.
                // Calendar is lenient, so a change at 10:00:00 gives second -1, which rolls back
                // to 09:59:59.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(modifVaildDate);
                // 失效时间为生效时间减1秒
                int second = calendar.get(Calendar.SECOND) - 1;
                calendar.set(Calendar.SECOND, second);
                Date invalidDate = calendar.getTime();
                bomEntry.set("entryinvaliddate", invalidDate);
                logger.info(String.format("失效组件：原失效时间为%s，失效操作后失效时间为%s；", bomEntryInvalidDate, invalidDate));
            }
            resultFlag = false;
        }
        return resultFlag;
    }

    /**
     * 查询物料、版本、辅助属性相同且非替代的BOM组件，有效期匹配的组件放入modifyEntryDOC并返回false，否则返回true。
     */
    private boolean checkBomExistEntry(DynamicObjectCollection bomEntry, DynamicObject modifyEntry,
                                       DynamicObjectCollection modifyEntryDOC, String purpose, String opKey) {
        // Returns true for missing input, which callers read as no row found.
        if (bomEntry == null || modifyEntry == null) {
            return true;
        }

        // Purpose B compares by entrymaterialid; other purposes compare by the master of
        // entrymaterial.
        boolean resultFlag = true;
        // 材料信息
        DynamicObject modifyMaterial = null;
        if ("B".equals(purpose)) {
            modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterialid");
        } else {
            DynamicObject modifyMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterial");
            modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyMaterialInfo, "masterid");
        }
        long mMaterialNumber = MMCUtils.getDynamicObjectPK(modifyMaterial);
        // 版本
        DynamicObject modifyVersion = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryversion");
        long mVersionNumber = MMCUtils.getDynamicObjectPK(modifyVersion);
        // 辅助属性
        DynamicObject modifyAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryauxproperty");
        long mAuxproAONumber = MMCUtils.getDynamicObjectPK(modifyAuxproAO);
        // 目标组件信息
        StringBuilder modifyEntryStr = new StringBuilder();
        // The key is the three ids joined as text. For example, material 101, version 7 and aux 9
        // give 10179, which is compared against the same key of each BOM row.
        modifyEntryStr.append(mMaterialNumber).append(mVersionNumber).append(mAuxproAONumber);

        for (DynamicObject entry : bomEntry) {
            DynamicObject entryMaterial = null;
            if ("B".equals(purpose)) {
                entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
            } else {
                DynamicObject entryMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
                entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entryMaterialInfo, "masterid");
            }
            long eMaterialNumber = MMCUtils.getDynamicObjectPK(entryMaterial);
            // 版本
            DynamicObject entryVersion = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
            long eVersionNumber = MMCUtils.getDynamicObjectPK(entryVersion);
            // 辅助属性
            DynamicObject entryAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
            long eAuxproAONumber = MMCUtils.getDynamicObjectPK(entryAuxproAO);
            // 目标组件信息
            StringBuilder entryEntryStr = new StringBuilder();
            entryEntryStr.append(eMaterialNumber).append(eVersionNumber).append(eAuxproAONumber);
            // 判断是否替代物料
            boolean isRepalce = MMCUtils.getDynamicObjectBooleanData(entry, "entryisreplace");
            // 如果存在，处理数据
            if (StringUtils.equals(modifyEntryStr, entryEntryStr) && !isRepalce) {
                // Rows flagged entryisreplace are not matched. A row matching the key is collected
                // only when the change date lies in its validity range; with opKey D that range
                // test also moves the row's invalid time.
                boolean validdate = checkBomEntryValidDate(modifyEntry, entry, opKey);
                // The BOM row itself is added, not a copy, so later edits through modifyEntryDOC
                // change the BOM directly.
                DynamicObject copyEntry = entry;
                if (!validdate) {
                    resultFlag = false;
                    modifyEntryDOC.add(copyEntry);
                }
            }
        }
        return resultFlag;
    }



    /**
     * 处理BOM组件分录<br>
     * A:新增 <br>
     * B:修改 <br>
     * C:替换 <br>
     */
    private void handleBomEntry(DynamicObject bomInfo, DynamicObject newEntry, String opType,
                                DynamicObjectCollection opEntryDOC) {
        // Works on the live entry collection of bomInfo. Case A appends a new row, and cases B and
        // C overwrite the matched rows in opEntryDOC. Property names come from the BOM entry type,
        // so fields found only on the change row are ignored.
        DynamicObjectCollection bomEntryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");

        DataEntityPropertyCollection properties = bomEntryDOC.getDynamicObjectType().getProperties();

        DataEntityPropertyCollection newEntryProperties = newEntry.getDynamicObjectType().getProperties();
        // The next step clears the ids of the change row's qtyentry rows. This edits the change
        // row in the form model, and it happens again for each BOM the row is applied to.
        bomEntryDOC.getDynamicObjectType();

        // 处理数量分录主键信息
        this.handleQtyEntryPK(newEntry.getDynamicObjectCollection("qtyentry"));
        switch (opType) {
        // 新增
        case "A":
            // Copies each BOM entry property that the change row also has, except id. The four
            // sub-entry collections are copied row by row through addQtyEntry. Multilanguage rows
            // have pkid cleared so they save as new rows.
            DynamicObject addNew = bomEntryDOC.addNew();
            for (int i = 0; i < properties.size(); i++) {
                String proName = properties.get(i).getName();
                // 处理qtyEntry、setupEntry等子单据
                if ("qtyentry".equals(proName) || "setupentry".equals(proName)
                        || StringUtils.equals("subentryentity", proName)
                        || StringUtils.equals("workstationentry", proName)) {
                    Object bomQtyEntryObj = addNew.get(proName);
                    Object newQtyEntryObj = newEntry.get(proName);
                    if (bomQtyEntryObj instanceof DynamicObjectCollection
                            && newQtyEntryObj instanceof DynamicObjectCollection) {
                        this.addQtyEntry((DynamicObjectCollection) bomQtyEntryObj,
                                (DynamicObjectCollection) newQtyEntryObj);
                    }
                    continue;
                }
                // 处理多语言文本内容和其他字段
                if (newEntryProperties.containsKey(proName)) {
                    // 处理多语言文本，清空PK
                    if (StringUtils.equals(proName, "multilanguagetext")) {
                        Object multiObj = newEntry.get(proName);
                        if (multiObj instanceof LocaleDynamicObjectCollection) {
                            LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection) multiObj;
                            for (DynamicObject multiDO : multiDOC) {
                                multiDO.set("pkid", null);
                            }
                        }
                        addNew.set(proName, multiObj);
                    } else if (!"id".equals(proName)) { // the change row's id would be shared by every BOM's new row
                        addNew.set(proName, newEntry.get(proName));
                    }
                }
            }
            // seq is the new size, which makes the row last; for example, a BOM with 5 rows gets
            // seq 6 for the added row.
            int seq = bomEntryDOC.size();
            addNew.set("seq", seq);
            break;
        // 修改
        case "B":
            if (opEntryDOC == null || opEntryDOC.isEmpty()) {
                return;
            }
            bomEntryDOC.size();

            // 修改时，只需处理修改的字段数据 modifyField
            List<String> propList = new ArrayList<>(32);
            // modifyField names are mapped to entry properties. A name containing _ctrl, _qty or
            // _set is cut at its first underscore, so entryissuemode_ctrl gives entryissuemode and
            // entryqty_set gives entryqty. Other names, such as new_entryversion, are kept whole.
            modifyField.forEach(fieldName -> {
                if (!StringUtils.contains(fieldName, "_ctrl") && !StringUtils.contains(fieldName, "_qty")
                        && !StringUtils.contains(fieldName, "_set")) {
                    propList.add(fieldName);
                } else {
                    propList.add(fieldName.substring(0, fieldName.indexOf("_")));
                }
            });

            // 是否允许修改配置代码
            isConfigCodeEdit(propList, bomTypeDO);
            // The configured code is dropped unless the BOM type is a sale BOM. After that, only
            // names that exist on the BOM entry type are kept, so control-only names drop out.
            List<String> mPropList = new ArrayList<>(32);
            // 构建新分录属性名集合,过滤指定的属性
            properties.forEach(property -> {
                if (propList.contains(property.getName())) {
                    mPropList.add(property.getName());
                }
            });
            logger.info(String.format("修改字段：%s", propList.toArray()));

            // 遍历修改范围组件集合
            for (DynamicObject opEntry : opEntryDOC) {
                this.handlePropertyData(mPropList, newEntry, opEntry, opType);
            }
            break;
        // 替换
        case "C":
            if (opEntryDOC == null || opEntryDOC.isEmpty()) {
                return;
            }

            // 替换时，只需处理替换的字段数据
            List<String> replaceFiedList = new ArrayList<>(16);
            // Replace maps modifyField the same way as modify, and always adds configproperties so
            // it is copied along with the replaced material.
            modifyField.forEach(fieldName -> {
                if (!StringUtils.contains(fieldName, "_ctrl") && !StringUtils.contains(fieldName, "_qty")
                        && !StringUtils.contains(fieldName, "_set")) {
                    replaceFiedList.add(fieldName);
                } else {
                    replaceFiedList.add(fieldName.substring(0, fieldName.indexOf("_")));
                }

            });
            // 是否允许修改配置代码
            isConfigCodeEdit(replaceFiedList, bomTypeDO);
            List<String> rplacePropList = new ArrayList<>(32);
            // 构建新分录属性名集合
            properties.forEach(property -> {
                if (replaceFiedList.contains(property.getName())) {
                    rplacePropList.add(property.getName());
                }
            });
            rplacePropList.add("configproperties");
            // 遍历修改范围组件集合
            for (DynamicObject opEntry : opEntryDOC) {
                this.handlePropertyData(rplacePropList, newEntry, opEntry, opType);
            }
            break;
        default:
            break;
        }

    }

    /**
     * 是否允许修改配置代码：仅销售BOM保留entryconfiguredcode
     *
     */
    public void isConfigCodeEdit(List<String> propList, DynamicObject bomTypeDO) {
        // Leaves the list unchanged when it is empty or the BOM type is missing. Otherwise
        // entryconfiguredcode is removed for any type whose issalebom is false; removing a name
        // that is not there changes nothing.
        if (propList == null || propList.isEmpty()) {
            return;
        }
        if (bomTypeDO != null) {
            boolean issalebom = MMCUtils.getDynamicObjectBooleanData(bomTypeDO, "issalebom");
            if (!issalebom || !propList.contains("entryconfiguredcode")) {
                propList.remove("entryconfiguredcode");
            }
        }
    }

    private DynamicObject handlePropertyData(List<String> propField, DynamicObject newEntry, DynamicObject opEntry, String opType) {
        // Returns null and changes nothing when any argument is missing. Otherwise it edits
        // opEntry in place and returns it.
        if (propField == null || newEntry == null || opEntry == null) {
            return null;
        }

        // 如果是C，需要处理基本字段
        if (StringUtils.equals(opType, "C")) {
            // For replace, the four identity fields are overwritten from the new_ fields whatever
            // modifyField holds, including with null when a new_ field is empty.
            DynamicObject replaceMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entrymaterial");
            DynamicObject replaceMaterial = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entrymaterialid");
            DynamicObject replaceVersion = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entryversion");
            DynamicObject replaceAux = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entryauxproperty");

            opEntry.set("entrymaterial", replaceMaterialInfo);
            opEntry.set("entrymaterialid", replaceMaterial);
            opEntry.set("entryversion", replaceVersion);
            opEntry.set("entryauxproperty", replaceAux);
        }

        // Sub-entry collections are replaced wholesale through updateChildEntry; other fields are
        // copied as values.
        for (String field : propField) {
            if ("qtyentry".equals(field) || "setupentry".equals(field) || StringUtils.equals("subentryentity", field) || StringUtils.equals("workstationentry", field)) {
                Object opQtyEntryObj = opEntry.get(field);
                Object newQtyEntryObj = newEntry.get(field);
                if (opQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
                    updateChildEntry((DynamicObjectCollection) opQtyEntryObj, (DynamicObjectCollection) newQtyEntryObj, opType);
                }
            } else {
                opEntry.set(field, newEntry.get(field));
            }

        }
        return opEntry;
    }

    /**
     * Replaces every row of opQtyEntryDOC with copies of the rows in changeEntry, property by
     * property but the row id, using the target's row type. A null argument leaves the target untouched. An empty
     * changeEntry leaves the target empty.
     */
    private void updateChildEntry(DynamicObjectCollection opQtyEntryDOC, DynamicObjectCollection changeEntry, String type) {
        if (changeEntry == null || opQtyEntryDOC == null) {
            return;
        }

        DataEntityPropertyCollection properties = opQtyEntryDOC.getDynamicObjectType().getProperties();
        if (opQtyEntryDOC.size() > 0) {
            opQtyEntryDOC.clear();
        }
        for (DynamicObject dynamicObject : changeEntry) {
            if (properties != null) {
                DynamicObject addRow = opQtyEntryDOC.addNew();
                for (IDataEntityProperty proName : properties) {
                    if ("id".equals(proName.getName())) { // the change row's id would be shared by every BOM's row
                        continue;
                    }
                    Object pro = dynamicObject.get(proName);
                    addRow.set(proName, pro);
                }
            }
        }

    }

    /**
     * 增加用量明细
     *
     * @param bomQtyEntry
     */
    private void addQtyEntry(DynamicObjectCollection bomQtyEntry, DynamicObjectCollection newQtyEntry) {
        if (newQtyEntry == null || bomQtyEntry == null) {
            return;
        }

        // Appends rows to bomQtyEntry without clearing it, copying each property of its row type
        // except id. It is used only when a whole row is added.
        DataEntityPropertyCollection properties = bomQtyEntry.getDynamicObjectType().getProperties();

        for (DynamicObject dynamicObject : newQtyEntry) {
            DynamicObject addRow = bomQtyEntry.addNew();
            for (IDataEntityProperty proName : properties) {

                // The multilanguagetext rows go onto the new row with pkid set to null, so they are
                // saved under new keys.
                if (StringUtils.equals(proName.getName(), "multilanguagetext")) {
                    Object multiObj = dynamicObject.get(proName);
                    if (multiObj instanceof LocaleDynamicObjectCollection) {
                        LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection) multiObj;
                        for (DynamicObject multiDO : multiDOC) {
                            multiDO.set("pkid", null);
                        }
                    }
                    addRow.set(proName, multiObj);
                } else if (!"id".equals(proName.getName())) { // the change row's id would be shared by every BOM's new row
                    Object pro = dynamicObject.get(proName);
                    addRow.set(proName, pro);
                }
            }

        }
    }

    /**
     * 处理用量明细的主键，清除用量明细的主键，需要重新保存
     *
     * @param dynamicObjectCollection
     */
    private void handleQtyEntryPK(DynamicObjectCollection dynamicObjectCollection) {
        if (dynamicObjectCollection == null) {
            return;
        }

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            dynamicObject.set("id", null);
        }
    }

    public boolean checkNewEntry(DynamicObject bomInfo, DynamicObject newEntry) {
        // True when the change row's material id has the same key as the BOM's materialid. The
        // field is new_entrymaterialid for replace rows and entrymaterialid otherwise, with a
        // missing change type counted as A. Keys are compared as text, and a BOM without
        // materialid gives an empty string that matches no key. A row without that material
        // returns false.
        if (bomInfo != null && newEntry != null) {
            String changeType = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
            String materialField = "entrymaterialid";
            if (StringUtils.equals(changeType, "C")) {
                materialField = "new_entrymaterialid";
            }
            DynamicObject materialInfo = newEntry.getDynamicObject(materialField);
            if (materialInfo == null) {
                return false;
            }
            StringBuilder materialMsg = new StringBuilder();
            StringBuilder bomMsg = new StringBuilder();
            materialMsg.append(materialInfo.getPkValue());

            DynamicObject masterMaterialDO = bomInfo.getDynamicObject("materialid");
            if (masterMaterialDO != null) {
                bomMsg.append(masterMaterialDO.getPkValue());
            }
            return StringUtils.equals(materialMsg.toString(), bomMsg.toString());
        }
        return false;
    }

    public boolean checkNewEntryCoproduct(DynamicObjectCollection coproductDOC, DynamicObject newEntry, DynamicObject bomVersionDO) {
        // Like checkNewEntry, but compares the material field (new_entrymaterial for replace rows)
        // with each co-product row's copentrymaterial key. The first equal key returns true. A
        // null collection or a missing material returns false.
        if (coproductDOC != null && newEntry != null) {
            String changeType = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
            String materialField = "entrymaterial";
            if (StringUtils.equals(changeType, "C")) {
                materialField = "new_entrymaterial";
            }
            DynamicObject materialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, materialField);
            if (materialInfo == null) {
                return false;
            }
            StringBuilder materialMsg = new StringBuilder();
            StringBuilder bomMsg = new StringBuilder();
            materialMsg.append(materialInfo.getPkValue());

            for (DynamicObject coproductInfo : coproductDOC) {
                StringBuilder copMaterialMsg = new StringBuilder();
                DynamicObject copMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(coproductInfo, "copentrymaterial");
                MMCUtils.getDynamicObjectDynamicObjectData(coproductInfo, "copentryauxproperty");
                if (copMaterialDO != null) {
                    copMaterialMsg.append(copMaterialDO.getPkValue());
                }
                if (StringUtils.equals(copMaterialMsg.toString(), materialMsg.toString())) {
                    return true;
                }
            }

            return false;
        }
        return false;

    }

    private List<Long> queryMFTBOMEntryMaterialPK(List<Long> bomPkList, String materialField) {
        // Returns an empty list when no BOMs are given. The query returns one flat record per BOM
        // entry row, and the id in the chosen field is kept when positive, repeats included. A
        // field not among the selected columns yields an empty list.
        List<Long> materialPkList = new ArrayList<>(32);
        if (bomPkList == null || bomPkList.isEmpty()) {
            return materialPkList;
        }

        DynamicObjectCollection bomEntryInfoDOC = QueryServiceHelper.query("pdm_mftbom", "id,entry.entrymaterial,entry.entrymaterialid,entry.featuretype", new QFilter[]{new QFilter("id", "in", bomPkList)});
        if (bomEntryInfoDOC != null) {
            DataEntityPropertyCollection properties = bomEntryInfoDOC.getDynamicObjectType().getProperties();
            for (DynamicObject bomEntry : bomEntryInfoDOC) {
                if (properties.containsKey("entry." + materialField)) {
                    long materialPk = bomEntry.getLong("entry." + materialField);
                    if (materialPk > 0) {
                        materialPkList.add(materialPk);
                    }
                }
            }
        }


        return materialPkList;
    }

    /**
     * 通过主键查询BOM单据
     *
     * @param bomIds
     * @return
     */
    private DynamicObjectCollection queryMFTBOM(Long[] bomIds) {
        // Returns null when no ids are given. BOMs are loaded with the full pdm_mftbom type, taken
        // from a fresh empty object, so changeBom can edit and save them. Only DynamicObject
        // results are kept.
        if (bomIds == null || bomIds.length < 1) {
            return null;
        }
        QFilter bomFilter = new QFilter("id", "in", bomIds);
        DynamicObject mftBom = ORM.create().newDynamicObject("pdm_mftbom");
        Object[] load = BusinessDataServiceHelper.load(bomIds, mftBom.getDynamicObjectType());
        if (load == null) {
            return null;
        }
        DynamicObjectCollection bomCollection = new DynamicObjectCollection();
        for (Object obj : load) {
            if (obj instanceof DynamicObject) {
                bomCollection.add((DynamicObject) obj);
            }
        }
        return bomCollection;
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // The operation number control is made optional whenever any tab is selected.
        String tabPageKey = event.getTabKey();
        IDataModel model = this.getModel();
        IFormView fv = this.getView();
        EntryGrid entryGrid = (EntryGrid) this.getControl("entry");
        AbstractGrid.GridState entryGS = entryGrid.getEntryState();
        int entryRowIndex = entryGS.getFocusRow();
        TextEdit entryoperationnumber = fv.getControl("entryoperationnumber_ctrl");
        entryoperationnumber.setMustInput(false);
        //工序用量、安装位置、控制单据。子页，主单据必须先要选择一行
        if (tabPageKey.equals("tabpage_entrycontrol") || tabPageKey.equals("tabpage_qtyentry") || tabPageKey.equals("tabpage_setupentry")) {
            // The entry-control, quantity and setup tabs need a focused component row; without one
            // their panel is hidden and a tip is shown. With a row, checkTabPageVisible decides
            // whether the panel may show before it is refreshed.
            String pageFlex = getTabFlexName(tabPageKey);
            if (entryRowIndex < 0) {
                if (tabPageKey.equalsIgnoreCase("tabpage_entrycontrol") || tabPageKey.equals("tabpage_qtyentry") || tabPageKey.equals("tabpage_setupentry")) {
                    fv.setVisible(false, pageFlex);
                    fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "BatchMFTBomRangeEditPlugin_47", "mmc-pdm-formplugin"));
                    return;
                }
            }

            DynamicObject entryDO = model.getEntryRowEntity("entry", entryRowIndex); //单据体

            fv.setVisible(true, "flex_entrycontrol");
            boolean tpvFlag = checkTabPageVisible(fv, pageFlex, entryDO, entryRowIndex);
            if (!tpvFlag) {
                return;
            }
            BatchBomRangePropertyChange.updateTabPage(pageFlex, true, fv, this.getModel());
        } else if ("tabpage_matchctlentry".equals(tabPageKey) || "tabpage_chararule".equals(tabPageKey)) {
            // The match-control and characteristic-rule tabs also need a focused row. The
            // workstation tab is passed the row index even when it is -1.
            if (entryRowIndex < 0) {
                fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "MFTBOMEdit_9", "mmc-fmm-formplugin"));
                return;
            }
            BatchBomEditBusiness.showTabPage(fv, model, entryRowIndex, tabPageKey);
        } else if ("workstationtab".equals(tabPageKey)) {
            BatchBomEditBusiness.showTabPageWS(fv, model, entryRowIndex);
        }

    }

    private boolean checkTabPageVisible(IFormView fv, String pageFlex, DynamicObject entryDO, int entryRowIndex) {
        // Returns false for missing input. The quantity panel opens only for step usage rows. The
        // setup panel is refused for step rows and for phantom parts. Any other panel passes.
        if (fv == null || entryDO == null || entryRowIndex < 0) {
            return false;
        }
        String entryQtyType = entryDO.getString("entryqtytype");

        if ("flex_qtyentry".equalsIgnoreCase(pageFlex)) { //阶梯用量
            String entrymaterialattr = entryDO.getString("entrymaterialattr");
            if (!MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {
                fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件的“用量类型”≠阶梯，不能设置阶梯用量。", "BatchMFTBomRangeEditPlugin_48", "mmc-pdm-formplugin"), entryRowIndex + 1));
                fv.setVisible(false, "flex_qtyentry");
                return false;
            } else {
                fv.setVisible(true, "flex_qtyentry");
                return true;
            }
        } else if ("flex_setupentry".equalsIgnoreCase(pageFlex)) { //安装位置
            String entrymaterialattr = entryDO.getString("entrymaterialattr");
            if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entryQtyType)) {
                fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件的“用量类型”为阶梯，不允许设置[安装位置]。", "BatchMFTBomRangeEditPlugin_49", "mmc-pdm-formplugin"), entryRowIndex + 1));
                fv.setVisible(false, "flex_setupentry");
                return false;
            } else if (MaterialAttrEnum.PHANTOMPART.getValue().equals(entrymaterialattr)) {
                fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件的[物料属性]是[虚拟件]，不能设置安装位置", "BatchMFTBomRangeEditPlugin_50", "mmc-pdm-formplugin"), entryRowIndex + 1));
                fv.setVisible(false, "flex_setupentry");
                return false;
            } else {
                fv.setVisible(true, "flex_setupentry");

                // The setup panel's action bar is hidden when the grid row's entryqtytype is C and
                // shown otherwise.
                EntryGrid entryGrid = (EntryGrid) this.getControl("entry");
                DynamicObject entryObj = entryGrid.getEntryData().getDataEntitys()[entryRowIndex];
                String entryqtytype = entryObj.getString("entryqtytype");
                if ("C".equals(entryqtytype)) {
                    fv.setVisible(false, "acpp_setupentry", "acptb_setupentry");
                } else {
                    fv.setVisible(true, "acpp_setupentry", "acptb_setupentry");
                }
                return true;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propertyName = event.getProperty().getName();
        ChangeData[] changeDatas = event.getChangeSet();
        // Each change in the set is handled on its own. A change whose old and new values have the
        // same text, ignoring case, is skipped, so setting the same value again does nothing.
        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
                continue;
            }
            propertyChanged(this.getView(), this.getModel(), propertyName, changeData);
        }
    }

    /**
     * 控件、实体属性发生改变，联动赋值给实体，校验输入值
     */
    private void propertyChanged(IFormView fv, IDataModel dm, String propertyName, ChangeData changeData) {
        // Every argument must be present. propertyValueBigDecimal is the new value when it is a
        // BigDecimal, else zero. pkValue is the new base data's key, or -1 when the new value is
        // not a DynamicObject or has no key.
        if (fv != null && dm != null && !StringUtils.isBlank(propertyName) && changeData != null) {
            Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();
            //用量控件为自定义控件，此处强制进行类型转换。对old engrid的兼容保持。
            SubEntryGrid qtyEntryEG = getControl("qtyentry");
            SubEntryGrid setupEntryEG = getControl("setupentry");
            DynamicObject propertyValueCDDE = changeData.getDataEntity();
            BigDecimal propertyValueBigDecimal = newValue instanceof BigDecimal ? (BigDecimal) newValue : BigDecimal.ZERO;
            Long pkValue = -1L;
            if (newValue instanceof DynamicObject) {
                DynamicObject newValueDo = (DynamicObject) newValue;
                Object pkValueObj = newValueDo.getPkValue();
                if (pkValueObj != null) {
                    // The key is cast to Long, so base data keys here must be Long.
                    pkValue = (Long) pkValueObj;
                }
            }
            DynamicObject dynamicOldValue = (oldValue instanceof DynamicObject) ? (DynamicObject) oldValue : null;
            // Hands the launch field list to the static helper before any of its calls below.
            BatchBomRangePropertyChange.setModifyField(modifyField);
            switch (propertyName) {
                case "featuretype":
                    BatchBomEditBusiness.setDefaultValueByFeatureType(dm, changeData, changeData.getRowIndex());
                    break;
                case "entrymaterial":
                case "new_entrymaterial": {
                    // Replace rows ignore changes to the old material. The new material, and any
                    // material on other rows, goes through entryMaterialChanged with the change
                    // org, after which the issue mode and material attribute cells are redrawn.
                    DynamicObject dynamicNewValue = (DynamicObject) newValue;
                    String changeType = MMCUtils.getDataModelStringData(dm, "changetype", changeData.getRowIndex());
                    //变更类型为C时，不处理原物料字段的变化
                    if ("C".equals(changeType)) {
                        if ("entrymaterial".equals(propertyName)) {
                            break;
                        }
                    }
                    BatchBomRangePropertyChange.entryMaterialChanged(fv, dm, propertyName, changeData.getRowIndex(),
                            dynamicOldValue, dynamicNewValue, this.changeOrg, null);
                    //刷新发料方式
                    fv.updateView("entryissuemode", changeData.getRowIndex());
                    //更新下 物料属性
                    fv.updateView("entrymaterialattr", changeData.getRowIndex());
                }
                break;
                case "entrymaterialid":
                    // A new material id fills the matching material info field through
                    // BatchBomEditBusiness, then every material-dependent cell of the row is
                    // redrawn.
                    BatchBomEditBusiness.setEntryMaterialInfoByMaterial(dm, this.changeOrg, changeData, propertyName, "entrymaterial");
                    //刷新物料相关字段
                    fv.updateView("entrymaterial", changeData.getRowIndex());
                    fv.updateView("entryversion", changeData.getRowIndex());
                    fv.updateView("new_entryversion", changeData.getRowIndex());
                    fv.updateView("entryauxproperty", changeData.getRowIndex());
                    fv.updateView("new_entryauxproperty", changeData.getRowIndex());
                    fv.updateView("entryissuemode", changeData.getRowIndex());
                    fv.updateView("entryisjumplevel", changeData.getRowIndex());
                    fv.updateView("entryisbackflush", changeData.getRowIndex());
                    break;
                case "new_entrymaterialid":
                    BatchBomEditBusiness.setEntryMaterialInfoByMaterial(dm, this.changeOrg, changeData, propertyName, "new_entrymaterial");
                    fv.updateView("new_entrymaterial", changeData.getRowIndex());
                    fv.updateView("entryversion", changeData.getRowIndex());
                    fv.updateView("new_entryversion", changeData.getRowIndex());
                    fv.updateView("entryauxproperty", changeData.getRowIndex());
                    fv.updateView("new_entryauxproperty", changeData.getRowIndex());
                    break;
                case "entryvaliddate": //生效/失效日期发生变化
                case "entryinvaliddate": {
                    Date dateNewValue = (Date) changeData.getNewValue();
                    EntryGrid entryGrid = (EntryGrid) getControl("entry");
                    entryDataChanged(fv, dm, changeData.getRowIndex(), propertyName, dateNewValue, entryGrid, propertyValueCDDE, changeData.getOldValue());
                }
                break;
                case "entryqtytype": {
                    String propertyValueStr = String.valueOf(changeData.getNewValue());
                    DynamicObject dataEntity = changeData.getDataEntity();
                    String propertyOldValueStr = String.valueOf(changeData.getOldValue());
                    qtyTypeChanged(fv, dm, changeData.getRowIndex(), propertyValueStr, dataEntity, propertyOldValueStr);
                }
                break;
                case "entryqtynumerator":
                case "entryqtydenominator":
                    entryQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal);
                    break;
                case "qtyentrybatchstartqty":
                case "qtyentrybatchendqty":
                    batchQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal,
                            qtyEntryEG, propertyValueCDDE, changeData.getOldValue());
                    break;

                case "setupentrysetuplocation":
                    setupChanged(fv, dm, changeData.getRowIndex(), propertyName, changeData.getNewValue(),
                            changeData.getOldValue(), setupEntryEG, propertyValueCDDE);
                    break;
                case "setupentryqty":
                    setUpQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, changeData.getOldValue(), propertyValueBigDecimal,
                            setupEntryEG, propertyValueCDDE);
                    break;
                case "entrymaterialattr":
                    batchMaterialATTR(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
                    break;
                case "entryownertype_ctrl":
                    batchOWNERType(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
                    break;
                case "entryisstockalloc_ctrl":
                    // newValue is unboxed, so this boolean control must not send null.
                    batchStockAlloc(fv, dm, (boolean) newValue);
                    break;
                case "entryoutorg_ctrl":
                    batchOutORG(fv, dm, pkValue);
                    break;
                case "entrysupplyorg_ctrl":
                    batchSupplyORG(fv, dm, pkValue);
                    break;
                case "entrywarehouse_ctrl":
                case "entryoutwarehouse_ctrl":
                    batchWarehouse(fv, dm, propertyName, pkValue);
                    break;
                case "entryisbulkmaterial_ctrl":
                    // A bulk material forces issue mode to 11040 and locks it. Clearing the flag
                    // unlocks it through setContorlEnable with the launch change type.
                    if (((boolean) newValue)) {//bulk物料，发料方式自动变为快速发料
                        dm.setValue("entryissuemode_ctrl", "11040");
                        fv.setEnable(false, new String[]{"entryissuemode_ctrl"});
                    } else {
                        BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entryissuemode_ctrl");
                    }
                    break;
                case "entryisjumplevel_ctrl": {//用量类型为阶梯时，不能设置为跳层
                    // Step usage (entryqtytype_ctrl C) cannot be combined with jump level. The
                    // flag is set back to false, and the method returns before the _ctrl
                    // write-back below.
                    String entryqtytype = (String) dm.getValue("entryqtytype_ctrl");
                    if ((boolean) newValue && "C".equals(entryqtytype)) {
                        fv.showTipNotification(String.format(ResManager.loadKDString("选中行组件【用量类型】为【阶梯】，不能设置为跳层。", "BatchMFTBomRangeEditPlugin_51", "mmc-pdm-formplugin", new Object[0]), changeData.getRowIndex() + 1));
                        dm.setValue("entryisjumplevel_ctrl", false);
                        fv.updateView(propertyName, changeData.getRowIndex());
                        return;
                    }
                }
                break;
                case "qtyentryisstepfix": {
                    // A fixed step quantity sets the scrap rate to 0 and locks it; clearing the
                    // flag only unlocks it.
                    if (newValue instanceof Boolean) {
                        if ((boolean) newValue) {
                            dm.setValue("qtyentryscraprate", 0, changeData.getRowIndex());
                            fv.setEnable(false, changeData.getRowIndex(), new String[]{"qtyentryscraprate"});
                        } else {
                            fv.setEnable(true, changeData.getRowIndex(), new String[]{"qtyentryscraprate"});
                        }
                    }
                }
                break;
                default:
                    break;
            }
            // entryseq_ctrl holds the 1-based seq of the row that the _ctrl controls edit. A value
            // below 1 means no row, and nothing is written back.
            int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
            int entryRowIndex = entrySeq < 1 ? -1 : (entrySeq - 1);
            if (entryRowIndex >= 0) {
                //带_ctrl后缀的字段，统一回写到分录对应字段
                if (propertyName.contains("_ctrl")) {
                    // Base-data controls write the key, with -1 or 0 turned into null; other _ctrl
                    // controls write the raw new value. The target is the field named without
                    // _ctrl, for example entrywarehouse_ctrl to entrywarehouse.
                    if (propertyName.equalsIgnoreCase("entryowner_ctrl")
                            || propertyName.equalsIgnoreCase("entrysupplyorg_ctrl")
                            || propertyName.equalsIgnoreCase("entrywarehouse_ctrl")
                            || propertyName.equalsIgnoreCase("entrylocation_ctrl")
                            || propertyName.equalsIgnoreCase("entryoutorg_ctrl")
                            || propertyName.equalsIgnoreCase("entryoutwarehouse_ctrl")
                            || propertyName.equalsIgnoreCase("entryoutlocation_ctrl")
                            || propertyName.equalsIgnoreCase("entryreplaceplan_ctrl")) {
                        dm.setValue(propertyName.replace("_ctrl", ""), pkValue == null ? null : pkValue <= 0 ? null : pkValue, entryRowIndex);
                    } else {
                        dm.setValue(propertyName.replace("_ctrl", ""), newValue, entryRowIndex);
                    }
                }
            }
        }
    }

    /**
     * 仓库发生变化，仓位不属于该仓库时清空，并按仓库是否启用仓位设置仓位可编辑
     */
    private void batchWarehouse(IFormView fv, IDataModel dm, String propertyName, Long propertyValuePK) {
        // The location control follows its warehouse control: entrylocation_ctrl for the supply
        // warehouse and entryoutlocation_ctrl for the out warehouse.
        String locationKey = "entrylocation_ctrl";
        if (StringUtils.equalsIgnoreCase(propertyName, "entryoutwarehouse_ctrl")) {
            locationKey = "entryoutlocation_ctrl";
        }
        DynamicObject entryLocationDO = MMCUtils.getDataModelDynamicObjectData(dm, locationKey);
        Object entryLocationPKObj = entryLocationDO == null ? null : entryLocationDO.getPkValue();
        Long entryLocationPK;
        if (entryLocationPKObj == null) {
            entryLocationPK = 0L;
        } else {
            entryLocationPK = Long.parseLong(entryLocationPKObj.toString());
        }
        boolean isBelongWarehouse = false;
        boolean isopenlocation = false;
        // For a chosen warehouse, its location entries are scanned for the current location key. A
        // missing warehouse record gives no rows to scan.
        if (propertyValuePK > 0L) {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            sb.append("masterid");
            sb.append(", number");
            sb.append(", name");
            sb.append(", isopenlocation");
            sb.append(", entryentity");
            sb.append(", entryentity.seq");
            sb.append(", entryentity.location");
            sb.append(", entryentity.location.masterid");
            sb.append(", entryentity.location.number");
            sb.append(", entryentity.location.name");
            DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingle(propertyValuePK, "bd_warehouse", sb.toString());
            DynamicObjectCollection warehouseEntryDOC;
            int warehouseEntryDOCSize;
            if (warehouseDO == null) {
                warehouseEntryDOC = null;
                warehouseEntryDOCSize = 0;
            } else {
                warehouseEntryDOC = warehouseDO.getDynamicObjectCollection("entryentity");
                warehouseEntryDOCSize = warehouseEntryDOC.size();
            }
            isopenlocation = MMCUtils.getDynamicObjectBooleanData(warehouseDO, "isopenlocation");
            for (int index = 0; index < warehouseEntryDOCSize; index++) {
                if (warehouseEntryDOC == null || warehouseEntryDOC.isEmpty()) {
                    break;
                }
                DynamicObject warehouseEntryDO = warehouseEntryDOC.get(index);
                if (warehouseEntryDO == null) {
                    continue;
                }
                DynamicObject locationDO = MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                Object locationPKObj = locationDO == null ? null : locationDO.getPkValue();
                Long locationPK;
                if (locationPKObj == null) {
                    locationPK = 0L;
                } else {
                    locationPK = Long.parseLong(locationPKObj.toString());
                }
                if (entryLocationPK > 0L && locationPK > 0L && locationPK.compareTo(entryLocationPK) == 0) {
                    isBelongWarehouse = true;
                }
            }
        }
        // A location not found under the warehouse is cleared. A warehouse without location
        // management also locks and clears it. Clearing the warehouse (key -1) therefore clears
        // and locks the location.
        if (!isBelongWarehouse) {
            dm.setValue(locationKey, null);
        }
        if (isopenlocation) {
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, locationKey);
        } else {
            fv.setEnable(false, new String[]{locationKey});
            dm.setValue(locationKey, null);
        }
    }

    /**
     * 供应组织发生变化，清空仓库、仓位并设置其可编辑性
     */
    private void batchSupplyORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
        // Any change of supply org clears the warehouse and the location. With an org, the
        // warehouse is unlocked and shown while the location stays locked until a warehouse is
        // picked; without an org both are locked.
        if (propertyValuePK > 0L) {
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entrywarehouse_ctrl");
            fv.setEnable(false, new String[]{"entrylocation_ctrl"});
            fv.setVisible(true, new String[]{"entrywarehouse_ctrl", "entrylocation_ctrl"});
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
        } else {
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
            fv.setEnable(false, new String[]{"entrywarehouse_ctrl", "entrylocation_ctrl"});
        }
    }

    /**
     * 发料组织发生变化，清空发料仓库、发料仓位并设置其可编辑性
     */
    private void batchOutORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
        // Same pattern as batchSupplyORG, applied to the out org, the out warehouse and the out
        // location.
        if (propertyValuePK > 0L) {
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entryoutwarehouse_ctrl");
            fv.setEnable(false, new String[]{"entryoutlocation_ctrl"});
            fv.setVisible(true, new String[]{"entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
        } else {
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
            fv.setEnable(false, new String[]{"entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
        }
    }

    /**
     * 交叉调拨发生变化，引发其它控件联动
     */
    private void batchStockAlloc(IFormView fv, IDataModel dm, boolean propertyValueBoolean) {
        // Ticking cross allocation unlocks the out org and shows the three out controls, all
        // cleared. Unticking clears, locks and hides them.
        if (propertyValueBoolean) {
            fv.setEnable(true, new String[]{"entryoutorg_ctrl"});
            fv.setVisible(true, new String[]{"entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
            dm.setValue("entryoutorg_ctrl", null);
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
        } else {
            dm.setValue("entryoutorg_ctrl", null);
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
            fv.setEnable(false, new String[]{"entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
            fv.setVisible(false, new String[]{"entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
        }
    }

    /**
     * 货主类型发生变化：供应商/客户时启用货主，否则按物料生产信息带出供应信息
     */
    private void batchOWNERType(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {
        // Supplier or customer ownership unlocks the owner and clears the supply org, warehouse
        // and location. It also sets issue mode to 11040 and cross allocation to false.
        if (MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(propertyValueStr)
                || MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(propertyValueStr)) {
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entryowner_ctrl");
            fv.setVisible(true, "entryowner_ctrl");
            //可编辑,清除生产信息页字段
            dm.setValue("entrysupplyorg_ctrl", null);
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
            //发料方式，默认赋值快速发料
            dm.setValue("entryissuemode_ctrl", "11040");
            //交叉调拨，默认为否
            dm.setValue("entryisstockalloc_ctrl", false);
        } else {
            //非供应商/客户时货主不可编辑，并按物料生产信息带出
            fv.setEnable(false, new String[]{"entryowner_ctrl"});
            //bomMain页分录
            int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
            // Other owner types lock the owner and fill the supply and out controls from the
            // material's production info. The entry row comes from entryseq_ctrl, while the change
            // type is read at rowIndex.
            int entryRowIndex = entrySeq < 1 ? -1 : (entrySeq - 1);
            DynamicObject entryDO = dm.getEntryRowEntity("entry", entryRowIndex);
            if (entryDO == null) {
                return;
            }
            String changeType = MMCUtils.getDataModelStringData(dm, "changetype", rowIndex);
            String materFieldN;
            if (StringUtils.equals(changeType, "C")) {
                materFieldN = "new_entrymaterial";
            } else {
                materFieldN = "entrymaterial";
            }
            DynamicObject materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, materFieldN);
            //物料ID
            Long infoPk = MMCUtils.getDynamicObjectPK(materialInfDo);
            // The production info is loaded by the key of the row's material info field
            // (new_entrymaterial for replace rows). Each key read back is kept only when it is a
            // positive Long; otherwise the control is cleared.
            if (infoPk > 0L) {
                DynamicObject newMaterialInfo = BusinessDataServiceHelper.loadSingle(infoPk, "bd_materialmftinfo");
                //供应组织
                DynamicObject entrySupplyOrg = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "supplyorgunitid");
                Object entrySupplyOrgPKObject = entrySupplyOrg == null ? null : entrySupplyOrg.getPkValue();
                Long entrySupplyOrgPK = entrySupplyOrgPKObject instanceof Long ? (Long) entrySupplyOrgPKObject : 0L;
                dm.setValue("entrysupplyorg_ctrl", entrySupplyOrgPK <= 0L ? null : entrySupplyOrgPK);
                //仓库
                DynamicObject entrywarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "warehouse");
                Object entrywarehousePKObject = entrywarehouse == null ? null : entrywarehouse.getPkValue();
                Long entrywarehousePK = entrywarehousePKObject instanceof Long ? (Long) entrywarehousePKObject : 0L;
                dm.setValue("entrywarehouse_ctrl", entrywarehousePK <= 0L ? null : entrywarehousePK);
                //仓位
                DynamicObject entryLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "location");
                Object entryLocaltionPKObject = entryLocation == null ? null : entryLocation.getPkValue();
                Long entryLocaltionPK = entryLocaltionPKObject instanceof Long ? (Long) entryLocaltionPKObject : 0L;
                dm.setValue("entrylocation_ctrl", entryLocaltionPK <= 0L ? null : entryLocaltionPK);
                //发料方式 非批量物料才带出
                boolean isBulk = MMCUtils.getDynamicObjectBooleanData(entryDO, "entryisbulkmaterial");
                // Issue mode is copied only for non-bulk materials, so a bulk row keeps the value
                // forced when the bulk flag was set.
                if (!isBulk) {
                    dm.setValue("entryissuemode_ctrl", MMCUtils.getDynamicObjectData(newMaterialInfo, "issuemode"));
                }
                //交叉调拨
                Boolean entryIsStockAlloc = MMCUtils.getDynamicObjectBooleanData(newMaterialInfo, "isstockallot");
                dm.setValue("entryisstockalloc_ctrl", entryIsStockAlloc);
                //发料组织
                DynamicObject entryOutOrg = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outstorageunit");
                Object entryOutOrgPKObject = entryOutOrg == null ? null : entryOutOrg.getPkValue();
                Long entryOutOrgPK = entryOutOrgPKObject instanceof Long ? (Long) entryOutOrgPKObject : 0L;
                dm.setValue("entryoutorg_ctrl", entryOutOrgPK <= 0L ? null : entryOutOrgPK);
                //发料仓库
                DynamicObject entryOutWarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarehouse");
                Object entryOutWarehousePKObject = entryOutWarehouse == null ? null : entryOutWarehouse.getPkValue();
                Long entryOutWarehousePK = entryOutWarehousePKObject instanceof Long ? (Long) entryOutWarehousePKObject : 0L;
                dm.setValue("entryoutwarehouse_ctrl", entryOutWarehousePK <= 0L ? null : entryOutWarehousePK);
                //发料仓位
                DynamicObject entryOutLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarelocation");
                Object entryOutLocationPKObject = entryOutLocation == null ? null : entryOutLocation.getPkValue();
                Long entryOuLocationPK = entryOutLocationPKObject instanceof Long ? (Long) entryOutLocationPKObject : 0L;
                dm.setValue("entryoutlocation_ctrl", entryOuLocationPK <= 0L ? null : entryOuLocationPK);
            }
        }
    }

    private void batchMaterialATTR(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {

        // Jump level follows the material attribute. Empty or purchased forces false and locks it,
        // phantom forces true and locks it, and fabricated or external processing unlocks it. Any
        // other value leaves it as it is. The tab pages are then refreshed.
        if (rowIndex < 0 || fv == null || dm == null)
        {
            return;
        }

        if (StringUtils.isEmpty(propertyValueStr))
        {
            dm.setValue("entryisjumplevel", false, rowIndex);
            fv.setEnable(false, rowIndex, "entryisjumplevel");
        }
        else if (MaterialAttrEnum.FABRICATEDPART.getValue().equalsIgnoreCase(propertyValueStr) || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equalsIgnoreCase(propertyValueStr))
        {
            fv.setEnable(true, rowIndex, "entryisjumplevel");
        }
        else if (MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(propertyValueStr))
        {
            dm.setValue("entryisjumplevel", false, rowIndex);
            fv.setEnable(false, rowIndex, "entryisjumplevel");
        }
        else if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(propertyValueStr))
        {
            dm.setValue("entryisjumplevel", true, rowIndex);
            fv.setEnable(false, rowIndex, "entryisjumplevel");
        }

        BatchBomRangePropertyChange.updateTabPage(null, false, fv, dm);
    }

    private void entryDataChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Date propertyValueDate, EntryGrid entryGrid, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        // The changed date takes the place of its own field and the other bound is read from the
        // row, so both dates are checked together.
        Date entryValidDate = propertyName.equalsIgnoreCase("entryvaliddate") ? propertyValueDate : (Date)dm.getValue("entryvaliddate", rowIndex.intValue());
        Date entryInvalidDate = propertyName.equalsIgnoreCase("entryinvaliddate") ? propertyValueDate : (Date)dm.getValue("entryinvaliddate", rowIndex.intValue());
        // An empty effective date is rejected: the cell is focused and restored to the old value,
        // or to the current time when there was none.
        if (entryValidDate == null) {
            fv.showTipNotification(String.format(
                    ResManager.loadKDString("组件分录第%s行【生效日期】不能为空。", "BatchMFTBomRangeEditPlugin_52", "mmc-pdm-formplugin", new Object[0]),
                    rowIndex + 1));
            entryGrid.focusCell(rowIndex.intValue(), propertyName);

            if (propertyOldValueObj != null) {
                setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", propertyOldValueObj, rowIndex);
            } else {
                setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", new Date(), rowIndex);
            }
            return;
        }
        // An empty invalid date restores the old value or, when there was none, a fixed far-future
        // date parsed from the literal below. A parse failure is rethrown as KDBizException.
        if (entryInvalidDate == null) {
            fv.showTipNotification(String.format(ResManager.loadKDString("组件分录第%s行【失效日期】不能为空。", "BatchMFTBomRangeEditPlugin_53", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            entryGrid.focusCell(rowIndex.intValue(), propertyName);
            if (propertyOldValueObj != null) {
                setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate", propertyOldValueObj, rowIndex);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate", simpleDateFormat.parse("2999-12-31 00:00:00"), rowIndex);
                } catch (ParseException e) {
                    throw new KDBizException(e, new ErrorCode("dateParseException", ResManager.loadKDString("日期转换错误", "BatchMFTBomRangeEditPlugin_54", "mmc-pdm-formplugin", new Object[0])), new Object[]{""});
                }
            }
            return;
        }
        // An effective date later than the invalid date restores the changed field; equal dates
        // pass.
        if (entryValidDate.after(entryInvalidDate)) {
            fv.showTipNotification(String.format(ResManager.loadKDString("组件分录第%s行【失效日期】必须大于【生效日期】。", "BatchMFTBomRangeEditPlugin_55", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            entryGrid.focusCell(rowIndex.intValue(), propertyName);
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
            return;
        }
    }


    private void qtyTypeChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyValueStr, DynamicObject propertyValueCDDE, String propertyOldValueObj) {
        // Needs a row that holds both the setupentry and qtyentry collections; otherwise nothing
        // happens.
        if (rowIndex.intValue() < 0) {
            return;
        }
        DynamicObject entry = dm.getEntryRowEntity("entry", rowIndex.intValue());
        if (entry == null) {
            return;
        }
        DynamicObjectCollection setupEntryCol = entry.getDynamicObjectCollection("setupentry");
        if (setupEntryCol == null) {
            return;
        }
        DynamicObjectCollection qtyEntryCol = entry.getDynamicObjectCollection("qtyentry");
        if (qtyEntryCol == null) {
            return;
        }
        // Switching to step clears the row's setup entry; switching to any other type clears its
        // step quantity rows.
        if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
            setupEntryCol.clear();
            fv.updateView("setupentry");
        } else {
            qtyEntryCol.clear();
            fv.updateView("qtyentry");
        }
        IPageCache pc = getPageCache();
        String entryMaterialAttr = MMCUtils.getDataModelStringData(dm, "entrymaterialattr", rowIndex.intValue());
        String entryisjumplevel = MMCUtils.getDataModelStringData(dm, "entryisjumplevel", rowIndex.intValue());
        // Step is refused for phantom parts and for jump-level rows. The old type is written back
        // in init mode, and the cell is redrawn with a tip.
        if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr) && MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
            dm.beginInit();
            if (propertyValueCDDE != null) {
                propertyValueCDDE.beginInit();
                propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
                propertyValueCDDE.endInit();
            }
            dm.endInit();
            fv.updateView("entryqtytype", rowIndex.intValue());

            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件[物料属性]为[虚拟]，[用量类型]不能为[阶梯]。", "BatchMFTBomRangeEditPlugin_56", "mmc-pdm-formplugin", new Object[0]), rowIndex.intValue() + 1));
            return;
        }
        if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr) && "true".equalsIgnoreCase(entryisjumplevel)) {
            dm.beginInit();
            if (propertyValueCDDE != null) {
                propertyValueCDDE.beginInit();
                propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
                propertyValueCDDE.endInit();
            }
            dm.endInit();
            fv.updateView("entryqtytype", rowIndex.intValue());
            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件为跳层件，[用量类型]不能为[阶梯]。", "BatchMFTBomRangeEditPlugin_57", "mmc-pdm-formplugin", new Object[0]), rowIndex.intValue() + 1));
            return;
        }
        // For step rows, the wastage rate of the material plan for the row's material master under
        // the change org is cached as wastagerate- followed by the master id. Without an org or a
        // master, the rate 0 is cached under that key.
        if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
            DynamicObject bom = dm.getDataEntity();
            DynamicObject createorgDO = MMCUtils.getDynamicObjectDynamicObjectData(bom, "orgchange");
            // An org id of 0 means no change org is set. Together with a material master id of
            // 0, it skips the material plan lookup.
            Long orgpk = Long.valueOf(0L);
            if (createorgDO != null)
                orgpk = Long.valueOf(Long.parseLong(createorgDO.getPkValue().toString()));
            DynamicObject entryDO = dm.getEntryRowEntity("entry", rowIndex.intValue());
            if (entryDO == null) {
                return;
            }
            DynamicObject materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
            DynamicObject entryMFTInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfDo, "masterid");
            Object entryMaterialDOPKObj = (entryMFTInfoMasterDO == null) ? null : entryMFTInfoMasterDO.getPkValue();
            Long entryMaterialDOPK = (entryMaterialDOPKObj == null) ? Long.valueOf(0L) : Long.valueOf(Long.parseLong(entryMaterialDOPKObj.toString()));
            BigDecimal wastagerate = new BigDecimal("0");
            if (entryMaterialDOPK.longValue() > 0L && orgpk.longValue() > 0L) {
                String selectFields = "masterid,wastagerate";
                QFilter[] filters = new QFilter[2];
                filters[0] = new QFilter("masterid", "=", entryMaterialDOPK);
                filters[1] = new QFilter("createorg", "=", orgpk);
                DynamicObject materialplanDO = BusinessDataServiceHelper.loadSingle("mpdm_materialplan", selectFields, filters);
                if (materialplanDO != null && materialplanDO.getBigDecimal("wastagerate") != null)
                    wastagerate = materialplanDO.getBigDecimal("wastagerate");
            }
            pc.put("wastagerate-" + entryMaterialDOPK.toString(), String.valueOf(wastagerate));
        }
    }


    private void entryQtyChanged(IFormView fv, IDataModel dm, int rowIndex, String propertyName, BigDecimal propVal) {
        // entryqty is 0 whenever either part is missing or not positive. Otherwise it is numerator
        // / denominator rounded away from zero at the numerator's scale; for example, 1.00 / 3
        // gives 0.34 and 5 / 2 gives 3.
        if (rowIndex < 0)
            return;
        BigDecimal entryQtyNumerator = propertyName.equalsIgnoreCase("entryqtynumerator") ? propVal : (BigDecimal)dm.getValue(
                "entryqtynumerator", rowIndex);
        BigDecimal entryQtyDenominator = propertyName.equalsIgnoreCase("entryqtydenominator") ? propVal : (BigDecimal)dm.getValue(
                "entryqtydenominator", rowIndex);
        if (entryQtyNumerator == null || entryQtyDenominator == null || BigDecimal.ZERO.compareTo(entryQtyNumerator) >= 0 || BigDecimal.ZERO.compareTo(entryQtyDenominator) >= 0) {
            dm.setValue("entryqty", BigDecimal.ZERO, rowIndex);
        } else {
            BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, RoundingMode.UP);
            dm.setValue("entryqty", entryQty, rowIndex);
        }
    }


    private void batchQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, BigDecimal propertyValueBigDecimal, EntryGrid qtyEntryEG, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        // The side that did not change is read with dm.getValue without a row index; the changed
        // side comes from the event.
        BigDecimal qtyEntryBatchStartQty = propertyName.equalsIgnoreCase("qtyentrybatchstartqty") ? propertyValueBigDecimal : (BigDecimal)dm.getValue("qtyentrybatchstartqty");
        BigDecimal qtyEntryBatchEndQty = propertyName.equalsIgnoreCase("qtyentrybatchendqty") ? propertyValueBigDecimal : (BigDecimal)dm.getValue("qtyentrybatchendqty");
        // The rules are start >= 0, end > 0, start < end, and no overlap with another row. Each
        // failure focuses the cell and restores the old value.
        if (qtyEntryBatchStartQty == null || BigDecimal.ZERO.compareTo(qtyEntryBatchStartQty) > 0) {
            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行[批量开始]必须大于等于0。", "BatchMFTBomRangeEditPlugin_58", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        } else if (qtyEntryBatchEndQty == null || BigDecimal.ZERO.compareTo(qtyEntryBatchEndQty) >= 0) {
            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行[批量截止]必须大于0。", "BatchMFTBomRangeEditPlugin_59", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        } else if (qtyEntryBatchStartQty.compareTo(qtyEntryBatchEndQty) >= 0) {
            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行[批量截止]必须大于[批量开始]。", "BatchMFTBomRangeEditPlugin_60", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        } else {
            int qtyEntryRowCount = dm.getEntryRowCount("qtyentry");
            for (int index = 0; index < qtyEntryRowCount; index++) {
                if (index != rowIndex.intValue()) {
                    BigDecimal tmpBatchStartQty = (BigDecimal)dm.getValue("qtyentrybatchstartqty", index);
                    BigDecimal tmpBatchEndQty = (BigDecimal)dm.getValue("qtyentrybatchendqty", index);
                    // Ranges overlap when this start is below the other end and this end is above
                    // the other start, so touching ranges pass. For example, 0–10 next to 10–20 is
                    // accepted, but 0–12 against 10–20 is not.
                    if (tmpBatchStartQty != null && tmpBatchEndQty != null &&
                            qtyEntryBatchStartQty.compareTo(tmpBatchEndQty) < 0 &&
                            qtyEntryBatchEndQty.compareTo(tmpBatchStartQty) > 0) {
                        fv.showTipNotification(String.format(ResManager.loadKDString("第%1$s行[批量开始]和[批量截止]与第%2$s行重叠。", "BatchMFTBomRangeEditPlugin_61", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1, index + 1));
                        qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
                        setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
                        return;
                    }
                }
            }
        }
    }


    private void setupChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Object propertyValueObj, Object propertyOldValueObj, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE) {
        if (rowIndex.intValue() < 0) {
            return;
        }
        // The new location text may arrive as an OrmLocaleValue or as a locale row collection. The
        // OrmLocaleValue form is preferred, and an empty result becomes an empty LocaleString.
        LocaleString olvLS = OrmLocaleValueToLocaleString(propertyValueObj);
        LocaleString ldocLS = LocaleDynamicObjectCollectionToLocaleString(propertyValueObj, propertyName);
        LocaleString ls = null;
        if (olvLS == null) {
            if (ldocLS == null || ldocLS.size() == 0) {
                ls = new LocaleString();
            } else {
                ls = ldocLS;
            }
        } else if (olvLS.size() == 0) {
            ls = new LocaleString();
        } else {
            ls = olvLS;
        }
        String curLocaleValue = (ls.size() == 0) ? null : ls.getLocaleValue();
        // A blank value in the current language is rejected. The old value is written back in init
        // mode, converted from its locale-collection form.
        if (StringUtils.isEmpty(curLocaleValue)) {
            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行[安装位置]不能为空。", "BatchMFTBomRangeEditPlugin_62", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            setupEntryEG.focusCell(rowIndex.intValue(), propertyName);
            dm.beginInit();
            if (propertyValueCDDE != null) {
                propertyValueCDDE.beginInit();
                LocaleString oldcLS = LocaleDynamicObjectCollectionToLocaleString(propertyOldValueObj, propertyName);
                propertyValueCDDE.set(propertyName, oldcLS);
                propertyValueCDDE.endInit();
            }
            dm.endInit();
            fv.updateView(propertyName, rowIndex.intValue());
        }
    }


    private void setUpQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Object propertyOldValueObj, BigDecimal propertyValueBigDecimal, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE) {
        if (rowIndex.intValue() < 0) {
            return;
        }
        // Sums the setup quantities, using the edited row's new value in place of its stored one
        // and counting a non-positive new value as 0. If the sum is over entryqty_set, the old
        // value is restored. For example, a total of 5 with other rows 2 and 2 rejects a new 2
        // (sum 6) but accepts 1. entryqty_set must be set, as it is compared without a null check.
        BigDecimal entryQty = (BigDecimal)dm.getValue("entryqty_set");
        int setupEntryRowCount = dm.getEntryRowCount("setupentry");
        BigDecimal setupEntryQtySum = BigDecimal.ZERO;
        for (int index = 0; index < setupEntryRowCount; index++) {
            if (index == rowIndex.intValue()) {
                setupEntryQtySum = setupEntryQtySum.add((propertyValueBigDecimal != null && BigDecimal.ZERO.compareTo(propertyValueBigDecimal) < 0) ? propertyValueBigDecimal : BigDecimal.ZERO);
            } else {
                BigDecimal tmpSetupEntryQty;
                if (dm.getValue("setupentryqty", index) == null) {
                    tmpSetupEntryQty = BigDecimal.ZERO;
                } else {
                    tmpSetupEntryQty = (BigDecimal)dm.getValue("setupentryqty", index);
                }
                setupEntryQtySum = setupEntryQtySum.add(tmpSetupEntryQty);
            }
        }
        if (entryQty.compareTo(setupEntryQtySum) < 0) {
            fv.showTipNotification(ResManager.loadKDString("[组件数量]之合不能大于[总数量]。", "BatchMFTBomRangeEditPlugin_63", "mmc-pdm-formplugin", new Object[0]));
            setupEntryEG.focusCell(rowIndex.intValue(), propertyName);
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        }
    }

    public static void setOldValue(IFormView fv, IDataModel dm, DynamicObject propertyValueCDDE, String propertyName, Object oldObject, int row) {
        // Writes the value straight onto the row object between beginInit and endInit on both the
        // model and the row, then redraws the cell. The handlers above use it to undo a rejected
        // edit.
        dm.beginInit();
        if (propertyValueCDDE != null) {
            propertyValueCDDE.beginInit();
            propertyValueCDDE.set(propertyName, oldObject);
            propertyValueCDDE.endInit();
        }
        dm.endInit();
        fv.updateView(propertyName, row);
    }

  public static LocaleString LocaleDynamicObjectCollectionToLocaleString(Object ldocObj,
      String propName) {
    // Returns null for missing input, for anything that is not a LocaleDynamicObjectCollection, or
    // when no row gives any text.
    if (ldocObj == null || StringUtils.isEmpty(propName)) {
      return null;
    }
    LocaleString ls = new LocaleString();
    LocaleDynamicObjectCollection ldoc =
        (LocaleDynamicObjectCollection) ((ldocObj instanceof LocaleDynamicObjectCollection)
            ? ldocObj : null);
    IDataEntityProperty localeDEP = ((ldoc == null) ? null : ldoc.getLocaleIdProperty());
    String localeDEPName = ((localeDEP == null) ? null : localeDEP.getName());
    int ldocSize = ((ldoc == null) ? 0 : ldoc.size());
    Object localeIDObj =
        ((ldoc == null || localeDEP == null) ? null : ldoc.getCurrentLocaleValue(localeDEP));
    String localeID = ((localeIDObj == null) ? null : localeIDObj.toString());
    // Rows are read only when the collection reports a current locale value. Each row then adds
    // its propName text under its own locale id.
    if (!StringUtils.isEmpty(localeID)) {
      // 按语言标识收集每一行的多语言文本
      for (int ldocIndex = 0; ldocIndex < ldocSize && ldoc != null && !ldoc.isEmpty(); ldocIndex ++) {
        DynamicObject ldo = (DynamicObject) ldoc.get(ldocIndex);
        if (ldo != null && !StringUtils.isEmpty(localeDEPName)) {
          String tmpLocaleID = ldo.getString(localeDEPName);
          if (!StringUtils.isEmpty(tmpLocaleID)) {
            String localeText = ldo.getString(propName);
            ls.setItem(tmpLocaleID, localeText);
          }
        }
      }
    }
    return ls.size() == 0 ? null : ls;
  }

  public static LocaleString OrmLocaleValueToLocaleString(Object olvObj) {
    // Copies each non-empty language key with its text. Returns null when the input is not an
    // OrmLocaleValue or has no entries.
    if (olvObj == null) {
      return null;
    }
    LocaleString ls = new LocaleString();
    OrmLocaleValue olv = (OrmLocaleValue) ((olvObj instanceof OrmLocaleValue) ? olvObj : null);
    Set olvKeySet = ((olv == null) ? null : olv.keySet());
    Iterator olvIterator = ((olvKeySet == null) ? null : olvKeySet.iterator());
    if (olvIterator != null) {
      while (olvIterator.hasNext()) {
        Object olvKeyObj = olvIterator.next();
        String olvKey = ((olvKeyObj == null) ? null : olvKeyObj.toString());
        if (!StringUtils.isEmpty(olvKey)) {
          String olvValue = olv.get(olvKey);
          ls.setItem(olvKey, olvValue);
        }
      }
    }
    return ls.size() == 0 ? null : ls;
  }

  public void afterAddRow(AfterAddRowEventArgs event) {
    IFormView fv = getView();
    IDataModel dm = getModel();
    String epName = event.getEntryProp().getName();
    RowDataEntity[] rdes = event.getRowDataEntities();
    // Rows added to entry get defaults and rows added to qtyentry get batch ranges; rows added to
    // setupentry get nothing.
    if (rdes == null || rdes.length == 0) {
      return;
    }
    IPageCache pc = getPageCache();
    // 新增行数
    int rdesSize = rdes.length;
    switch (epName) {
      case "entry": {
        // 基本信息
        addRowEntry(fv, dm, rdes, rdesSize);
      }
      break;
      case "qtyentry": {
        // 批量信息
        addRowQtyEntry(fv, dm, pc, rdesSize, rdes);
      }
      break;
      case "setupentry": {
        // 设变和替代
      }
      break;
      default:
        break;
    }
  }

  // 添加行时给生效日期赋值
  private void addRowEntry(IFormView fv, IDataModel dm, RowDataEntity[] rdes, int rdesSize) {
    if (fv == null || dm == null) {
      return;
    }
    if (rdesSize < 1) {
      return;
    }
    // Each new row gets the launch effective date and, when one is set, the launch change type
    // with its control setup, as initData does for the rows present at creation.
    for (int i = 0; i < rdes.length; i ++) {
      int index = rdes[i].getRowIndex();
      dm.setValue("entryvaliddate", effectiveDate, index);
      fv.updateView("entryvaliddate", index);
      // 设置默认变更类型并初始化控件状态
      if (!StringUtils.isEmpty(changeTypeParam)) {
        dm.setValue("changetype", changeTypeParam, index);
        fv.updateView("changetype", index);
        initCotrolStatus(changeTypeParam, fv, dm, index);
      }
    }
  }

  private void addRowQtyEntry(IFormView fv, IDataModel dm, IPageCache pc, int rdesSize,
      RowDataEntity[] rdes) {
    if (fv == null || dm == null || rdes == null || rdes.length == 0) {
      return;
    }
    // 获取批量信息分录行数
    int qtyEntryRowCount = 1;
    qtyEntryRowCount = dm.getEntryRowCount("qtyentry");
    BigDecimal maxQtyEntryBatchEndQty = BigDecimal.ZERO;
    // 新增行除外，获取前面的最大批量结束数量
    for (int qtyRowIndex = 0; qtyRowIndex < qtyEntryRowCount; qtyRowIndex ++) {
      // The new rows are the last rdesSize rows, so only the rows before them count toward the
      // largest existing batch end.
      if (qtyRowIndex < (qtyEntryRowCount - rdesSize)) {
        BigDecimal qtyEntryBatchEndQty = MMCUtils.getDataModelBigDecimalData(dm,
            "qtyentrybatchendqty", qtyRowIndex, BigDecimal.ZERO);
        if (qtyEntryBatchEndQty.compareTo(maxQtyEntryBatchEndQty) > 0) {
          maxQtyEntryBatchEndQty = qtyEntryBatchEndQty;
        }
      }
    }
    // Each new row starts at the running maximum and spans exactly 1, chaining on from the row
    // before. For example, existing ends 10 and 20 with two added rows give 20–21 and 21–22.
    for (int i = 0; i < rdes.length; i ++) {
      DynamicObject entryqtyDObjData =
          MMCUtils.getDataModelDynamicObjectData(dm, "entrymaterial_qty");
      Long entryMDOPK = getDynamicObjectLongPK(entryqtyDObjData);
      // 从页面缓存获取该物料的损耗率
      BigDecimal wastagerate = BigDecimal.ZERO;
      // The scrap rate comes from the page cache filled by qtyTypeChanged, under the key built
      // from the key of entrymaterial_qty. Without a cached value the rate is 0.
      String wastratestr = pc.get("wastagerate-" + entryMDOPK);
      if (StringUtils.isNotEmpty(wastratestr)) {
        wastagerate = new BigDecimal(wastratestr);
      }
      DynamicObject rowDO = rdes[i].getDataEntity();
      int rowIndex = rdes[i].getRowIndex();
      dm.setValue("qtyentryscraprate", wastagerate, rowIndex);
      dm.beginInit();
      rowDO.beginInit();
      BigDecimal newQtyEntryBatchStartQty = maxQtyEntryBatchEndQty.add(BigDecimal.ZERO);
      dm.setValue("qtyentrybatchstartqty", newQtyEntryBatchStartQty, rowIndex);
      BigDecimal newQtyEntryBatchEndQty = newQtyEntryBatchStartQty.add(BigDecimal.ONE);
      dm.setValue("qtyentrybatchendqty", newQtyEntryBatchEndQty, rowIndex);
      maxQtyEntryBatchEndQty = newQtyEntryBatchEndQty;
      rowDO.endInit();
      dm.endInit();
      fv.updateView("qtyentrybatchstartqty", rowIndex);
      fv.updateView("qtyentrybatchendqty", rowIndex);
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs event) {
    super.afterDoOperation(event);
    OperationResult or = event.getOperationResult();
    List evInfoList = ((or == null) ? null : or.getAllErrorOrValidateInfo());
    // Does nothing when the operation reported errors or validation messages.
    if (evInfoList != null && !evInfoList.isEmpty()) {
      return;
    }
    String opKey = event.getOperateKey();
    if (StringUtils.isEmpty(opKey)) {
      return;
    }
    Tab entryTab = getControl("tab_entry");
    String tabPageKey = ((entryTab == null) ? null : entryTab.getCurrentTab());
    EntryGrid entryGrid = getControl("entry");
    AbstractGrid.GridState entryGS = ((entryGrid == null) ? null : entryGrid.getEntryState());
    int entryRowIndex = ((entryGS == null) ? -1 : entryGS.getFocusRow());
    // For the three sub-entry tabs with a focused row, the panel is refreshed, with the flag true
    // for the next-row and previous-row operations. The match-control and rule tabs are redrawn
    // for the focused row.
    if (StringUtils.isNotEmpty(tabPageKey)) {
      if (("tabpage_entrycontrol".equalsIgnoreCase(tabPageKey)
          || "tabpage_qtyentry".equalsIgnoreCase(tabPageKey)
          || "tabpage_setupentry".equalsIgnoreCase(tabPageKey)) && entryRowIndex >= 0) {
        String pageFlex = getTabFlexName(tabPageKey);
        // 切换上下分录行时刷新对应页签信息
        if (opKey.equalsIgnoreCase("nextentry") || opKey.equalsIgnoreCase("preventry")) {
          BatchBomRangePropertyChange.updateTabPage(pageFlex, true, getView(), getModel());
        } else {
          BatchBomRangePropertyChange.updateTabPage(pageFlex, false, getView(), getModel());
        }
      }
      if ("tabpage_matchctlentry".equalsIgnoreCase(tabPageKey)
          || "tabpage_chararule".equalsIgnoreCase(tabPageKey)) {
        // 更新表格展示信息
        BatchBomEditBusiness.showTabPage(getView(), getModel(), entryRowIndex, tabPageKey);
      }
    }
  }

  private String getTabFlexName(String tabPageKey) {
    // Maps each sub-entry tab to its panel key; any other tab gives null, which tabSelected passes
    // on unchanged.
    String pageFlex;
    switch (tabPageKey) {
      case "tabpage_entrycontrol":
        pageFlex = "flex_entrycontrol";
        break;
      case "tabpage_qtyentry":
        pageFlex = "flex_qtyentry";
        break;
      case "tabpage_setupentry":
        pageFlex = "flex_setupentry";
        break;
      default:
        pageFlex = null;
        break;
    }
    return pageFlex;
  }

  /**
   * 从单据体行对象获取主键字段值
   *
   * @param dynamicObj 单据体行对象
   * @return 主键值，对象为空或主键不是Long时返回-1
   */
  public static Long getDynamicObjectLongPK(DynamicObject dynamicObj) {
    if (dynamicObj == null) {
      return -1L;
    }
    Object pkValue = dynamicObj.getPkValue();
    if (pkValue instanceof Long) {
      return (Long) pkValue;
    }
    return -1L;
  }

  /**
   * 写Bom变更日志明细
   */
  private MFTBOMLogEntry writeLogEntry(DynamicObject bomDO, DynamicObject changeEntry,
      StringBuilder logEntryErrorMsg) {
    // Returns null for a null BOM. The log row takes the BOM id, number and aux property, and the
    // product material's id, master number and name only when the product has a master.
    if (bomDO == null) {
      return null;
    }
    MFTBOMLogEntry logEntry = new MFTBOMLogEntry();
    Long bomId = MMCUtils.getDynamicObjectPK(bomDO);
    logEntry.setBomid(bomId);
    String bomNumber = MMCUtils.getDynamicObjectStringData(bomDO, "number");
    logEntry.setBomnum(bomNumber);
    DynamicObject materialInfoDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "material");
    DynamicObject materialDO =
        MMCUtils.getDynamicObjectDynamicObjectData(materialInfoDO, "masterid");
    Long materialInfoId = MMCUtils.getDynamicObjectPK(materialInfoDO);
    String materialNumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");
    if (materialDO != null) {
      OrmLocaleValue materialName =
          (OrmLocaleValue) MMCUtils.getDynamicObjectLocaleStringData(materialDO, "name");
      logEntry.setBommaterialid(materialInfoId);
      logEntry.setBommaterialnumber(materialNumber);
      logEntry.setBommatername(materialName);
    }
    MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "masterid");
    MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "version");
    DynamicObject bomauxpropertyDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "auxproperty");
    Long bomauxpropertyId = MMCUtils.getDynamicObjectPK(bomauxpropertyDO);
    logEntry.setBomauxpropertyid(bomauxpropertyId);
    // 存在报错信息设置为失败，否则成功
    if (logEntryErrorMsg != null && !StringUtils.isEmpty(logEntryErrorMsg)) {
      // Any message text marks the row with status B and that text; no text marks it A with the
      // success text.
      logEntry.setChangestatus("B");
      logEntry.setExeresult(logEntryErrorMsg);
    } else {
      logEntry.setChangestatus("A");
      logEntry.setExeresult(
          new StringBuilder(ResManager.loadKDString("变更成功", "BatchMFTBomRangeEditPlugin_64", "mmc-pdm-formplugin", new Object[0])));
    }
    return logEntry;
  }

  /**
   * 写变更日志主体
   */
  private void writeChangeBomLog(DynamicObjectCollection changeEntryDOC,
      List<MFTBOMLogEntry> logEntryList, Date changeDate, Long orgId) {
    // Writes nothing when there are no change rows or no log list.
    if (changeEntryDOC == null || changeEntryDOC.isEmpty() || logEntryList == null) {
      return;
    }
    
    // One log bill per run. Change org and create org are the change org, creator and modifier are
    // the current user, both times are the run time, updatetype is A, and type is the change type
    // of the first change row.
    ORM orm = ORM.create();
    DynamicObject batchMFTBomLogDO = orm.newDynamicObject("pdm_batchmftbomlog");
    RequestContext curUserID = RequestContext.getOrCreate();
    Long userId = curUserID.getCurrUserId();
    batchMFTBomLogDO.set("orgchange", orgId);
    // 创建组织取变更组织
    batchMFTBomLogDO.set("createorg", orgId);
    batchMFTBomLogDO.set("createorg_id", orgId);
    // 创建人、修改人取当前登录用户
    batchMFTBomLogDO.set("creator", userId);
    batchMFTBomLogDO.set("modifier", userId);
    batchMFTBomLogDO.set("modifytime", changeDate);
    // 创建时间取变更时间
    batchMFTBomLogDO.set("createtime", changeDate);
    batchMFTBomLogDO.set("createtime", changeDate);
    batchMFTBomLogDO.set("updatetype", "A");
    if (changeEntryDOC.size() > 0) {
      DynamicObject typeDO = changeEntryDOC.get(0);
      String typeStr = MMCUtils.getDynamicObjectStringData(typeDO, "changetype");
      batchMFTBomLogDO.set("type", typeStr);
    }
    // 写日志明细分录
    DynamicObjectCollection logDetailEntryDOC = batchMFTBomLogDO
        .getDynamicObjectCollection("logdetailentry");
    // One detail row per BOM result, with the product name stored as one multilanguage row per
    // language.
    for (MFTBOMLogEntry mftBomLogEntry : logEntryList) {
      DynamicObject logDetailEntry = logDetailEntryDOC.addNew();
      logDetailEntry.set("changestatus", mftBomLogEntry.getChangestatus());
      logDetailEntry.set("bomid", mftBomLogEntry.getBomid());
      logDetailEntry.set("bomnum", mftBomLogEntry.getBomnum());
      logDetailEntry.set("bommaterialid", mftBomLogEntry.getBommaterialid());
      logDetailEntry.set("bommaterialnumber", mftBomLogEntry.getBommaterialnumber());
      Object multiTextObj = logDetailEntry.get("multilanguagetext");
      if (multiTextObj instanceof LocaleDynamicObjectCollection) {
        LocaleDynamicObjectCollection multiTextObjDOC = (LocaleDynamicObjectCollection) multiTextObj;
        OrmLocaleValue materialNameL = mftBomLogEntry.getBommatername();
        if (materialNameL != null) {
          materialNameL.keySet().stream().forEach(keyMap -> {
            DynamicObject multiDO = multiTextObjDOC.addNew();
            String value = materialNameL.get(keyMap);
            multiDO.set("localeid", keyMap);
            multiDO.set("bommatername", value);
          });
        }
      }
      logDetailEntry.set("multilanguagetext", multiTextObj);
      logDetailEntry.set("bomauxpropertyid", mftBomLogEntry.getBomauxpropertyid());
      logDetailEntry.set("exeresult", mftBomLogEntry.getExeresult());
    }
    // 带_ctrl、_qty、_set的字段取下划线前的字段名
    List<String> changeFiedList = new ArrayList<>(16);
    // Field names are mapped as in handleBomEntry before writeModifyContent fills the content and
    // savecontent fields.
    modifyField.forEach(fieldName -> {
      if(StringUtils.contains(fieldName, "_ctrl") || StringUtils.contains(fieldName, "_qty") || StringUtils.contains(fieldName, "_set")) {
        changeFiedList.add(fieldName.substring(0, fieldName.indexOf("_")));
      }else {
        changeFiedList.add(fieldName);
      }
    });
    BatchBomPageOPUtils.writeModifyContent(changeFiedList, changeEntryDOC, batchMFTBomLogDO, "content", "savecontent");
    // Saved through the save operation. A failed save is only logged, so the BOM changes stand
    // either way.
    OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "pdm_batchmftbomlog",
        new DynamicObject[] { batchMFTBomLogDO }, OperateOption.create());
    logger.info("变更日志创建组织：" + orgId);
    if (!executeOperate.isSuccess()) {
      List<IOperateInfo> allErrorOrValidateInfo = executeOperate.getAllErrorOrValidateInfo();
      StringBuilder saveErrorInfo = new StringBuilder();
      if (allErrorOrValidateInfo != null) {
        for (IOperateInfo info : allErrorOrValidateInfo) {
          saveErrorInfo.append(info.getMessage()).append("；");
        }
      }
      // 日志保存失败只记录，不影响单据的变更
      logger.info(String.format("BOM批量修改变更日志写入失败。失败信息：%s", saveErrorInfo.toString()));
    } else {
      logger.info(String.format("BOM批量修改变更日志写入成功；变更字段信息：%s；变更显示信息：%s；", batchMFTBomLogDO.get("savecontent_tag"), batchMFTBomLogDO.get("content_tag")));
    }

  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    // Turns off the unsaved-data check, so closing the form does not ask about edits.
    e.setCheckDataChange(false);
  }

}
