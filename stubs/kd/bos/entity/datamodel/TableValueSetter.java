// Stand-in for the host platform (kd.bos): field values for rows created in one batch.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) this.fields.add(f);
    }

    /** Adds a column with its values, one a row. */
    public void addField(String field, Object... values) {
        if (!fields.contains(field)) fields.add(field);
        for (int i = 0; i < values.length; i++) set(field, values[i], i);
    }

    /** Adds a row with values in the order of the fields. */
    public TableValueSetter addRow(Object... values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) row.put(fields.get(i), values[i]);
        rows.add(row);
        return this;
    }

    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) fields.add(field);
        while (rows.size() <= row) rows.add(new HashMap<String, Object>());
        rows.get(row).put(field, value);
    }

    public int getCount() { return rows.size(); }

    /** Host use: the values of a row (field to value, only those given). */
    public Map<String, Object> getRow(int row) { return rows.get(row); }
}
