// Stand-in for the host platform (kd.bos): the one expression parser/evaluator for DataSets, selects and filters.
// Grammar: literals ('s', 12, 1.5, null, true, false), names (dotted), + - * /, = != <> < <= > >=,
// [not] in (..), is [not] null, and/or/not, case [x] when .. then .. [else ..] end,
// cast(x as long|int|integer|string|varchar|decimal|bigdecimal|boolean), concat(a, ..), brackets.
// Comparisons with a null operand are null (false in a filter), except `= null` / `!= null`.
package standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

public final class Expr {
    private final String op;     // lit name neg + - * / = != < <= > >= and or not isnull notnull in notin case cast concat
    private final Object value;  // literal value, name, or cast type
    private final Expr[] args;
    private String text;
    private String alias;

    private Expr(String op, Object value, Expr... args) {
        this.op = op;
        this.value = value;
        this.args = args;
    }

    /** A whole expression. */
    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        p.expectEnd();
        e.text = text.trim();
        return e;
    }

    /** A select item: an expression with an optional alias (`x as y` or `x y`). */
    public static Expr parseItem(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        String alias = null;
        if (p.accept("as") || p.peek().kind == Tok.ID) {
            alias = p.ident();
        }
        p.expectEnd();
        e.text = text.trim();
        e.alias = alias;
        return e;
    }

    /** Comma-separated select items; empty items are skipped. */
    public static List<Expr> parseList(String text) {
        List<Expr> out = new ArrayList<>();
        for (String item : splitTopLevel(text)) {
            if (!item.trim().isEmpty()) {
                out.add(parseItem(item));
            }
        }
        return out;
    }

    /** Splits at commas outside quotes and brackets. */
    public static List<String> splitTopLevel(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && c == ',') {
                out.add(text.substring(start, i));
                start = i + 1;
            }
        }
        out.add(text.substring(start));
        return out;
    }

    /** Sets the output name (addField). */
    Expr withAlias(String alias) {
        this.alias = alias;
        return this;
    }

    /** The column name if this is a bare name, else null. */
    public String name() {
        return "name".equals(op) ? (String) value : null;
    }

    /** The output name: the alias, else the bare name, else the source text. */
    public String alias() {
        return alias != null ? alias : name() != null ? name() : text;
    }

    /** Every name the expression reads, in order of appearance. */
    public Set<String> names() {
        Set<String> out = new LinkedHashSet<>();
        collect(out);
        return out;
    }

    private void collect(Set<String> out) {
        if ("name".equals(op)) out.add((String) value);
        for (Expr a : args) a.collect(out);
    }

    @Override
    public String toString() {
        return text != null ? text : op + "(" + value + ")";
    }

    public Object eval(Function<String, Object> names) {
        switch (op) {
            case "lit": return value;
            case "name": return names.apply((String) value);
            case "neg": {
                Object v = args[0].eval(names);
                if (v == null) return null;
                if (v instanceof Integer) return -(Integer) v;
                if (v instanceof Long) return -(Long) v;
                return decimal(v).negate();
            }
            case "+": case "-": case "*": case "/":
                return arith(op, args[0].eval(names), args[1].eval(names));
            case "=": case "!=": case "<": case "<=": case ">": case ">=": {
                Object a = args[0].eval(names);
                Object b = args[1].eval(names);
                if (a == null || b == null) return null;
                int c = compare(a, b);
                switch (op) {
                    case "=": return c == 0;
                    case "!=": return c != 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    default: return c >= 0;
                }
            }
            case "and": case "or": { // three-valued: and stops at false, or at true
                Boolean stop = "or".equals(op);
                Boolean a = bool(args[0].eval(names));
                if (stop.equals(a)) return stop;
                Boolean b = bool(args[1].eval(names));
                if (stop.equals(b)) return stop;
                return a == null || b == null ? null : !stop;
            }
            case "not": {
                Boolean a = bool(args[0].eval(names));
                return a == null ? null : !a;
            }
            case "isnull": return args[0].eval(names) == null;
            case "notnull": return args[0].eval(names) != null;
            case "in": case "notin": {
                Object v = args[0].eval(names);
                if (v == null) return null;
                boolean found = false;
                for (int i = 1; i < args.length && !found; i++) {
                    Object x = args[i].eval(names);
                    found = x != null && compare(v, x) == 0;
                }
                return found == "in".equals(op);
            }
            case "case": {
                // args: [operand or null-literal marker], when, then, when, then, ..., [else]
                boolean simple = value != null;
                Object operand = simple ? args[0].eval(names) : null;
                int i = simple ? 1 : 0;
                for (; i + 1 < args.length; i += 2) {
                    Object w = args[i].eval(names);
                    boolean hit = simple ? operand != null && w != null && compare(operand, w) == 0 : isTrue(w);
                    if (hit) return args[i + 1].eval(names);
                }
                return i < args.length ? args[i].eval(names) : null;
            }
            case "cast": return cast(args[0].eval(names), (String) value);
            case "concat": {
                StringBuilder sb = new StringBuilder();
                for (Expr a : args) {
                    Object v = a.eval(names);
                    if (v != null) sb.append(text(v));
                }
                return sb.toString();
            }
            default: throw new IllegalStateException(op);
        }
    }

    /** Truth of a filter result: Boolean true, a non-zero number, "1" or "true". */
    public static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(bool(v));
    }

    private static Boolean bool(Object v) {
        if (v == null || v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return decimal(v).signum() != 0;
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /**
     * Orders two values: nulls first, numbers numerically across kinds, booleans against 1/0 or
     * "1"/"true", dates against dates or date strings, else as text.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Character) a = a.toString();
        if (b instanceof Character) b = b.toString();
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(isTrue(a), isTrue(b));
        }
        if (a instanceof Number && b instanceof Number) return decimal(a).compareTo(decimal(b));
        if (a instanceof Number || b instanceof Number) {
            try {
                return decimal(a).compareTo(decimal(b));
            } catch (NumberFormatException e) {
                return text(a).compareTo(text(b));
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            if (da != null && db != null) return da.compareTo(db);
        }
        if (a instanceof String || b instanceof String) return text(a).compareTo(text(b));
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> ca = (Comparable<Object>) a;
            return ca.compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    /** Text of a value: decimals in plain notation; null stays null. */
    public static String text(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return v.toString();
    }

    /** A value as BigDecimal (numbers, numeric text, booleans as 1/0); null stays null. */
    public static BigDecimal decimal(Object v) {
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        return new BigDecimal(v.toString().trim());
    }

    /** A value as Date: dates, epoch millis, or "yyyy-MM-dd[ HH:mm:ss]" text; else null. */
    public static Date date(Object v) {
        if (v == null || v instanceof Date) return (Date) v;
        if (v instanceof Long) return new Date((Long) v);
        String s = v.toString().trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern).parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    private static boolean integral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    private static Object arith(String op, Object a, Object b) {
        if (a == null || b == null) return null;
        if ("+".equals(op) && (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character)) {
            return text(a) + text(b);
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        BigDecimal r;
        switch (op) {
            case "+": r = x.add(y); break;
            case "-": r = x.subtract(y); break;
            case "*": r = x.multiply(y); break;
            default:
                // A zero divisor gives null here, where BigDecimal.divide would throw an
                // ArithmeticException.
                if (y.signum() == 0) return null;
                r = x.divide(y, MathContext.DECIMAL128).stripTrailingZeros();
                return r.scale() < 0 ? r.setScale(0) : r;
        }
        return integral(a) && integral(b) ? (Object) r.longValue() : r;
    }

    private static Object cast(Object v, String type) {
        if (v == null) return null;
        switch (type) {
            case "long": case "bigint": return decimal(v).longValue();
            case "int": case "integer": return decimal(v).intValue();
            case "string": case "varchar": case "nvarchar": case "char": return text(v);
            case "decimal": case "bigdecimal": case "numeric": return decimal(v);
            case "boolean": return isTrue(v);
            default: throw new IllegalArgumentException("cast to unknown type " + type);
        }
    }

    private static final class Tok {
        static final int STR = 0, NUM = 1, ID = 2, SYM = 3, END = 4;
        final int kind;
        final String s;
        final Object v;

        Tok(int kind, String s, Object v) {
            this.kind = kind;
            this.s = s;
            this.v = v;
        }
    }

    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList(
        "and", "or", "not", "in", "is", "null", "case", "when", "then", "else", "end", "as", "true", "false"));

    private static final class Parser {
        final String src;
        final List<Tok> toks = new ArrayList<>();
        int pos;

        Parser(String src) {
            this.src = src;
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                int s = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    for (i++; ; i++) {
                        if (i == n) throw error("unterminated string");
                        if (src.charAt(i) == '\'' && (i + 1 >= n || src.charAt(i + 1) != '\'')) break;
                        if (src.charAt(i) == '\'') i++;
                        sb.append(src.charAt(i));
                    }
                    i++;
                    toks.add(new Tok(Tok.STR, sb.toString(), sb.toString()));
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                    while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) i++;
                    String num = src.substring(s, i);
                    BigDecimal d = new BigDecimal(num);
                    Object v = num.contains(".") ? d : d.unscaledValue().bitLength() < 32 ? (Object) d.intValue() : d.unscaledValue().bitLength() < 64 ? (Object) d.longValue() : d;
                    toks.add(new Tok(Tok.NUM, num, v));
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_.$".indexOf(src.charAt(i)) >= 0)) i++;
                    toks.add(new Tok(Tok.ID, src.substring(s, i), null));
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    String sym = Arrays.asList("<=", ">=", "!=", "<>", "==").contains(two) ? two : String.valueOf(c);
                    if ("()+-*/,=<>".indexOf(c) < 0 && sym.length() == 1) throw error("unexpected character '" + c + "'");
                    i += sym.length();
                    toks.add(new Tok(Tok.SYM, sym.equals("<>") ? "!=" : sym.equals("==") ? "=" : sym, null));
                }
            }
            toks.add(new Tok(Tok.END, "", null));
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("expression error: " + what + " in: " + src);
        }

        Tok peek() {
            return toks.get(pos);
        }

        /** Is the next token this symbol or (any case) this word? */
        boolean at(String w) {
            Tok t = peek();
            return (t.kind == Tok.SYM && t.s.equals(w)) || (t.kind == Tok.ID && t.s.equalsIgnoreCase(w));
        }

        boolean accept(String w) {
            boolean at = at(w);
            if (at) pos++;
            return at;
        }

        void expect(String w) {
            if (!accept(w)) throw error("expected " + w + " at '" + peek().s + "'");
        }

        String ident() {
            Tok t = peek();
            if (t.kind != Tok.ID || KEYWORDS.contains(t.s.toLowerCase(Locale.ROOT))) throw error("expected a name at '" + t.s + "'");
            pos++;
            return t.s;
        }

        void expectEnd() {
            if (peek().kind != Tok.END) throw error("unexpected '" + peek().s + "'");
        }

        /** Items up to the closing bracket, the opening one already read; `first` leads the list. */
        Expr[] list(Expr first) {
            List<Expr> out = new ArrayList<>();
            if (first != null) out.add(first);
            if (!at(")")) {
                do {
                    out.add(or());
                } while (accept(","));
            }
            expect(")");
            return out.toArray(new Expr[0]);
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) e = new Expr("or", null, e, and());
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and")) e = new Expr("and", null, e, not());
            return e;
        }

        Expr not() {
            return accept("not") ? new Expr("not", null, not()) : cmp();
        }

        Expr cmp() {
            Expr e = add();
            Tok t = peek();
            if (t.kind == Tok.SYM && " = != < <= > >= ".contains(" " + t.s + " ")) {
                pos++;
                Expr r = add();
                if ((isNullLit(r) || isNullLit(e)) && ("=".equals(t.s) || "!=".equals(t.s))) {
                    return new Expr("=".equals(t.s) ? "isnull" : "notnull", null, isNullLit(r) ? e : r);
                }
                return new Expr(t.s, null, e, r);
            }
            if (accept("is")) {
                boolean negated = accept("not");
                expect("null");
                return new Expr(negated ? "notnull" : "isnull", null, e);
            }
            boolean negated = at("not") && toks.get(pos + 1).s.equalsIgnoreCase("in") && accept("not");
            if (accept("in")) {
                expect("(");
                return new Expr(negated ? "notin" : "in", null, list(e));
            }
            if (negated) throw error("expected in");
            return e;
        }

        boolean isNullLit(Expr e) {
            return "lit".equals(e.op) && e.value == null;
        }

        Expr add() {
            Expr e = mul();
            while (at("+") || at("-")) e = new Expr(toks.get(pos++).s, null, e, mul());
            return e;
        }

        Expr mul() {
            Expr e = unary();
            while (at("*") || at("/")) e = new Expr(toks.get(pos++).s, null, e, unary());
            return e;
        }

        Expr unary() {
            if (accept("-")) {
                Expr e = unary();
                Expr neg = new Expr("neg", null, e);
                return "lit".equals(e.op) && e.value instanceof Number ? new Expr("lit", neg.eval(null)) : neg;
            }
            accept("+");
            return primary();
        }

        Expr primary() {
            Tok t = peek();
            if (t.kind == Tok.STR || t.kind == Tok.NUM) {
                pos++;
                return new Expr("lit", t.v);
            }
            if (accept("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (accept("null")) return new Expr("lit", null);
            if (accept("true")) return new Expr("lit", Boolean.TRUE);
            if (accept("false")) return new Expr("lit", Boolean.FALSE);
            if (accept("case")) return caseExpr();
            if (t.kind == Tok.ID && toks.get(pos + 1).s.equals("(")) {
                String w = t.s.toLowerCase(Locale.ROOT);
                pos += 2;
                if (w.equals("concat")) return new Expr("concat", null, list(null));
                if (!w.equals("cast")) throw error("unknown function " + t.s);
                Expr x = or();
                expect("as");
                String type = ident().toLowerCase(Locale.ROOT);
                if (accept("(")) { // varchar(50), decimal(23,10)
                    while (!accept(")")) pos++;
                }
                expect(")");
                return new Expr("cast", type, x);
            }
            return new Expr("name", ident());
        }

        /** case [operand] when .. then .. [when .. then ..] [else ..] end; `case` already read. */
        Expr caseExpr() {
            List<Expr> list = new ArrayList<>();
            boolean simple = !at("when");
            if (simple) list.add(or());
            while (accept("when")) {
                list.add(or());
                expect("then");
                list.add(or());
            }
            if (accept("else")) list.add(or());
            expect("end");
            return new Expr("case", simple ? "simple" : null, list.toArray(new Expr[0]));
        }
    }
}
