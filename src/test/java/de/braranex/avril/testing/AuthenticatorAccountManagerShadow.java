/*
 * Sends AccountManager's addAccount and blockingGetAuthToken, under Robolectric, to the app's own
 * authenticator service. That service is found through the manifest, built with Robolectric and
 * bound once per shadow instance on the main looper. Each call gives the authenticator a Response
 * that is both its IAccountAuthenticatorResponse callback and the AccountManagerFuture the caller
 * waits on. The binder call runs under the system calling identity that asSystem sets up. Token
 * requests look in the inherited token store first, reach the authenticator only on a miss, and
 * store any token it returns. SyncManagerShim uses asSystem too, to start syncs the same way.
 */
package de.braranex.avril.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Android's AccountManagerService part that Robolectric's shadow lacks: addAccount and
 * blockingGetAuthToken go to the app's authenticator, bound through the service that the manifest
 * declares for "android.accounts.AccountAuthenticator". Tokens are cached as the service caches
 * them (no custom tokens): a cached token is answered without the authenticator, a fetched one is
 * stored. Accounts, passwords and the token store stay Robolectric's.
 */
@Implements(AccountManager.class)
public class AuthenticatorAccountManagerShadow extends ShadowAccountManager {
    /**
     * Binder proxy of the authenticator service: null until the first authenticator() call, then
     * reused by every later call on this shadow, so the service is created only once.
     */
    private IAccountAuthenticator authenticator;

    /** A caller's activity starts the sign-in intent, and the future then waits for the final result. */
    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // The caller's activity goes into the response, so an intent the authenticator answers
        // with (a sign-in screen) is started rather than completing the future.
        Response response = new Response(activity);
        try {
            IAccountAuthenticator authenticator = authenticator();
            asSystem(() -> {
                authenticator.addAccount(response, accountType, authTokenType, requiredFeatures,
                        options == null ? new Bundle() : options);
                return null;
            });
        } catch (Exception e) {
            // Binding or calling failures are not thrown here: they complete the returned future
            // exceptionally. The caller sees them from getResult, as the IOException or
            // AuthenticatorException itself, or wrapped in an AuthenticatorException for any other
            // cause.
            response.result.completeExceptionally(e);
        }
        return response;
    }

    /** Failures are thrown as Android throws them (IOException, AuthenticatorException...). */
    @Implementation
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        try {
            // fetchAuthToken declares Exception; sneaky passes whatever it throws on unchanged
            // instead of wrapping it in a RuntimeException.
            return fetchAuthToken(account, authTokenType);
        } catch (Exception e) {
            throw AuthenticatorAccountManagerShadow.<RuntimeException>sneaky(e);
        }
    }

    /**
     * The cast to T is erased, so any exception, checked ones included, is rethrown as itself
     * while the compiler treats it as unchecked; this is how blockingGetAuthToken can throw
     * IOException without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Exception> T sneaky(Exception e) throws T {
        throw (T) e;
    }

    private String fetchAuthToken(Account account, String authTokenType) throws Exception {
        // A stored token answers at once and the authenticator is never bound or called for it.
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            return cached;
        }
        // Without an activity, an answer that carries an intent completes the future with that
        // bundle; it has no KEY_AUTHTOKEN, so this method returns null.
        Response response = new Response(null);
        IAccountAuthenticator authenticator = authenticator();
        asSystem(() -> {
            authenticator.getAuthToken(response, account, authTokenType, new Bundle());
            return null;
        });
        // getResult blocks up to 30 seconds and rethrows the authenticator's error, so a failure
        // never reaches setAuthToken.
        String token = response.getResult().getString(AccountManager.KEY_AUTHTOKEN);
        // Only a non-null token is stored; after a null answer the next call asks the
        // authenticator again.
        if (token != null) {
            setAuthToken(account, authTokenType, token);
        }
        return token;
    }

    /**
     * Runs a binder call on this thread as the system's account and sync services make it: from the
     * system uid, which holds ACCOUNT_MANAGER.
     */
    static <T> T asSystem(Callable<T> call) throws Exception {
        // The permission is granted to the system uid in this process, so checks made against the
        // calling identity set just below pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Process.myPid(), Process.SYSTEM_UID,
                Manifest.permission.ACCOUNT_MANAGER);
        // The thread's previous identity is kept and restored in finally, even when the call
        // throws; otherwise later work on this thread would keep running as the system uid.
        ShadowBinder.CallingIdentity previous = ShadowBinder.setCallingIdentityForCurrentThread(
                ShadowBinder.CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID).setPid(Process.myPid())
                        .setUserHandle(Process.myUserHandle()).build());
        try {
            return call.call();
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(previous);
        }
    }

    /**
     * Binds the authenticator service on the main thread, as Android does for the app's services; from
     * another thread (the sync's) this waits for the main looper, which SyncManagerShim keeps running.
     */
    private synchronized IAccountAuthenticator authenticator() throws Exception {
        // The method is synchronized, so the main thread and a sync thread asking at the same time
        // still create and bind the service only once.
        if (authenticator == null) {
            // A FutureTask can either run inline or be posted to the main looper, and either way
            // get() delivers its result or its exception.
            FutureTask<IAccountAuthenticator> bind = new FutureTask<>(() -> {
                Context context = RuntimeEnvironment.getApplication();
                Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
                ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
                Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                return IAccountAuthenticator.Stub.asInterface(
                        Robolectric.buildService(service, intent).create().get().onBind(intent));
            });
            // On the main thread the bind runs inline; posting it and then waiting would block the
            // very looper that must run it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                bind.run();
            } else {
                new Handler(Looper.getMainLooper()).post(bind);
            }
            // From another thread this returns only after the main looper runs the posted task.
            // After 30 seconds a TimeoutException leaves the field null, so the next call tries to
            // bind again.
            authenticator = bind.get(30, TimeUnit.SECONDS);
        }
        return authenticator;
    }

    /** The authenticator's response, which is also the caller's future. */
    private static class Response extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        /**
         * Completed once, by onResult, onError or cancel; CompletableFuture ignores any later
         * completion.
         */
        final CompletableFuture<Bundle> result = new CompletableFuture<>();
        private final Activity activity;

        Response(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onResult(Bundle bundle) {
            // The cases are checked in order: an intent with an activity to start it, then an
            // error code, then the final result. After an intent the future stays pending until
            // the authenticator reports again through this same response.
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                activity.startActivity(intent);
            } else if (bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
                onError(bundle.getInt(AccountManager.KEY_ERROR_CODE), bundle.getString(AccountManager.KEY_ERROR_MESSAGE));
            } else {
                result.complete(bundle);
            }
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // A network error code becomes IOException and any other code AuthenticatorException,
            // which getResult rethrows unchanged.
            result.completeExceptionally(code == AccountManager.ERROR_CODE_NETWORK_ERROR
                    ? new IOException(message) : new AuthenticatorException(message));
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return result.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return result.isCancelled();
        }

        @Override
        public boolean isDone() {
            return result.isDone();
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // Without a timeout the wait is capped at 30 seconds, so a silent authenticator fails
            // the call instead of hanging the test.
            return getResult(30, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                return result.get(timeout, unit);
            } catch (ExecutionException e) {
                // The cause decides the exception: an IOException or an AuthenticatorException is
                // thrown as it is, and anything else, such as a binding failure, is wrapped in an
                // AuthenticatorException.
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw e.getCause() instanceof AuthenticatorException
                        ? (AuthenticatorException) e.getCause() : new AuthenticatorException(e.getCause());
            } catch (Exception e) {
                // Any other failure of the wait is reported as OperationCanceledException: a
                // timeout, an interruption, or the CancellationException after cancel.
                throw new OperationCanceledException(e);
            }
        }
    }
}
