package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

    private static final Object LocaleDynamicObjectCollection = null;

    /**
     * Copies each field named in propField from newEntry onto opEntry and returns opEntry. It
     * returns null, and changes nothing, if the field list or either entry is null. For change
     * type "C", the component material, material id, version and auxiliary property are first
     * taken from the "new_"-prefixed fields, before the listed fields are applied.
     */
    private DynamicObject handlePropertyData(List<String> propField, DynamicObject newEntry, DynamicObject opEntry, String opType) {
        if (propField == null || newEntry == null || opEntry == null) {
            return null;
        }

        // 如果是C，需要处理基本字段
        if (StringUtils.equals(opType, "C")) {
            DynamicObject replaceMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entrymaterial");
            DynamicObject replaceMaterial = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entrymaterialid");
            DynamicObject replaceVersion = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entryversion");
            DynamicObject replaceAux = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "new_entryauxproperty");

            opEntry.set("entrymaterial", replaceMaterialInfo);
            opEntry.set("entrymaterialid", replaceMaterial);
            opEntry.set("entryversion", replaceVersion);
            opEntry.set("entryauxproperty", replaceAux);
        }

        for (String field : propField) {
            // These four fields hold child entry collections. Their rows are rebuilt inside
            // opEntry's own collection rather than assigned. If either side does not hold a
            // collection, the field is left as it was.
            if ("qtyentry".equals(field) || "setupentry".equals(field) || StringUtils.equals("subentryentity", field) || StringUtils.equals("workstationentry", field)) {
                Object opQtyEntryObj = opEntry.get(field);
                Object newQtyEntryObj = newEntry.get(field);
                if (opQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
                    updateChildEntry((DynamicObjectCollection) opQtyEntryObj, (DynamicObjectCollection) newQtyEntryObj, opType);
                }
            } else {
                opEntry.set(field, newEntry.get(field));
            }

        }
        return opEntry;
    }

    /**
     * Replaces every row of opQtyEntryDOC with copies of the rows in changeEntry, property by
     * property, using the target's row type. A null argument leaves the target untouched. An empty
     * changeEntry leaves the target empty.
     */
    private void updateChildEntry(DynamicObjectCollection opQtyEntryDOC, DynamicObjectCollection changeEntry, String type) {
        if (changeEntry == null || opQtyEntryDOC == null) {
            return;
        }

        DataEntityPropertyCollection properties = opQtyEntryDOC.getDynamicObjectType().getProperties();
        if (opQtyEntryDOC.size() > 0) {
            opQtyEntryDOC.clear();
        }
        // If the target type reports no properties, the target stays cleared and no rows are
        // added.
        for (DynamicObject dynamicObject : changeEntry) {
            if (properties != null) {
                DynamicObject addRow = opQtyEntryDOC.addNew();
                for (IDataEntityProperty proName : properties) {
                    Object pro = dynamicObject.get(proName);
                    addRow.set(proName, pro);
                }
            }
        }

    }

    /**
     * 增加用量明细
     *
     * @param bomQtyEntry
     */
    private void addQtyEntry(DynamicObjectCollection bomQtyEntry, DynamicObjectCollection newQtyEntry) {
        if (newQtyEntry == null || bomQtyEntry == null) {
            return;
        }

        DataEntityPropertyCollection properties = bomQtyEntry.getDynamicObjectType().getProperties();

        for (DynamicObject dynamicObject : newQtyEntry) {
            DynamicObject addRow = bomQtyEntry.addNew();
            for (IDataEntityProperty proName : properties) {

                // The multilanguagetext property is not copied onto the new row. Instead, pkid is
                // set to null on the source row's localized values.
                if (StringUtils.equals(proName.getName(), "multilanguagetext")) {
                    Object multiObj = dynamicObject.get(proName);
                    if (multiObj instanceof LocaleDynamicObjectCollection) {
                        LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection) multiObj;
                        for (DynamicObject multiDO : multiDOC) {
                            multiDO.set("pkid", null);
                        }
                    }
                } else {
                    Object pro = dynamicObject.get(proName);
                    addRow.set(proName, pro);
                }
            }

        }
    }

    /**
     * 处理用量明细的主键，清除用量明细的主键，需要重新保存
     *
     * @param dynamicObjectCollection
     */
    private void handleQtyEntryPK(DynamicObjectCollection dynamicObjectCollection) {
        if (dynamicObjectCollection == null) {
            return;
        }

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            dynamicObject.set("id", null);
        }
    }

    /**
     * Returns true only when the entry's component material has the same primary key as the BOM's
     * materialid, compared as text. For change type "C", the replacement material is compared. A
     * missing component material, or a null argument, gives false.
     */
    public boolean checkNewEntry(DynamicObject bomInfo, DynamicObject newEntry) {
        if (bomInfo != null && newEntry != null) {
            // A missing change type is treated as "A".
            String changeType = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
            String materialField = "entrymaterialid";
            if (StringUtils.equals(changeType, "C")) {
                materialField = "new_entrymaterialid";
            }
            DynamicObject materialInfo = newEntry.getDynamicObject(materialField);
            if (materialInfo == null) {
                return false;
            }
            StringBuilder materialMsg = new StringBuilder();
            StringBuilder bomMsg = new StringBuilder();
            materialMsg.append(materialInfo.getPkValue());

            DynamicObject masterMaterialDO = bomInfo.getDynamicObject("materialid");
            if (masterMaterialDO != null) {
                bomMsg.append(masterMaterialDO.getPkValue());
            }
            return StringUtils.equals(materialMsg.toString(), bomMsg.toString());
        }
        return false;
    }

    /**
     * Returns true when the entry's material matches the copentrymaterial of any co-product row.
     * This compares the entrymaterial field, not entrymaterialid. An empty or null co-product
     * collection, or a missing material, gives false.
     */
    public boolean checkNewEntryCoproduct(DynamicObjectCollection coproductDOC, DynamicObject newEntry, DynamicObject bomVersionDO) {
        if (coproductDOC != null && newEntry != null) {
            String changeType = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
            String materialField = "entrymaterial";
            if (StringUtils.equals(changeType, "C")) {
                materialField = "new_entrymaterial";
            }
            DynamicObject materialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, materialField);
            if (materialInfo == null) {
                return false;
            }
            StringBuilder materialMsg = new StringBuilder();
            StringBuilder bomMsg = new StringBuilder();
            materialMsg.append(materialInfo.getPkValue());

            for (DynamicObject coproductInfo : coproductDOC) {
                StringBuilder copMaterialMsg = new StringBuilder();
                DynamicObject copMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(coproductInfo, "copentrymaterial");
                MMCUtils.getDynamicObjectDynamicObjectData(coproductInfo, "copentryauxproperty");
                if (copMaterialDO != null) {
                    copMaterialMsg.append(copMaterialDO.getPkValue());
                }
                if (StringUtils.equals(copMaterialMsg.toString(), materialMsg.toString())) {
                    return true;
                }
            }

            return false;
        }
        return false;

    }

    /**
     * The query returns one flat row per BOM entry, so duplicate materials are kept. materialField
     * must be one of the queried columns, entrymaterial or entrymaterialid; any other name yields
     * an empty list. Rows whose key is zero are skipped.
     */
    private List<Long> queryMFTBOMEntryMaterialPK(List<Long> bomPkList, String materialField) {
        List<Long> materialPkList = new ArrayList<>(32);
        if (bomPkList == null || bomPkList.isEmpty()) {
            return materialPkList;
        }

        DynamicObjectCollection bomEntryInfoDOC = QueryServiceHelper.query("pdm_mftbom", "id,entry.entrymaterial,entry.entrymaterialid,entry.featuretype", new QFilter[]{new QFilter("id", "in", bomPkList)});
        if (bomEntryInfoDOC != null) {
            DataEntityPropertyCollection properties = bomEntryInfoDOC.getDynamicObjectType().getProperties();
            for (DynamicObject bomEntry : bomEntryInfoDOC) {
                if (properties.containsKey("entry." + materialField)) {
                    long materialPk = bomEntry.getLong("entry." + materialField);
                    if (materialPk > 0) {
                        materialPkList.add(materialPk);
                    }
                }
            }
        }


        return materialPkList;
    }

    /**
     * 通过主键查询BOM单据
     *
     * @param bomIds
     * @return
     */
    private DynamicObjectCollection queryMFTBOM(Long[] bomIds) {
        if (bomIds == null || bomIds.length < 1) {
            return null;
        }
        QFilter bomFilter = new QFilter("id", "in", bomIds);
        DynamicObject mftBom = ORM.create().newDynamicObject("pdm_mftbom");
        Object[] load = BusinessDataServiceHelper.load(bomIds, mftBom.getDynamicObjectType());
        if (load == null) {
            return null;
        }
        DynamicObjectCollection bomCollection = new DynamicObjectCollection();
        for (Object obj : load) {
            if (obj instanceof DynamicObject) {
                bomCollection.add((DynamicObject) obj);
            }
        }
        return bomCollection;
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabPageKey = event.getTabKey();
        IDataModel model = this.getModel();
        IFormView fv = this.getView();
        EntryGrid entryGrid = (EntryGrid) this.getControl("entry");
        AbstractGrid.GridState entryGS = entryGrid.getEntryState();
        // A negative focus row means no component row is selected.
        int entryRowIndex = entryGS.getFocusRow();
        TextEdit entryoperationnumber = fv.getControl("entryoperationnumber_ctrl");
        // Must-input on the operation number is turned off on every tab switch, before any branch
        // runs.
        entryoperationnumber.setMustInput(false);
        //工序用量、安装位置、控制单据。子页，主单据必须先要选择一行
        if (tabPageKey.equals("tabpage_entrycontrol") || tabPageKey.equals("tabpage_qtyentry") || tabPageKey.equals("tabpage_setupentry")) {
            String pageFlex = getTabFlexName(tabPageKey);
            // These sub-tabs work on a single component row. With none selected, their panel is
            // hidden and a tip is shown.
            if (entryRowIndex < 0) {
                if (tabPageKey.equalsIgnoreCase("tabpage_entrycontrol") || tabPageKey.equals("tabpage_qtyentry") || tabPageKey.equals("tabpage_setupentry")) {
                    fv.setVisible(false, pageFlex);
                    fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "BatchMFTBomRangeEditPlugin_47", "mmc-pdm-formplugin"));
                    return;
                }
            }

            DynamicObject entryDO = model.getEntryRowEntity("entry", entryRowIndex); //单据体

            // The control panel is made visible before the per-page check, which may hide the
            // requested page again.
            fv.setVisible(true, "flex_entrycontrol");
            boolean tpvFlag = checkTabPageVisible(fv, pageFlex, entryDO, entryRowIndex);
            if (!tpvFlag) {
                return;
            }
            BatchBomRangePropertyChange.updateTabPage(pageFlex, true, fv, this.getModel());
        } else if ("tabpage_matchctlentry".equals(tabPageKey) || "tabpage_chararule".equals(tabPageKey)) {
            if (entryRowIndex < 0) {
                fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "MFTBOMEdit_9", "mmc-fmm-formplugin"));
                return;
            }
            BatchBomEditBusiness.showTabPage(fv, model, entryRowIndex, tabPageKey);
        } else if ("workstationtab".equals(tabPageKey)) {
            // The row index is passed even when it is negative.
            BatchBomEditBusiness.showTabPageWS(fv, model, entryRowIndex);
        }

    }

    /**
     * Shows or hides the panel for pageFlex from the selected row's quantity type and material
     * attribute. Returns false when the panel must stay hidden or an input is missing. Returns
     * true for panels that are not checked here.
     */
    private boolean checkTabPageVisible(IFormView fv, String pageFlex, DynamicObject entryDO, int entryRowIndex) {
        if (fv == null || entryDO == null || entryRowIndex < 0) {
            return false;
        }
        String entryQtyType = entryDO.getString("entryqtytype");

        if ("flex_qtyentry".equalsIgnoreCase(pageFlex)) { //阶梯用量
            String entrymaterialattr = entryDO.getString("entrymaterialattr");
            // The step-quantity check ignores case here, but the setup-position check below is
            // case-sensitive.
            if (!MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {
                // Messages show a 1-based row number; for example, index 0 is reported as row 1.
                fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件的“用量类型”≠阶梯，不能设置阶梯用量。", "BatchMFTBomRangeEditPlugin_48", "mmc-pdm-formplugin"), entryRowIndex + 1));
                fv.setVisible(false, "flex_qtyentry");
                return false;
            } else {
                fv.setVisible(true, "flex_qtyentry");
                return true;
            }
        } else if ("flex_setupentry".equalsIgnoreCase(pageFlex)) { //安装位置
            String entrymaterialattr = entryDO.getString("entrymaterialattr");
            if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entryQtyType)) {
                fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件的“用量类型”为阶梯，不允许设置[安装位置]。", "BatchMFTBomRangeEditPlugin_49", "mmc-pdm-formplugin"), entryRowIndex + 1));
                fv.setVisible(false, "flex_setupentry");
                return false;
            } else if (MaterialAttrEnum.PHANTOMPART.getValue().equals(entrymaterialattr)) {
                fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件的[物料属性]是[虚拟件]，不能设置安装位置", "BatchMFTBomRangeEditPlugin_50", "mmc-pdm-formplugin"), entryRowIndex + 1));
                fv.setVisible(false, "flex_setupentry");
                return false;
            } else {
                fv.setVisible(true, "flex_setupentry");

                EntryGrid entryGrid = (EntryGrid) this.getControl("entry");
                // The quantity type is read again from the grid's data at the same index, not from
                // entryDO.
                DynamicObject entryObj = entryGrid.getEntryData().getDataEntitys()[entryRowIndex];
                String entryqtytype = entryObj.getString("entryqtytype");
                // When the quantity type is "C", both setup-position toolbars are hidden.
                if ("C".equals(entryqtytype)) {
                    fv.setVisible(false, "acpp_setupentry", "acptb_setupentry");
                } else {
                    fv.setVisible(true, "acpp_setupentry", "acptb_setupentry");
                }
                return true;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propertyName = event.getProperty().getName();
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            // Skips a change when the old and new values are both non-null and their text matches
            // ignoring case, so "abc" to "ABC" is not forwarded. A change to or from null is
            // always forwarded.
            if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
                continue;
            }
            propertyChanged(this.getView(), this.getModel(), propertyName, changeData);
        }
    }
}
