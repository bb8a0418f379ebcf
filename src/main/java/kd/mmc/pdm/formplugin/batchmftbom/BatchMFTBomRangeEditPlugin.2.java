package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Form plugin for changing a batch of manufacturing BOMs. It narrows F7 lookups on the change
 * form, opens a BOM from a hyperlink in the list, and checks the component rows before asking the
 * user to confirm the change.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,HyperLinkClickListener {

    /**
     * BOM ids passed to queryMFTBOMEntryMaterialPK to narrow the material lookup for component
     * rows.
     */
    private List<Long> bomList = new ArrayList<>();
    /**
     * 行数据校验成功数量
     */
    private int successCount;
    /**
     * 行数据校验错误数量
     */
    private int errorCount;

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
        int rowIndex = event.getRow();

        // Each case adds its own filters. The lookup's show parameter is replaced only when at
        // least one filter was added.
        switch (keyName) {
            case "entryversion":
            case "new_entryversion": {
                DynamicObject entryMFTInfoDO;
                // The new_ version field reads its material from new_entrymaterial, and the plain
                // one from entrymaterialid in the same row.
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
                // Versions are filtered by the material's master id. When the material has no
                // master, its own primary key is used.
                String entryMaterialIDStr = entryMaterialDO == null ? entryMFTInfoDO.getPkValue().toString() : entryMaterialDO.getPkValue().toString();
                // An empty id becomes 0 instead of failing in parseLong.
                Long entryMaterialID = MMCUtils.isEmptyString(entryMaterialIDStr) ? 0L : Long.parseLong(entryMaterialIDStr);
                qFilterList.add(new QFilter("material", "=", entryMaterialID));
                break;
            }
            case "entrymaterial":
            case "new_entrymaterial":{
                QFilter materialQFilter = createMatOrFilterF7QFilter(keyName,rowIndex);
                if (materialQFilter != null){
                    qFilterList.add(materialQFilter);
                }
                break;
            }
            case "entrylocation_ctrl":
            case "entryoutlocation_ctrl":{
                String wareHouseKey = "entrywarehouse_ctrl";
                // The outbound location follows the outbound warehouse header field, and the
                // inbound location follows the inbound one. Both are header fields, so the row
                // index is not used.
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
                // With no warehouse picked, the list is limited to rows whose id is null, so no
                // location can be chosen.
                if (entryWarehousePK > 0){
                    // 从仓库的货位分录中取货位id作为过滤范围
                    StringBuilder sb = new StringBuilder();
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
                        // A warehouse with no location entries gets the same null-id filter. An
                        // empty "in" list is never built.
                        if (MMCUtils.isEmptyList(locationPKList)){
                            qFilterList.add(new QFilter("id", "is null", null));
                        }else {
                            qFilterList.add(new QFilter("id", "in", locationPKList));
                        }
                        // This break only runs when the warehouse loaded. If loadSingle finds
                        // nothing, the outer break runs with no filter added.
                        break;
                    }
                }else {
                    qFilterList.add(new QFilter("id", "is null", null));
                }
                break;
            }
            case "entrywarehouse_ctrl":
            case "entryoutwarehouse_ctrl":{
                String supplyorgCtrl = "entrysupplyorg_ctrl";
                if (StringUtils.equalsIgnoreCase(keyName, "entryoutwarehouse_ctrl")){
                    supplyorgCtrl = "entryoutorg_ctrl";
                }
                DynamicObject orgUnit = MMCUtils.getDataModelDynamicObjectData(this.getModel(), supplyorgCtrl);
                Long orgID = MMCUtils.getDynamicObjectPK(orgUnit);
                // A missing or non-positive org id filters on org 0.
                QFilter orgFilter = new QFilter("org.id", "=", orgID > 0 ? orgID : 0);
                // Only warehouse setup rows with initstatus "B", startstatus "B" and enable "1"
                // supply warehouse ids.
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
            case "chararuleno": {
                // entryseq_rulctl holds a 1-based sequence, so seq 3 means entry row index 2. The
                // value must be set, because unboxing null throws.
                int seq = (Integer) this.getModel().getValue("entryseq_rulctl");
                DynamicObject entryDOC = this.getModel().getEntryRowEntity("entry", seq - 1);
                if (entryDOC != null) {
                    DynamicObjectCollection ruleCollection = entryDOC.getDynamicObjectCollection("subentryentity");
                    List<Long> ids = new ArrayList<>();
                    for (DynamicObject ruleDynamicObject : ruleCollection) {
                        ids.add(ruleDynamicObject.getLong("chararuleno.id"));
                    }
                    // Rules already listed in the row's subentryentity are excluded, so the same
                    // rule cannot be picked twice.
                    QFilter qFilter = new QFilter("id", "not in", ids);
                    qFilterList.add(qFilter);
                }
                break;
            }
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

        if (!MMCUtils.isEmptyList(qFilterList)) {
            lfp.getQFilters().addAll(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }

    /**
     * Returns null, which means no extra filter, in these cases: a negative row, an empty key,
     * new_entrymaterial, or a changetype that is null, "A" or "F". Otherwise the lookup is limited
     * to the primary keys returned for bomList. An empty result also returns null, so it leaves
     * the lookup open rather than empty.
     */
    private QFilter createMatOrFilterF7QFilter(String keyName,int rowIndex) {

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

        BillList billList = (BillList) event.getSource();
        Object focusRowPkId = billList.getFocusRowPkId();
        Long clickBomID = 0L;
        // A focus key that is not a Long leaves the id at 0. That passes the check in linkBom, and
        // the existence query then decides.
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
        // Only negative ids are rejected here. A 0 id goes on to the existence check.
        if(rowIndex < 0 || clickBomID < 0) {
            return;
        }

        QFilter qFilterNo = new QFilter("id", "=", clickBomID);
        // Existence is checked first so that queryOne does not return null for bomDO.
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
                // The page id is fixed per BOM. For example, BOM 123 gets "pdm_mftbom123".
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
        if ("btn_change".equals(keySource)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectRows = billList.getSelectedRows().getBillListSelectedRowCollection();
            Object[] entryPKValues = selectRows.getPrimaryKeyValues();
            // At least one BOM must be selected in billlistap before any validation runs.
            if (entryPKValues == null || entryPKValues.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要变更的BOM。", "BatchMFTBomRangeEditPlugin_0", "mmc-pdm-formplugin", new Object[0]));
                return;
            }
            // 字符串拼接 最终结果
            StringBuilder logEntryErrorMsg = new StringBuilder();
            StringBuilder infoStr = new StringBuilder();
            boolean checkChagneEntry = checkChangeEntry(logEntryErrorMsg, infoStr);
            if (!checkChagneEntry) {
                // Each failed check ends its sentence with a newline. When more than one line
                // results, the full log goes into a confirm box titled with infoStr. A single line
                // becomes a tip. Trailing empty strings are dropped by split, so "x。\n" counts as
                // one line.
                String[] split = logEntryErrorMsg.toString().split("\n");
                if (split != null && split.length > 1) {
                    getView().showConfirm(infoStr.toString(), logEntryErrorMsg.toString(),  MessageBoxOptions.None, ConfirmTypes.Default,null,null,null);
                } else {
                    getView().showTipNotification(logEntryErrorMsg.toString());
                }
                return;
            }
            // The callback id "confirm" identifies the user's answer to this prompt.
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
        if (changeEntrys == null || changeEntrys.isEmpty()) {
            logEntryErrorMsg.append(ResManager.loadKDString("请填写组件信息。", "BatchMFTBomRangeEditPlugin_2", "mmc-pdm-formplugin", new Object[0]));
            return false;
        }
        // 校验组件的必填信息
        int successCount = 0;
        int errorCount = 0;
        // A new builder here is visible only inside this method, not to the caller.
        if (infoStr == null) {
            infoStr = new StringBuilder();
        }
        boolean isAddEntry = true;
        Map<String, List<Integer>> resetMap = new HashMap<>(4);
        int row = 0;
        // Set to the "被替换的" text once a duplicate is found on a "C" row. It is then used in every
        // duplicate message below.
        String resetText = "";
        for (DynamicObject changeEntry : changeEntrys) {
            // 组件行数据校验，此行数据校验是否通过
            boolean successFlag = true;
            // 校验是否填写物料
            String materialStr = CheckBOMUtils.checkEntryMaterial(changeEntry, row + 1);
            // A row without a material skips all further checks. The row counter must be advanced
            // here, because continue bypasses the increment near the end of the loop.
            if (!StringUtils.isBlank(materialStr)) {
                // Adding a newline after each "。" puts one message per line, which drives the line
                // count in click.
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
                // The key joins the three ids with no separator. For example, material 12, version
                // 3 and aux property 45 give "12345".
                entryEntryStr.append(materialId).append(versionId).append(auxPropId);
                // On a repeated key, the row number is added to the first row's list. The row is
                // counted as an error and its remaining checks are skipped.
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
                // Missing-field messages for one row are joined with "，" and closed with "。\n"
                // below.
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
            // Every path through the loop advances row exactly once, so row + 1 is always the
            // 1-based row number.
            row++;
            if (successFlag) {
                successCount++;
                continue;
            }
            errorCount++;
        }

        // Only keys seen in more than one row are reported. For example, rows [2, 5] are listed as
        // "2、5", followed by the duplicate text.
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
        // The header text is appended whether or not validation failed. The caller reads it only
        // on failure.
        infoStr.append(ResManager.loadKDString("组件校验失败", "BatchMFTBomRangeEditPlugin_11", "mmc-pdm-formplugin", new Object[0]));
        // Returns false if any row failed a check. Failures are not counted here, only collected
        // in logEntryErrorMsg.
        return isAddEntry;
    }


}
