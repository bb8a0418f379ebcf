package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Form plugin for editing component rows of a batch manufacturing BOM range. Each handler checks
 * one edited cell against the rest of its row or entry, and puts the old value back when the check
 * fails.
 */
public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener, HyperLinkClickListener {

    private void batchMaterialATTR(IFormView fv, IDataModel dm, int rowIndex, String propertyValueStr) {

        if (rowIndex < 0 || fv == null || dm == null)
        {
            return;
        }

        // An empty attribute clears and locks the jump-level flag. Fabricated and externally
        // processed parts unlock it and keep its value. Purchased parts force it to false, and
        // phantom parts force it to true, both locked. Any other value leaves the flag as it is.
        if (StringUtils.isEmpty(propertyValueStr))
        {
            dm.setValue("entryisjumplevel", false, rowIndex);
            fv.setEnable(false, rowIndex, "entryisjumplevel");
        }
        else if (MaterialAttrEnum.FABRICATEDPART.getValue().equalsIgnoreCase(propertyValueStr) || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equalsIgnoreCase(propertyValueStr))
        {
            fv.setEnable(true, rowIndex, "entryisjumplevel");
        }
        else if (MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(propertyValueStr))
        {
            dm.setValue("entryisjumplevel", false, rowIndex);
            fv.setEnable(false, rowIndex, "entryisjumplevel");
        }
        else if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(propertyValueStr))
        {
            dm.setValue("entryisjumplevel", true, rowIndex);
            fv.setEnable(false, rowIndex, "entryisjumplevel");
        }

        // Runs on every call that gets past the argument checks, including when no attribute
        // branch matched.
        BatchBomRangePropertyChange.updateTabPage(null, false, fv, dm);
    }

    private void entryDataChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Date propertyValueDate, EntryGrid entryGrid, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        // The edited date is not yet in the model, so it comes from the argument and the other
        // date is read from the row.
        Date entryValidDate = propertyName.equalsIgnoreCase("entryvaliddate") ? propertyValueDate : (Date)dm.getValue("entryvaliddate", rowIndex.intValue());
        Date entryInvalidDate = propertyName.equalsIgnoreCase("entryinvaliddate") ? propertyValueDate : (Date)dm.getValue("entryinvaliddate", rowIndex.intValue());
        if (entryValidDate == null) {
            fv.showTipNotification(String.format(
                    ResManager.loadKDString("组件分录第%s行【生效日期】不能为空。", "BatchMFTBomRangeEditPlugin_52", "mmc-pdm-formplugin", new Object[0]),
                    rowIndex + 1));
            entryGrid.focusCell(rowIndex.intValue(), propertyName);

            if (propertyOldValueObj != null) {
                setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", propertyOldValueObj, rowIndex);
            } else {
                // With no old value, a cleared valid date falls back to the current time.
                setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", new Date(), rowIndex);
            }
            return;
        }
        if (entryInvalidDate == null) {
            fv.showTipNotification(String.format(ResManager.loadKDString("组件分录第%s行【失效日期】不能为空。", "BatchMFTBomRangeEditPlugin_53", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            entryGrid.focusCell(rowIndex.intValue(), propertyName);
            if (propertyOldValueObj != null) {
                setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate", propertyOldValueObj, rowIndex);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // With no old value, a cleared invalid date falls back to 2999-12-31 00:00:00.
                    setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate", simpleDateFormat.parse("2999-12-31 00:00:00"), rowIndex);
                } catch (ParseException e) {
                    throw new KDBizException(e, new ErrorCode("dateParseException", ResManager.loadKDString("日期转换错误", "BatchMFTBomRangeEditPlugin_54", "mmc-pdm-formplugin", new Object[0])), new Object[]{""});
                }
            }
            return;
        }
        // Only a valid date strictly after the invalid date is rejected, so equal dates pass.
        if (entryValidDate.after(entryInvalidDate)) {
            fv.showTipNotification(String.format(ResManager.loadKDString("组件分录第%s行【失效日期】必须大于【生效日期】。", "BatchMFTBomRangeEditPlugin_55", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            entryGrid.focusCell(rowIndex.intValue(), propertyName);
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
            return;
        }
    }


    private void qtyTypeChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyValueStr, DynamicObject propertyValueCDDE, String propertyOldValueObj) {
        if (rowIndex.intValue() < 0) {
            return;
        }
        DynamicObject entry = dm.getEntryRowEntity("entry", rowIndex.intValue());
        if (entry == null) {
            return;
        }
        DynamicObjectCollection setupEntryCol = entry.getDynamicObjectCollection("setupentry");
        if (setupEntryCol == null) {
            return;
        }
        DynamicObjectCollection qtyEntryCol = entry.getDynamicObjectCollection("qtyentry");
        if (qtyEntryCol == null) {
            return;
        }
        // Step quantities live in qtyentry and setup positions in setupentry. Choosing step
        // empties setupentry, and any other type empties qtyentry.
        if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
            setupEntryCol.clear();
            fv.updateView("setupentry");
        } else {
            qtyEntryCol.clear();
            fv.updateView("qtyentry");
        }
        IPageCache pc = getPageCache();
        String entryMaterialAttr = MMCUtils.getDataModelStringData(dm, "entrymaterialattr", rowIndex.intValue());
        String entryisjumplevel = MMCUtils.getDataModelStringData(dm, "entryisjumplevel", rowIndex.intValue());
        // A phantom part, or a row flagged as jump-level, cannot use step quantities. The type is
        // put back to its old value and no wastage rate is cached.
        if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr) && MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
            dm.beginInit();
            if (propertyValueCDDE != null) {
                propertyValueCDDE.beginInit();
                propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
                propertyValueCDDE.endInit();
            }
            dm.endInit();
            fv.updateView("entryqtytype", rowIndex.intValue());

            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件[物料属性]为[虚拟]，[用量类型]不能为[阶梯]。", "BatchMFTBomRangeEditPlugin_56", "mmc-pdm-formplugin", new Object[0]), rowIndex.intValue() + 1));
            return;
        }
        if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr) && "true".equalsIgnoreCase(entryisjumplevel)) {
            dm.beginInit();
            if (propertyValueCDDE != null) {
                propertyValueCDDE.beginInit();
                propertyValueCDDE.set("entryqtytype", propertyOldValueObj);
                propertyValueCDDE.endInit();
            }
            dm.endInit();
            fv.updateView("entryqtytype", rowIndex.intValue());
            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件为跳层件，[用量类型]不能为[阶梯]。", "BatchMFTBomRangeEditPlugin_57", "mmc-pdm-formplugin", new Object[0]), rowIndex.intValue() + 1));
            return;
        }
        if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
            DynamicObject bom = dm.getDataEntity();
            DynamicObject createorgDO = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
            // An org id of 0 means no creating org is set. Together with a material master id of
            // 0, it skips the material plan lookup.
            Long orgpk = Long.valueOf(0L);
            if (createorgDO != null)
                orgpk = Long.valueOf(Long.parseLong(createorgDO.getPkValue().toString()));
            DynamicObject entryDO = dm.getEntryRowEntity("entry", rowIndex.intValue());
            if (entryDO == null) {
                return;
            }
            DynamicObject materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
            DynamicObject entryMFTInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfDo, "masterid");
            Object entryMaterialDOPKObj = (entryMFTInfoMasterDO == null) ? null : entryMFTInfoMasterDO.getPkValue();
            Long entryMaterialDOPK = (entryMaterialDOPKObj == null) ? Long.valueOf(0L) : Long.valueOf(Long.parseLong(entryMaterialDOPKObj.toString()));
            BigDecimal wastagerate = new BigDecimal("0");
            if (entryMaterialDOPK.longValue() > 0L && orgpk.longValue() > 0L) {
                String selectFields = "masterid,wastagerate";
                QFilter[] filters = new QFilter[2];
                filters[0] = new QFilter("masterid", "=", entryMaterialDOPK);
                filters[1] = new QFilter("createorg", "=", orgpk);
                DynamicObject materialplanDO = BusinessDataServiceHelper.loadSingle("mpdm_materialplan", selectFields, filters);
                if (materialplanDO != null && materialplanDO.getBigDecimal("wastagerate") != null)
                    wastagerate = materialplanDO.getBigDecimal("wastagerate");
            }
            // Cached per material master as "wastagerate-<masterId>". The value is 0 when the
            // lookup is skipped, finds no record, or finds a null rate.
            pc.put("wastagerate-" + entryMaterialDOPK.toString(), String.valueOf(wastagerate));
        }
    }


    private void entryQtyChanged(IFormView fv, IDataModel dm, int rowIndex, String propertyName, BigDecimal propVal) {
        if (rowIndex < 0)
            return;
        // The edited field is not yet in the model, so its new value comes from the argument and
        // the other side is read from the row.
        BigDecimal entryQtyNumerator = propertyName.equalsIgnoreCase("entryqtynumerator") ? propVal : (BigDecimal)dm.getValue(
                "entryqtynumerator", rowIndex);
        BigDecimal entryQtyDenominator = propertyName.equalsIgnoreCase("entryqtydenominator") ? propVal : (BigDecimal)dm.getValue(
                "entryqtydenominator", rowIndex);
        // Null, zero or negative values on either side give a quantity of 0, so there is never a
        // division by zero.
        if (entryQtyNumerator == null || entryQtyDenominator == null || BigDecimal.ZERO.compareTo(entryQtyNumerator) >= 0 || BigDecimal.ZERO.compareTo(entryQtyDenominator) >= 0) {
            dm.setValue("entryqty", BigDecimal.ZERO, rowIndex);
        } else {
            // The quotient keeps the numerator's scale and any remainder rounds up, away from
            // zero. For example, 1 / 3 gives 1 when the numerator has scale 0, and 1.0000 / 3
            // gives 0.3334.
            BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, RoundingMode.UP);
            dm.setValue("entryqty", entryQty, rowIndex);
        }
    }


    private void batchQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, BigDecimal propertyValueBigDecimal, EntryGrid qtyEntryEG, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        // These reads take no row index, while the other rows below are read by index.
        BigDecimal qtyEntryBatchStartQty = propertyName.equalsIgnoreCase("qtyentrybatchstartqty") ? propertyValueBigDecimal : (BigDecimal)dm.getValue("qtyentrybatchstartqty");
        BigDecimal qtyEntryBatchEndQty = propertyName.equalsIgnoreCase("qtyentrybatchendqty") ? propertyValueBigDecimal : (BigDecimal)dm.getValue("qtyentrybatchendqty");
        // Start must be at least 0, end must be above 0, and start must stay below end.
        if (qtyEntryBatchStartQty == null || BigDecimal.ZERO.compareTo(qtyEntryBatchStartQty) > 0) {
            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行[批量开始]必须大于等于0。", "BatchMFTBomRangeEditPlugin_58", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        } else if (qtyEntryBatchEndQty == null || BigDecimal.ZERO.compareTo(qtyEntryBatchEndQty) >= 0) {
            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行[批量截止]必须大于0。", "BatchMFTBomRangeEditPlugin_59", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        } else if (qtyEntryBatchStartQty.compareTo(qtyEntryBatchEndQty) >= 0) {
            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行[批量截止]必须大于[批量开始]。", "BatchMFTBomRangeEditPlugin_60", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        } else {
            int qtyEntryRowCount = dm.getEntryRowCount("qtyentry");
            for (int index = 0; index < qtyEntryRowCount; index++) {
                if (index != rowIndex.intValue()) {
                    BigDecimal tmpBatchStartQty = (BigDecimal)dm.getValue("qtyentrybatchstartqty", index);
                    BigDecimal tmpBatchEndQty = (BigDecimal)dm.getValue("qtyentrybatchendqty", index);
                    // Ranges are compared as half-open. Start 0, end 100 and start 100, end 200
                    // may both exist, but start 50, end 150 overlaps the first. Rows with a
                    // missing bound are skipped, and only the first overlapping row is reported.
                    if (tmpBatchStartQty != null && tmpBatchEndQty != null &&
                            qtyEntryBatchStartQty.compareTo(tmpBatchEndQty) < 0 &&
                            qtyEntryBatchEndQty.compareTo(tmpBatchStartQty) > 0) {
                        fv.showTipNotification(String.format(ResManager.loadKDString("第%1$s行[批量开始]和[批量截止]与第%2$s行重叠。", "BatchMFTBomRangeEditPlugin_61", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1, index + 1));
                        qtyEntryEG.focusCell(rowIndex.intValue(), propertyName);
                        setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
                        return;
                    }
                }
            }
        }
    }


    private void setupChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Object propertyValueObj, Object propertyOldValueObj, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE) {
        if (rowIndex.intValue() < 0) {
            return;
        }
        // The location text may arrive in either of two forms. The first conversion wins when it
        // gives a non-empty result, and otherwise the second is used. An empty result leads to a
        // null current value and the row is rejected.
        LocaleString olvLS = OrmLocaleValueToLocaleString(propertyValueObj);
        LocaleString ldocLS = LocaleDynamicObjectCollectionToLocaleString(propertyValueObj, propertyName);
        LocaleString ls = null;
        if (olvLS == null) {
            if (ldocLS == null || ldocLS.size() == 0) {
                ls = new LocaleString();
            } else {
                ls = ldocLS;
            }
        } else if (olvLS.size() == 0) {
            ls = new LocaleString();
        } else {
            ls = olvLS;
        }
        String curLocaleValue = (ls.size() == 0) ? null : ls.getLocaleValue();
        if (StringUtils.isEmpty(curLocaleValue)) {
            fv.showTipNotification(String.format(ResManager.loadKDString("第%s行[安装位置]不能为空。", "BatchMFTBomRangeEditPlugin_62", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
            setupEntryEG.focusCell(rowIndex.intValue(), propertyName);
            dm.beginInit();
            if (propertyValueCDDE != null) {
                propertyValueCDDE.beginInit();
                // The old value goes through the same collection conversion before it is written
                // back.
                LocaleString oldcLS = LocaleDynamicObjectCollectionToLocaleString(propertyOldValueObj, propertyName);
                propertyValueCDDE.set(propertyName, oldcLS);
                propertyValueCDDE.endInit();
            }
            dm.endInit();
            fv.updateView(propertyName, rowIndex.intValue());
        }
    }


    private void setUpQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Object propertyOldValueObj, BigDecimal propertyValueBigDecimal, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE) {
        if (rowIndex.intValue() < 0) {
            return;
        }
        BigDecimal entryQty = (BigDecimal)dm.getValue("entryqty_set");
        int setupEntryRowCount = dm.getEntryRowCount("setupentry");
        BigDecimal setupEntryQtySum = BigDecimal.ZERO;
        for (int index = 0; index < setupEntryRowCount; index++) {
            if (index == rowIndex.intValue()) {
                // The edited row counts with its incoming value, since the model does not hold it
                // yet. A null or non-positive value counts as 0, and so does a null on any other
                // row.
                setupEntryQtySum = setupEntryQtySum.add((propertyValueBigDecimal != null && BigDecimal.ZERO.compareTo(propertyValueBigDecimal) < 0) ? propertyValueBigDecimal : BigDecimal.ZERO);
            } else {
                BigDecimal tmpSetupEntryQty;
                if (dm.getValue("setupentryqty", index) == null) {
                    tmpSetupEntryQty = BigDecimal.ZERO;
                } else {
                    tmpSetupEntryQty = (BigDecimal)dm.getValue("setupentryqty", index);
                }
                setupEntryQtySum = setupEntryQtySum.add(tmpSetupEntryQty);
            }
        }
        // The sum may equal the total but not exceed it. For example, with a total of 10 and other
        // rows at 4 and 3, entering 4 gives 11 and the edit is put back.
        if (entryQty.compareTo(setupEntryQtySum) < 0) {
            fv.showTipNotification(ResManager.loadKDString("[组件数量]之合不能大于[总数量]。", "BatchMFTBomRangeEditPlugin_63", "mmc-pdm-formplugin", new Object[0]));
            setupEntryEG.focusCell(rowIndex.intValue(), propertyName);
            setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        }
    }

    /**
     * Puts a rejected value back. The old value is written straight onto the row object, not
     * through the model's setValue, inside a beginInit/endInit bracket on both model and row.
     * updateView then redraws the cell, since a direct set does not refresh the grid by itself.
     * With a null row object only the redraw runs.
     */
    public static void setOldValue(IFormView fv, IDataModel dm, DynamicObject propertyValueCDDE, String propertyName, Object oldObject, int row) {
        dm.beginInit();
        if (propertyValueCDDE != null) {
            propertyValueCDDE.beginInit();
            propertyValueCDDE.set(propertyName, oldObject);
            propertyValueCDDE.endInit();
        }
        dm.endInit();
        fv.updateView(propertyName, row);
    }
}
