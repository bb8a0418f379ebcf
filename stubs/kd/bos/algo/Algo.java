// Stand-in for the host platform (kd.bos): entry point for building DataSets and reading cached ones.
package kd.bos.algo;

public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    /** The cached set of that id; throws if it was closed or timed out. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    @Override
    public String toString() {
        return "Algo(" + name + ")";
    }
}
