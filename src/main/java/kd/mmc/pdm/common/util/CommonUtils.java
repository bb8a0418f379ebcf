package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Small shared helpers of the product-data module. */
public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * The filters every BOM query starts from: enabled and audited BOMs ({@code enable = '1'},
     * {@code status = 'C'}). The list is new and may be added to.
     */
    public static List<QFilter> getDefautQFilter() {
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        return filters;
    }

    /** True for null, empty text, and a DynamicObject whose id is empty or 0. */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof DynamicObject) {
            Object pk = ((DynamicObject) obj).getPkValue();
            return pk == null || "".equals(pk.toString()) || "0".equals(pk.toString());
        }
        return false;
    }
}
