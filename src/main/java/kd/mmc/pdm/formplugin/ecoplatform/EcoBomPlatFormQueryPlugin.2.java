package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * BOM变更平台查询
 */
public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Opens the pdm_eco_log list in a new main tab, filtered to the clicked row's ecoid and
     * ecoentryid together. If the row cannot be read, nothing opens.
     */
    private void toPdmEcoLogView(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryRowEntity("entryentitys", rowIndex);
        if (dynamicObject == null) {
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("pdm_eco_log");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilter = new ListFilterParameter();

        Long ecobomid = dynamicObject.getLong("ecoid");
        Long ecobomentryid = dynamicObject.getLong("ecoentryid");

        QFilter qFilter = new QFilter("bomecoid", "=", ecobomid);
        qFilter.and(new QFilter("entryentity.ecobomentryid", "=", ecobomentryid));

        listFilter.setFilter(qFilter);
        listShowParameter.setListFilterParameter(listFilter);

        this.getView().showForm(listShowParameter);
    }

    /**
     * 设置BOM变更控制在变更组织范围内
     */
    private void setPdmBomEcoFilter(BeforeClickEvent evt, String fieldKey, boolean isMultiSelect) {
        DynamicObjectCollection orgValues = (DynamicObjectCollection) this.getModel().getValue("org_filter");

        // Cancels the click when no change organization is chosen. Without this, the list below
        // would open with no org restriction.
        if (orgValues == null || orgValues.isEmpty()) {
            evt.setCancel(true);
            String description = ResManager.loadKDString("请先录入变更组织。", "PdmBomEcoRptPlugin_0", "mmc-pdm-formplugin");
            this.getView().showTipNotification(description);
            return;
        }

        ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper.createShowListForm("pdm_bom_eco", isMultiSelect);

        // Uses fieldKey as the callback action id so closedCallBack can tell which field opened
        // the list.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));

        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();

        // Limits the list to the chosen orgs. The ids are gathered into a set, so an org picked
        // twice adds only one id.
        filters.add(new QFilter("org", "in", orgValues.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toSet())));

        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        evt.getReturnData();
        // Only the pdm_effectorderprogress return is handled here. A non-empty "opexception" in
        // the page cache wins: its text is shown and the effect order form is not opened.
        if ("pdm_effectorderprogress".equalsIgnoreCase(actionId)) {
            String opexception = (String) this.getView().getPageCache().get("opexception");
            if (!StringUtils.isEmpty(opexception)) {
                this.getView().showTipNotification(opexception);
            } else {
                List<Map<String, Object>> gridList = getCacheGridList();
                // With no cached grid rows, a tip is shown and the effect order form is not
                // opened.
                if (PlatformUtils.isNullList(gridList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有找到存在差异的组件数据.", "EcoBomPlatFormQueryPlugin_41", "mmc-pdm-formplugin"));
                    return;
                }

                // The grid list goes on as a JSON string, and the cached entry ids as the raw
                // cached string.
                Map<String, Object> map = new HashMap<String, Object>(16);
                map.put("gridLists", JSONArray.toJSONString(gridList));
                map.put("entrys", getCacheEntrys());
                showEffectOrderFrom(map);
            }
        }
    }

    /**
     * An empty or missing cache value yields an empty list, never null.
     */
    private List<Map<String, Object>> getCacheGridList() {
        String jsonString = getPageCache().get("pc_gridlistjsonstring");
        if (StringUtils.isEmpty(jsonString)) {
            return new ArrayList<>(16);
        }
        return JSONArray.parseArray(jsonString);
    }

    private String getCacheEntrys() {
        return getPageCache().get("pc_ecoBomEntryIdSet");
    }

    private void setCacheEntrys(String entrys) {
        getPageCache().put("pc_ecoBomEntryIdSet", entrys);
    }

    /**
     * An empty list is stored as "", which getCacheGridList reads back as an empty list.
     */
    private void setCacheGridList(List<Map<String, Object>> gridList) {
        if (PlatformUtils.isNullList(gridList)) {
            getPageCache().put("pc_gridlistjsonstring", "");
            return;
        }
        String jsonString = JSONArray.toJSONString(gridList);
        getPageCache().put("pc_gridlistjsonstring", jsonString);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initOrg();
        // Hides the group number columns when group numbers are disabled.
        if(this.isDisableGroupNo()){
            this.getView().setVisible(false,"entrygroupno","groupkey");
        }
    }

    /**
     * True when no change organization is chosen; null and empty are treated alike.
     */
    public boolean verifyOrgisNull() {
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org_filter");
        return org == null || org.isEmpty();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // Runs the first search on open only when an org is already filled in, for example by
        // initOrg.
        if (!verifyOrgisNull()) {
            ReportFilter rptFilter = (ReportFilter) this.getControl("reportfilterap");
            rptFilter.search();
        }
    }

    public void querydata() {

        PlatFormQueryDataHelper.fillDatas(this.getView(), (AbstractFormDataModel) getModel());
    }

    /**
     * 取多选基础资料集合中第一个的id，没有时返回0
     */
    private static Long getFirstId(DynamicObjectCollection coll) {
        if (coll != null && coll.size() > 0) {
            return ((DynamicObject) coll.get(0)).getLong("fbasedataid.id");
        }
        return 0L;
    }

    public void initOrg() {

        // With no default org, org_filter keeps whatever value it already has.
        DynamicObjectCollection coll = PlatFormQueryDataHelper.getCurrentDefaultOrg();
        if (coll == null || coll.isEmpty()) {
            return;
        }
        this.getModel().setValue("org_filter", coll);
    }

    /**
     * Sets both ends of the creation-time range to the same current instant.
     */
    public void initCreateRange() {
        DateRangeEdit createRangeEdit = (DateRangeEdit) this.getView().getControl("createtime_filter");
        String key_createdatestart = createRangeEdit.getStartDateFieldKey();
        String key_createdateend = createRangeEdit.getEndDateFieldKey();
        Date createdateend = new Date();
        this.getModel().setValue(key_createdatestart, createdateend);
        this.getModel().setValue(key_createdateend, createdateend);
    }


    @Override
    public void beforeQuery(ReportQueryParam param) {
        // The grid is filled here through the helper, before the report query runs.
        querydata();
    }

    /**
     * Status codes: A is draft, B is submitted, C is audited. A passed object is compared ignoring
     * case; a grid row value must match exactly.
     */
    private boolean isSubmitStatus(DynamicObject dy, int rowIndex) {
        if (dy != null) {
            return "B".equalsIgnoreCase(dy.getString("billstatus"));
        }
        String billStatus = getStringValue("billstatus", rowIndex);
        return "B".equals(billStatus);
    }

    private boolean isAddStatus(DynamicObject dy, int rowIndex) {
        if (dy != null) {
            // This branch reads "billStatus", while the grid branch reads "billstatus".
            return "A".equalsIgnoreCase(dy.getString("billStatus"));
        }
        String billStatus = getStringValue("billstatus", rowIndex);
        return "A".equals(billStatus);
    }

    private boolean isAuditStatus(DynamicObject dy, int rowIndex) {
        if (dy != null) {
            return "C".equalsIgnoreCase(dy.getString("billstatus"));
        }
        String billStatus = getStringValue("billstatus", rowIndex);
        return "C".equals(billStatus);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Each eco operation is routed to doBeforeVerfiy with a short action name. updateorder has
        // its own check, and any other key passes through unchecked.
        if ("saveeco".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("save", args);
        } else if ("submiteco".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("submit", args);
        } else if ("unsubmiteco".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("unsubmit", args);
        } else if ("deleteeco".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("delete", args);
        } else if ("auditeco".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("audit", args);
        } else if ("updatebomdata".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("updatebom", args);
        } else if ("handestimateend".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("handestimateend", args);
        } else if ("updateorder".equalsIgnoreCase(operateKey)) {
            doBeforeUpdateOrderData(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        if ("saveeco".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("save", args);
        } else if ("submiteco".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("submit", args);
        } else if ("unsubmiteco".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("unsubmit", args);
        } else if ("deleteeco".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("delete", args);
        } else if ("auditeco".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("audit", args);
        } else if ("updatebomdata".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("updatebom", args);
        } else if ("handestimateend".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("handestimateend", args);
        } else if ("updateorder".equalsIgnoreCase(operateKey)) {
            // The order update follow-up runs only when the operation succeeded. The other
            // operations are handed on whatever the result.
            if (args.getOperationResult().isSuccess()) {
                doAfterUpdateOrderData(operateKey);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String btnKey = source.getKey();
        IDataModel model = this.getModel();
        switch (btnKey) {
            case "head":
                PlatFormQueryDataHelper.atFirst(model);
                break;
            case "front":
                PlatFormQueryDataHelper.toFront(model);
                break;
            case "back":
                // Paging forward needs the total count cached under "count_cache". When that value
                // is absent, the click does nothing. A non-numeric value throws
                // NumberFormatException.
                if (this.getPageCache().get("count_cache") != null) {
                    PlatFormQueryDataHelper.toBack(model, Integer.parseInt(this.getPageCache().get("count_cache")));
                }
                break;
            case "atlast":
                if (this.getPageCache().get("count_cache") != null) {
                    PlatFormQueryDataHelper.toLast(model, Integer.parseInt(this.getPageCache().get("count_cache")));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ids equal to 0 are skipped and repeated ids collapse. For example, rows {2,5,7} with ids 10,
     * 0 and 10 give {10}.
     */
    private Set<Long> getIdSet(int[] selectRows, String fieldNumber) {
        Set<Long> idSet = new HashSet<>(selectRows.length);
        for (int row = 0; row < selectRows.length; row++) {
            int rowIndex = selectRows[row];
            Long id = getLongValue(fieldNumber, rowIndex);
            if (!id.equals(0L)) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    /**
     * Rows whose base data field is empty are skipped.
     */
    private Set<Long> getDynacmicObjectIdSet(int[] selectRows, String fieldNumber) {
        Set<Long> idSet = new HashSet<>(selectRows.length);
        for (int row = 0; row < selectRows.length; row++) {
            int rowIndex = selectRows[row];
            DynamicObject dy = getDynamicObjectValue(fieldNumber, rowIndex);
            if (dy != null) {
                idSet.add(dy.getLong("id"));
            }
        }
        return idSet;
    }

    /**
     * Rows are reported 1-based, so row index 0 shows as row 1. An error entry takes precedence
     * over success. A row found in neither collection adds no line. Rows that share one ecoid each
     * get the same message.
     */
    private void showInfo(int[] selectRows, Map<Long, String> errorMap, List<Long> successIds, StringBuilder message) {
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long id = getLongValue("ecoid", rowIndex);
            if (errorMap.containsKey(id)) {
                String messageStr = errorMap.get(id);
                message.append(String.format(ResManager.loadKDString("第%s行", "EcoBomPlatFormQueryPlugin_07", "mmc-pdm-formplugin"), realSeq));
                message.append(messageStr).append('\n');
            } else if (successIds.contains(id)) {
                message.append(ResManager.loadKDString("第", "EcoBomPlatFormQueryPlugin_08", "mmc-pdm-formplugin")).append(realSeq).append(ResManager.loadKDString("行数据处理成功。", "EcoBomPlatFormQueryPlugin_09", "mmc-pdm-formplugin")).append('\n');

            }
        }
    }

    /**
     * With no selection, a tip is shown and an empty set is returned. The set is also empty, with
     * no tip, when every selected ecoid is 0, so callers must treat an empty set as "stop".
     */
    private Set<Long> getSelectBillIdSet() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中一条变更单数据。", "EcoBomPlatFormQueryPlugin_05", "mmc-pdm-formplugin"));
            return Collections.emptySet();
        }
        int[] selectRows = entryGrid.getSelectRows();
        return getIdSet(selectRows, "ecoid");
    }

    /**
     * Submit accepts only draft (A) rows. Required fields are checked first, and validation runs
     * only when they pass. Every selected row is checked, so one tip lists all failures, and any
     * failure rejects the whole selection.
     */
    private boolean verifySubmitData(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();

        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;

            if (!isAddStatus(null, rowIndex)) {

                String ecnBillNo = getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]不是暂存状态.", "EcoBomPlatFormQueryPlugin_12", "mmc-pdm-formplugin"), realSeq, ecnBillNo));
            } else {
                String mustInput = checkMustInput(rowIndex);
                if (mustInput.length() > 0) {
                    message.append(mustInput);
                } else {
                    String dataValide = checkDataValidate(rowIndex);
                    if (dataValide.length() > 0) {
                        message.append(dataValide);
                    }
                }
            }
        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Audit accepts only submitted (B) rows, with the same required-field-then-validation order as
     * submit.
     */
    private boolean verifyAuditData(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();

        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;

            if (!isSubmitStatus(null, rowIndex)) {

                String ecnBillNo = getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]不是提交状态.", "EcoBomPlatFormQueryPlugin_12", "mmc-pdm-formplugin"), realSeq, ecnBillNo));
            } else {
                String mustInput = checkMustInput(rowIndex);
                if (mustInput.length() > 0) {
                    message.append(mustInput);
                } else {
                    String dataValide = checkDataValidate(rowIndex);
                    if (dataValide.length() > 0) {
                        message.append(dataValide);
                    }
                }
            }
        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Unsubmit checks status only: every row must be submitted (B). No field checks are made.
     */
    private boolean verifyUnSubmitData(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();

        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;


            if (!isSubmitStatus(null, rowIndex)) {
                String ecnBillNo = getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]不是提交状态.", "EcoBomPlatFormQueryPlugin_11", "mmc-pdm-formplugin"), realSeq, ecnBillNo));
            }
        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Delete checks status only: every row must be a draft (A).
     */
    private boolean verifyDeleteData(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();

        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            if (!isAddStatus(null, rowIndex)) {
                String ecnBillNo = getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]不是暂存状态.", "EcoBomPlatFormQueryPlugin_12", "mmc-pdm-formplugin"), realSeq, ecnBillNo));
            }


        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when both required fields are present. Messages are joined with no
     * separator, and the row number is rowIndex + 1.
     */
    private String checkMustInput(int rowIndex) {
        StringBuilder message = new StringBuilder();

        if (getValue("acttime", rowIndex) == null) {
            message.append(String.format(ResManager.loadKDString("第[%s]行单据的[实施时间]必录.", "EcoBomPlatFormQueryPlugin_13", "mmc-pdm-formplugin"), rowIndex + 1));
        }
        if (getValue("useqty", rowIndex) == null) {
            message.append(String.format(ResManager.loadKDString("第[%s]行单据的[消耗数量]必录.", "EcoBomPlatFormQueryPlugin_14", "mmc-pdm-formplugin"), rowIndex + 1));
        }

        return message.toString();
    }
}
