/*
 * Runs a batch forward BOM search report: filter values and a list of query entries from the
 * custom parameters become one parameter map per entry. Each map is either run inline through
 * BomBatchSearchImpl or, when the distributed-compute parameter is on and there is more than one
 * entry, queued on a BatchTask, with each result read back later under a key built from that
 * entry's uuid. buildDataSet folds every result into one main dataset plus a list of extra
 * datasets and writes per-row errors into a shared StringBuilder. The datasets are then merged,
 * unioned, renamed, converted to the report model, filtered and sorted. When no entry yields data,
 * an empty dataset with the column layout of a pdm_mftbom query is returned.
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
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask.BomBatchSearchTaskEvent;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;

/**
 * Bom批量正向追溯
 */
public class BomBatchForwardSearchReportPlugin extends BomBatchSearchReportPlugin {

    private static final Log logger = LogFactory.getLog(BomBatchForwardSearchReportPlugin.class);

    @Override
    public DataSet query(ReportQueryParam param, Object ext) throws Throwable {

        FilterInfo filterInfo = param.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        Date searchDate = filterInfo.getDate("searchdate");
        DynamicObject bomExpandConfigObj = filterInfo.getDynamicObject("bomexpandconfig");
        String showtype = filterInfo.getString("showtype");
        boolean isshowlast = filterInfo.getBoolean("isshowlast");
        boolean purchaseexpand = filterInfo.getBoolean("purchaseexpand");

        // queryentry获取
        Map<String, Object> customParamMap = param.getCustomParam();
        // A missing custom parameter map gives a null collection, so both that case and an empty
        // entry list return the empty result without searching.
        DynamicObjectCollection queryColl = customParamMap == null ? null : (DynamicObjectCollection)customParamMap.get("queryentry");
        if (queryColl == null || queryColl.isEmpty()) {
            logger.error("--------------BomBatchForwardSearchReportPlugin------queryColl is null----");
            return buildNullResult(param, ext);
        }

        // errorSb collects messages across all entries and is shown on the report even when other
        // entries succeed.
        boolean isBatchCompute = isBatchCompute();
        StringBuilder errorSb = new StringBuilder();

        DataSet dataSet = null;
        List<DataSet> nextDataSetList = new ArrayList<>(16);

        int querySize = queryColl.size();

        Map<Integer, String> uuidMap = new HashMap<>(16);
        // One generated id per entry, indexed the same way as queryColl, so index i pairs an entry
        // with its result key.
        long[] uuids = genUUIds(querySize);

        // 获取环境文本：第[%1$s]行分录物料[%2$s]
        String rowMsg = ResManager.loadKDString("第[%1$s]行分录物料[%2$s]", "BomBatchForwardSearchReportPlugin_03", "mmc-pdm-formplugin");

        // 不使用分布式计算，或者条数不大于1，直接计算即可
        boolean isRedisCache = isBatchCompute && querySize > 1;

        // With the parameter off or only one entry, task stays null and every entry is searched
        // inline in the loop below.
        BatchTask task = null;
        if(isRedisCache) {
            task = BatchTask.create(getTaskName());
            task.setQueueName(BatchQueryUtils.getBatchConsumerQueue());
            task.registBizClass(BomBatchSearchTaskEvent.class);
            task.setTimeOut(3600000L);// 60 * 60 * 1000 = 1h
        }

        for(int i = 0; i < querySize; i++) {

            DynamicObject queryDy = (DynamicObject) queryColl.get(i);

            DynamicObject materialObj = queryDy.getDynamicObject("querymaterial");
            DynamicObject bomVerObj = queryDy.getDynamicObject("querybomversion");
            DynamicObject configcodeObj = queryDy.getDynamicObject("queryconfigurecode");
            DynamicObject insteadObj = queryDy.getDynamicObject("queryinsteadnum");
            BigDecimal demandCount = queryDy.getBigDecimal("queryqty");

            String configproperties = materialObj.getString("configproperties");
            DynamicObject bomtypeObj;
            // BOM type choice: configproperties "2" or "3" with a configure code uses
            // orderbomtype, and without one uses superbomtype; any other value uses probomtype.
            // For example, "3" with no configure code selects superbomtype.
            if ("2".equals(configproperties) || "3".equals(configproperties)) {
                if (configcodeObj != null) {
                    bomtypeObj = bomExpandConfigObj.getDynamicObject("orderbomtype");
                } else {
                    bomtypeObj = bomExpandConfigObj.getDynamicObject("superbomtype");
                }
            } else {
                bomtypeObj = bomExpandConfigObj.getDynamicObject("probomtype");
            }

            // 第[%1$s]行分录物料[%2$s]
            String rowMsgString = String.format(rowMsg, i+1, materialObj.getString("number"));

            // Absent references are sent as 0L, and the search date is sent as epoch milliseconds.
            Map<String, Object> queryParamMap = new HashMap<>(32);
            String uuid = String.valueOf(uuids[i]);
            queryParamMap.put("uuid", uuid);
            queryParamMap.put("querytype", "bombatchforwardsearch");
            // "true" only in distributed mode, where the result is later fetched under
            // "bombatchforwardsearch_" plus this uuid.
            queryParamMap.put("cacheredis", isRedisCache ? "true" : "false");
            queryParamMap.put("orgid", org.getLong("id"));
            queryParamMap.put("bomexpandConfigId", bomExpandConfigObj == null ? 0L : bomExpandConfigObj.getLong("id"));
            queryParamMap.put("materialid", materialObj == null ? 0L : materialObj.getLong("id"));
            queryParamMap.put("bomversionid", bomVerObj == null ? 0L : bomVerObj.getLong("id"));
            queryParamMap.put("insteadnumid", insteadObj == null ? 0L : insteadObj.getLong("id"));
            queryParamMap.put("configurecodeid", configcodeObj == null ? 0L : configcodeObj.getLong("id"));
            queryParamMap.put("bomtypeid", bomtypeObj == null ? 0L : bomtypeObj.getLong("id"));
            queryParamMap.put("configproperties", configproperties);
            queryParamMap.put("showtype", showtype);
            queryParamMap.put("isshowlast", isshowlast);
            queryParamMap.put("purchaseexpand", purchaseexpand);
            queryParamMap.put("demandcount", demandCount);
            queryParamMap.put("searchdate", searchDate.getTime());

            if(!isRedisCache) {
                JSONObject result = BomBatchSearchImpl.getInstance().exec(queryParamMap);
                // The returned dataset replaces the accumulator, so each call receives everything
                // gathered from earlier rows; errors are appended to errorSb, prefixed with this
                // row's message.
                dataSet = buildDataSet(result, errorSb, nextDataSetList, queryDy, dataSet, rowMsgString);
            } else {
                // Keeps row index to uuid so the read-back loop can find each row's result in the
                // same order.
                uuidMap.put(i, uuid);
                if(task != null) {
                    task.addEvent(queryParamMap);
                }
            }
        }

        if(isRedisCache && task != null) {
            boolean successful = true;
            long startTime = System.currentTimeMillis();
            String errorMsg = "";
            try {
                logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算调度开始，共[" + querySize + "]个任务...");
                task.startTask();
                logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算调度结束...");
            } catch (Exception e) {
                logger.error("BomBatchForwardSearchReportPlugin_BatchTask分布式计算出错：" + e.getMessage(), e);
                successful = false;
                errorMsg = PlatformUtils.getExceptionString(e);
            } finally {
                // terminate runs in finally, so the task is ended on both success and failure; a
                // failure is then raised as KDBizException carrying the exception text.
                task.terminate();
            }
            if(!successful) {
                throw new KDBizException(String.format(ResManager.loadKDString("BOM进行分布式展开运算发生失败，详情请查看日志.%1$s", "BomBatchForwardSearchReportPlugin_06", "mmc-pdm-formplugin"),errorMsg));
            }
            long enddate = System.currentTimeMillis() - startTime;
            logger.info("BomBatchForwardSearchReportPlugin_BatchTask分布式计算完毕,querySize =" + querySize + ",cost:" + enddate + "ms");

            // 读取redis结果
            for(int i = 0; i < querySize; i++) {

                // The row message is rebuilt here because the first loop keeps only the uuid for
                // each row.
                DynamicObject queryDy = (DynamicObject) queryColl.get(i);

                DynamicObject materialObj = queryDy.getDynamicObject("querymaterial");

                // 第[%1$s]行分录物料[%2$s]
                String rowMsgString = String.format(rowMsg, i+1, materialObj.getString("number"));

                String uuid = uuidMap.get(i);
                JSONObject result = getResultJsonObject("bombatchforwardsearch_" + uuid);
                dataSet = buildDataSet(result, errorSb, nextDataSetList, queryDy, dataSet, rowMsgString);
            }
        }

        // Still null only when no entry produced a dataset; collected errors are passed to the
        // report message before the empty result is returned.
        if (dataSet == null) { // 没有任何结果
            if (errorSb != null && errorSb.length() > 0) {
                param.setMessage(errorSb.toString());
            }
            return buildNullResult(param, ext);
        }

        // mergeDataSetField is applied to the main dataset together with the list before union
        // appends the extra datasets' rows to it.
        if(nextDataSetList != null && !nextDataSetList.isEmpty()) {
            dataSet = mergeDataSetField(dataSet, nextDataSetList);
            DataSet[] nextDatas = nextDataSetList.toArray(new DataSet[nextDataSetList.size()]);
            dataSet = dataSet.union(nextDatas);
        }
        // Organisation handling uses the id of the org chosen in the filter.
        dataSet = dealOrgField(dataSet, org.getLong("id"));

        // 统一命名规范 id -> bomid
        dataSet = renameField(dataSet);
        // Runs after the rename, so the model conversion sees bomid, bomentryid and org rather
        // than the raw field names.
        dataSet = dealModelField(dataSet, param);
        dealDataSetCustomerExt(dataSet);
        // showtype is passed on so filtering and sorting follow the display mode selected in the
        // filter.
        dataSet = filterAndSort(dataSet, param, showtype);
        if (errorSb != null && errorSb.length() > 0) {
            param.setMessage(errorSb.toString());
            logger.error("--------------BomBatchForwardSearchReportPlugin----end-----errorSb :"+ errorSb);
        }
        dataSet.print(true);
        return dataSet;
    }

    /**
     * showtype "B" selects pdm_bombatch_totalforward; any other value, including null, selects
     * pdm_bombatch_forward.
     */
    public DataSet dealModelField(DataSet set, ReportQueryParam queryParam) {
        String showtype = queryParam.getFilter().getString("showtype");
        String reportEntity = "B".equals(showtype) ? "pdm_bombatch_totalforward" : "pdm_bombatch_forward";

        return ReportExtModelService.getInstance().convertDataSet(set, reportEntity);
    }

    /**
     * Source to target names for the rename step: id to bomid, entry_Id to bomentryid, createorg
     * to org.
     */
    @Override
    public Map<String, String> getRenamField() {

        Map<String, String> renameFieldMap = new HashMap<>(16);
        renameFieldMap.put("id", "bomid");
        renameFieldMap.put("entry_Id", "bomentryid");
        renameFieldMap.put("createorg", "org");
        return renameFieldMap;
    }

    /**
     * param and ext are not used; the empty dataset only carries the column layout, so the report
     * still has its columns when there are no rows.
     */
    public DataSet buildNullResult(ReportQueryParam param, Object ext){
        Algo algo = Algo.create(this.getClass().getName());
        // The forward business is built with fixed arguments purely to obtain its select list.
        RowMeta rowMeta = this.getRowMeta(new BomForwardSearchBusiness("false", BigDecimal.ONE, false));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        return builder.build();
    }

    private RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
        String formNum = "pdm_mftbom";
        UUID uuid = UUID.randomUUID();
        String randomId = uuid.toString().replace("-", "");
        String selectItems = forwardBusiness.getSelectItems("1");
        // Adds a column joining a per-call random hex string with version, plus version copied as
        // tmpver, so the layout includes these columns.
        selectItems = selectItems + ",concat('" + randomId + "',version) randomId,version tmpver";
        // Queried with the filter id = -1 and only the row metadata is kept; try-with-resources
        // closes the dataset afterwards.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", formNum, selectItems, new QFilter[]{new QFilter("id", "=", -1L)}, null)) {
            return dataSet.getRowMeta();
        }

    }

    /**
     * Name given to the BatchTask created for distributed runs.
     */
    public String getTaskName() {
        return "BomBatchForwardSearch";
    }

    /**
     * Reads the system parameter that switches on distributed computation; it takes effect only
     * when there is more than one entry.
     */
    private boolean isBatchCompute() {
        return PdmParamSetHelper.getBooleanParamValue("BomBatchForwardSearch_IsBatchCompute");
    }
}
