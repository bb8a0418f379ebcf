// Stand-in for the host platform (kd.bos): page cache, one map per page id, process-wide and thread-safe.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> map;

    public PageCache(String pageId) {
        this.map = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    public String get(String key) {
        return key == null ? null : map.get(key);
    }

    public void put(String key, String value) {
        if (key == null) return;
        if (value == null) map.remove(key); else map.put(key, value);
    }

    public void remove(String key) {
        if (key != null) map.remove(key);
    }

    /** Host use: drops a released page's cache. */
    public static void release(String pageId) {
        PAGES.remove(pageId);
    }
}
