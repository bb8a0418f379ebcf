// Stand-in for the maker's base-data module (kd.bd): text form of a whole DynamicObject for page caches, or a local cache ("lccache").
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * {@code serializeToBase64(obj, cacheType)} gives Base64 of a JSON text holding the object's type
 * name and every field, entries and sub-entries included; references are kept as entity and id
 * and come back as references by id. With cache type "lccache" the text is kept in a local map
 * under the object's id and the id is returned instead.
 */
public final class ECNLocalCacheUtils {
    private static final String LOCAL = "lccache";
    private static final Map<String, String> LOCAL_CACHE = new ConcurrentHashMap<String, String>();

    private ECNLocalCacheUtils() {
    }

    public static String serializeToBase64(DynamicObject obj, String cacheType) {
        if (obj == null) {
            return null;
        }
        String text = Base64.getEncoder().encodeToString(
            JSON.toJSONString(toJson(obj)).getBytes(StandardCharsets.UTF_8));
        if (!LOCAL.equalsIgnoreCase(cacheType)) {
            return text;
        }
        Object pk = obj.getPkValue();
        String key = pk == null || "0".equals(String.valueOf(pk))
            ? kd.bos.dataentity.utils.Uuid16.create().toString() : String.valueOf(pk);
        LOCAL_CACHE.put(key, text);
        return key;
    }

    public static DynamicObject deSerializeFromBase64(String text, String cacheType) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (LOCAL.equalsIgnoreCase(cacheType)) {
            text = LOCAL_CACHE.get(text);
            if (text == null) {
                return null;
            }
        }
        JSONObject json = JSON.parseObject(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
        DynamicObject obj = new DynamicObject(standin.Meta.type(json.getString("type")));
        fill(obj, json.getJSONObject("fields"));
        return obj;
    }

    /** Drops the local copies kept under these ids. */
    public static void clearLocalCtrlCache(Set<String> keys) {
        if (keys != null) {
            for (String k : keys) {
                LOCAL_CACHE.remove(k);
            }
        }
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject fields = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.standinValues().entrySet()) {
            if (e.getValue() != null) {
                fields.put(e.getKey(), value(e.getValue()));
            }
        }
        JSONObject json = new JSONObject(true);
        json.put("type", obj.getDataEntityType().getName());
        json.put("fields", fields);
        return json;
    }

    /** Scalars become type-tagged text; references, entries and maps become objects. */
    private static Object value(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toJson(row).getJSONObject("fields"));
            }
            JSONObject o = new JSONObject();
            o.put("rows", rows);
            return o;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            JSONObject o = new JSONObject();
            o.put("ref", d.getDataEntityType().getName());
            o.put("id", value(d.getPkValue()));
            return o;
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            JSONObject m = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
            o.put("map", m);
            o.put("class", v.getClass().getName());
            return o;
        }
        if (v instanceof Date) {
            return "D" + ((Date) v).getTime();
        }
        if (v instanceof Long) {
            return "L" + v;
        }
        if (v instanceof Integer) {
            return "I" + v;
        }
        if (v instanceof BigDecimal) {
            return "N" + ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Boolean) {
            return "B" + v;
        }
        if (v instanceof Double || v instanceof Float) {
            return "F" + v;
        }
        return "S" + v;
    }

    private static void fill(DynamicObject obj, JSONObject fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("rows")) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                rows.clear();
                for (Object row : ((JSONObject) v).getJSONArray("rows")) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("ref")) {
                JSONObject ref = (JSONObject) v;
                obj.set(name, standin.Meta.refById(ref.getString("ref"), scalar(ref.getString("id"))));
            } else if (v instanceof JSONObject) {
                obj.set(name, map((JSONObject) v));
            } else {
                obj.set(name, scalar((String) v));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object map(JSONObject o) {
        Map<String, Object> m;
        try {
            m = (Map<String, Object>) Class.forName(o.getString("class")).newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            m = new java.util.LinkedHashMap<String, Object>();
        }
        m.putAll(o.getJSONObject("map"));
        return m;
    }

    private static Object scalar(String s) {
        if (s == null) {
            return null;
        }
        String t = s.substring(1);
        switch (s.charAt(0)) {
            case 'D':
                return new Date(Long.parseLong(t));
            case 'L':
                return Long.valueOf(t);
            case 'I':
                return Integer.valueOf(t);
            case 'N':
                return new BigDecimal(t);
            case 'B':
                return Boolean.valueOf(t);
            case 'F':
                return Double.valueOf(t);
            default:
                return t;
        }
    }
}
