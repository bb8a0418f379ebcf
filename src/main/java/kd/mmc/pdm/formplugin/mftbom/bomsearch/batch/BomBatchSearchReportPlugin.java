/*
 * Backs BOM batch-search reports with shared helpers. Query results come in as JSON text from a
 * distributed cache region. buildDataSet turns each result into a DataSet, taken either straight
 * from the JSON or from an Algo cached data set named by its cache id. The first good result
 * becomes the base and later ones are queued in a list. mergeDataSetField then gives the base and
 * every queued set the same columns, with the same types and order. filterData and sortData apply
 * the report panel's head filters and sort info. renameField, dealOrgField and filterAndSortExt
 * let subclasses adapt field names, fill the org column and translate extra filters.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 批量查询公共逻辑类
 *
 */
public class BomBatchSearchReportPlugin extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(BomBatchSearchReportPlugin.class);

	/**
	 * Separator put after each row message in the error text, so every failing row ends up on its
	 * own line.
	 */
	public static final String SPLITCHAR = "\r\n";

	public static final String FALSEVALUE = "false";

	/**
	 * Name of the distributed cache region that all JSON query results are read from.
	 */
	public static final String REDIS_PATCH = "mmc-pdm-bombatchsearch";

	DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REDIS_PATCH);

	@Override
	public DataSet query(ReportQueryParam queryParam, Object t) throws Throwable {
		return null;
	}

	public String getRedisCacheValue(String redisKeyString) {
		return (String) redisCache.get(redisKeyString);
	}

	/**
	 * A missing or empty cached value gives an empty JSONObject rather than null, so callers can
	 * call getString on the result without a null check.
	 */
	public JSONObject getResultJsonObject(String redisKeyString) {
		String result = (String) redisCache.get(redisKeyString);

		if (StringUtils.isEmpty(result)) {
			return new JSONObject();
		}
		return JSONObject.parseObject(result);
	}


	/**
	 * 关闭创建好的 dataSetCache，完成本轮查询
	 *
	 * @param dataSetCacheId
	 */
	public void colseDataSetCache(String dataSetCacheId) {
		// Closes the cached data set held under this id; after this the id can no longer be turned
		// into a DataSet.
		CachedDataSet cacheDataSet = Algo.getCacheDataSet(dataSetCacheId);
		cacheDataSet.close();
	}

	/**
	 * 依据cacheId获取dataSet
	 *
	 * @param dataSetCacheId
	 */
	public DataSet getDataSetByCacheId(String dataSetCacheId) {
		CachedDataSet cacheDataSet = Algo.getCacheDataSet(dataSetCacheId);
		// Reads the cached rows back as a plain DataSet under a new Algo context named after this
		// class, so the result can be unioned with the other sets.
		return cacheDataSet.toDataSet(Algo.create(BomBatchSearchReportPlugin.class.getName()), false);
	}

	/**
	 * Callers must feed the returned set back in as dataSet on the next call. The first good
	 * result is returned as the new base, and later ones go into nextDataSetList, with the base
	 * returned unchanged.
	 */
	public DataSet buildDataSet(JSONObject result, StringBuilder errorSb, List<DataSet> nextDataSetList,
								DynamicObject queryDy, DataSet dataSet, String rowMsgString) {

		//原始方式返回
		String message = result.getString("message");
		// A non-empty message means the row failed upstream; it is logged into errorSb with the
		// row prefix and nothing is added.
		if (!StringUtils.isEmpty(message)) {
			errorSb.append(rowMsgString).append(message).append(SPLITCHAR);
			return dataSet;
		}

		DataSet set = null;
		String cacheId = result.getString("cacheid");
		// With no cache id the DataSet object is expected directly under the "dataset" key of the
		// JSON.
		if (StringUtils.isEmpty(cacheId)) {
			set = (DataSet) result.get("dataset");
		} else {
			//依据cacheId获取dataSetCache，转dataSet后进行后续的并集操作
			set = getDataSetByCacheId(cacheId);
		}

		//上游无数据则不继续执行
		if (PlatformUtils.isNullDataSet(set)) {
			message = ResManager.loadKDString("依据cacheId获取dataSet为空.", "BomBatchForwardSearchReportPlugin_05",
					"mmc-pdm-formplugin");
			errorSb.append(rowMsgString).append(message).append(SPLITCHAR);
			return dataSet;
		}

		// No base yet, so this first good set becomes the base instead of being queued.
		if (dataSet == null) {
			return set;
		}

		nextDataSetList.add(set);
		return dataSet;
	}

	/**
	 * 依据查询条件进行dataSet过滤及排序
	 *
	 * @return 返回dataSet查询结果集
	 */
	public DataSet filterAndSort(DataSet set, ReportQueryParam queryParam, String showtype) {
		// Filtering runs before sorting, so the order is applied only to the rows that are kept.
		DataSet dataSet = filterData(set, queryParam, showtype);
		dataSet = sortData(dataSet, queryParam, showtype); // 排序
		return dataSet;
	}

	/**
	 * 排序
	 *
	 * @param set
	 * @param queryParam
	 * @param showtype
	 * @return
	 */
	public DataSet sortData(DataSet set, ReportQueryParam queryParam, String showtype) {
		if (queryParam.getSortInfo() != null) {
			// The sort info string is passed whole as a single orderBy expression.
			return set.orderBy(new String[]{queryParam.getSortInfo()});
		}
		return set;
	}

	/**
	 * 字段重命名，适配页面显示字段名
	 *
	 * @return
	 */
	public Map<String, String> getRenamField() {
		return null;
	}

	/**
	 * 字段重命名，适配页面显示字段名
	 * @param set
	 * @return
	 */
	public DataSet renameField(DataSet set) {
		Map<String, String> map = getRenamField();
		// getRenamField returns null here, so the set passes through unchanged unless a subclass
		// supplies a mapping.
		if (map == null || map.isEmpty()) {
			return set;
		}

		RowMeta rowMeta = set.getRowMeta();
		String[] fields = rowMeta.getFieldNames();
		int size = fields.length;
		String[] renameFields = new String[size];
		for (int i = 0; i < size; i++) {
			String field = fields[i];
			// Fields missing from the map keep their name, e.g. "qty as qty", so select keeps
			// every column.
			String renameField = map.get(field) == null ? field : map.get(field);
			renameFields[i] = field + " as " + renameField;
		}
		return set.select(renameFields);
	}

	/**
	 * 返回的dataset中可能无创建组织字段，填充创建组织字段
	 *
	 * @param set
	 * @param orgId
	 * @return
	 */
	public DataSet dealOrgField(DataSet set, Long orgId) {

		// 返回的dataset中无创建组织字段时，补充创建组织字段
		Set<String> fields = getAllFileds(set);
		String orgFieldNumber = "createorg";
		if (!fields.contains(orgFieldNumber)) {
			// The org id is cast to long so the added createorg column has a long type in every
			// set.
			set = set.addField("cast (" + orgId + " as long) ", orgFieldNumber);
		}
		return set;
	}

	public long[] genUUIds(int size) {
		ORM orm = ORM.create();
		// Asks the ORM for size new long ids drawn for entity pdm_bombatch_forward.
		return orm.genLongIds("pdm_bombatch_forward", size);
	}

	/**
	 * 合并字段，填充null值
	 *
	 * @param dataSet
	 * @param nextDataSetList
	 * @return
	 */
	public DataSet mergeDataSetField(DataSet dataSet, List<DataSet> nextDataSetList) {
		// 获取所有字段
		Set<String> allFieldName = getAllFileds(dataSet);
		// A copy of the base's own field names is needed because allFieldName is grown in place
		// below and would no longer show which fields the base lacks.
		Set<String> leftName = new HashSet<>(32);

		leftName.addAll(allFieldName);
		Map<String, DataType> allDataTypeMap = new HashMap<>(32);
		getAllFiledType(dataSet, allDataTypeMap);

		// Types go into one map by name, so when two sets share a field name the type from the
		// later set in the list wins.
		for (DataSet set : nextDataSetList) {
			Set<String> fields = getAllFileds(set);
			allFieldName.addAll(fields);

			getAllFiledType(set, allDataTypeMap);
		}
		// 给dataSet列表添加null字段并reorder
		int size = nextDataSetList.size();

		Map<String, DataType> leftAddFieldMap = new HashMap<>(16);
		// Example: base {a,b} and next {b,c}. The base gains a null c with next's type for c, next
		// gains a null a with the base's type for a, and both end up with fields a, b and c.
		for (String fieldName : allFieldName) {
			if (!leftName.contains(fieldName)) {
				dataSet = dataSet.addNullField(fieldName);
				leftAddFieldMap.put(fieldName, allDataTypeMap.get(fieldName));
			}

		}

		// addNullField leaves the type unset to the real one, so the recorded types are applied to
		// keep the later union's column types matching.
		dataSet = setFieldType(dataSet, leftAddFieldMap);

		for (int i = 0; i < size; i++) {
			DataSet set = nextDataSetList.get(i);
			Set<String> rightName = getAllFileds(set);

			Map<String, DataType> addFieldMap = new HashMap<>(16);
			for (String fieldName : allFieldName) {
				if (!rightName.contains(fieldName)) {
					set = set.addNullField(fieldName);
					addFieldMap.put(fieldName, allDataTypeMap.get(fieldName));
				}
			}
			set = setFieldType(set, addFieldMap);
			nextDataSetList.set(i, set);
		}

		// One shared array gives every set the same column order, which HashSet iteration alone
		// would not promise across separate sets.
		String[] allFieldArray = allFieldName.toArray(new String[0]);

		dataSet = dataSet.select(allFieldArray);
		for (int i = 0; i < size; i++) {
			DataSet set = nextDataSetList.get(i);
			set = set.select(allFieldArray);
			nextDataSetList.set(i, set);
		}

		return dataSet;
	}

	/**
	 * @param ds           包含所有字段的dataset
	 * @param fieldTypeMap 字段字段类型对应map
	 * @return 设置后的dataset
	 */
	public DataSet setFieldType(DataSet ds, Map<String, DataType> fieldTypeMap) {
		if (fieldTypeMap == null || fieldTypeMap.isEmpty()) {
			return ds;
		}
		for (Map.Entry<String, DataType> fieldTypes : fieldTypeMap.entrySet()) {
			// Fields whose type was recorded as null keep whatever type addNullField gave them.
			if (fieldTypes.getValue() == null){
				continue;
			}
			// Changes the row metadata in place; the same ds object is returned.
			ds.getRowMeta().getField(fieldTypes.getKey()).setDataType(fieldTypes.getValue());
		}

		return ds;
	}

	/**
	 * @param ds dataset
	 * @return 包含所有字段的set
	 */
	public Set<String> getAllFileds(DataSet ds) {
		RowMeta rowMeta = ds.getRowMeta();
		Field[] fields = rowMeta.getFields();

		Set<String> allFieldName = new HashSet<>(fields.length);
		for (Field field : fields) {
			allFieldName.add(field.getName());
		}
		return allFieldName;
	}

	/**
	 * @param ds
	 * @param dataTypeMap 获取ds中所有字段的dataType
	 */
	public void getAllFiledType(DataSet ds, Map<String, DataType> dataTypeMap) {
		RowMeta rowMeta = ds.getRowMeta();
		Field[] fields = rowMeta.getFields();
		for (Field field : fields) {
			dataTypeMap.put(field.getName(), field.getDataType());
		}
	}

	public DataSet dealDataSetCustomerExt(DataSet dataSet) {
		return dataSet;
	}

	public DataSet filterData(DataSet set, ReportQueryParam queryParam, String showtype) {

		// 获取前端面板过滤条件
		FilterInfo filter = queryParam.getFilter();
		List<QFilter> headFilters = filter.getHeadFilters();
		String filterStr = "";
		Boolean flag = false;
		if (!headFilters.isEmpty()) {
			for (QFilter qFilter : headFilters) {
				String partSql;
				String field = qFilter.getProperty();
				// 特殊字段处理

				if ("entrymaterialattr".equals(field) || "materialattr".equals(field) || "entryqtytype".equals(field)) {
					partSql = qFilter.toString();
				} else if ("rootmaterialid".equals(field) || "materialid".equals(field) || "entrymaterialid".equals(field)) {
					partSql = BatchQueryUtils.getBaseDynamicObjectSql(qFilter, "bd_material", field);
				} else if ("rootconfigcode".equals(field) || "entryconfigcode".equals(field)) {
					partSql = BatchQueryUtils.getBaseDynamicObjectSql(qFilter, "bd_configuredcode", field);
				} else if ("rootfeaturetype".equals(field) || "featuretype".equals(field) || "featuretypename".equals(field)) {
					partSql = BatchQueryUtils.getBaseDynamicObjectSql(qFilter, "mpdm_featuretype", field);
				} else {
					partSql = filterAndSortExt(qFilter);
				}

				// An empty condition stops the loop, so any later head filters are not applied.
				if (StringUtils.isEmpty(partSql)) {
					flag = true;
					break;
				}

				// 多条件以 " AND " 连接
				if (!"".equals(filterStr)) {
					filterStr += " AND " + partSql;
				} else {
					filterStr = partSql;
				}
			}
		}

		// For show type "A" an empty condition swaps all gathered conditions for "materialid = 0";
		// other show types keep the conditions gathered before the stop.
		if (flag && "A".equals(showtype)) {
			return set.filter("materialid = 0 ");
		}

		if (!"".equals(filterStr)) {
			return set.filter(filterStr);
		}
		return set;
	}

	/**
	 * 报表过滤及排序扩展，子类实现
	 */
	public String filterAndSortExt(QFilter qFilter) {
		// Default: the QFilter's own text is used as the condition.
		return qFilter.toString();
	}
}
