/*
 * Runs one row of a batch BOM search and packs its outcome into a JSON answer. exec picks the
 * where-used or forward path by querytype and checks a copy of the resulting DataSet for rows. It
 * then answers with a message, a cache id or the live DataSet, and closes the set in every case
 * but the last. forward normally uses the forward explosion. When a configuration code is given
 * but no BOM matches, it builds rows from the product configuration list instead. Parameters are
 * read through lng and dec, so a missing key becomes 0 or null.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * One row of the batch BOM search: a forward search ("bombatchforwardsearch") or a where-used
 * search ("bombatchbacksearch") with the filters of the forward and where-used reports, its rows
 * marked with the row's material (rootmaterialid) and configuration code (rootconfigcode) or
 * feature type (rootfeaturetype).
 *
 * The answer holds "message" when the row fails or finds nothing; otherwise "dataset" (the
 * DataSet), or with cacheredis "true" "cacheid" (the id of the DataSet cached for an hour).
 */
public class BomBatchSearchImpl {

    /**
     * The querytype that selects back; any other value, null included, runs forward.
     */
    public static final String BACK = "bombatchbacksearch";
    /** The entity of the BOM expand configuration (probomtype, superbomtype, orderbomtype). */
    static final String EXPAND_CONFIG = "mpdm_bomexpandconfig";

    /**
     * The class has no instance fields, so the shared instance carries nothing from one call to
     * the next.
     */
    private static final BomBatchSearchImpl INSTANCE = new BomBatchSearchImpl();

    public static BomBatchSearchImpl getInstance() {
        return INSTANCE;
    }

    public JSONObject exec(Map<String, Object> param) {
        JSONObject result = new JSONObject();
        DataSet set = null;
        try {
            set = BACK.equals(param.get("querytype")) ? back(param) : forward(param);
            // The check reads a copy, so the set that is returned or cached still starts at its
            // first row.
            DataSet probe = set.copy();
            boolean empty = !probe.hasNext();
            probe.close();
            if (empty) {
                result.put("message", ResManager.loadKDString("没有符合条件的BOM数据。", "BomBatchSearchImpl_01",
                        "mmc-pdm-business"));
            } else if ("true".equals(String.valueOf(param.get("cacheredis")))) {
                CacheHint hint = new CacheHint();
                // 60 * 60 * 1000 = 3,600,000 ms, one hour.
                hint.setTimeout(60 * 60 * 1000);
                result.put("cacheid", set.cache(hint).getCacheId());
            } else {
                result.put("dataset", set);
            }
        } catch (Exception e) {
            // Any failure, including a bad number in lng or dec, ends here with no "dataset" key,
            // so finally closes the set.
            result.put("message", PlatformUtils.getSimpleExceptionString(e));
        } finally {
            // the set is closed unless it is handed back
            if (set != null && !result.containsKey("dataset")) {
                set.close();
            }
        }
        return result;
    }

    private DataSet forward(Map<String, Object> p) {
        long material = lng(p, "materialid");
        long version = lng(p, "bomversionid");
        long code = lng(p, "configurecodeid");
        // A null parameter becomes "", not the text "null".
        String configProps = p.get("configproperties") == null ? "" : String.valueOf(p.get("configproperties"));
        // A null showtype becomes "null", which does not match "B".
        String showtype = String.valueOf(p.get("showtype"));
        Date date = new Date(lng(p, "searchdate"));
        // Only Boolean.FALSE turns expansion off; the text "false" or a missing key leaves it on.
        boolean purchaseExpand = !Boolean.FALSE.equals(p.get("purchaseexpand"));
        QFilter[] all = allFilter(p, date);
        // global is a copy, so its added head filters never reach the entry filters in all, which
        // are passed on separately.
        List<QFilter> global = list(all);
        if (version != 0L) {
            global.add(new QFilter("version", "=", version));
        }
        // A missing bomtypeid gives the filter type = 0.
        global.add(new QFilter("type", "=", lng(p, "bomtypeid")));
        global.add(new QFilter("materialid", "=", material));
        // Example: code 5 with configProps "1" or "" adds no code filter, so the search falls to
        // BOMs matched without a code.
        if (code != 0L && !"".equals(configProps) && !"1".equals(configProps)) {
            global.add(new QFilter("configuredcode", "=", code));
        }
        QFilter[] globalFilter = global.toArray(new QFilter[global.size()]);
        BomForwardSearchBusiness business = new BomForwardSearchBusiness("false", dec(p, "demandcount"), false,
                one(EXPAND_CONFIG, "id,probomtype,superbomtype,orderbomtype", lng(p, "bomexpandConfigId")), purchaseExpand);
        DataSet set;
        // Example: code 5 and no pdm_mftbom row passing globalFilter leads to the
        // configuration-list branch; code 0 always uses the plain forward search.
        if (code != 0L && !QueryServiceHelper.exists("pdm_mftbom", globalFilter)) {
            List<Long> codes = new ArrayList<Long>();
            codes.add(code);
            JSONObject params = new JSONObject();
            params.put("searchTime", date);
            params.put("isNeedProRoute", false);
            params.put("model", "model_pdm");
            params.put("configCodeList", codes);
            params.put("org", lng(p, "orgid"));
            params.put("matId", material);
            params.put("bomVer", version);
            params.put("purchaseExpand", purchaseExpand);
            params.put("num", dec(p, "demandcount"));
            JSONObject configList = ProductConifgListBusiness.getInstance().getProdConfigListByFeature(params.toJSONString());
            // The random 32-character prefix and tmpver only add the randomId and tmpver columns
            // to the layout used below.
            String select = business.getSelectItems("1") + ",concat('" + UUID.randomUUID().toString().replace("-", "")
                    + "',version) randomId,version tmpver";
            RowMeta meta;
            // No BOM has id -1, so the query returns no rows and serves only for its RowMeta;
            // try-with-resources closes it.
            try (DataSet layout = QueryServiceHelper.queryDataSet(getClass().getName(), "pdm_mftbom", select,
                    new QFilter[] {new QFilter("id", "=", -1L)}, null)) {
                meta = layout.getRowMeta();
            }
            set = new BOMReportFromProConfigBusiness("").parseToDataSetFromJson(meta, configList, code);
            if ("B".equals(showtype)) {
                // Show type "B" merges rows that agree on the show-together columns and adds up
                // their commonused.
                set = set.groupBy(business.getShowTogeterItems().split(",")).sum("commonused").finish();
            }
        } else {
            // isshowlast counts only when it is exactly Boolean.TRUE.
            set = business.getDataSet(all, globalFilter, showtype, Boolean.TRUE.equals(p.get("isshowlast")), date,
                    one("mpdm_replaceno", "id", lng(p, "insteadnumid")), "");
        }
        // Every row is stamped with the requested material and code; the code is 0 when none was
        // given.
        return set.addField("cast (" + material + " as long) ", "rootmaterialid")
                .addField("cast (" + code + " as long) ", "rootconfigcode");
    }

    private DataSet back(Map<String, Object> p) {
        long material = lng(p, "materialid");
        long version = lng(p, "bomversionid");
        long featureType = lng(p, "featuretypeid");
        Date date = new Date(lng(p, "searchdate"));
        QFilter[] all = allFilter(p, date);
        BomBackwardSearchBusiness business = new BomBackwardSearchBusiness("false", dec(p, "demandcount"), false);
        // Stays null when no material is given, so the search then runs on feature filters alone.
        QFilter[] matFilter = null;
        Set<Long> matIds = new HashSet<Long>();
        if (material != 0L) {
            List<QFilter> mat = list(all);
            mat.add(new QFilter("entry.entrymaterialid", "=", material));
            if (version != 0L) {
                mat.add(new QFilter("entry.entryversion", "=", version));
            }
            matFilter = mat.toArray(new QFilter[mat.size()]);
            matIds.add(material);
        } else {
            // Without a material, the material ids come from the feature type.
            matIds = business.getFeatureTypeByMat(featureType);
        }
        List<QFilter> feature = list(all);
        // With no feature type, the feature filter becomes an "in" over the feature types of
        // matIds.
        if (featureType != 0L) {
            feature.add(new QFilter("entry.featuretype", "=", featureType));
        } else {
            feature.add(new QFilter("entry.featuretype", "in", business.getFeatureTypeByMat(matIds)));
        }
        DataSet set = business.getDataSet(all, matFilter, feature.toArray(new QFilter[feature.size()]),
                String.valueOf(p.get("showtype")), false, date, one("mpdm_replaceno", "id", lng(p, "insteadnumid")),
                null, material != 0L, matIds);
        // rootfeaturetype is 0 when only a material was given.
        return set.addField("cast (" + material + " as long) ", "rootmaterialid")
                .addField("cast (" + featureType + " as long) ", "rootfeaturetype");
    }

    /** Released, enabled BOMs of the org, entries valid on the date. */
    private static QFilter[] allFilter(Map<String, Object> p, Date date) {
        // Head status "C" and enable "1"; both entry dates are inclusive, so an entry valid from
        // the search date itself is kept.
        return new QFilter[] {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
            new QFilter("entry.entryvaliddate", "<=", date), new QFilter("entry.entryinvaliddate", ">=", date),
            BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", lng(p, "orgid"))};
    }

    private static DynamicObject one(String entity, String select, long id) {
        // Id 0 means not given and skips the load.
        if (id == 0L) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, select, new QFilter[] {new QFilter("id", "=", id)});
        // An id with no record also gives null.
        return found.length == 0 ? null : found[0];
    }

    private static List<QFilter> list(QFilter[] filters) {
        List<QFilter> list = new ArrayList<QFilter>();
        for (QFilter f : filters) {
            list.add(f);
        }
        return list;
    }

    private static long lng(Map<String, Object> p, String key) {
        Object v = p.get(key);
        // A Number is cut by longValue (3.9 gives 3), null gives 0, and other values are parsed as
        // text, so "abc" throws NumberFormatException, which exec turns into a message.
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0L : Long.parseLong(v.toString());
    }

    private static BigDecimal dec(Map<String, Object> p, String key) {
        Object v = p.get(key);
        // A non-BigDecimal is rebuilt from its text, so a Double 2.5 gives 2.5; null stays null.
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
