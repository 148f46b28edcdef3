package de.braranex.avril.ui;

import static de.braranex.avril.testing.AppScreens.answerPrivacyPolicy;
import static de.braranex.avril.testing.AppScreens.idle;
import static de.braranex.avril.testing.AppScreens.insertWorkOrder;
import static de.braranex.avril.testing.AppScreens.launch;
import static de.braranex.avril.ui.MainScreen.addAccount;
import static de.braranex.avril.ui.MainScreen.awaitRows;
import static de.braranex.avril.ui.MainScreen.click;
import static de.braranex.avril.ui.MainScreen.listView;
import static de.braranex.avril.ui.MainScreen.menu;
import static de.braranex.avril.ui.MainScreen.start;
import static de.braranex.avril.ui.MainScreen.startController;
import static de.braranex.avril.ui.MainScreen.syncStatus;
import static de.braranex.avril.ui.MainScreen.update;
import static de.braranex.avril.ui.MainScreen.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.R;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.sync.WorkOrderSyncAdapter;
import de.braranex.avril.testing.AppStatics;
import de.braranex.avril.testing.SyncStatusShadow;
import de.braranex.avril.ui.activity.SettingsActivity;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.ui.fragment.AskWipeDialogFragment;
import de.braranex.avril.ui.fragment.LogPreferencesFragment;
import de.braranex.avril.util.Utils;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's list: inbox and done, refresh, wipe, come and go, privacy policy, new-task alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadow.class)
public class WorkOrderListTest {
    @Rule
    public AppStatics appStatics = new AppStatics();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The row view the list builds for a position. */
    private static View rowView(WorkOrderListActivity activity, int position) {
        ListView listView = listView(activity);
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private static boolean bold(View row, int id) {
        Typeface typeface = ((TextView) row.findViewById(id)).getTypeface();
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private static int statusIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
    }

    private static int comeGoIcon(WorkOrderListActivity activity) {
        return shadowOf(menu(activity).findItem(R.id.menu_come_go).getIcon()).getCreatedFromResId();
    }

    private int workOrderCount() {
        return app.getContentResolver().query(AvrilContract.WorkOrder.CONTENT_URI, null, null, null, null).getCount();
    }

    @Test
    public void inboxShowsOpenUndeletedOrdersNewestFirstModifiedInBoldAndTheDoneListResolvedOnes() throws Exception {
        insertWorkOrder(21, "Older open order", false, 1_000L);
        update(insertWorkOrder(22, "Newer <i>open</i> order", false, 2_000L), values("modified", 1));
        update(insertWorkOrder(23, "Deleted order", false, 3_000L), values("deleted_at", 2_500L));
        insertWorkOrder(24, "Resolved order", true, 4_000L);

        WorkOrderListActivity activity = start();

        awaitRows(activity, 2);
        View newer = rowView(activity, 0);
        assertEquals("Newer open order", title(newer));
        assertTrue(bold(newer, R.id.title));
        assertTrue(bold(newer, R.id.description));
        assertEquals(R.drawable.ic_status_unsolved, statusIcon(newer));
        View older = rowView(activity, 1);
        assertEquals("Older open order", title(older));
        assertFalse(bold(older, R.id.title));
        assertFalse(bold(older, R.id.description));

        click(activity, R.id.menu_done);
        awaitRows(activity, 1);
        View resolved = rowView(activity, 0);
        assertEquals("Resolved order", title(resolved));
        assertEquals(R.drawable.ic_status_resolved, statusIcon(resolved));
    }

    @Test
    public void refreshRequestsAManualSyncForTheAccount() throws Exception {
        Account account = addAccount();
        WorkOrderListActivity activity = start();
        int requestsBefore = syncStatus(account).syncRequests;

        click(activity, R.id.menu_refresh);

        assertEquals(requestsBefore + 1, syncStatus(account).syncRequests);
        assertTrue(syncStatus(account).syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
    }

    @Test
    public void wipeAsksThenNoOnlySaysCancelledAndYesEmptiesTheDatabaseAndResetsTheCutOffs() throws Exception {
        insertWorkOrder(31, "Open order", false, 1_000L);
        insertWorkOrder(32, "Resolved order", true, 2_000L);
        WorkOrderListActivity activity = start();
        awaitRows(activity, 1);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putLong("last_modified_work_order_remotely", 5_000L)
                .putLong("last_modified_project_remotely", 6_000L)
                .putLong("last_modified_questionnaire_remotely", 7_000L).commit();

        click(activity, R.id.menu_wipe);
        AlertDialog dialog = wipeDialog(activity);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(2, workOrderCount());
        assertEquals(1, listView(activity).getAdapter().getCount());
        assertEquals(5_000L, preferences.getLong("last_modified_work_order_remotely", 0));

        click(activity, R.id.menu_wipe);
        wipeDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.wipe), ShadowToast.getTextOfLatestToast());
        assertEquals(0, workOrderCount());
        awaitRows(activity, 0);
        assertFalse(preferences.contains("last_modified_work_order_remotely"));
        assertFalse(preferences.contains("last_modified_project_remotely"));
        assertFalse(preferences.contains("last_modified_questionnaire_remotely"));
        assertTrue(((AvrilApplication) app).isCurrentPrivacyPolicyAccepted());
    }

    private static AlertDialog wipeDialog(WorkOrderListActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        assertTrue(fragment instanceof AskWipeDialogFragment);
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void comeAndGoFromTheSettingsShowsTheItemWhichFlipsTheWorkTimesAndGatesTheSync() throws Exception {
        Account account = addAccount();
        ActivityController<WorkOrderListActivity> controller = startController();
        WorkOrderListActivity activity = controller.get();
        AppPreferences appPreferences = new AppPreferences(app);
        WorkOrderSyncAdapter syncAdapter = new WorkOrderSyncAdapter(app, true);

        // Setting off: no item, and the sync runs (it stops at the missing auth token).
        assertFalse(menu(activity).findItem(R.id.menu_come_go).isVisible());
        assertEquals(1, sync(syncAdapter, account).stats.numAuthExceptions);

        // The user turns the setting on in the settings screen and comes back.
        click(activity, R.id.menu_settings);
        controller.pause().stop();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ((CheckBoxPreference) ((LogPreferencesFragment) settings.get().getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("ComeAndGoEnabled")).setChecked(true);
        settings.pause().stop().destroy();
        controller.restart().start().resume();
        idle();

        assertTrue(menu(activity).findItem(R.id.menu_come_go).isVisible());
        assertEquals(R.drawable.ic_come, comeGoIcon(activity));
        assertFalse(sync(syncAdapter, account).hasError());

        click(activity, R.id.menu_come_go);
        assertTrue(appPreferences.getLong("work_started_at", 0) > 0);
        assertTrue(Utils.isWorkStarted(appPreferences));
        assertEquals(R.drawable.ic_go, comeGoIcon(activity));
        assertEquals(1, sync(syncAdapter, account).stats.numAuthExceptions);

        Thread.sleep(2);
        click(activity, R.id.menu_come_go);
        assertTrue(appPreferences.getLong("work_stopped_at", 0) > appPreferences.getLong("work_started_at", 0));
        assertFalse(Utils.isWorkStarted(appPreferences));
        assertEquals(R.drawable.ic_come, comeGoIcon(activity));
        assertFalse(sync(syncAdapter, account).hasError());
    }

    private static SyncResult sync(WorkOrderSyncAdapter syncAdapter, Account account) {
        SyncResult result = new SyncResult();
        syncAdapter.onPerformSync(account, new Bundle(), AvrilContract.CONTENT_AUTHORITY, null, result);
        return result;
    }

    @Test
    public void privacyPolicyIsAskedUntilAcceptedAndDecliningLeavesItUnaccepted() throws Exception {
        AvrilApplication application = (AvrilApplication) app;
        WorkOrderListActivity first = (WorkOrderListActivity) launch().get();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        answerPrivacyPolicy(false);
        assertTrue(first.isFinishing());
        assertFalse(application.isCurrentPrivacyPolicyAccepted());

        WorkOrderListActivity second = (WorkOrderListActivity) launch().get();
        AlertDialog askedAgain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(asked, askedAgain);
        assertTrue(askedAgain.isShowing());
        answerPrivacyPolicy(true);
        assertFalse(second.isFinishing());
        assertTrue(application.isCurrentPrivacyPolicyAccepted());
        assertEquals(20190413, PreferenceManager.getDefaultSharedPreferences(app).getInt("privacy_policy_accepted", 0));

        launch();
        assertSame(askedAgain, ShadowDialog.getLatestDialog());
        assertFalse(askedAgain.isShowing());
    }

    @Test
    public void showAlarmAlertsTheUserAndCancelsTheSyncNotificationOnStartAndInARunningList() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // As the sync starts the list (WorkOrderSyncAdapter.startAlarm).
        Intent alarm = new Intent(app, WorkOrderListActivity.class).putExtra("SHOW_ALARM", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ActivityController<WorkOrderListActivity> running = startController();

        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        postSyncNotification(notifications);
        running.newIntent(alarm);
        idle();
        assertAlarmShownAfter(before);
        assertNull(shadowOf(notifications).getNotification(WorkOrderSyncAdapter.TASKLIST_CHANGED));

        before = (AlertDialog) ShadowDialog.getLatestDialog();
        postSyncNotification(notifications);
        Robolectric.buildActivity(WorkOrderListActivity.class, alarm).setup();
        idle();
        assertAlarmShownAfter(before);
        assertNull(shadowOf(notifications).getNotification(WorkOrderSyncAdapter.TASKLIST_CHANGED));
    }

    /** Stands for the notification the sync posts about a changed task list (under the same id). */
    private void postSyncNotification(NotificationManager notifications) {
        notifications.notify(WorkOrderSyncAdapter.TASKLIST_CHANGED,
                new Notification.Builder(app, "my_channel_id_01").setContentTitle("Avril").build());
    }

    private void assertAlarmShownAfter(AlertDialog previous) {
        AlertDialog alarm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(previous, alarm);
        assertTrue(alarm.isShowing());
        assertEquals(app.getString(R.string.alarm_new_or_changed_work_orders),
                ((TextView) alarm.findViewById(android.R.id.message)).getText().toString());
    }
}
