/* Stand-in for the host platform's request context: the tenant, account and user a thread works for. */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;

    /** The context bound to this thread, or null. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** The context bound to this thread, made and bound when there is none. */
    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        return rc != null ? rc : create();
    }

    /** A new, empty context, bound to this thread. */
    public static RequestContext create() {
        RequestContext rc = new RequestContext();
        CURRENT.set(rc);
        return rc;
    }

    /** Binds rc to this thread; null unbinds. */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "RequestContext[tenantId=" + tenantId + ", accountId=" + accountId + ", userId=" + userId + "]";
    }
}
