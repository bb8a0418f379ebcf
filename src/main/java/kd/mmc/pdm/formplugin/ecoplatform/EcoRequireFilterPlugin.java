/*
 * Form plugin for editing a filter rule tied to an object entity. Clicking filterrule opens the
 * mpdm_datacondition modal with the stored filter, the entity number and the form status. The
 * filter JSON the modal returns is stored in filterrulevalue_tag and turned into readable text for
 * filterrule. Changing objectentity clears both fields, so a rule never stays paired with an
 * entity it was not built for, and a copied record loses its sysdefault mark. translateJsonString
 * deserializes the JSON into a FilterCondition, and convertFilterCondition walks its rows, joining
 * their text with localized or/and words.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

/**
 *
 * 过滤器插件
 *
 */
public class EcoRequireFilterPlugin extends AbstractFormPlugin {

    /**
     * Reference to the entity whose number the filter is built against and whose fields it names.
     */
    private static final String FIELD_OBJECTENTITY = "objectentity";
    /**
     * Holds the readable filter text shown to the user, written from the dialog result.
     */
    private static final String FIELD_FILTERRULE = "filterrule";
    /**
     * Holds the serialized FilterCondition JSON returned by the dialog, which is passed back in
     * when the dialog reopens.
     */
    private static final String FIELD_FILTERRULEVALUE = "filterrulevalue_tag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(FIELD_FILTERRULE);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copy always starts as non-default, whatever the source record held.
        getModel().setValue("sysdefault", Boolean.FALSE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only an actual change to objectentity resets the rule, and an empty change set leaves
        // both fields alone.
        if ((changeSet.length > 0) && FIELD_OBJECTENTITY.equals(proName)) {
            getModel().setValue(FIELD_FILTERRULE, null);
            getModel().setValue(FIELD_FILTERRULEVALUE, null);
        }
    }

    @Override
    public void click(EventObject event) {
        super.click(event);
        if (event == null) {
            return;
        }
        Control srcC = null;
        Object srcObj = event.getSource();

        srcC = (srcObj instanceof Control) ? (Control) srcObj : null;
        String srcKey = (srcC == null) ? null : srcC.getKey();

        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }

        if (StringUtils.isBlank(srcKey)) {
            return;
        }
        if (FIELD_FILTERRULE.equalsIgnoreCase(srcKey)) {
            DynamicObject objectentity = (DynamicObject) getModel().getValue(FIELD_OBJECTENTITY);
            // Without an entity there is no number to hand the dialog, so a tip is shown and
            // nothing opens.
            if (objectentity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写订单组件对象。",
                    "EcoRequireFilterPlugin_01", "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("mpdm_datacondition");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "conditiondatacallback"));
            Map<String, Object> params = new HashMap<>(16);
            String status = (String) getModel().getValue("status");
            Object filterds = getModel().getValue(FIELD_FILTERRULEVALUE);
            // The dialog receives the stored JSON filter (null when none is set), the entity's
            // number, the form status and a fixed row of 0.
            params.put("filter", filterds);
            params.put("number", objectentity.get("number"));
            params.put("status", status);
            params.put("row", 0);
            fsp.setCustomParams(params);
            getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the callback registered in click is handled, and null return data changes nothing.
        if ("conditiondatacallback".equals(event.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            if (data != null) {
                String filter = (String) data.get("filter");
                String number = (String) data.get("number");
                // The readable text and the raw JSON come from the same returned filter. A blank
                // filter or number makes the text null, while the raw filter is still stored.
                String filterDesc = translateJsonString(filter, number);
                getModel().setValue(FIELD_FILTERRULE, filterDesc);
                getModel().setValue(FIELD_FILTERRULEVALUE, filter);
            }
        }
    }

    /**
     * 将json字符串转化为过滤条件
     *
     * @param filters
     * 
     */
    protected String translateJsonString(String filters, String number) {
        // Returns null when either input is blank, before any metadata lookup.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(filters)
            || kd.bos.dataentity.utils.StringUtils.isBlank(number)) {
            return null;
        }
        FilterCondition filterCondition =
            (FilterCondition) SerializationUtils.fromJsonString(filters, FilterCondition.class);
        // The entity number resolves to its main entity type, which supplies field display names
        // and drives FilterBuilder.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);
        String filterStr = convertFilterCondition(filterCondition, mainType);
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        return filterStr;
    }

    /**
     * 将过滤列表转化为可读的字符串
     * 
     * @param filterCondition 过滤条件
     * @param mainType 实体类型
     * @return 字符串形式的过滤
     */
    protected String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {
        // Rows are processed in order and each row's text is appended as it goes.
        List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
        Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
        StringBuilder filterStr = new StringBuilder();
        List<SimpleFilterRow> filterRow = new ArrayList<>(16);
        FilterCondition fc = new FilterCondition();
        // row is 1-based and compared with size so the last row gets no trailing logic word. With
        // three rows, rows 1 and 2 end with their logic word and row 3 ends with just its right
        // bracket.
        int row = 1;
        int size = simpleFilterRows.size();
        while (simpleFilterRowIterator.hasNext()) {
            SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
            String leftBracket = simpleFilterRow.getLeftBracket();
            String rightBracket = simpleFilterRow.getRightBracket();
            // Brackets are blanked so FilterBuilder renders only the bare condition. They are
            // written around it by hand and restored on the row at the end of each pass.
            simpleFilterRow.setLeftBracket("");
            simpleFilterRow.setRightBracket("");
            String logicDesc = "";
            String logic = simpleFilterRow.getLogic();
            // A logic value of "1" reads as or, and any other value, including null, reads as and.
            // The word is appended after this row, joining it to the next one.
            if ("1".equals(logic)) {
                logicDesc = ResManager.loadKDString(" 或者", "EcoRequireFilterPlugin_02", "mmc-pdm-formplugin",
                    new Object[0]);
            } else {
                logicDesc = ResManager.loadKDString(" 并且", "EcoRequireFilterPlugin_03", "mmc-pdm-formplugin",
                    new Object[0]);
            }
            String fieldName = simpleFilterRow.getFieldName();
            List<FilterValue> filterValues = simpleFilterRow.getValue();
            UserService userService = new UserService();

            // 如果字段名以"_mmc_formula"结尾，说明是公式类型, 需要做如下转换
            if (fieldName.endsWith("_mmc_formula") && ((filterValues != null) && !filterValues.isEmpty())) {

                String value = filterValues.get(0).getValue() == null ? ""
                    : (String) filterValues.get(0).getValue();
                fieldName = fieldName.replaceAll("_mmc_formula", "");
                if (value.contains("@this")) {
                    value = value.replaceAll("\"@this\"", fieldName);
                }
                // 必须把连续多个空格替换成逻辑上的一个空格，后面方可处理
                value = value.replaceAll("\\s+", " ");

                value = fieldName
                    .concat(" ").concat(ResManager.loadKDString("计算公式", "EcoRequireFilterPlugin_04",
                        "mmc-pdm-formplugin", new Object[0]))
                    .concat(" ").concat(value);

                filterStr.append(leftBracket);
                if (value.length() > 0) {
                    // Each token that names a property of the entity is shown by its display name.
                    // Operators, numbers and unknown tokens are copied as they are, and every
                    // token is followed by a space.
                    String[] strlen = value.split(" ");
                    for (String str : strlen) {
                        DynamicProperty dynamicProperty = mainType.getProperty(str);
                        if ((dynamicProperty != null) && (dynamicProperty.getDisplayName() != null)) {
                            String displayName = dynamicProperty.getDisplayName().toString();
                            filterStr.append(displayName).append(' ');
                        } else {
                            filterStr.append(str).append(' ');
                        }
                    }
                }
                if (size == row) {
                    filterStr.append(rightBracket).append(' ');
                } else {
                    filterStr.append(rightBracket).append(logicDesc).append(' ');
                }

                // The row is rewritten in place with compare type 37, the bare field name and an
                // empty value list, so the caller's FilterCondition sees the changed row
                // afterwards.
                simpleFilterRow.setCompareType("37");
                simpleFilterRow.setFieldName(fieldName);
                simpleFilterRow.setValue(new ArrayList<>(0));
            } else {
                // 逐条构建过滤字符串
                filterRow.add(simpleFilterRow);
                fc.setFilterRow(filterRow);
                FilterBuilder fb = new FilterBuilder(mainType, fc, false);
                fb.setUserService(userService);
                fb.buildFilter(false);
                filterRow.clear();
                if (size == row) {
                    filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket)
                        .append(' ');
                } else {
                    filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket)
                        .append(logicDesc).append(' ');
                }
            }
            // Restoring the brackets keeps the caller's condition structurally as it came in,
            // apart from the formula rewrite.
            simpleFilterRow.setLeftBracket(leftBracket);
            simpleFilterRow.setRightBracket(rightBracket);
            row++;
        }
        return filterStr.toString();
    }

}
