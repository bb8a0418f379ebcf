// Stand-in for the host platform (kd.bos): a list's cached rows.
package kd.bos.list.query;

public class PageRowCacheUtils {
    /** The stand-in list reads its rows afresh on every refresh, so there is nothing to drop. */
    public static void clearPageRowcache(String pageId, String listKey) {
    }
}
