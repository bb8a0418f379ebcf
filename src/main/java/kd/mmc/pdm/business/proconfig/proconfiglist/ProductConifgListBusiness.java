package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.common.util.CommonUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * The configured list of a product: the multi-level explosion of its generic BOM (no
 * configuration code) in which every feature-type entry keeps only the option the configuration
 * code chose for that feature type; options not chosen, and everything below them, are left out.
 * The choices are the rows of the configuration code's entry "featureentry" (featuretype,
 * featurevalue = the chosen material).
 */
public class ProductConifgListBusiness {

    private static final ProductConifgListBusiness INSTANCE = new ProductConifgListBusiness();

    public static ProductConifgListBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * @param json searchTime, configCodeList (the first code counts), org (-1 or 0: any), matId,
     *             bomVer (0: any version), purchaseExpand (default true), num (the demand; empty
     *             or not positive means 1). isNeedProRoute and model are not used here.
     * @return {"configList": [rows named like the forward search columns, plus productMaterialId],
     *         "configCodeId", "matId"}
     */
    public JSONObject getProdConfigListByFeature(String json) {
        JSONObject param = JSONObject.parseObject(json);
        Date date = param.getDate("searchTime");
        long org = param.getLongValue("org");
        long material = param.getLongValue("matId");
        long version = param.getLongValue("bomVer");
        boolean purchaseExpand = !param.containsKey("purchaseExpand") || param.getBooleanValue("purchaseExpand");
        BigDecimal num = param.getBigDecimal("num");
        JSONArray codes = param.getJSONArray("configCodeList");
        long code = codes == null || codes.isEmpty() ? 0L : codes.getLongValue(0);

        JSONObject ret = new JSONObject();
        JSONArray list = new JSONArray();
        ret.put("configList", list);
        ret.put("configCodeId", code);
        ret.put("matId", material);
        if (code <= 0L) {
            return ret;
        }
        Map<Long, Long> chosen = new HashMap<Long, Long>();
        for (DynamicObject row : QueryServiceHelper.query("bd_configuredcode",
                "featureentry.featuretype featuretype,featureentry.featurevalue featurevalue",
                new QFilter[] {new QFilter("id", "=", code)})) {
            chosen.put(row.getLong("featuretype"), row.getLong("featurevalue"));
        }

        List<QFilter> all = CommonUtils.getDefautQFilter();
        if (date != null) {
            all.add(new QFilter("entry.entryvaliddate", "<=", date));
            all.add(new QFilter("entry.entryinvaliddate", ">=", date));
        }
        if (org > 0L) {
            all.add(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", org));
        }
        List<QFilter> global = new ArrayList<QFilter>(all);
        global.add(new QFilter("materialid", "=", material));
        if (version != 0L) {
            global.add(new QFilter("version", "=", version));
        }
        // the generic BOM: the one without a configuration code
        Set<Long> generic = new HashSet<Long>();
        for (DynamicObject bom : QueryServiceHelper.query("pdm_mftbom", "id,configuredcode",
                global.toArray(new QFilter[global.size()]))) {
            if (bom.getLong("configuredcode") == 0L) {
                generic.add(bom.getLong("id"));
            }
        }
        global.add(new QFilter("id", "in", generic));
        BomForwardSearchBusiness forward = new BomForwardSearchBusiness("false", num, false, null, purchaseExpand);
        DataSet exploded = forward.getDataSet(all.toArray(new QFilter[all.size()]),
                global.toArray(new QFilter[global.size()]), "A", false, date, null, null);

        // randomId is "parentKey-key"; a row whose parent was left out is left out too.
        Set<String> dropped = new HashSet<String>();
        for (Map<String, Object> row : MMCUtils.parseToList(exploded)) {
            String[] keys = String.valueOf(row.get("randomId")).split("-");
            String key = keys[keys.length - 1];
            if (keys.length > 1 && dropped.contains(keys[keys.length - 2])) {
                dropped.add(key);
                continue;
            }
            if ("B".equals(row.get("entrytype"))) {
                Long choice = chosen.get(((Number) row.get("featuretype")).longValue());
                if (choice == null || choice.longValue() != ((Number) row.get("entrymaterialId")).longValue()) {
                    dropped.add(key);
                    continue;
                }
            }
            JSONObject out = new JSONObject(new LinkedHashMap<String, Object>(row));
            out.put("productMaterialId", material);
            list.add(out);
        }
        exploded.close();
        return ret;
    }
}
