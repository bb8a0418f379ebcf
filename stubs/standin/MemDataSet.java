// Stand-in for the host platform (kd.bos): the in-memory DataSet. Rows are Object[] in RowMeta order and are
// never changed once built, so sets share them freely. next() consumes; transforms read the remaining rows
// into a new set and leave this cursor where it is.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Any DataSet as a MemDataSet (another kind is read through a copy). */
    public static MemDataSet of(DataSet ds) {
        if (ds instanceof MemDataSet) return (MemDataSet) ds;
        String[] names = ds.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        for (Row r : ds.copy()) {
            Object[] v = new Object[names.length];
            for (int i = 0; i < v.length; i++) v[i] = r.get(names[i]);
            rows.add(v);
        }
        return new MemDataSet(copyMeta(ds.getRowMeta()), rows);
    }

    public static Row row(RowMeta meta, Object[] values) {
        return new MemRow(meta, values);
    }

    public static RowMeta copyMeta(RowMeta meta) {
        Field[] src = meta.getFields();
        Field[] f = new Field[src.length];
        for (int i = 0; i < f.length; i++) f[i] = new Field(src[i].getName(), src[i].getDataType());
        return new RowMeta(f);
    }

    /** The rows not read yet (do not modify). */
    public List<Object[]> rows() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] v : rows()) {
            if (Expr.isTrue(e.eval(lookup(meta, v)))) out.add(v);
        }
        return new MemDataSet(copyMeta(meta), out);
    }

    @Override
    public DataSet select(String... fields) {
        List<Expr> items = new ArrayList<>();
        for (String f : fields) items.addAll(Expr.parseList(f));
        return project(items);
    }

    @Override
    public DataSet addField(String expr, String name) {
        List<Expr> items = new ArrayList<>();
        for (String f : meta.getFieldNames()) items.add(Expr.parseItem(f));
        items.add(Expr.parse(expr).withAlias(name.trim()));
        return project(items);
    }

    @Override
    public DataSet addNullField(String... names) {
        Field[] f = Arrays.copyOf(meta.getFields(), meta.getFields().length + names.length);
        for (int i = 0; i < names.length; i++) f[f.length - names.length + i] = new Field(names[i].trim(), DataType.ObjectType);
        List<Object[]> out = new ArrayList<>();
        for (Object[] v : rows()) out.add(Arrays.copyOf(v, f.length));
        return new MemDataSet(copyMeta(new RowMeta(f)), out);
    }

    /** Keys "a", "a desc", "a asc, b desc" (several in one element too); stable, nulls first. */
    @Override
    public DataSet orderBy(String[] fields) {
        final List<Expr> keys = new ArrayList<>();
        final List<Boolean> desc = new ArrayList<>();
        for (String f : fields) {
            if (f == null) continue;
            for (String part : Expr.splitTopLevel(f)) {
                String p = part.trim();
                String lower = p.toLowerCase();
                boolean d = lower.endsWith(" desc");
                if (d || lower.endsWith(" asc")) p = p.substring(0, p.length() - (d ? 5 : 4)).trim();
                if (p.isEmpty()) continue;
                keys.add(Expr.parse(p));
                desc.add(d);
            }
        }
        final Map<Object[], Object[]> keyValues = new HashMap<>();
        for (Object[] v : rows()) {
            Object[] k = new Object[keys.size()];
            for (int i = 0; i < k.length; i++) k[i] = keys.get(i).eval(lookup(meta, v));
            keyValues.put(v, k);
        }
        List<Object[]> out = new ArrayList<>(rows());
        Collections.sort(out, (a, b) -> {
            Object[] ka = keyValues.get(a);
            Object[] kb = keyValues.get(b);
            for (int i = 0; i < ka.length; i++) {
                int c = Expr.compare(ka[i], kb[i]);
                if (c != 0) return desc.get(i) ? -c : c;
            }
            return 0;
        });
        return new MemDataSet(copyMeta(meta), out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[]{other});
    }

    /** Appends the others' rows, column by position when the widths match, else by name. */
    @Override
    public DataSet union(DataSet[] others) {
        List<Object[]> out = new ArrayList<>(rows());
        int n = meta.getFields().length;
        for (DataSet o : others) {
            MemDataSet m = of(o);
            int[] map = new int[n];
            boolean positional = m.meta.getFields().length == n;
            for (int i = 0; i < n; i++) map[i] = positional ? i : m.meta.getFieldIndex(meta.getFields()[i].getName());
            for (Object[] v : m.rows()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) r[i] = map[i] < 0 ? null : v[map[i]];
                out.add(r);
            }
        }
        return new MemDataSet(copyMeta(meta), out);
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(copyMeta(meta), new ArrayList<>(rows()));
    }

    /** Non-null values of the field among the remaining rows. */
    @Override
    public int count(String field, boolean distinct) {
        int i = index(meta, field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] v : rows()) {
            if (v[i] != null && (!distinct || seen.add(key(v[i])))) n++;
        }
        return n;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void print(boolean all) {
        StringBuilder sb = new StringBuilder(meta.toString()).append('\n');
        int shown = 0;
        for (Object[] v : rows()) {
            if (!all && shown++ >= 20) break;
            sb.append(Arrays.toString(v)).append('\n');
        }
        System.err.print(sb);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(copyMeta(meta), new ArrayList<>(rows()), (hint == null ? new CacheHint() : hint).getTimeout());
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        return new MemRow(meta, rows.get(pos++));
    }

    @Override
    public String toString() {
        return "MemDataSet" + Arrays.toString(meta.getFieldNames()) + " rows=" + rows().size();
    }

    private DataSet project(List<Expr> items) {
        List<Function<String, Object>[]> rs = new ArrayList<>();
        for (Object[] v : rows()) rs.add(sides(lookup(meta, v)));
        return project(items, new int[items.size()], rs, new RowMeta[][]{{meta}});
    }

    @SafeVarargs
    private static Function<String, Object>[] sides(Function<String, Object>... lookups) {
        return lookups;
    }

    /** Evaluates items over rows; item i reads side[i] of each row; a bare name keeps its source type. */
    private static MemDataSet project(List<Expr> items, int[] side, List<Function<String, Object>[]> rows, RowMeta[][] metas) {
        int n = items.size();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Function<String, Object>[] r : rows) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) v[i] = items.get(i).eval(r[side[i]]);
            out.add(v);
        }
        Field[] f = new Field[n];
        for (int i = 0; i < n; i++) {
            Expr e = items.get(i);
            DataType t = null;
            for (RowMeta m : metas[side[i]]) {
                if (t == null && e.name() != null && m.getField(e.name()) != null) t = m.getField(e.name()).getDataType();
            }
            f[i] = new Field(e.alias(), t != null ? t : infer(out, i, DataType.ObjectType));
        }
        return new MemDataSet(new RowMeta(f), out);
    }

    public static DataSet groupSum(DataSet src, String[] keys, List<String> sums) {
        MemDataSet s = of(src);
        int k = keys.length;
        int[] idx = new int[k + sums.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = index(s.meta, i < k ? keys[i].trim() : sums.get(i - k));
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] v : s.rows()) {
            List<Object> key = new ArrayList<>(k);
            for (int i = 0; i < k; i++) key.add(key(v[idx[i]]));
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = new Object[idx.length];
                for (int i = 0; i < k; i++) acc[i] = v[idx[i]];
                groups.put(key, acc);
            }
            for (int i = k; i < idx.length; i++) {
                Object x = v[idx[i]];
                if (x != null) acc[i] = acc[i] == null ? x : plus(acc[i], x);
            }
        }
        List<Object[]> out = new ArrayList<>(groups.values());
        Field[] f = new Field[idx.length];
        for (int i = 0; i < idx.length; i++) {
            Field sf = s.meta.getFields()[idx[i]];
            f[i] = new Field(sf.getName(), i < k ? sf.getDataType() : infer(out, i, sf.getDataType()));
        }
        return new MemDataSet(new RowMeta(f), out);
    }

    private static Object plus(Object a, Object b) {
        if ((a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long)) {
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        return Expr.decimal(a).add(Expr.decimal(b));
    }

    public static DataSet join(DataSet left, DataSet right, JoinType type, List<String[]> on,
                               String[] leftSel, String[] rightSel, String[] mixedSel) {
        final MemDataSet l = of(left);
        final MemDataSet r = of(right);
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int i = 0; i < li.length; i++) {
            li[i] = index(l.meta, on.get(i)[0]);
            ri[i] = index(r.meta, on.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
        for (Object[] v : r.rows()) {
            List<Object> key = joinKey(v, ri);
            if (key != null) byKey.computeIfAbsent(key, x -> new ArrayList<>()).add(v);
        }
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] v : l.rows()) {
            List<Object> key = joinKey(v, li);
            List<Object[]> matches = key == null ? null : byKey.get(key);
            if (matches != null) {
                for (Object[] w : matches) pairs.add(new Object[][]{v, w});
            } else if (type != JoinType.INNER) {
                pairs.add(new Object[][]{v, null});
            }
        }
        List<Expr> items = new ArrayList<>();
        List<Integer> sideList = new ArrayList<>();
        if (mixedSel != null) {
            for (String s : mixedSel) {
                for (Expr e : Expr.parseList(s)) {
                    items.add(e);
                    sideList.add(2);
                }
            }
        } else if (leftSel != null || rightSel != null) {
            String[][] sel = {leftSel == null ? new String[0] : leftSel, rightSel == null ? new String[0] : rightSel};
            for (int sd = 0; sd < 2; sd++) {
                for (String s : sel[sd]) {
                    for (Expr e : Expr.parseList(s)) {
                        items.add(e);
                        sideList.add(sd);
                    }
                }
            }
        } else {
            for (String s : l.meta.getFieldNames()) {
                items.add(Expr.parseItem(s));
                sideList.add(0);
            }
            for (String s : r.meta.getFieldNames()) {
                if (l.meta.getFieldIndex(s) < 0) {
                    items.add(Expr.parseItem(s));
                    sideList.add(1);
                }
            }
        }
        int[] side = new int[items.size()];
        for (int i = 0; i < side.length; i++) side[i] = sideList.get(i);
        List<Function<String, Object>[]> rows = new ArrayList<>();
        for (final Object[][] p : pairs) {
            final Function<String, Object> lf = lookup(l.meta, p[0]);
            final Function<String, Object> rf = lookup(r.meta, p[1]);
            rows.add(sides(lf, rf, name -> l.meta.getFieldIndex(name) >= 0 ? lf.apply(name)
                : r.meta.getFieldIndex(name) >= 0 ? rf.apply(name) : lf.apply(name)));
        }
        return project(items, side, rows, new RowMeta[][]{{l.meta}, {r.meta}, {l.meta, r.meta}});
    }

    private static List<Object> joinKey(Object[] v, int[] idx) {
        List<Object> key = new ArrayList<>(idx.length);
        for (int i : idx) {
            if (v[i] == null) return null;
            key.add(key(v[i]));
        }
        return key;
    }

    /** A value normalised for grouping and joining: numbers of any kind compare equal by value. */
    private static Object key(Object v) {
        if (v instanceof Number) {
            try {
                return Expr.decimal(v).stripTrailingZeros();
            } catch (NumberFormatException e) {
                return v;
            }
        }
        if (v instanceof Character) return v.toString();
        if (v instanceof Date) return ((Date) v).getTime();
        return v;
    }

    /** The common type of a column's non-null values (numbers widen to Long, then BigDecimal). */
    private static DataType infer(List<Object[]> rows, int i, DataType dflt) {
        DataType t = null;
        for (Object[] v : rows) {
            if (v[i] == null) continue;
            DataType d = DataType.of(v[i]);
            if (t == null || t == d) {
                t = d;
            } else if (numeric(t) && numeric(d)) {
                t = t == DataType.BigDecimalType || d == DataType.BigDecimalType ? DataType.BigDecimalType : DataType.LongType;
            } else {
                return DataType.ObjectType;
            }
        }
        return t == null ? dflt : t;
    }

    private static boolean numeric(DataType t) {
        return t == DataType.IntegerType || t == DataType.LongType || t == DataType.BigDecimalType;
    }

    private static int index(RowMeta meta, String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) throw unknown(meta, name);
        return i;
    }

    private static IllegalArgumentException unknown(RowMeta meta, String name) {
        return new IllegalArgumentException("DataSet has no field '" + name + "', fields: " + Arrays.toString(meta.getFieldNames()));
    }

    /** Name lookup over one row; a null row (a left-join gap) reads null for every known field. */
    private static Function<String, Object> lookup(final RowMeta meta, final Object[] v) {
        return name -> {
            int i = index(meta, name);
            return v == null ? null : v[i];
        };
    }

    private static final class MemRow implements Row {
        private final RowMeta meta;
        private final Object[] v;

        MemRow(RowMeta meta, Object[] v) {
            this.meta = meta;
            this.v = v;
        }

        @Override
        public Object get(String field) {
            return v[index(meta, field)];
        }

        @Override
        public Long getLong(String field) {
            Object x = get(field);
            if (x == null || x instanceof Long) return (Long) x;
            if (x instanceof Date) return ((Date) x).getTime();
            if (x instanceof String && ((String) x).trim().isEmpty()) return null;
            return Expr.decimal(x).longValue();
        }

        @Override
        public String getString(String field) {
            return Expr.text(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Expr.date(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object x = get(field);
            if (x instanceof String && ((String) x).trim().isEmpty()) return null;
            return Expr.decimal(x);
        }

        @Override
        public Boolean getBoolean(String field) {
            Object x = get(field);
            return x == null ? null : Expr.isTrue(x);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            String[] names = meta.getFieldNames();
            for (int i = 0; i < names.length; i++) sb.append(i == 0 ? "" : ", ").append(names[i]).append('=').append(v[i]);
            return sb.append('}').toString();
        }
    }
}
