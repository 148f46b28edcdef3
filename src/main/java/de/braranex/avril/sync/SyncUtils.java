/*
 * Requests an immediate sync of the content authority for the account obtained with ACCOUNT_TYPE,
 * first marking it syncable when the sync framework reports it as not syncable.
 */
package de.braranex.avril.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import de.braranex.avril.auth.account.GenericAccountService;

public class SyncUtils {
    public final static int SYNC_PERIOD_60_SECONDS = 60;
    public final static int SYNC_PERIOD_5_MINUTES = 60*5;
    public final static String ACCOUNT_TYPE = "de.braranex.avril";

    public static void TriggerRefresh(Context context) {
        Bundle b = new Bundle();
        // Disable sync backoff and ignore sync preferences to provide quick user feedback
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        Account acc = GenericAccountService.GetAccount(ACCOUNT_TYPE, context);
        // getIsSyncable returns 0 for not syncable, above 0 for syncable, and below 0 when
        // unknown. Only the 0 case is switched to 1 here, so an unknown state is left as it is.
        if (ContentResolver.getIsSyncable(acc, AvrilContract.CONTENT_AUTHORITY)==0) {
            ContentResolver.setIsSyncable(acc, AvrilContract.CONTENT_AUTHORITY, 1);
        }
        // requestSync only queues the request; the sync framework runs the sync later, not within
        // this call.
        ContentResolver.requestSync(acc, AvrilContract.CONTENT_AUTHORITY, b);
    }
}
