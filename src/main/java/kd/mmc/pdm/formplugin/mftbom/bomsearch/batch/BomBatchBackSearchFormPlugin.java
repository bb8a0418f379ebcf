/*
 * Drives the BOM batch reverse-lookup form, where each row of the "queryentry" grid names either a
 * material or a feature type, with a quantity, unit, optional version and group substitute number.
 * Field-change handling keeps material and feature type exclusive within a row and fills the unit
 * from the chosen record's base unit. A page-cache flag mutes that handling while a rejected value
 * is put back. Lookup dialogs require an org, and version lookups are narrowed to the row's
 * material. Before a report query, the grid rows are passed as a custom parameter and the report
 * entity is chosen by show type. Excel import opens a modal form, and rows come back through
 * addToEntry.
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
import kd.bos.report.filter.ReportFilter;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * BOM批量反查定义界面插件类
 */
public class BomBatchBackSearchFormPlugin extends BomBatchSearchFormPlugin {

    private static Log log = LogFactory.getLog(BomBatchBackSearchFormPlugin.class);

    /**
     * Column order for the table setter in addToEntry, which adds each row's values in this same
     * order.
     */
    private static String[] fieldArray = {"querymaterial","queryfeaturetype","querybomversion","queryinsteadnum","queryqty","queryunit"};

    @Override
    public Set<String> sortAndFilterFieldSet() {
        // Fields returned to the inherited sort and filter handling, as a sorted set.
        return new TreeSet<>(Arrays.asList("materialattr", "rootmaterialid", "rootfeaturetype", "materialid",
                "entrymaterialid", "pconfigcode", "entryqtytype", "featuretype", "featuretypename"));
    }

    public void propertyChanged(PropertyChangedArgs e) {

        // The flag is "true" only while this handler restores an old value below, so the restore
        // does not run these checks again.
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) return;

        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read.
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();

        IFormView view = this.getView();
        IDataModel model = view.getModel();

        //物料编码
        if ("querymaterial".equals(propertyName)) {
            //反查版本
            model.setValue("querybomversion", null, rowIndex);
            //分组替代号
            model.setValue("queryinsteadnum", null, rowIndex);
            //未录入特征类时，清空查询单位
            Object queryFeatureType = model.getValue("queryfeaturetype", rowIndex);
            // Changing the material has already cleared the row's version and group substitute
            // number. The unit is cleared only when no feature type could be supplying it.
            if (queryFeatureType == null) {
                model.setValue("queryunit", null, rowIndex);
            }
            // Clearing the material ends here.
            if (newValue == null) return;

            // A row may not hold both a material and a feature type, so the new material is
            // replaced by the old value. The flag is set around that call and reset to "false"
            // afterwards.
            if (queryFeatureType != null) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("当前第[%1$s]行数据已存在特征类,不允许同时输入物料编码数据.",
                              "BomBatchBackSearchFormPlugin_01", "mmc-pdm-formplugin", new Object[0])
                        , rowIndex + 1));
                this.getPageCache().put("isIgnoreChangeListener", "true");
                model.setValue("querymaterial", oldValue, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }

            //默认单位
            DynamicObject materialObj = (DynamicObject) newValue;
            // This point is reached only with no feature type, so the unit is already empty. A
            // material without a base unit leaves the unit blank after the tip.
            DynamicObject baseUnit = (DynamicObject) materialObj.get("baseunit");
            if (baseUnit == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("物料对应的基本单位为空.",
                          "BomBatchForwardSearchFormPlugin_02", "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            model.setValue("queryunit", baseUnit, rowIndex);
            // Refreshes the cells cleared or filled above in this row.
            view.updateView("querybomversion", rowIndex);
            view.updateView("queryinsteadnum", rowIndex);
            view.updateView("queryunit", rowIndex);
        } else if ("queryfeaturetype".equals(propertyName)) {
            //未录入物料编码时，清空查询单位
            Object queryMaterial = model.getValue("querymaterial", rowIndex);
            // Mirrors the material branch: the unit is cleared only if no material supplies it.
            if (queryMaterial == null) {
                model.setValue("queryunit", null, rowIndex);
            }
            if (newValue == null) return;

            // The conflicting feature type is rolled back with the listener muted, in the same way
            // as the material case.
            if (queryMaterial != null) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("当前第[%1$s]行数据已存在物料编码类,不允许同时输入特征类数据.",
                              "BomBatchBackSearchFormPlugin_01", "mmc-pdm-formplugin", new Object[0])
                        , rowIndex + 1));
                this.getPageCache().put("isIgnoreChangeListener", "true");
                model.setValue("queryfeaturetype", oldValue, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            //将特征类显示的基本单位带出
            DynamicObject featureType = (DynamicObject) newValue;
            // The feature type's unit is read from "basicunit", while the material's comes from
            // "baseunit".
            DynamicObject baseUnit = (DynamicObject) featureType.get("basicunit");
            if (baseUnit == null) {
                this.getView().showTipNotification(ResManager.loadKDString("特征类对应的基本单位为空.",
                  "BomBatchBackSearchFormPlugin_04", "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            model.setValue("queryunit", baseUnit, rowIndex);
            view.updateView("queryunit", rowIndex);
        }
    }

    /**
     * 设置EXCEL文件名 , 根据界面参数
     *
     * @param list
     */
    @Override
    public void setExcelName(List<String> list) {
        // The file name is this localized prefix followed by the inherited date-and-org suffix. It
        // is added to the list before the superclass handles it.
        String name = ResManager.loadKDString("BOM批量反查_", "BomBatchBackSearchFormPlugin_08",
                "mmc-pdm-formplugin", new Object[0]);

        Date searchDate = (Date) getModel().getValue("searchdate");
        DynamicObject org = (DynamicObject) getModel().getValue("org");

        name += getExcelName(searchDate, org);
        list.add(name);
        super.setExcelName(list);
    }

    public String getReportListAp() {
        return "reportlistap";
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The grid rows are attached before delegating to the superclass. Afterwards the filter
        // panel is collapsed and the toolbar and result list are shown.
        addCustomParam(queryParam);
        super.beforeQuery(queryParam);
        ReportFilter reportfilterap = this.getControl("reportfilterap");
        reportfilterap.setCollapse(true);

        this.getView().setVisible(true, new String[]{"toolbarap", "reportlistap"});
    }

    /**
     * 添加自定义参数
     *
     * @param queryParam 查询参数
     */
    public void addCustomParam(ReportQueryParam queryParam) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
        Map<String, Object> customParamMap = queryParam.getCustomParam();
        // A new map is created only when the query carries none, so existing custom parameters are
        // kept.
        if (customParamMap == null) {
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
        // The method returns without changes unless there is a show parameter that is a list show
        // parameter with a filter parameter.
        if (fsp == null) {
            return;
        }

        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lsp == null) {
            return;
        }
        if (lfp == null) {
            return;
        }

        int rowIndex = e.getRow();

        // Material and feature type lookups are cancelled until an org is chosen.
        if ("querymaterial".equalsIgnoreCase(srcDEPName)
          || "queryfeaturetype".equalsIgnoreCase(srcDEPName)) {
            DynamicObject orgObj = (DynamicObject) model.getValue("org");
            if (orgObj == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写使用组织。", "BOMBackSearchPlugin_5",
                                "mmc-pdm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
        List<QFilter> qFilterList = new ArrayList<>();
        // A version lookup lists only versions whose material equals this row's material. With no
        // material set, no filter is added.
        if ("querybomversion".equalsIgnoreCase(srcDEPName)) {
            DynamicObject materialInfoObj = (DynamicObject) model.getValue("querymaterial", rowIndex);
            if (materialInfoObj != null) {
                qFilterList.add(new QFilter("material", "=", materialInfoObj.getPkValue()));
            }
        }

        // The show parameter is changed only when at least one filter was built.
        if (!MMCUtils.isEmptyList(qFilterList)) {
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            e.setFormShowParameter(lsp);
        }
    }

    /**
     * 校验查询条件
     *
     * @param queryParam 查询参数
     * @return
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The header is checked in order (show type, then date, then org), and the first failure
        // shows its tip and returns false.
        FilterInfo filterInfo = queryParam.getFilter();
        Date searchDate = filterInfo.getDate("searchdate");
        DynamicObject org = filterInfo.getDynamicObject("org");
        // 展开方式为空时
        String showtype = filterInfo.getString("showtype");
        if (showtype == null || "".equals(showtype)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择展开方式。", "BOMBackSearchPlugin_1",
                            "mmc-pdm-formplugin", new Object[0]));
            return false;
        } else {
            if (searchDate == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写查询时间。", "BOMBackSearchPlugin_2",
                                "mmc-pdm-formplugin", new Object[0]));
                return false;
            }
            if (org == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写使用组织。", "BOMBackSearchPlugin_5",
                                "mmc-pdm-formplugin", new Object[0]));
                return false;
            }
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("queryentry");
        // Each row must have exactly one of material or feature type and a quantity above zero.
        // For example, 0 gets the "fill in quantity" tip and -1 gets the "must be greater than 0"
        // tip.
        if (!entryEntity.isEmpty()) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                DynamicObject materialObj = entry.getDynamicObject("querymaterial");
                DynamicObject featureTypeObj = entry.getDynamicObject("queryfeaturetype");
                if (materialObj == null && featureTypeObj == null) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("第[%1$s]行数据物料编码与特征类查询必录其一.",
                                  "BomBatchBackSearchFormPlugin_05", "mmc-pdm-formplugin", new Object[0])
                            , i + 1));
                    return false;
                }
                if (materialObj != null && featureTypeObj != null) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("第[%1$s]行数据特征类与物料编码不可以在一行中同时填写.",
                                  "BomBatchBackSearchFormPlugin_03", "mmc-pdm-formplugin", new Object[0])
                            , i + 1));
                    return false;
                }
                BigDecimal demandcount = entry.getBigDecimal("queryqty");
                if (BigDecimal.ZERO.compareTo(demandcount) == 0) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("请填写第[%1$s]行分录的需求数量.",
                                  "BomBatchForwardSearchFormPlugin_04", "mmc-pdm-formplugin", new Object[0])
                            , i + 1));
                    return false;
                }
                if (BigDecimal.ZERO.compareTo(demandcount) > 0) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("第[%1$s]行分录的需求数量必须大于0.",
                                  "BomBatchForwardSearchFormPlugin_05", "mmc-pdm-formplugin", new Object[0])
                            , i + 1));
                    return false;
                }
            }

            // The row cap is checked only after every row passes. For example, 120 valid rows
            // against a limit of 100 fails.
            int maxSize = getMaxQuerySize();
            if (entryEntity.size() > maxSize) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("查询物料数据量[%1$s]超过了最大限制数[%2$s].",
                              "BomBatchForwardSearchFormPlugin_19", "mmc-pdm-formplugin", new Object[0])
                        , entryEntity.size(), maxSize));
                return false;
            }
        } else {
            // An empty grid is rejected with its own tip.
            this.getView().showTipNotification(
                    ResManager.loadKDString("查询数据清单中无数据.", "BomBatchForwardSearchFormPlugin_06",
                            "mmc-pdm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        // 查询BOM版本的基础资料value
        BasedataEdit bomVersionBaseData = this.getControl("querybomversion");
        // All four lookups route through beforeF7Select. Only version gets extra filtering there,
        // and material and feature type get the org check.
        bomVersionBaseData.addBeforeF7SelectListener(this);
        //查询物料的基础资料value
        BasedataEdit materialBaseData = this.getControl("querymaterial");
        materialBaseData.addBeforeF7SelectListener(this);
        //查询特征类的基础资料value
        BasedataEdit featureTypeBaseData = this.getControl("queryfeaturetype");
        featureTypeBaseData.addBeforeF7SelectListener(this);
        // 分组替代号的基础资料value
        BasedataEdit insteadNumBaseData = this.getControl("queryinsteadnum");
        insteadNumBaseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void addToEntry(String excelData) {
        // The superclass runs first. The same JSON is then parsed here as an array of row objects
        // keyed by the grid field names.
        super.addToEntry(excelData);
        //excel数据转换
        JSONArray excelDataArray = JSON.parseArray(excelData);
        if (excelDataArray == null || excelDataArray.isEmpty()) {
            return;
        }
        TableValueSetter vs = new TableValueSetter(fieldArray);
        IFormView view = getView();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Rows are created between beginInit and endInit, and the grid is refreshed once after the
        // batch.
        model.beginInit();
        for (int i = 0; i < excelDataArray.size(); i++) {
            JSONObject jsonData = (JSONObject) excelDataArray.get(i);
            // Each JSON object becomes exactly one row. A missing key yields null in that column.
            List<Object[]> listValues = new ArrayList<>(16);
            List<Object> listValue = new ArrayList<>(16);
            Long materialId = jsonData.getLong("querymaterial");
            Long unitId = jsonData.getLong("queryunit");
            Long bomVersionId = jsonData.getLong("querybomversion");
            Long featureTypeId = jsonData.getLong("queryfeaturetype");
            Long insteadNumId = jsonData.getLong("queryinsteadnum");
            BigDecimal qty = jsonData.getBigDecimal("queryqty");

            listValue.add(materialId);
            listValue.add(featureTypeId);
            listValue.add(bomVersionId);
            listValue.add(insteadNumId);
            listValue.add(qty);
            listValue.add(unitId);
            listValues.add(listValue.toArray());
            if (!listValues.isEmpty()) {
                for (Object[] value : listValues) {
                    vs.addRow(value);
                }
            }
        }
        // All collected rows are appended to the grid in one call.
        model.batchCreateNewEntryRow("queryentry", vs);
        model.endInit();
        getView().updateView("queryentry");
    }

    /**
     * 获取查询最大行数
     *
     * @return int
     */
    private int getMaxQuerySize() {
        // The limit is read from a PDM parameter setting.
        return PdmParamSetHelper.getIntParamValue("BomBatchBackSearch_MaxSize");
    }

    public String getReportEntity(ReportQueryParam queryParam) {
        String showtype = queryParam.getFilter().getString("showtype");
        // Show type "A" or "B" uses the reverse-lookup entity. Any other value, including null,
        // uses the end-level entity.
        if ("A".equals(showtype) || "B".equals(showtype)) {
            return "pdm_bombatch_back";
        }
        return "pdm_bombatch_endlevelback";
    }

    /**
     * 导入前事件
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 判断是否为导入事件
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        // Import is cancelled when no org is chosen, so afterDoOperation does not open the import
        // form.
        if ("importexcelentry".equals(key)) {
            // 校验必填项
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(
                  ResManager.loadKDString("请填写使用组织。", "BOMBackSearchPlugin_5",
                    "mmc-pdm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * 导入
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 触发类型为导入时处理
        String key = e.getOperateKey();
        // The import form opens modally and is marked as a reverse-lookup import. Its close
        // callback uses the import form id as its action id.
        if ("importexcelentry".equals(key)) {
            // 弹出窗口
            Map<String, Object> para = new HashMap<>();
            String importEntity = "pdm_bomexcelimport";
            para.put("formId", importEntity);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.setCustomParam("bombatchquerytype", "bombatchbacksearch");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, importEntity));
            showParameter.setCaption(ResManager.loadKDString("批量反查数据引入",
                    "BomBatchBackSearchFormPlugin_10","mmc-pdm-formplugin", new Object[0]));
            this.getView().showForm(showParameter);
        }
    }
}
