// Stand-in for the host platform (kd.bos): filters of a basedata field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class FilterUtil {
    /** The permission filters of a basedata field: every org is allowed in the stand-in, so none. */
    public static List<QFilter> buildBaseDataPropertyQFilters(IDataModel model, String entity, BasedataProp prop,
            String appId, String permItem) {
        return new ArrayList<>();
    }
}
