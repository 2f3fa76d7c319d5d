package kd.bos.schedule.utils;

import kd.bos.context.RequestContext;

/**
 * Binds a new request context for the given tenant, account and user to the current thread.
 */
public class RequestContextUtils {

    /**
     * Any argument may be null.
     */
    public static void createRequestContext(String tenantId, String accountId, String userId) {
        // Arguments are set as given, so a null leaves that field null on the new context.
        RequestContext rc = RequestContext.create();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        rc.setUserId(userId);
    }
}
