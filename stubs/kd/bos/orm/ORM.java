// Stand-in for the host platform (kd.bos): new objects and ids from the one store counter.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Meta;
import standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public long genLongId(String entity) {
        return Store.get().nextId();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().nextId();
        }
        return ids;
    }
}
