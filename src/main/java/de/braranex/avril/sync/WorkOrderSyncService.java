package de.braranex.avril.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service the sync framework binds to. One WorkOrderSyncAdapter serves the whole process.
 */
public class WorkOrderSyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static WorkOrderSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new WorkOrderSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
