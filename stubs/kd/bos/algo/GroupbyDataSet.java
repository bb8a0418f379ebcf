// Stand-in for the host platform (kd.bos): groupBy(..).sum(..).finish() over a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.MemDataSet;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    public GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /** Sums the column per group; the result keeps the column name. */
    public GroupbyDataSet sum(String field) {
        sums.add(field.trim());
        return this;
    }

    /** Group keys then sums, one row per group in first-seen order. */
    public DataSet finish() {
        return MemDataSet.groupSum(source, keys, sums);
    }
}
