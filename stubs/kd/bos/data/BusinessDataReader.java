// Stand-in for the host platform (kd.bos): fills references in; store references resolve on read, so
// references held as bare ids are turned into reference objects.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BusinessDataReader {
    public static void loadRefence(Object[] objs, IDataEntityType type) {
        for (Object o : objs) {
            if (!(o instanceof DynamicObject)) {
                continue;
            }
            DynamicObject d = (DynamicObject) o;
            for (IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                Object v = d.standinRead(p.getName());
                if (v != null && !(v instanceof DynamicObject) && "basedata".equals(((DynamicProperty) p).getKind())) {
                    d.set(p.getName(), v);
                }
            }
        }
    }
}
