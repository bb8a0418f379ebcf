// Stand-in for the host platform (kd.bos): code rules; a prefix and a counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<String, Integer>();

    private CodeRuleServiceHelper() {
    }

    /**
     * The next number for {@code entity}: the {@code prefix} of an enabled {@code bos_coderule}
     * record whose {@code bizobjectid} is the entity, else the entity name without its app part
     * in upper case ("pdm_bom_eco" gives "BOMECO"), then a 6-digit counter. Numbers already in
     * the store (fields number, billno) are skipped.
     */
    public static synchronized String getNumber(String entity, DynamicObject obj, String orgId) {
        String key = entity.toLowerCase();
        String prefix = prefixOf(key);
        int n = COUNTERS.containsKey(key) ? COUNTERS.get(key) : 0;
        String number;
        do {
            n++;
            number = prefix + String.format("%06d", n);
        } while (taken(key, number));
        COUNTERS.put(key, n);
        return number;
    }

    private static String prefixOf(String entity) {
        for (DynamicObject rule : Store.get().records("bos_coderule")) {
            Object biz = rule.get("bizobjectid");
            Object enable = rule.get("enable");
            boolean on = enable == null || "1".equals(String.valueOf(enable)) || Boolean.TRUE.equals(enable);
            if (biz != null && entity.equalsIgnoreCase(String.valueOf(biz)) && on) {
                Object p = rule.get("prefix");
                if (p != null) {
                    return String.valueOf(p);
                }
            }
        }
        int i = entity.indexOf('_');
        return (i < 0 ? entity : entity.substring(i + 1)).replace("_", "").toUpperCase();
    }

    private static boolean taken(String entity, String number) {
        for (DynamicObject d : Store.get().records(entity)) {
            if (number.equals(d.get("number")) || number.equals(d.get("billno"))) {
                return true;
            }
        }
        return false;
    }
}
