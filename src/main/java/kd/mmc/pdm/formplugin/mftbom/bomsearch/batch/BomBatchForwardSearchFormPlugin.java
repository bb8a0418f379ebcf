/*
 * Runs a batch forward BOM search form. The user fills a query entry grid with materials and, per
 * row, an optional BOM version, configuration code, substitute number, required quantity and unit,
 * either by hand or by importing Excel through a modal import form. Property changes clear and
 * refill a row's dependent fields, and F7 pickers are checked against the use organization and
 * filtered by the row's material. Before a query, the whole entry grid goes into the query's
 * custom parameters, verifyQuery checks the filters and rows, and the show type picks the report
 * entity.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class BomBatchForwardSearchFormPlugin extends BomBatchSearchFormPlugin {
	private static Log log = LogFactory.getLog(BomBatchForwardSearchFormPlugin.class);
	/**
	 * Column order matters: addToEntry builds each row's values in exactly this order (material,
	 * BOM version, configuration code, substitute number, quantity, unit), and TableValueSetter
	 * matches values to these fields by position.
	 */
	private static String[] fieldArray = { "querymaterial", "querybomversion", "queryconfigurecode", "queryinsteadnum",
			"queryqty","queryunit" };

	@Override
	public Set<String> sortAndFilterFieldSet() {
		// The TreeSet keeps the field keys sorted by natural string order and drops any
		// duplicates.
		return new TreeSet<String>(Arrays.asList(new String[] { "entrymaterialattr", "rootmaterialid", "rootconfigcode",
				"materialid", "entrymaterialid", "entryconfigcode", "entryqtytype", "featuretype", "featuretypename" }));
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		// Runs after the superclass defaults so this fixed BOM expansion setting id replaces
		// whatever value they left in the field.
		this.getModel().setValue("bomexpandconfig", Long.valueOf(1637711947497568256l));
	}

	private boolean isDefaultConfigcode() {
		// Checkbox deciding whether a newly chosen material also gets its default configuration
		// code filled in.
		return (Boolean) this.getModel().getValue("defaultconfigcode");
	}

	public void propertyChanged(PropertyChangedArgs e) {
		// 批量插入数据时忽略属性改变监听，手工输入时清空该行的子信息
		if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		String propertyName = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is used, so the row index and new value come from
		// that single change.
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		IFormView view = getView();
		IDataModel model = view.getModel();
		// 物料字段改变事件
		if ("querymaterial".equals(propertyName)) {
			// The dependent fields are cleared before the null check, so removing a material also
			// empties its version, configuration code, substitute number and unit.
			model.setValue("querybomversion", null, rowIndex);
			model.setValue("queryconfigurecode", null, rowIndex);
			model.setValue("queryinsteadnum", null, rowIndex);
			model.setValue("queryunit", null, rowIndex);
			if (newValue == null) {
				return;
			}
			DynamicObject materialObj = (DynamicObject) newValue;
			DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
			// Without a base unit the method stops after the clearing, so the configuration code
			// stays empty even when the default-code checkbox is set.
			if (baseUnit == null) {
				getView().showTipNotification(ResManager.loadKDString("物料对应的基本单位为空.", "BomBatchForwardSearchFormPlugin_02",
						"mmc-pdm-formplugin", new Object[0]));
				return;
			}
			model.setValue("queryunit", baseUnit, rowIndex);
			// 配置代码字段赋值默认配置代码
			if (this.isDefaultConfigcode()) {
				// 根据物料拿默认配置代码
				DynamicObject configCode = this.getDefaultConfigCode(materialObj);
				// The result is written even when no default code exists, leaving the field empty
				// in that case.
				model.setValue("queryconfigurecode", configCode, rowIndex);
			}
			// 刷新BOM版本、配置代码、替代数量、单位字段
			view.updateView("querybomversion", rowIndex);
			view.updateView("queryconfigurecode", rowIndex);
			view.updateView("queryinsteadnum", rowIndex);
			view.updateView("queryunit", rowIndex);
		} else if ("showtype".equals(propertyName)) {// 展开选项值改变事件
			String showType = (String) model.getValue("showtype");
			// 如果为A层，则"显示最底层" 字段不可见
			if ("A".equals(showType)) {
				view.setVisible(Boolean.FALSE, new String[] { "isshowlast" });
				view.updateView();
			} else {
				view.setVisible(Boolean.TRUE, new String[] { "isshowlast" });
				view.updateView();
			}
		} else if ("defaultconfigcode".equals(propertyName)) {// 默认配置代码改变事件

			// Only turning the checkbox on has an effect; turning it off leaves the configuration
			// codes already in the rows untouched.
			if ((Boolean) newValue) {
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
				if (entryEntity == null || entryEntity.isEmpty()) {
					return;
				}
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject entry = entryEntity.get(i);
					DynamicObject material = entry.getDynamicObject("querymaterial");
					// Rows without a material are skipped; rows with one get their configuration
					// code overwritten by the default, including codes typed by hand.
					if (material != null) {
						// 根据物料拿默认配置代码
						DynamicObject configCode = this.getDefaultConfigCode(material);
						model.setValue("queryconfigurecode", configCode, i);
						view.updateView("queryconfigurecode", i);
					}
				}

			}
		}
	}

	/**
	 * 根据物料获得默认配置代码
	 */
	private DynamicObject getDefaultConfigCode(DynamicObject material) {
		if (material == null) {
			return null;
		}
		// 默认的配置代码
		long matId = material.getLong("id");

		// Looks up the configuration code record whose material matches this id and whose default
		// flag is "1", reading through the cache.
		QFilter matfilter = new QFilter("material", "=", matId);
		QFilter isDefault = new QFilter("isdefault", "=", "1");
		DynamicObject configcodeObj = BusinessDataServiceHelper.loadSingleFromCache("bd_configuredcode",
				new QFilter[] { matfilter, isDefault });

		return configcodeObj;
	}

	@Override
	public void setExcelName(List<String> list) {
		String name = ResManager.loadKDString("BOM批量正查_", "BomBatchForwardSearchFormPlugin_01", "mmc-pdm-formplugin",
				new Object[0]);
		Date searchDate = ((Date) (this.getModel().getValue("searchdate")));
		DynamicObject org = ((DynamicObject) (this.getModel().getValue("org")));
		// The final name is the localized prefix followed by the text built from the search date
		// and organization, and it is added to the list before the superclass handles the list.
		name = name + getExcelName(searchDate, org);
		list.add(name);
		super.setExcelName(list);
	}

	/**
	 * 报表列表控件标识
	 */
	public String getReportListAp() {
		return "reportlistap";
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// The entry grid is put into the custom parameters before the superclass processes the
		// query.
		addCustomParam(queryParam);
		super.beforeQuery(queryParam);
		ReportFilter reportfilterap = getControl("reportfilterap");
		// After the query is prepared, the filter panel collapses and the toolbar and report list
		// become visible.
		reportfilterap.setCollapse(true);
		this.getView().setVisible(true, new String[] { "toolbarap", "reportlistap" });
	}

	public void addCustomParam(ReportQueryParam queryParam) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
		Map<String, Object> customParamMap = queryParam.getCustomParam();
		if (customParamMap == null) {
			// A missing custom parameter map is created here; an existing one keeps its other
			// entries, and only the "queryentry" key is overwritten.
			customParamMap = new HashMap<>(16);
		}
		customParamMap.put("queryentry", entryEntity);
		queryParam.setCustomParam(customParamMap);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataEntityProperty srcDEP = e.getProperty();
		String srcDEPName = srcDEP == null ? null : srcDEP.getName();
		IFormView view = this.getView();
		IDataModel model = view.getModel();

		FormShowParameter fsp = e.getFormShowParameter();
		if ((fsp == null)) {
			return;
		}

		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
		ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();

		// Filters can only be attached to a list picker that has a filter parameter; any other
		// picker opens unchanged.
		if (lsp == null) {
			return;
		}
		if (lfp == null) {
			return;

		}
		int rowIndex = e.getRow();

		// 物料
		if ("querymaterial".equalsIgnoreCase(srcDEPName)) {
			// 使用组织
			// 不能为空
			DynamicObject orgObj = (DynamicObject) model.getValue("org");
			// Opening the material picker without a use organization is cancelled with a tip, so
			// materials are never chosen before the organization is set.
			if (orgObj == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BOMBackSearchPlugin_5",
						"mmc-pdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
		}
		// 过滤条件
		List<QFilter> qFilterList = new ArrayList<>();
		if ("querybomversion".equalsIgnoreCase(srcDEPName)) {// bom版本
			// 物料需要有值
			DynamicObject materialInfoObj = (DynamicObject) model.getValue("querymaterial", rowIndex);
			// With a material in the row, the BOM version list shows only versions of that
			// material; without one, no filter is added and the list opens unfiltered.
			if (materialInfoObj != null) {
				qFilterList.add(new QFilter("material", "=", materialInfoObj.getPkValue()));
			}
		}

		// The filters are applied only when a condition was collected, which here happens only for
		// the BOM version picker.
		if (!MMCUtils.isEmptyList(qFilterList)) {
			lfp.setQFilters(qFilterList);
			lsp.setListFilterParameter(lfp);
			e.setFormShowParameter(lsp);
		}
	}

	/**
	 * Checks run in a fixed order (show type, search date, BOM expansion setting, organization,
	 * then the entry rows), and the first failure shows a tip and returns false.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		Date searchDate = ((Date) (filterInfo.getDate("searchdate")));
		DynamicObject org = ((DynamicObject) (filterInfo.getDynamicObject("org")));
		DynamicObject bomexpandconfig = ((DynamicObject) (filterInfo.getDynamicObject("bomexpandconfig")));
		FilterInfo filter = queryParam.getFilter();
		String showtype = (String) filter.getString("showtype");
		if (showtype == null || "".equals(showtype)) {// 多层展开还是单层展开
			getView().showTipNotification(ResManager.loadKDString("请选择展开方式。", "BOMBackSearchPlugin_1",
					"mmc-pdm-formplugin", new Object[0]));
			return false;
		} else {
			if (searchDate == null) {// 查询时间
				getView().showTipNotification(ResManager.loadKDString("请填写查询时间。", "BOMBackSearchPlugin_2",
						"mmc-pdm-formplugin", new Object[0]));
				return false;
			}
			if (bomexpandconfig == null) {// BOM展开设置
				getView().showTipNotification(ResManager.loadKDString("请填写BOM展开设置。", "BOMBackSearchPlugin_4",
						"mmc-pdm-formplugin", new Object[0]));
				return false;
			}
			if (org == null) {// 使用组织
				getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BOMBackSearchPlugin_5",
						"mmc-pdm-formplugin", new Object[0]));
				return false;
			}
			ReportList reportList = getControl("reportlistap");
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
			// 判断查询清单中数据
			if (!entryEntity.isEmpty()) {
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject entry = entryEntity.get(i);
					DynamicObject materialObj = entry.getDynamicObject("querymaterial");
					if (materialObj == null) {
						this.getView().showTipNotification(
								String.format(ResManager.loadKDString("请填写第[%1$s]行分录的物料编码.",
										"BomBatchForwardSearchFormPlugin_03", "mmc-pdm-formplugin", new Object[0]),
										i + 1));
						return false;
					}
					BigDecimal demandcount = entry.getBigDecimal("queryqty");
					// Zero and negative quantities get separate messages; row numbers are shown
					// one-based, so a zero quantity in the third row reports row [3].
					if (BigDecimal.ZERO.compareTo(demandcount) == 0) {
						this.getView().showTipNotification(
								String.format(ResManager.loadKDString("请填写第[%1$s]行分录的需求数量.",
										"BomBatchForwardSearchFormPlugin_04", "mmc-pdm-formplugin", new Object[0]),
										i + 1));
						return false;
					}
					if (BigDecimal.ZERO.compareTo(demandcount) > 0) {
						this.getView().showTipNotification(
								String.format(ResManager.loadKDString("第[%1$s]行分录的需求数量必须大于0.",
										"BomBatchForwardSearchFormPlugin_05", "mmc-pdm-formplugin", new Object[0]),
										i + 1));
						return false;
					}
				}
				// 查询的行数不能超过配置的最大数量
				int maxSize = this.getMaxQuerySize();
				if (entryEntity.size() > maxSize) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("查询物料数据量[%1$s]超过了最大限制数[%2$s].",
									"BomBatchForwardSearchFormPlugin_19", "mmc-pdm-formplugin", new Object[0]),
									entryEntity.size(), maxSize));
					return false;
				}
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("查询数据清单中无数据.", "BomBatchForwardSearchFormPlugin_06", "mmc-pdm-formplugin", new Object[0]));
				return false;
			}
		}

		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		BasedataEdit bomVersionBaseData = this.getControl("querybomversion");
		bomVersionBaseData.addBeforeF7SelectListener(this);
		BasedataEdit materialBaseData = this.getControl("querymaterial");
		materialBaseData.addBeforeF7SelectListener(this);
		BasedataEdit configureCodeBaseData = this.getControl("queryconfigurecode");
		configureCodeBaseData.addBeforeF7SelectListener(this);
		BasedataEdit insteadNumBaseData = this.getControl("queryinsteadnum");
		insteadNumBaseData.addBeforeF7SelectListener(this);
	}

	/**
	 * 将导入的数据写入查询清单
	 * 
	 * @param excelData
	 */
	@Override
	public void addToEntry(String excelData) {
		super.addToEntry(excelData);
		// The superclass processes the import first; the text is then parsed as a JSON array of
		// row objects whose id fields hold record ids.
		JSONArray excelDataArray = JSON.parseArray(excelData);
		if (excelDataArray == null || excelDataArray.isEmpty()) {
			return;
		}
		TableValueSetter vs = new TableValueSetter(fieldArray);
		IFormView view = getView();
		AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
		// beginInit and endInit wrap the batch creation so the rows are written as initialization.
		model.beginInit();
		for (int i = 0; i < excelDataArray.size(); i++) {
			JSONObject jsonData = (JSONObject) excelDataArray.get(i);
			List<Object[]> listValues = new ArrayList<>(16);
			List<Object> listValue = new ArrayList<>(16);
			// A key that is absent in the JSON object yields null, which becomes an empty cell in
			// the new row.
			Long materialId = jsonData.getLong("querymaterial"); // 物料id
			Long unitId = jsonData.getLong("queryunit"); // 单位id
			Long bomVersionId = jsonData.getLong("querybomversion"); // bom版本id
			Long confiureCode = jsonData.getLong("queryconfigurecode"); // 配置代码id
			Long insteadNumId = jsonData.getLong("queryinsteadnum"); // 替代号id
			BigDecimal qty = jsonData.getBigDecimal("queryqty"); // 需求数量
			// Values are added in the same order as fieldArray so each one lands in its matching
			// column.
			listValue.add(materialId);
			listValue.add(bomVersionId);
			listValue.add(confiureCode);
			listValue.add(insteadNumId);
			listValue.add(qty);
			listValue.add(unitId);
			listValues.add(listValue.toArray());
			if (listValues.isEmpty()) {
				continue;
			}
			for (Object[] value : listValues) {
				vs.addRow(value);
			}
		}

		// All collected rows are created in one call after the loop, and the whole grid is then
		// refreshed so the client shows them.
		model.batchCreateNewEntryRow("queryentry", vs);
			model.endInit();
		this.getView().updateView("queryentry");

	}
	/**
	 * 获取批量查询的最大量
	 * @return
	 */
	private int getMaxQuerySize(){
		// The limit comes from the PDM parameter setting stored under this key.
		return PdmParamSetHelper.getIntParamValue("BomBatchForwardSearch_MaxSize");
	}
	
	
	/**
	 * 根据展开方式获取报表实体
	 */
	public String getReportEntity(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		String showtype = (String) filter.getString("showtype");
		// Show type "A" uses the detail report; any other value, null included, falls through to
		// the summary report.
		if ("A".equals(showtype)) {
			return "pdm_bombatch_forward";// 明细资料位报表列表的表单ID
		}
		return "pdm_bombatch_totalforward";// 汇总资料位汇总报表列表的表单ID
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate formOperate = (AbstractOperate) e.getSource();
		String key = formOperate.getOperateKey();
		if("importexcelentry".equals(key)){
			// 使用组织
			// 不能为空
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			// The Excel import operation is cancelled with a tip when no use organization is set.
			if (org == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写使用组织。", "BOMBackSearchPlugin_5",
						"mmc-pdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}		
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// Opens the Excel import form as a modal dialog, marking it with a custom parameter as a
		// forward batch search; the close callback's action id is the import form id.
		if ("importexcelentry".equals(key)) {
			Map<String, Object> map = new HashMap<>();
			String importEntity = "pdm_bomexcelimport";
			map.put("formId", importEntity);
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
			showParameter.setCustomParam("bombatchquerytype", "bombatchforwardsearch");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, importEntity));
			showParameter.setCaption(ResManager.loadKDString("批量正查数据引入", "BomBatchForwardSearchFormPlugin_20", "mmc-pdm-formplugin"));
			getView().showForm(showParameter);
		}
	}
	
}
