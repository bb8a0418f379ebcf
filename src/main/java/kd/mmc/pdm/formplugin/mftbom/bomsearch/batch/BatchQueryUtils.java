/*
 * Turns a platform query filter on a base-data field into an SQL fragment that limits that field
 * to the ids of matching records, and reads the queue name used for background BOM batch analysis.
 * The filter is rewritten to match on number and run against the entity, and the returned ids are
 * joined into an "in" list. Null checks skip the query and compare the field against zero instead.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * @Description 批量查询业务工具类
 */
public class BatchQueryUtils {

    /**
     * More ids than this makes getBaseDynamicObjectSql throw instead of building an oversized "in"
     * list.
     */
    private static final int IDBATCHMAXSIZE = 50000;  // id批量查询最大上限
    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
     */
    public static final long BATCHCOMPUTE_TIMELONG = 1 * 60 * 60 * 1000L; //超过60分钟可视为计算超时

    /**
     * 参数filter的某个属性如果有多个关联，需要对该属性的过滤条件进行强制约束
     *
     * @param qFilter
     * @param entityName
     * @param filed
     * @return
     */
    public static String getBaseDynamicObjectSql(QFilter qFilter, String entityName, String filed) {

        StringBuilder partSql = new StringBuilder();

        //BD判空
        String filterCP = qFilter.getCP();
        // An unset reference is matched as id 0, with no query run.
        if (filterCP.contains("is null")) {
            return filed + " = 0";
        }
        // "is not null" does not contain the text "is null", so it falls through to here and
        // matches any positive id.
        if (filterCP.contains("not null")) {
            return filed + " > 0";
        }

        Object[] objects = null;

        //过滤条件及其嵌套条件统一按number过滤
        qFilter.__setProperty("number");
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (nests != null) {
            qFilter.clearNests();
            for (QFilter.QFilterNest qFilterNest : nests) {
                QFilter filter = qFilterNest.getFilter();
                filter.__setProperty("number");
                qFilter.addFirstNest(filter, qFilterNest.getOp());
            }
        }
        objects = qFilter.toArray();
        DynamicObjectCollection iDs = QueryServiceHelper.query(entityName, "id", objects);
        Iterator<DynamicObject> iterator = iDs.iterator();
        List<String> longs = new ArrayList<>();

        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            longs.add(next.getString("id"));
        }

        // When nothing matches, the builder stays empty and the caller receives an empty string.
        if (!longs.isEmpty()) {
            if (longs.size() > IDBATCHMAXSIZE) {
                throw new KDBizException(new ErrorCode(BatchQueryUtils.class.getSimpleName(), String.format(
                        ResManager.loadKDString("实体[%1$s]下的字段[%2$s]在依据过滤条件[%3$s]进行ID查询时数据量超过了最大值[%4$s],请调整.", "BatchQueryUtils_01", "mmc-pdm-formplugin", new Object[0]),
                  entityName, filed, qFilter, IDBATCHMAXSIZE)), new Object[0]);
            }

            partSql.append(filed).append(" in (");

            // For example, ids 12 and 34 give "field in (12,34)" once the trailing comma is
            // removed below.
            if (longs.size() == 1) {//只有一个id也只能使用“in”
                partSql.append(longs.get(0));
            } else {
                for (String aLong : longs) {
                    partSql.append(aLong).append(",");
                }
                partSql.deleteCharAt(partSql.length() - 1);
            }

            partSql.append(')');
        }

        return partSql.toString();
    }

    /**
     * 获取BOM批量查询后台分析队列名称
     *
     * @return 队列名称
     */
    public static String getBatchConsumerQueue() {
        // The queue name comes from a PDM parameter setting and is not hard-coded.
        return PdmParamSetHelper.getStringParamValue("configBomExpand_ConsumerQueue");
    }

}
