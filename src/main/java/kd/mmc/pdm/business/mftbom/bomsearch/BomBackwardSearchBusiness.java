package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Where-used BOM search: from the entries that use a material (or a feature type), up through
 * the BOMs that use those BOMs' materials, to the top products.
 *
 * A row is one using BOM (materialId, version, auxproperty: the parent) and its entry for the
 * item below (entrymaterialId, entryversion, entryauxproperty). A BOM is used by the entries whose
 * material, version and auxiliary property equal its own and that pass the lower-level filters;
 * among several BOMs of one parent, those with the chosen replacement number win, else those
 * without one. Usage climbs the same way as the forward search: the first level is demand ×
 * ratio, each level above multiplies by its entry's ratio.
 */
public class BomBackwardSearchBusiness extends BomSearchBase {

    private static final String[][] COLUMNS = {
        {"bomId", "L", "id"},
        {"number", "S", "number"},
        {"materialId", "L", "materialid"},
        {"materialname", "L", "materialid"},
        {"materialattr", "S", "material.materialattr"},
        {"version", "L", "version"},
        {"auxproperty", "L", "auxproperty"},
        {"type", "L", "type"},
        {"replaceno", "L", "replaceno"},
        {"pconfigcode", "L", "configuredcode"},
        {"materialInfo", "L", "material"},
        {"entry_Id", "L", "entry.id"},
        {"entrySeq", "S", "concat('',entry.seq)"},
        {"entrytype", "S", "entry.entrytype"},
        {"entrymaterialId", "L", "entry.entrymaterialid"},
        {"entrymaterialname", "L", "entry.entrymaterialid"},
        {"entrymaterialInfo", "L", "entry.entrymaterial"},
        {"featuretype", "L", "entry.featuretype"},
        {"featuretypename", "L", "entry.featuretype"},
        {"entryversion", "L", "entry.entryversion"},
        {"entryauxproperty", "L", "entry.entryauxproperty"},
        {"entrymaterialattr", "S", "entry.entrymaterialattr"},
        {"unit", "L", "entry.entryunit"},
        {"entryqtytype", "S", "entry.entryqtytype"},
        {"entryqtynumerator", "B", "entry.entryqtynumerator"},
        {"entryqtydenominator", "B", "entry.entryqtydenominator"},
        {"entryvaliddate", "D", "entry.entryvaliddate"},
        {"entryinvaliddate", "D", "entry.entryinvaliddate"},
        {"entryecn", "L", "entry.entryecn"},
        {"ecnNumber", "S", "entry.entryecn.number"},
        {"entryecnvaliddate", "D", "entry.entryecn.validdate"},
        {"entryecninvaliddate", "D", "entry.entryecn.invaliddate"},
        {"commonused", "B", "#D*entry.entryqtynumerator/entry.entryqtydenominator"},
        {"pcommonused", "B", "#P"},
        {"bomlevel", "S", "concat('',entry.seq)"},
        {"level", "S", "'#L'"},
        {"longnumber", "S", "concat('',entry.id)"},
    };

    private static final String[][] EXTRA = {{"randomId", "S"}, {"tmpver", "L"}, {"isFixed", "S"}};

    public BomBackwardSearchBusiness(String isLeaf, BigDecimal demand, boolean treeKeys) {
        super(isLeaf, demand, treeKeys);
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
        return "version";
    }

    /** The feature types the materials belong to (product configuration schemes). */
    public Set<Long> getFeatureTypeByMat(Set<Long> materialIds) {
        Set<Long> types = new HashSet<Long>();
        for (DynamicObject obj : QueryServiceHelper.query("pdm_proconfigscheme", "featureinfo.featuretype featuretype",
                new QFilter[] {new QFilter("materielnum", "in", materialIds)})) {
            if (obj.getLong("featuretype") != 0L) {
                types.add(obj.getLong("featuretype"));
            }
        }
        return types;
    }

    /** The materials of a feature type (none for an id that is not one). */
    public Set<Long> getFeatureTypeByMat(long featureTypeId) {
        return new HashSet<Long>(schemeMaterials(featureTypeId));
    }

    /** The entries {@code mat} or {@code feature} (one of them may be null) select, as level-1 rows. */
    public DataSet getFirstLevelData(QFilter[] mat, QFilter[] feature) {
        return levelOne(firstLevel(mat, feature, null, null), "entryversion");
    }

    /**
     * The where-used rows. Level 1 is the entries {@code mat} selects and those {@code feature}
     * selects; with {@code withMaterial}, a feature-type entry is shown as each material of
     * {@code matIdSet} that belongs to its feature type. Levels above are filtered by {@code all}.
     * Mode A gives every row, children (using BOMs) after the row they use, randomId
     * "parentKey-key" and tmpver the first-level entry version. Mode B sums commonused per using
     * BOM (over the top products only when {@code isshowlast}); mode C is that sum over the top
     * products. Summed rows carry the first-level item in their entry columns and a bare randomId.
     */
    public DataSet getDataSet(QFilter[] all, QFilter[] mat, QFilter[] feature, String showtype, boolean isshowlast,
                              Date date, DynamicObject insteadObj, String randomId, boolean withMaterial,
                              Set<Long> matIdSet) {
        lastIds.clear();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (!"true".equals(isLeaf)) {
            long replaceId = insteadObj == null ? 0L : insteadObj.getLong("id");
            String rootKey = isEmpty(randomId) ? "0" : randomId;
            List<Map<String, Object>> firsts = firstLevel(mat, feature, date, withMaterial ? matIdSet : null);
            for (Map<String, Object> first : preferReplace(firsts, replaceId, "materialId", "version", "auxproperty")) {
                Map<String, Object> row = resultRow(first, null, demand, 1, rootKey, lng(first, "entryversion"));
                row.put("_rootmat", lng(first, "entrymaterialId"));
                row.put("_rootft", lng(first, "featuretype"));
                row.put("_rootaux", lng(first, "entryauxproperty"));
                rows.add(row);
                Set<Long> path = new HashSet<Long>();
                path.add(lng(first, "entrymaterialId"));
                climb(all, date, row, rows, path, replaceId);
            }
        }
        if (!"B".equals(showtype) && !"C".equals(showtype)) {
            return toDataSet(rows, fullMeta());
        }
        List<Map<String, Object>> shown = leaves(rows, isshowlast || "C".equals(showtype));
        List<Map<String, Object>> merged = sum(shown, "materialId", "version", "auxproperty", "tmpver", "_rootmat",
                "_rootft", "_rootaux");
        int seq = 0;
        for (Map<String, Object> row : merged) {
            row.put("entrymaterialId", row.get("_rootmat"));
            row.put("entrymaterialname", row.get("_rootmat"));
            row.put("featuretype", row.get("_rootft"));
            row.put("featuretypename", row.get("_rootft"));
            row.put("entryauxproperty", row.get("_rootaux"));
            row.put("randomId", String.valueOf(++seq));
        }
        return toDataSet(merged, fullMeta());
    }

    private List<Map<String, Object>> firstLevel(QFilter[] mat, QFilter[] feature, Date date, Set<Long> matIdSet) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Set<String> seen = new HashSet<String>();
        if (mat != null) {
            for (Map<String, Object> row : load(mat, date)) {
                if (seen.add(lng(row, "entry_Id") + "/" + lng(row, "entrymaterialId"))) {
                    out.add(row);
                }
            }
        }
        if (feature != null) {
            for (Map<String, Object> row : load(feature, date)) {
                List<Map<String, Object>> shown = new ArrayList<Map<String, Object>>();
                if (matIdSet != null) {
                    for (Long m : schemeMaterials(lng(row, "featuretype"))) {
                        if (matIdSet.contains(m)) {
                            Map<String, Object> copy = new HashMap<String, Object>(row);
                            copy.put("entrymaterialId", m);
                            copy.put("entrymaterialname", m);
                            shown.add(copy);
                        }
                    }
                }
                if (shown.isEmpty()) {
                    shown.add(row);
                }
                for (Map<String, Object> r : shown) {
                    if (seen.add(lng(r, "entry_Id") + "/" + lng(r, "entrymaterialId"))) {
                        out.add(r);
                    }
                }
            }
        }
        return out;
    }

    private void climb(QFilter[] all, Date date, Map<String, Object> row, List<Map<String, Object>> out,
                       Set<Long> path, long replaceId) {
        long parentMat = lng(row, "materialId");
        List<Map<String, Object>> uses = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> use : loadOnce(all, date, "entry.entrymaterialid", parentMat)) {
            if (lng(use, "entryversion") == lng(row, "version") && lng(use, "entryauxproperty") == lng(row, "auxproperty")) {
                uses.add(use);
            }
        }
        uses = preferReplace(uses, replaceId, "materialId", "version", "auxproperty");
        if (uses.isEmpty()) {
            row.put("_leaf", Boolean.TRUE);
            lastIds.add(parentMat + "" + lng(row, "version"));
            return;
        }
        int level = (Integer) row.get("_level");
        if (path.contains(parentMat) || level >= MAX_LEVEL) {
            dead(str(row, "number"));
        }
        path.add(parentMat);
        for (Map<String, Object> use : uses) {
            Map<String, Object> up = resultRow(use, row, dec(row, "commonused"), level + 1, null, lng(row, "tmpver"));
            up.put("_rootmat", row.get("_rootmat"));
            up.put("_rootft", row.get("_rootft"));
            up.put("_rootaux", row.get("_rootaux"));
            out.add(up);
            climb(all, date, up, out, path, replaceId);
        }
        path.remove(parentMat);
    }
}
