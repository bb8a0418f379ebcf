package kd.mmc.pdm.formplugin.batchmftbom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
        HyperLinkClickListener {
    private static final Object LocaleDynamicObjectCollection = null;
    private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);
    private List<String> modifyField = new ArrayList<>();
    private Long changeOrg = -1L;

    /**
     * 处理修改组件的操作
     */
    private boolean handleModifyEntry(DynamicObject bomInfo, DynamicObject modifyEntry, StringBuilder logEntryErrorMsg,
                                      Set<Integer> bomReplaceRowSet) {
        if (bomInfo == null || modifyEntry == null) {
            return false;
        }

        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");
        DynamicObject modifyMaterilDO = getMaterialToEntry(modifyEntry);
        String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMaterilDO, "number");
        // 3:判断目标BOM的变更源组件是否存在,且获取到多个重复的组件集合
        DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
        String bomNumber = bomInfo.getString("number");
        if (entryDOC == null) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("修改失败，%s不存在分录。", "BatchMFTBomRangeEditPlugin_36",
                                    "mmc-pdm-formplugin", new Object[0]),
                            bomNumber));
            return false;
        }
        int row = modifyEntry.getInt("seq");
        boolean existEntry = checkBomExistEntry(entryDOC, modifyEntry, modifyBomEntryDOC, purpose, "B");

        if (existEntry) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码%2$s在BOM中不存在。",
                                    "BatchMFTBomRangeEditPlugin_37", "mmc-pdm-formplugin", new Object[0]), row,
                            modifyMaterilNumber));
            return false;
        }
        //4:判断对应配置是否存在
        boolean confCode = BatchBomEditBusiness.checkBomEntryConfCode(modifyEntry, modifyBomEntryDOC);
        if (confCode) {
            logEntryErrorMsg.append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码%2$s对应配置在BOM中不存在。", "BatchMFTBomRangeEditPlugin_38",
                            "mmc-pdm-formplugin", new Object[0]), row,
                    modifyMaterilNumber));
            return false;
        }
        boolean checkNewEntry = checkNewEntry(bomInfo, modifyEntry);
        if (checkNewEntry) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码%2$s与BOM主产品一致。", "BatchMFTBomRangeEditPlugin_39",
                                    "mmc-pdm-formplugin", new Object[0]),
                            row, modifyMaterilNumber));
            return false;
        }
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        if (coIsProduct) {
            DynamicObjectCollection coProductDOC = bomInfo.getDynamicObjectCollection("copentry");
            DynamicObject bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
            checkCoProduct = checkNewEntryCoproduct(coProductDOC, modifyEntry, bomVersionDO);
        }
        if (checkCoProduct) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("修改失败，第%1$s行组件编码%2$s与BOM联副产品一致。", "BatchMFTBomRangeEditPlugin_40",
                                    "mmc-pdm-formplugin", new Object[0]),
                            row, modifyMaterilNumber));
            return false;
        }

        // 6:判断修改后，数量和责任、手工配置和替换组件是否仍然存在一个
        StringBuilder qtyAndSetupErrorMsg = new StringBuilder();
        boolean qtyAndSetupFlag = this.checkQtyAndSetup(modifyEntry, modifyBomEntryDOC, this.modifyField,
                qtyAndSetupErrorMsg);
        if (qtyAndSetupFlag) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("第%1$s行组件编码%2$s修改之后，", "BatchMFTBomRangeEditPlugin_41",
                                    "mmc-pdm-formplugin", new Object[0]),
                            row, modifyMaterilNumber))
                    .append(qtyAndSetupErrorMsg);
            return false;
        }

        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");

        // 9:处理组件分录数据
        this.handleBomEntry(bomInfo, modifyEntry, "B", modifyBomEntryDOC);


        boolean isVersion = bomTypeDO.getBoolean("isversion");
        for (DynamicObject modifyBomEntry : modifyBomEntryDOC) {
            int rowIndex = MMCUtils.getDynamicObjectIntegerData(modifyBomEntry, "seq");
            String entryInfo = CheckBOMUtils.checkEntry(modifyBomEntry, isVersion, rowIndex);
            if (!StringUtils.isBlank(entryInfo)) {
                logEntryErrorMsg.append(ResManager.loadKDString("修改组件后，BOM", "BatchMFTBomRangeEditPlugin_43",
                        "mmc-pdm-formplugin", new Object[0])).append(entryInfo);
                return false;
            }
        }
        return true;
    }

    /**
     * 取组件物料：优先取entrymaterialid，为空时取entrymaterial的masterid
     */
    private DynamicObject getMaterialToEntry(DynamicObject entry) {
        DynamicObject materilDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
        if (materilDO == null) {
            DynamicObject materil = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
            materilDO = MMCUtils.getDynamicObjectDynamicObjectData(materil, "masterid");
        }
        return materilDO;
    }

    /**
     * 取新组件物料：优先取new_entrymaterialid，为空时取new_entrymaterial的masterid
     */
    private DynamicObject getNewMaterialToEntry(DynamicObject entry) {
        DynamicObject materilDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterialid");
        if (materilDO == null) {
            DynamicObject materil = MMCUtils.getDynamicObjectDynamicObjectData(entry, "new_entrymaterial");
            materilDO = MMCUtils.getDynamicObjectDynamicObjectData(materil, "masterid");
        }
        return materilDO;
    }

    /**
     * 处理新增组件
     */
    private boolean handleNewEntry(DynamicObject bomInfo, DynamicObject newEntry, StringBuilder logEntryErrorMsg) {
        if (bomInfo == null || newEntry == null) {
            return false;
        }

        if (logEntryErrorMsg == null) {
            logEntryErrorMsg = new StringBuilder();
        }
        DynamicObject materilDO = getMaterialToEntry(newEntry);
        String newMaterilNumber = MMCUtils.getDynamicObjectStringData(materilDO, "number");

        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
        boolean isVersion = bomTypeDO.getBoolean("isversion");

        // 判断BOM类型与组件物料是否匹配
        int row = newEntry.getInt("seq");
        DynamicObject entrymaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, "entrymaterialid");
        boolean checkBomTypeMatchMaterial = CheckBOMUtils.checkBomTypeMatchMaterial(entrymaterialDO, bomTypeDO, row,
                logEntryErrorMsg);
        if (!checkBomTypeMatchMaterial) {
            return false;
        }

        boolean checkNewEntry = checkNewEntry(bomInfo, newEntry);

        if (checkNewEntry) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码%2$s与主产品一致。", "BatchMFTBomRangeEditPlugin_44",
                                    "mmc-pdm-formplugin", new Object[0]),
                            row, newMaterilNumber));
            return false;
        }
        Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
        boolean checkCoProduct = false;
        if (coIsProduct) {
            DynamicObjectCollection coProductDOC = bomInfo.getDynamicObjectCollection("copentry");
            DynamicObject bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
            checkCoProduct = checkNewEntryCoproduct(coProductDOC, newEntry, bomVersionDO);
        }
        if (checkCoProduct) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("新增失败，第%1$s行组件编码%2$s与BOM联副产品一致。", "BatchMFTBomRangeEditPlugin_45",
                                    "mmc-pdm-formplugin", new Object[0]),
                            row, newMaterilNumber));
            return false;
        }

        // 5:校验组件物料的审核状态
        DynamicObject type = bomInfo.getDynamicObject("type");
        String purpose = type == null ? "" : type.getString("purpose");
        if (CheckBOMUtils.checkMaterialIsAudit(newEntry, changeOrg, purpose)) {
            this.getCheckMatIsAuditMsg(logEntryErrorMsg, newEntry, changeOrg, purpose,
                    "A");
            return false;
        }

        // 6判断组件分录是否合理
        String checkEntryLegal = BatchBomEditBusiness.checkEntryLegal(purpose, newEntry);
        if (StringUtils.isNotEmpty(checkEntryLegal)) {
            logEntryErrorMsg
                    .append(String.format(ResManager.loadKDString("第%1$s行组件编码", "BatchMFTBomRangeEditPlugin_69",
                            "mmc-pdm-formplugin", new Object[0]), row))
                    .append(checkEntryLegal);
            return false;
        }

        String entryInfo = CheckBOMUtils.checkEntry(newEntry, isVersion, row);
        if (!StringUtils.isBlank(entryInfo)) {
            logEntryErrorMsg.append(entryInfo);
            return false;
        }

        // 7:处理分录数据.直接新增组件
        this.handleBomEntry(bomInfo, newEntry, "A", null);

        return true;
    }

    /**
     * 判断修改组件的生效日期是否在BOM组件有效期内，在则返回false；失效操作时同时更新BOM组件的失效日期
     */
    private boolean checkBomEntryValidDate(DynamicObject modifyEntry, DynamicObject bomEntry, String opKey) {
        if (modifyEntry == null || bomEntry == null) {
            return true;
        }

        boolean resultFlag = true;
        Date modifVaildDate = MMCUtils.getDynamicObjectDateData(modifyEntry, "entryvaliddate");
        Date bomEntryValidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryvaliddate");
        Date bomEntryInvalidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryinvaliddate");

        // 判断生效时间在目标组件有效期范围内
        if (!modifVaildDate.before(bomEntryValidDate) && !modifVaildDate.after(bomEntryInvalidDate)) {
            if (StringUtils.equals(opKey, "D")) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(modifVaildDate);
                // 失效时间为生效时间减1秒
                int second = calendar.get(Calendar.SECOND) - 1;
                calendar.set(Calendar.SECOND, second);
                Date invalidDate = calendar.getTime();
                bomEntry.set("entryinvaliddate", invalidDate);
                logger.info(String.format("失效组件：原失效时间为%s，失效操作后失效时间为%s；", bomEntryInvalidDate, invalidDate));
            }
            resultFlag = false;
        }
        return resultFlag;
    }

    /**
     * 查询物料、版本、辅助属性相同且非替代的BOM组件，有效期匹配的组件放入modifyEntryDOC并返回false，否则返回true。
     */
    private boolean checkBomExistEntry(DynamicObjectCollection bomEntry, DynamicObject modifyEntry,
                                       DynamicObjectCollection modifyEntryDOC, String purpose, String opKey) {
        if (bomEntry == null || modifyEntry == null) {
            return true;
        }

        boolean resultFlag = true;
        // 材料信息
        DynamicObject modifyMaterial = null;
        if ("B".equals(purpose)) {
            modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterialid");
        } else {
            DynamicObject modifyMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterial");
            modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyMaterialInfo, "masterid");
        }
        long mMaterialNumber = MMCUtils.getDynamicObjectPK(modifyMaterial);
        // 版本
        DynamicObject modifyVersion = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryversion");
        long mVersionNumber = MMCUtils.getDynamicObjectPK(modifyVersion);
        // 辅助属性
        DynamicObject modifyAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryauxproperty");
        long mAuxproAONumber = MMCUtils.getDynamicObjectPK(modifyAuxproAO);
        // 目标组件信息
        StringBuilder modifyEntryStr = new StringBuilder();
        modifyEntryStr.append(mMaterialNumber).append(mVersionNumber).append(mAuxproAONumber);

        for (DynamicObject entry : bomEntry) {
            DynamicObject entryMaterial = null;
            if ("B".equals(purpose)) {
                entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
            } else {
                DynamicObject entryMaterialInfo = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
                entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entryMaterialInfo, "masterid");
            }
            long eMaterialNumber = MMCUtils.getDynamicObjectPK(entryMaterial);
            // 版本
            DynamicObject entryVersion = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
            long eVersionNumber = MMCUtils.getDynamicObjectPK(entryVersion);
            // 辅助属性
            DynamicObject entryAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
            long eAuxproAONumber = MMCUtils.getDynamicObjectPK(entryAuxproAO);
            // 目标组件信息
            StringBuilder entryEntryStr = new StringBuilder();
            entryEntryStr.append(eMaterialNumber).append(eVersionNumber).append(eAuxproAONumber);
            // 判断是否替代物料
            boolean isRepalce = MMCUtils.getDynamicObjectBooleanData(entry, "entryisreplace");
            // 如果存在，处理数据
            if (StringUtils.equals(modifyEntryStr, entryEntryStr) && !isRepalce) {
                boolean validdate = checkBomEntryValidDate(modifyEntry, entry, opKey);
                DynamicObject copyEntry = entry;
                if (!validdate) {
                    resultFlag = false;
                    modifyEntryDOC.add(copyEntry);
                }
            }
        }
        return resultFlag;
    }



    /**
     * 处理BOM组件分录<br>
     * A:新增 <br>
     * B:修改 <br>
     * C:替换 <br>
     */
    private void handleBomEntry(DynamicObject bomInfo, DynamicObject newEntry, String opType,
                                DynamicObjectCollection opEntryDOC) {
        DynamicObjectCollection bomEntryDOC = bomInfo.getDynamicObjectCollection("entry");
        DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");

        DataEntityPropertyCollection properties = bomEntryDOC.getDynamicObjectType().getProperties();

        DataEntityPropertyCollection newEntryProperties = newEntry.getDynamicObjectType().getProperties();
        bomEntryDOC.getDynamicObjectType();

        // 处理数量分录主键信息
        this.handleQtyEntryPK(newEntry.getDynamicObjectCollection("qtyentry"));
        switch (opType) {
        // 新增
        case "A":
            DynamicObject addNew = bomEntryDOC.addNew();
            for (int i = 0; i < properties.size(); i++) {
                String proName = properties.get(i).getName();
                // 处理qtyEntry、setupEntry等子单据
                if ("qtyentry".equals(proName) || "setupentry".equals(proName)
                        || StringUtils.equals("subentryentity", proName)
                        || StringUtils.equals("workstationentry", proName)) {
                    Object bomQtyEntryObj = addNew.get(proName);
                    Object newQtyEntryObj = newEntry.get(proName);
                    if (bomQtyEntryObj instanceof DynamicObjectCollection
                            && newQtyEntryObj instanceof DynamicObjectCollection) {
                        this.addQtyEntry((DynamicObjectCollection) bomQtyEntryObj,
                                (DynamicObjectCollection) newQtyEntryObj);
                    }
                    continue;
                }
                // 处理多语言文本内容和其他字段
                if (newEntryProperties.containsKey(proName)) {
                    // 处理多语言文本，清空PK
                    if (StringUtils.equals(proName, "multilanguagetext")) {
                        Object multiObj = newEntry.get(proName);
                        if (multiObj instanceof LocaleDynamicObjectCollection) {
                            LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection) multiObj;
                            for (DynamicObject multiDO : multiDOC) {
                                multiDO.set("pkid", null);
                            }
                        }
                    } else {
                        addNew.set(proName, newEntry.get(proName));
                    }
                }
            }
            int seq = bomEntryDOC.size();
            addNew.set("seq", seq);
            break;
        // 修改
        case "B":
            if (opEntryDOC == null || opEntryDOC.isEmpty()) {
                return;
            }
            bomEntryDOC.size();

            // 修改时，只需处理修改的字段数据 modifyField
            List<String> propList = new ArrayList<>(32);
            modifyField.forEach(fieldName -> {
                if (!StringUtils.contains(fieldName, "_ctrl") && !StringUtils.contains(fieldName, "_qty")
                        && !StringUtils.contains(fieldName, "_set")) {
                    propList.add(fieldName);
                } else {
                    propList.add(fieldName.substring(0, fieldName.indexOf("_")));
                }
            });

            // 是否允许修改配置代码
            isConfigCodeEdit(propList, bomTypeDO);
            List<String> mPropList = new ArrayList<>(32);
            // 构建新分录属性名集合,过滤指定的属性
            properties.forEach(property -> {
                if (propList.contains(property.getName())) {
                    mPropList.add(property.getName());
                }
            });
            logger.info(String.format("修改字段：%s", propList.toArray()));

            // 遍历修改范围组件集合
            for (DynamicObject opEntry : opEntryDOC) {
                this.handlePropertyData(mPropList, newEntry, opEntry, opType);
            }
            break;
        // 替换
        case "C":
            if (opEntryDOC == null || opEntryDOC.isEmpty()) {
                return;
            }

            // 替换时，只需处理替换的字段数据
            List<String> replaceFiedList = new ArrayList<>(16);
            modifyField.forEach(fieldName -> {
                if (!StringUtils.contains(fieldName, "_ctrl") && !StringUtils.contains(fieldName, "_qty")
                        && !StringUtils.contains(fieldName, "_set")) {
                    replaceFiedList.add(fieldName);
                } else {
                    replaceFiedList.add(fieldName.substring(0, fieldName.indexOf("_")));
                }

            });
            // 是否允许修改配置代码
            isConfigCodeEdit(replaceFiedList, bomTypeDO);
            List<String> rplacePropList = new ArrayList<>(32);
            // 构建新分录属性名集合
            properties.forEach(property -> {
                if (replaceFiedList.contains(property.getName())) {
                    rplacePropList.add(property.getName());
                }
            });
            rplacePropList.add("configproperties");
            // 遍历修改范围组件集合
            for (DynamicObject opEntry : opEntryDOC) {
                this.handlePropertyData(rplacePropList, newEntry, opEntry, opType);
            }
            break;
        default:
            break;
        }

    }

    /**
     * 是否允许修改配置代码：仅销售BOM保留entryconfiguredcode
     *
     */
    public void isConfigCodeEdit(List<String> propList, DynamicObject bomTypeDO) {
        if (propList == null || propList.isEmpty()) {
            return;
        }
        if (bomTypeDO != null) {
            boolean issalebom = MMCUtils.getDynamicObjectBooleanData(bomTypeDO, "issalebom");
            if (!issalebom || !propList.contains("entryconfiguredcode")) {
                propList.remove("entryconfiguredcode");
            }
        }
    }

}
