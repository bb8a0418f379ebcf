// Stand-in for the host platform (kd.bos): the ORM query engine over the Store. A query gives flat rows,
// one per deepest entry row touched by the select or the filters (head values repeated); dotted paths
// go through references, entries and sub-entries; a bare reference gives its id, a bare entry its row id.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * Parses the select into columns, dropping repeated aliases, and gathers every path used by
 * columns, filters and unselected order keys. The entry prefixes of those paths, shallowest first,
 * expand each record into bindings: one per combination of entry rows, with an empty entry still
 * giving one binding bound to null. Each binding that passes every filter yields a row and a sort
 * key. Rows are then sorted stably by those keys, their columns typed from metadata or else from
 * the first non-null value, and cut to top. heads and test filter whole records instead, so an
 * entry filter sees all row values.
 */
public final class Query {
    /** Column names, their types and the rows of a query. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<DataType> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private Query() {
    }

    /** Runs a query; orderBy ("a desc, b") and top (<= 0: all) are optional. */
    public static Result run(String entity, String select, QFilter[] filterArray, String orderBy, int top) {
        DynamicObjectType type = Meta.type(entity);
        List<QFilter> filters = nonNull(filterArray);
        List<Expr> cols = new ArrayList<>();
        Set<String> seen = new java.util.HashSet<>();
        for (Expr e : Expr.parseList(select == null ? "id" : select)) {
            if (seen.add(e.alias().toLowerCase())) {
                cols.add(e);
            }
        }
        List<String[]> order = orderKeys(orderBy);
        Set<String> paths = new LinkedHashSet<>();
        for (Expr e : cols) {
            paths.addAll(e.names());
        }
        for (QFilter f : filters) {
            paths.addAll(f.standinProperties());
        }
        Map<String, Integer> colIndex = new HashMap<>();
        for (int i = 0; i < cols.size(); i++) {
            colIndex.put(cols.get(i).alias().toLowerCase(), i);
        }
        for (String[] k : order) {
            if (!colIndex.containsKey(k[0].toLowerCase())) {
                paths.add(k[0]);
            }
        }
        List<String> prefixes = new ArrayList<>();
        for (String p : paths) {
            for (String e : entryChain(type, p)) {
                if (!prefixes.contains(e)) {
                    prefixes.add(e);
                }
            }
        }
        Collections.sort(prefixes, (a, b) -> a.split("\\.").length - b.split("\\.").length);

        List<Object[]> rows = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        for (DynamicObject head : Store.get().records(entity)) {
            for (final Map<String, DynamicObject> b : bindings(head, prefixes)) {
                boolean ok = true;
                for (QFilter f : filters) {
                    if (!f.standinTest(p -> resolve(b, p))) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    continue;
                }
                Object[] row = new Object[cols.size()];
                for (int i = 0; i < cols.size(); i++) {
                    row[i] = cols.get(i).eval(p -> first(resolve(b, p)));
                }
                Object[] key = new Object[order.size()];
                for (int i = 0; i < order.size(); i++) {
                    Integer ci = colIndex.get(order.get(i)[0].toLowerCase());
                    key[i] = ci != null ? row[ci] : first(resolve(b, order.get(i)[0]));
                }
                rows.add(row);
                keys.add(key);
            }
        }
        if (!order.isEmpty()) {
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                idx.add(i);
            }
            Collections.sort(idx, (x, y) -> {
                for (int i = 0; i < order.size(); i++) {
                    int c = Expr.compare(keys.get(x)[i], keys.get(y)[i]);
                    if (c != 0) {
                        return "desc".equalsIgnoreCase(order.get(i)[1]) ? -c : c;
                    }
                }
                return 0;
            });
            List<Object[]> sorted = new ArrayList<>();
            for (int i : idx) {
                sorted.add(rows.get(i));
            }
            rows = sorted;
        }
        Result r = new Result();
        for (int i = 0; i < cols.size(); i++) {
            r.names.add(cols.get(i).alias());
            r.types.add(columnType(type, cols.get(i), rows, i));
        }
        for (Object[] row : rows) {
            if (top > 0 && r.rows.size() >= top) {
                break;
            }
            for (int i = 0; i < row.length; i++) { // the database keeps an empty text or combo field as '', not null
                if (row[i] == null && cols.get(i).name() != null && pathType(type, cols.get(i).name()) == DataType.StringType) row[i] = "";
            }
            r.rows.add(row);
        }
        return r;
    }

    public static DataSet dataSet(Result r) {
        Field[] fields = new Field[r.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.names.get(i), r.types.get(i));
        }
        return new MemDataSet(new RowMeta(fields), r.rows);
    }

    /** The rows as objects of one type whose properties are the columns. */
    public static DynamicObjectCollection collection(Result r) {
        DynamicObjectType t = new DynamicObjectType("queryresult");
        for (int i = 0; i < r.names.size(); i++) {
            t.addProperty(new DynamicProperty(r.names.get(i), kindOf(r.types.get(i)), null));
        }
        DynamicObjectCollection c = new DynamicObjectCollection(t, null);
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < row.length; i++) {
                o.standinValues().put(r.names.get(i).toLowerCase(), row[i]);
            }
            c.add(o);
        }
        return c;
    }

    /** The stored records (not copies) of the entity that pass the filters; an entry filter passes when any row does. */
    public static List<DynamicObject> heads(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject rec : Store.get().records(entity)) {
            if (test(rec, filters)) {
                out.add(rec);
            }
        }
        final List<String[]> order = orderKeys(orderBy);
        if (!order.isEmpty()) {
            Collections.sort(out, (x, y) -> {
                for (String[] k : order) {
                    int c = Expr.compare(first(values(x, k[0])), first(values(y, k[0])));
                    if (c != 0) {
                        return "desc".equalsIgnoreCase(k[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return out;
    }

    public static boolean test(final DynamicObject rec, QFilter[] filters) {
        for (QFilter f : nonNull(filters)) {
            if (!f.standinTest(p -> values(rec, p))) {
                return false;
            }
        }
        return true;
    }

    /**
     * All values found along a dotted path from an object: entries fan out to their rows, references are
     * followed; at the end a reference gives its id (0 when empty), an entry its row ids, a multi-language
     * value its text.
     */
    public static List<Object> values(Object from, String path) {
        if (path.toLowerCase().endsWith(".id")) {
            return values(from, path.substring(0, path.length() - 3)); // a reference's id: 0 when empty, as a bare reference
        }
        List<Object> cur = new ArrayList<>();
        cur.add(from);
        String[] segs = path.split("\\.");
        for (int s = 0; s < segs.length; s++) {
            boolean last = s == segs.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                DynamicProperty p = d.getDynamicObjectType().getProperty(segs[s]);
                Object v = d.standinRead(segs[s]);
                if (v instanceof DynamicObjectCollection) {
                    boolean mul = p != null && "mulbasedata".equals(p.getKind());
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        next.add(last ? (mul ? plain(row.get("fbasedataid"), true) : row.getPkValue()) : row);
                    }
                } else if (last) {
                    next.add(plain(v, p != null && "basedata".equals(p.getKind())));
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        return cur;
    }

    private static Object plain(Object v, boolean ref) {
        return v == null && ref ? Long.valueOf(0L) : Meta.plain(v);
    }

    /** The entry prefixes a path runs through: "entry.qtyentry.qty" gives entry, entry.qtyentry. */
    static List<String> entryChain(DynamicObjectType type, String path) {
        List<String> out = new ArrayList<>();
        String prefix = "";
        for (String seg : path.split("\\.")) {
            DynamicProperty p = type == null ? null : type.getProperty(seg);
            if (p == null || !("entry".equals(p.getKind()) || "subentry".equals(p.getKind()))) {
                break;
            }
            prefix = prefix.isEmpty() ? p.getName() : prefix + "." + p.getName();
            out.add(prefix);
            type = p.getItemType();
        }
        return out;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject head, List<String> prefixes) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        Map<String, DynamicObject> first = new LinkedHashMap<>();
        first.put("", head);
        out.add(first);
        for (String p : prefixes) {
            int dot = p.lastIndexOf('.');
            String parent = dot < 0 ? "" : p.substring(0, dot);
            String name = p.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : out) {
                DynamicObject owner = b.get(parent);
                Object rows = owner == null ? null : owner.standinRead(name);
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    b.put(p, null);
                    next.add(b);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> nb = new LinkedHashMap<>(b);
                    nb.put(p, row);
                    next.add(nb);
                }
            }
            out = next;
        }
        return out;
    }

    private static List<Object> resolve(Map<String, DynamicObject> b, String path) {
        String best = "";
        for (String p : b.keySet()) {
            if (p.length() > best.length() && (path.equalsIgnoreCase(p) || path.toLowerCase().startsWith(p.toLowerCase() + "."))) {
                best = p;
            }
        }
        DynamicObject o = b.get(best);
        List<Object> out = new ArrayList<>();
        if (o == null) {
            out.add(null);
            return out;
        }
        if (!best.isEmpty() && path.length() == best.length()) {
            out.add(o.getPkValue());
            return out;
        }
        return values(o, best.isEmpty() ? path : path.substring(best.length() + 1));
    }

    private static Object first(List<Object> vs) {
        return vs.isEmpty() ? null : vs.get(0);
    }

    private static List<String[]> orderKeys(String orderBy) {
        List<String[]> out = new ArrayList<>();
        if (orderBy == null) {
            return out;
        }
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                out.add(new String[] {w[0], w.length > 1 ? w[1] : "asc"});
            }
        }
        return out;
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        List<QFilter> out = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    private static DataType columnType(DynamicObjectType type, Expr col, List<Object[]> rows, int i) {
        if (col.name() != null) {
            DataType t = pathType(type, col.name());
            if (t != null) {
                return t;
            }
        }
        for (Object[] row : rows) {
            if (row[i] != null) {
                return DataType.of(row[i]);
            }
        }
        if (col.name() == null) {
            try {
                final DynamicObjectType t = type;
                Object v = col.eval(p -> sample(pathType(t, p)));
                if (v != null) {
                    return DataType.of(v);
                }
            } catch (RuntimeException e) {
                return DataType.BigDecimalType;
            }
        }
        return DataType.ObjectType;
    }

    private static Object sample(DataType t) {
        if (t == DataType.LongType) {
            return 1L;
        }
        if (t == DataType.IntegerType) {
            return 1;
        }
        if (t == DataType.BigDecimalType) {
            return BigDecimal.ONE;
        }
        if (t == DataType.BooleanType) {
            return Boolean.TRUE;
        }
        if (t == DataType.DateType) {
            return new Date();
        }
        return t == DataType.StringType ? "" : null;
    }

    /** The type of the value at the end of a path, from the metadata; null when unknown. */
    static DataType pathType(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        for (int s = 0; s < segs.length; s++) {
            DynamicProperty p = type == null ? null : type.getProperty(segs[s]);
            if (p == null) {
                return "id".equalsIgnoreCase(segs[s]) && s == segs.length - 1 ? DataType.LongType : null;
            }
            String k = p.getKind();
            if (s == segs.length - 1) {
                switch (k) {
                    case "text": case "combo": case "largetext": case "multilang": return DataType.StringType;
                    case "integer": return DataType.IntegerType;
                    case "long": case "basedata": case "entry": case "subentry": case "mulbasedata": return DataType.LongType;
                    case "decimal": return DataType.BigDecimalType;
                    case "boolean": return DataType.BooleanType;
                    case "date": return DataType.DateType;
                    default: return null;
                }
            }
            type = "basedata".equals(k) ? Meta.type(p.getRefEntity()) : p.getItemType();
        }
        return null;
    }

    private static String kindOf(DataType t) {
        if (t == DataType.StringType) {
            return "text";
        }
        if (t == DataType.LongType) {
            return "long";
        }
        if (t == DataType.IntegerType) {
            return "integer";
        }
        if (t == DataType.BigDecimalType) {
            return "decimal";
        }
        if (t == DataType.BooleanType) {
            return "boolean";
        }
        return t == DataType.DateType || t == DataType.TimestampType ? "date" : "";
    }
}
