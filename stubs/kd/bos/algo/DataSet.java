// Stand-in for the host platform (kd.bos): a cursor over rows with relational transforms.
// Reading (next, for-each) consumes; transforms read the remaining rows into a new set.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet filter(String expr);

    DataSet select(String... fields);

    DataSet addField(String expr, String name);

    DataSet addNullField(String... names);

    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    DataSet copy();

    int count(String field, boolean distinct);

    boolean isEmpty();

    void print(boolean all);

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();

    @Override
    Iterator<Row> iterator();
}
