// Stand-in for the host platform (kd.bos): DynamicObject to and from JSON in the runner's data format
// ("@entity:id" references, arrays for entries, "yyyy-MM-dd HH:mm:ss" dates).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataLoader;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public Object deserializeFromString(String json, Object target) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        DynamicObject o = target instanceof DynamicObject ? (DynamicObject) target : new DynamicObject(binder.getType());
        DataLoader.fill(o, JSON.parseObject(json, Feature.OrderedField));
        return o;
    }
}
