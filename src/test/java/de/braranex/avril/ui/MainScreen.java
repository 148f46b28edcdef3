package de.braranex.avril.ui;

import static de.braranex.avril.testing.AppScreens.answerPrivacyPolicy;
import static de.braranex.avril.testing.AppScreens.idle;
import static de.braranex.avril.testing.AppScreens.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.braranex.avril.R;
import de.braranex.avril.auth.AccountGeneral;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.ui.fragment.WorkOrderListFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;

/** The main screen as the tests of this package drive it. */
final class MainScreen {
    private MainScreen() {
    }

    /** The launcher activity after the first start's privacy policy and storage request are accepted. */
    @SuppressWarnings("unchecked")
    static ActivityController<WorkOrderListActivity> startController() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<WorkOrderListActivity> controller = (ActivityController<WorkOrderListActivity>) launch();
        answerPrivacyPolicy(true);
        return controller;
    }

    static WorkOrderListActivity start() throws Exception {
        return startController().get();
    }

    static Fragment shown(WorkOrderListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static ListView listView(WorkOrderListActivity activity) {
        return ((WorkOrderListFragment) shown(activity)).getListView();
    }

    /** Waits until the list's loader (on a background thread) has delivered this many rows. */
    static void awaitRows(WorkOrderListActivity activity, int expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (listView(activity).getAdapter().getCount() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(expected, listView(activity).getAdapter().getCount());
    }

    /** Taps the row with this title, as the user does. */
    static void tap(WorkOrderListActivity activity, String title) {
        ListView listView = listView(activity);
        ListAdapter adapter = listView.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Cursor row = (Cursor) adapter.getItem(position);
            if (title.equals(row.getString(row.getColumnIndexOrThrow("title")))) {
                listView.performItemClick(adapter.getView(position, null, listView), position, adapter.getItemId(position));
                idle();
                return;
            }
        }
        throw new AssertionError("No row " + title);
    }

    static void click(WorkOrderListActivity activity, int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
        idle();
    }

    /** The action bar's menu as Android prepares it for display. */
    static Menu menu(WorkOrderListActivity activity) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(activity).getOptionsMenu();
    }

    /** Writes columns of a row through the app's provider. */
    static void update(long id, ContentValues values) {
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(AvrilContract.WorkOrder.CONTENT_URI, values, "_id=?", new String[]{"" + id});
    }

    static ContentValues values(Object... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof String) {
                values.put((String) keysAndValues[i], (String) value);
            } else if (value instanceof Float) {
                values.put((String) keysAndValues[i], (Float) value);
            } else {
                values.put((String) keysAndValues[i], ((Number) value).longValue());
            }
        }
        return values;
    }

    /** A row read back through the app's provider. */
    static ContentValues row(long id) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                AvrilContract.WorkOrder.CONTENT_URI, null, "_id=?", new String[]{"" + id}, null)) {
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    /** The device's sync account, as the sign-in adds it. */
    static Account addAccount() {
        Account account = new Account("tech@example.org", AccountGeneral.ACCOUNT_TYPE);
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, "secret", null);
        return account;
    }

    /** The sync requests for the account, as Robolectric's resolver records them. */
    static ShadowContentResolver.Status syncStatus(Account account) {
        return ShadowContentResolver.getStatus(account, AvrilContract.CONTENT_AUTHORITY, true);
    }
}
