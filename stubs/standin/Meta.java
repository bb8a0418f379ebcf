// Stand-in for the host platform (kd.bos): the entity registry read from the form metadata
// (src/main/resources/forms/<formId>.json on the classpath), and the value conversions by property kind.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Caches parsed form metadata per form id, storing a marker for absent files so each missing form
 * is looked up once, and builds each entity type once under a lock, falling back to the form whose
 * "entity" key names it, found by scanning file-based "forms" directories a single time. Specs
 * such as "basedata:ref" become typed properties, with item types for multi-reference and locale
 * kinds and recursive entry types marked entry or subentry. Conversions turn blank text into null
 * and non-numeric reference text into a lookup by number in the Store; missingRequired reports the
 * first empty mustInput field, counting entry rows from 1.
 */
public final class Meta {
    private static final Object NONE = new Object();
    private static final Map<String, Object> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static volatile Map<String, String> entityForms;

    private Meta() {
    }

    /** The form metadata forms/<formId>.json from the classpath, or null. */
    public static JSONObject form(String formId) {
        if (formId == null) {
            return null;
        }
        Object f = FORMS.get(formId);
        if (f == null) {
            f = NONE;
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
                if (in != null) {
                    try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        f = json(r);
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("cannot read form " + formId, e);
            }
            FORMS.put(formId, f);
        }
        return f == NONE ? null : (JSONObject) f;
    }

    /** A JSON object read whole, its keys kept in file order (form metadata, data files). */
    static JSONObject json(Reader r) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        for (int n; (n = r.read(buf)) > 0;) {
            sb.append(buf, 0, n);
        }
        return JSON.parseObject(sb.toString(), Feature.OrderedField);
    }

    /** The type of an entity (case-insensitive); unknown entities get a lenient type that grows as names are set. */
    public static MainEntityType type(String entity) {
        String key = entity == null ? "" : entity.toLowerCase();
        MainEntityType t = TYPES.get(key);
        if (t == null) {
            synchronized (TYPES) {
                t = TYPES.get(key);
                if (t == null) {
                    t = build(entity == null ? "" : entity);
                    TYPES.put(key, t);
                }
            }
        }
        return t;
    }

    private static MainEntityType build(String entity) {
        JSONObject f = form(entity.toLowerCase());
        if (f == null || !(f.containsKey("fields") || f.containsKey("entries"))) {
            String formId = entityForms().get(entity.toLowerCase());
            f = formId == null ? null : form(formId);
        }
        MainEntityType t = new MainEntityType(entity.toLowerCase());
        // the primary key is a long unless the fields declare another type (a form's key is its number: "id": "text")
        JSONObject fs = f == null ? null : f.getJSONObject("fields");
        t.addProperty(fs != null && fs.containsKey("id") ? property("id", fs.getString("id")) : new DynamicProperty("id", "long", null));
        if (f != null) {
            fill(t, f, false);
        }
        return t;
    }

    private static void fill(DynamicObjectType t, JSONObject spec, boolean inEntry) {
        JSONObject fields = spec.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                t.addProperty(property(name, fields.getString(name)));
            }
        }
        JSONObject entries = spec.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                DynamicObjectType item = new DynamicObjectType(name);
                item.addProperty(new DynamicProperty("id", "long", null));
                item.addProperty(new DynamicProperty("seq", "integer", null));
                JSONObject sub = entries.getJSONObject(name);
                if (sub != null) {
                    fill(item, sub, true);
                }
                t.addProperty(new EntryProp(name, inEntry ? "subentry" : "entry", item));
            }
        }
    }

    /** A property from a metadata spec such as "decimal" or "basedata:bd_material". */
    public static DynamicProperty property(String name, String spec) {
        String kind = spec == null ? "" : spec.trim();
        String ref = null;
        int colon = kind.indexOf(':');
        if (colon >= 0) {
            ref = kind.substring(colon + 1).trim();
            kind = kind.substring(0, colon).trim();
        }
        if ("basedata".equals(kind)) {
            return new BasedataProp(name, ref);
        }
        DynamicProperty p = new DynamicProperty(name, kind, ref);
        if ("mulbasedata".equals(kind)) {
            DynamicObjectType item = new DynamicObjectType(name);
            item.addProperty(new DynamicProperty("id", "long", null));
            item.addProperty(new BasedataProp("fbasedataid", ref));
            p.setItemType(item);
        } else if ("locale".equals(kind)) {
            DynamicObjectType item = new DynamicObjectType(name);
            item.addProperty(new DynamicProperty("pkid", "text", null));
            item.addProperty(new DynamicProperty("localeid", "text", null));
            p.setItemType(item);
        }
        return p;
    }

    private static Map<String, String> entityForms() {
        Map<String, String> m = entityForms;
        if (m != null) {
            return m;
        }
        m = new HashMap<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("forms");
            while (dirs.hasMoreElements()) {
                URL u = dirs.nextElement();
                if (!"file".equals(u.getProtocol())) {
                    continue;
                }
                File[] files = new File(u.toURI()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    String fn = file.getName();
                    if (!fn.endsWith(".json")) {
                        continue;
                    }
                    JSONObject f = form(fn.substring(0, fn.length() - 5));
                    if (f != null && f.getString("entity") != null && f.containsKey("fields")) {
                        m.putIfAbsent(f.getString("entity").toLowerCase(), fn.substring(0, fn.length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list forms", e);
        }
        entityForms = m;
        return m;
    }

    /** The property made for an undeclared name from the first value set. */
    public static DynamicProperty propertyFor(String name, Object value) {
        if (value instanceof DynamicObject) {
            return new BasedataProp(name, ((DynamicObject) value).getDynamicObjectType().getName());
        }
        if (value instanceof LocaleDynamicObjectCollection) {
            DynamicProperty p = new DynamicProperty(name, "locale", null);
            p.setItemType(((DynamicObjectCollection) value).getDynamicObjectType());
            return p;
        }
        if (value instanceof MulBasedataDynamicObjectCollection) {
            DynamicProperty p = new DynamicProperty(name, "mulbasedata", null);
            p.setItemType(((DynamicObjectCollection) value).getDynamicObjectType());
            return p;
        }
        if (value instanceof DynamicObjectCollection) {
            return new EntryProp(name, "entry", ((DynamicObjectCollection) value).getDynamicObjectType());
        }
        return new DynamicProperty(name, "", null);
    }

    public static Object defaultValue(String kind) {
        switch (kind) {
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "integer": return 0;
            case "long": return 0L;
            default: return null;
        }
    }

    /** Converts a value to what a property of that kind holds. */
    public static Object convert(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.getKind()) {
            case "decimal": return toDecimal(v);
            case "integer": return v instanceof CharSequence && v.toString().trim().isEmpty() ? null : (int) toLong(v);
            case "long": return v instanceof CharSequence && v.toString().trim().isEmpty() ? null : toLong(v);
            case "boolean": return toBoolean(v);
            case "date": return toDate(v);
            case "basedata": return v instanceof DynamicObject ? v : refById(p.getRefEntity(), v);
            case "text": case "combo": case "largetext":
                return v instanceof CharSequence || v instanceof Character ? v.toString() : v;
            case "multilang":
                if (v instanceof OrmLocaleValue) {
                    return v;
                }
                OrmLocaleValue o = new OrmLocaleValue();
                if (v instanceof LocaleString) {
                    o.putAll((LocaleString) v);
                } else {
                    o.setItem(LocaleString.CURRENT, v.toString());
                }
                return o;
            default: return v;
        }
    }

    /** A reference stub of the entity with that id; a non-numeric text is taken as a number and looked up. */
    public static DynamicObject refById(String entity, Object id) {
        if (id == null || id instanceof DynamicObject) {
            return (DynamicObject) id;
        }
        String ent = entity == null ? "" : entity;
        if (id instanceof CharSequence) {
            String s = id.toString().trim();
            if (s.isEmpty()) {
                return null;
            }
            if (!s.matches("-?\\d+")) {
                for (DynamicObject r : Store.get().records(ent)) {
                    if (s.equals(r.getString("number"))) {
                        return DynamicObject.standinRef(type(ent), r.getPkValue());
                    }
                }
                return null;
            }
        }
        long l = toLong(id);
        return l == 0 ? null : DynamicObject.standinRef(type(ent), l);
    }

    /** A field value as queries and SQL see it: a reference as its id, a multi-language text as its current text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
    }

    /** Whether a primary key value is unset: null, blank or 0 (a text key such as a form number is set). */
    public static boolean noPk(Object pk) {
        if (pk instanceof CharSequence && !pk.toString().trim().matches("-?\\d*")) {
            return false;
        }
        return toLong(pk) == 0L;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    return d;
                }
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    static boolean isDateText(String s) {
        return s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");
    }

    /** The first required field (form metadata "mustInput": "field" or "entry.field") left empty, as a message; else null. */
    public static String missingRequired(String formId, DynamicObject o) {
        JSONObject form = form(formId);
        if (form == null || form.getJSONArray("mustInput") == null) return null;
        for (String f : form.getJSONArray("mustInput").toJavaList(String.class)) {
            int dot = f.indexOf('.');
            if (dot < 0) {
                if (isEmpty(o.get(f))) return "“" + f + "”不能为空。";
                continue;
            }
            int row = 0;
            for (DynamicObject e : o.getDynamicObjectCollection(f.substring(0, dot))) {
                row++;
                if (isEmpty(e.get(f.substring(dot + 1)))) return "第" + row + "行：“" + f + "”不能为空。";
            }
        }
        return null;
    }

    private static boolean isEmpty(Object v) {
        return v == null || v instanceof String && ((String) v).trim().isEmpty();
    }
}
