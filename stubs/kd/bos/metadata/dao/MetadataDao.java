// Stand-in for the host platform (kd.bos): reads form layout metadata from the form json files (standin.Meta).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * A form's layout: the keys of "controls" and "fields" of {@code forms/<formId>.json}, and the
 * children of each container in {@code "containers": {"acpp_x": ["field1", "flex_y"], ...}}
 * (a child listed there may itself be a container). The id of a form is its number.
 */
public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return standin.Meta.form(number) == null ? null : number;
    }

    /** The form's layout, or null if there is no such form. */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        JSONObject form = id == null ? null : standin.Meta.form(id);
        if (form == null) {
            return null;
        }
        Map<String, String> parents = new LinkedHashMap<String, String>();
        JSONObject containers = form.getJSONObject("containers");
        if (containers != null) {
            for (String container : containers.keySet()) {
                if (!parents.containsKey(container)) {
                    parents.put(container, null);
                }
                JSONArray children = containers.getJSONArray(container);
                for (int i = 0; children != null && i < children.size(); i++) {
                    parents.put(children.getString(i), container);
                }
            }
        }
        for (String section : new String[] {"controls", "fields"}) {
            JSONObject keys = form.getJSONObject(section);
            if (keys != null) {
                for (String k : keys.keySet()) {
                    if (!parents.containsKey(k)) {
                        parents.put(k, null);
                    }
                }
            }
        }
        List<ControlAp<?>> items = new ArrayList<ControlAp<?>>();
        for (Map.Entry<String, String> e : parents.entrySet()) {
            ControlAp<?> ap = new ControlAp<Object>(e.getKey());
            ap.setId(e.getKey());
            ap.setParentId(e.getValue());
            items.add(ap);
        }
        return new FormMetadata(id, items);
    }
}
