// Stand-in for the host platform (kd.bos): the columns of a DataSet; names are case-insensitive.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    /** The field, or null if there is none of that name. */
    public Field getField(String name) {
        int i = getFieldIndex(name);
        return i < 0 ? null : fields[i];
    }

    /** Position of the field (any case), -1 if absent. */
    public int getFieldIndex(String name) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    @Override
    public String toString() {
        return "RowMeta" + Arrays.toString(fields);
    }
}
