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
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.ActTimeBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeValidataBusiness;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Row checks over the report's selected rows. Every row number shown to the user is the row index
 * plus one.
 */
public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        HyperLinkClickListener
{
    private String checkDataValidate(int rowIndex)
    {
        // Rows without an act time are not validated and produce an empty message.
        if (getValue("acttime", rowIndex) == null)
        {
            return "";
        }

        // 组装Acttime实体
        ActTimeBean bean = genActtimeBean(rowIndex);

        String chkMsg = ActTimeValidataBusiness.getInstance().checkValidData(bean);

        // Messages from checkValidData are prefixed with the row index plus one.
        if (!StringUtils.isEmpty(chkMsg))
        {
            return String.format(
                    ResManager.loadKDString("第[%1$s]行:%2$s", "EcoBomPlatFormQueryPlugin_87",
                            "mmc-pdm-formplugin", new Object[0]),
                    Integer.valueOf(rowIndex + 1), chkMsg);
        }

        // A missing product valid date is an error only when the change type's adjusttype is B.
        if (getValue("pentryvaliddate", rowIndex) == null)
        {
            DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
            if (ecoType != null)
            {
                String adjusttype = ecoType.getString("adjusttype");
                if ("B".equals(adjusttype))
                {
                    return String.format(
                            ResManager.loadKDString("第[%1$s]行:产品信息生效时间不允许为空",
                                    "EcoBomPlatFormQueryPlugin_94", "mmc-pdm-formplugin",
                                    new Object[0]),
                            Integer.valueOf(rowIndex + 1));
                }
            }
        }

        // At this point chkMsg has passed the emptiness check, so no error text is returned.
        return chkMsg;
    }

    private ActTimeBean genActtimeBean(int rowIndex)
    {

        Date actTime = (Date) getValue("acttime", rowIndex);

        Date entryValidDate = (Date) getValue("entryvaliddate", rowIndex);

        Date entryInValidDate = (Date) getValue("entryinvaliddate", rowIndex);

        Long ecoBillId = getLongValue("ecoid", rowIndex);

        String ecoBillNumber = getStringValue("billno", rowIndex);

        String entrymode = getStringValue("entrymode", rowIndex);

        String billStatus = getStringValue("billstatus", rowIndex);

        Long mftBomEntryId = getLongValue("bomentryid", rowIndex);
        // afterbomentryid is read only for entry mode B. Other modes pass 0.
        Long mftBomEntryAfterId = Long.valueOf(0L);
        if ("B".equals(entrymode))
        {
            mftBomEntryAfterId = getLongValue("afterbomentryid", rowIndex);
        }
        Long materialId = getMaterialId(rowIndex);
        // When neither material field is set, the feature type ID is used instead. If that is also
        // missing, the bean gets 0.
        if ((materialId == null) || (materialId.equals(Long.valueOf(0L))))
        {
            materialId = getFeatureTypeId(rowIndex);
        }
        return new ActTimeBean(actTime, entryValidDate, entryInValidDate, mftBomEntryId,
                mftBomEntryAfterId, ecoBillId, ecoBillNumber, entrymode, billStatus, materialId);
    }

    private Long getMaterialId(int rowIndex)
    {
        // The after value takes precedence over the before value. When both are empty, 0 is
        // returned rather than null.
        DynamicObject material = getDynamicObjectValue("aftermaterial", rowIndex);
        if (material == null)
        {
            material = getDynamicObjectValue("beforematerial", rowIndex);
        }

        return material == null ? Long.valueOf(0L) : Long.valueOf(material.getLong("id"));
    }

    private Long getFeatureTypeId(int rowIndex)
    {
        DynamicObject featureType = getDynamicObjectValue("afterfeaturetype", rowIndex);
        if (featureType == null)
        {
            featureType = getDynamicObjectValue("beforefeaturetype", rowIndex);
        }

        return featureType == null ? Long.valueOf(0L) : Long.valueOf(featureType.getLong("id"));
    }

    /**
     * 判断选中的行所在的变更单中数据的变更类型是否一致
     * 
     * @param selectRows 选中的行索引
     * @return 一致时返回true
     */
    private boolean checkSelectDataCoType(int[] selectRows)
    {
        StringBuilder message = new StringBuilder();
        Map<Long, Long> selectMap = new HashMap(16);
        for (int i = 0; i < selectRows.length; i++)
        {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
            Long ecoTypeId = Long.valueOf(0L);
            if (ecoType != null)
            {
                ecoTypeId = Long.valueOf(ecoType.getLong("id"));
            }

            // The first selected row for each ecopentryid sets the expected change type. A missing
            // ecotype counts as 0, so mixing rows with and without one is also reported.
            if (!selectMap.containsKey(pentryId))
            {
                selectMap.put(pentryId, ecoTypeId);
            }
            else
            {
                Long ecoTypeOldId = selectMap.get(pentryId);
                if (!ecoTypeId.equals(ecoTypeOldId))
                {
                    message.append(String.format(
                            ResManager.loadKDString(
                                    "第[%s]行变更单的同一产品类型，存在不同的变更类型，请重新设置或重新选择。",
                                    "EcoBomPlatFormQueryPlugin_24", "mmc-pdm-formplugin",
                                    new Object[0]),
                            Integer.valueOf(realSeq)));
                }
            }
        }
        // All conflicts are collected and shown in one notification. An empty selection passes.
        if (message.length() > 0)
        {
            getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * 判断是否禁用成组号的使用，结果缓存在页面缓存中
     * 
     * @return 禁用时返回true
     */
    private boolean isDisableGroupNo()
    {
        String value = getPageCache().get("isDisableGroupNo");
        // The flag is cached as "true" or "false" text. An empty entry means it has not been read
        // yet, so PlatformUtils.isDisableGroupNo runs only once per page cache.
        if (StringUtils.isEmpty(value))
        {
            boolean isDisableGroupNo = PlatformUtils.isDisableGroupNo();
            value = isDisableGroupNo ? "true" : "false";
            getPageCache().put("isDisableGroupNo", value);
        }

        return "true".equalsIgnoreCase(value);
    }

    /**
     * 判断选中的行对应的组件数据是否满足成组号的规则
     * 
     * @param selectRows 选中的行索引
     * @return 满足时返回true
     */
    private boolean checkSelectDataGroupNo(int[] selectRows, String opKey,
            BeforeDoOperationEventArgs e)
    {
        // With group numbers disabled, none of the group-number rules apply and the selection
        // passes.
        if (isDisableGroupNo())
        {
            return true;
        }

        StringBuilder message = new StringBuilder();
        // key-成组号 value-实施时间
        Map<String, String> addMap = new HashMap(16);
        Map<String, String> disableMap = new HashMap(16);

        Map<String, Date> maxActtimeMap = new HashMap(16);

        // key-成组号 value-最大生效时间
        Map<String, Date> maxValidDateMap = new HashMap(16);
        Map<String, Date> minInValidDateMap = new HashMap(16);
        // key-成组号 value-成组主键行的实施时间
        Map<String, Date> keyDateMap = new HashMap(16);
        // key-变更单物料的主键ID value-变更单物料的分录序号
        Map<Long, Integer> rowMap = new HashMap(16);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 选择物料分录的主键ID
        Set<Long> selectEcoEntryIdSet = new HashSet(16);
        // 基于选择行涉及到分录的主键ID
        Set<Long> updateEcoEntryIdSet = new HashSet(16);
        // 基于选择行涉及到物料分录的主键ID
        Set<Long> updatePEntryIdSet = new HashSet(16);
        // 成组号字符串 value-首条数据的实施时间
        Map<String, String> keyStringActTimeMap = new HashMap(16);
        // 成组号字符串 value-关联实施号
        Map<String, String> groupMap = new HashMap(16);
        // 成组号字符串 value-物料行主键ID
        Map<String, Long> keyRowMap = new HashMap(16);
        // 成组号字符串 value-true-变更单物料行中存在成组主键行
        Map<String, Boolean> hasKeyMap = new HashMap(16);
        // 未填写成组号的数据分录行主键ID（变更单的物料行主键ID）
        Set<Long> noGroupNoEntryIdSet = new HashSet(16);
        // 1、判断成组号相关条件
        for (int i = 0; i < selectRows.length; i++)
        {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long ecoEntryId = getLongValue("ecoentryid", rowIndex);
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            String groupNo = getStringValue("entrygroupno", rowIndex);
            String refNo = getStringValue("entryrefno", rowIndex);
            getLongValue("ecobomid", rowIndex);
            String entrymode = getStringValue("entrymode", rowIndex);

            Date actTime = getDateValue("acttime", rowIndex);
            Date entryValidDate = getDateValue("entryvaliddate", rowIndex);
            Date entryInValidDate = getDateValue("entryinvaliddate", rowIndex);
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            boolean isEditGroupKey = isEditGroupKey(rowIndex);

            updateEcoEntryIdSet.add(ecoEntryId);
            updatePEntryIdSet.add(pentryId);
            // rowMap keeps the last selected row index for each ecopentryid. Phase 4 uses it for
            // ecobomid and for the row number in its messages.
            rowMap.put(pentryId, rowIndex);
            // 1.1、（选择的成组号为空）成组主键行不允许成组号为空
            if ((isGroupKey) && (PlatformUtils.isNullString(groupNo)) && (isEditGroupKey))
            {
                message.append(String.format(
                        ResManager.loadKDString("第[%1$s]行变更单为成组主键行，但没录入成组号，不允许。",
                                "EcoBomPlatFormQueryPlugin_45", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(realSeq)));
            }

            // 1.2、记录未填写成组号的分录主键ID
            else if (PlatformUtils.isNullString(groupNo))
            {
                noGroupNoEntryIdSet.add(ecoEntryId);
            }

            // 实施方式为B、C的不判断成组号规则
            else if ((!"B".equals(entrymode)) && (!"C".equals(entrymode)))
            {
                // 1.3、成组号分录的实施时间不允许为空
                if (actTime == null)
                {
                    message.append(String.format(ResManager.loadKDString(
                            "第[%1$s]行变更单存在成组号[%2$s]，但实施时间为空，不允许。",
                            "EcoBomPlatFormQueryPlugin_34", "mmc-pdm-formplugin", new Object[0]),
                            Integer.valueOf(realSeq), groupNo));
                }
                // 1.4、若存在则判断成组主键唯一，若不存在成组主键，则判断关联实施时间值为一致
                else
                {
                    // 1.4.1、记录选择分录主键ID
                    selectEcoEntryIdSet.add(ecoEntryId);
                    // 1.4.2、数据的成组主键联合字符串(变更单的物料行主键ID与成组号)
                    String keyString = PlatformUtils.getUnionString(pentryId, groupNo);
                    // 1.4.3、选中行的记录的成组号如果是成组主键行，则需要判断不允许多个成组主键行
                    if (isGroupKey)
                    {
                        // 1.4.3.1成组号重复需要判断成组主键行不能多行
                        Long keyRowEntryId = keyRowMap.get(keyString);
                        if (!PlatformUtils.isNullLong(keyRowEntryId))
                        {
                            // 第【 %1$s 】行变更单的成组号【 %2$s 】存在多行成组主键，不允许。
                            message.append(String.format(ResManager.loadKDString(
                                    "第[%1$s]行变更单的成组号[%2$s]存在多行成组主键，不允许。",
                                    "EcoBomPlatFormQueryPlugin_46", "mmc-pdm-formplugin",
                                    new Object[0]), new Object[] {Integer.valueOf(realSeq), groupNo}));
                            // The extra key row is reported and then skipped entirely, so it adds
                            // nothing to the date, mode, reference number or key maps.
                            continue;
                        }
                        // 1.4.3.2若此行为主键行，则记录主键行分录主键ID与对应的实施时间
                        keyRowMap.put(keyString, ecoEntryId);
                        keyDateMap.put(keyString, actTime);
                    }
                    // 1.4.4、获取最大最小生效时间
                    Date maxEntryValidDate = maxValidDateMap.get(keyString);
                    if ((maxEntryValidDate == null)
                            || (maxEntryValidDate.compareTo(entryValidDate) < 0))
                    {
                        maxValidDateMap.put(keyString, entryValidDate);
                    }
                    Date minEntryInValidDate = minInValidDateMap.get(keyString);
                    if ((minEntryInValidDate == null)
                            || (minEntryInValidDate.compareTo(entryInValidDate) > 0))
                    {
                        minInValidDateMap.put(keyString, entryInValidDate);
                    }
                    // 1.4.5、记录实施时间及新增、失效的成组号
                    String actTimeString = sdf.format(actTime);
                    Date oldActtime = maxActtimeMap.get(keyString);
                    if ((oldActtime == null) || (oldActtime.before(actTime)))
                    {
                        maxActtimeMap.put(keyString, actTime);
                    }
                    if (keyStringActTimeMap.get(keyString) == null)
                    {
                        keyStringActTimeMap.put(keyString, actTimeString);
                    }
                    String cacheActTimeString = keyStringActTimeMap.get(keyString);
                    // Later steps use only whether a key is present in addMap or disableMap. When
                    // several rows share a key, the last act time string is kept.
                    if ("A".equals(entrymode))
                    {
                        addMap.put(keyString, actTimeString);
                    }
                    else if ("E".equals(entrymode))
                    {
                        disableMap.put(keyString, actTimeString);
                    }
                    if (!PlatformUtils.isNullString(refNo))
                    {
                        // Every row of a group that carries a reference number must carry the same
                        // one. Rows without one are not compared.
                        if (groupMap.containsKey(keyString))
                        {
                            String oldEntryrefno = groupMap.get(keyString);
                            if (!oldEntryrefno.equals(refNo))
                            {
                                message.append(String.format(ResManager.loadKDString(
                                        "第[%1$s]行变更单的成组号[%2$s]存在多个关联实施号，不允许。",
                                        "EcoBomPlatFormQueryPlugin_68", "mmc-pdm-formplugin",
                                        new Object[0]), new Object[] {Integer.valueOf(realSeq), groupNo}));

                                // Skipping here leaves this row's key flag unrecorded in
                                // hasKeyMap.
                                continue;
                            }
                        }
                        groupMap.put(keyString, refNo);
                    }
                    // Only rows with an editable key flag take part. A group counts as having a
                    // key row once any selected key row appears, and later rows never clear that.
                    if (isEditGroupKey)
                    {
                        if (!hasKeyMap.containsKey(keyString))
                        {
                            hasKeyMap.put(keyString, Boolean.valueOf(false));
                        }
                        if ((isGroupKey) && (!PlatformUtils.isNullString(groupNo)))
                        {
                            hasKeyMap.put(keyString, Boolean.valueOf(true));
                        }
                    }
                }
            }
        }

        // Returning here is what lets phase 3 use actTime directly. Every row with a group number
        // and an entry mode other than B or C has already passed the null check on acttime, so
        // actTime there is never null.
        if (message.length() > 0)
        {
            getView().showTipNotification(message.toString());
            return false;
        }

        // 2、判断成组主键行是否存在
        for (Map.Entry<String, Boolean> keyMaps : hasKeyMap.entrySet())
        {
            String keyString = keyMaps.getKey();
            boolean isKey = keyMaps.getValue().booleanValue();
            // Groups whose key row was not among the selection are checked through
            // EcoUtils.checkHasGroupKey, which is given the selected entry IDs.
            if (!isKey)
            {
                Long pentryId = PlatformUtils.getEcoBomId(keyString);
                String groupNo = PlatformUtils.getGroupNo(keyString);
                if (!EcoUtils.checkHasGroupKey(pentryId, groupNo, selectEcoEntryIdSet))
                {
                    // 成组号【 %1$s 】不存在成组主键，不允许。
                    message.append(String.format(ResManager.loadKDString("成组号[%1$s]不存在成组主键，不允许。",
                            "EcoBomPlatFormQueryPlugin_69", "mmc-pdm-formplugin", new Object[0]),
                            groupNo));
                }
            }
        }

        if (message.length() > 0)
        {
            getView().showTipNotification(message.toString());
            return false;
        }

        // 3、其他相关规则判断
        for (int i = 0; i < selectRows.length; i++)
        {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            String groupNo = getStringValue("entrygroupno", rowIndex);

            String entrymode = getStringValue("entrymode", rowIndex);
            // 3.1、判断成组号分录的实施时间在主件组件分录信息最大最小生效时间
            Date actTime = getDateValue("acttime", rowIndex);
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            if ((!PlatformUtils.isNullString(groupNo)) && (!"B".equals(entrymode)) && (!"C".equals(entrymode)))
            {
                String keyString = PlatformUtils.getUnionString(pentryId, groupNo);
                Date maxEntryValidDate = maxValidDateMap.get(keyString);
                Date minEntryInValidDate = minInValidDateMap.get(keyString);
                // The allowed window is the overlap of all selected rows in the group, from the
                // latest valid date to the earliest invalid date. Example: rows valid from day 5
                // and day 10 and invalid from day 40 and day 30 give a window of day 10 to day 30,
                // with both ends allowed.
                if ((maxEntryValidDate != null) && (minEntryInValidDate != null)
                        && ((actTime.before(maxEntryValidDate)) || (actTime.after(minEntryInValidDate))))
                {
                    // 第【 %1$s 】行变更单存在成组号【 %2$s 】，但实施时间【 %3$s 】不介于成组号对应的最大生效时间【 %4$s
                    // 】与最小失效时间【 %5$s 】之间，不允许。
                    message.append(String.format(ResManager.loadKDString("第[%1$s]行变更单存在成组号[%2$s]，但实施时间[%3$s]不介于成组号对应的最大生效时间[%4$s]与最小失效时间[%5$s]之间，不允许。",
                            "EcoBomPlatFormQueryPlugin_40", "mmc-pdm-formplugin", new Object[0]),
                            new Object[] {Integer.valueOf(realSeq), groupNo, sdf.format(actTime),
                                    sdf.format(maxEntryValidDate), sdf.format(minEntryInValidDate)}));
                } else if (!isGroupKey && isAuditStatus(null, rowIndex)) {
                    Date keyRowActTime = keyDateMap.get(keyString);
                    // No key row of this group was among the selection, so the key row act time is
                    // read from stored data. If none is found, the row is not checked.
                    if (keyRowActTime == null)
                    {
                        keyRowActTime = EcoUtils.getGroupNoEcoBomKeyActtime(pentryId, groupNo);
                    }
                    // Times are compared as second-precision strings, so act times that differ
                    // only in milliseconds still count as equal.
                    if ((keyRowActTime != null) && (!sdf.format(actTime).equals(sdf.format(keyRowActTime))))
                    {
                        message.append(String.format(ResManager.loadKDString("第[%1$s]行变更单存在成组号[%2$s]，但实施时间[%3$s]不等于成组主键行的实施时间[%4$s]。",
                                "EcoBomPlatFormQueryPlugin_51", "mmc-pdm-formplugin", new Object[0]),
                                new Object[] {Integer.valueOf(realSeq), groupNo, sdf.format(actTime),
                                        sdf.format(keyRowActTime)}));
                    }
                }
            }
        }

        if (message.length() > 0)
        {
            getView().showTipNotification(message.toString());
            return false;
        }

        // 4、成组号需同时存在新增与失效的分录
        Map<String, Map<String, String>> typeMap = EcoUtils.getOtherGroupNos(updatePEntryIdSet,
                updateEcoEntryIdSet, noGroupNoEntryIdSet);
        // Additions and disables for other group numbers are merged in first, so the pairing check
        // below covers them as well as the selected rows.
        if (typeMap != null)
        {
            EcoUtils.addToMap(typeMap.get("A"), addMap);
            EcoUtils.addToMap(typeMap.get("E"), disableMap);
        }

        for (Map.Entry<String, String> addEntrys : addMap.entrySet())
        {
            String keyString = addEntrys.getKey();
            // A group that only adds must have entries with mode E under the same ecobomid and
            // group number. Rows selected without a group number do not count toward that. The row
            // number in the message comes from rowMap.
            if (!disableMap.containsKey(keyString))
            {
                Long pentryid = PlatformUtils.getEcoBomId(keyString);
                String groupNo = PlatformUtils.getGroupNo(keyString);
                int rowIndex = rowMap.get(pentryid).intValue();
                Long ecoBomId = getLongValue("ecobomid", rowIndex);
                Set<Long> allEcoEntryIdSet = PlatFormQueryDataHelper.getEcoBomEntryAllGroupNoData(
                        ecoBomId, groupNo, "E");
                if ((allEcoEntryIdSet != null) && (!allEcoEntryIdSet.isEmpty())
                        && (noGroupNoEntryIdSet != null) && (!noGroupNoEntryIdSet.isEmpty()))
                {
                    allEcoEntryIdSet.removeAll(noGroupNoEntryIdSet);
                }
                if ((allEcoEntryIdSet == null) || (allEcoEntryIdSet.isEmpty()))
                {
                    // 第[%1$s]行数据的成组号[%2$s]没有同时存在新增与失效的组件数据。
                    message.append(String.format(
                            ResManager.loadKDString("第[%1$s]行数据的成组号[%2$s]没有同时存在新增与失效的组件数据。",
                                    "EcoBomPlatFormQueryPlugin_35", "mmc-pdm-opplugin",
                                    new Object[0]), new Object[] {Integer.valueOf(rowIndex + 1), groupNo}));
                }
            }
        }
        for (Map.Entry<String, String> disableEntrys : disableMap.entrySet())
        {
            String keyString = disableEntrys.getKey();
            // This mirrors the loop above: a group that only disables needs entries with mode A.
            if (!addMap.containsKey(keyString))
            {
                Long pentryid = PlatformUtils.getEcoBomId(keyString);
                String groupNo = PlatformUtils.getGroupNo(keyString);
                int rowIndex = rowMap.get(pentryid).intValue();
                Long ecoBomId = getLongValue("ecobomid", rowIndex);
                Set<Long> allEcoEntryIdSet = PlatFormQueryDataHelper.getEcoBomEntryAllGroupNoData(
                        ecoBomId, groupNo, "A");
                if ((allEcoEntryIdSet != null) && (!allEcoEntryIdSet.isEmpty())
                        && (noGroupNoEntryIdSet != null) && (!noGroupNoEntryIdSet.isEmpty()))
                {
                    allEcoEntryIdSet.removeAll(noGroupNoEntryIdSet);
                }
                if ((allEcoEntryIdSet == null) || (allEcoEntryIdSet.isEmpty()))
                {
                    // 第[%1$s]行数据的成组号[%2$s]没有同时存在新增与失效的组件数据。
                    message.append(String.format(
                            ResManager.loadKDString("第[%1$s]行数据的成组号[%2$s]没有同时存在新增与失效的组件数据。",
                                    "EcoBomPlatFormQueryPlugin_35", "mmc-pdm-opplugin",
                                    new Object[0]), new Object[] {Integer.valueOf(rowIndex + 1), groupNo}));
                }
            }
        }

        if (message.length() > 0)
        {
            getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
}
