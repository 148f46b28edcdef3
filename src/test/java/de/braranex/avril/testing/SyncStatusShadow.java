package de.braranex.avril.testing;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Android's part that Robolectric lacks: the sync manager's status listeners (the list registers one
 * on every resume; Robolectric has no content service behind them).
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {
    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return new Object();
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }
}
