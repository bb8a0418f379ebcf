// Stand-in for the host platform (kd.bos): a shared key-value cache region, plain values or hashes.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class DistributeSessionlessCache {
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** Hash-style: sets one field of the hash stored under {@code key}. */
    @SuppressWarnings("unchecked")
    public synchronized void put(String key, String field, String value) {
        Object cur = values.get(key);
        Map<String, String> hash;
        if (cur instanceof Map) {
            hash = (Map<String, String>) cur;
        } else {
            hash = new LinkedHashMap<String, String>();
            values.put(key, hash);
        }
        hash.put(field, value);
    }

    /** The value under {@code key}; a hash comes back as its JSON text. Null if none. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        Object v = values.get(key);
        if (v instanceof Map) {
            return (T) JSON.toJSONString(v);
        }
        return (T) v;
    }
}
