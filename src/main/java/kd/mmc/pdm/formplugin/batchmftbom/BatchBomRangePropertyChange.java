package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Field linkage of the batch BOM range form (BatchMFTBomRangeEditPlugin). The detail panels show
 * one component row through header fields named after the row's fields with "_ctrl" added
 * (entryissuemode_ctrl for entryissuemode, ...); entryseq_ctrl holds the shown row's 1-based
 * number, entrymaterial_qty the row's material for the step-quantity page and entryqty_set its
 * quantity for the setup page. The plug-in writes edits of the _ctrl fields back to the row.
 */
public class BatchBomRangePropertyChange {

    private static final String ENTRY = "entry";
    private static final String SEQ_CTRL = "entryseq_ctrl";
    /** Row field of the production info (bd_materialmftinfo) to the field it is filled from. */
    private static final String[][] SUPPLY_FIELDS = {{"entrysupplyorg", "supplyorgunitid"}, {"entrywarehouse", "warehouse"},
            {"entrylocation", "location"}, {"entryoutorg", "outstorageunit"}, {"entryoutwarehouse", "outwarehouse"},
            {"entryoutlocation", "outwarelocation"}, {"entryisstockalloc", "isstockallot"}};

    /** The fields the batch change may modify (the form's "modifyFileds"), set by the plug-in before each change. */
    private static volatile List<String> modifyField = new ArrayList<>();

    private BatchBomRangePropertyChange() {
    }

    public static void setModifyField(List<String> fields) {
        modifyField = fields;
    }

    /**
     * The production info of a component (entrymaterial, or new_entrymaterial for the replacing
     * component) changed in row `row` of the entry `entryKey` (null: "entry"). The row's material
     * follows the info's master; a different material clears the version, auxiliary property and
     * configuration code; the attribute, issue mode, unit and, for own-org supply, the supply and
     * issue org, warehouse and location come from the new info. The attribute is set as an edit,
     * so the form's attribute handling (jump level) runs. A shown row refreshes its detail panel.
     */
    public static void entryMaterialChanged(IFormView fv, IDataModel dm, String propertyName, int row,
            DynamicObject oldValue, DynamicObject newValue, Long changeOrg, String entryKey) {
        if (fv == null || dm == null || row < 0 || propertyName == null) {
            return;
        }
        DynamicObject entry = dm.getEntryRowEntity(entryKey == null ? ENTRY : entryKey, row);
        if (entry == null) {
            return;
        }
        String prefix = propertyName.startsWith("new_") ? "new_" : "";
        DynamicObject master = newValue == null ? null : newValue.getDynamicObject("masterid");
        DynamicObject oldMaster = oldValue == null ? null : oldValue.getDynamicObject("masterid");
        List<String> shown = new ArrayList<>();
        dm.beginInit();
        try {
            if (master != null) {
                dm.setValue(prefix + "entrymaterialid", master, row);
                shown.add(prefix + "entrymaterialid");
            }
            if (newValue != null && pk(master) != pk(oldMaster)) {
                for (String field : new String[]{"entryversion", "entryauxproperty", "entryconfiguredcode"}) {
                    dm.setValue(prefix + field, null, row);
                    shown.add(prefix + field);
                }
            }
            if (newValue != null) {
                if (!entry.getBoolean("entryisbulkmaterial") && newValue.get("issuemode") != null) {
                    dm.setValue("entryissuemode", newValue.get("issuemode"), row);
                    shown.add("entryissuemode");
                }
                if (master != null && master.getDynamicObject("baseunit") != null) {
                    dm.setValue("entryunit", master.getDynamicObject("baseunit"), row);
                    shown.add("entryunit");
                }
                String ownerType = entry.getString("entryownertype");
                if (ownerType == null || ownerType.isEmpty()) {
                    dm.setValue("entryownertype", "bos_org", row);
                    ownerType = "bos_org";
                    shown.add("entryownertype");
                }
                if (!isOwnerSupplied(ownerType)) {
                    for (String[] pair : SUPPLY_FIELDS) {
                        dm.setValue(pair[0], newValue.get(pair[1]), row);
                        shown.add(pair[0]);
                    }
                }
            }
        } finally {
            dm.endInit();
        }
        for (String field : shown) {
            fv.updateView(field, row);
        }
        dm.setValue("entrymaterialattr", newValue == null ? null : newValue.get("materialattr"), row);
        if (intValue(dm.getValue(SEQ_CTRL)) == row + 1) {
            updateTabPage(null, true, fv, dm);
        }
    }

    /**
     * Shows the focused entry row in the detail panels. The row's number, material and quantity
     * always go to the panel headers. The _ctrl fields are loaded from the row (without firing
     * their handlers) when reload is true or another row was shown before, for pageFlex
     * flex_entrycontrol or null (all panels); their enable states then follow the row's change
     * type, the fields to change and the row's own settings (owner, stock allocation, warehouse,
     * bulk issue). The step-quantity and setup grids are redrawn for their pages.
     */
    public static void updateTabPage(String pageFlex, boolean reload, IFormView fv, IDataModel dm) {
        if (fv == null || dm == null) {
            return;
        }
        EntryGrid grid = fv.getControl(ENTRY);
        int row = grid == null ? -1 : grid.getEntryState().getFocusRow();
        DynamicObject entry = row < 0 ? null : dm.getEntryRowEntity(ENTRY, row);
        if (entry == null) {
            return;
        }
        boolean load = reload || intValue(dm.getValue(SEQ_CTRL)) != row + 1;
        boolean control = pageFlex == null || "flex_entrycontrol".equals(pageFlex);
        DynamicObject material = entry.getDynamicObject("entrymaterialid");
        if (material == null && entry.getDynamicObject("entrymaterial") != null) {
            material = entry.getDynamicObject("entrymaterial").getDynamicObject("masterid");
        }
        BigDecimal qty = entry.getBigDecimal("entryqty");
        List<String> shown = new ArrayList<>();
        dm.beginInit();
        try {
            dm.setValue(SEQ_CTRL, row + 1);
            dm.setValue("entrymaterial_qty", material);
            dm.setValue("entryqty_set", qty == null ? BigDecimal.ZERO : qty);
            dm.setValue("entryqtytype_ctrl", entry.get("entryqtytype"));
            if (load && control) {
                for (IDataEntityProperty prop : dm.getDataEntity().getDynamicObjectType().getProperties()) {
                    String name = prop.getName();
                    String field = name.replace("_ctrl", "");
                    if (name.endsWith("_ctrl") && !SEQ_CTRL.equals(name)
                            && entry.getDynamicObjectType().getProperties().containsKey(field)) {
                        dm.setValue(name, entry.get(field));
                        shown.add(name);
                    }
                }
            }
        } finally {
            dm.endInit();
        }
        for (String key : new String[]{SEQ_CTRL, "entrymaterial_qty", "entryqty_set", "entryqtytype_ctrl"}) {
            fv.updateView(key);
        }
        for (String key : shown) {
            fv.updateView(key);
        }
        if (load && control) {
            String changeType = entry.getString("changetype");
            for (String key : shown) {
                setContorlEnable(fv, true, -1, changeType, key);
            }
            if (!isOwnerSupplied(entry.getString("entryownertype"))) {
                fv.setEnable(false, "entryowner_ctrl");
            }
            if (!entry.getBoolean("entryisstockalloc")) {
                fv.setEnable(false, "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl");
            }
            if (entry.getDynamicObject("entrywarehouse") == null) {
                fv.setEnable(false, "entrylocation_ctrl");
            }
            if (entry.getDynamicObject("entryoutwarehouse") == null) {
                fv.setEnable(false, "entryoutlocation_ctrl");
            }
            if (entry.getBoolean("entryisbulkmaterial")) {
                fv.setEnable(false, "entryissuemode_ctrl");
            }
        }
        if (pageFlex == null || "flex_qtyentry".equals(pageFlex)) {
            fv.updateView("qtyentry");
        }
        if (pageFlex == null || "flex_setupentry".equals(pageFlex)) {
            fv.updateView("setupentry");
        }
    }

    /**
     * Enables or disables controlKey, for entry row `row` or, with row -1, the form. Enabling
     * takes effect only where the change type lets the field be edited: every field of a new row
     * (A, F, or no type), none of a deleted or invalidated one (D, E, G), and for B, C and H the
     * fields to change (modifyField, with or without their _ctrl/_qty/_set suffix).
     */
    public static void setContorlEnable(IFormView fv, boolean enable, int row, String changeType, String controlKey) {
        if (fv == null || controlKey == null) {
            return;
        }
        boolean on = enable && isEditable(changeType, controlKey);
        if (row < 0) {
            fv.setEnable(on, controlKey);
        } else {
            fv.setEnable(on, row, controlKey);
        }
    }

    private static boolean isEditable(String changeType, String key) {
        if ("D".equals(changeType) || "E".equals(changeType) || "G".equals(changeType)) {
            return false;
        }
        if (!"B".equals(changeType) && !"C".equals(changeType) && !"H".equals(changeType)) {
            return true;
        }
        List<String> fields = modifyField;
        if (fields == null) {
            return false;
        }
        int cut = key.indexOf('_');
        String base = cut > 0 ? key.substring(0, cut) : key;
        return fields.contains(key) || fields.contains(base) || fields.contains(base + "_ctrl");
    }

    private static boolean isOwnerSupplied(String ownerType) {
        return MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(ownerType)
                || MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(ownerType);
    }

    private static int intValue(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static long pk(DynamicObject obj) {
        return MMCUtils.getDynamicObjectPK(obj);
    }
}
