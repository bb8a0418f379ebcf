// Stand-in for the host platform (kd.bos): a DataSet's rows kept process-wide under an id until closed or timed out.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.MemDataSet;

public class CachedDataSet {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String id = UUID.randomUUID().toString();
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final long expires;

    public CachedDataSet(RowMeta meta, List<Object[]> rows, long timeoutMs) {
        this.meta = meta;
        this.rows = rows;
        this.expires = System.currentTimeMillis() + timeoutMs;
        CACHE.put(id, this);
    }

    static CachedDataSet get(String id) {
        CachedDataSet c = id == null ? null : CACHE.get(id);
        if (c != null && System.currentTimeMillis() > c.expires) {
            CACHE.remove(id);
            c = null;
        }
        if (c == null) {
            throw new IllegalStateException("no cached DataSet with id " + id);
        }
        return c;
    }

    public String getCacheId() {
        return id;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Up to n rows starting at index from. */
    public List<Row> getList(int from, int n) {
        List<Row> out = new ArrayList<>();
        for (int i = Math.max(from, 0); i < rows.size() && i < from + n; i++) {
            out.add(MemDataSet.row(meta, rows.get(i)));
        }
        return out;
    }

    /** A fresh DataSet over all cached rows. */
    public DataSet toDataSet(Algo algo, boolean closeCache) {
        DataSet ds = new MemDataSet(MemDataSet.copyMeta(meta), rows);
        if (closeCache) {
            close();
        }
        return ds;
    }

    public void close() {
        CACHE.remove(id);
    }
}
