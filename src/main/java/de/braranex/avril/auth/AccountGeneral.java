/*
 * Shared constants for the app's Android account: its account type, two auth-token types with
 * display labels, and one ServerAuthenticate instance used for signing in. isAvrilAccountExisting
 * asks the AccountManager for accounts of that type.
 */
package de.braranex.avril.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Base Account Information
 */
public class AccountGeneral {

    /**
     * Account Type
     */
    public static final String ACCOUNT_TYPE = "de.braranex.avril";

    /**
     * AuthToken Types
     */
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an Avril account";

    public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";
    public static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to an Avril account";

    public static final ServerAuthenticate sServerAuthenticate = new AvrilServerAuthenticate();

    public static boolean isAvrilAccountExisting(Context context){
        Account[] accounts = AccountManager.get(context).getAccountsByType(AccountGeneral.ACCOUNT_TYPE);
        // True only when at least one account of this type is registered on the device.
        return (accounts != null && accounts.length > 0);
    }
}
