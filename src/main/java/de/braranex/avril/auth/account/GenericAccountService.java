package de.braranex.avril.auth.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Looks up the account the sync runs for.
 */
public class GenericAccountService {

    /**
     * Returns the first account of the given type registered on the device, or null when there is
     * none.
     */
    public static Account GetAccount(String accountType, Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(accountType);
        if (accounts.length == 0) {
            return null;
        }
        return accounts[0];
    }
}
