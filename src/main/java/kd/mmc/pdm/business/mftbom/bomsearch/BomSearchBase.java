package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.BOMExplosion;
import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;
import kd.mmc.pdm.common.errorcode.PDMErrorCode;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * What the forward and the where-used search share: reading pdm_mftbom entries into rows named
 * like the report columns, the validity check on the search date, usage per quantity type, the
 * materials of a feature type, and the numbering of result rows.
 *
 * A result row is a map by column name. Keys starting with "_" are working values that no
 * DataSet column carries.
 */
abstract class BomSearchBase {

    static final String BOM = "pdm_mftbom";
    static final MathContext MC = new MathContext(12);
    /** Nesting deeper than this is taken as a loop. */
    static final int MAX_LEVEL = 50;

    protected final String isLeaf;
    protected final BigDecimal demand;
    protected final boolean treeKeys;
    protected final Set<String> lastIds = new HashSet<String>();
    private int keySeq;
    private final Map<Long, List<DynamicObject>> qtyRows = new HashMap<Long, List<DynamicObject>>();
    private final Map<Long, Set<Long>> schemeMats = new HashMap<Long, Set<Long>>();
    private final Map<String, List<Map<String, Object>>> loaded = new HashMap<String, List<Map<String, Object>>>();

    /**
     * @param isLeaf   "true" when the caller expands a node it knows to be a leaf; the search then
     *                 gives no rows
     * @param demand   the quantity searched for; null, zero or negative count as 1
     * @param treeKeys true for the where-used tree: first-level rows get a bare key as randomId,
     *                 otherwise "parentKey-key" with the caller's randomId (or "0") as parent key
     */
    BomSearchBase(String isLeaf, BigDecimal demand, boolean treeKeys) {
        this.isLeaf = isLeaf;
        this.demand = demand == null || demand.signum() <= 0 ? BigDecimal.ONE : demand;
        this.treeKeys = treeKeys;
    }

    /** Columns as {name, type (S, L, B decimal, D date), ORM select expression}. */
    abstract String[][] columns();

    /** Columns every result carries after those of {@link #columns()}. */
    abstract String[][] extraColumns();

    public Set<String> getLastIds() {
        return lastIds;
    }

    /**
     * The ORM select list of {@link #columns()}. {@code level} is the text of the level column;
     * usage is the demand times numerator over denominator.
     */
    public String getSelectItems(String level) {
        String qty = demand.toPlainString();
        String pqty = (demand.scale() < 1 ? demand.setScale(1) : demand).toPlainString();
        StringBuilder sb = new StringBuilder();
        for (String[] col : columns()) {
            String expr = col[2].replace("#D", qty).replace("#P", pqty).replace("#L", level == null ? "1" : level);
            sb.append(sb.length() == 0 ? "" : ",").append(expr).append(' ').append(col[0]);
        }
        return sb.toString();
    }

    RowMeta meta(String[][]... groups) {
        List<Field> fields = new ArrayList<Field>();
        for (String[][] group : groups) {
            for (String[] col : group) {
                fields.add(new Field(col[0], type(col[1])));
            }
        }
        return new RowMeta(fields.toArray(new Field[fields.size()]));
    }

    RowMeta fullMeta() {
        return meta(columns(), extraColumns());
    }

    static DataType type(String code) {
        if ("L".equals(code)) {
            return DataType.LongType;
        }
        if ("B".equals(code)) {
            return DataType.BigDecimalType;
        }
        if ("D".equals(code)) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    DataSet toDataSet(List<Map<String, Object>> rows, RowMeta meta) {
        return MMCUtils.parseToDataSet(this, rows, meta);
    }

    /**
     * The entries of the BOMs matching {@code filters}, one row per entry, BOM by BOM and by entry
     * sequence. Entries not valid on {@code date} (own or ECN dates) are left out; with no date
     * all are kept.
     */
    List<Map<String, Object>> load(QFilter[] filters, Date date) {
        StringBuilder select = new StringBuilder("id bomkey,entry.seq seqno,createorg bomorg");
        List<String[]> direct = new ArrayList<String[]>();
        for (String[] col : columns()) {
            if (!col[2].contains("(") && !col[2].contains("'") && !col[2].contains("#")) {
                direct.add(col);
                select.append(',').append(col[2]).append(' ').append(col[0]);
            }
        }
        DynamicObjectCollection found = QueryServiceHelper.query(BOM, select.toString(), filters == null ? new QFilter[0] : filters);
        Map<Long, List<Map<String, Object>>> byBom = new LinkedHashMap<Long, List<Map<String, Object>>>();
        for (DynamicObject obj : found) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (String[] col : direct) {
                row.put(col[0], read(obj, col[0], col[1]));
            }
            long seq = obj.getLong("seqno");
            row.put("_seq", seq);
            row.put("_org", obj.getLong("bomorg"));
            row.put("entrySeq", String.valueOf(seq));
            row.put("bomlevel", String.valueOf(seq));
            row.put("entryId", "-" + lng(row, "entry_Id"));
            row.put("longnumber", String.valueOf(lng(row, "entry_Id")));
            long bomId = obj.getLong("bomkey");
            List<Map<String, Object>> list = byBom.get(bomId);
            if (list == null) {
                list = new ArrayList<Map<String, Object>>();
                byBom.put(bomId, list);
            }
            list.add(row);
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map.Entry<Long, List<Map<String, Object>>> e : byBom.entrySet()) {
            List<Map<String, Object>> list = e.getValue();
            Collections.sort(list, (a, b) -> Long.compare(lng(a, "_seq"), lng(b, "_seq")));
            Set<Long> valid = valid(e.getKey(), list, date);
            for (Map<String, Object> row : list) {
                if (valid.contains(lng(row, "entry_Id"))) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * {@link #load} of the entries with {@code field} = {@code value} among those {@code all}
     * selects; loaded once per field and value.
     */
    List<Map<String, Object>> loadOnce(QFilter[] all, Date date, String field, long value) {
        String key = field + "=" + value;
        List<Map<String, Object>> rows = loaded.get(key);
        if (rows == null) {
            rows = load(with(all, new QFilter(field, "=", value)), date);
            loaded.put(key, rows);
        }
        return rows;
    }

    /** The entry rows {@code firsts} as level-1 result rows, tmpver from column {@code verCol}. */
    DataSet levelOne(List<Map<String, Object>> firsts, String verCol) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> first : firsts) {
            rows.add(resultRow(first, null, demand, 1, "0", lng(first, verCol)));
        }
        return toDataSet(rows, fullMeta());
    }

    private Set<Long> valid(long bomId, List<Map<String, Object>> list, Date date) {
        BOMBean bom = new BOMBean(bomId);
        Map<String, Object> head = list.get(0);
        bom.setNumber(str(head, "number"));
        bom.setMaterialid(String.valueOf(lng(head, "materialInfo")));
        bom.setBomvison(lng(head, bomVersionColumn()));
        for (Map<String, Object> row : list) {
            BOMEntryBean entry = new BOMEntryBean(bom, lng(row, "entry_Id"));
            entry.setMaterialid(lng(row, "entrymaterialInfo"));
            entry.setMaterialaux(lng(row, "entryauxproperty"));
            entry.setBomvison(lng(row, "entryversion"));
            entry.setValiddate((Date) row.get("entryvaliddate"));
            entry.setInvaliddate((Date) row.get("entryinvaliddate"));
            entry.setEcnid(lng(row, "entryecn"));
            entry.setEcn_vison(str(row, "ecnNumber"));
            entry.setEcn_validdate((Date) row.get("entryecnvaliddate"));
            entry.setEcn_invaliddate((Date) row.get("entryecninvaliddate"));
            entry.setSeq(lng(row, "_seq"));
        }
        return new BOMExplosion(bom).filter(date);
    }

    /** The name of the BOM version column in {@link #columns()}. */
    abstract String bomVersionColumn();

    private static Object read(DynamicObject obj, String name, String type) {
        if ("L".equals(type)) {
            return obj.getLong(name);
        }
        if ("B".equals(type)) {
            return obj.getBigDecimal(name);
        }
        if ("D".equals(type)) {
            return obj.getDate(name);
        }
        return obj.getString(name);
    }

    /**
     * A result row from entry row {@code src}: usage from the parent's usage, level texts, the
     * path of entry ids and the randomId "parentKey-key" the trees link by.
     */
    Map<String, Object> resultRow(Map<String, Object> src, Map<String, Object> parent, BigDecimal parentQty,
                                  int level, String rootKey, long tmpver) {
        Map<String, Object> row = new HashMap<String, Object>(src);
        row.put("pcommonused", parentQty);
        row.put("commonused", usage(row, parentQty));
        StringBuilder levelText = new StringBuilder();
        for (int i = 1; i < level; i++) {
            levelText.append("--");
        }
        row.put("level", levelText.append(level).toString());
        String key = String.valueOf(++keySeq);
        row.put("_key", key);
        row.put("_level", level);
        if (parent == null) {
            row.put("randomId", treeKeys ? key : rootKey + "-" + key);
        } else {
            row.put("randomId", parent.get("_key") + "-" + key);
            row.put("bomlevel", parent.get("bomlevel") + "-" + src.get("entrySeq"));
            row.put("longnumber", parent.get("longnumber") + String.valueOf(src.get("entryId")));
        }
        row.put("tmpver", tmpver);
        row.put("isFixed", "0");
        return row;
    }

    /**
     * Usage of an entry: fixed (B) is numerator/denominator; step (C) takes the ratio of the batch
     * row whose [start, end) holds the parent's usage, fixed when that row says so; otherwise the
     * parent's usage times numerator/denominator. The ratio used is written back to the row.
     */
    BigDecimal usage(Map<String, Object> row, BigDecimal parentQty) {
        BigDecimal num = dec(row, "entryqtynumerator");
        BigDecimal den = dec(row, "entryqtydenominator");
        String qtyType = str(row, "entryqtytype");
        if ("B".equals(qtyType)) {
            return num.divide(den, MC);
        }
        if ("C".equals(qtyType)) {
            for (DynamicObject batch : qtyRows(lng(row, "entry_Id"))) {
                BigDecimal start = batch.getBigDecimal("startqty");
                BigDecimal end = batch.getBigDecimal("endqty");
                if ((start == null || start.compareTo(parentQty) <= 0) && (end == null || end.compareTo(parentQty) > 0)) {
                    BigDecimal bn = nz(batch.getBigDecimal("qn"), BigDecimal.ZERO);
                    BigDecimal bd = nz(batch.getBigDecimal("qd"), BigDecimal.ONE);
                    bd = bd.signum() == 0 ? BigDecimal.ONE : bd;
                    row.put("entryqtynumerator", bn);
                    row.put("entryqtydenominator", bd);
                    return batch.getBoolean("stepfix") ? bn.divide(bd, MC) : parentQty.multiply(bn).divide(bd, MC);
                }
            }
        }
        return parentQty.multiply(num).divide(den, MC);
    }

    private List<DynamicObject> qtyRows(long entryId) {
        List<DynamicObject> rows = qtyRows.get(entryId);
        if (rows == null) {
            rows = new ArrayList<DynamicObject>();
            String select = "entry.qtyentry.qtyentrybatchstartqty startqty,entry.qtyentry.qtyentrybatchendqty endqty,"
                    + "entry.qtyentry.qtyentryisstepfix stepfix,entry.qtyentry.qtyentryqtynumerator qn,"
                    + "entry.qtyentry.qtyentryqtydenominator qd";
            rows.addAll(QueryServiceHelper.query(BOM, select, new QFilter[] {new QFilter("entry.id", "=", entryId)}));
            qtyRows.put(entryId, rows);
        }
        return rows;
    }

    /** The materials of a feature type, from the product configuration schemes. */
    Set<Long> schemeMaterials(long featureType) {
        Set<Long> mats = schemeMats.get(featureType);
        if (mats == null) {
            mats = new LinkedHashSet<Long>();
            for (DynamicObject obj : QueryServiceHelper.query("pdm_proconfigscheme", "materielnum",
                    new QFilter[] {new QFilter("featureinfo.featuretype", "=", featureType)})) {
                if (obj.getLong("materielnum") != 0L) {
                    mats.add(obj.getLong("materielnum"));
                }
            }
            schemeMats.put(featureType, mats);
        }
        return mats;
    }

    /**
     * Among BOMs of the same {@code groupCols} values, those with replacement number
     * {@code replaceId} if any, else those without one.
     */
    static List<Map<String, Object>> preferReplace(List<Map<String, Object>> rows, long replaceId, String... groupCols) {
        Map<String, Boolean> exact = new HashMap<String, Boolean>();
        for (Map<String, Object> row : rows) {
            if (lng(row, "replaceno") == replaceId) {
                exact.put(group(row, groupCols), Boolean.TRUE);
            }
        }
        List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            long no = lng(row, "replaceno");
            if (exact.containsKey(group(row, groupCols)) ? no == replaceId : no == 0L) {
                kept.add(row);
            }
        }
        return kept;
    }

    /** The rows, or with {@code leavesOnly} those that expand no further. */
    static List<Map<String, Object>> leaves(List<Map<String, Object>> rows, boolean leavesOnly) {
        List<Map<String, Object>> shown = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            if (!leavesOnly || row.containsKey("_leaf")) {
                shown.add(row);
            }
        }
        return shown;
    }

    static String group(Map<String, Object> row, String... cols) {
        StringBuilder sb = new StringBuilder();
        for (String col : cols) {
            sb.append(row.get(col)).append('|');
        }
        return sb.toString();
    }

    /** Sums commonused over rows with equal {@code keys}; the first row of each group stands for it. */
    static List<Map<String, Object>> sum(List<Map<String, Object>> rows, String... keys) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            String key = group(row, keys);
            Map<String, Object> merged = groups.get(key);
            if (merged == null) {
                groups.put(key, new HashMap<String, Object>(row));
            } else {
                merged.put("commonused", dec(merged, "commonused").add(dec(row, "commonused")));
            }
        }
        return new ArrayList<Map<String, Object>>(groups.values());
    }

    static void dead(String where) {
        throw new KDBizException(PDMErrorCode.BOM_SEARCH_DEAD, new Object[] {where});
    }

    static QFilter[] with(QFilter[] filters, QFilter... more) {
        List<QFilter> list = new ArrayList<QFilter>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    list.add(f);
                }
            }
        }
        Collections.addAll(list, more);
        return list.toArray(new QFilter[list.size()]);
    }

    static long lng(Map<String, Object> row, String key) {
        Object v = row.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    static String str(Map<String, Object> row, String key) {
        Object v = row.get(key);
        return v == null ? null : v.toString();
    }

    /** A decimal value; a missing numerator reads 0, a missing or zero denominator 1. */
    static BigDecimal dec(Map<String, Object> row, String key) {
        Object v = row.get(key);
        BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : v instanceof Number ? new BigDecimal(v.toString()) : null;
        if (key.endsWith("denominator")) {
            return d == null || d.signum() == 0 ? BigDecimal.ONE : d;
        }
        return nz(d, BigDecimal.ZERO);
    }

    static BigDecimal nz(BigDecimal v, BigDecimal dflt) {
        return v == null ? dflt : v;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
