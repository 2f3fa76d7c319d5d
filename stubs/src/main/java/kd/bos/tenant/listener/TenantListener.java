/* Stand-in for the host platform's tenant listener: told when accounts are added to or removed from the environment. */
package kd.bos.tenant.listener;

public interface TenantListener {

    void onTenantAccountsAdded(TenantListenerInfo info);

    void onTenantAccountsRemoved(TenantListenerInfo info);
}
