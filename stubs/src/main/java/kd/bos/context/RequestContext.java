// Stand-in for the host platform's per-thread request context.
package kd.bos.context;

import java.util.UUID;

/**
 * Stand-in for the host platform's request context: one per thread, holding the account, the
 * tenant, the user, the trace id and the login IP. A thread that has none gets a new one with
 * the account and tenant of the settings kd.accountId and kd.tenantId, and no user.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId = System.getProperty("kd.accountId", "kem");
    private String tenantId = System.getProperty("kd.tenantId", "kem");
    private String userId;
    private String userName;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String loginIP;

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context : create();
    }

    /**
     * Makes a new context current on this thread and returns it.
     */
    public static RequestContext create() {
        RequestContext context = new RequestContext();
        CURRENT.set(context);
        return context;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The user id as a number, or -1 when no user is set.
     */
    public long getCurrUserId() {
        try {
            return userId == null ? -1L : Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
