package kd.mmc.pdm.common.util;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Orgs and permissions of the current user. */
public final class ORGAndPermissionUtils {
    private ORGAndPermissionUtils() {
    }

    /**
     * The org to default to for {@code userId} on form {@code entity}: {@code orgId} when the user
     * holds {@code permItemId} there, else the first org the user holds it in, else null.
     * {@code viewType} names the org view the orgs come from; the permission service already
     * answers with orgs of that view.
     */
    public static Long getOrgByUserOrg(Long userId, Long orgId, String entity, String appId, String permItemId,
                                       String viewType) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId == null ? 0L : userId, appId,
            entity, permItemId);
        if (result.hasAllOrgPerm()) {
            return orgId;
        }
        List<Long> orgs = result.getHasPermOrgs();
        if (orgId != null && orgs.contains(orgId)) {
            return orgId;
        }
        return orgs.isEmpty() ? null : orgs.get(0);
    }
}
