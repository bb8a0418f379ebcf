// Stand-in for the host platform (kd.bos): a common filter field of a list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues;

    public FilterColumn(String fieldName, List<Object> defaultValues) {
        this.fieldName = fieldName;
        this.defaultValues = defaultValues == null ? new ArrayList<Object>() : defaultValues;
    }

    public String getFieldName() { return fieldName; }

    public List<Object> getDefaultValues() { return defaultValues; }
}
