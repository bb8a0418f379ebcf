// Stand-in for the host platform (kd.bos): saves objects into the store (ids assigned when empty;
// the fields an object holds are written over the stored record's).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        return save(objs, null);
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        for (DynamicObject o : objs) {
            Store.get().save(o);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        Store.get().save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs, null);
    }

    public static void update(DynamicObject[] objs, OperateOption option) {
        save(objs, option);
    }
}
