// Stand-in for the host platform (kd.bos): flat ORM queries over the store (see standin.Query).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    /** Filters handed over as an Object[] (e.g. from QFilter.toArray() kept in an Object[] variable). */
    public static DynamicObjectCollection query(String entity, String select, Object[] filters) {
        QFilter[] fs = new QFilter[filters == null ? 0 : filters.length];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = (QFilter) filters[i];
        }
        return query(entity, select, fs, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return Query.collection(Query.run(entity, select, filters, orderBy, top));
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, select, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return Query.dataSet(Query.run(entity, select, filters, orderBy, -1));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.heads(entity, filters, null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return pk != null && Store.get().peek(entity, pk) != null;
    }
}
