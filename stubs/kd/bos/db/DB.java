// Stand-in for the host platform (kd.bos): raw SQL for the few statement shapes the code uses, run on
// the store through a small table map (an entry table's fid is the head id, fentryid the row id, other
// f-prefixed columns the field without the f): single-table selects and updates with "col = ?" /
// "col <> 'x'" conditions joined by and, and the group self-join on t_fmm_ecobomentry.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Expr;
import standin.MemDataSet;
import standin.Meta;
import standin.Store;

public class DB {
    /** Table, entity, entry (null: the head table). */
    private static final String[][] TABLES = {
        {"t_fmm_ecobomentry", "pdm_ecobom", "entry"},
        {"t_pdm_bomecopentry", "pdm_bom_eco", "pentry"},
        {"t_pdm_estimatelogtask", "pdm_estimatelogtask", null}};
    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*");
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*");
    private static final Pattern COND = Pattern.compile("(?is)\\s*(?:\\w+\\.)?(\\w+)\\s*(=|<>|!=)\\s*(\\?|'[^']*'|[-\\w.]+)\\s*");
    private static final Pattern IN = Pattern.compile("(?is)\\s*(?:\\w+\\.)?(\\w+)\\s+in\\s*\\(([^)]*)\\)\\s*");

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return select(sql, params == null ? new Object[0] : params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return select(sb.getSQL(), sb.getParams());
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        for (String one : splitStatements(sql)) {
            update(one, params);
        }
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] out = new int[params.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = update(sql, params.get(i));
        }
        return out;
    }

    private static List<String> splitStatements(String sql) {
        List<String> out = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                out.add(sql.substring(start, i));
                start = i + 1;
            }
        }
        out.add(sql.substring(start));
        out.removeIf(s -> s.trim().isEmpty());
        return out;
    }

    /** One addressable row: a head record, or an entry row with its head. */
    private static final class Target {
        final String[] table;
        final DynamicObject head;
        final DynamicObject row;

        Target(String[] table, DynamicObject head, DynamicObject row) {
            this.table = table;
            this.head = head;
            this.row = row;
        }

        Object column(String col) {
            String c = col.toLowerCase();
            if (table[2] != null && c.equals("fid")) {
                return head.getPkValue();
            }
            DynamicObject o = table[2] == null ? head : row;
            if (c.equals("fid") || c.equals("fentryid")) {
                return o.getPkValue();
            }
            return Meta.plain(o.standinRead(field(o.getDynamicObjectType(), c)));
        }
    }

    private static String field(DynamicObjectType t, String col) {
        String f = col.toLowerCase().startsWith("f") ? col.substring(1).toLowerCase() : col.toLowerCase();
        if (t.getProperty(f) == null && f.endsWith("s") && t.getProperty(f.substring(0, f.length() - 1)) != null) {
            f = f.substring(0, f.length() - 1);
        }
        return f;
    }

    private static String[] table(String name) {
        for (String[] t : TABLES) {
            if (t[0].equalsIgnoreCase(name)) {
                return t;
            }
        }
        throw new UnsupportedOperationException("stand-in SQL: unknown table " + name);
    }

    private static List<Target> targets(String[] t, List<DynamicObject> heads) {
        List<Target> out = new ArrayList<>();
        for (DynamicObject h : heads) {
            if (t[2] == null) {
                out.add(new Target(t, h, null));
                continue;
            }
            Object rows = h.standinRead(t[2]);
            if (rows instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) rows) {
                    out.add(new Target(t, h, r));
                }
            }
        }
        return out;
    }

    private static Object literal(String text, Object[] params, int[] next) {
        String s = text.trim();
        if (s.equals("?")) {
            return params[next[0]++];
        }
        // The text between the outer quotes is taken as it stands, and COND ends a quoted value at
        // its first quote, so SQL's doubled '' for a quote inside a literal is not read as one
        // quote.
        if (s.startsWith("'")) {
            return s.substring(1, s.length() - 1);
        }
        if (s.equalsIgnoreCase("null")) {
            return null;
        }
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s.matches("-?\\d*\\.\\d+") ? new java.math.BigDecimal(s) : s;
    }

    /** Conditions joined by and: each {column, op, value}. */
    private static List<Object[]> conditions(String where, Object[] params, int[] next) {
        List<Object[]> out = new ArrayList<>();
        if (where == null) {
            return out;
        }
        // Splitting on every and also cuts a quoted literal that holds the word and, which a
        // database would keep whole.
        for (String part : where.split("(?i)\\s+and\\s+")) {
            Matcher in = IN.matcher(part);
            if (in.matches()) {
                List<Object> vals = new ArrayList<>();
                for (String v : in.group(2).split(",")) {
                    vals.add(literal(v, params, next));
                }
                out.add(new Object[] {in.group(1), "in", vals});
                continue;
            }
            Matcher m = COND.matcher(part);
            if (!m.matches()) {
                throw new UnsupportedOperationException("stand-in SQL: condition " + part);
            }
            out.add(new Object[] {m.group(1), m.group(2), literal(m.group(3), params, next)});
        }
        return out;
    }

    private static boolean test(Target t, List<Object[]> conds) {
        for (Object[] c : conds) {
            Object v = t.column((String) c[0]);
            if ("in".equals(c[1])) {
                if (!inIds((List<?>) c[2], v)) {
                    return false;
                }
            } else if ("=".equals(c[1]) != same(v, c[2])) {
                return false;
            }
        }
        return true;
    }

    /** Equality as the database sees it: an unset text is blank, texts compare trimmed. */
    private static boolean same(Object a, Object b) {
        // Here null matches a blank text, and texts compare trimmed or as numbers, so '01' equals
        // '1'; in SQL a null compares as neither equal nor unequal to anything.
        if (a instanceof String || b instanceof String || a == null || b == null) {
            String x = a == null ? "" : Expr.text(a).trim();
            String y = b == null ? "" : Expr.text(b).trim();
            if (a instanceof Boolean || b instanceof Boolean) {
                return Meta.toBoolean(a) == Meta.toBoolean(b);
            }
            try {
                return new java.math.BigDecimal(x).compareTo(new java.math.BigDecimal(y)) == 0;
            } catch (NumberFormatException e) {
                return x.equals(y);
            }
        }
        return Expr.compare(a, b) == 0;
    }

    private static DataSet select(String sql, Object[] params) {
        String s = sql.trim();
        if (s.toLowerCase().contains(" join ")) {
            return groupJoin(s, params);
        }
        Matcher m = SELECT.matcher(s);
        if (!m.matches()) {
            throw new UnsupportedOperationException("stand-in SQL: " + sql);
        }
        String[] t = table(m.group(2));
        List<Object[]> conds = conditions(m.group(3), params, new int[1]);
        List<String> cols = new ArrayList<>();
        for (String c : m.group(1).split(",")) {
            cols.add(c.trim().replaceAll("^\\w+\\.", ""));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Target target : targets(t, Store.get().records(t[1]))) {
            if (test(target, conds)) {
                Object[] row = new Object[cols.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = target.column(cols.get(i));
                }
                rows.add(row);
            }
        }
        Field[] fields = new Field[cols.size()];
        for (int i = 0; i < fields.length; i++) {
            // The column type comes from the first non-null value found, and is text when no row
            // has one, including an empty result; a database would report each column's declared
            // type instead.
            DataType type = DataType.StringType;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    type = DataType.of(r[i]);
                    break;
                }
            }
            fields[i] = new Field(cols.get(i), type);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    /**
     * select b.fentryid from t_fmm_ecobomentry a inner join t_fmm_ecobomentry b on a.fid = b.fid and
     * a.fentrygroupnos = b.fentrygroupnos where a.fentryid in (...) and a.fentrygroupnos <> ' ' and
     * b.fentrymode in('A','E') and a.fentrymode in('A','E'): the A/E rows grouped with the given rows.
     */
    private static DataSet groupJoin(String sql, Object[] params) {
        // Only the two table names and the group column are checked: every parameter is taken as
        // an entry id, and the modes A and E and the test against a blank group are fixed here,
        // whereas a database would apply whatever conditions the statement itself holds.
        if (!sql.toLowerCase().matches("(?s).*from\\s+t_fmm_ecobomentry\\s+a\\s+inner\\s+join\\s+t_fmm_ecobomentry\\s+b.*fentrygroupnos.*")) {
            throw new UnsupportedOperationException("stand-in SQL: " + sql);
        }
        List<Object> ids = Arrays.asList(params);
        List<String> modes = Arrays.asList("A", "E");
        List<Object[]> rows = new ArrayList<>();
        String[] t = table("t_fmm_ecobomentry");
        for (DynamicObject head : Store.get().records(t[1])) {
            List<Target> all = targets(t, java.util.Collections.singletonList(head));
            for (Target a : all) {
                Object group = a.column("fentrygroupnos");
                if (!inIds(ids, a.row.getPkValue()) || same(group, " ") || !modes.contains(a.column("fentrymode"))) {
                    continue;
                }
                for (Target b : all) {
                    if (same(group, b.column("fentrygroupnos")) && modes.contains(b.column("fentrymode"))) {
                        rows.add(new Object[] {b.row.getPkValue()});
                    }
                }
            }
        }
        return new MemDataSet(new RowMeta(new Field[] {new Field("fentryid", DataType.LongType)}), rows);
    }

    /** Whether a value is the same (as {@link #same}) as one of the list's. */
    private static boolean inIds(List<?> ids, Object pk) {
        for (Object id : ids) {
            if (same(id, pk)) {
                return true;
            }
        }
        return false;
    }

    private static int update(String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql.trim());
        if (!m.matches()) {
            throw new UnsupportedOperationException("stand-in SQL: " + sql);
        }
        String[] t = table(m.group(1));
        int[] next = new int[1];
        List<Object[]> sets = new ArrayList<>();
        for (String part : Expr.splitTopLevel(m.group(2))) {
            int eq = part.indexOf('=');
            sets.add(new Object[] {part.substring(0, eq).trim().replaceAll("^\\w+\\.", ""), literal(part.substring(eq + 1), params, next)});
        }
        List<Object[]> conds = conditions(m.group(3), params, next);
        int count = 0;
        for (DynamicObject stored : Store.get().records(t[1])) {
            DynamicObject head = Store.copy(stored, null);
            boolean changed = false;
            for (Target target : targets(t, java.util.Collections.singletonList(head))) {
                if (!test(target, conds)) {
                    continue;
                }
                DynamicObject o = t[2] == null ? target.head : target.row;
                for (Object[] s : sets) {
                    o.set(field(o.getDynamicObjectType(), (String) s[0]), s[1]);
                }
                changed = true;
                count++;
            }
            if (changed) {
                Store.get().put(head);
            }
        }
        return count;
    }
}
