/*
 * Plays the sync manager for one sync already requested through ContentResolver.requestSync. It
 * takes the request Robolectric recorded and builds and binds the sync adapter service the
 * manifest declares. It then starts the sync as the system and idles the main looper until the
 * adapter calls onFinished. That idling is what lets the sync thread's work that must run on the
 * main thread, such as binding the authenticator in AuthenticatorAccountManagerShadow, complete.
 */
package de.braranex.avril.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Android's sync manager part that Robolectric lacks (it only records ContentResolver.requestSync):
 * takes the recorded request, binds the service that the manifest declares for
 * "android.content.SyncAdapter", starts the sync through its ISyncAdapter binder as the system,
 * keeps the main looper running while the sync thread works, and returns the SyncResult the adapter
 * reports.
 */
public final class SyncManagerShim {
    private SyncManagerShim() {
    }

    public static SyncResult runRequestedSync(Account account, String authority) throws Exception {
        ShadowContentResolver.Status request = ShadowContentResolver.getStatus(account, authority);
        // Fails at once if requestSync was never called for this account and authority, instead of
        // waiting for a sync that never starts.
        if (request == null || request.syncRequests == 0) {
            throw new AssertionError("No sync requested for " + account + " / " + authority);
        }
        // Resetting the count takes the request, so a second call without a new requestSync fails.
        request.syncRequests = 0;
        // Null extras become an empty Bundle.
        Bundle extras = request.syncExtras == null ? new Bundle() : request.syncExtras;

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        // Every call builds and creates a new instance of the service.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(service, intent).create().get().onBind(intent));

        CompletableFuture<SyncResult> finished = new CompletableFuture<>();
        // Heartbeats are ignored; onFinished completes the future with the adapter's result.
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.complete(result);
            }
        };
        AuthenticatorAccountManagerShadow.asSystem(() -> {
            adapter.startSync(syncContext, authority, account, extras);
            return null;
        });

        // Idles the main looper every 5 ms until onFinished arrives; a sync still running after 60
        // seconds fails the test.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!finished.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Sync did not finish");
            }
            Thread.sleep(5);
        }
        // One more idle runs whatever the sync posted to the main thread just before it finished.
        shadowOf(Looper.getMainLooper()).idle();
        // The future is already done here, so the zero timeout never waits.
        return finished.get(0, TimeUnit.SECONDS);
    }
}
