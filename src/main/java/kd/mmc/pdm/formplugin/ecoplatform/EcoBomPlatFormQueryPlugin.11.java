package kd.mmc.pdm.formplugin.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Checks the selected rows in two passes and returns false after showing all collected
     * messages. The first pass requires one valid date per product entry. The second requires all
     * of a BOM's component entries to be selected when an adjust type "B" entry has a changed
     * valid date.
     */
    private boolean checkSelectDataPEntryValidDate(int[] selectRows, String opKey,
                                                   BeforeDoOperationEventArgs e) {
        StringBuilder message = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<Long, Date> newDataMap = new HashMap<Long, Date>(16);
        Map<Long, Set<Long>> selectMap = new HashMap<Long, Set<Long>>(16);
        Set<Long> ecoBomIdSet = new HashSet<Long>(16);
        Set<Long> ecoIdSet = new HashSet<Long>(16);
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            // One-based row number, used only in messages.
            int realSeq = rowIndex + 1;
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            Long ecoEntryId = getLongValue("ecoentryid", rowIndex);
            Long ecoEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
            Date pentryValidDate = getDateValue("pentryvaliddate", rowIndex);
            Long ecoId = getLongValue("ecoid", rowIndex);
            Long ecoBomId = getLongValue("ecobomid", rowIndex);
            // The first row seen for a product entry sets its reference date. Later rows for that
            // entry must match it.
            Date oldPentryValidDate = newDataMap.get(pentryId);
            if (oldPentryValidDate == null) {
                newDataMap.put(pentryId, pentryValidDate);
            } else {
                if (PlatformUtils.isDiffDate(oldPentryValidDate, pentryValidDate)) {
                    message.append(String.format(ResManager.loadKDString(
                                    "\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u7684\u4ea7\u54c1\u751f\u6548\u65f6\u95f4[%2$s]\u4e0e\u5176\u5b83\u884c\u4e0d\u4e00\u81f4[%3$s]\uff0c\u4e0d\u5141\u8bb8\u3002",
                                    "EcoBomPlatFormQueryPlugin_99", "mmc-pdm-formplugin", new Object[0]),
                            realSeq, sdf.format(pentryValidDate), sdf.format(oldPentryValidDate)));
                    // A mismatched row is not collected. The method returns false before the
                    // collections are used anyway.
                    continue;
                }
            }
            // 获取选中行变更单分录
            Set<Long> selectSet = selectMap.get(pentryId);
            if (selectSet == null) {
                selectSet = new HashSet<Long>(16);
            }
            selectSet.add(ecoEntryId);
            // An after-entry id of 0 means there is none. Leaving it out keeps the selected count
            // from growing by a placeholder.
            if (!ecoEntryAfterId.equals(0L)) {
                selectSet.add(ecoEntryAfterId);
            }
            // Put back so a newly created set is kept.
            selectMap.put(pentryId, selectSet);
            // 收集BOMID与变更单ID
            ecoBomIdSet.add(ecoBomId);
            ecoIdSet.add(ecoId);
        }
        // 不相同不再继续执行
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        // 获取所有的BOM分录信息
        if (!ecoBomIdSet.isEmpty()) {
            Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
            QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
            Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(filter);
            // 判断数据合法性
            Set<Long> execPEntryIdSet = new HashSet<Long>(16);
            for (int i = 0; i < selectRows.length; i++) {
                int rowIndex = selectRows[i];
                int realSeq = rowIndex + 1;
                Long pentryId = getLongValue("ecopentryid", rowIndex);
                // Each product entry is checked once. The first selected row stands for the rest,
                // since the first pass ensured all its rows share one valid date.
                if (!execPEntryIdSet.add(pentryId)) {
                    continue;
                }
                Date pentryValidDate = getDateValue("pentryvaliddate", rowIndex);
                Long ecoId = getLongValue("ecoid", rowIndex);
                Long ecoBomId = getLongValue("ecobomid", rowIndex);
                DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
                DynamicObject ecoPEntry = getEcoBillEntryDynamicObject(ecoBill, pentryId);
                Date oldPentryValidDate = null;
                if (ecoPEntry != null) {
                    oldPentryValidDate = ecoPEntry.getDate("pentryvaliddate");
                }
                DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
                // 调整类型为B并且生效时间有改动
                if (ecoType != null && "B".equals(ecoType.getString("adjusttype"))
                        && PlatformUtils.isDiffDate(oldPentryValidDate, pentryValidDate)) {
                    Set<Long> allEcoBomEntryIdSet = getAllEcoBomEntryIdSet(ecoBomEntryDataMap, ecoBomId);
                    Set<Long> selectEcoBomEntryIdSet = selectMap.get(pentryId);
                    // Only counts are compared, not ids. For example, a BOM with 3 component
                    // entries where only 2 are selected under this product entry is rejected.
                    if (allEcoBomEntryIdSet.size() > selectEcoBomEntryIdSet.size()) {
                        message.append(String.format(ResManager.loadKDString(
                                        "\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u8fdb\u884c\u4e86\u4ea7\u54c1\u751f\u6548\u65f6\u95f4\u5b57\u6bb5\u4fee\u6539\uff0c\u4f46\u662f\u672c\u6b21\u66f4\u65b0\u672a\u9009\u62e9\u8be5\u4ea7\u54c1\u5206\u5f55\u4fe1\u606f\u5bf9\u5e94\u7684\u5168\u90e8\u7ec4\u4ef6\u5206\u5f55\uff0c\u4e0d\u5141\u8bb8\u3002",
                                        "EcoBomPlatFormQueryPlugin_100", "mmc-pdm-formplugin", new Object[0]),
                                realSeq));
                    }
                }
            }
        }
        // 不相同不再继续执行
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Scans every loaded entry and returns the map keys whose ecobomid matches.
     */
    private Set<Long> getAllEcoBomEntryIdSet(Map<Long, DynamicObject> ecoBomEntryDataMap, Long ecoBomId) {
        Set<Long> allIdSet = new HashSet<Long>(16);
        for (Map.Entry<Long, DynamicObject> entrys : ecoBomEntryDataMap.entrySet()) {
            DynamicObject entry = entrys.getValue();
            if (ecoBomId.equals(entry.getLong("ecobomid"))) {
                allIdSet.add(entrys.getKey());
            }
        }
        return allIdSet;
    }

}
