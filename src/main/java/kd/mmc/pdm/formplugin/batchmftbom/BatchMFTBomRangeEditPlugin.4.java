package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin
        implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);
    private Long changeOrg = -1L;
    /**
     * Field names chosen for the range edit. checkQtyAndSetup uses them to pick its rule, so an
     * empty list skips that check.
     */
    private List<String> modifyField = new ArrayList<>();
    /**
     * Applies one replace row to one BOM. Checks run in order, and the first failure appends its
     * message to logEntryErrorMsg and returns false. The BOM entries are changed only after every
     * check passes, and true is returned only if the changed rows then also pass the entry check.
     */
    private boolean handleReplaceEntry(DynamicObject bomInfo, DynamicObject replaceEntry,
            StringBuilder logEntryErrorMsg, Set<Integer> bomReplaceRowSet) {
        if (bomInfo == null || replaceEntry == null) {
            return false;
        }

        int row = replaceEntry.getInt("seq");

        DynamicObject type = bomInfo.getDynamicObject("type");
        // A missing BOM type gives an empty purpose rather than failing, and purpose then picks
        // the material checks and message wording.
        String purpose = type == null ? "" : type.getString("purpose");

        // 修改前组件
        DynamicObject modifyMateril = getMaterialToEntry(replaceEntry);
        if (modifyMateril == null) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，第%s行被替换组件不能为空。", "BatchMFTBomRangeEditPlugin_24", "mmc-pdm-formplugin"), row));
            return false;
        }
        // Messages about the row before replacement show this number. Messages about the new
        // component use replaceMaterilNumber, which is read through masterid.
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMateril, "number");

        // 替换后组件
        DynamicObject replaceMaterilInfo = getNewMaterialToEntry(replaceEntry);
        if (replaceMaterilInfo == null) {
            logEntryErrorMsg.append(String.format(
                    ResManager.loadKDString("替换失败，第%s行替换组件不能为空。", "BatchMFTBomRangeEditPlugin_25", "mmc-pdm-formplugin"), row));
            return false;
        }

        DynamicObject replaceMateril = MMCUtils.getDynamicObjectDynamicObjectData(replaceMaterilInfo, "masterid");
        String replaceMaterilNumber = MMCUtils.getDynamicObjectStringData(replaceMateril, "number");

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

        // The co-product comparison only runs for BOMs flagged iscoproduct. Otherwise
        // checkCoProduct stays false.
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
        // Records which matched rows carry a replace plan in bomReplaceRowSet, which is shared
        // across calls.
        boolean checkReplacePlan = checkReplacePlan(replaceEntry, modifyBomEntryDOC, replaceErrorMsg, bomReplaceRowSet);
        if (checkReplacePlan && !StringUtils.isEmpty(replaceErrorMsg)) {
            logEntryErrorMsg.append(
                    ResManager.loadKDString("替换失败，第%s行", "BatchMFTBomRangeEditPlugin_31", "mmc-pdm-formplugin")).append(row)
                    .append(replaceErrorMsg);
            return false;

        }

        // 检查数量和设备行一致性
        StringBuilder qtyAndSetupErrorMsg = new StringBuilder();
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
            // Builds the message only. The caller still has to return false.
            getCheckMatIsAuditMsg(logEntryErrorMsg, replaceEntry, changeOrg, purpose, "C");
            return false;
        }

        String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose, replaceEntry);
        if (StringUtils.isNotEmpty(checkEntryLegal)) {
            // 第%1$s行组件编码
            logEntryErrorMsg
                    .append(String.format(
                            ResManager.loadKDString("第%1$s行组件编码", "BatchMFTBomRangeEditPlugin_69", "mmc-pdm-formplugin"), row))
                    .append(checkEntryLegal);
            return false;
        }

        // Runs only after all checks above have passed, so a rejected row leaves the BOM entries
        // as they were.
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

        // Reads the material from new_entrymaterialid when the row uses the new field, so the
        // message shows the same material that was checked.
        boolean useNewField = CheckBOMUtils.checkUseNewField(entry);
        String materialField = "entrymaterialid";
        if (useNewField) {
            materialField = "new_entrymaterialid";
        }

        DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, materialField);
        String matNumber = MMCUtils.getDynamicObjectStringData(entryMaterialDO, "number");
        // Looks up the change org only to name it in the message.
        QFilter orgQFilter = new QFilter("id", "in", changeOrg);

        DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter[] {orgQFilter});
        String org = MMCUtils.getDynamicObjectStringData(queryOne, "name");

        String opTypeMsg = BatchBomEditBusiness.getOpTypeMsg(opType);

        String matStr = ResManager.loadKDString("物料生产信息", "BatchMFTBomRangeEditPlugin_67", "mmc-pdm-formplugin");
        // For purpose "B" the message names the material itself. Other purposes name the
        // material's production info.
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
            if (replacePlanDO != null) {
                int row = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
                // seq counts from 1, so the set stores 0-based row indexes. For example, seq 3 is
                // stored as 2.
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
            return false;
        }
        if (qtyAndSetupErrorMsg == null) {
            qtyAndSetupErrorMsg = new StringBuilder();
        }

        /**
         * fieldList 待修改的字段名，可能包含组件用量分子/分母（entryqtynumerator、entryqtydenominator）
         * 和设备需求分录（setupentry）；只校验仅修改用量、或仅修改设备需求分录两种情况
         */

        if (fieldList.contains("entryqtynumerator") && fieldList.contains("entryqtydenominator")
                && !fieldList.contains("setupentry")) {

            // New quantity from the replace row, compared with each matched row's existing setup
            // lines.
            BigDecimal count = new BigDecimal(0);
            BigDecimal qtyNumberator =
                    MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtynumerator", new BigDecimal(0));
            BigDecimal qtyDenominator =
                    MMCUtils.getDynamicObjectBigDecimalData(replaceEntry, "entryqtydenominator", new BigDecimal(0));
            DynamicObject qtyUnit = MMCUtils.getDynamicObjectDynamicObjectData(replaceEntry, "entryunit");
            BigDecimal zero = new BigDecimal("0");
            // A numerator or denominator that is zero or negative skips the check, so no division
            // by zero happens.
            if (zero.compareTo(qtyDenominator) < 0 && zero.compareTo(qtyNumberator) < 0) {
                count = divideUnit(qtyNumberator, qtyDenominator, qtyUnit);
                for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
                    BigDecimal setupCount = new BigDecimal(0);
                    // 设备需求分录行
                    DynamicObjectCollection setupDOC = modifyBomEntryDO.getDynamicObjectCollection("setupentry");
                    // Matched rows with no setup lines cannot exceed the quantity and are skipped.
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
                // Rows whose quantity is zero or negative are not checked.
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
        String precisionaccount = "1";
        if (qtyUnit == null) {
            // With no unit the quantity is 0, so any positive setup total is reported as too
            // large.
            return new BigDecimal(0);
        }
        precisionaccount = MMCUtils.getDynamicObjectStringData(qtyUnit, "precisionaccount");
        Integer precision = 10;
        if (qtyUnit != null) {
            precision = MMCUtils.getDynamicObjectIntegerData(qtyUnit, "precision");
        }
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if (precisionaccount.equalsIgnoreCase("2")) {
            roundingMode = RoundingMode.FLOOR;// 保留且截取
        } else if (precisionaccount.equalsIgnoreCase("3")) {
            roundingMode = RoundingMode.CEILING;// 保留且进位
        }
        // Precision is the unit's scale for the result, so the quotient is rounded there rather
        // than kept exact.
        BigDecimal entryQty = dividend.divide(divisor, precision, roundingMode);
        return entryQty;
    }


}
