package kd.mmc.pdm.business.mftbom.batch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Business rules of the batch change of manufacturing BOMs (pdm_mftbom) that the batch range form
 * shares: checks of a BOM against a change row, deleting components and maintaining option-class
 * rows in a loaded BOM (in memory; the caller saves), and the row defaults and detail-tab states of
 * the change form. Change types: A add, B modify, C replace, D invalidate, E delete components;
 * F add, G delete, H modify option classes.
 */
public class BatchBomEditBusiness {

    private static final String PROJECT = "mmc-pdm-business";
    private static final String[] SUB_ENTRIES = {"qtyentry", "setupentry", "subentryentity", "workstationentry"};
    private static final String[] CHARARULE_BUTTONS = {"acptbi_chararule_new", "acptbi_chararule_delete"};
    private static final String[] WORKSTATION_BUTTONS = {"acptbi_chararule_new1", "acptbi_chararule_delete1"};

    private BatchBomEditBusiness() {
    }

    /** The text of a change type, e.g. "新增组件" for A; "" for anything else. */
    public static String getOpTypeMsg(String opType) {
        if (opType == null) {
            return "";
        }
        switch (opType) {
            case "A":
                return ResManager.loadKDString("新增组件", "BatchBomEditBusiness_0", PROJECT);
            case "B":
                return ResManager.loadKDString("修改组件", "BatchBomEditBusiness_1", PROJECT);
            case "C":
                return ResManager.loadKDString("替换组件", "BatchBomEditBusiness_2", PROJECT);
            case "D":
                return ResManager.loadKDString("失效组件", "BatchBomEditBusiness_3", PROJECT);
            case "E":
                return ResManager.loadKDString("删除组件", "BatchBomEditBusiness_4", PROJECT);
            case "F":
                return ResManager.loadKDString("新增选项类", "BatchBomEditBusiness_5", PROJECT);
            case "G":
                return ResManager.loadKDString("删除选项类", "BatchBomEditBusiness_6", PROJECT);
            case "H":
                return ResManager.loadKDString("修改选项类", "BatchBomEditBusiness_7", PROJECT);
            default:
                return "";
        }
    }

    /** True (refused) for an option-class change (F, G, H) on a BOM whose type is not a feature-configured configuration BOM. */
    public static boolean checkBomTypeEntryType(DynamicObject bom, String changeType) {
        if (bom == null || !isOptionChange(changeType)) {
            return false;
        }
        DynamicObject type = bom.getDynamicObject("type");
        String purpose = type == null ? null : type.getString("purpose");
        String configType = type == null ? null : type.getString("configtype");
        return !"B".equals(purpose) || !"B".equals(configType);
    }

    /**
     * True (the row fails) when a production or sales BOM (purpose A or C) gets a component change
     * row without the component's production info (entrymaterial). Option-class rows name no
     * component and are not checked.
     */
    public static boolean checkBomMatMftInfo(DynamicObject bomType, DynamicObject changeEntry, String opKey,
            StringBuilder msg, String changeType) {
        if (bomType == null || changeEntry == null || isOptionChange(changeType)) {
            return false;
        }
        String purpose = bomType.getString("purpose");
        if (("A".equals(purpose) || "C".equals(purpose)) && changeEntry.getDynamicObject("entrymaterial") == null) {
            DynamicObject mat = changeEntry.getDynamicObject("entrymaterialid");
            msg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行组件编码%3$s的物料生产信息不存在。", "BatchBomEditBusiness_8", PROJECT),
                    getOpTypeMsg(opKey), changeEntry.getInt("seq"), mat == null ? "" : mat.getString("number")));
            return true;
        }
        return false;
    }

    /**
     * When the change row names a configuration code, keeps in matchedEntries only the BOM rows
     * with that code and returns true (refused) when none is left. A row without a code matches
     * every configuration.
     */
    public static boolean checkBomEntryConfCode(DynamicObject changeEntry, DynamicObjectCollection matchedEntries) {
        long code = changeEntry == null ? 0L : pk(changeEntry.getDynamicObject("entryconfiguredcode"));
        if (code == 0L || matchedEntries == null) {
            return false;
        }
        List<DynamicObject> keep = new ArrayList<>(matchedEntries.size());
        for (DynamicObject entry : matchedEntries) {
            if (pk(entry.getDynamicObject("entryconfiguredcode")) == code) {
                keep.add(entry);
            }
        }
        matchedEntries.clear();
        for (DynamicObject entry : keep) {
            matchedEntries.add(entry);
        }
        return matchedEntries.isEmpty();
    }

    /**
     * Consistency of a component row's own settings. Returns "" or a text that follows
     * "第n行组件编码": the number and what is wrong.
     */
    public static String checkEntryLegal(String purpose, DynamicObject entry) {
        if (entry == null) {
            return "";
        }
        boolean useNew = CheckBOMUtils.checkUseNewField(entry);
        DynamicObject mat = entry.getDynamicObject(useNew ? "new_entrymaterialid" : "entrymaterialid");
        String number = mat == null ? "" : mat.getString("number");
        String qtyType = entry.getString("entryqtytype");
        boolean step = MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(qtyType);
        if (!"B".equals(purpose) && step && (MaterialAttrEnum.PHANTOMPART.getValue().equals(entry.getString("entrymaterialattr"))
                || entry.getBoolean("entryisjumplevel"))) {
            return number + ResManager.loadKDString("为虚拟件或跳层件，用量类型不能为阶梯。", "BatchBomEditBusiness_9", PROJECT);
        }
        String ownerType = entry.getString("entryownertype");
        if ((MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(ownerType)
                || MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(ownerType))
                && entry.getDynamicObject("entryowner") == null) {
            return number + ResManager.loadKDString("的供应方式为供应商或客户，货主不能为空。", "BatchBomEditBusiness_10", PROJECT);
        }
        return "";
    }

    /**
     * Deletes from the BOM the component rows the change row names (same material, version and
     * auxiliary property, and its configuration code if it names one; substitute rows aside),
     * whatever their dates,
     * together with the substitutes of their replace plans. True when something was deleted.
     */
    public static boolean handleDelEntry(DynamicObject bom, DynamicObject changeEntry, StringBuilder msg,
            List<String> modifyField, String opType) {
        if (bom == null || changeEntry == null) {
            return false;
        }
        DynamicObjectCollection entries = bom.getDynamicObjectCollection("entry");
        DynamicObject type = bom.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");
        String key = componentKey(changeEntry, purpose);
        long code = pk(changeEntry.getDynamicObject("entryconfiguredcode"));
        List<DynamicObject> matched = new ArrayList<>();
        List<Integer> planned = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            if (entry.getDynamicObject("featuretype") != null || entry.getBoolean("entryisreplace")) {
                continue;
            }
            if (key.equals(componentKey(entry, purpose)) && (code == 0L || pk(entry.getDynamicObject("entryconfiguredcode")) == code)) {
                matched.add(entry);
                if (entry.getDynamicObject("entryreplaceplan") != null) {
                    planned.add(i);
                }
            }
        }
        if (matched.isEmpty()) {
            DynamicObject mat = changeEntry.getDynamicObject("entrymaterialid");
            msg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行组件编码%3$s在BOM中不存在。", "BatchBomEditBusiness_11", PROJECT),
                    getOpTypeMsg(opType), changeEntry.getInt("seq"), mat == null ? "" : mat.getString("number")));
            return false;
        }
        int[] rows = new int[planned.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = planned.get(i);
        }
        CheckBOMUtils.delReplace(rows, entries);
        for (DynamicObject entry : matched) {
            entries.remove(entry);
        }
        renumber(entries);
        return true;
    }

    /**
     * Option classes (feature-type rows, entry type B) of a loaded BOM. F adds the change row as a
     * new row unless the feature type already has a row whose dates overlap; G deletes every row of
     * the feature type; H copies the fields in modifyField onto the rows of the feature type that
     * are valid on the change row's valid date. True on success; the changed rows must still pass
     * CheckBOMUtils.checkEntry.
     */
    public static boolean handleFeatureTypeEntry(Long changeOrg, DynamicObject bom, DynamicObject changeEntry,
            StringBuilder msg, List<String> modifyField, String changeType) {
        if (bom == null || changeEntry == null) {
            return false;
        }
        int row = changeEntry.getInt("seq");
        String op = getOpTypeMsg(changeType);
        DynamicObject feature = changeEntry.getDynamicObject("featuretype");
        if (feature == null) {
            msg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行选项类不能为空。", "BatchBomEditBusiness_12", PROJECT), op, row));
            return false;
        }
        String number = feature.getString("number");
        DynamicObjectCollection entries = bom.getDynamicObjectCollection("entry");
        Date valid = changeEntry.getDate("entryvaliddate");
        Date invalid = changeEntry.getDate("entryinvaliddate");
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject entry : entries) {
            if (pk(entry.getDynamicObject("featuretype")) != pk(feature)) {
                continue;
            }
            Date from = entry.getDate("entryvaliddate");
            Date to = entry.getDate("entryinvaliddate");
            boolean keep;
            if ("F".equals(changeType)) {
                keep = (invalid == null || from == null || !from.after(invalid)) && (valid == null || to == null || !to.before(valid));
            } else if ("H".equals(changeType)) {
                keep = valid == null || ((from == null || !from.after(valid)) && (to == null || !to.before(valid)));
            } else {
                keep = true;
            }
            if (keep) {
                matched.add(entry);
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        if ("F".equals(changeType)) {
            if (!matched.isEmpty()) {
                msg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行选项类%3$s在BOM中已存在。", "BatchBomEditBusiness_13", PROJECT), op, row, number));
                return false;
            }
            DynamicObject added = entries.addNew();
            List<String> fields = new ArrayList<>();
            for (IDataEntityProperty prop : entries.getDynamicObjectType().getProperties()) {
                fields.add(prop.getName());
            }
            fields.remove("id");
            fields.remove("seq");
            fields.remove("multilanguagetext");
            copyFields(changeEntry, added, fields);
            added.set("entrytype", "B");
            added.set("seq", entries.size());
            changed.add(added);
        } else if (matched.isEmpty()) {
            msg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行选项类%3$s在BOM中不存在。", "BatchBomEditBusiness_14", PROJECT), op, row, number));
            return false;
        } else if ("G".equals(changeType)) {
            for (DynamicObject entry : matched) {
                entries.remove(entry);
            }
            renumber(entries);
        } else {
            List<String> fields = new ArrayList<>();
            if (modifyField != null) {
                for (String field : modifyField) {
                    int cut = field.indexOf('_');
                    boolean suffixed = field.contains("_ctrl") || field.contains("_qty") || field.contains("_set");
                    String name = suffixed && cut > 0 ? field.substring(0, cut) : field;
                    if (!"entryconfiguredcode".equals(name) && !fields.contains(name)) {
                        fields.add(name);
                    }
                }
            }
            for (DynamicObject entry : matched) {
                copyFields(changeEntry, entry, fields);
                changed.add(entry);
            }
        }
        DynamicObject type = bom.getDynamicObject("type");
        boolean isVersion = type != null && type.getBoolean("isversion");
        for (DynamicObject entry : changed) {
            String check = CheckBOMUtils.checkEntry(entry, isVersion, entry.getInt("seq"));
            if (check != null && !check.isEmpty()) {
                msg.append(op).append(ResManager.loadKDString("后，BOM", "BatchBomEditBusiness_15", PROJECT)).append(check);
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the defaults of an option-class row when its feature type is chosen: entry type B, no
     * component, and, where still empty, variable quantity 1/1, own-org supply, production issue
     * and no backflush.
     */
    public static void setDefaultValueByFeatureType(IDataModel dm, ChangeData changeData, int row) {
        if (dm == null || changeData == null || row < 0 || !(changeData.getNewValue() instanceof DynamicObject)) {
            return;
        }
        dm.beginInit();
        try {
            dm.setValue("entrytype", "B", row);
            for (String field : new String[]{"entrymaterial", "entrymaterialid", "entryversion", "entryauxproperty", "entryconfiguredcode"}) {
                dm.setValue(field, null, row);
            }
            Object[][] defaults = {{"entryqtytype", "A"}, {"entryqtynumerator", BigDecimal.ONE}, {"entryqtydenominator", BigDecimal.ONE},
                    {"entryqty", BigDecimal.ONE}, {"entryownertype", "bos_org"}, {"entryissuemode", "11010"}, {"entryisbackflush", "A"}};
            for (Object[] pair : defaults) {
                Object value = dm.getValue((String) pair[0], row);
                boolean empty = value == null || "".equals(value) || (value instanceof BigDecimal && ((BigDecimal) value).signum() == 0);
                if (empty) {
                    dm.setValue((String) pair[0], pair[1], row);
                }
            }
        } finally {
            dm.endInit();
        }
    }

    /**
     * The component (bd_material) was chosen in propertyName: targetField gets the material's
     * production info (bd_materialmftinfo) in the change org, or nothing when there is none, and
     * a new component clears the version and auxiliary property. targetField is set as a user
     * edit, so the form's own handling of targetField fills the rest of the row.
     */
    public static void setEntryMaterialInfoByMaterial(IDataModel dm, Long changeOrg, ChangeData changeData,
            String propertyName, String targetField) {
        if (dm == null || changeData == null || changeData.getRowIndex() < 0) {
            return;
        }
        int row = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        DynamicObject material = newValue instanceof DynamicObject ? (DynamicObject) newValue : null;
        Object oldValue = changeData.getOldValue();
        String prefix = targetField.startsWith("new_") ? "new_" : "";
        if (pk(material) != pk(oldValue instanceof DynamicObject ? (DynamicObject) oldValue : null)) {
            dm.beginInit();
            dm.setValue(prefix + "entryversion", null, row);
            dm.setValue(prefix + "entryauxproperty", null, row);
            dm.endInit();
        }
        Object infoId = null;
        if (material != null) {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("masterid", "=", material.getPkValue()));
            if (changeOrg != null && changeOrg > 0) {
                filters.add(new QFilter("createorg", "=", changeOrg));
            }
            DynamicObject info = QueryServiceHelper.queryOne("bd_materialmftinfo", "id", filters.toArray(new QFilter[0]));
            infoId = info == null ? null : info.get("id");
        }
        Object current = dm.getValue(targetField, row);
        long currentId = current instanceof DynamicObject ? pk((DynamicObject) current) : 0L;
        long newId = infoId instanceof Number ? ((Number) infoId).longValue() : 0L;
        if (currentId != newId) {
            dm.setValue(targetField, infoId, row);
        }
    }

    /**
     * Sets, from the change type, whether the characteristic-rule and workstation sub-entries can
     * be edited: new rows (A, F) yes, deleting and invalidating rows (D, E, G) no, the others (B,
     * C, H) when the sub-entry is among the fields to change.
     */
    public static void initRuleAndWorkControlV(IFormView fv, String changeType) {
        if (fv == null) {
            return;
        }
        boolean rule = subEntryEditable(fv, changeType, "subentryentity");
        boolean work = subEntryEditable(fv, changeType, "workstationentry");
        fv.setEnable(rule, CHARARULE_BUTTONS);
        fv.setEnable(rule, "chararuleno");
        fv.setEnable(work, WORKSTATION_BUTTONS);
        fv.setEnable(work, "workstation");
    }

    /**
     * Shows the characteristic-rule (subentryentity) or match-control (featurematentry) sub-entry of
     * entry row `row` (-1: none): the header field entryseq_rulctl takes the 1-based row (0 for
     * none), which the rule picker reads, and the rule buttons follow the row's change type.
     */
    public static void showTabPage(IFormView fv, IDataModel dm, int row, String tabKey) {
        if (fv == null || dm == null) {
            return;
        }
        boolean hasRow = row >= 0 && row < dm.getEntryRowCount("entry");
        dm.beginInit();
        dm.setValue("entryseq_rulctl", hasRow ? row + 1 : 0);
        dm.endInit();
        fv.updateView("entryseq_rulctl");
        String changeType = hasRow ? (String) dm.getValue("changetype", row) : null;
        if ("tabpage_chararule".equals(tabKey)) {
            fv.setEnable(hasRow && subEntryEditable(fv, changeType, "subentryentity"), CHARARULE_BUTTONS);
            fv.updateView("subentryentity");
        } else {
            fv.updateView("featurematentry");
        }
    }

    /** Shows the workstation sub-entry of entry row `row`; its buttons follow the row's change type (none without a row). */
    public static void showTabPageWS(IFormView fv, IDataModel dm, int row) {
        if (fv == null || dm == null) {
            return;
        }
        boolean hasRow = row >= 0 && row < dm.getEntryRowCount("entry");
        String changeType = hasRow ? (String) dm.getValue("changetype", row) : null;
        fv.setEnable(hasRow && subEntryEditable(fv, changeType, "workstationentry"), WORKSTATION_BUTTONS);
        fv.updateView("workstationentry");
    }

    private static boolean subEntryEditable(IFormView fv, String changeType, String subEntry) {
        if ("D".equals(changeType) || "E".equals(changeType) || "G".equals(changeType)) {
            return false;
        }
        if (!"B".equals(changeType) && !"C".equals(changeType) && !"H".equals(changeType)) {
            return true;
        }
        Map<String, Object> params = fv.getFormShowParameter().getCustomParams();
        Object fields = params == null ? null : params.get("modifyFileds");
        return fields instanceof List && ((List<?>) fields).contains(subEntry);
    }

    private static boolean isOptionChange(String changeType) {
        return "F".equals(changeType) || "G".equals(changeType) || "H".equals(changeType);
    }

    /** Copies the named fields from one component row to another; sub-entries get copies of the rows. */
    private static void copyFields(DynamicObject from, DynamicObject to, List<String> fields) {
        for (String field : fields) {
            if (!Arrays.asList(SUB_ENTRIES).contains(field)) {
                to.set(field, from.get(field));
                continue;
            }
            DynamicObjectCollection source = from.getDynamicObjectCollection(field);
            DynamicObjectCollection target = to.getDynamicObjectCollection(field);
            if (source == null || target == null) {
                continue;
            }
            target.clear();
            for (DynamicObject sourceRow : source) {
                DynamicObject targetRow = target.addNew();
                for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
                    if (!"id".equals(prop.getName()) && !"multilanguagetext".equals(prop.getName())) {
                        targetRow.set(prop.getName(), sourceRow.get(prop.getName()));
                    }
                }
            }
        }
    }

    /** Material (by master for production and sales BOMs, the material itself for purpose B), version and auxiliary property. */
    private static String componentKey(DynamicObject entry, String purpose) {
        DynamicObject mat;
        if ("B".equals(purpose)) {
            mat = entry.getDynamicObject("entrymaterialid");
        } else {
            DynamicObject info = entry.getDynamicObject("entrymaterial");
            mat = info == null ? entry.getDynamicObject("entrymaterialid") : info.getDynamicObject("masterid");
        }
        return pk(mat) + "/" + pk(entry.getDynamicObject("entryversion")) + "/" + pk(entry.getDynamicObject("entryauxproperty"));
    }

    private static void renumber(DynamicObjectCollection entries) {
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).set("seq", i + 1);
        }
    }

    private static long pk(DynamicObject obj) {
        return MMCUtils.getDynamicObjectPK(obj);
    }
}
