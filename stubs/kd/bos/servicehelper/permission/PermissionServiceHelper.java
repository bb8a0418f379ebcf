// Stand-in for the host platform (kd.bos): permissions; every user may do everything in every org of the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** The {@code bos_org} ids in the store, listed (not "all orgs"), in store order. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        return new HasPermOrgResult(false, orgIds());
    }

    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entity, String permItemId) {
        return orgIds();
    }

    /** 1: allowed (an org of the store), 0: not. */
    public static int checkFunctionPermission(long userId, long orgId, String entity, String permItemId) {
        return orgIds().contains(orgId) ? 1 : 0;
    }

    public static boolean hasNewPermission(Long userId, String appId, String entity) {
        return true;
    }

    public static void clearAllCache() {
    }

    private static List<Long> orgIds() {
        List<Long> ids = new ArrayList<Long>();
        for (DynamicObject org : Store.get().records("bos_org")) {
            ids.add(Long.valueOf(String.valueOf(org.getPkValue())));
        }
        return ids;
    }
}
