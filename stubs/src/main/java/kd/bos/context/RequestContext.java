// Stand-in for the host platform's request context (current user, organisation, tenant, trace id).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    /**
     * Every thread and call shares this one instance in this stub, while the platform keeps a
     * separate context for each request.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long userId;
    private long orgId;
    private String tenantId;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public static void setUserId(long userId) {
        CURRENT.userId = userId;
    }

    public static void setOrgId(long orgId) {
        CURRENT.orgId = orgId;
    }

    public static void setTenantId(String tenantId) {
        CURRENT.tenantId = tenantId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTraceId() {
        return traceId;
    }
}
