// Stand-in for the host platform (kd.bos): in-memory network locks on (entity, key, operation).
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {
    private static final Map<String, Boolean> LOCKS = new ConcurrentHashMap<>();

    private static String key(String entity, Object pk, String opKey) {
        return entity.toLowerCase() + "|" + opKey + "|" + String.valueOf(pk);
    }

    /** Takes the lock; when another holder has it, appends a message to err and returns false. */
    public static boolean require(String entity, Object pk, String opKey, boolean strict, StringBuilder err) {
        if (LOCKS.putIfAbsent(key(entity, pk, opKey), Boolean.TRUE) == null) return true;
        if (err != null) err.append(String.format("%s %s is locked by another %s operation.", entity, pk, opKey));
        return false;
    }

    public static boolean release(String entity, String opKey, String pk) {
        return LOCKS.remove(key(entity, pk, opKey)) != null;
    }
}
