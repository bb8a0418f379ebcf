/*
 * Records batch BOM change entries as JSON and sets the enable and visibility state of the batch
 * BOM form's controls. writeModifyContent walks a change-entry collection. For each row it builds
 * a display map and a save map with help from getAuxPropStr, transformType and writeQtyOrSetup,
 * then stores both lists as JSON strings on a log object. resolveModifyContent later turns the
 * display JSON back into readable text. The other static methods act on an IFormView:
 * setGeneralControl first disables every control inside a metadata container and then re-enables
 * the listed fields, and the inicotrol entry points combine these steps for new and replacement
 * rows.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.FormMetaDataUtil;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchBomPageOPUtils {
    /**
     * Keys of the replacement-component columns on a change row; setNewControlStatus turns all
     * four on or off for a single row.
     */
    private static final String NEW_ENTRYMATERIAL = "new_entrymaterial";
    private static final String NEW_ENTRYMATERIAL_ID = "new_entrymaterialid";
    private static final String NEW_ENTRYVERSION = "new_entryversion";
    private static final String NEW_ENTRYAUXPROPERTY = "new_entryauxproperty";
    /**
     * The config code and its replacement. Modify and replace rows show them only when CONFIG_CODE
     * is among the changed fields, add and expire rows show the old code whenever it is set, and
     * setGeneralControl never re-enables it.
     */
    private static final String CONFIG_CODE = "entryconfiguredcode";
    private static final String NEW_CONFIG_CODE = "new_entryconfiguredcode";
    /**
     * Material-attribute codes read once from MaterialAttrEnum; transformType compares the text of
     * entrymaterialattr against these to pick the enum's display name.
     */
    private static String  PHANTOMPART = MaterialAttrEnum.PHANTOMPART.getValue(); //虚拟件
    private static String  FABRICATEDPART = MaterialAttrEnum.FABRICATEDPART.getValue(); //自制件
    private static String  PURCHASEDPART = MaterialAttrEnum.PURCHASEDPART.getValue(); //外购件
    private static String  EXTERNALPROCESSINPART = MaterialAttrEnum.EXTERNALPROCESSINPART.getValue(); //委外件


    /**
     * Field keys that setControlNoEdit skips, so the old and new material, version and auxiliary
     * property keep their current enable state when a container is disabled.
     */
    private static String[] fieldStrs = new String[]{
            "entrymaterial",
            "entryversion",
            "entryauxproperty",
            NEW_ENTRYMATERIAL,
            NEW_ENTRYVERSION,
            NEW_ENTRYAUXPROPERTY
    };


    /**
     * Turns the display JSON written by writeModifyContent into plain text. Each string element (a
     * change-type label) becomes a line followed by a blank line. Each map becomes one
     * tab-indented line of "key：value；" pairs ending in a newline. Example: ["[新增组件]",
     * {"组件":"M1（Bolt）","版本号":"V1"}] gives "[新增组件]\n\n\t组件：M1（Bolt）；版本号：V1；\n". Empty or null input
     * gives "", and so does a top-level value that is not a list.
     */
    public static String resolveModifyContent(String contentStr) {
        if (StringUtils.isEmpty(contentStr)) {
            return "";
        }

        StringBuilder resultBuilder = new StringBuilder();


        // OrderedField keeps map keys in their stored order, so pairs print in the order
        // writeModifyContent inserted them.
        Object parse = JSONArray.parse(contentStr, Feature.OrderedField);
        if (parse instanceof List) {
            List<Object> contentList = (List<Object>) parse;
            for (int i = 0; i < contentList.size(); i++) {
                Object entryObj = contentList.get(i);
                // Elements that are neither strings nor maps, such as numbers or nested arrays,
                // are skipped.
                if (entryObj instanceof String) {
                    resultBuilder.append(entryObj.toString()).append("\n\n");

                } else if (entryObj instanceof Map) {
                    Map<String, Object> entryMap = (Map<String, Object>) entryObj;
                    resultBuilder.append("\t");
                    Iterator<Map.Entry<String, Object>> iterator = entryMap.entrySet().iterator();
                    String entryMapKey;
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> entry = iterator.next();
                        entryMapKey = entry.getKey();
                        if (StringUtils.isEmpty(entryMapKey)) {
                            continue;
                        }
                        // The ladder-quantity, installation-position, configuration-rule and
                        // workstation-list keys are stored with an empty value as a marker only,
                        // so they print as the bare key followed by "；" with no colon or value.
                        Object obj = entryMap.get(entryMapKey);
                        //未修改content的标识 不展示
                        if (!StringUtils.equals(ResManager.loadKDString("阶梯用量", "BatchBomPageOPUtils_0", "mmc-pdm-formplugin"), entryMapKey) &&
                                !StringUtils.equals(ResManager.loadKDString("安装位置", "BatchBomPageOPUtils_1", "mmc-pdm-formplugin"), entryMapKey) &&
                                !StringUtils.equals(ResManager.loadKDString("配置规则", "BatchBomPageOPUtils_32", "mmc-pdm-formplugin"), entryMapKey) &&
                                !StringUtils.equals(ResManager.loadKDString("工位清单", "BatchBomPageOPUtils_0", "mmc-pdm-formplugin"), entryMapKey)) {
                            resultBuilder.append(entryMapKey).append("：")
                                    .append(obj).append("；");
                        } else {
                            resultBuilder.append(entryMapKey).append("；");
                        }
                    }
                    resultBuilder.append("\n");
                }

            }

        }

        return resultBuilder.toString();
    }

    /**
     * Builds the change log for a batch of change rows. For each row it fills a display map with
     * localized labels and only the fields a reader needs. It also fills a save map of property
     * name to raw value or primary key, which covers every displayable property for add and modify
     * rows. Each change-type label enters contantList only the first time that type is seen, so
     * types A, D, A give [addLabel, mapA1, expireLabel, mapD, mapA2]. Nothing is written when the
     * collection or the log object is null.
     */
    public static void writeModifyContent(List<String> changeFieldList, DynamicObjectCollection changeEntryDOC, DynamicObject batchMFTBomLogDO, String showField, String saveField) {
        if (changeEntryDOC == null || batchMFTBomLogDO == null) {
            return;
        }
        List<Object> contantList = new ArrayList<Object>(4);
        List<Map<String, Object>> saveContantList = new ArrayList<Map<String, Object>>(4);
        // Property metadata is taken once from the collection's type and reused for every row.
        DataEntityPropertyCollection properties = changeEntryDOC.getDynamicObjectType().getProperties();
        for (int i = 0; i < changeEntryDOC.size(); i++) {
            DynamicObject entry = (DynamicObject) changeEntryDOC.get(i);
            // changetype (A to H, see getChineseType) selects which branch below fills the maps;
            // entrytype only selects where the component reference is read from.
            String type = MMCUtils.getDynamicObjectStringData(entry, "changetype");
            Map<String, Object> showEntryTabMap = new LinkedHashMap<>(8);
            Map<String, Object> saveEntryMap = new LinkedHashMap<>(32);
            String entryType = MMCUtils.getDynamicObjectStringData(entry, "entrytype");
            //根据变更清单-状态获取不同fk
            DynamicObject featureOrMaterial = null;
            // Rows with entrytype B name a feature type instead of a material, so number and name
            // come from featuretype. A missing reference leaves both as "", giving a label of just
            // "（）".
            if (StringUtils.equals("B", entryType)) {
                featureOrMaterial = (DynamicObject) MMCUtils.getDynamicObjectDynamicObjectData(entry, "featuretype");
            } else {
                featureOrMaterial = (DynamicObject) MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
            }
            String materialNumber = MMCUtils.getDynamicObjectStringData(featureOrMaterial, "number", "");
            String materialName = MMCUtils.getDynamicObjectStringData(featureOrMaterial, "name", "");
            DynamicObject versionDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
            String versionName = MMCUtils.getDynamicObjectStringData(versionDO, "name", "");
            DynamicObject auxpropDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");

            String auxpropNameStr = "";
            if (auxpropDO != null) {
                auxpropNameStr = getAuxPropStr(auxpropDO);
            }

            //配置号
            DynamicObject confCodeDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, CONFIG_CODE);
            String confCodeStr = MMCUtils.getDynamicObjectStringData(confCodeDO, "number", "");
            // When CheckBOMUtils reports that the row uses the new fields, the display shows the
            // old and new component side by side, each with its version and auxiliary property.
            // The old and new config codes are added only if the config code is among the changed
            // fields. Empty versions and auxiliary properties are left out rather than shown
            // blank.
            boolean useNewField = CheckBOMUtils.checkUseNewField(entry);
            if (useNewField) {
                //展示
                DynamicObject newMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, NEW_ENTRYMATERIAL_ID);
                String newMaterialNumber = MMCUtils.getDynamicObjectStringData(newMaterialDO, "number", "");
                String newMaterialName = MMCUtils.getDynamicObjectStringData(newMaterialDO, "name", "");
                DynamicObject newVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, NEW_ENTRYVERSION);
                String newVersionName = MMCUtils.getDynamicObjectStringData(newVersionDO, "name", "");
                DynamicObject newAuxpropDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, NEW_ENTRYAUXPROPERTY);
                String newAuxpropNameStr = "";
                if (newAuxpropDO != null) {
                    newAuxpropNameStr = getAuxPropStr(newAuxpropDO);
                }

                // Labels come from ResManager, so the display JSON keys are in the current
                // language; resolveModifyContent compares keys against the same localized strings.
                showEntryTabMap.put(ResManager.loadKDString("旧组件", "BatchBomPageOPUtils_2", "mmc-pdm-formplugin"), materialNumber + "（" + materialName + "）");
                if (!StringUtils.isEmpty(versionName)) {
                    showEntryTabMap.put(ResManager.loadKDString("版本号", "BatchBomPageOPUtils_3", "mmc-pdm-formplugin"), versionName);
                }
                if (!StringUtils.isEmpty(auxpropNameStr)) {
                    showEntryTabMap.put(ResManager.loadKDString("辅助属性", "BatchBomPageOPUtils_4", "mmc-pdm-formplugin"), auxpropNameStr);
                }

                if (changeFieldList.contains(CONFIG_CODE)) {
                    if (!StringUtils.isEmpty(confCodeStr)) {
                        showEntryTabMap.put(ResManager.loadKDString("配置号", "BatchBomPageOPUtils_5", "mmc-pdm-formplugin"), confCodeStr);
                    }
                }
                showEntryTabMap.put(ResManager.loadKDString("新组件", "BatchBomPageOPUtils_6", "mmc-pdm-formplugin"), newMaterialNumber + "（" + newMaterialName + "）");
                if (!StringUtils.isEmpty(newVersionName)) {
                    showEntryTabMap.put(ResManager.loadKDString("新版本号", "BatchBomPageOPUtils_7", "mmc-pdm-formplugin"), newVersionName);
                }
                if (!StringUtils.isEmpty(newAuxpropNameStr)) {
                    showEntryTabMap.put(ResManager.loadKDString("新辅助属性", "BatchBomPageOPUtils_8", "mmc-pdm-formplugin"), newAuxpropNameStr);
                }

                //新配置号
                DynamicObject newConfCodeDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, NEW_CONFIG_CODE);
                String newConfCodeNumber = MMCUtils.getDynamicObjectStringData(newConfCodeDO, "number", "");
                if (changeFieldList.contains(CONFIG_CODE)) {
                    if (!StringUtils.isEmpty(newConfCodeNumber)) {
                        showEntryTabMap.put(ResManager.loadKDString("新配置号", "BatchBomPageOPUtils_9", "mmc-pdm-formplugin"), newConfCodeNumber);
                    }
                }


            } else {

                //组件列表展示
                if ("F".equals(type) || "G".equals(type) || "H".equals(type)) {//选项类新增、删除、修改
                    // Types F, G and H are option-class changes, so the header is labelled 选项类
                    // instead of 组件.
                    showEntryTabMap.put(ResManager.loadKDString("选项类", "BatchBomPageOPUtils_38", "mmc-pdm-formplugin"), materialNumber + "（" + materialName + "）");
                } else {
                    showEntryTabMap.put(ResManager.loadKDString("组件", "BatchBomPageOPUtils_10", "mmc-pdm-formplugin"), materialNumber + "（" + materialName + "）");
                }
                if (!StringUtils.isEmpty(versionName)) {
                    showEntryTabMap.put(ResManager.loadKDString("版本号", "BatchBomPageOPUtils_3", "mmc-pdm-formplugin"), versionName);
                }
                if (!StringUtils.isEmpty(auxpropNameStr)) {
                    showEntryTabMap.put(ResManager.loadKDString("辅助属性", "BatchBomPageOPUtils_4", "mmc-pdm-formplugin"), auxpropNameStr);
                }
                //选项类不展示配置号
                if ("B".equals(type)) {
                    // In this branch only modify rows (B) show the config code, and only when it
                    // was chosen as a changed field. Add and expire rows add it further down
                    // whatever fields were chosen.
                    if (changeFieldList.contains(CONFIG_CODE)) {
                        if (!StringUtils.isEmpty(confCodeStr)) {
                            showEntryTabMap.put(ResManager.loadKDString("配置号", "BatchBomPageOPUtils_5", "mmc-pdm-formplugin"), confCodeStr);
                        }
                    }
                }

            }

            int seq = 1;
            // getChineseType returns "" for an unknown code. A null changetype makes its string
            // switch throw NullPointerException.
            String typeName = getChineseType(type);

            //新增
            if ("A".equals(type)) {
                // Add rows: every displayable property goes into the save map and none into the
                // display map, so the display stays limited to component, version, auxiliary
                // property and config code.
                if (!contantList.contains(typeName)) {
                    contantList.add(typeName);
                }
                if (!StringUtils.isEmpty(confCodeStr)) {
                    showEntryTabMap.put(ResManager.loadKDString("配置号", "BatchBomPageOPUtils_5", "mmc-pdm-formplugin"), confCodeStr);
                }
                contantList.add(showEntryTabMap);
                for (IDataEntityProperty property : properties) {
                    LocaleString displayName = property.getDisplayName();
                    if (displayName == null) {
                        continue;
                    }

                    Object valueObj = entry.get(property.getName());
                    // Sub-entry collections are flattened by writeQtyOrSetup into a list of child
                    // maps, stored under the collection's type name in the save map. For add rows
                    // nothing from them reaches the display.
                    if ("qtyentry".equals(property.getName())) {
                        writeQtyOrSetup(saveEntryMap, valueObj);

                        continue;
                    }

                    if ("setupentry".equals(property.getName()) ||
                            StringUtils.equals("subentryentity", property.getName()) ) {
                        writeQtyOrSetup(saveEntryMap, valueObj);
                        continue;
                    }

                    // Null values are put into the save map here explicitly, because transformType
                    // returns without writing anything when the value is null.
                    if (valueObj == null) {
                        saveEntryMap.put(property.getName(), valueObj);
                        continue;
                    }
                    // Passing null as the display map makes transformType fill only the save map.
                    transformType(property.getName(), displayName, null, saveEntryMap, valueObj);
                }

            } else if (StringUtils.equals(type, "D")) {
                //失效
                if (!contantList.contains(typeName)) {
                    // Expire rows record no field values in either map, only a computed invalid
                    // date, which goes into both.
                    contantList.add(typeName);
                }

                if (!StringUtils.isEmpty(confCodeStr)) {
                    showEntryTabMap.put(ResManager.loadKDString("配置号", "BatchBomPageOPUtils_5", "mmc-pdm-formplugin"), confCodeStr);
                }
                contantList.add(showEntryTabMap);

                // The invalid date is one second before the row's entryvaliddate (see
                // getDateLastSecond). If the entity has no entryinvaliddate property, or the valid
                // date is null, transformType receives a null display name or value and writes
                // nothing.
                Date modifVaildDate = MMCUtils.getDynamicObjectDateData(entry, "entryvaliddate");
                Date invalidDate = getDateLastSecond(modifVaildDate);
                IDataEntityProperty invalidDateProp = properties.get("entryinvaliddate");
                LocaleString invalidDatePropName = null;
                String invalidDatePropNameStr = null;
                if (invalidDateProp != null) {
                    invalidDatePropName = invalidDateProp.getDisplayName();
                    invalidDatePropNameStr = invalidDateProp.getName();
                }
                transformType(invalidDatePropNameStr, invalidDatePropName, showEntryTabMap, saveEntryMap, invalidDate);
            } else {
                //修改或替换 //选项类修改
                if (!contantList.contains(typeName)) {
                    // Every type other than A and D lands here: modify, replace, delete and the
                    // option-class types. The display map already holds the component header, and
                    // the loop adds the changed values to it.
                    contantList.add(typeName);
                }

                for (IDataEntityProperty property : properties) {
                    LocaleString displayName = property.getDisplayName();
                    if (displayName == null) {
                        continue;
                    }
                    String name = property.getName();
                    Object valueObj = entry.get(name);
                    if ("qtyentry".equals(name)) {
                        writeQtyOrSetup(saveEntryMap, valueObj);
                        continue;
                    }
                    if ("setupentry".equals(name) || StringUtils.equals("subentryentity", name)) {
                        writeQtyOrSetup(saveEntryMap, valueObj);
                        continue;
                    }
                    if (valueObj == null) {
                        saveEntryMap.put(name, valueObj);
                        continue;
                    }
                    //当选中某些子修改字段的时候，将那些没选的字段只写到saveMap,不写入showMap
                    if (changeFieldList.contains(name) && !CONFIG_CODE.equals(name)) {
                        // Only the fields chosen as changed are shown. The config code is excluded
                        // here because the header already shows it when chosen. Every property
                        // still reaches the save map either way.
                        transformType(property.getName(), displayName, showEntryTabMap, saveEntryMap, valueObj);
                    } else {
                        transformType(property.getName(), displayName, null, saveEntryMap, valueObj);
                    }
                }
                // A changed sub-entry adds only its label with an empty value, which
                // resolveModifyContent then prints as a bare key.
                if (changeFieldList.contains("qtyentry")) {
                    showEntryTabMap.put(ResManager.loadKDString("阶梯用量", "BatchBomPageOPUtils_0", "mmc-pdm-formplugin"), "");
                }
                if (changeFieldList.contains("setupentry")) {
                    showEntryTabMap.put(ResManager.loadKDString("安装位置", "BatchBomPageOPUtils_1", "mmc-pdm-formplugin"), "");
                }
                //配置规则
                if (changeFieldList.contains("subentryentity")) {
                    showEntryTabMap.put(ResManager.loadKDString("配置规则", "BatchBomPageOPUtils_32", "mmc-pdm-formplugin"), "");
                }
                //工位清单
                if (changeFieldList.contains("workstationentry")) {
                }

                contantList.add(showEntryTabMap);

            }
            // These two keys are removed from every save map before it is stored, whichever branch
            // built it.
            saveEntryMap.remove("featurematentry");
            saveEntryMap.remove("saleorderentity");
            saveContantList.add(saveEntryMap);

        }
        // Both lists are serialized with fastjson. The _tag fields hold the JSON, while showField
        // and "show"+showField both hold only the localized 详情 (details) label. saveField itself
        // is not set, only saveField + "_tag".
        String showJsonStr = JSONArray.toJSONString(contantList);
        String saveJsonStr = JSONArray.toJSONString(saveContantList);
        batchMFTBomLogDO.set(showField + "_tag", showJsonStr);
        batchMFTBomLogDO.set(showField, ResManager.loadKDString("详情", "BatchBomPageOPUtils_11", "mmc-pdm-formplugin"));
        batchMFTBomLogDO.set("show" + showField, ResManager.loadKDString("详情", "BatchBomPageOPUtils_11", "mmc-pdm-formplugin"));
        batchMFTBomLogDO.set(saveField + "_tag", saveJsonStr);
    }

    /**
     * Returns the given moment minus one second, or null for null. Calendar is lenient by default,
     * so setting the second to -1 rolls back across the minute: 10:00:00 gives 09:59:59, and
     * 00:00:00 gives 23:59:59 of the previous day.
     */
    private static Date getDateLastSecond(Date modifVaildDate) {
        if (modifVaildDate == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(modifVaildDate);
        int second = calendar.get(Calendar.SECOND) - 1;
        calendar.set(Calendar.SECOND, second);
        Date invalidDate = calendar.getTime();
        return invalidDate;
    }


    /**
     * Maps a change-type code to its bracketed localized label; codes outside A to H give "". The
     * label is both the group heading in the display JSON and the value writeModifyContent checks
     * to avoid adding a heading twice.
     */
    private static String getChineseType(String type) {
        String result = "";
        switch (type) {
            case "A":
                result = ResManager.loadKDString("[新增组件]", "BatchBomPageOPUtils_12", "mmc-pdm-formplugin");
                break;
            case "B":
                result = ResManager.loadKDString("[修改组件]", "BatchBomPageOPUtils_13", "mmc-pdm-formplugin");
                break;
            case "C":
                result = ResManager.loadKDString("[替换组件]", "BatchBomPageOPUtils_14", "mmc-pdm-formplugin");
                break;
            case "D":
                result = ResManager.loadKDString("[失效组件]", "BatchBomPageOPUtils_15", "mmc-pdm-formplugin");
                break;
            case "E":
                result = ResManager.loadKDString("[删除组件]", "BatchBomPageOPUtils_34", "mmc-pdm-formplugin");
                break;
            case "F":
                result = ResManager.loadKDString("[新增选项类]", "BatchBomPageOPUtils_35", "mmc-pdm-formplugin");
                break;
            case "G":
                result = ResManager.loadKDString("[删除选项类]", "BatchBomPageOPUtils_36", "mmc-pdm-formplugin");
                break;
            case "H":
                result = ResManager.loadKDString("[修改选项类]", "BatchBomPageOPUtils_37", "mmc-pdm-formplugin");
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Turns an auxiliary-property value such as {"f1":"1001","f2":"L"} into readable text. Quotes
     * and braces are stripped, pairs are split on commas, and each pair is split on a colon, so a
     * key or value containing a comma or colon is cut apart. Keys are looked up by flexfield in
     * bd_auxproperty for their name, and all-digit values are looked up by id in
     * bos_assistantdata_detail. Anything not found is shown as it is, so the example yields
     * "Colour:Red; Size:L" when both lookups hit.
     */
    private static String getAuxPropStr(DynamicObject auxpropDO) {
        StringBuilder resultStr = new StringBuilder();
        if (auxpropDO == null) {
            return resultStr.toString();
        }
        String auxpropName = MMCUtils.getDynamicObjectStringData(auxpropDO, "value");
        auxpropName = auxpropName.replace("\"", "");
        auxpropName = auxpropName.replace("{", "");
        auxpropName = auxpropName.replace("}", "");
        String[] auxProps = auxpropName.split(",");
        for (int i = 0; i < auxProps.length; i++) {
            if (!StringUtils.isEmpty(resultStr)) {
                resultStr.append("; ");
            }
            String keyValueStr = auxProps[i];
            String[] keyAndValue = keyValueStr.split(":");
            // A piece with no colon, or with nothing after it, is skipped. String.split drops
            // trailing empty strings, so "f1:" yields a single element.
            if (keyAndValue == null || keyAndValue.length < 2) {
                continue;
            }
            String key = keyAndValue[0];
            QFilter keyQFilter = new QFilter("flexfield", "=", key);
            // Each pair costs up to two single-row queries, one for the key and one for a numeric
            // value.
            DynamicObject keyDo = QueryServiceHelper.queryOne("bd_auxproperty", "name", new QFilter[]{keyQFilter});
            if (keyDo != null) {
                String text = "name";
                String keyName = MMCUtils.getDynamicObjectStringData(keyDo, text, "");
                resultStr.append(keyName);

            } else {
                resultStr.append(key);
            }

            String value = keyAndValue[1];
            String regex = "^[0-9]*$";
            resultStr.append(":");
            // The pattern also matches an empty string, but empty values never get here because of
            // the length check above. Long.valueOf throws NumberFormatException for digit strings
            // beyond the long range, such as twenty digits.
            if (Pattern.matches(regex, value)) {
                Long vlaueKey = Long.valueOf(value);
                QFilter valueQFilter = new QFilter("id", "=", vlaueKey);
                DynamicObject valueDo = QueryServiceHelper.queryOne("bos_assistantdata_detail", "name", new QFilter[]{valueQFilter});
                if (valueDo != null) {
                    String text = "name";
                    String valueName = MMCUtils.getDynamicObjectStringData(valueDo, text, "");
                    resultStr.append(valueName);
                } else {
                    resultStr.append(value);
                }

            } else {
                resultStr.append(value);
            }


        }

        return resultStr.toString();
    }


    /**
     * Flattens one sub-entry collection. Each child row becomes a save map of property name to
     * value or primary key, plus a 1-based "seq". The list of these maps is stored in saveEntryMap
     * under the collection's entity type name rather than the property name. A null map or value,
     * or a value that is not a collection, leaves saveEntryMap unchanged.
     */
    public static List<Map<String, Object>> writeQtyOrSetup(Map<String, Object> saveEntryMap, Object valueObj) {
        List<Map<String, Object>> childEntryList = new ArrayList<Map<String, Object>>(2);
        List<Map<String, Object>> saveChildList = new ArrayList<Map<String, Object>>(2);
        if (saveEntryMap == null || valueObj == null) {
            return childEntryList;
        }
        Map<String, Object> showChildEntryMap = new LinkedHashMap<>(2);
        if (valueObj instanceof DynamicObjectCollection) {
            DynamicObjectCollection valueDOC = (DynamicObjectCollection) valueObj;
            for (int i = 0; i < valueDOC.size(); i++) {
                DynamicObject valueDO = (DynamicObject) valueDOC.get(i);
                DataEntityPropertyCollection proertyDOC = valueDOC.getDynamicObjectType().getProperties();
                Map<String, Object> saveChildEntryMap = new LinkedHashMap<>(2);
                for (IDataEntityProperty childProperty : proertyDOC) {
                    LocaleString displayName = childProperty.getDisplayName();
                    if (displayName == null) {
                        continue;
                    }
                    Object childValueObj = valueDO.get(childProperty.getName());
                    transformType(childProperty.getName(), displayName, showChildEntryMap, saveChildEntryMap, childValueObj);
                }
                saveChildEntryMap.put("seq", i + 1);
                showChildEntryMap.put(ResManager.loadKDString("分录行号", "BatchBomPageOPUtils_16", "mmc-pdm-formplugin"), (i + 1));

                childEntryList.add(showChildEntryMap);
                saveChildList.add(saveChildEntryMap);
            }
            String name = valueDOC.getDynamicObjectType().getName();
            saveEntryMap.put(name, saveChildList);
        }
        return childEntryList;
    }

    /**
     * Writes one property into the save map and, when showEntryTabMap is non-null, a readable form
     * into the display map keyed by the zh_CN display name. Referenced objects are saved as their
     * primary key. The four material keys show the number, other references show the name if their
     * type has one, else the number. Dates show as yyyy-MM-dd HH:mm:ss, booleans as 是/否, and
     * locale values as their current-language text. Nothing is written when the display name, save
     * map or value is null.
     */
    public static void transformType(String key, LocaleString displayName, Map<String, Object> showEntryTabMap, Map<String, Object> saveEntryMap, Object valueObj) {
        if (displayName == null || saveEntryMap == null || valueObj == null) {
            return;
        }

        StringBuilder valueStr = new StringBuilder();

        if (valueObj instanceof DynamicObject) {
            String showTest;
            if ("entrymaterial".equals(key) ||
                    "new_entrymaterial".equals(key) ||
                    "entrymaterialid".equals(key) ||
                    "new_entrymaterialid".equals(key)) {
                showTest = MMCUtils.getDynamicObjectStringData((DynamicObject) valueObj, "number");
            } else {
                DataEntityPropertyCollection valueProps = ((DynamicObject) valueObj).getDataEntityType().getProperties();
                if (valueProps.containsKey("name")) {
                    String text = "name";
                    showTest = MMCUtils.getDynamicObjectStringData((DynamicObject) valueObj, text, "");
                } else {
                    String text = "number";
                    showTest = MMCUtils.getDynamicObjectStringData((DynamicObject) valueObj, text, "");
                }

            }
            valueStr.append(showTest);


            Long pk = MMCUtils.getDynamicObjectPK((DynamicObject) valueObj);
            saveEntryMap.put(key, pk);
        } else if (valueObj instanceof Date) {
            // A new SimpleDateFormat is created per call because that class is not thread-safe and
            // must not be shared.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            valueStr.append(format.format((Date) valueObj));
            saveEntryMap.put(key, valueObj);
        } else if (valueObj instanceof Boolean) {
            boolean bool = (Boolean) valueObj;
            valueStr.append(bool ? ResManager.loadKDString("是", "BatchBomPageOPUtils_17", "mmc-pdm-formplugin") : ResManager.loadKDString("否", "BatchBomPageOPUtils_18", "mmc-pdm-formplugin"));
            saveEntryMap.put(key, valueObj);
        } else if (valueObj instanceof BigDecimal) {
            // Zero of any scale shows as plain 0, so 0.000 shows as "0". Other values keep their
            // scale through toString, so 2.50 shows as "2.50".
            if (((BigDecimal) valueObj).compareTo(new BigDecimal(0)) == 0) {
                valueStr.append(0);
            } else {
                valueStr.append(valueObj);
            }

            saveEntryMap.put(key, valueObj);
        } else if (valueObj instanceof OrmLocaleValue) {
            OrmLocaleValue olv = (OrmLocaleValue) valueObj;

            String localeValue = olv.getLocaleValue();
            if (localeValue == null) {
                valueStr.append("");
            } else {
                valueStr.append(localeValue);
            }

            saveEntryMap.put(key, valueObj);
        } else {
            valueStr.append(valueObj);
            saveEntryMap.put(key, valueObj);
        }


        // From here on only the display map is touched. Enumerated fields replace the stored code
        // with a label, and a code not listed shows as "".
        if (showEntryTabMap == null) {
            return;
        }


        //物料属性
        if (StringUtils.equals(key, "entrymaterialattr")) {

            // The material attribute is compared as text against the four MaterialAttrEnum values
            // held in the static fields.
            String text = "";
            if (StringUtils.equals(valueStr.toString(), PHANTOMPART)) {
                text = MaterialAttrEnum.PHANTOMPART.getName();
            } else if (StringUtils.equals(valueStr.toString(), FABRICATEDPART)) {
                text = MaterialAttrEnum.FABRICATEDPART.getName();
            } else if (StringUtils.equals(valueStr.toString(), PURCHASEDPART)) {
                text = MaterialAttrEnum.PURCHASEDPART.getName();
            } else if (StringUtils.equals(valueStr.toString(), EXTERNALPROCESSINPART)) {
                text = MaterialAttrEnum.EXTERNALPROCESSINPART.getName();
            }
            showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), text);
        } else if (StringUtils.equals(key, "entryqtytype")) {
            // entryqtytype codes A, B and C map to variable, fixed and ladder quantity.
            String text = "";
            switch (valueStr.toString()) {
                case "A":
                    text = ResManager.loadKDString("变动", "BatchBomPageOPUtils_19", "mmc-pdm-formplugin");
                    break;
                case "B":
                    text = ResManager.loadKDString("固定", "BatchBomPageOPUtils_20", "mmc-pdm-formplugin");
                    break;
                case "C":
                    text = ResManager.loadKDString("阶梯", "BatchBomPageOPUtils_21", "mmc-pdm-formplugin");
                    break;
                default:
                    break;
            }
            showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), text);
        } else if (StringUtils.equals(key, "entryownertype")) {
            // entryownertype holds an entity key (bos_org, bd_supplier or bd_customer), shown as
            // business organization, supplier or customer.
            String text = "";
            switch (valueStr.toString()) {
                case "bos_org":
                    text = ResManager.loadKDString("业务组织", "BatchBomPageOPUtils_22", "mmc-pdm-formplugin");
                    break;
                case "bd_supplier":
                    text = ResManager.loadKDString("供应商", "BatchBomPageOPUtils_23", "mmc-pdm-formplugin");
                    break;
                case "bd_customer":
                    text = ResManager.loadKDString("客户", "BatchBomPageOPUtils_24", "mmc-pdm-formplugin");
                    break;
                default:
                    break;
            }
            showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), text);
        } else if (StringUtils.equals(key, "entryissuemode")) {
            // Each issue-mode code listed below maps to the label beside it; any other code shows
            // as "".
            String text = "";
            switch (valueStr.toString()) {
                case "11010":
                    text = ResManager.loadKDString("生产领料", "BatchBomPageOPUtils_25", "mmc-pdm-formplugin");
                    break;
                case "11030":
                    text = ResManager.loadKDString("看板", "BatchBomPageOPUtils_26", "mmc-pdm-formplugin");
                    break;
                case "11050":
                    text = ResManager.loadKDString("直送", "BatchBomPageOPUtils_27", "mmc-pdm-formplugin");
                    break;
                case "11040":
                    text = ResManager.loadKDString("不领料", "BatchBomPageOPUtils_28", "mmc-pdm-formplugin");
                    break;
                default:
                    break;
            }
            showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), text);
        } else if (StringUtils.equals(key, "entryisbackflush")) {
            // entryisbackflush codes A, B and C map to never backflush, always backflush, and let
            // the work center decide.
            String text = "";
            switch (valueStr.toString()) {
                case "A":
                    text = ResManager.loadKDString("不倒冲", "BatchBomPageOPUtils_29", "mmc-pdm-formplugin");
                    break;
                case "B":
                    text = ResManager.loadKDString("始终倒冲", "BatchBomPageOPUtils_30", "mmc-pdm-formplugin");
                    break;
                case "C":
                    text = ResManager.loadKDString("工作中心决定是否倒冲", "BatchBomPageOPUtils_31", "mmc-pdm-formplugin");
                    break;
                default:
                    break;
            }
            showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), text);
        } else {
            // Any other key is shown as the text built above.
            showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), valueStr);
        }

    }

    /**
     * Sets one row's edit state for one container. setControlNoEdit first disables every control
     * in container acppName, then each field in fieldList that exists on the view is re-enabled at
     * both column and row level. Reversing the order would disable the listed fields again.
     * entryconfiguredcode is never re-enabled here; see setConfigCodeEnable for that field. A null
     * fieldList leaves only the disabling pass. Returns early for a null view, a blank entityType
     * or a negative row.
     */
    public static void setGeneralControl(IFormView fv, int rowIndex, List<String> fieldList, String acppName, String entityType) {

        if (fv == null || StringUtils.isEmpty(entityType) || rowIndex < 0) {
            return;
        }
        //设置不能编辑字段
        setControlNoEdit(fv, rowIndex, acppName, entityType);

        if (fieldList != null) {

            for (String controlName : fieldList) {
                Control control = fv.getControl(controlName);
                SubEntryGrid qtyEntryEG = (SubEntryGrid) fv.getControl("qtyentry");
                if (control == null) {
                    continue;
                }
                //配置号不在此处放开编辑
                if (StringUtils.equals(controlName, "entryconfiguredcode")) {
                    continue;
                }
                fv.setEnable(true, controlName);
                fv.setEnable(true, rowIndex, controlName);


            }
        }

    }

    /**
     * 设置配置号/新配置号的可编辑状态
     *
     * @param fv
     * @param rowIndex 大于 -1 时同时设置该行的编辑状态
     */
    public static void setConfigCodeEnable(IFormView fv, int rowIndex, boolean flag) {
        if (fv == null) {
            return;
        }

        if (rowIndex > -1) {
            fv.setEnable(flag, rowIndex, CONFIG_CODE);
            fv.setEnable(flag, rowIndex, NEW_CONFIG_CODE);
        }
        // The column-level calls run even when rowIndex is -1, so the whole column always follows
        // flag.
        fv.setEnable(flag, CONFIG_CODE);
        fv.setEnable(flag, NEW_CONFIG_CODE);
    }

    /**
     * 控制配置号/新配置号是否隐藏
     */
    public static void setConfigCodeVisible(IFormView fv, String controlKey, boolean flag) {
        if (fv == null) {
            return;
        }

        // Only the two config-code keys are acted on and any other key is ignored. A null key
        // makes the string switch throw NullPointerException.
        switch (controlKey) {
            case CONFIG_CODE:
                fv.setVisible(flag, CONFIG_CODE);
                break;
            case NEW_CONFIG_CODE:
                fv.setVisible(flag, NEW_CONFIG_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * 部分变更清单记录的初始化可见性控制
     */
    public static void initConfigCodeControl(IFormView fv, String changType, boolean isSalebom) {
        if (fv == null) {
            return;
        }
        // Change types A, B and D show the old config code only for a sale BOM and hide the new
        // one. Type C (replace) shows both for a sale BOM. Other types leave visibility as it is,
        // and a null changType throws NullPointerException from the switch.
        switch (changType) {
            case "A":
                setConfigCodeVisible(fv, CONFIG_CODE, isSalebom);
                setConfigCodeVisible(fv, NEW_CONFIG_CODE, false);
                break;
            case "B":
                setConfigCodeVisible(fv, CONFIG_CODE, isSalebom);
                setConfigCodeVisible(fv, NEW_CONFIG_CODE, false);
                break;
            case "C":
                setConfigCodeVisible(fv, CONFIG_CODE, isSalebom);
                setConfigCodeVisible(fv, NEW_CONFIG_CODE, isSalebom);
                break;
            case "D":
                setConfigCodeVisible(fv, CONFIG_CODE, isSalebom);
                setConfigCodeVisible(fv, NEW_CONFIG_CODE, false);
                break;
            default:
                break;
        }
    }


    /**
     * Disables the controls listed in container acppName of entityType's form metadata, except the
     * fieldStrs keys and keys with no control on the view. For acpp_entry only the given row's
     * cell is disabled; for other containers the whole control is. A blank acppName makes
     * getAllFiled return null, and then nothing is disabled.
     */
    public static void setControlNoEdit(IFormView fv, int rowIndex, String acppName, String entityType) {
        if (fv == null || StringUtils.isEmpty(entityType) || rowIndex < 0) {
            return;
        }

        List<String> noModify = new ArrayList<String>(64);
        noModify = getAllFiled(entityType, acppName);
        if (noModify != null) {
            List<String> extFieldList = new ArrayList<String>();
            extFieldList.addAll(Arrays.asList(fieldStrs));
            for (String filedN : noModify) {
                if (extFieldList.contains(filedN)) {
                    continue;
                }
                Control control = fv.getControl(filedN);
                if (control != null) {
                    if (StringUtils.equals(acppName, "acpp_entry")) {
                        fv.setEnable(false, rowIndex, filedN);
                    } else {
                        fv.setEnable(false, filedN);
                    }
                }
            }
        }
    }

    /**
     * Turns the four replacement columns on or off for a single row only; the column-level state
     * is left alone.
     */
    public static void setNewControlStatus(boolean flag, IFormView fv, int rowIndex) {
        if (fv == null || rowIndex < 0) {
            return;
        }
        fv.setEnable(flag, rowIndex, NEW_ENTRYMATERIAL);
        fv.setEnable(flag, rowIndex, NEW_ENTRYMATERIAL_ID);
        fv.setEnable(flag, rowIndex, NEW_ENTRYVERSION);
        fv.setEnable(flag, rowIndex, NEW_ENTRYAUXPROPERTY);
    }


    /**
     * Returns the keys of the controls inside container acppName of entity entityType, read
     * through FormMetaDataUtil. Returns null when either name is blank, and an empty list when no
     * controls are found.
     */
    private static List<String> getAllFiled(String entityType, String acppName) {

        if (StringUtils.isEmpty(entityType) || StringUtils.isEmpty(acppName)) {
            return null;
        }
        List<ControlAp<?>> resultControlAps = FormMetaDataUtil.getContainerAps(entityType, acppName);

        List<String> resultList = new ArrayList<String>(32);
        if (resultControlAps != null && !resultControlAps.isEmpty()) {
            for (ControlAp<?> controlAp : resultControlAps) {
                resultList.add(controlAp.getKey());
            }
        }
        return resultList;

    }


    /**
     * Toggles the jump-level and quantity-type cells of one row, then refreshes
     * entryisjumplevel_ctrl so the view reflects the new state.
     */
    public static void setQtyAndIsjumplevel(boolean flag, IFormView fv, int rowIndex) {
        if (fv == null || rowIndex < 0) {
            return;
        }
        fv.setEnable(flag, rowIndex, "entryisjumplevel_ctrl");
        fv.setEnable(flag, rowIndex, "entryqtytype");
        fv.updateView("entryisjumplevel_ctrl");
    }


    /**
     * Each of the four sub-entry toolbars (ladder quantity, setup, configuration rule,
     * workstation) is enabled exactly when its field key is in modifyField, and disabled
     * otherwise. A null or empty list returns before touching any button, so earlier states
     * remain.
     */
    public static void setQtyOrSetupEntryButton(IFormView fv, List<String> modifyField, String prefix) {
        if (fv == null || modifyField == null || modifyField.isEmpty()) {
            return;
        }
        if (modifyField.contains("qtyentry")) {
            setQtyEntryButton(fv, true);
        } else {
            setQtyEntryButton(fv, false);
        }

        if (modifyField.contains("setupentry")) {
            setSetupEntryButton(fv, true);
        } else {
            setSetupEntryButton(fv, false);
        }

        if (modifyField.contains("subentryentity")) {
            setCharaRuleButton(fv, true);
        } else {
            setCharaRuleButton(fv, false);
        }

        if (modifyField.contains("workstationentry")) {
            setWorkStationButton(fv, true);
        } else {
            setWorkStationButton(fv, false);
        }
    }

    /**
     * Ladder-quantity toolbar: the new, delete and insert buttons follow flag together.
     */
    private static void setQtyEntryButton(IFormView fv, boolean flag) {

        if (fv == null) {
            return;
        }
        fv.setEnable(flag, "acptbi_qtyentry_new");
        fv.setEnable(flag, "acptbi_qtyentry_delete");
        fv.setEnable(flag, "acptbi_qtyentry_insert");
    }

    public static void setSetupEntryButton(IFormView fv, boolean flag) {
        if (fv == null) {
            return;
        }


        fv.setEnable(flag, "acptbi_setupentry_new");
        fv.setEnable(flag, "acptbi_setupentry_delete");
        fv.setEnable(flag, "acptbi_setupentry_insert");

    }


    /**
     * The configuration-rule toolbar has only new and delete buttons.
     */
    private static void setCharaRuleButton(IFormView fv, boolean flag) {

        if (fv == null) {
            return;
        }

        fv.setEnable(flag, "acptbi_chararule_new");
        fv.setEnable(flag, "acptbi_chararule_delete");
    }


    /**
     * The workstation toolbar uses the button keys with suffix 1.
     */
    private static void setWorkStationButton(IFormView fv, boolean flag) {

        if (fv == null) {
            return;
        }

        fv.setEnable(flag, "acptbi_chararule_new1");
        fv.setEnable(flag, "acptbi_chararule_delete1");
    }


    /**
     * Prepares a row for a new component by delegating to initNewContStatus.
     */
    public static void inicotrolNewEntryStatus(IFormView fv, IDataModel dm, int rowIndex) {

        initNewContStatus(fv, dm, rowIndex);
    }

    /**
     * Row setup for an added component. The replacement columns are disabled, and entrytype is set
     * to A so writeModifyContent reads the component from entrymaterialid rather than featuretype.
     * featuretype is then locked, and material and version are enabled. fv and dm must be
     * non-null, since both are used directly.
     */
    private static void initNewContStatus(IFormView fv, IDataModel dm, int rowIndex) {
        setNewControlStatus(false, fv, rowIndex);
        dm.setValue("entrytype", "A", rowIndex);
        fv.setEnable(false, rowIndex, "featuretype");
        fv.setEnable(true, rowIndex, "entrymaterialid");
        fv.setEnable(true, rowIndex, "entryversion");
    }

    /**
     * Row setup for a replacement. setGeneralControl runs for the entry, entry-control,
     * ladder-quantity and setup containers, so each is first disabled and then only the
     * modifyField keys are re-enabled. The toolbars follow modifyField as well. The replacement
     * columns, version and material are enabled only after that, so the disabling passes cannot
     * undo them, and entrytype is set to A with featuretype locked.
     */
    public static void inicotrolReplaceEntryStatus(IFormView fv, IDataModel dm, int rowIndex, String entityType, List<String> modifyField) {
        setGeneralControl(fv, rowIndex, modifyField, "acpp_entry", entityType);
        setGeneralControl(fv, rowIndex, modifyField, "acpp_entrycontrol", entityType);
        setGeneralControl(fv, rowIndex, modifyField, "acpp_qtyentry", entityType);
        setGeneralControl(fv, rowIndex, modifyField, "acpp_setupentry", entityType);
        setQtyOrSetupEntryButton(fv, modifyField, "qty");
        setNewControlStatus(true, fv, rowIndex);
        fv.setEnable(true, rowIndex, "entryversion");
        dm.setValue("entrytype", "A", rowIndex);
        fv.setEnable(false, rowIndex, "featuretype");
        fv.setEnable(true, rowIndex, "entrymaterialid");
    }


}
