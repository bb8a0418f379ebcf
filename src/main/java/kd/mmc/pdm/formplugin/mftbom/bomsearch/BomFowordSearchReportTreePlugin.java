/*
 * Builds the tree for a forward BOM search report from the report filter. query picks a BOM type
 * from the material's config property and the expand config, builds the BOM filters, and asks
 * BomForwardSearchBusiness for first-level rows and full rows. When a configuration code is given
 * but no matching BOM exists, rows are built from the product configuration list instead.
 * getTreeList turns the rows into TreeNodes: dealFirstLevel adds roots under "root", and
 * createTreeNode adds one node per row, named from getMaterial's lookup. Nodes link by ids shaped
 * "material-version-seq", with a quantity inserted before seq when showtype is "A";
 * getDefaultTreeNodeList gives a lone root when there is nothing to expand.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;

public class BomFowordSearchReportTreePlugin extends AbstractReportTreeDataPlugin {


    /**
     * Keys are an entry material id and entry version joined with no separator, taken from the
     * search in query. createTreeNode appends "-true" to the ids of matching nodes, so query must
     * fill this before getTreeList is used.
     */
    private Set<String> lastLevelIds = new HashSet<>();

    /**
     * Returns one node list; a child attaches to a root only when its parent id equals that root's
     * id.
     */
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String s) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        Date searchDate = filterInfo.getDate("searchdate");
        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");
        DynamicObject orgObj = filterInfo.getDynamicObject("org");
        DynamicObject bomtypeObj = filterInfo.getDynamicObject("bomtype");
        DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");
        DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");
        DynamicObject configcodeObj = filterInfo.getDynamicObject("configcode");
        DynamicObject insteadObj = filterInfo.getDynamicObject("insteadnum");
        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");
        // As in the list plug-in and the search, a missing, zero or negative count is 1, so root ids match the children's.
        if (demandCountTmp == null || demandCountTmp.signum() <= 0) demandCountTmp = BigDecimal.ONE;
        boolean showtree = filterInfo.getBoolean("showtree");
        String showtype = filterInfo.getString("showtype");
        //是否展开到最后一层
        boolean isshowlast = filterInfo.getBoolean("isshowlast");
        // With tree display off, no BOM is queried and only the material's root node comes back.
        if(!showtree){
            return getDefaultTreeNodeList(bomVerObj, materialObj, demandCountTmp, showtype);
        }
        // The filter may lack these fields, so the defaults apply: purchase expansion on,
        // null-version check off.
        boolean purchaseexpand =true;
        if(filterInfo.containProp("purchaseexpand")){
            purchaseexpand = filterInfo.getBoolean("purchaseexpand");
        }
        boolean isCheckNullVer = false;
        if(filterInfo.containProp("ischecknullver")){
            isCheckNullVer = filterInfo.getBoolean("ischecknullver");
        }
        // Config properties "2" and "3" take the order BOM type when a configuration code is set,
        // else the super BOM type; any other value takes the production BOM type. The bomtype
        // chosen in the filter is always replaced here.
        String configproperties = materialObj.getString("configproperties");
        if(!"2".equals(configproperties) && !"3".equals(configproperties)){
            bomtypeObj = bomExpandConfigObj.getDynamicObject("probomtype");
        } else {
            if(configcodeObj != null){
                bomtypeObj = bomExpandConfigObj.getDynamicObject("orderbomtype");
            } else {
                bomtypeObj = bomExpandConfigObj.getDynamicObject("superbomtype");
            }

        }
        // Each absent object compares its field with 0, which is how an empty reference is
        // matched.
        QFilter material = new QFilter("materialid", "=", materialObj == null ? 0L : materialObj.getLong("id"));
        QFilter bomType = new QFilter("type", "=", bomtypeObj == null ? 0L : bomtypeObj.get("id"));
        QFilter version = new QFilter("version", "=", bomVerObj == null ? 0L : bomVerObj.get("id"));
        QFilter configCode = new QFilter("configuredcode", "=", configcodeObj == null ? 0L : configcodeObj.get("id"));
        // A BOM entry counts only when the search date lies inside its valid and invalid dates,
        // both ends inclusive.
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        QFilter insteadNum = new QFilter("replaceno", "=", insteadObj == null ? 0L : insteadObj.get("id"));
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        // These shared filters (audited status "C", enabled, date window, optional org scope) are
        // passed to getDataSet apart from the root-specific filters.
        QFilter[] allDataFilter = null;
        if(orgObj != null){
            QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
            allDataFilter = new QFilter[]{status, enable, effect, invalid, ids};
        } else {
            allDataFilter = new QFilter[]{status, enable, effect, invalid};
        }
        // The version filter is added when a version is chosen, or when none is chosen and the
        // null-version check is on, which then requires version 0.
        QFilter[] globalDataFilter = null;
        if(bomVerObj == null) {
            if(isCheckNullVer){
                globalDataFilter = ArrayUtils.add(allDataFilter, version);
            } else {
                globalDataFilter = allDataFilter;
            }
        } else {
            globalDataFilter = ArrayUtils.add(allDataFilter, version);
        }
        globalDataFilter = ArrayUtils.add(globalDataFilter, bomType);
        globalDataFilter = ArrayUtils.add(globalDataFilter, insteadNum);
        globalDataFilter = ArrayUtils.add(globalDataFilter, material);
        if(configcodeObj != null) {
            globalDataFilter = ArrayUtils.add(globalDataFilter, configCode);
        }

        // The same business object runs the first-level query, the full expansion and getLastIds,
        // so it carries state across these calls.
        BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness("false", demandCountTmp, false, bomExpandConfigObj,purchaseexpand);

        DataSet firstSet = forwardBusiness.getLeverDate(globalDataFilter);
        DataSet dataSet =null;
        // The fallback runs only for a configuration code with no matching BOM. The config-list
        // result is parsed into rows shaped like the normal search, and its level '1' rows stand
        // in for the first level.
        if(configcodeObj != null && !QueryServiceHelper.exists("pdm_mftbom", globalDataFilter)){
            List<Long> list = new ArrayList<>();
            list.add(configcodeObj == null ? -1L : configcodeObj.getLong("id"));
            JSONObject params = new JSONObject();
            params.put("searchTime", searchDate);
            params.put("isNeedProRoute", false);
            params.put("model", "model_pdm");
            params.put("configCodeList", list);
            params.put("org", orgObj == null? -1L : orgObj.getLong("id"));
            params.put("matId",materialObj == null? -1L : materialObj.getLong("id"));
            params.put("bomVer",bomVerObj == null? 0L : bomVerObj.get("id"));
            params.put("purchaseExpand", purchaseexpand);
            params.put("num", demandCountTmp);
            // The JSON carries the search date, org, material, version, purchase expansion and
            // demand count; org and material are -1 when absent.
            JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
            RowMeta rowMeta = this.getRowMeta(forwardBusiness);
            long configCodeId = configcodeObj == null ? 0L : configcodeObj.getLong("id");
            BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
            dataSet = business.parseToDataSetFromJson(rowMeta,retObj,configCodeId);
            firstSet.close();
            // A copy is filtered, so dataSet keeps every level for getTreeList.
            firstSet = dataSet.copy().filter("level=\'1\'");
        }

        DataSet lastRetDataSet = firstSet.copy();
        // hasNext is probed on a separate copy so lastRetDataSet is not advanced. lastRetDataSet
        // is closed here when it is empty, else in getTreeList.
        DataSet tmpFirstSet = lastRetDataSet.copy();
        // Any failure while probing is rethrown as a business error with code "first-find-fail".
        try{
            if(!tmpFirstSet.hasNext()) {
                lastRetDataSet.close();
                if(dataSet != null){
                    dataSet.close();
                }
                return getDefaultTreeNodeList(bomVerObj, materialObj, demandCountTmp, showtype);
            }
        }catch (Exception e){
            throw new KDBizException(e, new ErrorCode("first-find-fail", ResManager.loadKDString("首层查询失败","BomFowordSearchReportTreePlugin_1","mmc-pdm-formplugin", new Object[0])), new Object[0]);
        }finally{
            tmpFirstSet.close();
            // firstSet is closed in every case because lastRetDataSet, a copy, carries its rows
            // onward.
            firstSet.close();
        }
        // dataSet is still null only on the normal path, so the full expansion is fetched once.
        if(dataSet==null){
            dataSet = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, isshowlast, searchDate, insteadObj, null);
        }

        // Read after getDataSet, which is the last search call on forwardBusiness.
        lastLevelIds = forwardBusiness.getLastIds();
        return getTreeList(lastRetDataSet, dataSet, materialObj, bomVerObj, showtype, demandCountTmp);
    }

    /**
     * 获取空得RowSet根据已有构造已有得结构
     */
    public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness){
        // Queries id = -1 so no row comes back and only the column layout is kept for parsing the
        // configuration list. randomId prefixes version with a fresh 32-character hex string, and
        // tmpver copies version.
        String formNum = "pdm_mftbom";
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");
        String selectItems = forwardBusiness.getSelectItems("1");
        selectItems = selectItems+",concat(\'" + randomId + "\',version) randomId,version tmpver";
        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin",formNum,selectItems, new QFilter[]{new QFilter("id", "=", -1L)}, null).orderBy(new String[]{"entrySeq"});
        RowMeta rowMeta = dataSet.getRowMeta();
        dataSet.close();
        return rowMeta;
    }


    /**
     * Consumes and closes both data sets on every path. Any failure is wrapped in a business
     * error.
     */
    public List<TreeNode> getTreeList(DataSet firstSet, DataSet dataSet, DynamicObject materialObj, DynamicObject bomVerObj, String showtype, BigDecimal demandCountTmp){
        List<TreeNode> retList = new ArrayList(80);
        try {
            long versionId = 0L;
            if(bomVerObj != null){
                versionId = bomVerObj.getLong("id");
            }
            // getMaterial reads dataSet to its end, so the nodes are built from this untouched
            // copy.
            DataSet tmpDataSet = dataSet.copy();
            Map<Long, Map<String, String>> treeNodeMap = getMaterial(dataSet);
            // Null means no rows, so the result is empty: no root node is added either.
            if(treeNodeMap == null){
                tmpDataSet.close();
                return retList;
            }
            // Roots go first, then the children in data set order.
            dealFirstLevel(retList,firstSet,materialObj,demandCountTmp,showtype);
            createTreeNode(retList, tmpDataSet, materialObj, showtype, treeNodeMap);
        }catch (Exception e){
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_2","mmc-pdm-formplugin", new Object[0])), new Object[0]);
        } finally{
            dataSet.close();
            firstSet.close();
        }
        return retList;
    }

    /**
     * Adds one root per distinct material and version on the first level. Every root shows the
     * filter material's number and name, not the row's.
     */
    private void dealFirstLevel(List<TreeNode> retList,DataSet firstSet, DynamicObject materialObj, BigDecimal demandCountTmp, String showtype){
        // Stripping zeros keeps the id independent of scale: 2.50 and 2.5 both give "2.5".
        demandCountTmp = demandCountTmp.stripTrailingZeros();
        List<String> rootIdList = new ArrayList(1000);
        while (firstSet.hasNext()) {
            Row row = firstSet.next();
            long materialId = row.getLong("materialId");
            long bomVer = row.getLong("bomVer");
            String matNum = String.valueOf(materialObj.get("number"));
            String matName = String.valueOf(materialObj.get("name"));
            // Example: material 100, version 200 give "100-200-0"; with showtype "A" and count
            // 2.50 they give "100-200-2.5-0".
            String rootId = materialId+"-"+bomVer+"-"+0;
            if("A".equals(showtype)){
                rootId = materialId+"-"+bomVer+"-"+demandCountTmp.toPlainString()+"-"+0;
            }
            String nodeName = matNum+"["+matName+"]";
            TreeNode rootNode = new TreeNode("root", rootId, nodeName);
            // The id check keeps repeated first-level rows from producing duplicate roots.
            if(rootIdList.contains(rootId)){
                continue;
            }
            retList.add(rootNode);
            rootIdList.add(rootId);
        }
    }

    /**
     * Adds one node per row, parented by the row's BOM material and version, and closes the data
     * set even on failure.
     */
    private void createTreeNode(List<TreeNode> retList, DataSet tmpDataSet,DynamicObject materialObj, String showtype, Map<Long, Map<String, String>> treeNodeMap){
        try{
            while (tmpDataSet.hasNext()) {
                Row row = tmpDataSet.next();
                String randomId = "";
                String materialId = null;
                String version = null;
                // Outside "A" the parent is always the filter material with the row's tmpver, and
                // randomId stays empty.
                if(! "A".equals(showtype)){
                    String parentNum = "0";
                    String childNum = "0";
                    materialId = String.valueOf(materialObj.get("id"));
                    version = String.valueOf(row.getLong("tmpver"));
                } else {
                    randomId = row.getString("randomId");
                    materialId = String.valueOf(row.get("materialId"));
                    version = String.valueOf(row.getLong("bomVer"));
                }
                // The last two "-" parts of randomId become parent and child sequence. For
                // "x-3-7", parentNum is "3" and childNum "7"; an empty or dash-free value gives
                // parentNum "0" and childNum the whole string.
                String[] num=randomId.split("-");
                String parentNum;
                String childNum;
                if(num.length == 1){
                    parentNum = "0";
                    childNum = randomId;
                } else {
                    parentNum = num[num.length-2];
                    childNum = num[num.length-1];
                }
                long entrymaterialId = row.getLong("entrymaterialId");
                // A null entry version counts as 0 in the id.
                Object entryVerObj = row.get("entryversion");
                long entryversion = 0L;
                if(entryVerObj != null){
                    entryversion = row.getLong("entryversion");
                }
                Map<String, String> mateMap = treeNodeMap.get(entrymaterialId);
                // Rows whose entry material is missing from bd_material are skipped.
                if(mateMap == null){
                    continue;
                }
                String number = mateMap.get("number");
                String name = mateMap.get("name");

                // Outside "A" the child sequence is the parent version, e.g. id "300-0-200" for
                // entry material 300, entry version 0, version 200.
                if(!"A".equals(showtype)) {
                    childNum = version;
                }
                // Example: material 300 and version 0 give key "3000"; a match turns childNum "7"
                // into "7-true".
                String lastLevelId = Long.toString(entrymaterialId) + Long.toString(entryversion);
                if(lastLevelIds.contains(lastLevelId)) {
                    childNum = childNum + "-true";
                }

                String parentId = materialId+"-"+version+"-"+parentNum;
                String id = String.valueOf(entrymaterialId)+"-"+entryversion+"-"+childNum;

                // Quantities are inserted with trailing zeros stripped. Example: material 100,
                // version 200, pcommonused 2.000, parentNum "0" give parentId "100-200-2-0"; entry
                // material 300, version 0, commonused 4.5, childNum "7" give id "300-0-4.5-7".
                if("A".equals(showtype)){
                    BigDecimal commonused = row.getBigDecimal("commonused");
                    BigDecimal pcommonused = row.getBigDecimal("pcommonused");
                    commonused = commonused.stripTrailingZeros();
                    pcommonused = pcommonused.stripTrailingZeros();
                    parentId = materialId+"-"+version+"-"+pcommonused.toPlainString()+"-"+parentNum;
                    id = String.valueOf(entrymaterialId)+"-"+entryversion+"-"+commonused.toPlainString()+"-"+childNum;
                }

                String text = number+"["+name+"]";
                TreeNode node = new TreeNode(parentId, id, text);
                retList.add(node);
            }
        }catch (Exception e){
            throw new KDBizException(e, new ErrorCode("find-error", ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_2","mmc-pdm-formplugin", new Object[0])), new Object[0]);
        } finally{
            tmpDataSet.close();
        }


    }

    /**
     * Consumes dataSet to collect distinct entry material ids, then maps each id to its number,
     * name and model number. Returns null when there are no rows.
     */
    private Map<Long, Map<String, String>> getMaterial(DataSet dataSet){
        Set<Long> mids = new HashSet(1000);
        while (dataSet.hasNext()) {
            Row tmpRow = dataSet.next();
            long entrymaterialId = tmpRow.getLong("entrymaterialId");
            mids.add(entrymaterialId);
        }
        if(mids.isEmpty()){
            return null;
        }
        QFilter material = new QFilter("id", "in", mids);
        Map<Long, Map<String, String>> treeNodeMap = new HashMap(mids.size());
        try {
            DataSet materialDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin", "bd_material", "id,number,name,modelnum", new QFilter[]{material}, null);
            // Keeps the first read error so that a failing close is added to it as suppressed
            // rather than replacing it.
            Throwable primaryError = null;
            try {
                while (materialDataSet.hasNext()) {
                    Row mateRow = materialDataSet.next();
                    Long id = mateRow.getLong("id");
                    String number = String.valueOf(mateRow.get("number"));
                    String name = String.valueOf(mateRow.get("name"));
                    String modelnum = String.valueOf(mateRow.get("modelnum"));
                    Map<String, String> mateMap = new HashMap(100);
                    mateMap.put("number", number);
                    mateMap.put("name", name);
                    mateMap.put("modelnum", modelnum);
                    treeNodeMap.put(id, mateMap);
                }
            } catch (Throwable readError) {
                primaryError = readError;
                throw readError;
            } finally {
                if (materialDataSet != null) {
                    if (primaryError != null){
                        try {
                            materialDataSet.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        materialDataSet.close();
                    }
                }
            }
            return treeNodeMap;
        }catch (Exception e){
            // Any read, query or close failure reaches the caller as a business error with code
            // "search-error".
            throw new KDBizException(e, new ErrorCode("search-error", ResManager.loadKDString("查询失败", "BomFowordSearchReportTreePlugin_2","mmc-pdm-formplugin", new Object[0])), new Object[0]);
        }
    }

    /**
     * Builds the root alone with the same id format as dealFirstLevel, using the chosen version or
     * 0. Returns an empty list when the material is null.
     */
    private List<TreeNode> getDefaultTreeNodeList(DynamicObject bomVerObj,DynamicObject materialObj,BigDecimal demandCountTmp, String showType){
        demandCountTmp = demandCountTmp.stripTrailingZeros();
        List<TreeNode> retList = new ArrayList(80);
        long versionId = 0L;
        if(bomVerObj != null){
            versionId = bomVerObj.getLong("id");
        }
        if(materialObj != null){
            String rootId = materialObj.getString("id")+"-"+versionId+"-"+0;
            if("A".equals(showType)){
                rootId = materialObj.getString("id")+"-"+versionId+"-"+demandCountTmp.toPlainString()+"-"+0;
            }
            String matNum = String.valueOf(materialObj.get("number"));
            String matName = String.valueOf(materialObj.get("name"));
            String nodeName = matNum+"["+matName+"]";
            TreeNode rootNode = new TreeNode("root", rootId, nodeName);
            retList.add(rootNode);
        }
        return retList;
    }


}
