/*
 * Builds a read-only difference table for the bill log. The rows in entryentity are grouped by the
 * ECN entry id they belong to. For every group with at least two rows, the first two rows in
 * changeflag order are compared, and only the fields that differ are shown as "before -> after"
 * text in entryentityshow. The display table is rebuilt on every data bind, and the form is then
 * marked unchanged.
 */
package kd.mmc.pdm.formplugin.eco;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;

/*
单据日志
 */
public class PdmEcoLogPlugin extends AbstractBillPlugIn {

    /**
     * Key of the display-only grid that the rows are written to.
     */
    private static final String ENTRYENTITYSHOW = "entryentityshow";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initEntryEntity();
        // Filling the display grid would otherwise mark the form as modified and prompt the user
        // to save on close.
        this.getModel().setDataChanged(false);
    }

    private void initEntryEntity() {
        // Old display rows are cleared first, so binding the data again does not duplicate them.
        this.getModel().deleteEntryData("entryentityshow");
        EntryGrid entryEntity = this.getControl(ENTRYENTITYSHOW);
        AbstractFormDataModel model = (AbstractFormDataModel) entryEntity.getModel();
        // beginInit and endInit wrap the batch insert, so rows are added in init mode rather than
        // as user edits.
        model.beginInit();
        // The column order here must match the argument order of every vs.addRow call, because
        // values are assigned by position.
        TableValueSetter vs = new TableValueSetter("entrymodeshow", "entrymaterialidshow", "baseunitshow", "tranqtyshow",
                "transtartdateshow", "acttimeshow", "ecotypeshow", "entrygroupnoshow", "entryrefnoshow", "estimatestatusshow",
                "groupkeyshow", "refkeyshow", "othersshow");
        //按照变更实体中的【ECN条目ID】分组
        DynamicObjectCollection entryentitys = this.getModel().getEntryEntity("entryentity");
        // groupingBy builds a HashMap, so the display rows follow the map's iteration order rather
        // than the entry order.
        Map<Long, List<DynamicObject>> map = entryentitys.stream().collect(Collectors.groupingBy(g -> g.getLong("ecobomentryid")));

        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            //按变更标识排序
            values = values.stream().sorted(Comparator.comparing(c -> c.getString("changeflag"))).collect(Collectors.toList());
            //只展示变更实体中存在两条或以上数据的条目
            if (values.size() >= 2) {
                // Mode, material and unit are descriptive, so they are taken from the first row
                // only and are not compared.
                DynamicObject dy0 = values.get(0);
                String entrymode = dy0.getString("entrymode");
                long entrymaterialid = dy0.getLong("entrymaterialid.id");

                DynamicObject baseunit = dy0.getDynamicObject("baseunit");
                // With no base unit, the unit id stays 0, precision stays 0, and the rounding mode
                // stays HALF_UP.
                long baseunitId = 0;
                //基本单位可能为空
                String precisionaccount = "";
                int precision = 0;
                if (baseunit != null) {
                    baseunitId = baseunit.getLong("id");
                    precisionaccount = baseunit.getString("precisionaccount");
                    precision = baseunit.getInt("precision");
                }

                //格式化变动用量所需 数据处理
                RoundingMode roundingMode = RoundingMode.HALF_UP;
                // Maps the unit's precision account to a rounding mode: "2" rounds down, "3"
                // rounds up, and anything else, including empty, rounds half up. For example,
                // 1.235 at precision 2 becomes 1.23 when rounding down and 1.24 in the other two
                // modes.
                if ("2".equals(precisionaccount)) {
                    //小数精度 向下舍入
                    roundingMode = RoundingMode.DOWN;
                } else if ("3".equals(precisionaccount)) {
                    //小数精度 向上舍入
                    roundingMode = RoundingMode.UP;
                }

                BigDecimal tranqtyshow0 = dy0.getBigDecimal("tranqty");
                Date transtartdateshow0 = dy0.getDate("transtartdate");
                Date acttimeshow0 = dy0.getDate("acttime");
                //获取成员变更类型标识
                String ecotypeshow0 = dy0.getString("ecotype.number");
                String estimatestatus0 = dy0.getString("estimatestatus");
                String others0 = dy0.getString("others");
                boolean groupkey0 = dy0.getBoolean("groupkey");
                boolean refkey0 = dy0.getBoolean("refkey");
                String entrygroupno0 = dy0.getString("entrygroupno");
                String entryrefno0 = dy0.getString("entryrefno");

                DynamicObject dy1 = values.get(1);
                BigDecimal tranqtyshow1 = dy1.getBigDecimal("tranqty");
                Date transtartdateshow1 = dy1.getDate("transtartdate");
                Date acttimeshow1 = dy1.getDate("acttime");
                String ecotypeshow1 = dy1.getString("ecotype.number");
                String estimatestatus1 = dy1.getString("estimatestatus");
                String others1 = dy1.getString("others");
                boolean groupkey1 = dy1.getBoolean("groupkey");
                boolean refkey1 = dy1.getBoolean("refkey");
                String entrygroupno1 = dy1.getString("entrygroupno");
                String entryrefno1 = dy1.getString("entryrefno");

                // If either quantity is null, the quantity column stays empty.
                String tranqtyshow = "";
                //变动用量处理 前后值不一致才记录差异
                if (tranqtyshow0 != null && tranqtyshow1 != null) {
                    // BigDecimal.equals also compares scale, so 0.00 and 0 would count as
                    // different. Mapping every zero to BigDecimal.ZERO keeps that from showing as
                    // a change.
                    if (BigDecimal.ZERO.compareTo(tranqtyshow0) == 0) {
                        //零值统一为BigDecimal.ZERO,避免精度不同影响比较
                        tranqtyshow0 = BigDecimal.ZERO;
                    }
                    if (BigDecimal.ZERO.compareTo(tranqtyshow1) == 0) {
                        //零值统一为BigDecimal.ZERO,避免精度不同影响比较
                        tranqtyshow1 = BigDecimal.ZERO;
                    }

                    //按单位精度格式化舍入
                    if (!tranqtyshow0.equals(tranqtyshow1)) {
                        //前值->后值
                        tranqtyshow = String.valueOf(tranqtyshow0.setScale(precision, roundingMode))
                                .concat(" -> ").concat(String.valueOf(tranqtyshow1.setScale(precision, roundingMode)));
                    } else {
                        tranqtyshow = "";
                    }
                }

                String transtartdate = "";
                // If either date is null, the column stays empty; otherwise each side is printed
                // with Date.toString.
                if (transtartdateshow0 != null && transtartdateshow1 != null) {
                    if (transtartdateshow0.compareTo(transtartdateshow1) != 0) {
                        transtartdate = String.valueOf(transtartdateshow0)
                                .concat(" -> ").concat(String.valueOf(transtartdateshow1));
                    } else {
                        transtartdate = "";
                    }
                }

                String acttime = "";
                if (acttimeshow0 != null && acttimeshow1 != null) {
                    if (acttimeshow0.compareTo(acttimeshow1) != 0) {
                        acttime = String.valueOf(acttimeshow0)
                                .concat(" -> ").concat(String.valueOf(acttimeshow1));
                    } else {
                        acttime = "";
                    }
                }

                String ecotype = "";
                // Objects.equals treats two nulls as equal. A null on only one side prints as the
                // text "null" through String.valueOf.
                if (!Objects.equals(ecotypeshow0, ecotypeshow1)) {
                    ecotype = String.valueOf(ecotypeshow0)
                            .concat(" -> ").concat(String.valueOf(ecotypeshow1));
                } else {
                    ecotype = "";
                }

                String estimatestatus = "";
                if (!Objects.equals(estimatestatus0, estimatestatus1)) {
                    // Both status codes are shown as localized names instead of raw codes.
                    estimatestatus = getEnumName(estimatestatus0).concat(" -> ").concat(String.valueOf(getEnumName(estimatestatus1)));
                } else {
                    estimatestatus = "";
                }

                String other = "";
                if (!Objects.equals(others0, others1)) {
                    other = String.valueOf(others0).concat(" -> ").concat(String.valueOf(others1));
                } else {
                    other = "";
                }

                String groupkey = "";
                // The booleans are shown as localized yes or no text.
                if (!Objects.equals(groupkey0, groupkey1)) {
                    groupkey = String.valueOf(getBooleanName(groupkey0)).concat(" -> ").concat(String.valueOf(getBooleanName(groupkey1)));
                } else {
                    groupkey = "";
                }

                String refkey = "";
                if (!Objects.equals(refkey0, refkey1)) {
                    refkey = String.valueOf(getBooleanName(refkey0)).concat(" -> ").concat(String.valueOf(getBooleanName(refkey1)));
                } else {
                    refkey = "";
                }

                String entrygroupno = "";
                if (!Objects.equals(entrygroupno0, entrygroupno1)) {
                    entrygroupno = String.valueOf(entrygroupno0).concat(" -> ").concat(String.valueOf(entrygroupno1));
                } else {
                    entrygroupno = "";
                }

                String entryrefno = "";
                if (!Objects.equals(entryrefno0, entryrefno1)) {
                    entryrefno = String.valueOf(entryrefno0).concat(" -> ").concat(String.valueOf(entryrefno1));
                } else {
                    entryrefno = "";
                }

                // A row is added for every group of two or more rows, even when every compared
                // column is empty.
                vs.addRow(entrymode, entrymaterialid, baseunitId, tranqtyshow, transtartdate, acttime, ecotype, entrygroupno, entryrefno,
                        estimatestatus, groupkey, refkey, other);
            }
        }
        // All collected rows are inserted in one batch, and updateView then repaints the grid.
        model.batchCreateNewEntryRow("entryentityshow", vs);
        model.endInit();
        this.getView().updateView("entryentityshow");
    }

    private String getBooleanName(boolean obj) {
        if (obj) {
            return ResManager.loadKDString("是", "PdmEcoLogPlugin_04", "mmc-pdm-formplugin");
        } else {
            return ResManager.loadKDString("否", "PdmEcoLogPlugin_05", "mmc-pdm-formplugin");
        }
    }

    /**
     * Maps "B" and "C" to their status names. Any other value, including null, falls through to
     * the default not-evaluated name.
     */
    private String getEnumName(String value) {
        if ("B".equals(value)) {
            return ResManager.loadKDString("评估中", "PdmEcoLogPlugin_02", "mmc-pdm-formplugin");
        } else if ("C".equals(value)) {
            return ResManager.loadKDString("评估完成", "PdmEcoLogPlugin_01", "mmc-pdm-formplugin");
        }
        return ResManager.loadKDString("未评估", "PdmEcoLogPlugin_03", "mmc-pdm-formplugin");
    }
}
