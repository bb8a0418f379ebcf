// Stand-in for the host platform (kd.bos): a report column.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractReportColumn {
    private String fieldKey;

    public String getFieldKey() { return fieldKey; }

    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }

    /** The column's description, with its field under "dataIndex". */
    public Map<String, Object> createColumn() {
        Map<String, Object> m = new HashMap<>();
        m.put("dataIndex", fieldKey);
        return m;
    }
}
