/*
 * Builds the batch backward-search BOM report from the rows of the custom "queryentry" collection.
 * For each row, query turns the filter values and the row's references into a parameter map. When
 * distributed computing is enabled and there is more than one row, the maps are queued on a
 * BatchTask and their results are read back afterwards by the key "bombatchbacksearch_" plus the
 * row's uuid; otherwise the search runs inline for each row. Per-row results are folded by
 * buildDataSet into one DataSet plus a list of extra DataSets, which are merged and unioned, then
 * passed through org, rename, model, extension and filter/sort steps. Per-row errors gather in one
 * buffer and become the query message.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask.BomBatchSearchTaskEvent;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;

/**
 * 批量反查报告
 */
public class BomBatchBackSearchReportPlugin extends BomBatchSearchReportPlugin {

    private static final Log logger = LogFactory.getLog(BomBatchBackSearchReportPlugin.class);

    /**
     * Returns the report DataSet, or a zero-row DataSet with the report's columns when there are
     * no rows or no row yields data.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        FilterInfo filter = reportQueryParam.getFilter();
        // 组织
        DynamicObject org = filter.getDynamicObject("org");
       
        // 查询时间
        Date searchDate = filter.getDate("searchdate");
        // 显示类型
        String showtype = filter.getString("showtype");
       
        // 批量数组
        Map<String, Object> customParamMap = reportQueryParam.getCustomParam();
        // A missing custom parameter map is treated the same as an empty entry list.
        DynamicObjectCollection queryColl = customParamMap == null ? null
                : (DynamicObjectCollection) customParamMap.get("queryentry");
        // Returning here sets no message on the query, unlike the later empty-result path.
        if (queryColl == null || queryColl.isEmpty()) {
            logger.error("--------------BomBatchBackSearchReportPlugin------queryColl is null----");
            return this.buildNullResult(reportQueryParam, o);
        }
        // 是否分布式计算
        boolean isBatchCompute = this.isBatchCompute();

        StringBuilder errorSb = new StringBuilder();
        DataSet dataSet = null;

        List<DataSet> nextDataSetList = new ArrayList<>(16);
        int querySize = queryColl.size();
        // 行号与UUID的映射
        Map<Integer, String> uuidMap = new HashMap<>(16);

        // 为每一行生成UUID
        long[] uuids = this.genUUIds(querySize);
        // Row labels use a 1-based row number, so index 0 with material number M formats as row
        // [1], material [M].
        String rowMsgMaterial = ResManager.loadKDString("第[%1$s]行分录物料[%2$s]",
                "BomBatchForwardSearchReportPlugin_03", "mmc-pdm-formplugin");
        String rowMsgfeatureType = ResManager.loadKDString("第[%1$s]行分录特征类[%2$s]",
                "BomBatchBackSearchFormPlugin_09", "mmc-pdm-formplugin");
        // A single row always runs inline, even when the distributed parameter is on.
        boolean isRedisCache = isBatchCompute && querySize > 1;
        BatchTask task = null;
        if (isRedisCache) {
            task = BatchTask.create(getTaskName());
            task.setQueueName(BatchQueryUtils.getBatchConsumerQueue());
            task.registBizClass(BomBatchSearchTaskEvent.class);
            task.setTimeOut(3600000l);
        }

        for (int i = 0; i < querySize; i++) {
            DynamicObject queryDy = (DynamicObject) queryColl.get(i);
            DynamicObject materialObj = queryDy.getDynamicObject("querymaterial");
            DynamicObject bomVerObj = queryDy.getDynamicObject("querybomversion");
            DynamicObject featureTypeObj = queryDy.getDynamicObject("queryfeaturetype");
            // 替代编号
            DynamicObject insteadObj = queryDy.getDynamicObject("queryinsteadnum");
            // 需求数量
            BigDecimal demandCount = queryDy.getBigDecimal("queryqty");
            String rowMsgString = "";
            // The label uses the material number when a material is set, otherwise the feature
            // type number.
            if (materialObj != null) {
                rowMsgString = String.format(rowMsgMaterial, i + 1, materialObj.getString("number"));
            } else {
                rowMsgString = String.format(rowMsgfeatureType, i + 1, featureTypeObj.getString("number"));
            }
            // 批量
            Map<String, Object> queryParamMap = new HashMap<>(32);
            // The uuid string identifies the row's task and forms its result key after the batch
            // run.
            String uuid = String.valueOf(uuids[i]);
            queryParamMap.put("uuid", uuid);
            queryParamMap.put("querytype", "bombatchbacksearch");
            // "true" only in distributed mode, where results are fetched by key instead of being
            // returned from exec.
            queryParamMap.put("cacheredis", isRedisCache ? "true" : "false");

            queryParamMap.put("orgid", org.getLong("id"));
            // Absent references are sent as 0L, so the search always receives a numeric id for
            // each key.
            queryParamMap.put("materialid", materialObj == null ? 0L : materialObj.getLong("id"));
            queryParamMap.put("bomversionid", bomVerObj == null ? 0L : bomVerObj.getLong("id"));
            queryParamMap.put("insteadnumid", insteadObj == null ? 0L : insteadObj.getLong("id"));
            queryParamMap.put("featuretypeid", featureTypeObj == null ? 0L : featureTypeObj.getLong("id"));
            queryParamMap.put("showtype", showtype);
            queryParamMap.put("demandcount", demandCount);
            // The search date travels as epoch milliseconds so the map holds only simple values.
            queryParamMap.put("searchdate", searchDate.getTime());

            if (!isRedisCache) {
                JSONObject result = BomBatchSearchImpl.getInstance().exec(queryParamMap);
                // The accumulated dataSet is passed in and replaced by the returned one; the call
                // may append row errors to errorSb and add DataSets to nextDataSetList.
                dataSet = this.buildDataSet(result, errorSb, nextDataSetList, queryDy, dataSet, rowMsgString);
            } else {
                // Row index to uuid lets the second pass find each row's result in the original
                // row order.
                uuidMap.put(i, uuid);
                if (task != null) {
                    task.addEvent(queryParamMap);
                }
            }
        }

        // 通过并行计算模块（BatchTask）分布式执行
        if (isRedisCache && task != null) {
            boolean successful = true;
            long startTime = System.currentTimeMillis();
            String errorMsg = "";
            // Any exception from the run is logged, and its text is kept for the user-facing
            // error.
            try {
                logger.info(
                        "BomBatchBackSearchReportPlugin_BatchTask分布式计算调度开始，共[" + querySize + "]个任务...");
                task.startTask();
                logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算调度结束...");
            } catch (Exception e) {
                logger.error("BomBatchBackSearchReportPlugin_BatchTask分布式计算出错：" + e.getMessage(), e);
                successful = false;
                errorMsg = PlatformUtils.getExceptionString(e);
            } finally {
                // terminate runs in finally, so the task is ended whether startTask succeeds or
                // throws.
                task.terminate();
            }
            if (!successful) {
                // A failed distributed run aborts the whole report; no partial rows are returned.
                throw new KDBizException(String.format(
                        ResManager.loadKDString("BOM进行分布式展开运算发生失败，详情请查看日志.%1$s",
                                "BomBatchForwardSearchReportPlugin_06", "mmc-pdm-formplugin"),
                        errorMsg));
            }

            long enddate = System.currentTimeMillis() - startTime;
            logger.info("BomBatchBackSearchReportPlugin_BatchTask分布式计算完毕,querySize =" + querySize + ",cost:" + enddate
                    + "ms");
            // The labels are rebuilt here because the first loop did not keep them.
            for (int i = 0; i < querySize; i++) {
                DynamicObject queryDy = (DynamicObject) queryColl.get(i);
                DynamicObject materialObj = queryDy.getDynamicObject("querymaterial");
                DynamicObject featureTypeObj = queryDy.getDynamicObject("queryfeaturetype");

                String rowMsgString = "";
                if (materialObj != null) {
                    rowMsgString = String.format(rowMsgMaterial, i + 1, materialObj.getString("number"));
                } else {
                    rowMsgString = String.format(rowMsgfeatureType, i + 1, featureTypeObj.getString("number"));
                }
                String uuid = uuidMap.get(i);
                // The prefix matches the querytype sent in each parameter map.
                JSONObject result = this.getResultJsonObject("bombatchbacksearch_" + uuid);
                dataSet = this.buildDataSet(result, errorSb, nextDataSetList, queryDy, dataSet, rowMsgString);
            }
        }

        // A null dataSet means no row contributed data; collected errors are still shown as the
        // message.
        if (dataSet == null) {
            if (errorSb != null && errorSb.length() > 0) {
                reportQueryParam.setMessage(errorSb.toString());
            }
            return this.buildNullResult(reportQueryParam, o);
        }

        // DataSet处理
        if (nextDataSetList != null && !nextDataSetList.isEmpty()) {
            // mergeDataSetField runs on the main set with the extra sets before they are unioned
            // onto it.
            dataSet = this.mergeDataSetField(dataSet, nextDataSetList);
            DataSet[] nextDatas = nextDataSetList.toArray(new DataSet[nextDataSetList.size()]);
            dataSet = dataSet.union(nextDatas);
        }

        // Uses the org id from the report filter.
        dataSet = this.dealOrgField(dataSet, org.getLong("id"));
        dataSet = this.renameField(dataSet);

        // 模型化处理
        dataSet = this.dealModelField(dataSet, reportQueryParam);

        // 后续数据扩展
        this.dealDataSetCustomerExt(dataSet);

        // 退出前过滤，排序
        dataSet = this.filterAndSort(dataSet, reportQueryParam, showtype);

        // Row errors are reported even when other rows produced data.
        if (errorSb != null && errorSb.length() > 0) {
            reportQueryParam.setMessage(errorSb.toString());
            logger.error("--------------BomBatchBackSearchReportPlugin----end-----errorSb :" + errorSb);
        }

        return dataSet;
    }

    /**
     * 模型化
     */
    public DataSet dealModelField(DataSet set, ReportQueryParam queryParam) {
        // 显示层级
        String showtype = queryParam.getFilter().getString("showtype");
        // 按显示类型选择报表实体
        String reportEntity = "pdm_bombatch_back";
        // Only showtype "C" selects the end-level entity; any other value, including null, keeps
        // the default.
        if ("C".equals(showtype)) {
            reportEntity = "pdm_bombatch_endlevelback";
        }

        return ReportExtModelService.getInstance().convertDataSet(set, reportEntity);
    }

    /**
     * 字段重命名
     */
    @Override
    public Map<String, String> getRenamField() {
        // Keys are the source column names and values are the report field names.
        Map<String, String> renameFieldMap = new HashMap<>(16);
        // 前端显隐字段进行重命名
        renameFieldMap.put("bomId", "bomid");
        renameFieldMap.put("entry_Id", "bomentryid");
        renameFieldMap.put("createorg", "org");
        return renameFieldMap;
    }

    /**
     * 构造空数据集
     */
    public DataSet buildNullResult(ReportQueryParam reportQueryParam, Object obj) {

        // Both arguments are ignored; the result has no rows, only the column layout.
        Algo algo = Algo.create(this.getClass().getName());
        // The business object is created only to obtain its select list for the column layout.
        RowMeta rowMeta = this.getRowMeta(new BomBackwardSearchBusiness("false", BigDecimal.ONE, false));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        return builder.build();
    }

    // 获得RowMeta
    private RowMeta getRowMeta(BomBackwardSearchBusiness backBusiness) {
        String formNum = "pdm_mftbom";
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");
        String selectItems = backBusiness.getSelectItems("1");
        // Adds a constant randomId, the entry version as tmpver and a constant isFixed to the
        // columns from getSelectItems("1").
        selectItems = selectItems + ",'" + randomId + "' randomId,entry.entryversion tmpver,'0' isFixed";
        RowMeta meta;
        // The query filters on id = -1 and is used only for its RowMeta; try-with-resources closes
        // the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BOMBackSearchReportPlugin", formNum, selectItems,
                new QFilter[] { new QFilter("id", "=", -1L) }, null);) {
            meta = dataSet.getRowMeta();
        }
        return meta;

    }

    /**
     * 判断是否分布式计算
     */
    private boolean isBatchCompute() {
        // Reads the system parameter that switches the batch backward search to distributed
        // computing.
        return PdmParamSetHelper.getBooleanParamValue("BomBatchBackSearch_IsBatchCompute");
    }

    /**
     * Name given to BatchTask.create when the distributed task is built.
     */
    public String getTaskName() {
        return "BomBatchBackSearch";
    }

}
