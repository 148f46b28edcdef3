package de.braranex.avril.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.braranex.avril.R;
import de.braranex.avril.sync.WorkOrderSyncAdapter;

/**
 * Sign-in screen started by AvrilAccountAuthenticator.addAccount. On success the account is added
 * with its password (each sync fetches a fresh token with it) and the result goes back to the
 * AccountAuthenticatorResponse.
 */
public class LoginActivity extends AccountAuthenticatorActivity {
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";

    private String mAuthTokenType;
    EditText mUser;
    EditText mPassword;
    TextView mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUser = findViewById(R.id.login_user);
        mPassword = findViewById(R.id.login_password);
        mError = findViewById(R.id.login_error);

        // Started without a token type (e.g. from the system settings) the token is stored under
        // the type the sync asks for.
        mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
        if (mAuthTokenType == null) {
            mAuthTokenType = WorkOrderSyncAdapter.AUTH_TOKEN_TYPE;
        }

        findViewById(R.id.login_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        final String user = mUser.getText().toString();
        final String pass = mPassword.getText().toString();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
            showError(getString(R.string.login_error_empty));
            return;
        }
        mError.setVisibility(View.GONE);
        new SignInTask().execute(user, pass);
    }

    private void showError(String text) {
        mError.setText(text);
        mError.setVisibility(View.VISIBLE);
    }

    private void finishLogin(String user, String pass, String authtoken) {
        final Account account = new Account(user, AccountGeneral.ACCOUNT_TYPE);
        final AccountManager accountManager = AccountManager.get(this);
        accountManager.addAccountExplicitly(account, pass, null);
        accountManager.setAuthToken(account, mAuthTokenType, authtoken);

        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, user);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountGeneral.ACCOUNT_TYPE);
        setAccountAuthenticatorResult(result);
        finish();
    }

    /**
     * Signs in off the main thread. params: user, password. A failure is kept for onPostExecute
     * and no account is added.
     */
    private class SignInTask extends AsyncTask<String, Void, String> {
        Exception mException;
        String mUserName;
        String mPass;

        @Override
        protected String doInBackground(String... params) {
            mUserName = params[0];
            mPass = params[1];
            try {
                return AccountGeneral.sServerAuthenticate.userSignIn(mUserName, mPass, mAuthTokenType);
            } catch (Exception e) {
                mException = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String authtoken) {
            if (mException != null) {
                showError(getString(R.string.login_error_failed, mException.getMessage()));
            } else {
                finishLogin(mUserName, mPass, authtoken);
            }
        }
    }
}
