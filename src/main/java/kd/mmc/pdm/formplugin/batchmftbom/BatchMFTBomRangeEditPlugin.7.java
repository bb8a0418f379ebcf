package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * This is the form plugin for batch range edits of a manufacturing BOM. Controls suffixed with
 * _ctrl edit one entry row and are copied back to the matching entry field after each change.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        HyperLinkClickListener {
    //用于标识当前的批量变更哪个属性
    private List<String> modifyField = new ArrayList<>();
    /**
     * -1 means no change org is set. The value is passed to every material lookup.
     */
    private Long changeOrg = -1L;
    private String changeTypeParam = "A";

    /**
     * 控件、实体属性发生改变，联动赋值给实体，校验输入值
     */
    private void propertyChanged(IFormView fv, IDataModel dm, String propertyName, ChangeData changeData) {
        // The handler does nothing unless the view, the model, the change and a non-blank property
        // name are all present.
        if (fv != null && dm != null && !StringUtils.isBlank(propertyName) && changeData != null) {
            Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();
            //用量控件为自定义控件，此处强制进行类型转换。对old engrid的兼容保持。
            SubEntryGrid qtyEntryEG = getControl("qtyentry");
            SubEntryGrid setupEntryEG = getControl("setupentry");
            DynamicObject propertyValueCDDE = changeData.getDataEntity();
            // A value that is not a BigDecimal, including a cleared one, reaches the numeric
            // handlers as zero.
            BigDecimal propertyValueBigDecimal = newValue instanceof BigDecimal ? (BigDecimal) newValue : BigDecimal.ZERO;
            // The value stays -1 when the new value is not a DynamicObject or has no key, and
            // later checks for a positive key treat that as empty. Keys are expected to be Long.
            Long pkValue = -1L;
            if (newValue instanceof DynamicObject) {
                DynamicObject newValueDo = (DynamicObject) newValue;
                Object pkValueObj = newValueDo.getPkValue();
                if (pkValueObj != null) {
                    pkValue = (Long) pkValueObj;
                }
            }
            DynamicObject dynamicOldValue = (oldValue instanceof DynamicObject) ? (DynamicObject) oldValue : null;
            // The helper receives the same list instance before any case runs.
            BatchBomRangePropertyChange.setModifyField(modifyField);
            switch (propertyName) {
                case "featuretype":
                    BatchBomEditBusiness.setDefaultValueByFeatureType(dm, changeData, changeData.getRowIndex());
                    break;
                case "entrymaterial":
                case "new_entrymaterial": {
                    DynamicObject dynamicNewValue = (DynamicObject) newValue;
                    String changeType = MMCUtils.getDataModelStringData(dm, "changetype", changeData.getRowIndex());
                    //变更类型为C时，不处理原物料字段的变化
                    if ("C".equals(changeType)) {
                        if ("entrymaterial".equals(propertyName)) {
                            break;
                        }
                    }
                    BatchBomRangePropertyChange.entryMaterialChanged(fv, dm, propertyName, changeData.getRowIndex(),
                            dynamicOldValue, dynamicNewValue, this.changeOrg, null);
                    //刷新发料方式
                    fv.updateView("entryissuemode", changeData.getRowIndex());
                    //更新下 物料属性
                    fv.updateView("entrymaterialattr", changeData.getRowIndex());
                }
                break;
                case "entrymaterialid":
                    BatchBomEditBusiness.setEntryMaterialInfoByMaterial(dm, this.changeOrg, changeData, propertyName, "entrymaterial");
                    //刷新物料相关字段
                    fv.updateView("entrymaterial", changeData.getRowIndex());
                    fv.updateView("entryversion", changeData.getRowIndex());
                    fv.updateView("new_entryversion", changeData.getRowIndex());
                    fv.updateView("entryauxproperty", changeData.getRowIndex());
                    fv.updateView("new_entryauxproperty", changeData.getRowIndex());
                    fv.updateView("entryissuemode", changeData.getRowIndex());
                    fv.updateView("entryisjumplevel", changeData.getRowIndex());
                    fv.updateView("entryisbackflush", changeData.getRowIndex());
                    break;
                // The new-material side refreshes fewer fields than the original side: issue mode,
                // jump level and backflush are not refreshed.
                case "new_entrymaterialid":
                    BatchBomEditBusiness.setEntryMaterialInfoByMaterial(dm, this.changeOrg, changeData, propertyName, "new_entrymaterial");
                    fv.updateView("new_entrymaterial", changeData.getRowIndex());
                    fv.updateView("entryversion", changeData.getRowIndex());
                    fv.updateView("new_entryversion", changeData.getRowIndex());
                    fv.updateView("entryauxproperty", changeData.getRowIndex());
                    fv.updateView("new_entryauxproperty", changeData.getRowIndex());
                    break;
                case "entryvaliddate": //生效/失效日期发生变化
                case "entryinvaliddate": {
                    Date dateNewValue = (Date) changeData.getNewValue();
                    EntryGrid entryGrid = (EntryGrid) getControl("entry");
                    entryDataChanged(fv, dm, changeData.getRowIndex(), propertyName, dateNewValue, entryGrid, propertyValueCDDE, changeData.getOldValue());
                }
                break;
                case "entryqtytype": {
                    // String.valueOf turns a null value into the text "null", not into null.
                    String propertyValueStr = String.valueOf(changeData.getNewValue());
                    DynamicObject dataEntity = changeData.getDataEntity();
                    String propertyOldValueStr = String.valueOf(changeData.getOldValue());
                    qtyTypeChanged(fv, dm, changeData.getRowIndex(), propertyValueStr, dataEntity, propertyOldValueStr);
                }
                break;
                case "entryqtynumerator":
                case "entryqtydenominator":
                    entryQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal);
                    break;
                case "qtyentrybatchstartqty":
                case "qtyentrybatchendqty":
                    batchQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal,
                            qtyEntryEG, propertyValueCDDE, changeData.getOldValue());
                    break;

                case "setupentrysetuplocation":
                    setupChanged(fv, dm, changeData.getRowIndex(), propertyName, changeData.getNewValue(),
                            changeData.getOldValue(), setupEntryEG, propertyValueCDDE);
                    break;
                case "setupentryqty":
                    setUpQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, changeData.getOldValue(), propertyValueBigDecimal,
                            setupEntryEG, propertyValueCDDE);
                    break;
                case "entrymaterialattr":
                    batchMaterialATTR(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
                    break;
                case "entryownertype_ctrl":
                    batchOWNERType(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
                    break;
                case "entryisstockalloc_ctrl":
                    // The new value must be a non-null Boolean here, since it is unboxed directly.
                    batchStockAlloc(fv, dm, (boolean) newValue);
                    break;
                case "entryoutorg_ctrl":
                    batchOutORG(fv, dm, pkValue);
                    break;
                case "entrysupplyorg_ctrl":
                    batchSupplyORG(fv, dm, pkValue);
                    break;
                case "entrywarehouse_ctrl":
                case "entryoutwarehouse_ctrl":
                    batchWarehouse(fv, dm, propertyName, pkValue);
                    break;
                case "entryisbulkmaterial_ctrl":
                    // Bulk materials get a fixed issue mode, and the control is locked so the user
                    // cannot change it.
                    if (((boolean) newValue)) {//bulk物料，发料方式自动变为快速发料
                        dm.setValue("entryissuemode_ctrl", "11040");
                        fv.setEnable(false, new String[]{"entryissuemode_ctrl"});
                    } else {
                        // Unlocking goes through the shared helper with row -1 and the change
                        // type, not a plain setEnable.
                        BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entryissuemode_ctrl");
                    }
                    break;
                case "entryisjumplevel_ctrl": {//用量类型为阶梯时，不能设置为跳层
                    String entryqtytype = (String) dm.getValue("entryqtytype_ctrl");
                    // Qty type C (ladder, per the message) and jump level exclude each other. The
                    // row number shown to the user is 1-based, so it is rowIndex + 1.
                    if ((boolean) newValue && "C".equals(entryqtytype)) {
                        fv.showTipNotification(String.format(ResManager.loadKDString("选中行组件【用量类型】为【阶梯】，不能设置为跳层。", "BatchMFTBomRangeEditPlugin_51", "mmc-pdm-formplugin", new Object[0]), changeData.getRowIndex() + 1));
                        dm.setValue("entryisjumplevel_ctrl", false);
                        fv.updateView(propertyName, changeData.getRowIndex());
                        // Returning here skips the write-back below, so the rejected true value
                        // never reaches the entry row.
                        return;
                    }
                }
                break;
                case "qtyentryisstepfix": {
                    // The instanceof check also skips a null value.
                    if (newValue instanceof Boolean) {
                        if ((boolean) newValue) {
                            // A step-fixed qty row cannot carry a scrap rate, so it is forced to 0
                            // and locked on that row only.
                            dm.setValue("qtyentryscraprate", 0, changeData.getRowIndex());
                            fv.setEnable(false, changeData.getRowIndex(), new String[]{"qtyentryscraprate"});
                        } else {
                            fv.setEnable(true, changeData.getRowIndex(), new String[]{"qtyentryscraprate"});
                        }
                    }
                }
                break;
                default:
                    break;
            }
            // The edit controls map to one row of the entry grid through entryseq_ctrl, which is
            // 1-based. For example, seq 3 writes to row index 2, and a seq of 0 or less gives -1,
            // so nothing is written back.
            int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
            int entryRowIndex = entrySeq < 1 ? -1 : (entrySeq - 1);
            if (entryRowIndex >= 0) {
                //带_ctrl后缀的字段，统一回写到分录对应字段
                if (propertyName.contains("_ctrl")) {
                    if (propertyName.equalsIgnoreCase("entryowner_ctrl")
                            || propertyName.equalsIgnoreCase("entrysupplyorg_ctrl")
                            || propertyName.equalsIgnoreCase("entrywarehouse_ctrl")
                            || propertyName.equalsIgnoreCase("entrylocation_ctrl")
                            || propertyName.equalsIgnoreCase("entryoutorg_ctrl")
                            || propertyName.equalsIgnoreCase("entryoutwarehouse_ctrl")
                            || propertyName.equalsIgnoreCase("entryoutlocation_ctrl")
                            || propertyName.equalsIgnoreCase("entryreplaceplan_ctrl")) {
                        // Reference controls write only a primary key back, and a non-positive key
                        // becomes null. For example, a cleared supply org leaves pkValue at -1, so
                        // entrysupplyorg is set to null. The entry field name is the control name
                        // with every "_ctrl" removed.
                        dm.setValue(propertyName.replace("_ctrl", ""), pkValue == null ? null : pkValue <= 0 ? null : pkValue, entryRowIndex);
                    } else {
                        // Every other control containing "_ctrl" copies its raw new value, so the
                        // entry field must accept the same type as the control.
                        dm.setValue(propertyName.replace("_ctrl", ""), newValue, entryRowIndex);
                    }
                }
            }
        }
    }

    /**
     * 仓库发生变化，仓位不属于该仓库时清空，并按仓库是否启用仓位设置仓位可编辑
     */
    private void batchWarehouse(IFormView fv, IDataModel dm, String propertyName, Long propertyValuePK) {
        // Changing the issuing warehouse affects the issuing location, and changing the stock
        // warehouse affects the stock location.
        String locationKey = "entrylocation_ctrl";
        if (StringUtils.equalsIgnoreCase(propertyName, "entryoutwarehouse_ctrl")) {
            locationKey = "entryoutlocation_ctrl";
        }
        DynamicObject entryLocationDO = MMCUtils.getDataModelDynamicObjectData(dm, locationKey);
        Object entryLocationPKObj = entryLocationDO == null ? null : entryLocationDO.getPkValue();
        Long entryLocationPK;
        if (entryLocationPKObj == null) {
            entryLocationPK = 0L;
        } else {
            entryLocationPK = Long.parseLong(entryLocationPKObj.toString());
        }
        boolean isBelongWarehouse = false;
        boolean isopenlocation = false;
        // Without a positive warehouse key nothing is loaded, and both flags stay false. As a
        // result the location is cleared and locked.
        if (propertyValuePK > 0L) {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            sb.append("masterid");
            sb.append(", number");
            sb.append(", name");
            sb.append(", isopenlocation");
            sb.append(", entryentity");
            sb.append(", entryentity.seq");
            sb.append(", entryentity.location");
            sb.append(", entryentity.location.masterid");
            sb.append(", entryentity.location.number");
            sb.append(", entryentity.location.name");
            DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingle(propertyValuePK, "bd_warehouse", sb.toString());
            DynamicObjectCollection warehouseEntryDOC;
            int warehouseEntryDOCSize;
            if (warehouseDO == null) {
                warehouseEntryDOC = null;
                warehouseEntryDOCSize = 0;
            } else {
                warehouseEntryDOC = warehouseDO.getDynamicObjectCollection("entryentity");
                warehouseEntryDOCSize = warehouseEntryDOC.size();
            }
            isopenlocation = MMCUtils.getDynamicObjectBooleanData(warehouseDO, "isopenlocation");
            for (int index = 0; index < warehouseEntryDOCSize; index++) {
                if (warehouseEntryDOC == null || warehouseEntryDOC.isEmpty()) {
                    break;
                }
                DynamicObject warehouseEntryDO = warehouseEntryDOC.get(index);
                if (warehouseEntryDO == null) {
                    continue;
                }
                DynamicObject locationDO = MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                Object locationPKObj = locationDO == null ? null : locationDO.getPkValue();
                Long locationPK;
                if (locationPKObj == null) {
                    locationPK = 0L;
                } else {
                    locationPK = Long.parseLong(locationPKObj.toString());
                }
                // A location belongs to the warehouse only when both keys are positive and equal.
                // An unset location (0) never matches, so it is cleared.
                if (entryLocationPK > 0L && locationPK > 0L && locationPK.compareTo(entryLocationPK) == 0) {
                    isBelongWarehouse = true;
                }
            }
        }
        if (!isBelongWarehouse) {
            dm.setValue(locationKey, null);
        }
        // The location is editable only when the warehouse manages locations. Otherwise it is
        // locked and cleared, even when it matched.
        if (isopenlocation) {
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, locationKey);
        } else {
            fv.setEnable(false, new String[]{locationKey});
            dm.setValue(locationKey, null);
        }
    }

    /**
     * 供应组织发生变化，清空仓库、仓位并设置其可编辑性
     */
    private void batchSupplyORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
        // Choosing an org reopens the warehouse, but the location stays locked until a warehouse
        // with locations is chosen. Both fields are cleared because they belonged to the previous
        // org.
        if (propertyValuePK > 0L) {
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entrywarehouse_ctrl");
            fv.setEnable(false, new String[]{"entrylocation_ctrl"});
            fv.setVisible(true, new String[]{"entrywarehouse_ctrl", "entrylocation_ctrl"});
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
        } else {
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
            fv.setEnable(false, new String[]{"entrywarehouse_ctrl", "entrylocation_ctrl"});
        }
    }

    /**
     * 发料组织发生变化，清空发料仓库、发料仓位并设置其可编辑性
     */
    private void batchOutORG(IFormView fv, IDataModel dm, Long propertyValuePK) {
        // Same rule as the supply org, applied to the issuing warehouse and location.
        if (propertyValuePK > 0L) {
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entryoutwarehouse_ctrl");
            fv.setEnable(false, new String[]{"entryoutlocation_ctrl"});
            fv.setVisible(true, new String[]{"entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
        } else {
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
            fv.setEnable(false, new String[]{"entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
        }
    }

    /**
     * 交叉调拨发生变化，引发其它控件联动
     */
    private void batchStockAlloc(IFormView fv, IDataModel dm, boolean propertyValueBoolean) {
        // Turning this on only enables the issuing org. The issuing warehouse and location follow
        // once an org and a warehouse are chosen.
        if (propertyValueBoolean) {
            fv.setEnable(true, new String[]{"entryoutorg_ctrl"});
            fv.setVisible(true, new String[]{"entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
            dm.setValue("entryoutorg_ctrl", null);
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
        } else {
            // Turning this off clears, locks and hides all issuing fields, so stale issuing data
            // cannot remain.
            dm.setValue("entryoutorg_ctrl", null);
            dm.setValue("entryoutwarehouse_ctrl", null);
            dm.setValue("entryoutlocation_ctrl", null);
            fv.setEnable(false, new String[]{"entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
            fv.setVisible(false, new String[]{"entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
        }
    }

    /**
     * 货主类型发生变化：供应商/客户时启用货主，否则按物料生产信息带出供应信息
     */
    private void batchOWNERType(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {
        // Owner type is compared case-insensitively. Supplier and customer owners make the owner
        // editable and visible, and the supply fields are cleared because the owner now supplies
        // the material.
        if (MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(propertyValueStr)
                || MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(propertyValueStr)) {
            BatchBomRangePropertyChange.setContorlEnable(fv, true, -1, changeTypeParam, "entryowner_ctrl");
            fv.setVisible(true, "entryowner_ctrl");
            //可编辑,清除生产信息页字段
            dm.setValue("entrysupplyorg_ctrl", null);
            dm.setValue("entrywarehouse_ctrl", null);
            dm.setValue("entrylocation_ctrl", null);
            //发料方式，默认赋值快速发料
            dm.setValue("entryissuemode_ctrl", "11040");
            //交叉调拨，默认为否
            dm.setValue("entryisstockalloc_ctrl", false);
        } else {
            //非供应商/客户时货主不可编辑，并按物料生产信息带出
            fv.setEnable(false, new String[]{"entryowner_ctrl"});
            //bomMain页分录
            int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
            int entryRowIndex = entrySeq < 1 ? -1 : (entrySeq - 1);
            DynamicObject entryDO = dm.getEntryRowEntity("entry", entryRowIndex);
            if (entryDO == null) {
                return;
            }
            // Change type is read at the changed row, while the entry comes from entryseq_ctrl.
            // Type C takes supply data from the new material, and any other type takes it from the
            // original material.
            String changeType = MMCUtils.getDataModelStringData(dm, "changetype", rowIndex);
            String materFieldN;
            if (StringUtils.equals(changeType, "C")) {
                materFieldN = "new_entrymaterial";
            } else {
                materFieldN = "entrymaterial";
            }
            DynamicObject materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, materFieldN);
            //物料ID
            Long infoPk = MMCUtils.getDynamicObjectPK(materialInfDo);
            // The material field's primary key is used to load bd_materialmftinfo directly.
            // Nothing is loaded or filled when the key is 0 or missing.
            if (infoPk > 0L) {
                DynamicObject newMaterialInfo = BusinessDataServiceHelper.loadSingle(infoPk, "bd_materialmftinfo");
                //供应组织
                DynamicObject entrySupplyOrg = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "supplyorgunitid");
                Object entrySupplyOrgPKObject = entrySupplyOrg == null ? null : entrySupplyOrg.getPkValue();
                // A key that is absent or not a Long counts as 0 and is written as null. The same
                // rule is repeated for each field below.
                Long entrySupplyOrgPK = entrySupplyOrgPKObject instanceof Long ? (Long) entrySupplyOrgPKObject : 0L;
                dm.setValue("entrysupplyorg_ctrl", entrySupplyOrgPK <= 0L ? null : entrySupplyOrgPK);
                //仓库
                DynamicObject entrywarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "warehouse");
                Object entrywarehousePKObject = entrywarehouse == null ? null : entrywarehouse.getPkValue();
                Long entrywarehousePK = entrywarehousePKObject instanceof Long ? (Long) entrywarehousePKObject : 0L;
                dm.setValue("entrywarehouse_ctrl", entrywarehousePK <= 0L ? null : entrywarehousePK);
                //仓位
                DynamicObject entryLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "location");
                Object entryLocaltionPKObject = entryLocation == null ? null : entryLocation.getPkValue();
                Long entryLocaltionPK = entryLocaltionPKObject instanceof Long ? (Long) entryLocaltionPKObject : 0L;
                dm.setValue("entrylocation_ctrl", entryLocaltionPK <= 0L ? null : entryLocaltionPK);
                //发料方式 非批量物料才带出
                boolean isBulk = MMCUtils.getDynamicObjectBooleanData(entryDO, "entryisbulkmaterial");
                // A bulk material keeps the issue mode that was forced when bulk was switched on.
                if (!isBulk) {
                    dm.setValue("entryissuemode_ctrl", MMCUtils.getDynamicObjectData(newMaterialInfo, "issuemode"));
                }
                //交叉调拨
                Boolean entryIsStockAlloc = MMCUtils.getDynamicObjectBooleanData(newMaterialInfo, "isstockallot");
                dm.setValue("entryisstockalloc_ctrl", entryIsStockAlloc);
                //发料组织
                DynamicObject entryOutOrg = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outstorageunit");
                Object entryOutOrgPKObject = entryOutOrg == null ? null : entryOutOrg.getPkValue();
                Long entryOutOrgPK = entryOutOrgPKObject instanceof Long ? (Long) entryOutOrgPKObject : 0L;
                dm.setValue("entryoutorg_ctrl", entryOutOrgPK <= 0L ? null : entryOutOrgPK);
                //发料仓库
                DynamicObject entryOutWarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarehouse");
                Object entryOutWarehousePKObject = entryOutWarehouse == null ? null : entryOutWarehouse.getPkValue();
                Long entryOutWarehousePK = entryOutWarehousePKObject instanceof Long ? (Long) entryOutWarehousePKObject : 0L;
                dm.setValue("entryoutwarehouse_ctrl", entryOutWarehousePK <= 0L ? null : entryOutWarehousePK);
                //发料仓位
                DynamicObject entryOutLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarelocation");
                Object entryOutLocationPKObject = entryOutLocation == null ? null : entryOutLocation.getPkValue();
                Long entryOuLocationPK = entryOutLocationPKObject instanceof Long ? (Long) entryOutLocationPKObject : 0L;
                dm.setValue("entryoutlocation_ctrl", entryOuLocationPK <= 0L ? null : entryOuLocationPK);
            }
        }
    }
}
