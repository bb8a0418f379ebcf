/*
 * Builds the tree for a reverse (where-used) BOM search report in two passes: one starts from a
 * selected feature type and one from a selected material. query turns the filter form into QFilter
 * arrays and asks BomBackwardSearchBusiness for the first-level rows and the full result set. It
 * then hands both to getTreeList, which names the roots and passes each root to createTreeNode.
 * Nodes are linked only by equal id strings from getNodeAndPNodeId, so a child's parent id must
 * reproduce its parent's node id exactly. Each pass stores the business object's last-level ids in
 * the shared lastLevelIds field before its tree is built, and createTreeNode reads that field to
 * mark leaves.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;

/**
 *BOM反向搜索
 */
public class BOMBackwardSearchReportTreePlugin extends AbstractReportTreeDataPlugin {
    private static final Log logger = LogFactory.getLog(BOMBackwardSearchReportTreePlugin.class);
    /**
     * 最后一层节点的ID
     */
    private Set<String> lastLevelIds = new HashSet<>();

    // region query
    @SuppressWarnings("unused")
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String paramString) throws Throwable {

        /* 获取查询参数 */
        FilterInfo filterInfo = queryParam.getFilter();
        // searchdate bounds both the effective-date and invalid-date filters below, so an entry
        // matches only when its validity window contains that date.
        Date searchDate = filterInfo.getDate("searchdate");
        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");
        DynamicObject orgObj = filterInfo.getDynamicObject("org");
        DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");
        DynamicObject insteadObj = filterInfo.getDynamicObject("insteadnum");
        String showtype = filterInfo.getString("showtype");
        boolean isshowlast = filterInfo.getBoolean("isshowlast");
        DynamicObject featureTypeObj = filterInfo.getDynamicObject("featuretypeid");
        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");
        // A missing, zero or negative demand count falls back to 1, so with show type A the usage
        // in each root id is positive; entering -3 gives a root usage of "1".
        if (demandCountTmp == null || demandCountTmp.compareTo(BigDecimal.ZERO) <= 0) {
            demandCountTmp = BigDecimal.ONE;
        }
        // The flag is read only when the filter form has the property; otherwise it stays false
        // and the version filter is added only when a version is picked.
        boolean isCheckNullVer = false;
        if (filterInfo.containProp("ischecknullver")) {
            // 是否过滤版本号为空
            isCheckNullVer = filterInfo.getBoolean("ischecknullver");
        }
        
        /* 构建查询条件集合 */
        QFilter ids = orgObj == null ? null : BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
        // A missing material becomes -1 rather than dropping the condition, so the material pass
        // still filters on the entry material.
        QFilter material = new QFilter("entry.entrymaterialid", "=",
            (materialObj == null ? -1L : materialObj.getLong("id")));
        // With no version picked the entry version is compared with 0; this filter is applied
        // below only when a version is picked or isCheckNullVer is on.
        QFilter version = new QFilter("entry.entryversion", "=",
            (bomVerObj == null ? 0L : bomVerObj.get("id")));
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        QFilter insteadNum =
            new QFilter("replaceno", "=", (insteadObj == null ? 0L : insteadObj.get("id")));
        // Only enabled BOMs whose status is C are searched.
        QFilter enable = new QFilter("enable", "=", "1");

        QFilter status = new QFilter("status", "=", "C");

        /* 数据集查询条件 */
        QFilter[] allDataFilter = new QFilter[] {};
        QFilter[] featureDataFilter = null;
        // Without an organization the shared array stays empty, so neither pass gets the status,
        // enable, date, replacement-number or organization conditions.
        if (orgObj != null) {
            allDataFilter =
                new QFilter[] {status, enable, effect, invalid, insteadNum, ids};
        }
        QFilter[] matDataFilter = null;
        featureDataFilter = allDataFilter.clone();

        // 如果最顶层产品BOM选择了版本，则增加版本需要过滤的条件
        if (bomVerObj == null) {
            // The version filter is skipped only when no version is picked and the empty-version
            // check is off.
            if (isCheckNullVer) {
                // 是否过滤版本号为空
                matDataFilter = ArrayUtils.add(allDataFilter, version);
            } else {
                matDataFilter = allDataFilter.clone();
            }
        } else {
            matDataFilter = ArrayUtils.add(allDataFilter, version);
        }
        /* 按物料 */
        BomBackwardSearchBusiness backwardSearchBusiness =
            new BomBackwardSearchBusiness("false", demandCountTmp, true);
        // The material condition is appended after the version decision. matDataFilter therefore
        // ends up as the shared conditions, then the version if chosen, then the material.
        matDataFilter = ArrayUtils.add(matDataFilter, material);
        
        /* 按特征类型 */
        QFilter featureType = new QFilter("entry.featuretype", "=",
            (featureTypeObj == null ? -1L : featureTypeObj.getLong("id")));
        // The feature-type pass uses the shared conditions plus the entry feature type, and never
        // the version filter.
        featureDataFilter = ArrayUtils.add(allDataFilter, featureType);
        List<TreeNode> retList = new ArrayList<>(80);
        /* 获取树根节点数据集 */
        DataSet firstSet = backwardSearchBusiness.getFirstLevelData(null, featureDataFilter);
        // Emptiness is tested on a copy, so firstSet stays unread for getTreeList, which iterates
        // it to create the roots.
        try (DataSet firstSetTmp = firstSet.copy()) {
            // When no entry uses the chosen feature type, a lone root with level "0" and the
            // demand count as usage is still returned, so the report shows the searched object
            // instead of nothing.
            if (firstSetTmp.isEmpty() && featureTypeObj != null) {
                String ver = bomVerObj == null ? "0" : bomVerObj.getString("id");
                String rootId = featureTypeObj.getString("id") + "-" + ver + "-material-0";
                rootId = getNodeAndPNodeId(featureTypeObj.getString("id"), ver, "0", "featureType", "0",
                        demandCountTmp, showtype);
                String featureNum = String.valueOf(featureTypeObj.get("number"));
                String featureName = String.valueOf(featureTypeObj.get("name"));
                String nodeName = featureNum + "[" + featureName + "]";
                TreeNode rootNode = new TreeNode("root", rootId, nodeName);
                retList.add(rootNode);
            }
        } catch (Exception e) {
            logger.warn(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        // The feature type id is resolved to a set of ids. That set goes into getDataSet together
        // with the flag false, which distinguishes this call from the material pass below.
        Set<Long> featureTypeMat = backwardSearchBusiness.getFeatureTypeByMat(featureTypeObj == null ? -1L : featureTypeObj.getLong("id"));
        DataSet featureData = backwardSearchBusiness.getDataSet(allDataFilter, null, featureDataFilter, showtype, isshowlast, searchDate, insteadObj, null, false, featureTypeMat);
        // lastLevelIds must be refreshed here, before getTreeList, because createTreeNode reads
        // the field to decide which nodes are leaves; the material pass replaces it again below.
        lastLevelIds = backwardSearchBusiness.getLastIds();
        List<TreeNode> featureTreeList =
            getTreeList(firstSet, featureData, featureTypeObj, bomVerObj, showtype, "featureType", demandCountTmp);

        // The material pass runs on its own business instance, and that instance's getLastIds
        // result replaces the feature-type one in lastLevelIds.
        backwardSearchBusiness =
                new BomBackwardSearchBusiness("false", demandCountTmp, true);
        // 获取树根节点数据集
        DataSet firstMatSet = backwardSearchBusiness.getFirstLevelData(matDataFilter, null);
        // As above, emptiness is checked on a copy so firstMatSet is left unread for getTreeList.
        try (DataSet firstMatSetTmp = firstMatSet.copy()) {
            if (firstMatSetTmp.isEmpty() && materialObj != null) {
                String ver = bomVerObj == null ? "0" : bomVerObj.getString("id");
                String rootId = materialObj.getString("id") + "-" + ver + "-material-0";
                rootId = getNodeAndPNodeId(materialObj.getString("id"), ver, "0", "material", "0",
                        demandCountTmp, showtype);
                String matNum = String.valueOf(materialObj.get("number"));
                String matName = String.valueOf(materialObj.get("name"));
                String nodeName = matNum + "[" + matName + "]";
                TreeNode rootNode = new TreeNode("root", rootId, nodeName);
                retList.add(rootNode);
            }
        } catch (Exception e) {
            logger.warn(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        Set<Long> matIdSet = new HashSet<>(10);
        matIdSet.add(materialObj == null ? -1L : materialObj.getLong("id"));
        // Feature types linked to the selected material become an in filter, so the material pass
        // also reaches BOMs that use those feature types; with no material the set is built from
        // -1.
        Set<Long> featureTypeSet = backwardSearchBusiness.getFeatureTypeByMat(matIdSet);
        QFilter featureTypeOfMat = new QFilter("entry.featuretype", "in", featureTypeSet);
        QFilter[] featureDataFilter2 = allDataFilter.clone();
        featureDataFilter2 = ArrayUtils.add(featureDataFilter2, featureTypeOfMat);
        DataSet matData = backwardSearchBusiness.getDataSet(allDataFilter, matDataFilter, featureDataFilter2, showtype, isshowlast, searchDate, insteadObj, null, true, matIdSet);
        lastLevelIds = backwardSearchBusiness.getLastIds();
        List<TreeNode> matTreeList =
                getTreeList(firstMatSet, matData, materialObj, bomVerObj, showtype, "material", demandCountTmp);
        // Result order: any placeholder roots added above come first, then the material tree, then
        // the feature-type tree.
        retList.addAll(matTreeList);
        retList.addAll(featureTreeList);
        return retList;
    }
    // endregion query

    // region getTreeList
    public List<TreeNode> getTreeList(DataSet firstSet, DataSet dataSet, DynamicObject rootObj,
                                      DynamicObject bomVerObj, String showtype, String headObjType, BigDecimal demandCountTmp) {

        List<TreeNode> retList = new ArrayList<>(80);
        try (DataSet dataSetTmp = dataSet.copy()) {
            // A null root object yields an empty list, but the finally block still closes both
            // data sets.
            if (rootObj == null)
                return retList;

            String versionId = "0";
            String entryauxproperty = "0";
            if (bomVerObj != null) {
                versionId = bomVerObj.getString("id");
            }

            // getMaterial consumes the copy, which leaves dataSet unread for createTreeNode; it
            // returns null when the set has no rows.
            Map<String, Map<String, String>> treeNodeMap = getMaterial(dataSetTmp);
            List<String> rootIdList = new ArrayList<>(1000);
            Set<String> existRootSet = new HashSet<>(1000);
            while (firstSet.hasNext()) {

                Row row = firstSet.next();

                String featuretypeId = row.getString("featuretype");
                String entrymaterialId = row.getString("entrymaterialId");
                String entryversion = row.getString("entryversion");
                // entryauxproperty is reassigned for each row, so each root passes its own
                // auxiliary property on to createTreeNode.
                entryauxproperty = row.getString("entryauxproperty");

                String rootId = "";

                // Root ids use level "0". createTreeNode gives that same parentNum to rows whose
                // randomId has a single segment, so those rows can attach to the matching root.
                if ("featureType".equals(headObjType)) {
                    rootId = getNodeAndPNodeId(featuretypeId, entryversion, entryauxproperty, "featureType", "0",
                            demandCountTmp,showtype);
                } else {
                    rootId = getNodeAndPNodeId(entrymaterialId, entryversion, entryauxproperty, "material", "0",
                            demandCountTmp,showtype);
                }

                // Every root is labelled with the searched object's number and name, even when
                // several roots with different versions or auxiliary properties exist.
                String number = rootObj.getString("number");
                String name = rootObj.getString("name");
                StringBuilder rootName = new StringBuilder();
                rootName.append(number).append("[").append(name).append("]");

                TreeNode rootNode = new TreeNode("root", rootId, rootName.toString());

                // A row that reproduces an existing root id, such as the same material, version
                // and auxiliary property twice, adds no second root and no second walk over the
                // data.
                if (rootIdList.contains(rootId)) {
                    continue;
                }
                retList.add(rootNode);
                rootIdList.add(rootId);
                versionId = entryversion;

                // With no material rows there is nothing to hang below the root, so the loop stops
                // after the first root.
                if (treeNodeMap == null) {
                    break;
                }
                // Each root walks a fresh copy of the whole result set. existRootSet is shared
                // across roots, so a given node id is emitted only under the first root that
                // reaches it.
                createTreeNode(retList, dataSet.copy(), showtype, treeNodeMap, versionId, entryauxproperty,
                        entrymaterialId, featuretypeId, headObjType, existRootSet);
            }

        } catch (Exception e) {
            // Any failure, including one rethrown from createTreeNode, surfaces as a generic
            // query-failed business exception that carries the cause.
            throw new KDBizException(e, new ErrorCode("find-fail",
                    ResManager.loadKDString("查询失败", "BOMBackwardSearchReportTreePlugin_2", "mmc-pdm-formplugin", new Object[0])),
                    new Object[0]);

        } finally {
            // This method owns both data sets and closes them on every path, so callers pass
            // sets they no longer need.
            firstSet.close();
            dataSet.close();
        }

        return retList;

    }

    /**
     * Turns each result row into a child node whose parent id is rebuilt from the row, and appends
     * it to retList; it owns tmpDataSet and closes it in finally. Show types B and the default
     * read the randomId path and entry material from the row, while C hangs every row directly
     * under the root.
     */
    private void createTreeNode(List<TreeNode> retList, DataSet tmpDataSet, String showtype,
                                Map<String, Map<String, String>> treeNodeMap, String versionId,
                                String auxpropertyId, String entryMatId, String featuretypeId, String headObjType, Set<String> existRootSet) {

        try {
            int i = 1;
            while (tmpDataSet.hasNext()) {
                Row row = tmpDataSet.next();

                // 设置上级节点序号
                String randomId = "";
                String entrymaterialId = null;
                String entryauxproperty = null;

                // 默认使用根节点的版本号
                String entryversion = versionId;

                // 设置子节点序号
                String childNum;
                String nodeType = "material";

                // Show type B takes the parent version from tmpver instead of entryversion; the
                // childNum set here is overwritten after the randomId split.
                if ("B".equals(showtype)) {
                    String parentNum = "0";
                    childNum = "0";
                    randomId = row.getString("randomId");
                    entrymaterialId = String.valueOf(row.get("entrymaterialId"));
                    entryversion = row.getString("tmpver");
                    entryauxproperty = row.getString("entryauxproperty");
                } else if ("C".equals(showtype)) {
                    String parentNum = "0";
                    childNum = "0" + i;
                    if ("featureType".equals(headObjType)) {
                        nodeType = "featureType";
                        entrymaterialId = String.valueOf(featuretypeId);
                    } else {
                        entrymaterialId = String.valueOf(entryMatId);
                    }
                    entryversion = versionId;
                    entryauxproperty = auxpropertyId;
                    i++;

                } else {
                    childNum = "";
                    randomId = row.getString("randomId");
                    entrymaterialId = String.valueOf(row.get("entrymaterialId"));
                    entryversion = row.getString("entryversion");
                    entryauxproperty = row.getString("entryauxproperty");
                }

                // randomId is a dash-separated level path: for "1-3-7" the parent level is "3" and
                // the node's own level is "7". A single segment such as "5" means the row sits
                // directly under a root, so parentNum is "0" and childNum is "5".
                String[] num = randomId.split("-");
                String parentNum;
                if (num.length == 1) {
                    parentNum = "0";
                    if (!"C".equals(showtype)) {
                        childNum = randomId;
                    }
                    // Under the feature-type tree such top-level rows point at a feature-type node
                    // whose id comes from the row's featuretype column, so the parent id can match
                    // the root built in getTreeList.
                    if ("featureType".equals(headObjType) && !"C".equals(showtype)) {
                        nodeType = "featureType";
                        entrymaterialId = row.getString("featuretype");
                    }
                } else {
                    parentNum = num[num.length - 2];
                    childNum = num[num.length - 1];
                }

                String materialId = row.getString("materialId");
                String version = row.getString("version");
                String auxproperty = row.getString("auxproperty");

                String entryversionStr = String.valueOf(entryversion);

                Map<String, String> mateMap = treeNodeMap.get(materialId);

                // Rows whose material was not returned by the bd_material query are dropped.
                if (mateMap == null) {
                    continue;
                }
                String number = mateMap.get("number");
                String name = mateMap.get("name");
                String modelnum = mateMap.get("modelnum");


                // 末级节点
                String lastLevelId = materialId + version;
                // A leaf is marked by appending "-true" to its level, for example "7-true", and
                // show type B marks every node this way. Because only node ids get the suffix and
                // parent ids carry the plain level, a marked node never becomes another row's
                // parent.
                if (lastLevelIds.contains(lastLevelId) || "B".equals(showtype)) {

                    childNum = childNum + "-" + "true";
                }

                BigDecimal commonused = null;
                BigDecimal pcommonused = null;

                // Usage enters the ids only for show type A; in other modes both values stay null
                // and getNodeAndPNodeId ignores them.
                if ("A".equals(showtype)) {
                    commonused = row.getBigDecimal("commonused");
                    pcommonused = row.getBigDecimal("pcommonused");
                }

                // The parent id comes from the entry material with its version and auxiliary
                // property, and the node id from the row's own material. A child links to a parent
                // only when every serialized field, usage included, is equal.
                String pNodeId =
                    getNodeAndPNodeId(entrymaterialId, entryversionStr, entryauxproperty, nodeType, parentNum, pcommonused,showtype);
                String nodeId = getNodeAndPNodeId(materialId, version, auxproperty, "material", childNum, commonused,showtype);

                String text = number + "[" + name + "]";
                // Duplicate node ids are skipped, including ids already added under an earlier
                // root.
                if (existRootSet.contains(nodeId)) {
                    continue;
                }
                TreeNode node = new TreeNode(pNodeId, nodeId, text);
                retList.add(node);
                existRootSet.add(nodeId);
            }
        } catch (Exception e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            logger.info(Arrays.toString(stackTrace));
            logger.info(e.getMessage());
            throw new KDBizException(e, new ErrorCode("find-fail",
                ResManager.loadKDString("查询失败", "BOMBackwardSearchReportTreePlugin_2", "mmc-pdm-formplugin", new Object[0])),
                new Object[0]);
        } finally {
            tmpDataSet.close();
        }

    }

    /**
     * 根据物料ID还有层级号确定节点ID
     */
    private String getNodeAndPNodeId(String materialId, String version, String auxproperty, String searchType,
                                     String childNum, BigDecimal useCount, String showType) {

        // Identical arguments always produce identical JSON strings, which is what lets a child's
        // parent id equal its parent's node id.
        JSONObject pObj = new JSONObject();
        pObj.put("objectId", materialId);
        pObj.put("version", version);
        // Usage is part of the id only for show type A. Stripping zeros makes 2.500 and 2.5 give
        // the same "2.5", and toPlainString keeps 100 as "100" rather than 1E+2.
        if ("A".equals(showType)) {
            // 去除用材量小数末尾的0
            useCount = useCount.stripTrailingZeros();
            String useCountStr = useCount.toPlainString();
            pObj.put("usesCount", useCountStr);
        }
        pObj.put("auxproperty", auxproperty);
        pObj.put("nodeType", searchType);
        pObj.put("childNum", childNum);
        return pObj.toJSONString();
    }

    /**
     * 获取物料实体的树节点Map
     *
     * @return ID : [Number , Name , Modelnum]
     */
    @SuppressWarnings("resource")
    private Map<String, Map<String, String>> getMaterial(DataSet dataSet) {
        // Distinct material ids are collected first, so bd_material is queried once with a single
        // in filter.
        Set<Long> mids = new HashSet<>(1000);
        while (dataSet.hasNext()) {
            Row tmpRow = dataSet.next();
            long material = tmpRow.getLong("materialId");
            mids.add(material);
        }
        // An empty set returns null rather than an empty map, and getTreeList treats that as the
        // signal to stop after one root.
        if (mids.isEmpty()) {
            return null;
        }
        QFilter material = new QFilter("id", "in", mids);
        Map<String, Map<String, String>> treeNodeMap = new HashMap<>(mids.size());
        try (DataSet materialMtfDataSet =
            QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin", "bd_material",
                "id,number,name,modelnum", new QFilter[] {material}, null);) {
            while (materialMtfDataSet.hasNext()) {
                Row mateRow = materialMtfDataSet.next();
                // ID
                String id = mateRow.getString("id");
                // 物料编号
                String number = String.valueOf(mateRow.get("number"));
                // 物料名称
                String name = String.valueOf(mateRow.get("name"));
                // 物料型号
                String modelnum = String.valueOf(mateRow.get("modelnum"));
                Map<String, String> mateMap = new HashMap<>(100);
                mateMap.put("number", number);
                mateMap.put("name", name);
                mateMap.put("modelnum", modelnum);
                // Keys are the id as a string, which matches the row.getString("materialId")
                // lookup in createTreeNode.
                treeNodeMap.put(id, mateMap);
            }
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("find-fail",
                ResManager.loadKDString("查询失败", "BOMBackwardSearchReportTreePlugin_2", "mmc-pdm-formplugin", new Object[0])),
                new Object[0]);
        }
        return treeNodeMap;
    }
    // endregion
}
