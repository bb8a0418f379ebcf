// Stand-in for the host platform (kd.bos): reads the runner's data files into the Store:
// {"entity":[{"id":1,"material":"@bd_material:1","entry":[{...}]}]}; "@entity:id" is a reference,
// arrays of objects are entries, yyyy-MM-dd[ HH:mm:ss] strings are dates.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class DataLoader {
    private DataLoader() {
    }

    public static int load(Reader json) throws IOException {
        JSONObject all = Meta.json(json);
        int count = 0;
        for (String entity : all.keySet()) {
            JSONArray recs = all.getJSONArray(entity);
            for (int i = 0; i < recs.size(); i++) {
                DynamicObject o = new DynamicObject(Meta.type(entity));
                fill(o, recs.getJSONObject(i));
                Store.get().put(o);
                count++;
            }
        }
        return count;
    }

    /** Sets the fields of a record object (references, entries, dates as in a data file) on o. */
    public static void fill(DynamicObject o, JSONObject rec) {
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            DynamicProperty p = o.getDynamicObjectType().getProperty(name);
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                for (Object item : (List<?>) v) {
                    DynamicObject row = rows.addNew();
                    if (item instanceof JSONObject) {
                        fill(row, (JSONObject) item);
                    } else {
                        row.set("fbasedataid", value(row, "fbasedataid", item));
                    }
                }
            } else {
                o.set(name, value(o, name, v));
                if (p == null && v instanceof Integer && !"seq".equals(name)) {
                    o.set(name, ((Integer) v).longValue());
                }
            }
        }
    }

    private static Object value(DynamicObject o, String name, Object v) {
        DynamicProperty p = o.getDynamicObjectType().getProperty(name);
        String kind = p == null ? "" : p.getKind();
        if (v instanceof String) {
            String s = (String) v;
            if (s.startsWith("@") && s.indexOf(':') > 1) {
                return Meta.refById(s.substring(1, s.indexOf(':')), s.substring(s.indexOf(':') + 1));
            }
            if (("".equals(kind) || "date".equals(kind)) && Meta.isDateText(s)) {
                return Meta.toDate(s);
            }
            return s;
        }
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            if ("multilang".equals(kind) || "".equals(kind) && !j.containsKey("id")) {
                OrmLocaleValue l = new OrmLocaleValue();
                for (String k : j.keySet()) {
                    l.setItem(k, j.getString(k));
                }
                return l;
            }
            return Meta.refById(p == null ? name : p.getRefEntity(), j.get("id"));
        }
        if ("id".equals(name) && v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v;
    }
}
