package kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;

/**
 * The work of one batch-task event: runs the row's search and leaves the answer (message or
 * cacheid, as JSON text) in cache region "mmc-pdm-bombatchsearch" under querytype + "_" + uuid,
 * where the batch report reads it.
 */
public class BomBatchSearchTaskEvent implements Consumer<Map<String, Object>> {

    public static final String REGION = "mmc-pdm-bombatchsearch";

    @Override
    public void accept(Map<String, Object> event) {
        event.put("cacheredis", "true");
        JSONObject result = BomBatchSearchImpl.getInstance().exec(event);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        cache.put(event.get("querytype") + "_" + event.get("uuid"), result.toJSONString());
    }
}
