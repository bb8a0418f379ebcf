// Stand-in for the host platform (kd.bos): the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** The distinct bill primary keys, in order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow r : this) pks.add(r.getPrimaryKeyValue());
        return pks.toArray();
    }

    /** One row a bill (the first selected row of each). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        Set<Object> seen = new LinkedHashSet<>();
        for (ListSelectedRow r : this) if (seen.add(r.getPrimaryKeyValue())) c.add(r);
        return c;
    }
}
