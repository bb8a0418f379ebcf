package kd.mmc.pdm.formplugin.ecoplatform;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {


    public static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * 保存数据
     *
     * @param idSet
     * @param selectRows 选中的行
     * @return -1：数据不一致；2：有变化并已保存；1：无变化
     */
    private int saveData(Set<Long> idSet, int[] selectRows) {

        int selectSize = selectRows.length;
        // 变更单主键
        Set<Long> ecoIdSet = new HashSet<>(selectSize);
        // 变更单BOM分录主键
        Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);

        // 已审核变更单主键
        Set<Long> auditEcoIdSet = new HashSet<>(selectSize);
        // 已审核变更单BOM分录主键
        Set<Long> auditEcoBomentryIdSet = new HashSet<>(selectSize);

        // 定义key:bom主键=>value:参考编号分录集合的映射
        Map<Long, Set<String>> ecoBomRefNoMap = new HashMap<>(16);

        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            Long ecoId = this.getLongValue("ecoid", rowIndex);
            ecoIdSet.add(ecoId);

            Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
            ecoBomentryIdSet.add(ecoBomEntryId);

            Long ecoBomEntryAfterId = this.getLongValue("ecoentryafterid", rowIndex);
            if (!ecoBomEntryAfterId.equals(0L)) {
                ecoBomentryIdSet.add(ecoBomEntryAfterId);
            }
            boolean isEditGroupKey = this.isEditGroupKey(rowIndex);
            boolean isEditRefKey = this.isEditRefKey(rowIndex);

            // 参考键编号为空的情况下,需要把是否参考键的字段强制设置为false
            if (!isEditRefKey) {
                String refNo = this.getStringValue("entryrefno", rowIndex);
                boolean isRefKey = this.getBooleanValue("refkey", rowIndex);
                if (isRefKey && PlatformUtils.isNullString(refNo)) {
                    this.setValue("refkey", Boolean.FALSE, rowIndex);
                }
            }

            // 分组键编号为空的情况下,需要把是否分组键的字段强制设置为false
            if (!isEditGroupKey) {
                String groupNo = this.getStringValue("entrygroupno", rowIndex);
                boolean isGroupGKey = this.getBooleanValue("groupkey", rowIndex);
                if (isGroupGKey && PlatformUtils.isNullString(groupNo)) {
                    this.setValue("groupkey", Boolean.FALSE, rowIndex);
                }
            }

            // 过滤变更单状态为已审核,未终止的数据
            if (this.isAuditStatus(null, rowIndex)) {
                auditEcoIdSet.add(ecoId);
                auditEcoBomentryIdSet.add(ecoBomEntryId);
                if (!ecoBomEntryAfterId.equals(0L)) {
                    auditEcoBomentryIdSet.add(ecoBomEntryAfterId);
                }
            }

        }
        // 获取组合键、参考键计算的临时对象
        Map<Long, DynamicObject> keyMap = this.getTempKeyData(auditEcoIdSet, auditEcoBomentryIdSet, selectRows);

        // 构造参数ecoId =>变更单据
        Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        // 构造参数ecoBomEntryId =>变更单BOM分录
        Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);

        // 收集要更新的变更单
        List<DynamicObject> updateEcoBillList = new ArrayList<>(selectSize);
        // 收集要更新的BOM分录
        List<DynamicObject> updateEcoBomEntryList = new ArrayList<>(selectSize);
        // 收集要更新的日志
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(selectSize);
        Map<Long, DynamicObject> ecoRecordLogMap = new HashMap<>(selectSize);

        boolean hasChange = false;
        // 需要执行的扩展字段更新SQL
        List<String> updateExtDBList = new ArrayList<>(16);

        // 存储已审核变更单中有变化的BOM分录ID集合
        Set<Long> updateEcoBomEntryIdSet = new HashSet<>(16);

        // 存储变更类型勾选了自动更新订单的BOM分录ID集合
        Set<Long> allEcoBomEntryIdSet = new HashSet<>(16);

        // 更新组合键列表SQL语句的参数集合
        List<Object[]> paramList1 = new ArrayList<>(16);
        // 更新参考键列表SQL语句的参数集合
        List<Object[]> paramList2 = new ArrayList<>(16);

        Set<Long> ecoBomIdSet = new HashSet<>(16);

        //收集行信息,手工保存时如果实施时间不同步,则主键行的实施时间赋值不同步行,并且全局提示不同步信息,不必中断保存
        StringBuilder acttimeAutoAdjustSb = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 变更日志备注
        String logremark = ResManager.loadKDString("工程变更控制平台-手工更新BOM", "EcoBomPlatFormQueryPlugin_90", "mmc-pdm-formplugin");

        // 以下代码的开发原则：尽量把DB查询、修改放到循环外面
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];

            Long ecoId = this.getLongValue("ecoid", rowIndex);
            Long ecoEntryId = this.getLongValue("ecopentryid", rowIndex);

            Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
            Long ecoBomEntryAfterId = this.getLongValue("ecoentryafterid", rowIndex);

            String entryGroupno = this.getStringValue("entrygroupno", rowIndex);
            String entryRefno = this.getStringValue("entryrefno", rowIndex);
            boolean isRefKey = this.getBooleanValue("refkey", rowIndex);
            boolean isGroupKey = this.getBooleanValue("groupkey", rowIndex);
            String estimateStatus = this.getStringValue("estimatestatus", rowIndex);

            Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
            DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
            Date transtartdate = this.getDateValue("transtartdate", rowIndex);

            Date acttime = this.getDateValue("acttime", rowIndex);
            Date pentryValidDate = this.getDateValue("pentryvaliddate", rowIndex);

            BigDecimal tranQty = this.getBigDecimalValue("tranqty", rowIndex);
            String extchangejson = this.getStringValue("extchangejson", rowIndex);
            String acttimeAdjustRemark = this.getStringValue("acttimeadjustremark", rowIndex);

            DynamicObject keyDy = keyMap.get(ecoBomEntryId);
            //如果是主键行则直接赋值,如果不是主键行则用主键的实施时间赋值,提示不同步信息
            if (keyDy != null) {
                Long entryId = keyDy.getLong("entryid");
                if (entryId.equals(ecoBomEntryId)) {
                    keyDy.set("acttime", acttime);
                } else {
                    Date acttime2 = keyDy.getDate("acttime");
                    if (acttime2 != null) {
                        if (PlatformUtils.isDiffDate(acttime2, acttime)) {
                            // 实施时间不一致，请调整
                            acttimeAutoAdjustSb.append(String.format(ResManager.loadKDString("第[%1$s]行的实施时间[%2$s]与主键行的实施时间[%3$s]不一致，请调整.", "EcoBomPlatFormQueryPlugin_83", "mmc-pdm-formplugin"), (rowIndex + 1), sdf.format(acttime), sdf.format(acttime2)));
                        }
                        this.setValue("acttime", acttime2, rowIndex);
                    }
                }
            }


            // 判断变更前后的值是否有变化
            // 判断哪些字段变化了，根据eco id、bom分录id、变更后的BOM分录id
            int diffType = isDiff(rowIndex, ecoBillDataMap, ecoBomEntryDataMap);

            if (diffType == -1) {
                // 如果数据不一致的情况下，直接退出，不允许操作
                return -1;
            }

            if (diffType != 0 || !StringUtils.isEmpty(extchangejson)) {

                this.genExtUpdateSql(extchangejson, "fentryid", "fentryid", ecoEntryId, (ecoBomEntryAfterId == null || ecoBomEntryAfterId.equals(0L)) ? ecoBomEntryId : ecoBomEntryAfterId, updateExtDBList);

                hasChange = true;

                // 获取数据，用于做一些记录
                DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
                DynamicObject ecoBillEntry = this.getEcoBillEntryDynamicObject(ecoBill, ecoEntryId);

                // 更新变更单
                Long ecoTypeNew = ecoType == null ? 0L : ecoType.getLong("id");
                Long ecoTypeOld = 0L;
                if (ecoBillEntry != null && ecoBillEntry.getDynamicObject("ecotype") != null) {
                    ecoTypeOld = ecoBillEntry.getDynamicObject("ecotype").getLong("id");
                }
                if (null != ecoBillEntry && (diffType == 1 || diffType == 3)) {

                    // 更新变更单分录
                    ecoBillEntry.set("ecotype", ecoType);
                    ecoBillEntry.set("pentryvaliddate", pentryValidDate);

                    // 收集要更新的变更单
                    PlatformUtils.addList(updateEcoBillList, ecoBill);
                }

                // 是否需要更新BOM
                if (diffType == 2 || diffType == 3 || !StringUtils.isEmpty(extchangejson)) {

                    // 获取当前日志
                    DynamicObject ecoRecordLog = null;
                    DynamicObjectCollection entrys = null;

                    DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);

                    if (this.isAuditStatus(ecoBill, -1) && null != ecoBillEntry) {
                        // 若变更单为审核状态，记录记录之前的日志A行
                        ecoRecordLog = this.getEcoLogDynamicObject(ecoBill, ecoBillEntry, ecoRecordLogMap, ecoRecordLogList, logremark);
                        entrys = ecoRecordLog.getDynamicObjectCollection("entryentity");
                        addEcoLogEntry(ecoTypeOld, entrys, ecoBomEntry, "A", "");
                    }

                    BigDecimal tranQtyOld = ecoBomEntry.getBigDecimal("tranqty");

                    // 数量、分组、参考信息有变化时，记录需要重算键值的BOM
                    if (tranQty.compareTo(tranQtyOld) != 0
                            || !entryGroupno.equals(ecoBomEntry.getString("entrygroupno"))
                            || !entryRefno.equals(ecoBomEntry.getString("entryrefno"))
                            || PlatformUtils.isDiffBoolean(isRefKey, ecoBomEntry.getBoolean("refkey"))
                            || PlatformUtils.isDiffBoolean(isGroupKey, ecoBomEntry.getBoolean("groupkey"))) {

                        ecoBomIdSet.add(ecoBomEntry.getLong("ecobomid"));

                        // 参考编号有变化
                        if (!entryRefno.equals(ecoBomEntry.getString("entryrefno"))) {
                            // 根据BOM主键获取对应的需要更新的参考编号分录集合
                            Set<String> clearRefnoSet = ecoBomRefNoMap.get(ecoBomEntry.getLong("ecobomid"));
                            if (clearRefnoSet == null) {
                                clearRefnoSet = new HashSet<>(16);
                            }
                            if (!PlatformUtils.isNullString(entryRefno)) {
                                clearRefnoSet.add(entryRefno);
                            }
                            if (!PlatformUtils.isNullString(ecoBomEntry.getString("entryrefno"))) {
                                clearRefnoSet.add(ecoBomEntry.getString("entryrefno"));
                            }
                            ecoBomRefNoMap.put(ecoBomEntry.getLong("ecobomid"), clearRefnoSet);
                        }

                    }

                    // 查询替代分录
                    DynamicObject ecoBomEntryAfter = null;
                    // 变更分录的方式
                    String entrymode = ecoBomEntry.getString("entrymode");

                    // 根据工程变更类型，重新计算预估状态
                    String estimateStatusNew = estimateStatus;
                    if (this.isAuditStatus(ecoBill, -1)) {
                        // 若变更单为审核状态，重新计算预估状态
                        estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
                    }

                    // 更新完成后的数据
                    if ("B".equals(entrymode)) {
                        ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
                        if (null != ecoBomEntryAfter) {
                            // 设置物料清单的生效时间
                            ecoBomEntryAfter.set("entryvaliddate", acttime);
                            // 设置实施时间
                            ecoBomEntryAfter.set("acttime", acttime);
                            // 更新对应BOM行的预估状态
                            ecoBomEntryAfter.set("estimatestatus", estimateStatusNew);
                            // 将参考编号、分组编号写入到物料清单中
                            ecoBomEntryAfter.set("entryrefno", entryRefno);
                            ecoBomEntryAfter.set("entrygroupno", entryGroupno);
                            PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntryAfter);
                        }
                    }

                    // 更新EcoBomEntry信息
                    ecoBomEntry.set("entrygroupno", entryGroupno);
                    ecoBomEntry.set("groupkey", isGroupKey);
                    ecoBomEntry.set("transtartdate", transtartdate);
                    ecoBomEntry.set("acttime", acttime);
                    ecoBomEntry.set("tranqty", tranQty);
                    ecoBomEntry.set("entryrefno", entryRefno);
                    ecoBomEntry.set("refkey", isRefKey);
                    ecoBomEntry.set("estimatestatus", estimateStatusNew);

                    PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntry);

                    if (ecoRecordLog != null && entrys != null && this.isAuditStatus(ecoBill, -1)) {
                        DynamicObject logEntry = addEcoLogEntry(ecoTypeNew, entrys, ecoBomEntry, "B", (extchangejson + " " + acttimeAdjustRemark));
                        if (logEntry != null && keyDy != null) {
                            //同步主键行的值
                            Long entryId = keyDy.getLong("entryid");
                            if (entryId.equals(ecoBomEntryId)) {
                                logEntry.set("groupkey", Boolean.valueOf(keyDy.getBoolean("groupkey")));
                                logEntry.set("refkey", Boolean.valueOf(keyDy.getBoolean("refkey")));
                            }
                        }
                    }

                    if (isGroupKey) {
                        Object[] param = {"0", ecoBomId, entryGroupno, ecoBomEntryId};
                        paramList1.add(param);
                    }

                    if (isRefKey) {
                        Object[] param = {"0", entryRefno, ecoBomEntryId};
                        paramList2.add(param);
                    }
                }

                // 已审核的变更单，收集需要同步更新关联数据的分录
                if (this.isAuditStatus(ecoBill, -1)) {
                    updateEcoBomEntryIdSet.add(ecoBomEntryId);

                    // 变更类型勾选了自动更新订单时，收集需要生成库存变更的分录
                    if (ecoType != null && ecoType.getBoolean("autoupdateorder")) {
                        allEcoBomEntryIdSet.add(ecoBomEntryId);
                        if (!PlatformUtils.isNullLong(ecoBomEntryAfterId)) {
                            allEcoBomEntryIdSet.add(ecoBomEntryAfterId);
                        }
                    }
                }
            }
        }

        if (hasChange) {
            // 一并保存数据，启用事务
            TXHandle required = TX.required();
            try {
                // 更新变更单
                if (!updateEcoBillList.isEmpty()) {
                    SaveServiceHelper.update(updateEcoBillList.toArray(new DynamicObject[updateEcoBillList.size()]), OperateOption.create());
                }
                // 更新变更单BOM分录
                if (!updateEcoBomEntryList.isEmpty()) {
                    SaveServiceHelper.update(updateEcoBomEntryList.toArray(new DynamicObject[updateEcoBomEntryList.size()]), OperateOption.create());
                }
                // 新增变更单BOM变更记录
                if (!ecoRecordLogList.isEmpty()) {
                    // 更新记录
                    SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]), OperateOption.create());
                }

                if (!updateExtDBList.isEmpty()) {
                    for (String sqls : updateExtDBList) {
                        this.execSql(sqls);
                    }
                }
                //更新SCM侧BOM的参考键、分组键
                if (!paramList1.isEmpty()) {
                    DB.executeBatch(EcoBomPlatFormQueryPlugin.scmDBRoute,
                            " update t_fmm_ecobomentry set fgroupkey = ? where fid = ? and fentrygroupnos = ? and fentryid  <> ? ", paramList1);
                }

                if (!paramList2.isEmpty()) {
                    DB.executeBatch(EcoBomPlatFormQueryPlugin.scmDBRoute,
                            " update t_fmm_ecobomentry set frefkey = ? where fentryrefnos = ? and fentryid  <> ? and festimatestatus <> 'C' ", paramList2);
                }

                if (!ecoBomIdSet.isEmpty()) {
                    EcoUtils.updateEcoBomKeyByEcoBomId(ecoBomIdSet, ecoBomRefNoMap);
                }

                if (!updateEcoBomEntryIdSet.isEmpty()) {
                    List<DynamicObject> othersEcoBomEntryList = EcoUtils.updateRefDataActtime(updateEcoBomEntryIdSet, "updatebom");
                    EcoUtils.updateMftBomData(othersEcoBomEntryList, "updatebom");
                }

            } catch (Exception throwable) {
                required.markRollback();
                throw throwable;
            } finally {
                required.close();
            }
            if (!allEcoBomEntryIdSet.isEmpty()) {
                // 生成库存变更
                Map<String, Object> xMap = GetEcoEffectOrderBusiness.getInstance().createStockChangeByKey(allEcoBomEntryIdSet, true);
                String errorMsg = xMap.get("errormsg") == null ? "" : xMap.get("errormsg").toString();
                if (!StringUtils.isEmpty(errorMsg)) {
                    this.getView().showTipNotification(errorMsg);
                }
            }
        }
        if (!hasChange && acttimeAutoAdjustSb.length() > 1) {
            this.getView().showTipNotification(acttimeAutoAdjustSb.toString());
        }
        return hasChange ? 2 : 1;
    }

    private void execSql(String sqls) {
        DB.execute(EcoBomPlatFormQueryPlugin.scmDBRoute, sqls);
    }

    private int returnAndShowMessage(int returnCode, String message) {
        if (!StringUtils.isEmpty(message)) {

            if (returnCode == -1) {
                // 操作发生错误
                this.getView().showMessage(ResManager.loadKDString("操作发生错误", "EcoBomPlatFormQueryPlugin_21", "mmc-pdm-formplugin"), message, MessageTypes.Default);
            } else {
                this.getView().showTipNotification(message);
            }
        }
        return returnCode;
    }
}
