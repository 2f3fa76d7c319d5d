/* Stand-in for the host platform's tenant events: keeps listeners and tells them, on the calling thread, of accounts added or removed through it. */
package kd.bos.tenant.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dc.api.model.Account;

public final class TenantListenerManager {
    private static final List<TenantListener> LISTENERS = new CopyOnWriteArrayList<>();

    private TenantListenerManager() {
    }

    public static void addTenantListener(TenantListener listener) {
        LISTENERS.add(listener);
    }

    public static void fireAccountsAdded(List<Account> accounts) {
        TenantListenerInfo info = new TenantListenerInfo(accounts);
        for (TenantListener listener : LISTENERS) {
            listener.onTenantAccountsAdded(info);
        }
    }

    public static void fireAccountsRemoved(List<Account> accounts) {
        TenantListenerInfo info = new TenantListenerInfo(accounts);
        for (TenantListener listener : LISTENERS) {
            listener.onTenantAccountsRemoved(info);
        }
    }
}
