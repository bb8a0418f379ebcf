package kd.mmc.pdm.formplugin.ecoplatform;

import java.math.BigDecimal;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.ext.AbstractEstimateEndExtPlugin;
import kd.mmc.pdm.business.ecoplatform.ext.EcoEstimateStatusUpdateUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 模块           :PDM—工程变更
 * 单据           :ECO平台
 * 功能说明       :BOM变更平台
 */
public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin  implements  BeforeF7SelectListener,HyperLinkClickListener {
    private static final Log log=LogFactory.getLog(EcoBomPlatFormQueryPlugin.class);

    /**
     * 手工评估完成
     * @param idSet
     * @param selectRows  一开始选定的行
     */
    private int handEstimateEnd(Set<Long>idSet, int[]selectRows) {
        //先找出所有选中的BOM变更单据;2.选择产品的状态在C的评估完成不需要处理
        Set<Long> ecoBomEntryIdSet=new HashSet<Long>(16);
        for(int i=0;i<selectRows.length;i++){
            int rowIndex=selectRows[i];
            ecoBomEntryIdSet.add(getLongValue("ecoentryid",rowIndex));
        }
        String execname= ResManager.loadKDString("手工评估完成","EcoBomPlatFormQueryPlugin_66",
                "mmc-pdm-formplugin",new Object[0]);
        String  logremark=ResManager.loadKDString("工程变更控制平台-手工评估完成","EcoBomPlatFormQueryPlugin_91",
                "mmc-pdm-formplugin",new Object[0]);
        if(!ecoBomEntryIdSet.isEmpty()){
            //所有有依赖与被依赖关系的变更行ID
            Set<Long> allEcoBomEntryIdSet=EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
            DynamicObject[]dycoll=EcoUtils.getAllEcoBomEntryDynamicObject(allEcoBomEntryIdSet);
            if(dycoll!=null && dycoll.length>0){
                int allSize=dycoll.length;
                List<DynamicObject> updateDyList=new ArrayList<DynamicObject>(allSize);
                DynamicObject ecoBill=null;
                Map<Long,DynamicObject> ecoRecordLogMap=new HashMap<Long, DynamicObject>(16);
                List<DynamicObject> ecoRecordLogList=new ArrayList<DynamicObject>(16);
                for(int i=0;i<allSize;i++){
                    DynamicObject dy=dycoll[i];
                    // Rows already at C are skipped and get no log entries. They still stay in
                    // allEcoBomEntryIdSet and are passed to addEsEndRecord and the extension
                    // plugin.
                    if(!"C".equals(dy.getString("estimatestatus"))){
                        Long ecoBomId=dy.getLong("ecobomid");
                        Set<Long> ecoBomIdSet=new HashSet<Long>(16);
                        ecoBomIdSet.add(ecoBomId);
                        DynamicObject[] ecoBills=EcoUtils.getEcoChangeBillData(ecoBomIdSet);
                        // Only the first bill returned for this ecobomid is used.
                        ecoBill=ecoBills[0];
                        DynamicObject ecoPentry=EcoUtils.getEcoPEntry(ecoBill,ecoBomId);
                        if(ecoPentry!=null){
                            // The same map and list are passed on every row. The records that end
                            // up in the list are saved together inside the transaction below.
                            DynamicObject ecoRecordLog=getEcoLogDynamicObject(ecoBill,ecoPentry,ecoRecordLogMap,ecoRecordLogList,logremark);
                            DynamicObjectCollection entrys =ecoRecordLog.getDynamicObjectCollection("entryentity");
                            // Entry "A" is written before the status changes and "B" after it, so
                            // the log holds the row before and after. Swapping the order would log
                            // C twice.
                            addEcoLogEntry(null,entrys,dy,"A","");
                            dy.set("estimatestatus","C");
                            updateDyList.add(dy);
                            addEcoLogEntry(null,entrys,dy,"B",execname);
                        }
                    }
                }
                //更新和处理下游的变更类型
                TXHandle required = TX.required();
                try {
                    if(!updateDyList.isEmpty()){
                        // This runs before the save and gets the originally selected ids, not the
                        // widened set.
                        List<DynamicObject> pointList=EcoUtils.updateContinuityPointEcnData(updateDyList,"handEstimateEnd",ecoBomEntryIdSet);
                        SaveServiceHelper.update(updateDyList.toArray(new DynamicObject[updateDyList.size()]), OperateOption.create());
                        if(!PlatformUtils.isNullList(pointList)){
                            EcoUtils.updateRefDataByPoint(pointList,ecoBomEntryIdSet,updateDyList);
                            EcoUtils.updateMftBomData(updateDyList,"handEstimateEnd");
                        }
                    }
                    if(!ecoRecordLogList.isEmpty()){
                        SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]), OperateOption.create());
                    }
                    if(!allEcoBomEntryIdSet.isEmpty()){
                        EcoEstimateStatusUpdateUtils.addEsEndRecord(allEcoBomEntryIdSet);
                        //执行外部的扩展类插件
                        String extClassPlugin=PdmParamSetHelper.getStringParamValue("ECNEstimateEndExecPlugin");
                        if(!StringUtils.isEmpty(extClassPlugin)){
                            Object object;
                            try {
                                // The class named by the ECNEstimateEndExecPlugin parameter needs
                                // an accessible no-argument constructor. A class that is not an
                                // AbstractEstimateEndExtPlugin is silently ignored.
                                object = Class.forName(extClassPlugin).newInstance();
                                if(AbstractEstimateEndExtPlugin.class.isInstance(object)){
                                    log.info(" begin exec extplugin:"+extClassPlugin);
                                    long startTime=System.currentTimeMillis();
                                    String extResult=((AbstractEstimateEndExtPlugin)object).exec(allEcoBomEntryIdSet);
                                    long exextimelong=System.currentTimeMillis()-startTime;
                                    log.info(" end exec extplugin:"+extClassPlugin+",extResult="+extResult+",costs="+exextimelong+"ms");
                                }
                            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                                log.error(e);
                            }
                        }
                    }
                } catch(Exception e){
                    // Any failure undoes the status updates, the logs and the downstream updates
                    // together, and is then rethrown.
                    required.markRollback();
                    throw e;
                } finally{
                    required.close();
                }
            }
        }
        // Returned even when nothing was selected or every row was already C.
        return 2;//2代表：执行完成提示成功
    }

    /**
     *根据行信息获取临时的节点数据
     * @param ecoIdSet
     * @param ecoBomentryIdSet
     * @param selectRows
     * @return
     */
    private Map<Long,DynamicObject> getTempKeyData(Set<Long>ecoIdSet, Set<Long>ecoBomentryIdSet,int[]selectRows){
        Map<Long,DynamicObject>  ecoBillDataMap=PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        Map<Long,DynamicObject>  ecoBomEntryDataMap=PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
        int selectSize=selectRows.length;
        List<DynamicObject> updateEcoBillList = new ArrayList<DynamicObject>(16);
        List<DynamicObject> updateEcoBomEntryList = new ArrayList<DynamicObject>(16);
        Set<Long> ecoBomIdSet = new HashSet<Long>(16);
        Map<Long, Set<String>> ecoBomRefNoMap = new HashMap<Long, Set<String>>(16);
        for(int i=0;i<selectSize;i++){
            int rowIndex=selectRows[i];
            // Rows that fail isAuditStatus are left out of the temporary data.
            if(isAuditStatus(null,rowIndex)){
                DynamicObject ecoType=getDynamicObjectValue("ecotype",rowIndex);//工程变更类型
                Long ecoBomEntryId=getLongValue("ecoentryid",rowIndex);//变更行id
                Long ecoBomEntryAfterId=getLongValue("ecoentryafterid",rowIndex);
                Long ecoId=getLongValue("ecoid",rowIndex);
                Long ecoPentryId=getLongValue("ecopentryid",rowIndex);//工程变更ECN产品行
                String entryGroupno=getStringValue("entrygroupno",rowIndex);//新分录组号
                String entryRefno=getStringValue("entryrefno",rowIndex);//新分录替代号
                boolean isRefKey=getBooleanValue("refkey",rowIndex);
                boolean isGroupKey=getBooleanValue("groupkey",rowIndex);
                Date acttime=getDateValue("acttime",rowIndex);//实施时间
                Date pentrtValidDate= getDateValue("pentryvaliddate",rowIndex);//产品行计划生失效日期
                BigDecimal tranQty = getBigDecimalValue("tranqty",rowIndex);
                DynamicObject ecoBill=ecoBillDataMap.get(ecoId);
                DynamicObject ecoBillPentry = getEcoBillEntryDynamicObject(ecoBill,ecoPentryId);
                if(ecoBillPentry != null){
                    DynamicObject oldEcoType=ecoBillPentry.getDynamicObject("ecotype");//工程变更类型
                    String entrymode = getStringValue("entrymode",rowIndex);//产品行来源
                    Date oldPentrtValidDate= ecoBillPentry.getDate("pentryvaliddate");
                    if(PlatformUtils.isDiffDynamicObject(oldEcoType,ecoType)){

                        ecoBillPentry.set("ecotype",ecoType);
                        PlatformUtils.addList(updateEcoBillList,ecoBill);
                    }

                    if(PlatformUtils.isDiffDate(oldPentrtValidDate,pentrtValidDate)){

                        ecoBillPentry.set("pentryvaliddate",pentrtValidDate);
                        PlatformUtils.addList(updateEcoBillList,ecoBill);
                    }
                    DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
                    // A missing stored quantity counts as zero, so a null and a zero quantity are
                    // treated as equal.
                    BigDecimal tranQtyOld=ecoBomEntry.get("tranqty")==null?BigDecimal.ZERO:ecoBomEntry.getBigDecimal("tranqty");
                    if(PlatformUtils.isDiffDate(acttime,ecoBomEntry.getDate("acttime")) || !entryGroupno.equals(ecoBomEntry.getString("entrygroupno")) || !entryRefno.equals(ecoBomEntry.getString("entryrefno"))
                        || PlatformUtils.isDiffBoolean(isRefKey,ecoBomEntry.getBoolean("refkey")) || PlatformUtils.isDiffBoolean(isGroupKey,ecoBomEntry.getBoolean("groupkey"))
                        || tranQty.compareTo(tranQtyOld)!=0){
                        // Unlike the outer test, this leaves out acttime. A change of
                        // implementation time alone updates the row but does not rebuild group or
                        // substitute keys.
                        if(tranQty.compareTo(tranQtyOld)!=0 || !entryGroupno.equals(ecoBomEntry.getString("entrygroupno")) || !entryRefno.equals(ecoBomEntry.getString("entryrefno"))
                            || PlatformUtils.isDiffBoolean(isRefKey,ecoBomEntry.getBoolean("refkey")) || PlatformUtils.isDiffBoolean(isGroupKey,ecoBomEntry.getBoolean("groupkey"))){
                            //用量、组关系或者替代关系有变化的情况下需要重新更新组、替代关系
                            ecoBomIdSet.add(ecoBomEntry.getLong("ecobomid"));
                        }
                        //原替代号，下面设置新值前先记下
                        String oldEntryRefno=ecoBomEntry.getString("entryrefno");
                        ecoBomEntry.set("acttime", acttime);
                        ecoBomEntry.set("entryrefno",entryRefno);
                        ecoBomEntry.set("entrygroupno",entryGroupno);
                        ecoBomEntry.set("refkey",isRefKey);
                        ecoBomEntry.set("groupkey",isGroupKey);
                        ecoBomEntry.set("tranqty",tranQty);
                        PlatformUtils.addList(updateEcoBomEntryList,ecoBomEntry);
                        // The paired row gets the substitute number, group number, time and
                        // quantity, but not refkey or groupkey.
                        if ("B".equals(entrymode)) {//新增行，找到配对新增行
                            DynamicObject ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
                            if (ecoBomEntryAfter != null) {
                                ecoBomEntryAfter.set("entryrefno",entryRefno);
                                ecoBomEntryAfter.set("entrygroupno",entryGroupno);
                                ecoBomEntryAfter.set("acttime", acttime);
                                ecoBomEntryAfter.set("tranqty",tranQty);
                                PlatformUtils.addList(updateEcoBomEntryList,ecoBomEntryAfter);
                            }
                        }
                        // Both the new and the old substitute number are recorded per ecobomid, so
                        // both substitute groups are refreshed. Empty numbers are skipped, but the
                        // map entry is still created.
                        if (!entryRefno.equals(oldEntryRefno)) {
                            Set<String> clearRefnoSet = ecoBomRefNoMap.get(ecoBomEntry.getLong("ecobomid"));
                            if (clearRefnoSet == null) {
                                clearRefnoSet = new HashSet<String>(16);
                            }
                            if (!PlatformUtils.isNullString(entryRefno)) {
                                clearRefnoSet.add(entryRefno);
                            }
                            if (!PlatformUtils.isNullString(oldEntryRefno)) {
                                clearRefnoSet.add(oldEntryRefno);
                            }
                            ecoBomRefNoMap.put(ecoBomEntry.getLong("ecobomid"), clearRefnoSet);
                        }
                    }
                }
            }
        }
        Map<Long, DynamicObject> keyDyMap = new HashMap<Long, DynamicObject>(16);
        // When no selected row differs from the stored data, the key rows are never computed and
        // an empty map is returned.
        if(!updateEcoBillList.isEmpty() || !updateEcoBomEntryList.isEmpty()){
            //只为计算临时节点数据，处理完后回滚
            TXHandle required = TX.required();
            try{
               if(!updateEcoBillList.isEmpty()){
                   SaveServiceHelper.update(updateEcoBillList.toArray(new DynamicObject[updateEcoBillList.size()]), OperateOption.create());
               }
               if(!updateEcoBomEntryList.isEmpty()){
                   SaveServiceHelper.update(updateEcoBomEntryList.toArray(new DynamicObject[updateEcoBomEntryList.size()]), OperateOption.create());
               }
                if(!ecoBomIdSet.isEmpty())
                    EcoUtils.updateEcoBomKeyByEcoBomId(ecoBomIdSet,ecoBomRefNoMap);//变更数据变更后需要更新工程变更BOM数据
                Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<Long, Set<Long>>(16);
                keyDyMap = EcoUtils.getKeyEcoBomEntry(ecoBomentryIdSet,cacheAllRefIdMap);
                // Rolled back even on success, so nothing saved above stays in the database. Only
                // the returned key rows survive, along with the edited values still held on the
                // loaded objects.
                required.markRollback();
            }catch(Exception e){
                required.markRollback();
                throw e;
            }finally{
                required.close();
            }
        }
        return keyDyMap;
    }

    public boolean isEditGroupKey(int rowIndex){
        DynamicObject ecoType=getDynamicObjectValue("ecotype",rowIndex);
        // A row without a change type never allows editing the group key.
        if(ecoType==null)
            return false;
        return EcoUtils.isEditMode(ecoType,"groupkeytype");
    }

    public boolean isEditRefKey(int rowIndex){
        DynamicObject ecoType=getDynamicObjectValue("ecotype",rowIndex);
        // A row without a change type never allows editing the substitute key.
        if(ecoType==null)
            return false;
        return EcoUtils.isEditMode(ecoType,"refkeytype");
    }

    private Long getFirstLongValueFromMap(Map<Long,Long>dataMap){
        return PlatformUtils.getFirstLongValueFromMap(dataMap);
    }
}
