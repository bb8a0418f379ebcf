package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Forward BOM search: explodes pdm_mftbom level by level from the BOMs the global filters select.
 *
 * Level 1 is the entries of the top BOMs, with usage demand × numerator / denominator. An entry
 * is expanded by the BOM of its material whose version, configuration code and auxiliary property
 * equal the entry's, of the BOM type the expand configuration gives (entry configuration property
 * 2 or 3: order type with a configuration code, else super type; otherwise product type), that
 * passes the lower-level filters; among several, the one with the chosen replacement number, else
 * the one without. Child usage is the parent's usage times the entry's ratio (see
 * {@link BomSearchBase#usage}). A feature-type entry (entry type B) stands for each material of
 * its feature type. Purchased parts (material attribute 10040) are expanded only when asked.
 */
public class BomForwardSearchBusiness extends BomSearchBase {

    private static final String[][] COLUMNS = {
        {"entrySeq", "S", "concat('',entry.seq)"},
        {"id", "L", "id"},
        {"number", "S", "number"},
        {"type", "L", "type"},
        {"bomVer", "L", "version"},
        {"replaceno", "L", "replaceno"},
        {"entryId", "S", "concat('-',entry.id)"},
        {"entry_Id", "L", "entry.id"},
        {"materialInfo", "L", "material"},
        {"materialId", "L", "materialid"},
        {"materialname", "L", "materialid"},
        {"configCode", "L", "configuredcode"},
        {"auxproperty", "L", "auxproperty"},
        {"entrytype", "S", "entry.entrytype"},
        {"featuretype", "L", "entry.featuretype"},
        {"featuretypename", "L", "entry.featuretype"},
        {"entrymaterialattr", "S", "entry.entrymaterialattr"},
        {"entryversion", "L", "entry.entryversion"},
        {"entryunit", "L", "entry.entryunit"},
        {"entrymaterialInfo", "L", "entry.entrymaterial"},
        {"entrymaterialId", "L", "entry.entrymaterialid"},
        {"entrymaterialname", "L", "entry.entrymaterialid"},
        {"basedatapropfield", "L", "entry.entrymaterialid"},
        {"entryConfigCode", "L", "entry.entryconfiguredcode"},
        {"entryqtynumerator", "B", "entry.entryqtynumerator"},
        {"entryqtydenominator", "B", "entry.entryqtydenominator"},
        {"entryqtytype", "S", "entry.entryqtytype"},
        {"entryauxproperty", "L", "entry.entryauxproperty"},
        {"entryvaliddate", "D", "entry.entryvaliddate"},
        {"entryinvaliddate", "D", "entry.entryinvaliddate"},
        {"entryecn", "L", "entry.entryecn"},
        {"ecnNumber", "S", "entry.entryecn.number"},
        {"entryecnvaliddate", "D", "entry.entryecn.validdate"},
        {"entryecninvaliddate", "D", "entry.entryecn.invaliddate"},
        {"entryconfigproperties", "S", "entry.configproperties"},
        {"commonused", "B", "#D*entry.entryqtynumerator/entry.entryqtydenominator"},
        {"pcommonused", "B", "#P"},
        {"bomlevel", "S", "concat('',entry.seq)"},
        {"level", "S", "'#L'"},
        {"longnumber", "S", "concat('',entry.id)"},
    };

    private static final String[][] EXTRA = {{"randomId", "S"}, {"tmpver", "L"}};

    /** Mode B keys: one summed row per item. */
    private static final String SHOW_TOGETHER = "entrymaterialId,entrymaterialname,entrymaterialattr,entryversion,"
            + "entryunit,entryqtytype,entryauxproperty,featuretype,featuretypename,entryConfigCode";

    private final DynamicObject expandConfig;
    private final boolean purchaseExpand;

    public BomForwardSearchBusiness(String isLeaf, BigDecimal demand, boolean treeKeys) {
        this(isLeaf, demand, treeKeys, null, true);
    }

    /**
     * @param expandConfig   the BOM expand configuration (probomtype, superbomtype, orderbomtype);
     *                       without one, lower levels take a BOM of any type
     * @param purchaseExpand whether purchased parts are expanded
     */
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demand, boolean treeKeys, DynamicObject expandConfig,
                                    boolean purchaseExpand) {
        super(isLeaf, demand, treeKeys);
        this.expandConfig = expandConfig;
        this.purchaseExpand = purchaseExpand;
    }

    @Override
    String[][] columns() {
        return COLUMNS;
    }

    @Override
    String[][] extraColumns() {
        return EXTRA;
    }

    @Override
    String bomVersionColumn() {
        return "bomVer";
    }

    public String getShowTogeterItems() {
        return SHOW_TOGETHER;
    }

    /** The first level of the BOMs {@code global} selects, as level-1 result rows. */
    public DataSet getLeverDate(QFilter[] global) {
        return levelOne(featureToMat(load(global, null)), "bomVer");
    }

    /**
     * The explosion of the BOMs {@code global} selects (with the replacement number of
     * {@code insteadObj}, or none), lower levels filtered by {@code all} (may be null).
     * Mode A gives every row, parents before their children, each with randomId
     * "parentKey-key" (first level: {@code randomId} or "0" as parent key) and tmpver the top BOM's
     * version. Mode B sums commonused per {@link #getShowTogeterItems()} item and top version,
     * over the leaves only when {@code isshowlast}.
     */
    public DataSet getDataSet(QFilter[] all, QFilter[] global, String showtype, boolean isshowlast, Date date,
                              DynamicObject insteadObj, String randomId) {
        lastIds.clear();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (!"true".equals(isLeaf)) {
            long replaceId = insteadObj == null ? 0L : insteadObj.getLong("id");
            String rootKey = isEmpty(randomId) ? "0" : randomId;
            for (Map<String, Object> top : featureToMat(load(global, date))) {
                if (lng(top, "replaceno") != replaceId) {
                    continue;
                }
                Map<String, Object> row = resultRow(top, null, demand, 1, rootKey, lng(top, "bomVer"));
                rows.add(row);
                Set<Long> path = new HashSet<Long>();
                path.add(lng(top, "materialId"));
                expand(all, date, row, rows, path, replaceId);
            }
        }
        if (!"B".equals(showtype)) {
            return toDataSet(rows, fullMeta());
        }
        List<Map<String, Object>> shown = leaves(rows, isshowlast);
        String[] keys = (SHOW_TOGETHER + ",tmpver").split(",");
        List<String[]> cols = new ArrayList<String[]>();
        for (String key : keys) {
            for (String[] col : COLUMNS) {
                if (col[0].equals(key)) {
                    cols.add(col);
                }
            }
        }
        cols.add(new String[] {"commonused", "B"});
        cols.add(EXTRA[1]);
        return toDataSet(sum(shown, keys), meta(cols.toArray(new String[cols.size()][])));
    }

    private void expand(QFilter[] all, Date date, Map<String, Object> row, List<Map<String, Object>> out,
                        Set<Long> path, long replaceId) {
        long mat = lng(row, "entrymaterialId");
        List<Map<String, Object>> kids = mat == 0L || (!purchaseExpand && isPurchased(row))
                ? new ArrayList<Map<String, Object>>() : children(all, date, row, replaceId);
        if (kids.isEmpty()) {
            row.put("_leaf", Boolean.TRUE);
            lastIds.add(mat + "" + lng(row, "entryversion"));
            return;
        }
        int level = (Integer) row.get("_level");
        if (path.contains(mat) || level >= MAX_LEVEL) {
            dead(str(kids.get(0), "number"));
        }
        path.add(mat);
        for (Map<String, Object> kid : kids) {
            Map<String, Object> child = resultRow(kid, row, dec(row, "commonused"), level + 1, null, lng(row, "tmpver"));
            out.add(child);
            expand(all, date, child, out, path, replaceId);
        }
        path.remove(mat);
    }

    /** The entries of the BOM that expands {@code row}'s material. */
    private List<Map<String, Object>> children(QFilter[] all, Date date, Map<String, Object> row, long replaceId) {
        long mat = lng(row, "entrymaterialId");
        List<Map<String, Object>> boms = loadOnce(all, date, "materialid", mat);
        long wantedType = bomType(row);
        List<Map<String, Object>> matching = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> bom : boms) {
            if (lng(bom, "bomVer") == lng(row, "entryversion") && lng(bom, "configCode") == lng(row, "entryConfigCode")
                    && lng(bom, "auxproperty") == lng(row, "entryauxproperty")
                    && (expandConfig == null || lng(bom, "type") == wantedType)) {
                matching.add(bom);
            }
        }
        return featureToMat(preferReplace(matching, replaceId, "materialId"));
    }

    private long bomType(Map<String, Object> row) {
        if (expandConfig == null) {
            return 0L;
        }
        String prop = str(row, "entryconfigproperties");
        String key = "2".equals(prop) || "3".equals(prop)
                ? (lng(row, "entryConfigCode") != 0L ? "orderbomtype" : "superbomtype") : "probomtype";
        DynamicObject type = expandConfig.getDynamicObject(key);
        return type == null ? 0L : type.getLong("id");
    }

    /** The entry's material attribute, or when blank the material's production info, says 10040. */
    private boolean isPurchased(Map<String, Object> row) {
        String attr = str(row, "entrymaterialattr");
        if (isEmpty(attr)) {
            long org = lng(row, "_org");
            DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterialID(lng(row, "entrymaterialId"),
                    org == 0L ? null : org, null);
            attr = mft == null ? null : mft.getString("materialattr");
        }
        return "10040".equals(attr);
    }

    /** A feature-type entry becomes one row per material of its feature type; none, no row. */
    private List<Map<String, Object>> featureToMat(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            if (!"B".equals(str(row, "entrytype"))) {
                out.add(row);
                continue;
            }
            long featureType = lng(row, "featuretype");
            for (Long mat : featureType == 0L ? new HashSet<Long>() : schemeMaterials(featureType)) {
                Map<String, Object> copy = new HashMap<String, Object>(row);
                copy.put("entrymaterialId", mat);
                copy.put("entrymaterialname", mat);
                copy.put("basedatapropfield", mat);
                out.add(copy);
            }
        }
        return out;
    }
}
