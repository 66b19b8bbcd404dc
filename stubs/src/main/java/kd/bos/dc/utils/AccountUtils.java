// Stand-in for the host platform's account utilities: the environment's accounts come from the setting kd.accounts.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    /**
     * Accounts from the system property kd.accounts, a comma list of accountId:tenantId (an entry
     * without ":" uses kd.tenantId). Default: one account from kd.accountId / kd.tenantId
     * (both default "kem").
     */
    public static List<Account> getAllAccountsOfCurrentEnv() {
        String defaultTenant = System.getProperty("kd.tenantId", "kem");
        String setting = System.getProperty("kd.accounts");
        if (setting == null || setting.trim().isEmpty()) {
            setting = System.getProperty("kd.accountId", "kem") + ":" + defaultTenant;
        }
        List<Account> accounts = new ArrayList<>();
        for (String entry : setting.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int colon = entry.indexOf(':');
            if (colon < 0) {
                accounts.add(new Account(entry, defaultTenant));
            } else {
                accounts.add(new Account(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim()));
            }
        }
        return accounts;
    }
}
