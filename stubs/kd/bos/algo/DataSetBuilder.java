// Stand-in for the host platform (kd.bos): collects rows for a RowMeta; build() gives a DataSet of all rows so far.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.MemDataSet;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** Takes the row's values by this builder's field names. */
    public DataSetBuilder append(Row row) {
        Field[] fields = meta.getFields();
        Object[] v = new Object[fields.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = row.get(fields[i].getName());
        }
        rows.add(v);
        return this;
    }

    public DataSet build() {
        return new MemDataSet(MemDataSet.copyMeta(meta), new ArrayList<>(rows));
    }
}
