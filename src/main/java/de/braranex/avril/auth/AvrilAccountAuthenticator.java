/*
 * Connects the app's account type to Android's AccountManager. addAccount only returns an intent
 * for LoginActivity, which signs in and creates the account itself; getAuthToken serves the cached
 * token or signs in again with the account's stored password through AvrilRESTHelper, and turns
 * failures into AccountManager error codes. getAuthTokenLabel maps the two known token types to
 * labels, and the remaining callbacks report no features, return null or throw.
 */
package de.braranex.avril.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import de.braranex.avril.rest.AvrilRESTHelper;
import de.braranex.avril.util.log.AvrilLog;

/**
 * Authenticator for accounts of type AccountGeneral.ACCOUNT_TYPE. The password is stored with the
 * account, so a fresh token can be fetched whenever the cached one was invalidated.
 */
public class AvrilAccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;

    public AvrilAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Hands the sign-in screen back to the caller; LoginActivity adds the account.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // The response travels in the intent so LoginActivity, an AccountAuthenticatorActivity,
        // can hand its result back to the caller of addAccount.
        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // LoginActivity stores the new token under this type; when the extra is null it uses the
        // sync's token type instead.
        intent.putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Runs on a binder thread, so the token request is made here directly. A cached token is
     * returned as it is; otherwise a new one is fetched with the stored password.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        final Bundle result = new Bundle();
        final AccountManager am = AccountManager.get(mContext);
        // peekAuthToken only reads the AccountManager cache and makes no network call; after the
        // token was invalidated it returns null, which leads to the fetch below.
        String authToken = am.peekAuthToken(account, authTokenType);
        // isEmpty treats a null and an empty cached token alike.
        if (TextUtils.isEmpty(authToken)) {
            try {
                authToken = AvrilRESTHelper.fetchAuthToken(account.name, am.getPassword(account));
            } catch (Exception e) {
                // The server refused the stored credentials.
                AvrilLog.logE("getAuthToken exception=" + e);
                // Every exception from the fetch, whatever its cause, is reported under this one
                // code with its message.
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
                return result;
            }
            // fetchAuthToken returns null after an IOException.
            if (authToken == null) {
                // A separate code lets the caller tell an unreachable server apart from refused
                // credentials.
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Can't reach the token server");
                return result;
            }
        }

        // A cached token and a freshly fetched one leave through the same bundle of name, type and
        // token.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        if (AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
            return AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
        } else if (AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY.equals(authTokenType)) {
            return AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY_LABEL;
        }
        // Any other type, null included, gets no label.
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Answers false for every account and every feature list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        // No credential check is made; null is returned for every account.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        // Likewise returns null without opening any screen.
        return null;
    }
}
