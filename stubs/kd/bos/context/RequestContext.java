// Stand-in for the host platform (kd.bos): the per-thread request context (user and org from standin.Settings).
package kd.bos.context;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * User: setting {@code user.id}, else the first {@code bos_user} in the store, else 1. Org:
 * setting {@code org.id}, else the first {@code bos_org} in the store, else 0. Unset values are
 * looked up at each read, so data loaded later counts.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();

    private Long userId;
    private Long orgId;

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Makes a copy of {@code ctx} the current thread's context (used inside pooled tasks). */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = new RequestContext();
        copy.userId = ctx.userId;
        copy.orgId = ctx.orgId;
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return userId != null ? userId : firstOr("user.id", "bos_user", 1L);
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        return orgId != null ? orgId : firstOr("org.id", "bos_org", 0L);
    }

    private static long firstOr(String setting, String entity, long dflt) {
        String v = standin.Settings.get(setting, null);
        if (v != null && !v.isEmpty()) {
            return Long.parseLong(v);
        }
        List<DynamicObject> all = standin.Store.get().records(entity);
        return all.isEmpty() ? dflt : Long.parseLong(String.valueOf(all.get(0).getPkValue()));
    }
}
