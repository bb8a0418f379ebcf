package kd.mmc.pdm.formplugin.batchmftbom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.ECNNewUtil;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 批量生产BOM区间变更
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);
    private List<String> modifyField = new ArrayList<>();
    private Long changeOrg = -1L;
    private String changeTypeParam = "A";
    private boolean replacePlanFlag = false;
    private StringBuffer errorMsg = new StringBuffer();
    private StringBuffer errorEntry = new StringBuffer();
    private int successCount = 0;
    private int errorCount = 0;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("confirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                return;
            }
            // The plugin instance keeps these counters between runs, so they are cleared before
            // each confirmed change.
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
            Long[] bomIds = new Long[entryPKValues.length];
            for (int i = 0; i < entryPKValues.length; i++) {
                // The list primary keys must be Long values, otherwise this cast throws
                // ClassCastException.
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
            // String.valueOf turns a missing param into "null". Anything other than "B", including
            // a missing value, takes the direct-change path.
            String updateType = String.valueOf(param.get("updatetype"));
            if ("B".equals(updateType)) {
                // Every selected BOM that does not succeed counts as a failure, including ids that
                // load no longer finds. For example, 5 selected and 3 succeeding gives errorCount
                // 2.
                successCount = branchBillHandle(bomIds, entryEntity, param, errorMsg);
                errorCount = bomIds.length - successCount;
            } else {
                changeBom(this.getModel(), bomIds, entryEntity);
            }
            logger.info("变更结束；");
            StringBuilder info = new StringBuilder();
            info.append(ResManager.loadKDString("变更已完成,", "BatchMFTBomRangeEditPlugin_12",
                    "mmc-pdm-formplugin"));
            info.append(ResManager.loadKDString("成功", "BatchMFTBomRangeEditPlugin_13",
                    "mmc-pdm-formplugin")).append(successCount).append(ResManager.loadKDString(
                    "条;", "BatchMFTBomRangeEditPlugin_14", "mmc-pdm-formplugin"));
            info.append(ResManager.loadKDString("失败", "BatchMFTBomRangeEditPlugin_15",
                    "mmc-pdm-formplugin")).append(errorCount).append(ResManager.loadKDString(
                    "条;\r\n", "BatchMFTBomRangeEditPlugin_16", "mmc-pdm-formplugin"));
            // The summary goes in the message text and the per-BOM errors go in the detail text.
            this.getView()
                    .showConfirm(info.toString(), errorMsg.toString(), MessageBoxOptions.None, ConfirmTypes.Default,
                            null, null, null);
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
        DynamicObject[] bomInfos = BusinessDataServiceHelper.load("pdm_mftbom",
                "id,number,type.id,type.number,type.purpose,type.configtype", new QFilter[] {
                        new QFilter("id", "in", bomIds) });
        if (bomInfos == null || bomInfos.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未查到BOM信息。", "BatchMFTBomRangeEditPlugin_17", "mmc-pdm-formplugin"));
            return sucessTotal;
        }
        // BOMs are grouped by BOM type, because one ECN change is made per type. For example, BOMs
        // 1 and 2 of type 10 and BOM 3 of type 11 give {10:[1,2], 11:[3]}.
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
            // The ids are autoboxed longs, so the later toArray into Long[] cannot fail on element
            // type.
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
            Map<String, Object> branchParam = new HashMap<>(16);
            // Each type gets its own copy of the form params, so typePK and typeObj do not leak
            // into the form's custom params or into the next type.
            branchParam.putAll(param);
            branchParam.put("typePK", typePk);
            branchParam.put("typeObj", typeObj);
            success = BatchBomToECNBusiness.getInstance()
                    .doEcnmodify(getModel(), bomPks, entryEntity, branchParam, errorMsg);
            // The total is the sum of the success counts for all types.
            sucessTotal += success;
        }
        return sucessTotal;
    }

    /**
     * 区间BOM变更
     */
    private void changeBom(IDataModel dm, Long[] bomIds, DynamicObjectCollection changeEntrys) {
        // Null input returns quietly, leaving the counters as the caller set them.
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
        // Clears the counters again, because this method owns the tally on the direct-change path.
        errorMsg = new StringBuffer();
        errorCount = 0;
        successCount = 0;
        List<MFTBOMLogEntry> logEntryList = new ArrayList<>();
        // The try/finally ensures every lock taken in the loop is released, even if saving,
        // logging or cost syncing throws.
        try {
            StringBuilder syncCastbillNo = new StringBuilder();
            List<Object> syncCastBomId = new ArrayList<>(2);
            List<DynamicObject> syncCastBoms = new ArrayList<>(2);
            for (DynamicObject bomDO : bomDOC) {
                if (bomDO == null) {
                    continue;
                }
                String bomNumberStr = bomDO.getString("number");
                // An empty entry object is passed to the log record for this BOM.
                DynamicObject obj = new DynamicObject(
                        this.getModel().getEntryEntity("entry").getDynamicObjectType());
                StringBuilder errMsg = new StringBuilder();

                boolean require = false;
                if (bomDO != null) {
                    // The lock is taken before any check, and the BOM is added to lockBomList
                    // right after, so the finally block frees it even when a later check rejects
                    // the BOM. A BOM whose lock fails never enters lockBomList and is not released
                    // here.
                    require = MutexHelper.require("pdm_mftbom", bomDO.getPkValue(), "modify", true, errMsg);
                }
                if (!require) {
                    // A line break is added only when an earlier message exists, so the text does
                    // not start with a blank line.
                    if (!StringUtils.isEmpty(errorMsg)) {
                        errorMsg.append("\n");
                    }
                    errorMsg.append(bomNumberStr).append("：").append(errMsg);
                    errorCount++;
                    logEntryList.add(writeLogEntry(bomDO, null, new StringBuilder(errMsg)));
                    continue;
                }
                logger.info(String.format("BOM（%s）开始执行变更。", bomNumberStr));
                lockBomList.add(bomDO);

                // 校验BOM是否为订单BOM
                boolean bomSourceFlag = checkBomSource(bomDO);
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
                // Row errors are collected per BOM, so one BOM's messages do not carry over to the
                // next.
                errorEntry = new StringBuffer();
                // Collects entry rows chosen for replacement across all change rows of this BOM.
                // They are deleted together after the loop, so earlier deletions do not shift rows
                // still being matched.
                Set<Integer> bomReplaceRowSet = new HashSet<>(1);
                // Every change row is applied in order to the same loaded BOM. One failing row
                // marks the whole BOM as failed, but the loop goes on so that all row errors are
                // gathered. A failed BOM never reaches handleBom, so its in-memory edits are never
                // saved.
                for (DynamicObject changeEntry : changeEntrys) {
                    StringBuilder logEntryErrorMsg = new StringBuilder();
                    String changeType = changeEntry.getString("changetype");
                    // 校验组件物料的生产信息
                    boolean isCheckMatMftInfo = BatchBomEditBusiness
                            .checkBomMatMftInfo(bomTypeDO, changeEntry, changeType, logEntryErrorMsg, changeType);
                    // A true result here means the component check failed. That row is skipped and
                    // the BOM is marked as failed.
                    if (isCheckMatMftInfo) {
                        //组装错误原因
                        errorEntry.append(bomNumberStr).append("：").append(logEntryErrorMsg).append("\n");
                        isAddEntry = false;
                        continue;
                    }
                    // changetype must not be null, since a switch on a null String throws
                    // NullPointerException.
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
                        // Unknown change types are ignored, so they do not stop the BOM from
                        // counting as a success.
                        default:
                            break;
                    }
                    //组装错误原因
                    if (!StringUtils.isEmpty(logEntryErrorMsg)) {
                        errorEntry.append(bomNumberStr).append("：").append(logEntryErrorMsg).append("\n");
                    }
                }
                // Replacement rows are removed only when replacePlanFlag is false. The set is
                // unordered, so delReplace gets the rows in no particular order.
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
                // On success the BOM is queued for saving. It is also queued for cost BOM sync
                // when its status is C.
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
                    // A failed BOM with no collected message is still counted as a failure, but it
                    // gets no log row and no detail text.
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
                // All successful BOMs are saved in one call, so one save covers the whole batch.
                SaveServiceHelper.save(handleBom.toArray(new DynamicObject[handleBom.size()]));
                logger.info(String.format("批量更新BOM成功。BOM信息：%s", handleBom.toArray()));
                // The change log is written whether or not any BOM was saved, so rejected BOMs are
                // still recorded.
                writeChangeBomLog(changeEntrys, logEntryList, new Date(), changeOrg);
                logger.info("本次变更结束。");
                // Cost BOMs are synced only after the save, and only for BOMs whose status is C.
                if (!syncCastBomId.isEmpty()) {
                    ECNNewUtil.syncCostBom(syncCastBomId, syncCastbillNo.toString(), syncCastBoms);
                }
            } else {
                writeChangeBomLog(changeEntrys, logEntryList, new Date(), changeOrg);
                logger.info("本次变更结束。");
            }
        } finally {
            // Only BOMs whose lock succeeded are released. Releasing is keyed by the primary key
            // as a string.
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
        // A BOM counts as an order BOM only when datasource is "2". A null BOM returns false.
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
        // Null input fails without adding any message to logEntryErrorMsg.
        if (bomInfo == null || invalidEntry == null) {
            return false;
        }
        // 获取BOM类型
        DynamicObject type = bomInfo.getDynamicObject("type");
        // A BOM without a type uses an empty purpose when matching components.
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
        if (existEntry) {
            logEntryErrorMsg.append(
                    String.format(ResManager.loadKDString("失效失败，失效组件%s在BOM中不存在。", "BatchMFTBomRangeEditPlugin_20",
                                    "mmc-pdm-formplugin"), modifyMaterilNumber));
            return false;
        }
        // 校验BOM对应配置是否存在
        boolean confCode = BatchBomEditBusiness.checkBomEntryConfCode(invalidEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(
                    String.format(ResManager.loadKDString("失效失败，失效组件%s对应配置在BOM中不存在。",
                            "BatchMFTBomRangeEditPlugin_21", "mmc-pdm-formplugin"), modifyMaterilNumber));
            return false;
        }
        // 校验失效后的分录日期及分录信息
        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
        boolean isVersion = bomTypeDO.getBoolean("isversion");
        // Every matched row must pass the date check and the entry check after invalidation. The
        // first failing row stops the method and fixes the message.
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

}
