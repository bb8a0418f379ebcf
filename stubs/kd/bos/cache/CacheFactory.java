// Stand-in for the host platform (kd.bos): the cache factory; caches are in-memory maps.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    /**
     * These regions live only inside this JVM, whereas the platform's distributed cache is shared
     * between servers.
     */
    private final ConcurrentHashMap<String, DistributeSessionlessCache> regions =
        new ConcurrentHashMap<String, DistributeSessionlessCache>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        DistributeSessionlessCache c = regions.get(region);
        if (c == null) {
            regions.putIfAbsent(region, new DistributeSessionlessCache());
            c = regions.get(region);
        }
        return c;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
