package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;

/**
 * Checks on manufacturing BOM component rows (pdm_mftbom.entry) and on the change rows of the batch
 * BOM change form, which carry the same field names. Methods returning a String give "" when the
 * row passes; messages end with "。" so the form can put one message on each line.
 */
public class CheckBOMUtils {

    private static final String PROJECT = "mmc-pdm-business";

    private CheckBOMUtils() {
    }

    /** The change row names a component (or, for an option-class row, a feature type); a replace row also names the new one. */
    public static String checkEntryMaterial(DynamicObject entry, int rowNo) {
        if (entry == null) {
            return "";
        }
        StringBuilder msg = new StringBuilder();
        if (isOptionRow(entry)) {
            if (entry.getDynamicObject("featuretype") == null) {
                msg.append(String.format(ResManager.loadKDString("组件分录第%s行“选项类”不能为空。", "CheckBOMUtils_0", PROJECT), rowNo));
            }
            return msg.toString();
        }
        if (material(entry, false) == null) {
            msg.append(String.format(ResManager.loadKDString("组件分录第%s行“组件编码”不能为空。", "CheckBOMUtils_1", PROJECT), rowNo));
        }
        if ("C".equals(entry.getString("changetype")) && material(entry, true) == null) {
            msg.append(String.format(ResManager.loadKDString("组件分录第%s行“新组件编码”不能为空。", "CheckBOMUtils_2", PROJECT), rowNo));
        }
        return msg.toString();
    }

    /** A component whose material uses auxiliary properties must name one (old and, for a replace row, new). */
    public static String checkEntryAuxproperty(DynamicObject entry, int rowNo) {
        if (entry == null || isOptionRow(entry)) {
            return "";
        }
        StringBuilder msg = new StringBuilder();
        DynamicObject mat = material(entry, false);
        if (mat != null && mat.getBoolean("useauxproperty") && entry.getDynamicObject("entryauxproperty") == null) {
            msg.append(String.format(ResManager.loadKDString("组件分录第%1$s行组件编码%2$s的“辅助属性”不能为空。", "CheckBOMUtils_3", PROJECT),
                    rowNo, mat.getString("number")));
        }
        DynamicObject newMat = "C".equals(entry.getString("changetype")) ? material(entry, true) : null;
        if (newMat != null && newMat.getBoolean("useauxproperty") && entry.getDynamicObject("new_entryauxproperty") == null) {
            msg.append(String.format(ResManager.loadKDString("组件分录第%1$s行新组件编码%2$s的“新辅助属性”不能为空。", "CheckBOMUtils_4", PROJECT),
                    rowNo, newMat.getString("number")));
        }
        return msg.toString();
    }

    /**
     * A configuration code belongs only to a configured material (configproperties "2" or "3"): a
     * code on any other component is refused, for the old and the new component alike.
     */
    public static String checkConfCodeMust(DynamicObject entry, int rowNo) {
        if (entry == null || isOptionRow(entry)) {
            return "";
        }
        StringBuilder msg = new StringBuilder();
        String[][] pairs = {{"entryconfiguredcode", ""}, {"new_entryconfiguredcode", "new_"}};
        for (String[] pair : pairs) {
            DynamicObject mat = material(entry, pair[1].length() > 0);
            if (entry.getDynamicObject(pair[0]) != null && mat != null && !isConfigured(mat)) {
                msg.append(String.format(ResManager.loadKDString("组件分录第%1$s行组件编码%2$s不是配置件，不能录入配置号。", "CheckBOMUtils_5", PROJECT),
                        rowNo, mat.getString("number")));
            }
        }
        return msg.toString();
    }

    /**
     * Quantity checks of a change row; rowIndex is 0-based (shown 1-based). New rows (A, F) need a
     * positive numerator and denominator; other rows only refuse negative ones. A step quantity
     * needs step rows whose ranges run from start >= 0 to a larger end without overlapping.
     * Deleting or invalidating rows (D, E, G) carry no quantity. Each message ends with "。\n".
     */
    public static String qtyEntryValidate(DynamicObject entry, int rowIndex) {
        if (entry == null) {
            return "";
        }
        String changeType = entry.getString("changetype");
        if ("D".equals(changeType) || "E".equals(changeType) || "G".equals(changeType)) {
            return "";
        }
        int rowNo = rowIndex + 1;
        StringBuilder msg = new StringBuilder();
        BigDecimal numerator = entry.getBigDecimal("entryqtynumerator");
        BigDecimal denominator = entry.getBigDecimal("entryqtydenominator");
        boolean isNew = "A".equals(changeType) || "F".equals(changeType);
        boolean bad = isNew ? !positive(numerator) || !positive(denominator)
                : negative(numerator) || negative(denominator);
        if (bad) {
            msg.append(String.format(ResManager.loadKDString("组件分录第%s行“用量分子”和“用量分母”必须大于0。", "CheckBOMUtils_6", PROJECT), rowNo))
                    .append("\n");
        }
        if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entry.getString("entryqtytype"))) {
            DynamicObjectCollection steps = entry.getDynamicObjectCollection("qtyentry");
            if (steps == null || steps.isEmpty()) {
                msg.append(String.format(ResManager.loadKDString("组件分录第%s行“用量类型”为阶梯，阶梯用量不能为空。", "CheckBOMUtils_7", PROJECT), rowNo))
                        .append("\n");
                return msg.toString();
            }
            for (int i = 0; i < steps.size(); i++) {
                BigDecimal start = steps.get(i).getBigDecimal("qtyentrybatchstartqty");
                BigDecimal end = steps.get(i).getBigDecimal("qtyentrybatchendqty");
                if (start == null || end == null || start.signum() < 0 || start.compareTo(end) >= 0) {
                    msg.append(String.format(ResManager.loadKDString("组件分录第%1$s行阶梯用量第%2$s行的批量范围不正确。", "CheckBOMUtils_8", PROJECT),
                            rowNo, i + 1)).append("\n");
                    continue;
                }
                for (int j = 0; j < i; j++) {
                    BigDecimal s = steps.get(j).getBigDecimal("qtyentrybatchstartqty");
                    BigDecimal e = steps.get(j).getBigDecimal("qtyentrybatchendqty");
                    if (s != null && e != null && start.compareTo(e) < 0 && end.compareTo(s) > 0) {
                        msg.append(String.format(ResManager.loadKDString("组件分录第%1$s行阶梯用量第%2$s行与第%3$s行的批量范围重叠。", "CheckBOMUtils_9", PROJECT),
                                rowNo, i + 1, j + 1)).append("\n");
                        break;
                    }
                }
            }
        }
        return msg.toString();
    }

    /**
     * Checks one BOM component row (or a change row about to become one): a component or feature
     * type, a version when the BOM type and the material both use versions, a positive quantity
     * unless the quantity is stepped, and valid dates in order.
     */
    public static String checkEntry(DynamicObject entry, boolean isVersion, int seq) {
        if (entry == null) {
            return "";
        }
        if (isOptionRow(entry)) {
            if (entry.getDynamicObject("featuretype") == null) {
                return String.format(ResManager.loadKDString("第%s行选项类不能为空。", "CheckBOMUtils_10", PROJECT), seq);
            }
            return checkValidDate(entry, seq);
        }
        DynamicObject mat = material(entry, false);
        if (mat == null) {
            return String.format(ResManager.loadKDString("第%s行组件编码不能为空。", "CheckBOMUtils_11", PROJECT), seq);
        }
        String number = mat.getString("number");
        if (isVersion && mat.getBoolean("isenablematerialversion") && entry.getDynamicObject("entryversion") == null) {
            return String.format(ResManager.loadKDString("第%1$s行组件编码%2$s的版本不能为空。", "CheckBOMUtils_12", PROJECT), seq, number);
        }
        if (!MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entry.getString("entryqtytype"))
                && (!positive(entry.getBigDecimal("entryqtynumerator")) || !positive(entry.getBigDecimal("entryqtydenominator")))) {
            return String.format(ResManager.loadKDString("第%1$s行组件编码%2$s的用量分子和用量分母必须大于0。", "CheckBOMUtils_13", PROJECT), seq, number);
        }
        return checkValidDate(entry, seq);
    }

    /** Both dates are set and the valid date is not after the invalid date. */
    public static String checkValidDate(DynamicObject entry, int seq) {
        if (entry == null) {
            return "";
        }
        Date valid = entry.getDate("entryvaliddate");
        Date invalid = entry.getDate("entryinvaliddate");
        if (valid == null || invalid == null) {
            return String.format(ResManager.loadKDString("第%s行组件的生效日期和失效日期不能为空。", "CheckBOMUtils_14", PROJECT), seq);
        }
        if (valid.after(invalid)) {
            return String.format(ResManager.loadKDString("第%s行组件的失效日期早于生效日期。", "CheckBOMUtils_15", PROJECT), seq);
        }
        return "";
    }

    /**
     * True when the row's component (the new one on a replace row) has no audited (status C) and
     * enabled record to use: for a configuration BOM (purpose B) the material itself, otherwise its
     * production info (bd_materialmftinfo) in the org. Option-class rows and rows without a
     * component give false.
     */
    public static boolean checkMaterialIsAudit(DynamicObject entry, Long orgId, String purpose) {
        if (entry == null || isOptionRow(entry)) {
            return false;
        }
        DynamicObject mat = material(entry, checkUseNewField(entry));
        if (mat == null) {
            return false;
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        String entity = "bd_material";
        if ("B".equals(purpose)) {
            filters.add(new QFilter("id", "=", mat.getPkValue()));
        } else {
            entity = "bd_materialmftinfo";
            filters.add(new QFilter("masterid", "=", mat.getPkValue()));
            if (orgId != null && orgId > 0) {
                filters.add(new QFilter("createorg", "=", orgId));
            }
        }
        return !QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]));
    }

    /** True when the row replaces its component (change type C) with the new_* component. */
    public static boolean checkUseNewField(DynamicObject entry) {
        return entry != null && "C".equals(entry.getString("changetype"))
                && (entry.getDynamicObject("new_entrymaterialid") != null || entry.getDynamicObject("new_entrymaterial") != null);
    }

    /**
     * True (ok) when the material suits the BOM type's purpose, by its configproperties: production
     * (A) takes "" or "1", configuration (B) "2" and, unless the configuration type is B, "3", and
     * sales (C) "2". Otherwise the message is appended and false returned.
     */
    public static boolean checkBomTypeMatchMaterial(DynamicObject material, DynamicObject bomType, int row, StringBuilder msg) {
        if (material == null || bomType == null) {
            return true;
        }
        String purpose = bomType.getString("purpose");
        String prop = material.getString("configproperties");
        prop = prop == null ? "" : prop.trim();
        boolean ok;
        if ("A".equals(purpose)) {
            ok = prop.isEmpty() || "1".equals(prop);
        } else if ("B".equals(purpose)) {
            ok = "2".equals(prop) || ("3".equals(prop) && !"B".equals(bomType.getString("configtype")));
        } else if ("C".equals(purpose)) {
            ok = "2".equals(prop);
        } else {
            ok = true;
        }
        if (!ok && msg != null) {
            msg.append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码%2$s的配置属性与BOM类型%3$s不匹配。", "CheckBOMUtils_16", PROJECT),
                    row, material.getString("number"), bomType.getString("number")));
        }
        return ok;
    }

    /**
     * Ends the replace plans of the given rows (0-based indexes into bomEntry): their substitute
     * rows (entryisreplace, same entryreplaceplan) are removed, the plan is cleared on the rows
     * themselves, and the remaining rows are numbered again.
     */
    public static void delReplace(int[] rows, DynamicObjectCollection bomEntry) {
        if (rows == null || rows.length == 0 || bomEntry == null) {
            return;
        }
        Set<Long> plans = new HashSet<>();
        for (int row : rows) {
            if (row < 0 || row >= bomEntry.size()) {
                continue;
            }
            DynamicObject main = bomEntry.get(row);
            DynamicObject plan = main.getDynamicObject("entryreplaceplan");
            if (plan != null) {
                plans.add(MMCUtils.getDynamicObjectPK(plan));
                if (!main.getBoolean("entryisreplace")) {
                    main.set("entryreplaceplan", null);
                }
            }
        }
        List<DynamicObject> substitutes = new ArrayList<>();
        for (DynamicObject entry : bomEntry) {
            DynamicObject plan = entry.getDynamicObject("entryreplaceplan");
            if (entry.getBoolean("entryisreplace") && plan != null && plans.contains(MMCUtils.getDynamicObjectPK(plan))) {
                substitutes.add(entry);
            }
        }
        for (DynamicObject entry : substitutes) {
            bomEntry.remove(entry);
        }
        for (int i = 0; i < bomEntry.size(); i++) {
            bomEntry.get(i).set("seq", i + 1);
        }
    }

    /** The row's material (bd_material): entrymaterialid, else the master of entrymaterial; new_* when asked. */
    static DynamicObject material(DynamicObject entry, boolean useNew) {
        String p = useNew ? "new_" : "";
        DynamicObject mat = entry.getDynamicObject(p + "entrymaterialid");
        if (mat == null) {
            DynamicObject info = entry.getDynamicObject(p + "entrymaterial");
            mat = info == null ? null : info.getDynamicObject("masterid");
        }
        return mat;
    }

    /** An option-class row: entry type B, or a change row of type F, G or H. */
    static boolean isOptionRow(DynamicObject entry) {
        String changeType = entry.getString("changetype");
        return "B".equals(entry.getString("entrytype"))
                || "F".equals(changeType) || "G".equals(changeType) || "H".equals(changeType);
    }

    private static boolean isConfigured(DynamicObject mat) {
        String prop = mat.getString("configproperties");
        return "2".equals(prop) || "3".equals(prop);
    }

    private static boolean positive(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    private static boolean negative(BigDecimal value) {
        return value != null && value.signum() < 0;
    }
}
