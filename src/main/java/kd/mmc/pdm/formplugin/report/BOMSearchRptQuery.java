/*
 * Builds a side-by-side comparison report of two manufacturing BOMs: the left side uses column
 * names with no suffix and the right side the suffix "1", and the `no` field tells every helper
 * which side it is working on. `query` reads the report filters and chooses a BOM type for each
 * side. It then builds either a fully exploded, per-material summed list (showtype "B") or a
 * first-level list (showtype "A"). Multi-level explosion recurses one level per call and hands
 * each parent row to a `DateSetTask` on a private thread pool. The two results are left-joined in
 * both directions and united so that rows found on only one side also appear. Batch quantity rows
 * are loaded into `qtyEntrymap` at the start of `query` and read later when usage quantities are
 * computed.
 */
package kd.mmc.pdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.BOMExplosion;
import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;
import kd.mmc.pdm.common.errorcode.PDMErrorCode;
import kd.mmc.pdm.common.util.CommonUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class BOMSearchRptQuery extends AbstractReportListDataPlugin {
	
	private static final Log logger = LogFactory.getLog(BOMSearchRptQuery.class);
	/**
	 * Extra join output columns for showtype "A": the quantity ratio, the validity dates and the
	 * product material id of both sides, so that first-level rows can be compared field by field.
	 */
	private static String fields[] = new String[] {"entryqtynumerator", "entryqtydenominator", "entryvaliddate",
			"entryinvaliddate", "productMaterialId", "entryqtynumerator1", "entryqtydenominator1", "entryvaliddate1",
			"entryinvaliddate1", "productMaterialId1"};
	/**
	 * Select list for the join driven by the left side. The two usage columns are renamed
	 * `commonusedleft` and `commonusedright`, and the right side's material id is exposed as
	 * `isAdapt`, which is null when no right row matched.
	 */
	private static String field1[] = new String[] {"bomlevel", "entrymaterialId", "entrymaterialattr", "entryversion",
			"entryunit", "entryqtytype", "commonused commonusedleft", "commonused1 commonusedright", "entrymaterialId1 as isAdapt"};
	/**
	 * Select list for the join driven by the right side. Right columns are renamed to the
	 * unsuffixed names so that this result lines up with the `field1` result in the union. Here
	 * `isAdapt` is the left material id, so it is null for rows found only on the right.
	 */
	private static String field2[] = new String[] {"bomlevel1 bomlevel", "entrymaterialid1 entrymaterialid",
			"entrymaterialattr1 entrymaterialattr", "entryversion1 entryversion", "entryunit1 entryunit",
			"entryqtytype1 entryqtytype", "commonused commonusedleft", "commonused1 commonusedright", "entrymaterialId as isAdapt"};
	/**
	 * Holds the most recent non-empty exploded level under the key "lastLevel2". `getEntryDataSet`
	 * writes it and the leaf-only branch of `getDataSet` reads it.
	 */
	private Map<String, DataSet> lastDataSetMap = Collections.synchronizedMap(new Hashtable<String,DataSet>());
	/**
	 * Parent rows for which a task found no child BOM, that is leaf rows. Worker tasks append to
	 * it concurrently, which is why the list is synchronized.
	 */
	private List<Row> lastDataSetList = Collections.synchronizedList(new ArrayList<Row>());
	/**
	 * Maps a BOM entry id to its batch quantity rows. `getQtyEntry` fills it, and
	 * `getQtyEntryCommonused` reads it from both the request thread and the worker threads.
	 */
	Map<Long,List<DynamicObject>> qtyEntrymap = Collections.synchronizedMap(new Hashtable<Long, List<DynamicObject>>());
	/**
	 * Column suffix of the side being processed: "" for the left BOM and "1" for the right. Filter
	 * names, select aliases, map keys and row column names are all built from it, so it must be
	 * set before a side's work starts. It must also stay unchanged until that side's tasks finish;
	 * `getEntryDataSet` awaits every task before returning.
	 */
	private String no = "";
	/**
	 * Keeps the last showtype seen by `query`, so that `getColumns` can hide columns for showtype
	 * "B".
	 */
	private String showTypeTmp = null;
	/**
	 * Demand quantity of the left side, which scales first-level usage. It starts at 1 and `query`
	 * replaces it only with a positive filter value; `demandCount1` works the same way for the
	 * right side.
	 */
	private BigDecimal demandCount = new BigDecimal("1");
	private BigDecimal demandCount1 = new BigDecimal("1");
	/**
	 * BOM type ids keyed by the config field name plus the side suffix, for example "probomtype1"
	 * for the right side. Created lazily by `getBomExpandConfigMap`.
	 */
	private Map<String,Long> expandConfigMap;
	
	/**
	 * Records the super, product and order BOM type ids of the given expand config under keys that
	 * carry the current suffix. A missing type is stored as 0, so later lookups for that key
	 * compare against 0.
	 */
	public void getBomExpandConfigMap(DynamicObject bomExpandConfig) {
		if(this.expandConfigMap==null) {
			this.expandConfigMap = Collections.synchronizedMap(new Hashtable<String, Long>(10));
		}
		DynamicObject superbomtype = bomExpandConfig.getDynamicObject("superbomtype");
		DynamicObject probomtype = bomExpandConfig.getDynamicObject("probomtype");
		DynamicObject orderbomtype = bomExpandConfig.getDynamicObject("orderbomtype");
		this.expandConfigMap.put("superbomtype"+this.no, superbomtype==null?0:superbomtype.getLong("id"));
		this.expandConfigMap.put("probomtype"+this.no, probomtype==null?0:probomtype.getLong("id"));
		this.expandConfigMap.put("orderbomtype"+this.no, orderbomtype==null?0:orderbomtype.getLong("id"));
	}

	/**
	 * Report entry point. It computes one data set per side, joins them into a full comparison,
	 * then applies the difference filter, the list head filters and the sort. It returns null when
	 * either side could not be built, which includes any showtype other than "A" or "B".
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {

		// Loads batch quantities for every BOM entry up front, because first-level and task-level
		// usage calculations for type "C" entries look them up in `qtyEntrymap`.
		getQtyEntry();
		FilterInfo filterInfo = param.getFilter();
		List<QFilter> lFilters1 = CommonUtils.getDefautQFilter();
		List<QFilter> lFilters2 = CommonUtils.getDefautQFilter();
		// When the filter has no "purchaseexpand" property, expansion defaults to on. When it is
		// off, rows whose material attribute is "10040" are not expanded further.
		boolean purExpand = true;
		if(filterInfo.containProp("purchaseexpand")) {
			purExpand = filterInfo.getBoolean("purchaseexpand");
		}
		String showtype = (String) filterInfo.getValue("showtype");
		this.showTypeTmp = showtype;
		Date searchDate = filterInfo.getDate("searchdate");

		// A demand count replaces the current value only when it is present and greater than zero.
		// A null, 0 or negative entry leaves the previous value, which is initially 1.
		BigDecimal demandCountTmp = filterInfo.getBigDecimal("demandcount");
		BigDecimal demandCountTmp1 = filterInfo.getBigDecimal("demandcount1");
		if(demandCountTmp!=null&&demandCountTmp.compareTo(new BigDecimal(0))>0) {
			demandCount = demandCountTmp;
		}
		if(demandCountTmp1!=null&&demandCountTmp1.compareTo(new BigDecimal(0))>0) {
			demandCount1 = demandCountTmp1;
		}
		
		DynamicObject org1 = filterInfo.getDynamicObject("org");
		DynamicObject org2 =filterInfo.getDynamicObject("org1");
		DynamicObject material1 = filterInfo.getDynamicObject("material");
		String configproperties1 = material1.getString("configproperties");
		DynamicObject material2 = filterInfo.getDynamicObject("material1");
		String configproperties2 = material2.getString("configproperties");
		DynamicObject bomversion1 = filterInfo.getDynamicObject("bomversion");
		DynamicObject bomversion2 = filterInfo.getDynamicObject("bomversion1");
		DynamicObject configcode1 = filterInfo.getDynamicObject("configcode");
		DynamicObject configcode2 = filterInfo.getDynamicObject("configcode1");
		Long productMaterialId1 = material1.getLong("id");
		Long productMaterialId2 = material2.getLong("id");
	    DynamicObject replaceno1= (DynamicObject)filterInfo.getValue("replaceno");
	    DynamicObject replaceno2= (DynamicObject)filterInfo.getValue("replaceno1");
	    DynamicObject expandconfig1= filterInfo.getDynamicObject("expandconfig");
	    DynamicObject expandconfig2= filterInfo.getDynamicObject("expandconfig1");
	    DynamicObject bomtypeObj1=null;
	    DynamicObject bomtypeObj2=null;
	    // Chooses the left side's BOM type. For configuration property "2" or "3", the order BOM
	    // type is used when a configuration code is given and the super BOM type otherwise. Any
	    // other property uses the product BOM type. For example, property "2" with no
	    // configuration code selects `superbomtype`.
	    if("2".equals(configproperties1)||"3".equals(configproperties1)) {
	    	if(configcode1!=null) {
	    		bomtypeObj1=expandconfig1.getDynamicObject("orderbomtype");
	    	}else {
	    		bomtypeObj1=expandconfig1.getDynamicObject("superbomtype");
	    	}
	    }else {
	    	bomtypeObj1=expandconfig1.getDynamicObject("probomtype");
	    }
	    
	    if("2".equals(configproperties2)||"3".equals(configproperties2)) {
	    	if(configcode2!=null) {
	    		bomtypeObj2=expandconfig2.getDynamicObject("orderbomtype");
	    	}else {
	    		bomtypeObj2=expandconfig2.getDynamicObject("superbomtype");
	    	}
	    }else {
	    	bomtypeObj2=expandconfig2.getDynamicObject("probomtype");
	    }
		
		// A missing organization becomes id 0 here, while `oneLevel` uses -1 in the same case.
		long orgId1 = org1==null?0:org1.getLong("id");
		long orgId2 = org2==null?0:org2.getLong("id");
		boolean ispurChaseMaterial1 = false; 
		boolean ispurChaseMaterial2 = false;
		
		// The top materials are checked only when expansion is off. In showtype "A" a positive
		// result empties that side's first level.
		if(!purExpand) {
			ispurChaseMaterial1 = isPurChaseMaterial(productMaterialId1,orgId1);
			ispurChaseMaterial2 = isPurChaseMaterial(productMaterialId2,orgId2);
		}
	

		DataSet dataSet = null;
		DataSet dataSet1 = null;
		// Showtype "B": each side is exploded through all levels and then summed per material key.
		if (StringUtils.equals("B", showtype)) {
			
			
			// The suffix must be "" before `getBomExpandConfigMap` and `getDataSet`, so that map
			// keys and column aliases belong to the left side.
			no = "";
			getBomExpandConfigMap(expandconfig1);
			// Two filter sets are built. `allDataFilter1` (organization, status "C", enabled,
			// entry valid on the search date) is reused at every lower level to find child BOMs.
			// `lFilters1` additionally pins the top BOM by type, version, material and
			// configuration code.
			QFilter orgFilter1 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom",orgId1);
			QFilter bomType1 = new QFilter("type", "=", bomtypeObj1 == null ? 0 : bomtypeObj1.getLong("id"));
			QFilter matFilter1 = new QFilter("materialid", "=", material1 == null ? 0 : material1.getLong("id"));
			QFilter configFilter1 = new QFilter("configuredcode", "=", configcode1 == null ? 0 : configcode1.getLong("id"));
			QFilter effect1 = new QFilter("entry.entryvaliddate", "<=", searchDate);
			QFilter invalid1 = new QFilter("entry.entryinvaliddate", ">=", searchDate);
			QFilter bomver1 = new QFilter("version", "=", bomversion1 == null ? 0 : bomversion1.getLong("id"));
			QFilter enable = new QFilter("enable", "=", "1");
			QFilter status = new QFilter("status", "=", "C");
			QFilter[] allDataFilter1 = new QFilter[] { orgFilter1, status, enable, effect1, invalid1 };
			lFilters1.add(bomType1);
			lFilters1.add(effect1);
			lFilters1.add(invalid1);
			lFilters1.add(orgFilter1);
			lFilters1.add(bomver1);
			lFilters1.add(matFilter1);
			lFilters1.add(configFilter1);
			// With a configuration code, the stored BOM is used only if one matches the exact
			// filters. Otherwise the rows are built from the product configuration list service.
			if(configcode1!=null) {
				if(QueryServiceHelper.exists("pdm_mftbom", lFilters1.toArray(new QFilter[lFilters1.size()]))) {
					dataSet = getDataSet(allDataFilter1, lFilters1.toArray(new QFilter[lFilters1.size()]), showtype, false,
							searchDate, replaceno1, purExpand);
				}else {
					// Fallback that asks the product configuration service for the configured
					// structure, using the left demand count as "num". The JSON answer is parsed
					// with the column layout of an empty BOM query. It is then grouped by the same
					// six keys as `getShowTogeterItems` with usage summed, matching what
					// `getDataSet` returns for showtype "B".
					List<Long> list = new ArrayList<Long>();
					list.add(configcode1==null?-1:configcode1.getLong("id"));
					JSONObject params = new JSONObject();
					params.put("searchTime", searchDate);
					params.put("isNeedProRoute", false);
					params.put("model", "model_pdm");
					params.put("configCodeList", list);
					params.put("org",orgId1);
					params.put("matId", material1 == null ? 0 : material1.getLong("id"));
					params.put("bomVer", bomversion1 == null ? 0 : bomversion1.getLong("id"));
					params.put("purchaseExpand", purExpand);
					params.put("num", demandCount);
					JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
					RowMeta rowMeta = getRowMeta(showtype);
					long configCodeId = configcode1==null?0:configcode1.getLong("id");
					BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
					dataSet = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId);
					String showItems = getShowTogeterItems();
					dataSet = dataSet.groupBy(showItems.split(",")).sum("commonused"+this.no).finish().orderBy(new String[] { "entrymaterialId"+this.no});
				}
			}else {
				dataSet = getDataSet(allDataFilter1, lFilters1.toArray(new QFilter[lFilters1.size()]), showtype, false,
						searchDate, replaceno1, purExpand);
			}
			
			// Adds the top product's material id as a constant column, which the join later
			// selects as `productMaterialId`.
			dataSet = dataSet.addField(String.valueOf(productMaterialId1), "productMaterialId");
			
			// Switches to the right side; everything below until the join uses the suffix "1" and
			// the right-side filter values.
			no = "1";
			getBomExpandConfigMap(expandconfig2);
			QFilter orgFilter2 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom",orgId2);
			QFilter bomType2 = new QFilter("type", "=", bomtypeObj2 == null ? 0 : bomtypeObj2.getLong("id"));
			QFilter matFilter2 = new QFilter("materialid", "=", material2 == null ? 0 : material2.getLong("id"));
			QFilter configFilter2 = new QFilter("configuredcode", "=", configcode2 == null ? 0 : configcode2.getLong("id"));
			QFilter effect2 = new QFilter("entry.entryvaliddate", "<=", searchDate);
			QFilter invalid2 = new QFilter("entry.entryinvaliddate", ">=", searchDate);
			QFilter bomver2 = new QFilter("version", "=", bomversion2 == null ? 0 : bomversion2.getLong("id"));
			QFilter[] allDataFilter2 = new QFilter[] { orgFilter2, status, enable, effect2, invalid2 };
			lFilters2.add(bomType2);
			lFilters2.add(effect2);
			lFilters2.add(invalid2);
			lFilters2.add(orgFilter2);
			lFilters2.add(bomver2);
			lFilters2.add(matFilter2);
			lFilters2.add(configFilter2);
			// Same decision as for the left side: stored BOM if one matches, otherwise the
			// configuration service with the right demand count.
			if(configcode2!=null) {
				if(QueryServiceHelper.exists("pdm_mftbom", lFilters2.toArray(new QFilter[lFilters2.size()]))) {
					dataSet1 = getDataSet(allDataFilter2, lFilters2.toArray(new QFilter[lFilters2.size()]), showtype, false,
							searchDate, replaceno2, purExpand);
				}else {
					List<Long> list = new ArrayList<Long>();
					list.add(configcode2==null?-1:configcode2.getLong("id"));
					JSONObject params = new JSONObject();
					params.put("searchTime", searchDate);
					params.put("isNeedProRoute", false);
					params.put("model", "model_pdm");
					params.put("configCodeList", list);
					params.put("org",orgId2);
					params.put("matId", material2 == null ? 0 : material2.getLong("id"));
					params.put("bomVer", bomversion2 == null ? 0 : bomversion2.getLong("id"));
					params.put("purchaseExpand", purExpand);
					params.put("num", demandCount1);
					JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
					RowMeta rowMeta = getRowMeta(showtype);
					long configCodeId = configcode2==null?0:configcode2.getLong("id");
					BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
					dataSet1 = business.parseToDataSetFromJson(rowMeta, retObj, configCodeId);
					String showItems = getShowTogeterItems();
					dataSet1 = dataSet1.groupBy(showItems.split(",")).sum("commonused"+this.no).finish().orderBy(new String[] {"entrymaterialId"+this.no});
				}
			}else {
				dataSet1 = getDataSet(allDataFilter2, lFilters2.toArray(new QFilter[lFilters2.size()]), showtype, false,
						searchDate, replaceno2, purExpand);
			}
			// Adds the right product's id under the suffixed name that `field3` and `field4`
			// select in showtype "B".
			dataSet1 = dataSet1.addField(String.valueOf(productMaterialId2), "productMaterialId1");
		} else if (StringUtils.equals("A", showtype)) {


			// Showtype "A": only the first level of each BOM is read, with no recursion.
			no = "";
			// `oneLevel` reads the filter fields whose names end in the current suffix, so `no`
			// must already be "".
			List<QFilter> filter1 = oneLevel(filterInfo);
			// An `id = 0` condition is added to the first-level filters when the top material is
			// excluded from expansion.
			if (ispurChaseMaterial1) {
				filter1.add(new QFilter("id", "=", 0L));
			}
			if(configcode1!=null) {
				// When no stored BOM matches, the configuration service is used and the set
				// returned by `getFirstDataSet` is taken, not the grouped result used in showtype
				// "B".
				if (QueryServiceHelper.exists("pdm_mftbom",filter1.toArray(new QFilter[filter1.size()]))) {
					dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom",
							getSelectFields(true), filter1.toArray(new QFilter[filter1.size()]), null);
				}else {
					List<Long> list = new ArrayList<Long>();
					list.add(configcode1==null?-1:configcode1.getLong("id"));
					JSONObject params = new JSONObject();
					params.put("searchTime", searchDate);
					params.put("isNeedProRoute", false);
					params.put("model", "model_pdm");
					params.put("configCodeList", list);
					params.put("org",orgId1);
					params.put("matId", material1 == null ? 0 : material1.getLong("id"));
					params.put("bomVer", bomversion1 == null ? 0 : bomversion1.getLong("id"));
					params.put("purchaseExpand", purExpand);
					params.put("num", demandCount);
					JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
					RowMeta rowMeta = getRowMeta(showtype);
					long configCodeId = configcode1==null?0:configcode1.getLong("id");
					BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
					business.parseToDataSetFromJson(rowMeta, retObj, configCodeId);
					dataSet = business.getFirstDataSet();
				}
			}else {
				dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom",
						getSelectFields(true), filter1.toArray(new QFilter[filter1.size()]), null);
			}
			// The rows go through a list so that feature-type entries can be expanded into
			// materials and type "B"/"C" usages recomputed before they become a DataSet again.
			List<Map<String, Object>> list = MMCUtils.parseToList(dataSet);
			list = featureTypeToMat(list);
			dataSet = firstLevelCommonUsed(list,dataSet.getRowMeta());

			no = "1";
			List<QFilter> filter2 = oneLevel(filterInfo);
			if (ispurChaseMaterial2) {
				filter2.add(new QFilter("id", "=", 0L));
			}
			if(configcode2!=null) {
				if (QueryServiceHelper.exists("pdm_mftbom",filter2.toArray(new QFilter[filter2.size()]))) {
					// `getSelectFields(false)` produces "1"-suffixed aliases and scales by
					// `demandCount1`.
					dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom",
							getSelectFields(false), filter2.toArray(new QFilter[filter2.size()]), null);
				}else {
					List<Long> list2 = new ArrayList<Long>();
					list2.add(configcode2==null?-1:configcode2.getLong("id"));
					JSONObject params = new JSONObject();
					params.put("searchTime", searchDate);
					params.put("isNeedProRoute", false);
					params.put("model", "model_pdm");
					params.put("configCodeList", list2);
					params.put("org",orgId2);
					params.put("matId", material2 == null ? 0 : material2.getLong("id"));
					params.put("bomVer", bomversion2 == null ? 0 : bomversion2.getLong("id"));
					params.put("purchaseExpand", purExpand);
					params.put("num", demandCount1);
					JSONObject retObj = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
					RowMeta rowMeta = getRowMeta(showtype);
					long configCodeId = configcode2==null?0:configcode2.getLong("id");
					BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(no);
					business.parseToDataSetFromJson(rowMeta, retObj, configCodeId);
					dataSet1 = business.getFirstDataSet();
				}
			}else {
				dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom",
						getSelectFields(false), filter2.toArray(new QFilter[filter2.size()]), null);
			}
			List<Map<String, Object>> list1 = MMCUtils.parseToList(dataSet1);
			list1 = featureTypeToMat(list1);
			dataSet1 = firstLevelCommonUsed(list1,dataSet1.getRowMeta());
		}

		// The comparison is built only when both sides produced a data set.
		if(dataSet!=null && dataSet1!=null){
			
			// Rows from the configuration service path may lack usage or level columns. Null
			// columns are added so that the join select lists resolve. The test is a substring
			// match on the row meta text.
			String meta = dataSet.getRowMeta().toString();
			if(!meta.contains("commonused")) {
				dataSet = dataSet.addNullField("commonused");
			}
			if(!meta.contains("bomlevel")) {
				dataSet = dataSet.addNullField("bomlevel");
			}
			String meta1 = dataSet1.getRowMeta().toString();
			if(!meta1.contains("commonused1")) {
				dataSet1 = dataSet1.addNullField("commonused1");
			}
			if(!meta1.contains("bomlevel1")) {
				dataSet1 = dataSet1.addNullField("bomlevel1");
			}
			// left side joined with right side, then the right-only rows are appended
			JoinDataSet joinDataSet = dataSet.leftJoin(dataSet1);
			// In showtype "A" the joined rows carry quantities and dates from both sides; in "B"
			// they carry only the two product ids, because summed rows have no single ratio or
			// date.
			String[] field3=null;
			String[] field4=null;
			if(StringUtils.equals("A", showtype)) {
				field3 = ArrayUtils.addAll(field1, fields);
			}else {
				String[] fieldTmp = new String[] {"productMaterialId","productMaterialId1"};
				field3 = ArrayUtils.addAll(field1, fieldTmp);
			}
			joinDataSet.select(field3);
			// Left and right rows pair up only when material, version, material attribute,
			// auxiliary property, quantity type and unit are all equal.
			joinDataSet.on("entrymaterialId", "entrymaterialId1");
			joinDataSet.on("entryversion", "entryversion1");
			joinDataSet.on("entrymaterialattr", "entrymaterialattr1");
			joinDataSet.on("entryauxproperty", "entryauxproperty1");
			joinDataSet.on("entryqtytype", "entryqtytype1");
			joinDataSet.on("entryunit", "entryunit1");
			DataSet dataBom1 = joinDataSet.finish();
			// Second join, driven from the right side, so that right rows without a left partner
			// also appear.
			joinDataSet = dataSet1.leftJoin(dataSet);
			if(StringUtils.equals("A", showtype)) {
				field4 = ArrayUtils.addAll(field2, fields);
			}else {
				String[] field4Tmp = new String[] {"productMaterialId","productMaterialId1"};
				field4 = ArrayUtils.addAll(field2, field4Tmp);
			}
			joinDataSet.select(field4);
			joinDataSet.on("entrymaterialid1", "entrymaterialid");
			joinDataSet.on("entryversion1", "entryversion");
			joinDataSet.on("entrymaterialattr1", "entrymaterialattr");
			joinDataSet.on("entryauxproperty1", "entryauxproperty");
			joinDataSet.on("entryqtytype1", "entryqtytype");
			joinDataSet.on("entryunit1", "entryunit");
			DataSet dataBom2 = joinDataSet.finish();
			DataSet retSet1 = dataBom1;
			// Keeps only right rows with no left match. Matched pairs already come from
			// `dataBom1`, so the union acts as a full outer join without duplicates.
			DataSet retSet2 = dataBom2.filter("isAdapt=null");
			DataSet unionSet = retSet1.union(retSet2);
			Boolean isstandardqty = filterInfo.getBoolean("isstandardqty");
			Boolean isvaliddate = filterInfo.getBoolean("isvaliddate");
			Boolean isinvaliddate = filterInfo.getBoolean("isinvaliddate");
			Boolean isdisplaydiffer = filterInfo.getBoolean("isdisplaydiffer");
			String filter = "";
			// The difference filter applies only when both "isdisplaydiffer" and "isstandardqty"
			// are set. It keeps rows whose usage differs between the two sides.
			if (isdisplaydiffer&&isstandardqty) {
				filter = filter + "commonusedleft != commonusedright ";
			}
			
			if (filter.length()>0) {
				unionSet = unionSet.filter(filter);
				
			}
			
			// Converts the report list's head filters into one DataSet filter expression joined
			// with AND.
			ReportQueryParam queryParam = this.getQueryParam();
			List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
			String s = "";
			Boolean flag = false;
			if (!headFilters.isEmpty()) {
				for (QFilter qFilter2 : headFilters) {
					String partSql = "";
					String field = qFilter2.getProperty();
					// Attribute filters are used as written. Filters on the entry or product
					// material fields are turned into id lists by `getMaterialSql`. Any other
					// property leaves `partSql` empty.
					if ("entrymaterialattr".equals(field))
						partSql = qFilter2.toString();
					else if ("entrymaterialid".equals(field))
						partSql = getMaterialSql(qFilter2, "bd_material", "entrymaterialid");
					else if ("productmaterialid".equals(field))
						partSql = getMaterialSql(qFilter2, "bd_material", "productmaterialid");
					else if ("productmaterialid1".equals(field))
						partSql = getMaterialSql(qFilter2, "bd_material", "productmaterialid1");

					// If any head filter cannot be translated, for example an unsupported field or
					// a material text that matches nothing, the result is filtered to
					// `entrymaterialid = 0`, which removes the real rows.
					if ("".equals(partSql)) {
						flag = true;
						break;
					}

					if (!"".equals(s))
						s = s + " AND " + partSql;
					else
						s = partSql;
				}

			}

			if (flag)
				unionSet = unionSet.filter("entrymaterialid = 0 ");
			else if (!"".equals(s))
				unionSet = unionSet.filter(s);
			// Any sort chosen in the report list is applied last.
			if (queryParam.getSortInfo() != null) {
				return unionSet.orderBy(new String[] { queryParam.getSortInfo() });
			}
			return unionSet;

		}else {
			
			return null;
		}
				
	}
	/**
	 * Builds the first-level filter list for the side named by `no`: BOM type, entry validity on
	 * the search date, replacement number, organization, version, material and configuration code.
	 * Each missing reference is replaced by id 0, and a missing organization by -1.
	 */
	public List<QFilter> oneLevel(FilterInfo filterInfo) {

		List<QFilter> lFilters = CommonUtils.getDefautQFilter();

		Date searchDate = filterInfo.getDate("searchdate");
		DynamicObject org = filterInfo.getDynamicObject("org" + no);
		DynamicObject material = filterInfo.getDynamicObject("material" + no);
		DynamicObject bomversion = filterInfo.getDynamicObject("bomversion" + no);
		DynamicObject configcode = filterInfo.getDynamicObject("configcode" + no);
	    DynamicObject replaceno= (DynamicObject)filterInfo.getValue("replaceno"+no);
	    DynamicObject expandconfig= filterInfo.getDynamicObject("expandconfig"+ no);
	    DynamicObject bomtypeObj=null;
	    // The material filter field must be filled. Its configuration property picks the BOM type
	    // with the same rule as in `query`.
	    String configproperties = material.getString("configproperties");
	    if("2".equals(configproperties)||"3".equals(configproperties)) {
	    	if(configcode!=null) {
	    		bomtypeObj=expandconfig.getDynamicObject("orderbomtype");
	    	}else {
	    		bomtypeObj=expandconfig.getDynamicObject("superbomtype");
	    	}
	    }else {
	    	bomtypeObj=expandconfig.getDynamicObject("probomtype");
	    }

		// Stores this side's BOM type ids so that `DateSetTask` can later choose child BOM types
		// for the same side.
		getBomExpandConfigMap(expandconfig);
		
		

		long orgId = org == null ? -1 : org.getLong("id");

		QFilter orgFilter1 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom",orgId);
		QFilter bomType1 = new QFilter("type", "=", bomtypeObj == null ? 0 : bomtypeObj.getLong("id"));
		QFilter matFilter1 = new QFilter("materialid", "=", material == null ? 0 : material.getLong("id"));
		QFilter configFilter1 = new QFilter("configuredcode", "=",
				configcode == null ? 0 : configcode.getLong("id"));
		QFilter effect1 = new QFilter("entry.entryvaliddate", "<=", searchDate);
		QFilter invalid1 = new QFilter("entry.entryinvaliddate", ">=", searchDate);
		QFilter insteadNum1 = new QFilter("replaceno", "=",replaceno == null ? 0 : replaceno.getLong("id"));
		QFilter bomver1 = new QFilter("version", "=", bomversion == null ? 0 : bomversion.getLong("id"));
		lFilters.add(bomType1);
		lFilters.add(effect1);
		lFilters.add(invalid1);
		lFilters.add(insteadNum1);
		lFilters.add(orgFilter1);
		lFilters.add(bomver1);
		lFilters.add(matFilter1);
		lFilters.add(configFilter1);

		return lFilters;
	}
	/**
	 * Turns a filter on a material field into `filed in (ids)` by running the same condition
	 * against `entityName`, with the property changed to "number". It changes `qFilter` and its
	 * nested filters in place. It returns an empty string when nothing matches, which `query`
	 * treats as untranslatable.
	 */
	public  String getMaterialSql(QFilter qFilter, String entityName, String filed) {
		StringBuilder partSql = new StringBuilder();
		// Null comparisons such as "is null" are returned directly against the column, for example
		// `entrymaterialid is null`, without any lookup.
		if(qFilter.getCP().contains("null"))
			return filed + " " + qFilter.getCP();
		// The user typed a material number, so both the main filter and every nested filter are
		// rewritten to compare against `number` before the ids are looked up.
		qFilter.__setProperty("number");
		List<QFilter.QFilterNest> nests = qFilter.getNests(true);
		if(nests!=null) {
			qFilter.clearNests();
			for (QFilter.QFilterNest qFilterNest : nests) {
				QFilter filter = qFilterNest.getFilter();
				filter.__setProperty("number");
				qFilter.addFirstNest(filter, qFilterNest.getOp());
			}
		}
		DynamicObjectCollection dynamicObject = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
		Iterator<DynamicObject> iterator = dynamicObject.iterator();
		List<String> longs = new ArrayList<>();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			longs.add(next.getString("id"));
		}
		// For ids 5 and 7 the result is `entrymaterialid in (5,7)`; a single id 5 gives
		// `entrymaterialid in (5)`.
		if (!longs.isEmpty()) {
			partSql.append(filed).append(" in (");
			if (longs.size() == 1)
				partSql.append(longs.get(0));
			else {
				for (String aLong : longs) {
					partSql.append(aLong).append(",");
				}
				// Removes the trailing comma left by the loop.
				partSql.deleteCharAt(partSql.length() - 1);
			}
			partSql.append(')');
		}

		return partSql.toString();
	}
	/**
	 * Queries BOM rows with the full multi-level column list for the current side, ordered by
	 * entry sequence, which `getEntryDataSet` and `getDataSet` use at every level.
	 */
	public DataSet getLeverDate(QFilter[] allDataFilter) {
		String selectItems = getSelectItems("1");
		return QueryServiceHelper
				.queryDataSet("BOMForwardSearchReportPlugin", "pdm_mftbom", selectItems, allDataFilter,
						null)
				.orderBy(new String[] { "entrySeq" + this.no});
	}

	/**
	 * Explodes one side's BOM through all levels. The first level is read with the global filters,
	 * narrowed to the replacement number, feature-expanded and recalculated. Lower levels come
	 * from the recursive `getEntryDataSet` on a private pool. For "A" all levels are united and
	 * ordered by path; for "B" they are grouped by material key with usage summed.
	 */
	public DataSet getDataSet(QFilter []allDataFilter, QFilter[] globalDataFilter,String showType, boolean isshowlast,Date searchDate,DynamicObject insteadObj,boolean purExpand) throws Exception {
		
		DataSet retDataSet = null;
		
		// Built on the suffixed column so that it can filter the queried data set. No replacement
		// object means replacement number 0.
		QFilter insteadNum = new QFilter("replaceno" + no, "=", insteadObj==null?0:insteadObj.get("id"));
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		DataSet globalTmpSet = getLeverDate(globalDataFilter);
		DataSet globalTmpSet1 = globalTmpSet.copy();
		DataSet globalDataSet = globalTmpSet1.filter(insteadNum.toString());
		List<Map<String, Object>> firstLevelList = MMCUtils.parseToList(globalDataSet);
		firstLevelList = featureTypeToMat(firstLevelList);
		globalDataSet = firstLevelCommonUsed(firstLevelList,globalDataSet.getRowMeta());

		// The emptiness test runs on a copy, leaving `globalDataSet` unread for the recursion and
		// the final union.
		DataSet tmpDataSet = globalDataSet.copy();
		if(!tmpDataSet.hasNext()) {
			return globalDataSet;
		}
		List<DataSet> allTaskList = new ArrayList<DataSet>();
		// A new pool with a unique name per call. It is shut down in `finally`; `awaitTermination`
		// with zero time does not wait, but every task has already been awaited through its
		// future.
		ExecutorService exec = ThreadPools.newCachedExecutorService("bomPool_foward_" + UUID.randomUUID());
		try {
			allTaskList = getEntryDataSet(allDataFilter, allTaskList, globalDataSet ,exec,0,searchDate,insteadNum,purExpand);
		} catch (MoreLevleException e1) {
			throw new KDBizException(e1,PDMErrorCode.BOM_SEARCH_DEAD,new Object[] {e1.getMessage()});
		}finally {
			try {
				exec.shutdown();
				exec.awaitTermination(0, TimeUnit.MINUTES);
			}catch (Exception e) {
				logger.info(e.getMessage());
			}
		}
		// An empty level list means the first level had no child BOMs, so it is returned alone.
		if (allTaskList.size() > 0) {
			if ("A".equals(showType)) {
				retDataSet = getShowData(globalDataSet, allTaskList);
			} else if ("B".equals(showType)) {
				// Leaf-only view: the rows recorded as leaves are rebuilt with the first-level
				// layout and united with the deepest stored level. If both are missing, a copy of
				// the first level is used. The result is then summed per material key.
				if (isshowlast) {
					DataSet lastLevelDataSet = lastDataSetMap.get("lastLevel2");
					Algo algo = Algo.create(this.getClass().getName());
					DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
					DataSet lastLevelSet = null;
					for (int i = 0; i < lastDataSetList.size(); i++) {
						Row row = lastDataSetList.get(i);
						builder.append(row);
						lastLevelSet = builder.build();
					}
					if (lastLevelDataSet == null) {
						lastLevelDataSet = lastLevelSet;
					} else if (lastLevelSet != null) {
						lastLevelDataSet = lastLevelDataSet.union(lastLevelSet);
					}
					if (lastLevelDataSet == null) {
						lastLevelDataSet = globalDataSet.copy();
					}
					String showItems = getShowTogeterItems();
					retDataSet = lastLevelDataSet.groupBy(showItems.split(",")).sum("commonused"+this.no).finish();
				} else {
					// All levels are merged and then grouped by the six material keys. For
					// example, a part used 2 times under one assembly and 3 times under another
					// becomes one row with usage 5.
					retDataSet = getShowData(globalDataSet, allTaskList);
					String showItems = getShowTogeterItems();
					retDataSet = retDataSet.groupBy(showItems.split(",")).sum("commonused"+this.no).finish().orderBy(new String[] { "entrymaterialId"+this.no});
				}
			}
		} else {
			retDataSet = globalDataSet;
		}
		return retDataSet;
	}
	
	/**
	 * Recomputes usage for first-level rows of quantity type "C" and "B", writing the results back
	 * into the same maps, and rebuilds a DataSet with the given layout. For type "B" with ratio
	 * 3/2, usage is 1.5 whatever the demand count is.
	 */
	public DataSet firstLevelCommonUsed(List<Map<String, Object>> firstLevelList,RowMeta rowMeta ) {
		List<Map<String, Object>> retList = new ArrayList<>();
		for(int i=0;i<firstLevelList.size();i++) {
			Map<String, Object> firstLevelMap = firstLevelList.get(i);
			BigDecimal childEntryQtyNumerator = (BigDecimal) firstLevelMap.get("entryqtynumerator"+no);
			BigDecimal childEntryQtyDenominator = (BigDecimal) firstLevelMap.get("entryqtydenominator"+no);
			// The cast unboxes the value, so every row must carry an entry id.
			long childEntryId = (long) firstLevelMap.get("entry_Id"+no);
			String entryqtytype = (String) firstLevelMap.get("entryqtytype"+no);
			BigDecimal childCommonused = new BigDecimal("0");
			// Type C usage comes from the batch table against the side's demand count. Type B uses the fixed
			// ratio regardless of demand. Other types keep the demand-scaled value from the query.
			if("C".equals(entryqtytype)) {
				Map<String, Object> retQtyMap = getQtyEntryCommonused(childEntryId,"1".equals(no)?demandCount1:demandCount,childEntryQtyNumerator,childEntryQtyDenominator);
				childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator");
				childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator");
				childCommonused = (BigDecimal) retQtyMap.get("childCommonused");
				firstLevelMap.put("entryqtynumerator"+no, childEntryQtyNumerator);
				firstLevelMap.put("entryqtydenominator"+no, childEntryQtyDenominator);
				firstLevelMap.put("commonused"+this.no, childCommonused);
				retList.add(firstLevelMap);
			}else if("B".equals(entryqtytype)) {
				childCommonused = childEntryQtyNumerator.divide(childEntryQtyDenominator,new MathContext(12));
				firstLevelMap.put("entryqtynumerator"+no, childEntryQtyNumerator);
				firstLevelMap.put("entryqtydenominator"+no, childEntryQtyDenominator);
				firstLevelMap.put("commonused"+this.no, childCommonused);
				retList.add(firstLevelMap);
			}else {
				retList.add(firstLevelMap);
			}
		}
		return MMCUtils.parseToDataSet(this, retList, rowMeta);
		
	}

	/**
	 * Adds the first level to the given list, which modifies the caller's list, and unites the
	 * non-empty sets. It returns null if all are empty. Sorting by path string puts each parent
	 * before its children: "12" sorts before "12-34", and "12-34" before "120", because '-' sorts
	 * below digits.
	 */
	public DataSet getShowData(DataSet globalDataSet, List<DataSet> allTaskList) {
		allTaskList.add(globalDataSet);
		DataSet retDataSet = null;
		for (int i = 0; i < allTaskList.size(); i++) {
			DataSet ds = allTaskList.get(i);
			if (ds.hasNext()) {
				if (retDataSet == null)
					retDataSet = ds;
				else
					retDataSet = retDataSet.union(ds);
			}
		}
		if(retDataSet!=null) {
			retDataSet = retDataSet.orderBy(new String[] {"longnumber"+this.no+" asc"});
		}
		return retDataSet;
	}

	/**
	 * Produces the levels below `globalDataSet`, one level per call. It collects the child
	 * material ids, reads all their BOMs in one query, and gives each parent row a task that picks
	 * and scales its children. The task results are united, validity and ECN filtering is applied,
	 * and the method recurses. Deeper levels end up first in the returned list, followed by this
	 * level.
	 */
	public List<DataSet> getEntryDataSet(QFilter[] allDataFilter, List<DataSet> allTaskList , DataSet globalDataSet, ExecutorService exec,int level,Date searchDate,QFilter insteadNum,boolean purExpand) throws Exception {
		// The depth is raised before the check, so the first call runs at depth 1 and the 51st
		// nested call throws.
		if(++level>50) {
			throw new MoreLevleException(ResManager.loadKDString("层级超过50层，判定为死循环", "BOMSearchRptQuery_5", "mmc-pdm-formplugin", new Object[0]));
			
		}
		RowMeta rowMeta = globalDataSet.getRowMeta();
		List<FutureTask<List<Map<String,Object>>>> taskList = new ArrayList<>(60);
		DataSet tmpGLDataSet = globalDataSet.copy();
		Set<Long> mids = new HashSet<>(1000000);
		while (tmpGLDataSet.hasNext()) {
			Row tmpRow = tmpGLDataSet.next();
			// `isRepeatBom` throws its own business error when the row's path repeats an entry.
			if(isRepeatBom(tmpRow)) {
				throw new MoreLevleException(ResManager.loadKDString("层级超过50层，判定为死循环", "BOMSearchRptQuery_5", "mmc-pdm-formplugin", new Object[0]));
			}
			if(!purExpand ) {
				if("10040".equals(tmpRow.getString("entrymaterialattr"+no))) {
					continue;
				}
			}
			long entryNumber = tmpRow.getLong("entrymaterialId" + no);
			mids.add(entryNumber);

		}
		if(mids.size()<=0) {
			return allTaskList;
		}
		// One query fetches the BOMs of every child material on this level, instead of one query
		// per parent.
		QFilter material = new QFilter("materialid", "in", mids);
		DataSet leverData = getLeverDate(ArrayUtils.add(allDataFilter, material));
		// No child BOMs exist at all, so the recursion stops here.
		if(!leverData.hasNext()) {
			return allTaskList;
		}
		tmpGLDataSet = globalDataSet.copy();
		while (tmpGLDataSet.hasNext()) {
			Row tmpRow = tmpGLDataSet.next();
			tmpRow.getString("entrymaterialattr"+no);
			if(!purExpand ) {
				if("10040".equals(tmpRow.getString("entrymaterialattr"+no))) {
					continue;
				}
			}
			// Each task gets its own freshly parsed and feature-expanded child list. Tasks write
			// usage, level and path into the maps, so a shared list would mix values between
			// parents.
			DataSet tmpAllDataSet = leverData.copy();
			List<Map<String,Object>> childList = MMCUtils.parseToList(tmpAllDataSet);
			childList = featureTypeToMat(childList);
			FutureTask<List<Map<String,Object>>> ft = new FutureTask<List<Map<String,Object>>>(new DateSetTask(childList, tmpRow,level,insteadNum));
			taskList.add(ft);
			exec.submit(ft);
		}

		
		DataSet unionDataSet = null;
		DataSet nextleverData = null;
		
		// Futures are read in submission order and `get` blocks until each task finishes. A
		// failure inside a task is rethrown here wrapped by the executor framework.
		for(int i=0;i<taskList.size();i++) {
		
			FutureTask<List<Map<String,Object>>> futureTask = taskList.get(i);
			
			List<Map<String,Object>> childList = futureTask.get();
			if(childList!=null) {
				unionDataSet = unionDataChild(unionDataSet,childList,rowMeta);
			}
			
		}

		// Keeps only child entries that `getBomDynamicObject` reports as valid on the search date.
		// A null union, meaning no parent had children, yields null.
		nextleverData = ECNValidate(unionDataSet,searchDate);

		if(nextleverData!=null && nextleverData.hasNext()) {
			
			DataSet nextLevelDataSet = nextleverData.copy();
			lastDataSetMap.put("lastLevel2", nextLevelDataSet);

			// Recurses with a fresh list and then appends this level after the deeper ones it
			// returns.
			allTaskList = getEntryDataSet(allDataFilter, new ArrayList<>(), nextLevelDataSet ,exec,level,searchDate,insteadNum,purExpand);
			allTaskList.add(nextLevelDataSet);
			
		}
		return allTaskList;
		
		
	}
	
	/**
	 * Filters the rows down to entry ids accepted by the ECN and date check. It reads a copy
	 * because the checker closes the set it receives.
	 */
	public DataSet ECNValidate(DataSet dataSet,Date searchDate) {
		if(dataSet==null) {
			return null;
		}
		Set<Long> bomEntryid = getBomDynamicObject(dataSet.copy(),searchDate);
		QFilter filter2 = new QFilter("entry_Id"+no, "in", bomEntryid);
		String filterInfo = filter2.toString();
		DataSet retDataSet = dataSet.filter(filterInfo);
		return retDataSet;
	}
	
	/**
	 * Converts one task's children into a DataSet and unites it with what has been collected so
	 * far. Empty lists are skipped. The first set is kept as a copy because the converted set is
	 * closed in `finally`.
	 */
	public DataSet unionDataChild(DataSet nextleverData,List<Map<String,Object>> childList ,RowMeta rowMeta) {
		if(!childList.isEmpty()) {
			DataSet childDataSet = MMCUtils.parseToDataSet(this, childList, rowMeta);
			try {
				if(nextleverData!=null)
					nextleverData = nextleverData.union(childDataSet);
				else
					nextleverData = childDataSet.copy();
			} catch (Exception e) {
				logger.info("组装下层BOM出错："+e.getMessage());
				throw e;
			}finally {
				childDataSet.close();
			}
		}
		
		return nextleverData;
	}

	/**
	 * Handles one parent row: it selects that parent's child BOM rows from the level's list,
	 * computes their usage, level path and sort path, and records the parent as a leaf when
	 * nothing matches. It reads the enclosing report's `no`, `expandConfigMap` and
	 * `lastDataSetList`.
	 */
	private class DateSetTask  implements Callable<List<Map<String,Object>>> {
		private Row row = null;
		private List<Map<String,Object>> childList = null;
		private int level = 0;
		private QFilter insteadNum =  null;
		public DateSetTask(List<Map<String,Object>> childList, Row row,int level,QFilter insteadNum) {
			this.childList = childList;
			this.row = row;
			this.level = level;
			this.insteadNum = insteadNum;
		}

		@Override
		public List<Map<String, Object>> call() throws Exception {
			// `level` arrives as the caller's depth and is raised by one for the children. The
			// display string puts "--" before the number once per level beyond the first: children
			// of first-level rows get "--2", and the next level gets "----3".
			level += 1;
			String levelStr = "";
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < level-1; i++) {
				str.append("--");
			}
			levelStr = str.append(level).toString();
			long materialId = row.getLong("materialId" + no);
			long entrymaterialId = row.getLong("entrymaterialId" + no);
			long entryversion = row.getLong("entryversion" + no);
			String bomlevel = String.valueOf(row.get("bomlevel" + no));
			BigDecimal commonused = row.getBigDecimal("commonused" + no);
			String entryconfigproperties = row.getString("entryconfigproperties" + no);
			String longnumber = row.getString("longnumber" + no);
			long entryConfigCode = row.getLong("entryConfigCode" + no);
			long bomType = row.getLong("type" + no);
			long entryauxproperty = row.getLong("entryauxproperty" + no);
			// The BOM type to look for comes from the parent entry's configuration property, not
			// from the parent BOM. Property "2" or "3" gives the super type; otherwise the product
			// type is used, or the order type when the entry carries a configuration code.
			if(expandConfigMap!=null) {
				if("2".equals(entryconfigproperties)||"3".equals(entryconfigproperties)) {
					bomType = expandConfigMap.get("superbomtype"+no);
				}else {
					bomType = expandConfigMap.get("probomtype"+no);
					if(entryConfigCode!=0) {
						bomType = expandConfigMap.get("orderbomtype"+no);
					}
					
				}
			}


			List<Map<String, Object>> retChildList = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
			for (int i = 0; i < childList.size(); i++) {
				Map<String, Object> childMap = childList.get(i);
				long childMaterialId = (long) childMap.get("materialId" + no);
				long childVersionId = (long) childMap.get("bomVer" + no);
				BigDecimal childEntryQtyNumerator = (BigDecimal) childMap.get("entryqtynumerator"+no);
				BigDecimal childEntryQtyDenominator = (BigDecimal) childMap.get("entryqtydenominator"+no);
				String childEntryId = (String) childMap.get("entryId" + no);
				String childEntrySeq = (String) childMap.get("entrySeq" + no);
				long childConfigCode = (long) childMap.get("configCode" + no);
				long auxproperty = (long)childMap.get("auxproperty"+no);
				long childBomType = (long) childMap.get("type" + no);
				String entryqtytype = (String) childMap.get("entryqtytype" + no);
				long entryId = (long) childMap.get("entry_Id" + no);

				// A child BOM belongs to this parent entry only when material, version,
				// configuration code, auxiliary property and BOM type all equal the entry's
				// values.
				if (entrymaterialId == childMaterialId&& entryversion == childVersionId && entryConfigCode == childConfigCode && entryauxproperty ==  auxproperty && bomType == childBomType ) {

					BigDecimal childCommonused = new BigDecimal("0");
					// Type "C" uses the batch table against the parent's usage. Type "B" uses the
					// fixed ratio. Other types scale the parent's usage by the ratio with 12
					// significant digits, so a parent usage of 4 with ratio 3/2 gives 6.
					if("C".equals(entryqtytype)) {
						Map<String, Object> retQtyMap = getQtyEntryCommonused(entryId,commonused,childEntryQtyNumerator,childEntryQtyDenominator);
						childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator");
						childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator");
						childCommonused = (BigDecimal) retQtyMap.get("childCommonused");
						childMap.put("entryqtynumerator"+no, childEntryQtyNumerator);
						childMap.put("entryqtydenominator"+no, childEntryQtyDenominator);
					}else if("B".equals(entryqtytype)) {
						childCommonused = childEntryQtyNumerator.divide(childEntryQtyDenominator,new MathContext(12));
					}else {
						childCommonused = commonused.multiply(childEntryQtyNumerator).divide(childEntryQtyDenominator,new MathContext(12));
					}
					// Paths grow by appending: level "2" with child sequence "5" becomes "2-5",
					// and path "12" plus child entry "-34" becomes "12-34".
					String childBomlevel = bomlevel+"-"+childEntrySeq;
					String childLongNumber = longnumber + childEntryId;
					childMap.put("commonused" + no, childCommonused);
					childMap.put("bomlevel" + no, childBomlevel);
					childMap.put("level" , levelStr);
					childMap.put("longnumber" + no, childLongNumber);
					retChildList.add(childMap);
				}

			}

			// No matching child means this parent is a leaf. It is recorded for the leaf-only view
			// and null is returned, which the collecting loop skips.
			if(retChildList.isEmpty()) {
				lastDataSetList.add(row);
				return null;
			}else {
				// prefer children with the requested replacement number, otherwise those without one
				List<Map<String,Object>> tmpChildList1  = new ArrayList<Map<String,Object>>();
				List<Map<String,Object>> tmpChildList2  = new ArrayList<Map<String,Object>>();
				// The requested replacement number is read back from the filter value built in
				// `getDataSet`; it is 0 when none was chosen.
				long replaceno = Long.parseLong(this.insteadNum.getValue()+"");
				for(int i=0;i<retChildList.size();i++) {
					Map<String, Object> childMap = retChildList.get(i);
			    	long childReplaceNo = (long) childMap.get("replaceno"+no);
			    	// If any child has the requested number, only those children are kept;
			    	// otherwise only children with number 0 are kept. If neither exists, an empty
			    	// list is returned and `unionDataChild` ignores it.
			    	if(replaceno==childReplaceNo) {
			    		tmpChildList1.add(childMap);
			    	}
			    	if(childReplaceNo==0) {
			    		tmpChildList2.add(childMap);
			    	}
				}
				if(!tmpChildList1.isEmpty()) {
					retChildList = Collections.synchronizedList(tmpChildList1);
				}else {
					retChildList = Collections.synchronizedList(tmpChildList2);
				}
				
			}

			return retChildList;
		
			

		}

	}
	
	/**
	 * Computes a type "C" child's usage from the entry's batch rows. With no batch rows, usage is
	 * 1 and the ratio is unchanged. When no batch range contains the parent usage, usage is parent
	 * × ratio. A matching step-fixed row gives its own ratio as usage; a non-fixed row gives
	 * parent × batch ratio. Example: batch [0,10) with ratio 1/2 and parent 4 gives 2, or 0.5 if
	 * step-fixed.
	 */
	public Map<String,Object> getQtyEntryCommonused(long entryId,BigDecimal parentCommonused,BigDecimal entryNumerator,BigDecimal entryDenominator){
		BigDecimal childCommonused = new BigDecimal("1");
		Map<String,Object> retMap = new HashMap<>();
		List<DynamicObject> list = qtyEntrymap.get(entryId);
		if(list==null) {
			retMap.put("childCommonused", childCommonused);
			retMap.put("entryNumerator", entryNumerator);
			retMap.put("entryDenominator", entryDenominator);
			return retMap;
		}
		DynamicObject bomQtyObj = null;
		for(int i=0;i<list.size();i++) {
			DynamicObject bomObj = list.get(i);
			BigDecimal startqty = bomObj.getBigDecimal("qtyentrybatchstartqty");
			BigDecimal endtqty = bomObj.getBigDecimal("qtyentrybatchendqty");
			// Ranges are half-open, start inclusive and end exclusive, so a parent usage of
			// exactly 10 does not fall in [0,10).
			if(startqty.compareTo(parentCommonused)<=0 && endtqty.compareTo(parentCommonused)>0) {
				bomQtyObj = bomObj;
				break;
			}
		}
		if(bomQtyObj==null) {
			childCommonused =  parentCommonused.multiply(entryNumerator).divide(entryDenominator,new MathContext(12));
			retMap.put("childCommonused", childCommonused);
			retMap.put("entryNumerator", entryNumerator);
			retMap.put("entryDenominator", entryDenominator);
			return retMap;
		}else {

			BigDecimal qtyentryqtynumerator = bomQtyObj.getBigDecimal("qtyentryqtynumerator");
			BigDecimal qtyentryqtydenominator = bomQtyObj.getBigDecimal("qtyentryqtydenominator");
			boolean isstepfix = bomQtyObj.getBoolean("qtyentryisstepfix");
			if(isstepfix) {
				childCommonused = qtyentryqtynumerator.divide(qtyentryqtydenominator,new MathContext(12));
				retMap.put("childCommonused", childCommonused);
				retMap.put("entryNumerator", qtyentryqtynumerator);
				retMap.put("entryDenominator", qtyentryqtydenominator);
				return retMap;
			}else {
				childCommonused =parentCommonused.multiply(qtyentryqtynumerator).divide(qtyentryqtydenominator,new MathContext(12));
				retMap.put("childCommonused", childCommonused);
				retMap.put("entryNumerator", qtyentryqtynumerator);
				retMap.put("entryDenominator", qtyentryqtydenominator);
				return retMap;
			}
		}
		
	}
	
	/**
	 * Reads the batch quantity sub-entries of every manufacturing BOM with no filter and groups
	 * the rows by BOM entry id into `qtyEntrymap`, appending to any list already stored there.
	 */
	public void getQtyEntry() {
		StringBuilder field = new StringBuilder("entry.qtyentry.qtyentrybatchstartqty as qtyentrybatchstartqty");
		field.append(",entry.qtyentry.qtyentrybatchendqty as qtyentrybatchendqty");
		field.append(",entry.qtyentry.qtyentryisstepfix as qtyentryisstepfix");
		field.append(",entry.qtyentry.qtyentryqtynumerator as qtyentryqtynumerator");
		field.append(",entry.qtyentry.qtyentryqtydenominator as qtyentryqtydenominator");
		field.append(",entry.id as entryId");
		field.append(",id");
		DynamicObjectCollection bomCol = QueryServiceHelper.query("pdm_mftbom", field.toString(), new QFilter[] {});
		for(int i=0;i<bomCol.size();i++) {
			DynamicObject bomObj = bomCol.get(i);
			long entryId = bomObj.getLong("entryId");
			List<DynamicObject> list = qtyEntrymap.get(entryId);
			if(list==null) {
				list = new ArrayList<>();
			}
			list.add(bomObj);
			qtyEntrymap.put(entryId,list);
			
		}
		
	}


	/**
	 * Feeds each row to `BOMExplosion` as a one-entry BOM and collects the entry ids it accepts
	 * for the search date. Missing entry dates default to the search date. An entry without an ECN
	 * uses its own dates as ECN dates, with id 0 and version "0". Any failure becomes a business
	 * error, and both data sets are closed.
	 */
	public Set<Long> getBomDynamicObject(DataSet dataSet,Date searchDate) {

		Set<Long> idSet = new HashSet<>();
		DataSet data = dataSet.copy();
		BOMBean bom;
		try {
			while(data.hasNext()) {
				Row row = data.next();
				bom = new BOMBean(row.getLong("id"));
				bom.setNumber(row.getString("number"));
				
				bom.setMaterialid(row.getString("materialInfo" + no));
				bom.setBomvison(row.getLong("bomVer" + no));
				
				BOMEntryBean entryBean = new BOMEntryBean(bom, row.getLong("entry_Id" + no));
				entryBean.setMaterialid(row.getLong("entrymaterialInfo" + no));
				// A blank auxiliary property becomes 0, which is the value compared during
				// matching.
				if (row.getString("entryauxproperty" + no).trim() != null && !"".equals(row.getString("entryauxproperty" + no).trim())) {
					entryBean.setMaterialaux(row.getLong("entryauxproperty" + no));
				} else {
					entryBean.setMaterialaux(0L);
				}
				
				entryBean.setBomvison(row.getLong("entryversion" + no));
				
				if (row.getDate("entryvaliddate" + no) == null) {
					entryBean.setValiddate(searchDate);
				} else {
					entryBean.setValiddate(row.getDate("entryvaliddate" + no));
				}
				
				if (row.getDate("entryinvaliddate" + no) == null) {
					entryBean.setInvaliddate(searchDate);
				} else {
					entryBean.setInvaliddate(row.getDate("entryinvaliddate" + no));
				}
				
				if (row.getLong("entryecn" + no) == 0) {
					entryBean.setEcn_validdate(entryBean.getValiddate());
					entryBean.setEcn_invaliddate(entryBean.getInvaliddate());
					entryBean.setEcnid(0L);
					entryBean.setEcn_vison("0");
				} else {
					entryBean.setEcnid(row.getLong("entryecn" + no));
					entryBean.setEcn_vison(row.getString("ecnNumber" + no));
					entryBean.setEcn_validdate(row.getDate("entryecnvaliddate" + no));
					entryBean.setEcn_invaliddate(row.getDate("entryecninvaliddate" + no));
				}
				entryBean.setSeq(row.getLong("entrySeq" + no));
				BOMExplosion bomexplosion = new BOMExplosion(bom);
				Set<Long> bomEntryid = bomexplosion.filter(searchDate);
				idSet.addAll(bomEntryid);
			}
		} catch (Exception e) {
			ErrorCode errorCode = new ErrorCode("mmc.pdm.bomCompareError",
					ResManager.loadKDString("ECN过滤失败。", "BOMSearchRptQuery_7", "mmc-pdm-formplugin", new Object[0]));
			throw new KDBizException(e, errorCode, new Object[] { e.getMessage() });
		}finally {
			data.close();
			dataSet.close();
		}
		return idSet;
	}

	// a cycle exists when the last entry id already occurs earlier in the long number path
	public boolean isRepeatBom(Row row) {
		boolean retFlag = false;
		// Example: path "12-34-12" splits to the last id "12". Its first position 0 is before its
		// last position 6, so the path revisits an entry. The BOM material's number is looked up
		// and reported in the error. If the lookup finds nothing, the method returns false.
		String longnumber = row.getString("longnumber" + no);
		String[] entryArray = longnumber.split("-");
		String lastEntryId = entryArray[entryArray.length-1];
		int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);
		if(longnumber.indexOf(lastEntryId)<lastEntryIndex) {
            QFilter filter = new QFilter("id", "=", row.getLong("materialInfo" + no));
     		DataSet materialMtfDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin", "bd_materialmftinfo", "id,masterid.number number,masterid.name name,masterid.modelnum modelnum", new QFilter[]{filter}, (String)null);
     		if(materialMtfDataSet.hasNext()) {
     			Row tmpRow =  materialMtfDataSet.next();
     			String number = tmpRow.getString("number");
     			throw new KDBizException(String.format(ResManager.loadKDString("查询目标在节点【%s】处出现死循环", "BOMSearchRptQuery_6", "mmc-pdm-formplugin", new Object[0]),number));
     		}
		}
		return retFlag;
	}

	/**
	 * Unchecked, so it passes out of the recursion and the futures unchanged until `getDataSet`
	 * turns it into a business error.
	 */
	private static class MoreLevleException extends RuntimeException {
 
		private static final long serialVersionUID = 1L;

		public MoreLevleException(String msg) {
			super(msg);
		}
	}
	/**
	 * Column list for multi-level queries, with every alias suffixed for the current side. Usage
	 * is computed in the query with the side's demand count written as a literal, for example
	 * `2*entry.entryqtynumerator/entry.entryqtydenominator`. The level path starts as the entry
	 * sequence, the sort path as the entry id, and the display level as '1'.
	 */
	public String getSelectItems(String bomLevel) {
		BigDecimal count = new BigDecimal("1");
		if("".equals(this.no)) {
			count = demandCount;
		}
		if("1".equals(this.no)) {
			count = demandCount1;
		}
		StringBuilder sb  = new StringBuilder();
		// The sequence is turned into text so that it can start the level path that tasks extend
		// with "-".
		sb.append("concat('',entry.seq) entrySeq").append(this.no);
		sb.append(",id");
		sb.append(",number");
		sb.append(",type type").append(this.no);
		sb.append(",version bomVer").append(this.no);
		sb.append(",replaceno replaceno").append(this.no);
		// Entry id with a leading "-", ready to be appended to a parent's sort path.
		sb.append(",concat('-',entry.id) entryId").append(this.no);
		sb.append(",entry.id entry_Id").append(this.no);
		sb.append(",material materialInfo").append(this.no);
		sb.append(",materialid materialId").append(this.no);
		sb.append(",configuredcode configCode").append(this.no);
		sb.append(",auxproperty auxproperty").append(this.no);
		sb.append(",entry.entrytype entrytype").append(no);
		sb.append(",entry.featuretype featuretype").append(no);
		sb.append(",entry.entrymaterialattr entrymaterialattr").append(this.no);
		sb.append(",entry.entryversion entryversion").append(this.no);
		sb.append(",entry.entryunit entryunit").append(this.no);
		sb.append(",entry.entrymaterial entrymaterialInfo").append(this.no);
		sb.append(",entry.entrymaterialid entrymaterialId").append(this.no);
		sb.append(",entry.entryconfiguredcode entryConfigCode").append(this.no);
		sb.append(",entry.entryqtynumerator entryqtynumerator").append(this.no);
		sb.append(",entry.entryqtydenominator entryqtydenominator").append(this.no);
		sb.append(",entry.entryqtytype entryqtytype").append(this.no);
		sb.append(",entry.entryauxproperty entryauxproperty").append(this.no);
		sb.append(",entry.entryvaliddate entryvaliddate").append(this.no);
		sb.append(",entry.entryinvaliddate entryinvaliddate").append(this.no);
		sb.append(",entry.entryecn entryecn").append(this.no);
		sb.append(",entry.entryecn.number ecnNumber").append(this.no);
		sb.append(",entry.entryecn.validdate entryecnvaliddate").append(this.no);
		sb.append(",entry.entryecn.invaliddate entryecninvaliddate").append(this.no);
		sb.append(",entry.configproperties entryconfigproperties").append(this.no);
		sb.append(",").append(count).append("*entry.entryqtynumerator/entry.entryqtydenominator commonused").append(this.no);
		sb.append(",concat('',entry.seq) bomlevel").append(this.no);
		sb.append(",'1' level");
		sb.append(",concat('',entry.id) longnumber").append(this.no);
		
		return sb.toString();
	}
	
	/**
	 * The six grouping keys for showtype "B", the same fields the report join matches on.
	 */
	public String getShowTogeterItems() {

		StringBuilder sb = new StringBuilder();
		sb.append("entrymaterialId").append(this.no);
		sb.append(",entrymaterialattr").append(this.no);
		sb.append(",entryversion").append(this.no);
		sb.append(",entryunit").append(this.no);
		sb.append(",entryqtytype").append(this.no);
		sb.append(",entryauxproperty").append(this.no);
		return sb.toString();
	}
	
	/**
	 * Column list for first-level queries. The alias suffix and demand count follow `isFirst` (""
	 * and `demandCount` when true, "1" and `demandCount1` when false). The product material alias
	 * uses `no` instead, so the two must agree, as they do in `query` and `getRowMeta`.
	 */
	public String getSelectFields(Boolean isFirst) {
		BigDecimal count = new BigDecimal("1");
		if(isFirst) {
			count = demandCount;
		}
		if(!isFirst) {
			count = demandCount1;
		}
		String flag = "";
		if (!isFirst) {
			flag = "1";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(" concat(entry.seq,'') as bomlevel").append(flag);
		sb.append(",entry.entrymaterialid as entrymaterialId").append(flag);
		sb.append(",entry.entrymaterialattr as entrymaterialattr").append(flag);
		sb.append(",entry.entryversion.id as entryversion").append(flag);
		sb.append(",entry.entryunit.id as entryunit").append(flag);
		sb.append(",").append(count).append("*entry.entryqtynumerator / entry.entryqtydenominator as commonused").append(flag);
		sb.append(",entry.entryqtynumerator as entryqtynumerator").append(flag);
		sb.append(",entry.entryqtydenominator as entryqtydenominator").append(flag);
		sb.append(",entry.entryqtytype as entryqtytype").append(flag);
		sb.append(",entry.entryauxproperty entryauxproperty").append(flag);
		sb.append(",entry.entryvaliddate as entryvaliddate").append(flag);
		sb.append(",entry.entryinvaliddate as entryinvaliddate").append(flag);
		sb.append(",entry.id entry_Id").append(flag);
		sb.append(",entry.entrytype entrytype").append(flag);
		sb.append(",entry.featuretype featuretype").append(flag);
		sb.append(",materialid productMaterialId").append(this.no);
		return sb.toString();
	}


	/**
	 * For showtype "B", removes the ratio and date columns from both entry column groups, since
	 * summed rows select no such fields. Stepping `j` back after each removal keeps the next
	 * column from being skipped.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		
		if("B".equals(this.showTypeTmp)) {
			for(int i=0;i<columns.size();i++) {
				AbstractReportColumn reportCol = columns.get(i);
				String dataIndex = (String)reportCol.createColumn().get("dataIndex");
				if("entryfieldgroupap".equals(dataIndex)) {
					
					ReportColumnGroup columnGroup = (ReportColumnGroup)reportCol;
				
					List<AbstractReportColumn> childColumns = columnGroup.getChildren();

					for(int j=0;j<childColumns.size();j++) {
						AbstractReportColumn childReportCol = childColumns.get(j);
						String childIndex = (String)childReportCol.createColumn().get("dataIndex");
						if("entryqtynumerator".equals(childIndex)||
						  "entryqtydenominator".equals(childIndex)||
						  "entryvaliddate".equals(childIndex)||
						  "entryinvaliddate".equals(childIndex)) {
							childColumns.remove(childReportCol);
							j--;
						}
					}
				}else if("entryfieldgroupap1".equals(dataIndex)){
					ReportColumnGroup columnGroup = (ReportColumnGroup)reportCol;
					List<AbstractReportColumn> childColumns = columnGroup.getChildren();
					for(int j=0;j<childColumns.size();j++) {
						AbstractReportColumn childReportCol = childColumns.get(j);
						String childIndex = (String)childReportCol.createColumn().get("dataIndex");
						if("entryqtynumerator1".equals(childIndex)||
						  "entryqtydenominator1".equals(childIndex)||
						  "entryvaliddate1".equals(childIndex)||
						  "entryinvaliddate1".equals(childIndex)) {
							childColumns.remove(childReportCol);
							j--;
						}
					}
					
				}
			}

		}
		
		return super.getColumns(columns);
	}


	/**
	 * Replaces entries of type "B" with one entry per material found for their feature type. It
	 * gathers the feature type ids, reads the product configuration schemes that contain them, and
	 * builds a map from feature type to material ids before expanding. A null list is returned
	 * unchanged.
	 */
	private List<Map<String, Object>> featureTypeToMat(List<Map<String, Object>> dataMapList){
		if(dataMapList==null) {
			return dataMapList;
		}
		Set<Long> featureTypeSet = new HashSet<>(100);
		for(int i=0;i<dataMapList.size();i++) {
			Map<String, Object> dataMap = dataMapList.get(i);
			String entryType = String.valueOf(dataMap.get("entrytype"+no));
			if("B".equals(entryType)) {
				Object featureTypeObj = dataMap.get("featuretype"+no);
				long featureTypeId =  featureTypeObj==null?0:Long.parseLong(featureTypeObj.toString());
				featureTypeSet.add(featureTypeId);
			}
		}
		QFilter filter = new QFilter("featureinfo.featuretype","in",featureTypeSet);
		DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_proconfigscheme",
				"materielnum,featureinfo.featuretype featureTypeId", new QFilter[] {filter}, (String) null);
		Map<Long, Set<Long>> map = new HashMap<>(4);
		while(dataSet.hasNext()) {
			Row row = dataSet.next();
			long material = row.getLong("materielnum");
			long featureTypeId = row.getLong("featureTypeId");
			Set<Long> set = map.get(featureTypeId);
			if(set==null) {
				set = new HashSet<>(100);
			}
			set.add(material);
			map.put(featureTypeId, set);
		}
		return createFeatureTypeEntry(dataMapList, map);
	}
	
	/**
	 * Entries of other types pass through. Type "B" entries are dropped when their feature type is
	 * 0 or has no materials. Otherwise each material yields a copy with that material id; feature
	 * type 7 with materials {101, 102} becomes two rows.
	 */
	private List<Map<String, Object>> createFeatureTypeEntry(List<Map<String, Object>> dataMapList,Map<Long, Set<Long>> map){
		List<Map<String, Object>> retLiist  = Collections.synchronizedList(new ArrayList<Map<String, Object>>(100));
		if(dataMapList==null || map==null) {
			return dataMapList;
		}
		for(int i=0;i<dataMapList.size();i++) {
			Map<String, Object> dataMap = dataMapList.get(i);
			String entryType = String.valueOf(dataMap.get("entrytype"+no));
			Object featureTypeObj = dataMap.get("featuretype"+no);
			if(!"B".equals(entryType)) {
				retLiist.add(dataMap);
			}else {
				long featureTypeId = featureTypeObj==null?0:Long.parseLong(featureTypeObj.toString());
				if("B".equals(entryType) && featureTypeId==0) {
					continue;
				}
				// a feature type entry expands into one row per material of that feature type
				Set<Long> matSet = map.get(featureTypeId);
				if(matSet!=null) {
					for(long entryMatId:matSet) {
						Map<String, Object> newMap = mapCopy(dataMap);
						if(newMap!=null && !newMap.isEmpty()) {
							newMap.put("entrymaterialId"+no,entryMatId);
							retLiist.add(newMap);
						}
					}
				}
			}
		}
		return retLiist;
	}

	
	/**
	 * Gets only a column layout: it runs the select list for the current side with `id = -1`,
	 * using first-level columns for showtype "A" and multi-level columns otherwise.
	 */
	public RowMeta getRowMeta(String expandType) {
		String selectItems = getSelectItems("1");
		boolean flag = true;
		if ("1".equals(no))
			flag = false;
		if ("A".equals(expandType))
			selectItems = getSelectFields(flag);
		DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_mftbom", selectItems, new QFilter[] {
				new QFilter("id", "=", Long.valueOf(-1L))}, (String) null).orderBy(new String[] { "entrySeq" + this.no });
		return dataSet.getRowMeta();
	}
	
	/**
	 * True only when the material's manufacturing info for that organization has attribute
	 * "10040"; false when no such info is found.
	 */
	private boolean isPurChaseMaterial(Long materialId,Long orgId) {
		
		 DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterialID(materialId, orgId, null);
		 if(mft!=null) {
			 return "10040".equals(mft.getString("materialattr"));
		 }
		 return false;
	}
	
	/**
	 * Shallow copy: values are shared with the source map. A null or empty source yields an empty
	 * map, which `createFeatureTypeEntry` skips.
	 */
	private Map<String, Object> mapCopy(Map<String, Object> dataMap){
		
		Map<String, Object> retMap = Collections.synchronizedMap(new HashMap<String, Object>(100));
		if(dataMap!=null && !dataMap.isEmpty()) {
			Set<Map.Entry<String, Object>> set = dataMap.entrySet();
			for(Map.Entry<String, Object> entry:set) {
				retMap.put(entry.getKey(), entry.getValue());
			}
			return retMap;
		}
		return retMap;
	}

}
