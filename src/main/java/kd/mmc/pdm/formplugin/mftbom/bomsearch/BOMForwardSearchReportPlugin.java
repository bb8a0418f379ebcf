/*
 * Builds the data set for a forward BOM search report and trims its columns to the display mode.
 * query reads the filter panel, and for an expanded row the dash-separated extra string overrides
 * it. It picks the BOM type from the expansion config by the material's config property and
 * assembles QFilters. Rows come from BomForwardSearchBusiness or, for a config code with no
 * matching BOM above the leaf level, from a product configuration list laid out by getRowMeta.
 * Report head filters are turned into a filter expression through getMaterialSql, then sorting is
 * applied. getColumns reads showTypeTmp, which query sets, so query must run first on the same
 * instance.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;

/**
 * 物料清单正查报表插件
 */
public class BOMForwardSearchReportPlugin extends AbstractReportListDataPlugin {
	
	private static final Log logger = LogFactory.getLog(BOMForwardSearchReportPlugin.class);

    /**
     * Holds the display mode of the last query so that getColumns can hide the level columns in
     * mode B; it stays null until query runs.
     */
    private String showTypeTmp = null;
    
    /**
     * Kept as "false" unless an extra string has more than four parts, in which case its last part
     * is stored; the value persists for later calls on this instance.
     */
    private String isLeaf = "false";
    
    /**
     * Defaults to 1 and is replaced by a positive demand count from the filter or by the third
     * part of an extra string.
     */
    private BigDecimal demandCount = new BigDecimal("1");

    @Override
    public DataSet query(ReportQueryParam reportParam, Object extra) throws Throwable {
    	
        FilterInfo filterInfo = reportParam.getFilter();
        //查询时间
        Date searchDate = filterInfo.getDate("searchdate");
        //物料
        DynamicObject materialObj = filterInfo.getDynamicObject("materialno");
        //查询组织
        DynamicObject orgObj = filterInfo.getDynamicObject("org");
        //BOM类型
        DynamicObject bomtypeObj = filterInfo.getDynamicObject("bomtype");
        //BOM版本
        DynamicObject bomVerObj = filterInfo.getDynamicObject("bomversion");
        //BOM展开配置
        DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");
        //配置编码
        DynamicObject configcodeObj = filterInfo.getDynamicObject("configcode");
        //替代号
        DynamicObject insteadObj = filterInfo.getDynamicObject("insteadnum");
        //显示方式
        String showtype = filterInfo.getString("showtype");
        
        BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");
        // Only a positive value is accepted; null, zero or a negative count keeps the current
        // value.
        if (null != demandCountTmp && demandCountTmp.compareTo(BigDecimal.ZERO) > 0) {
        	demandCount = demandCountTmp;
        }
        //显示方式为B时汇总显示并隐藏层级相关列
        showTypeTmp = showtype;
        //是否显示最底层
        boolean isshowlast=filterInfo.getBoolean("isshowlast");
        //是否展开外购件
        boolean purchaseexpand = true;
        // Expanding purchased parts defaults to true when the filter has no such property.
        if (filterInfo.containProp("purchaseexpand")) {
        	purchaseexpand = filterInfo.getBoolean("purchaseexpand");
        }
        
        boolean isCheckNullVer = false;
        if (filterInfo.containProp("ischecknullver")) {
        	isCheckNullVer = filterInfo.getBoolean("ischecknullver");
        }

        
        String materialId = materialObj==null?null:String.valueOf(materialObj.get("id")) ;
        // A missing version becomes "0", which the version filter logic below treats as "no
        // version chosen".
        String versionId = bomVerObj==null ? "0":String.valueOf(bomVerObj.get("id"));
        String rondomId = "";
        if (extra != null) {
        	//格式
        	//物料-版本号-数量-随机Id-...-是否叶子节点
        	String info = extra.toString();
        	// Example: "100-200-2-abc" gives four parts, so material 100, version 200, count 2 and
        	// random id abc are used while isLeaf is untouched; "100-200-2-abc-true" also sets
        	// isLeaf to "true"; with three parts only material and version are taken.
        	String[] parts = info.split("-");
        	
        	if (parts != null && parts.length > 2) {
        		//具体展开物料
            	materialId = parts[0];
            	//展开版本
            	versionId = parts[1];
        	}
        	
        	if (parts != null && parts.length > 3) {
        		//具体展开物料
            	materialId = parts[0];
            	//展开版本
            	versionId = parts[1];
            	//数量
            	demandCount = new BigDecimal(parts[2]);
            	//随机Id
            	rondomId = parts[3];
            }
        	if (parts != null && parts.length > 4) {
        		//数量
            	demandCount = new BigDecimal(parts[2]);
            	//随机Id
            	rondomId = parts[3];
            	
            	//是否是叶子节点
            	isLeaf = parts[parts.length-1];
            }
        }
        
        
        // The material's config property decides the BOM type below and whether the config code
        // filter is added.
        DynamicObject matObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(materialId), "bd_material", "id,configproperties");
        String configproperties = matObj.getString("configproperties");
        // bomExpandConfigObj is dereferenced on every branch, so a BOM expansion config must be
        // selected.
        if("2".equals(configproperties) || "3".equals(configproperties)) {
        	//配置属性为2或3时按是否有配置编码取订单BOM类型或超级BOM类型
        	if(configcodeObj != null) {
        		bomtypeObj = bomExpandConfigObj.getDynamicObject("orderbomtype");
        	}else {
        		bomtypeObj = bomExpandConfigObj.getDynamicObject("superbomtype");
        	}
        }else {
        	bomtypeObj = bomExpandConfigObj.getDynamicObject("probomtype");
        }

        QFilter material = new QFilter("materialid", QCP.equals, Long.parseLong(materialId));
        // A missing BOM type, config code or replacement number id falls back to 0L in its filter.
        QFilter bomType = new QFilter("type", QCP.equals, bomtypeObj == null ? 0L : bomtypeObj.get("id"));
        //版本为0或者不统计时都不加过滤
        QFilter version = new QFilter("version", QCP.equals, Long.parseLong(versionId));
        QFilter configCode = new QFilter("configuredcode", QCP.equals, configcodeObj == null ? 0L : configcodeObj.get("id"));
        // Together with the next filter this keeps entries whose valid date is on or before the
        // search date and whose invalid date is on or after it.
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        QFilter insteadno = new QFilter("replaceno",QCP.equals,insteadObj == null ? 0L : insteadObj.get("id"));
        QFilter enable = new QFilter("enable",QCP.equals,"1");
        QFilter status = new QFilter("status",QCP.equals,"C");
        
        QFilter[] allDataFilter = null;
        // With an organization, the shared filters are audited status C, enabled, the entry date
        // window and the organization's base-data visibility for pdm_mftbom.
        if (orgObj != null) {
            QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgObj.getLong("id"));
            allDataFilter = new QFilter[] {status,enable,effect,invalid,ids};
        }
        QFilter[] globalDataFilter = null;
        // For version "0" the version filter is added only when the empty-version option is on or
        // a row is being expanded; otherwise globalDataFilter is null and gets only the type and
        // material filters.
        if("0".equals(versionId)) {
        	//如果版本为0的时候，需要判断一下是否打开了版本为空的选项
        	if(isCheckNullVer || extra != null) {
        		globalDataFilter = ArrayUtils.add(allDataFilter, version);
        	}
        }else {
        	globalDataFilter = ArrayUtils.add(allDataFilter, version);
        }
        globalDataFilter = ArrayUtils.add(globalDataFilter, bomType);
        globalDataFilter = ArrayUtils.add(globalDataFilter, material);
         
        // The config code filter applies only when a config code is given and the config property
        // is neither empty nor "1".
        if (configcodeObj != null && !"".equals(configproperties) && !"1".equals(configproperties)) {
            globalDataFilter = ArrayUtils.add(globalDataFilter,configCode);
        }

         
         DataSet resultSet;
        BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness(this.isLeaf, this.demandCount, false, bomExpandConfigObj, purchaseexpand);
        if(configcodeObj != null) {
	        // The product configuration path runs only for a non-leaf row whose BOM filters match
	        // no pdm_mftbom record.
	        if(!"true".equals(this.isLeaf) && !QueryServiceHelper.exists("pdm_mftbom", globalDataFilter))
	        {
	        	List<Long> list = new ArrayList<>();
	        	list.add(configcodeObj == null ? - 1L : configcodeObj.getLong("id"));
	        	//最上级才需要调用配置单物料清单报表
	        	JSONObject params = new JSONObject();
				params.put("searchTime", searchDate);
				params.put("isNeedProRoute", false);
				params.put("model", "model_pdm");
				params.put("configCodeList", list);
				params.put("org", orgObj == null ? - 1L: orgObj.getLong("id"));
				params.put("matId", Long.parseLong(materialId));
				params.put("bomVer", Long.parseLong(versionId));
				params.put("purchaseExpand", purchaseexpand);
				params.put("num", demandCount);
	        	// The parameters go in as a JSON string, and the returned JSON is parsed into a
	        	// data set whose columns follow the row meta built just after.
	        	JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
	        	RowMeta rowMeta = getRowMeta(forwardBusiness);
	        	long configCodeId = configcodeObj == null?0:configcodeObj.getLong("id");
	        	BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
	        	resultSet = business.parseToDataSetFromJson(rowMeta, retObj,configCodeId);
	            // 为了合并单个物料
	            if("B".equals(showtype)) {
	            	String showItems = forwardBusiness.getShowTogeterItems();
	        		// In mode B rows are grouped by the show-together columns, summing commonused
	        		// and ordering by entrymaterialId.
	        		resultSet = resultSet.groupBy(showItems.split(",")).sum("commonused").finish().orderBy(new String[] {"entrymaterialId"});
	            }
	        }else {
	        	resultSet = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, isshowlast, searchDate,insteadObj,rondomId);
	        }
        }else {
        	resultSet = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showtype, isshowlast, searchDate,insteadObj,rondomId);
        }

        //组装过滤条件
        ReportQueryParam queryParam = this.getQueryParam();
        // Head filters come from the report's own query parameter and are joined with AND into one
        // expression.
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        String headSql = "";
        Boolean flag = false;
        if(!headFilters.isEmpty()) {
        	for (QFilter qFilter : headFilters) {
        		String partSql = "";
        		String field = qFilter.getProperty();
        		// materialid and materialname are handled only in mode A; in other modes, like any
        		// unlisted field, they leave partSql empty and set flag.
        		if("entrymaterialattr".equals(field)) {
        			//物料属性
        			partSql = qFilter.toString();
        		}else if("materialid".equals(field) && "A".equals(showtype)) {
        			//展开物料
        			partSql = this.getMaterialSql(qFilter, "bd_material", "materialid", "number");
        		}else if("entrymaterialid".equals(field)) {
        			//子项物料
        			partSql = this.getMaterialSql(qFilter, "bd_material", "entrymaterialid", "number");
        		}else if("materialname".equals(field) && "A".equals(showtype)) {
        			// Name filters are resolved the same way as number filters, matching the
        			// looked-up entity's name field instead.
        			partSql = this.getMaterialSql(qFilter, "bd_material", "materialname", "name");
        		}else if("entrymaterialname".equals(field)) {
        			partSql = this.getMaterialSql(qFilter, "bd_material", "entrymaterialname", "name");
        		}else if("featuretype".equals(field)) {
        			partSql = this.getMaterialSql(qFilter, "mpdm_featuretype", "featuretype", "number");
        		}else if("featuretypename".equals(field)) {
        			partSql = this.getMaterialSql(qFilter, "mpdm_featuretype", "featuretypename", "name");
        		}else if("entryconfigcode".equals(field)) {
        			partSql = this.getMaterialSql(qFilter, "bd_configuredcode", "entryconfigcode", "number");
        		}else if("entryqtytype".equals(field)) {
        			partSql = qFilter.toString();
        		}
        		
        		// An unsupported field, or a lookup that matched no ids, leaves partSql empty and
        		// stops the loop.
        		if("".equals(partSql)) {
        			flag = true;
        			break;
        		}else {
        			if(!"".equals(headSql)) {
        				// Example: "entrymaterialid in (5,7)" followed by an entrymaterialattr
        				// condition gives "entrymaterialid in (5,7) AND " plus that condition.
        				headSql = headSql+" AND "+partSql;
        			}else {
        				headSql = partSql;
        			}
        		}
        	}
        }
        
        // An unmatched filter yields an empty set, since materialid = 0 (mode A) or
        // entrymaterialid = 0 (other modes) matches no row.
        if(flag) {
        	//如果要过滤物料清单相关字段,并且没有满足条件的数据,则直接返回一个空数据集
        	resultSet = resultSet.filter("A".equals(showtype) ? "materialid = 0 " : "entrymaterialid = 0 ");
        }else if(!"".equals(headSql)) {
        	resultSet = resultSet.filter(headSql);
        }

        
        //如果存在排序信息加载排序DataSet
        if (queryParam.getSortInfo() != null) {
            // The sort info string is passed as a single orderBy expression.
            return resultSet.orderBy(new String[]{queryParam.getSortInfo()});
        } 

        return resultSet;
    }
    
    /**
     * Turns a head filter on a displayed field into "field in (ids)" by querying entityName for
     * ids that match the filter on filterField; it changes the passed qFilter and returns an empty
     * string when no id matches.
     */
    public String getMaterialSql(QFilter qFilter,String entityName,String filed,String filterField) {
    	String retPartSql = "";
    	StringBuilder partSql = new StringBuilder();
    	
    	//如果是空数据的话处理一下
    	if(qFilter.getCP().contains("is null")) {
    		// Null checks are handled without a lookup: "is null" maps to field = 0 and "not null"
    		// to field > 0.
    		return filed+" = 0";
    	}else if(qFilter.getCP().contains("not null")) {
    		return filed+" > 0";
    	}
    	
    	// Renames the property, including on nested conditions, to the number or name field of the
    	// looked-up entity. Nested conditions are re-added with their own AND or OR.
    	qFilter.__setProperty(filterField);
    	// Nested conditions are read before clearNests so each can be renamed and added back.
    	List<QFilter.QFilterNest> nests = qFilter.getNests(true);
    	if(nests != null) {
    		qFilter.clearNests();
			for (QFilter.QFilterNest qFilterNest : nests) {
				QFilter filter = qFilterNest.getFilter();
				filter.__setProperty(filterField);
				if ("or".equalsIgnoreCase(qFilterNest.getOp())) {
					qFilter.or(filter);
				} else {
					qFilter.and(filter);
				}
			}
		}
 		DynamicObjectCollection rows = QueryServiceHelper.query(
    			entityName, "id", qFilter.toArray());
    	Iterator<DynamicObject> iterator = rows.iterator();
    	List<String> ids = new ArrayList<>();
    	while(iterator.hasNext()) {
    		DynamicObject next = iterator.next();
    		ids.add(next.getString("id"));
    	}
		
		// Example: ids [5] give "entrymaterialid in (5)"; ids [5,7] first build "entrymaterialid
		// in (5,7," and the trailing comma is cut before ")" is added; ids are written unquoted.
		if(!ids.isEmpty()) {
	    	partSql.append(filed);
	    	partSql.append(" in (");
	    	if(ids.size() == 1) {
	    		partSql.append(ids.get(0));
	    		retPartSql = partSql.toString();
	    	}else {
	    		for (String id : ids) {
	    			partSql.append(id);
	    			partSql.append(",");
	    		}
	    		retPartSql = partSql.toString();
	    		retPartSql = retPartSql.substring(0, retPartSql.length() - 1);
	    	}
	    	retPartSql = retPartSql+")";
		}
    	
    	return retPartSql;
    }
    
    /**
     * Produces the column layout for the product configuration data set by running the BOM select
     * on a filter for id -1 and keeping only its row meta, with a randomId column built from a
     * fresh UUID concatenated with version, plus tmpver.
     */
    public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
    	String formNum = "pdm_mftbom";
    	UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");
        
        String selectItems = forwardBusiness.getSelectItems("1");
        selectItems = selectItems+",concat('"+randomId+"',version) randomId,version tmpver";
		// 查询物料清单数据集
        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", 
        		formNum,selectItems, 
        		new QFilter[] {new QFilter("id", QCP.equals, -1L)}, null)
                .orderBy(new String[]{"entrySeq"});
        
        RowMeta rowMeta = dataSet.getRowMeta();
        // The data set is closed once its meta is read, since only the layout is returned.
        dataSet.close();
        return rowMeta;
    }
    
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
    	
    	// Hidden columns are collected first and removed after the loop, so the list is not
    	// changed while it is indexed.
    	List<AbstractReportColumn> hideCol = new ArrayList<AbstractReportColumn>(columns.size());
    	
    	// In mode B rows are summed per item, so level, BOM level, base data, quantity numerator
    	// and denominator, and parent material columns are dropped.
    	if("B".equals(showTypeTmp)) {
    		for (int i = 0; i < columns.size(); i++) {
        		AbstractReportColumn reportCol = columns.get(i);
        		String dataIndex= (String)reportCol.createColumn().get("dataIndex");
        		if("level".equals(dataIndex) || "bomlevel".equals(dataIndex) || "basedatapropfield".equals(dataIndex)
        				 || "entryqtynumerator".equals(dataIndex) ||  "entryqtydenominator".equals(dataIndex) ||  "materialid".equals(dataIndex)
        				  ||  "materialname".equals(dataIndex)) {
        			hideCol.add(reportCol);
        			continue;
        		}
        	}
    		columns.removeAll(hideCol);
    	}
    	return super.getColumns(columns); 
    }
    
}
