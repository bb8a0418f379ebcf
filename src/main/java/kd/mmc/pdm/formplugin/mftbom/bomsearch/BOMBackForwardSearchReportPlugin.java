/*
 * Supplies the data set and columns for this report. query reads the report filter and, when a
 * tree node is passed as obj, overrides the material, version, node type, child number, demand
 * quantity and leaf flag from the node's JSON; it then builds three QFilter arrays (base, material
 * and feature type) and hands them to BomBackwardSearchBusiness.getDataSet. headFilter narrows
 * that result by the grid's header filters, turning material and feature-type filters into id
 * lists through getMaterialSql, and applies the sort. getColumns hides child-level columns when
 * the last query used show type "C".
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;

/**
 *   物料反查
 * 后台反查的报表插件
 */
public class BOMBackForwardSearchReportPlugin extends AbstractReportListDataPlugin {

    /**
     * Leaf flag passed to BomBackwardSearchBusiness; kept on the instance, so a value from one
     * tree node stays for later queries whose node has no isLeaf.
     */
    private String isLeaf ="false";

    /**
     * Set by query and read by getColumns; while it is null no columns are removed.
     */
    private String showTypeTmp =null;

    /**
     * Demand quantity, 1 by default; replaced only by a positive filter value or a non-empty
     * usesCount from a tree node, otherwise the previous query's value stays.
     */
    private BigDecimal demandCount =new BigDecimal("1");

    @Override
    public DataSet query(ReportQueryParam param , Object obj) throws Throwable {

        FilterInfo filterInfo = param.getFilter();

        //1. 获取过滤器查询参数
        Date searchDate = filterInfo.getDate("searchdate");//查询日期
        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");  // 物料列表
        DynamicObject orgObj = filterInfo.getDynamicObject("org");              // 组织列表
        DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");    // BOM版本
        DynamicObject insteadObj = filterInfo.getDynamicObject("insteadnum");   // 替代料

        DynamicObject featureTypeObj = filterInfo.getDynamicObject("featuretypeid");   // 物料特征类型

        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");    // 需求数量

        if (demandCountTmp != null && demandCountTmp.compareTo(new java.math.BigDecimal(0))>0){
            demandCount = demandCountTmp;
        }

        String showtype = filterInfo.getString("showtype");
        showTypeTmp = showtype;

        boolean isshowlast = filterInfo.getBoolean("isshowlast");               // 是否显示最底层

        //2. 获取默认查询参数
        String materialId=(materialObj==null)?"-1":String.valueOf(materialObj.get("id"));//获取物料
        String versionId=(bomVerObj==null)?"":String.valueOf(bomVerObj.get("id"));//获取版本
        String rondomId="";
        String nodeType = "material";

        //对于用树过滤，以树的物料进行查询
        if (obj != null) {
            // Tree-node values override the panel's material and version; childNum is passed on as
            // rondomId.
            JSONObject nodeParams = JSONObject.parseObject(obj.toString());
            materialId = nodeParams.getString("objectId");
            versionId = nodeParams.getString("version");
            nodeType = nodeParams.getString("nodeType");
            rondomId = nodeParams.getString("childNum");

            String usesCount = nodeParams.getString("usesCount");
            if (usesCount != null && !"".equals(usesCount)) {
                demandCount = new BigDecimal(usesCount);
            }

            if (nodeParams.getString("isLeaf") != null) {
                isLeaf = nodeParams.getString("isLeaf");
            }
        }

        //3. 获取默认查询参数过滤器
        QFilter ids = (orgObj == null) ? null : BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
        QFilter material = new QFilter("entry.entrymaterialid","=",Long.parseLong(materialId));
        QFilter version = new QFilter("entry.entryversion","=",(versionId==null || versionId.isEmpty()) ? 0 : Long.parseLong(versionId));
        QFilter effect = new QFilter("entry.entryvaliddate","<=",searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate",">=",searchDate);
        QFilter enable = new QFilter("enable","=","1");
        QFilter status = new QFilter("status","=","C");

        // Stays empty without an org; with one it holds status C, enabled, the org filter and
        // validity on searchDate (valid date <= searchDate <= invalid date).
        QFilter[] allDataFilter = new QFilter[]{};
        if (orgObj != null){
            allDataFilter =new QFilter[]{status,enable,effect,invalid,ids};
        }

        QFilter[] matDataFilter=null;
        QFilter[] featureDataFilter=null;

        // 当选择了BOM版本，那么需要添加BOM版本过滤器
        if (bomVerObj != null){
            matDataFilter = ArrayUtils.add(allDataFilter,version);
        }else if (obj != null){ // 当选择了树的某个节点
            matDataFilter = ArrayUtils.add(allDataFilter,version);
        }else if (allDataFilter != null){
            matDataFilter = allDataFilter.clone();
        }

        //4. 获取查询数据集
        BomBackwardSearchBusiness backwardSearchBusiness = new BomBackwardSearchBusiness(isLeaf, demandCount, false);

        // The feature-type array starts as its own copy of the base filters.
        featureDataFilter = allDataFilter.clone();
        Set<Long> matIdSet = new HashSet<>(10);
        matIdSet.add(Long.parseLong(materialId));
        Set<Long> featureTypeSet = backwardSearchBusiness.getFeatureTypeByMat(matIdSet);  //获取该物料的特征类型id

        // featureType 是物料树的特征类型节点, 只有按物料树过滤时才会出现
        if ("featureType".equals(nodeType)){
            matIdSet = backwardSearchBusiness.getFeatureTypeByMat(featureTypeObj == null ? -1L : featureTypeObj.getLong("id"));
            featureTypeSet.add(featureTypeObj == null ? -1L : featureTypeObj.getLong("id"));

            String matId = materialObj == null ? null : materialObj.getString("id");
            // If no panel material is chosen, or it differs from the node's objectId, the material
            // filter becomes entrymaterialid = -1. Example: panel material 100 with node 100 keeps
            // the filter; with node 200 it is replaced.
            if (matId == null){
                material = new QFilter("entry.entrymaterialid","=",-1L);
            }else if (matId != null && !matId.equals(materialId)){
                material = new QFilter("entry.entrymaterialid","=",-1L);
            }
        }
        QFilter featureType = new QFilter("entry.featuretype","in",featureTypeSet);

        matDataFilter = ArrayUtils.add(matDataFilter, material);
        featureDataFilter = ArrayUtils.add(featureDataFilter, featureType);

        DataSet set = backwardSearchBusiness.getDataSet(allDataFilter,matDataFilter,featureDataFilter,showtype,isshowlast,searchDate,insteadObj,rondomId,true,matIdSet);

        //5. 头部列过滤
        return headFilter(set, showtype);
    }


    /**
     * Joins one condition per header filter with AND. materialattr and entryqtytype use the
     * filter's own text; material and feature-type fields become id lists through getMaterialSql,
     * with child and feature-type fields skipped when show type is C. The first filter that yields
     * an empty string, because its field is not handled or its lookup found no ids, sets flag and
     * stops the loop.
     */
    public DataSet headFilter(DataSet set,String showtype) {
        ReportQueryParam param = this.getQueryParam();
        List<QFilter> headFilters = param.getFilter().getHeadFilters();
        String s = "";

        Boolean flag=false;
        if (!headFilters.isEmpty()) {
            for (QFilter filterItem : headFilters) {
                String temp1 = "";//查询条件
                String field=filterItem.getProperty();
                if("materialattr".equals(field)){//物料属性
                    temp1=filterItem.toString();
                }else if("materialid".equals(field)) {//顶层物料编码
                    temp1 = getMaterialSql(filterItem, "bd_material", "materialid", "number");
                }else if("entrymaterialid".equals(field) &&  !"C".equals(showtype)){//子物料编码
                    temp1 = getMaterialSql(filterItem, "bd_material", "entrymaterialid", "number");
                }else if("materialname".equals(field)){//顶层物料名称
                    temp1 = getMaterialSql(filterItem, "bd_material", "materialname", "name");
                }else if("entrymaterialname".equals(field) &&  !"C".equals(showtype)){// 子物料名称
                    temp1 = getMaterialSql(filterItem, "bd_material", "entrymaterialname", "name");
                }else if("featuretype".equals(field) &&  !"C".equals(showtype)){// 特征类型
                    temp1 = getMaterialSql(filterItem, "mpdm_featuretype", "featuretype", "number");
                }else if("featuretypename".equals(field) &&  !"C".equals(showtype)){// 特征类型名称
                    temp1 = getMaterialSql(filterItem, "mpdm_featuretype", "featuretypename", "name");
                }else if("entryqtytype".equals(field)){//用量类型
                    temp1=filterItem.toString();
                }

                if("".equals(temp1)){
                    flag=true;
                    break;
                }else{
                    if (!"".equals(s)) {
                        s =s+" AND "+temp1;
                    } else {
                        s = temp1;
                    }
                }
            }
        }

        //表头过滤未匹配到数据时，返回空结果
        if(flag&&!"C".equals(showtype)){
            // Reached only when flag is set and show type is not C. With C the next branch still
            // applies what was built before the break: header filters on materialid matching ids 5
            // and 7, then on entrymaterialid, give s = "materialid in (5,7)".
            set = set.filter("materialid = 0 ");
        }else if (!"".equals(s)) {
            set = set.filter(s);
        }
        // Sorting comes after filtering, using the sort text from the query parameter.
        if(param.getSortInfo()!= null){
            set = set.orderBy(new String[] {param.getSortInfo()});
        }
        return set;
    }


    /**
     * Turns a header filter on a display field into "filed in (ids)" over entityName's ids; an
     * operator containing null is returned as plain text, and no matching rows give an empty
     * string.
     */
    public String getMaterialSql(QFilter qFilter,String entityName,String filed,String filterField){
        StringBuilder partSql=new StringBuilder();
        if(qFilter.getCP().contains("null")) {
            return filed + " " + qFilter.getCP();
        }
        // Retargets this filter and its nests onto the lookup field (number or name). This changes
        // the passed filter, and nests are re-added with their own operators.
        qFilter.__setProperty(filterField);
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if(nests!= null){
            qFilter.clearNests();
            for (QFilter.QFilterNest qFilterNest : nests) {
                QFilter filter = qFilterNest.getFilter();
                filter.__setProperty(filterField);
                qFilter.addFirstNest(filter,qFilterNest.getOp());
            }
        }
        // Reads only the id field of entityName with the rewritten filter.
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
        Iterator<DynamicObject> iterator = dynamicObject.iterator();
        List<String> longs = new ArrayList<String>();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            longs.add(next.getString("id"));
        }
        if (!longs.isEmpty()) {
            partSql.append(filed).append(" in (");
            if (longs.size() == 1) {
                partSql.append(longs.get(0));
            } else {
                // Each id is followed by a comma and deleteCharAt drops the last one: ids 101 and
                // 102 give "materialid in (101,102)".
                for (String aLong : longs) {
                    partSql.append(aLong).append(",");
                }
                partSql.deleteCharAt(partSql.length() - 1);
            }
            partSql.append(')');
        }
        return partSql.toString();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        //顶层物料查询，去掉无用列
        if("C".equals(showTypeTmp)){
            // Removing shifts later columns down, so i is decremented to recheck the same index;
            // after removing index 3, index 3 is checked again.
            for (int i=0;i<columns.size();i++) {
                AbstractReportColumn reportCol = columns.get(i);
                String dataIndex =(String) reportCol.createColumn().get("dataIndex");
                // These eight child-level columns are hidden only for show type C.
                if ("entrymaterialid".equals(dataIndex)||"entrymaterialname".equals(dataIndex)||"featuretype".equals(dataIndex)||"featuretypename".equals(dataIndex)||
                        "entryqtynumerator".equals(dataIndex)||"entryqtydenominator".equals(dataIndex)||"bomlevel".equals(dataIndex)||"unit".equals(dataIndex)) {
                    columns.remove(reportCol);
                    i--;
                }
            }
        }
        return super.getColumns(columns);
    }
}
