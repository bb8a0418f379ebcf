// Stand-in for the host platform (kd.bos): a report query's filter values (the filter fields of the report form).
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    /** Host use: sets a filter value. */
    public void put(String key, Object value) { values.put(key.toLowerCase(), value); }

    /** Host use: every filter value by field. */
    public Map<String, Object> getValues() { return values; }

    public boolean containProp(String key) { return values.containsKey(key.toLowerCase()); }

    public Object getValue(String key) { return values.get(key.toLowerCase()); }

    public String getString(String key) {
        Object v = getValue(key);
        if (v instanceof DynamicObject) return String.valueOf(((DynamicObject) v).getPkValue());
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String key) { return standin.Meta.toBoolean(getValue(key)); }

    public Date getDate(String key) { return standin.Meta.toDate(getValue(key)); }

    public BigDecimal getBigDecimal(String key) { return standin.Meta.toDecimal(getValue(key)); }

    public DynamicObject getDynamicObject(String key) {
        Object v = getValue(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The quick filters of the report grid's header; the stand-in starts with none. */
    public List<QFilter> getHeadFilters() { return headFilters; }
}
