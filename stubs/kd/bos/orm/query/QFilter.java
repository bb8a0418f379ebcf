// Stand-in for the host platform (kd.bos): a filter "property cp value" with and/or nests; evaluated on
// records by walking the property path (any entry row may match); toString() gives standin.Expr text.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import standin.Expr;
import standin.Meta;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim();
        this.value = value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("and", f));
        }
        return this;
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("or", f));
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The nests added by and/or, in order. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        return new ArrayList<>(nests);
    }

    public void clearNests() {
        nests.clear();
    }

    public void addFirstNest(QFilter f, String op) {
        nests.add(0, new QFilterNest(op, f));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stand-in: every property path the filter and its nests read. */
    public Set<String> standinProperties() {
        Set<String> out = new LinkedHashSet<>();
        out.add(property);
        for (QFilterNest n : nests) {
            out.addAll(n.filter.standinProperties());
        }
        return out;
    }

    /** Stand-in: evaluates the filter; values gives all values found along a path (any one may match). */
    public boolean standinTest(Function<String, List<Object>> values) {
        boolean r = testSelf(values.apply(property));
        for (QFilterNest n : nests) {
            if ("or".equalsIgnoreCase(n.op)) {
                r = r || n.filter.standinTest(values);
            } else {
                r = r && n.filter.standinTest(values);
            }
        }
        return r;
    }

    private boolean testSelf(List<Object> found) {
        String op = cp.toLowerCase().replaceAll("\\s+", " ");
        if (found.isEmpty()) {
            found = new ArrayList<>();
            found.add(null);
        }
        for (Object raw : found) {
            Object v = plain(raw);
            if (match(op, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(String op, Object v) {
        switch (op) {
            case "is null": return v == null;
            case "is not null": return v != null;
            case "in": return v != null && inList(v);
            case "not in": return v != null && !inList(v);
            case "like": return v != null && value != null && like(v.toString(), value.toString());
            case "not like": return v != null && value != null && !like(v.toString(), value.toString());
            default:
        }
        Object x = plain(value);
        if (x == null) {
            return "=".equals(op) ? v == null : ("!=".equals(op) || "<>".equals(op)) && v != null;
        }
        if (v == null) {
            return false;
        }
        int c = Expr.compare(v, x);
        switch (op) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new UnsupportedOperationException("QFilter compare type " + cp);
        }
    }

    private boolean inList(Object v) {
        for (Object x : items()) {
            x = plain(x);
            if (x != null && Expr.compare(v, x) == 0) {
                return true;
            }
        }
        return false;
    }

    private List<Object> items() {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else if (value != null) {
            out.add(value);
        }
        return out;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    private static Object plain(Object v) {
        return v instanceof Character ? v.toString() : Meta.plain(v);
    }

    @Override
    public String toString() {
        String s = self();
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.op + " (" + n.filter + ")";
        }
        return s;
    }

    private String self() {
        String op = cp.toLowerCase().replaceAll("\\s+", " ");
        if (op.equals("is null") || op.equals("is not null")) {
            return property + " " + op;
        }
        if (op.equals("in") || op.equals("not in")) {
            List<Object> xs = items();
            if (xs.isEmpty()) {
                return op.equals("in") ? "1 = 0" : "1 = 1";
            }
            StringBuilder sb = new StringBuilder(property).append(' ').append(op).append(" (");
            for (int i = 0; i < xs.size(); i++) {
                sb.append(i > 0 ? "," : "").append(literal(xs.get(i)));
            }
            return sb.append(')').toString();
        }
        if (value == null && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
            return property + (op.equals("=") ? " is null" : " is not null");
        }
        return property + " " + cp + " " + literal(value);
    }

    private static String literal(Object v) {
        v = plain(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof Date) {
            v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** One and/or nest of a filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op == null ? "and" : op.toLowerCase();
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
