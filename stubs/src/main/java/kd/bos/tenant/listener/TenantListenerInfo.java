/* Stand-in for the host platform's tenant event: the accounts added or removed. */
package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

public class TenantListenerInfo {
    private final List<Account> accountList;

    public TenantListenerInfo(List<Account> accountList) {
        this.accountList = accountList;
    }

    public List<Account> getAccountList() {
        return accountList;
    }
}
