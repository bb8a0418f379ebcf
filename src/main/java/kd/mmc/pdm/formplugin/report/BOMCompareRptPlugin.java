/*
 * Drives the filter form of a report that compares two BOMs side by side: fields without a 1
 * suffix describe BOM one, and fields ending in 1 describe BOM two. On open it fills both
 * use-organization fields from the caller's org and gives both sides the same BOM expansion
 * setting. F7 lookups are then narrowed by org permission and by the chosen material, and changing
 * a material resets its dependent fields and copies its base unit. Before a query runs,
 * verifyQuery checks both sides and the shared options and reports every problem in one message.
 * Each returned row gets a quantity difference, and rows without differences are dropped when only
 * differences are to be shown.
 */
package kd.mmc.pdm.formplugin.report;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.common.util.CommonUtils;

/**
 * BOM比较报表插件
 */
public class BOMCompareRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener,
    BeforeF7SelectListener, AfterF7SelectListener {

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {

		// 默认BOM展开状态
		// Default BOM unfold state
		RequestContext rc = RequestContext.get();
		long orgId = rc.getOrgId();
		// initOrg fills both sides with this org only when it is a production org.
		initOrg(orgId);
		// Both sides start with the same BOM expansion setting id.
		getModel().setValue("expandconfig", 1637711947497568256L);
		getModel().setValue("expandconfig1", 1637711947497568256L);
	}

	@Override
	public void registerListener(EventObject evt) {

		super.registerListener(evt);
		// 添加超链接事件
		// Add hyperlink event
		ReportList reportList = (ReportList) getControl("reportlistap");
		reportList.addHyperClickListener(this);

		BasedataEdit mater1 = (BasedataEdit) getControl("material");
		BasedataEdit mater2 = (BasedataEdit) getControl("material1");
		// Each control is looked up by key and may be absent from the layout, hence the null
		// checks. Material fields get both select listeners, and the other fields only the
		// before-select one.
		if (mater1 != null) {
			mater1.addBeforeF7SelectListener(this);
			mater1.addAfterF7SelectListener(this);
		}
		if (mater2 != null) {
			mater2.addBeforeF7SelectListener(this);
			mater2.addAfterF7SelectListener(this);
		}
		BasedataEdit org = (BasedataEdit) getControl("org");
		BasedataEdit org1 = (BasedataEdit) getControl("org1");
		if (org != null) {
			org.addBeforeF7SelectListener(this);
		}
		if (org1 != null) {
			org1.addBeforeF7SelectListener(this);
		}
		BasedataEdit version = (BasedataEdit) getControl("bomversion");
		BasedataEdit version1 = (BasedataEdit) getControl("bomversion1");
		if (version != null) {
			version.addBeforeF7SelectListener(this);
		}
		if (version1 != null) {
			version1.addBeforeF7SelectListener(this);
		}

		BasedataEdit configcode = (BasedataEdit) getControl("configcode");
		BasedataEdit configcode1 = (BasedataEdit) getControl("configcode1");
		if (configcode != null) {
			configcode.addBeforeF7SelectListener(this);
		}
		if (configcode1 != null) {
			configcode1.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {

		String key = args.getProperty().getName();

		DynamicObject org = null;
		String tagName = "";
		// Any key containing 1 (org1, material1, bomversion1, configcode1) belongs to BOM two and
		// is checked against org1; every other key is checked against org.
		if (key.contains("1")) {
			org = (DynamicObject) getModel().getValue("org1");
			tagName = ResManager.loadKDString("BOM二 : 使用组织不能为空。", "BOMCompareRptPlugin_8", "mmc-pdm-formplugin",
			    new Object[0]);
		} else {
			org = (DynamicObject) getModel().getValue("org");
			tagName = ResManager.loadKDString("BOM一 : 使用组织不能为空。", "BOMCompareRptPlugin_9", "mmc-pdm-formplugin",
			    new Object[0]);
		}
		// Lookups on every field except the org fields themselves require that side's use-org to
		// be chosen first.
		if (CommonUtils.isNull(org) && !StringUtils.equals(key, "org") && !StringUtils.equals(key, "org1")) {
			getView().showErrorNotification(tagName);
			args.setCancel(true);
		}
		ListShowParameter fParameter = (ListShowParameter) args.getFormShowParameter();
		ListFilterParameter filterParameter = fParameter.getListFilterParameter();
		List<QFilter> qList = filterParameter.getQFilters();
		// Org lookups are limited to the orgs on which the current user holds the given permission
		// for this form in the app numbered pdm. If the user has permission on all orgs, no filter
		// is added.
		if (StringUtils.equals(key, "org") || StringUtils.equals(key, "org1")) {
			RequestContext requestContext = RequestContext.get();
			long userID = Long.parseLong(requestContext.getUserId());
			String formId = getView().getFormShowParameter().getFormId();
			HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID,
			    BizAppServiceHelp.getAppIdByAppNumber("pdm"), formId, "47150e89000000ac");
			if (!hasPermOrgResult.hasAllOrgPerm()) {
				List<Long> orgIds = hasPermOrgResult.getHasPermOrgs();
				qList.add(new QFilter("id", "in", orgIds));
			}
		} else {
			// BOM version lookups list only versions of the material picked on the same side, so
			// that material must be chosen first.
			if (StringUtils.equals(key, "bomversion")) {
				DynamicObject material = (DynamicObject) getModel().getValue("material");
				if (material == null) {
					getView().showErrorNotification(
					    ResManager.loadKDString("BOM一: 请先填写产品编码。", "BOMCompareRptPlugin_8", "mmc-pdm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				long matId = Long.parseLong(material.getPkValue().toString());
				qList.add(new QFilter("material", "=", matId));
			} else if (StringUtils.equals(key, "bomversion1")) {
				DynamicObject material = (DynamicObject) getModel().getValue("material1");
				if (material == null) {
					getView().showErrorNotification(
					    ResManager.loadKDString("BOM二: 请先填写产品编码。", "BOMCompareRptPlugin_8", "mmc-pdm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				long matId = Long.parseLong(material.getPkValue().toString());
				qList.add(new QFilter("material", "=", matId));
			}
		}
	}

	/**
	 * 根据所选组织，初始化组织字段 Initialize organization fields based on the selected organization
	 */
	public void initOrg(Long orgId) {

		IReportView view = getView();
		IDataModel model = view.getModel();

		// Zero means no org, and in that case only org is cleared before returning.
		if (orgId == 0) {
			model.setValue("org", 0L);
			return;
		}
		// 查询使用组织
		// Query using an organization
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org",
				"fisproduce,id");
		// The org is used only if its fisproduce flag reads "true". Otherwise both sides are
		// cleared and the user must pick an org.
		String isproduce = orgObj.getString("fisproduce");
		if ("true".equals(isproduce)) {
			model.setValue("org", orgId);
			model.setValue("org1", orgId);
		} else {
			model.setValue("org", 0L);
			model.setValue("org1", 0L);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent args) {
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		FilterInfo filterInfo = queryParam.getFilter();
		// Every failed check appends a line to error instead of returning, so the user sees all
		// problems at once.
		StringBuilder error = new StringBuilder();
		String tag1 = ResManager.loadKDString("BOM一 : ", "BOMCompareRptPlugin_0", "mmc-pdm-formplugin",
		    new Object[0]);
		String tag2 = ResManager.loadKDString("BOM二 : ", "BOMCompareRptPlugin_1", "mmc-pdm-formplugin",
		    new Object[0]);
		BigDecimal demandcount = filterInfo.getBigDecimal("demandcount");
		BigDecimal demandcount1 = filterInfo.getBigDecimal("demandcount1");
		Boolean flag = true;

		if (CommonUtils.isNull(filterInfo.getValue("org"))) {
			error.append(tag1)
			    .append(ResManager.loadKDString("使用组织不能为空。", "BOMCompareRptPlugin_11", "mmc-pdm-formplugin",
			        new Object[0]))
			    .append('\n');
		}
		if (CommonUtils.isNull(filterInfo.getValue("material"))) {
			error.append(tag1)
			    .append(
			        ResManager.loadKDString("产品编码不能为空。", "BOMCompareRptPlugin_12", "mmc-pdm-formplugin", new Object[0]))
			    .append('\n');
		}
		if (CommonUtils.isNull(filterInfo.getValue("expandconfig"))) {
			error.append(tag1)
			    .append(
			        ResManager.loadKDString("BOM展开设置不能为空。", "BOMCompareRptPlugin_13", "mmc-pdm-formplugin", new Object[0]))
			    .append('\n');
		}
		// A zero or negative count is reported.
		if (BigDecimal.ZERO.compareTo(demandcount) >= 0) {
			error.append(tag1)
			    .append(ResManager.loadKDString("需求数量必须大于0。", "BOMCompareRptPlugin_14", "mmc-pdm-formplugin",
			        new Object[0]))
			    .append('\n');
		}
		if (CommonUtils.isNull(filterInfo.getValue("org1"))) {
			error.append(tag2)
			    .append(ResManager.loadKDString("使用组织不能为空。", "BOMCompareRptPlugin_11", "mmc-pdm-formplugin",
			        new Object[0]))
			    .append('\n');
		}
		if (CommonUtils.isNull(filterInfo.getValue("material1"))) {
			error.append(tag2)
			    .append(
			        ResManager.loadKDString("产品编码不能为空。", "BOMCompareRptPlugin_12", "mmc-pdm-formplugin", new Object[0]))
			    .append('\n');
		}
		if (CommonUtils.isNull(filterInfo.getValue("expandconfig1"))) {
			error.append(tag2)
			    .append(
			        ResManager.loadKDString("BOM展开设置不能为空。", "BOMCompareRptPlugin_13", "mmc-pdm-formplugin", new Object[0]))
			    .append('\n');
		}
		// Side two follows the same rule as side one. ZERO.compareTo(0) is 0 and
		// ZERO.compareTo(-1) is 1, both >= 0, so both fail, while 0.5 gives -1 and passes.
		if (BigDecimal.ZERO.compareTo(demandcount1) >= 0) {
			error.append(tag2)
			    .append(ResManager.loadKDString("需求数量必须大于0。", "BOMCompareRptPlugin_14", "mmc-pdm-formplugin",
			        new Object[0]))
			    .append('\n');
		}
		if (CommonUtils.isNull(filterInfo.getValue("searchdate"))) {
			error.append(
			    ResManager.loadKDString("查询日期不能为空。", "BOMCompareRptPlugin_15", "mmc-pdm-formplugin", new Object[0]))
			    .append('\n');
		}
		String showtype = filterInfo.getString("showtype");
		if (showtype == null || "".equals(showtype)) {
			error.append(
			    ResManager.loadKDString("请选择展开方式。", "BOMCompareRptPlugin_16", "mmc-pdm-formplugin", new Object[0]))
			    .append('\n');
		}

		// Differences-only display needs at least one criterion among standard quantity, valid
		// date and invalid date. Without one, processRowData would find no row different and would
		// drop every row.
		if (!(filterInfo.getBoolean("isstandardqty") || filterInfo.getBoolean("isvaliddate")
		    || filterInfo.getBoolean("isinvaliddate")) && filterInfo.getBoolean("isdisplaydiffer")) {
			error.append(
			    ResManager.loadKDString("仅显示差异时，请至少选择一项比较内容。", "BOMCompareRptPlugin_17", "mmc-pdm-formplugin",
			        new Object[0]))
			    .append('\n');
		}

		if (error.length() > 0) {
			getView().showMessage(
			    ResManager.loadKDString("请按提示进行操作。", "BOMCompareRptPlugin_18", "mmc-pdm-formplugin",
			        new Object[0]),
			    error.toString(), MessageTypes.Default);
			flag = false;
		}
		// The query runs only if both this check and the base check pass.
		return super.verifyQuery(queryParam) && flag;
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent args) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {

		super.propertyChanged(evt);
		String key = evt.getProperty().getName();
		IDataModel model = getModel();
		// A new material invalidates the config code, replace number and BOM version chosen for
		// the old one, so these are cleared first. If the material was cleared, handling stops
		// there.
		if (StringUtils.equals(key, "material")) {
			model.setValue("configcode", null);
			model.setValue("replaceno", null);
			model.setValue("bomversion", null);
			DynamicObject materialObj = (DynamicObject) model.getValue("material");
			if (materialObj == null) {
				return;
			}
			DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
			if (baseUnit == null) {
				// A material without a base unit aborts the change with an error, leaving matunit
				// as it was.
				throw new KDBizException(
				    ResManager.loadKDString("物料对应的基本单位为空。", "BOMCompareRptPlugin_20", "mmc-pdm-formplugin",
				        new Object[0]));
			} else {
				model.setValue("matunit", baseUnit);
			}
		}
		// BOM two gets the same handling, using the fields ending in 1.
		if (StringUtils.equals(key, "material1")) {
			model.setValue("configcode1", null);
			model.setValue("replaceno1", null);
			model.setValue("bomversion1", null);
			DynamicObject materialObj = (DynamicObject) model.getValue("material1");
			if (materialObj == null) {
				return;
			}
			DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
			if (baseUnit == null) {
				throw new KDBizException(
				    ResManager.loadKDString("物料对应的基本单位为空。", "BOMCompareRptPlugin_20", "mmc-pdm-formplugin",
				        new Object[0]));
			} else {
				model.setValue("matunit1", baseUnit);
			}
		}
	}

	/**
	 * 获取BOM类型
	 * 
	 * @param bomtypeObj
	 * @return
	 */
	public DynamicObject getBomType(DynamicObject bomtypeObj) {

		// Reloads the BOM type from the cache by the id of the given object, fetching only id,
		// status and enable.
		long id = bomtypeObj.getLong("id");
		DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomtype", "id,status,enable",
		    new QFilter[]{new QFilter("id", "=", id)});
		return result;
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {

		super.processRowData(gridPK, rowData, queryParam);

		FilterInfo filterInfo = queryParam.getFilter();
		BigDecimal zero = new BigDecimal("0");
		Boolean isstandardqty = (Boolean) filterInfo.getValue("isstandardqty");
		Boolean isvaliddate = (Boolean) filterInfo.getValue("isvaliddate");
		Boolean isinvaliddate = (Boolean) filterInfo.getValue("isinvaliddate");
		Boolean isdisplaydiffer = (Boolean) filterInfo.getValue("isdisplaydiffer");
		Boolean isdiffer = false;
		// Rows to drop are gathered in a separate collection of the same type and removed after
		// the loop, so the loop index is not disturbed.
		DynamicObjectCollection delCol = new DynamicObjectCollection(rowData.getDynamicObjectType(), rowData.getParent());

		for (int i = 0; i < rowData.size(); i++) {
			isdiffer = false;
			DynamicObject row = (DynamicObject) rowData.get(i);
			// A missing date becomes new Date(1). Two missing dates therefore compare equal, while
			// a missing date against a set one counts as a difference.
			Date validdate1 = row.getDate("entryvaliddate") == null ? new Date(1) : row.getDate("entryvaliddate");
			Date validdate2 = row.getDate("entryvaliddate1") == null ? new Date(1) : row.getDate("entryvaliddate1");
			Date invaliddate1 = row.getDate("entryinvaliddate") == null ? new Date(1) : row.getDate("entryinvaliddate");
			Date invaliddate2 = row.getDate("entryinvaliddate1") == null ? new Date(1) : row.getDate("entryinvaliddate1");
			BigDecimal qty1 = row.getBigDecimal("commonusedleft");
			BigDecimal qty2 = row.getBigDecimal("commonusedright");

			// The larger scale of the two quantities is kept, so the difference is not rounded.
			int precision = qty1.scale();
			if (precision < qty2.scale()) {
				precision = qty2.scale();
			}
			// For example, qty1 1.50 (scale 2) and qty2 1.2 (scale 1) give precision 2 and
			// qtydiffer 0.30. Because the difference is absolute, swapping the sides gives the
			// same result.
			BigDecimal qtydiffer = qty1.subtract(qty2).abs().setScale(precision, BigDecimal.ROUND_HALF_UP);

			// Trailing zeros are stripped for display, so 0.30 is stored as "0.3" and 2.00 as "2".
			row.set("qtydiffer", qtydiffer.stripTrailingZeros().toPlainString());
			// A row counts as different if any enabled criterion differs; disabled criteria are
			// ignored.
			if (isstandardqty && qtydiffer.compareTo(zero) != 0) {
				isdiffer = true;
			}
			if (isvaliddate && !validdate1.equals(validdate2)) {
				isdiffer = true;
			}
			if (isinvaliddate && !invaliddate1.equals(invaliddate2)) {
				isdiffer = true;
			}

			// Only rows with no difference under the chosen criteria are gathered, and only when
			// differences-only display is on; they are removed from the grid below.
			if (!isdiffer && isdisplaydiffer) {
				delCol.add(row);
			}

		}
		rowData.removeAll(delCol);
	}

	@Override
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {

		super.formatDisplayFilterField(evt);
		evt.getFormatedFilterString();
	}

	/**
	 * Marks the material attribute, entry material and both product material columns as sortable
	 * and filterable, while other columns keep their settings.
	 */
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {

		Set<String> set = new TreeSet<>(
		    Arrays.asList("entrymaterialattr", "entrymaterialid", "productmaterialid", "productmaterialid1"));
		for (SortAndFilterEvent sort : allColumns) {
			if (set.contains(sort.getColumnName())) {
				sort.setSort(true);
				sort.setFilter(true);
			}
		}
	}
}
