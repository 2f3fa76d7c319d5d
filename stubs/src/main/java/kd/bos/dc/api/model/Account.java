/* Stand-in for the host platform's account model: a tenant's account (its own database) with id, name and number. */
package kd.bos.dc.api.model;

public class Account {
    private String tenantId;
    private String accountId;
    private String accountName;
    private String accountNumber;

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

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    @Override
    public String toString() {
        return "Account[tenantId=" + tenantId + ", accountId=" + accountId + "]";
    }
}
