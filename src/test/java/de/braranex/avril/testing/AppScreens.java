package de.braranex.avril.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import de.braranex.avril.R;
import de.braranex.avril.auth.AccountGeneral;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.ui.fragment.WorkOrderListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app the way Android does, drives its list and puts data in through its own provider. */
public final class AppScreens {
    private AppScreens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until done or the time is up (loaders, the log's zip and paho's callbacks
     * work on other threads); tells which.
     */
    public static boolean await(long millis, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** The activity that the manifest's launcher intent names, created, started and resumed. */
    public static ActivityController<?> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> activityClass = Class.forName(intent.getComponent().getClassName());
        ActivityController<?> controller = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), intent);
        controller.setup();
        idle();
        return controller;
    }

    /** Answers the privacy-policy dialog of the first start. */
    public static void answerPrivacyPolicy(boolean accept) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The launcher's main screen after the user accepted the privacy policy and granted storage. */
    @SuppressWarnings("unchecked")
    public static ActivityController<WorkOrderListActivity> startMainScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<WorkOrderListActivity> controller = (ActivityController<WorkOrderListActivity>) launch();
        answerPrivacyPolicy(true);
        return controller;
    }

    public static ListView listView(WorkOrderListActivity activity) {
        return ((WorkOrderListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getListView();
    }

    /** The titles of the list's rows, as its loader delivered them. */
    public static List<String> titles(WorkOrderListActivity activity) {
        ListAdapter adapter = listView(activity).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int position = 0; adapter != null && position < adapter.getCount(); position++) {
            Cursor row = (Cursor) adapter.getItem(position);
            titles.add(row.getString(row.getColumnIndexOrThrow("title")));
        }
        return titles;
    }

    /** Waits for the list's loader (on a background thread) to show these rows, in this order. */
    public static void awaitTitles(WorkOrderListActivity activity, String... expected) throws InterruptedException {
        await(10_000, () -> titles(activity).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), titles(activity));
    }

    /** Taps the row with this title once the loader shows it, as the user does. */
    public static void tap(WorkOrderListActivity activity, String title) throws InterruptedException {
        assertTrue("No row " + title, await(10_000, () -> titles(activity).contains(title)));
        ListView listView = listView(activity);
        int position = titles(activity).indexOf(title);
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position,
                listView.getAdapter().getItemId(position));
        idle();
    }

    /** The device's account of the stand-in's user alice, as the sign-in adds it. */
    public static Account addAccount() {
        Account account = new Account("alice", AccountGeneral.ACCOUNT_TYPE);
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, "secret", null);
        return account;
    }

    /** Inserts a work order row through AvrilContentProvider and returns its local _id. */
    public static long insertWorkOrder(long remoteId, String title, boolean resolved, long updatedAt) {
        ContentValues values = new ContentValues();
        values.put("id", remoteId);
        values.put("title", title);
        values.put("description", "Description of " + title);
        values.put("address", "Main Street " + remoteId);
        values.put("status_id", 1);
        values.put("urgencyId", 1);
        values.put("projectId", 1);
        values.put("created_at", updatedAt);
        values.put("updated_at", updatedAt);
        values.put("deleted_at", 0);
        values.put("resolved", resolved ? 1 : 0);
        values.put("modified", 0);
        values.put("dirty", 0);
        values.put("survey_id", 0);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(AvrilContract.WorkOrder.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Writes columns of the row with this local _id through the app's provider: column, value, column, value... */
    public static void updateWorkOrder(long id, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof String) {
                values.put((String) columnsAndValues[i], (String) value);
            } else if (value instanceof Float) {
                values.put((String) columnsAndValues[i], (Float) value);
            } else {
                values.put((String) columnsAndValues[i], ((Number) value).longValue());
            }
        }
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(AvrilContract.WorkOrder.CONTENT_URI, values, "_id=?", new String[]{"" + id});
    }

    /** The row with this local _id, read back through the app's provider. */
    public static ContentValues workOrder(long id) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                AvrilContract.WorkOrder.CONTENT_URI, null, "_id=?", new String[]{"" + id}, null)) {
            assertTrue(cursor.moveToFirst());
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }
}
