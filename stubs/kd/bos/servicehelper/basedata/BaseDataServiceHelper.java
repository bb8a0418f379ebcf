// Stand-in for the host platform (kd.bos): base data visibility by org is not modelled; the filters match all.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "is not null", null);
    }

    public static QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        return new QFilter(property == null ? "id" : property, "is not null", null);
    }

    public static void clearCache(DynamicObject obj) {
    }
}
