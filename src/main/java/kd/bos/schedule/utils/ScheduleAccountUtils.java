package kd.bos.schedule.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The accounts of the current environment, from setting schedule.accounts: a comma list of
 * tenantId:accountId (the account's name and number are its id).
 */
public class ScheduleAccountUtils {

    private static final Log logger = LogFactory.getLog(ScheduleAccountUtils.class);

    /**
     * The setting is read on every call, so a changed list is seen at once. The flag is the
     * platform's signature; every account listed here can be scheduled, so it changes nothing.
     */
    public static List<Account> getAllAccountsOfCurrentEnv(boolean flag) {
        List<Account> accounts = new ArrayList<>();
        // An unset setting is one empty item, so the result is an empty list; " t1:a1, ,t2:a2"
        // gives two accounts. Duplicates are kept.
        for (String item : System.getProperty("schedule.accounts", "").split(",")) {
            String entry = item.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int sep = entry.indexOf(':');
            // Skips entries with no colon, an empty tenant (":a1") or an empty account ("t1:");
            // only the first colon splits, so "t1:a:b" has account "a:b".
            if (sep <= 0 || sep == entry.length() - 1) {
                logger.error("Schedule***schedule.accounts entry is not tenantId:accountId, skipped: {}", entry);
                continue;
            }
            String accountId = entry.substring(sep + 1).trim();
            Account account = new Account();
            account.setTenantId(entry.substring(0, sep).trim());
            account.setAccountId(accountId);
            account.setAccountName(accountId);
            account.setAccountNumber(accountId);
            accounts.add(account);
        }
        return accounts;
    }
}
