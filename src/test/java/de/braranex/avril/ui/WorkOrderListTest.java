/*
 * Robolectric tests of the app's launch and its main list screen: inbox and done lists, the wipe,
 * come-and-go, the privacy policy and the new-task alarm. Tests seed rows through AppScreens,
 * start or launch the main screen, then check the list adapter's rows, the action bar, menu items,
 * dialogs, toasts, preferences and notifications. Row helpers ask the adapter for fresh views and
 * read typeface style bits and drawable resource ids through Robolectric shadows. The sync adapter
 * is also called directly, to see how the come-and-go state affects a sync run.
 */
package de.braranex.avril.ui;

import static de.braranex.avril.testing.AppScreens.addAccount;
import static de.braranex.avril.testing.AppScreens.answerPrivacyPolicy;
import static de.braranex.avril.testing.AppScreens.awaitTitles;
import static de.braranex.avril.testing.AppScreens.idle;
import static de.braranex.avril.testing.AppScreens.insertWorkOrder;
import static de.braranex.avril.testing.AppScreens.launch;
import static de.braranex.avril.testing.AppScreens.listView;
import static de.braranex.avril.testing.AppScreens.startMainScreen;
import static de.braranex.avril.testing.AppScreens.updateWorkOrder;
import static de.braranex.avril.ui.MainScreen.click;
import static de.braranex.avril.ui.MainScreen.menu;
import static de.braranex.avril.ui.MainScreen.openSettings;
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
import androidx.loader.app.LoaderManager;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.R;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.sync.WorkOrderSyncAdapter;
import de.braranex.avril.testing.AppStatics;
import de.braranex.avril.testing.SyncStatusShadow;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.ui.fragment.WorkOrderListFragment;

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

/** The app's start and its main screen's list: inbox and done, wipe, come and go, privacy policy, new-task alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadow.class)
public class WorkOrderListTest {
    /**
     * JUnit rule applied around each test in this class.
     */
    @Rule
    public AppStatics appStatics = new AppStatics();

    /**
     * Robolectric's application, used for the content resolver, preferences, string resources and
     * system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The row view the list builds for a position. */
    private static View rowView(WorkOrderListActivity activity, int position) {
        // Passing a null convertView makes the adapter build a fresh row for the position,
        // independent of which rows the ListView has laid out.
        ListView listView = listView(activity);
        return listView.getAdapter().getView(position, null, listView);
    }

    private static boolean bold(View row, int id) {
        Typeface typeface = ((TextView) row.findViewById(id)).getTypeface();
        // A null typeface counts as not bold; otherwise only the BOLD bit of the style is tested.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private static int statusIcon(View row) {
        // Identifies the status icon by the resource id its drawable was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
    }

    private static int comeGoIcon(WorkOrderListActivity activity) {
        // Identifies the come-and-go icon the same way, by its drawable's resource id.
        return shadowOf(menu(activity).findItem(R.id.menu_come_go).getIcon()).getCreatedFromResId();
    }

    private int workOrderCount() {
        // Counts every row the provider returns for the work-order URI, with no selection.
        return app.getContentResolver().query(AvrilContract.WorkOrder.CONTENT_URI, null, null, null, null).getCount();
    }

    @Test
    public void launcherShowsOpenUndeletedOrdersNewestFirstModifiedInBoldAndTheSwitchShowsTheDoneList() throws Exception {
        // Four orders: an older open one, a newer open one flagged modified, one with deleted_at
        // set and one resolved, so that the inbox should show only the two open ones.
        insertWorkOrder(21, "Older open order", false, 1_000L);
        updateWorkOrder(insertWorkOrder(22, "Newer <i>open</i> order", false, 2_000L), "modified", 1);
        updateWorkOrder(insertWorkOrder(23, "Deleted order", false, 3_000L), "deleted_at", 2_500L);
        insertWorkOrder(24, "Resolved order", true, 4_000L);

        WorkOrderListActivity activity = startMainScreen().get();

        assertEquals("Inbox", activity.getSupportActionBar().getTitle().toString());
        // Rows are awaited by their raw titles, newest first.
        awaitTitles(activity, "Newer <i>open</i> order", "Older open order");
        View newer = rowView(activity, 0);
        assertEquals("Newer open order", ((TextView) newer.findViewById(R.id.title)).getText().toString());
        // The modified order shows both title and description in bold.
        assertTrue(bold(newer, R.id.title));
        assertTrue(bold(newer, R.id.description));
        assertEquals(R.drawable.ic_status_unsolved, statusIcon(newer));
        assertFalse(bold(rowView(activity, 1), R.id.title));

        // The done item switches both the action bar title and the list shown.
        click(activity, R.id.menu_done);
        assertEquals("Done", activity.getSupportActionBar().getTitle().toString());
        awaitTitles(activity, "Resolved order");
        assertEquals(R.drawable.ic_status_resolved, statusIcon(rowView(activity, 0)));
    }

    @Test
    public void wipeAsksThenNoOnlySaysCancelledAndYesEmptiesTheDatabaseAndResetsTheCutOffs() throws Exception {
        insertWorkOrder(31, "Open order", false, 1_000L);
        insertWorkOrder(32, "Resolved order", true, 2_000L);
        WorkOrderListActivity activity = startMainScreen().get();
        awaitTitles(activity, "Open order");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Three cut-off timestamps are stored with commit, so they are written before the wipe
        // runs and their removal can be checked.
        preferences.edit().putLong("last_modified_work_order_remotely", 5_000L)
                .putLong("last_modified_project_remotely", 6_000L)
                .putLong("last_modified_questionnaire_remotely", 7_000L).commit();

        click(activity, R.id.menu_wipe);
        // The negative button only shows the cancelled toast; rows and cut-offs stay as they were.
        wipeDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(2, workOrderCount());
        assertEquals(5_000L, preferences.getLong("last_modified_work_order_remotely", 0));

        click(activity, R.id.menu_wipe);
        // The positive button empties the database, removes the three cut-offs and shows the wipe
        // toast.
        wipeDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.wipe), ShadowToast.getTextOfLatestToast());
        assertEquals(0, workOrderCount());
        // Called with no titles, so it waits for the list to be empty.
        awaitTitles(activity);
        // The list reloads through its own loader; none is left in the activity to feed its adapter.
        assertNull(LoaderManager.getInstance(activity).getLoader(WorkOrderListFragment.LOADER_INBOX));
        assertFalse(preferences.contains("last_modified_work_order_remotely"));
        assertFalse(preferences.contains("last_modified_project_remotely"));
        assertFalse(preferences.contains("last_modified_questionnaire_remotely"));
        // Acceptance of the privacy policy survives the wipe.
        assertTrue(((AvrilApplication) app).isCurrentPrivacyPolicyAccepted());
    }

    private static AlertDialog wipeDialog(WorkOrderListActivity activity) {
        // The wipe dialog is the dialog of the DialogFragment added under tag "tag".
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag")).getDialog();
    }

    @Test
    public void comeAndGoFromTheSettingsShowsTheItemWhichFlipsTheWorkTimesAndGatesTheSync() throws Exception {
        // An account to hand to the directly called sync adapter.
        Account account = addAccount();
        WorkOrderListActivity activity = startMainScreen().get();
        AppPreferences appPreferences = new AppPreferences(app);
        WorkOrderSyncAdapter syncAdapter = new WorkOrderSyncAdapter(app, true);

        // Setting off: no item, and the sync runs (it stops at the missing auth token).
        assertFalse(menu(activity).findItem(R.id.menu_come_go).isVisible());
        // Without an auth token the sync counts exactly one auth exception, which shows it
        // actually ran.
        assertEquals(1, sync(syncAdapter, account).stats.numAuthExceptions);

        ((CheckBoxPreference) openSettings(activity).findPreference("ComeAndGoEnabled")).setChecked(true);

        // Setting on, work not started: the item shows "come" and the sync is skipped.
        assertTrue(menu(activity).findItem(R.id.menu_come_go).isVisible());
        // Before work is started the item shows the come icon.
        assertEquals(R.drawable.ic_come, comeGoIcon(activity));
        // With work not started the sync is skipped, so it records no error.
        assertFalse(sync(syncAdapter, account).hasError());

        click(activity, R.id.menu_come_go);
        // Starting work stores a positive start time in the tray preferences and flips the icon to
        // go.
        assertTrue(appPreferences.getLong("work_started_at", 0) > 0);
        assertEquals(R.drawable.ic_go, comeGoIcon(activity));
        assertEquals(1, sync(syncAdapter, account).stats.numAuthExceptions);

        // Waits 2 ms so the stop timestamp is strictly greater than the start in milliseconds.
        Thread.sleep(2);
        click(activity, R.id.menu_come_go);
        assertTrue(appPreferences.getLong("work_stopped_at", 0) > appPreferences.getLong("work_started_at", 0));
        assertEquals(R.drawable.ic_come, comeGoIcon(activity));
    }

    /**
     * Runs onPerformSync synchronously with a fresh SyncResult and no provider client, so the
     * result can be read right after.
     */
    private static SyncResult sync(WorkOrderSyncAdapter syncAdapter, Account account) {
        SyncResult result = new SyncResult();
        syncAdapter.onPerformSync(account, new Bundle(), AvrilContract.CONTENT_AUTHORITY, null, result);
        return result;
    }

    @Test
    public void privacyPolicyIsAskedUntilAcceptedAndDecliningLeavesItUnaccepted() throws Exception {
        AvrilApplication application = (AvrilApplication) app;
        // Launching shows the privacy dialog, and declining it finishes the activity and leaves
        // the policy unaccepted.
        WorkOrderListActivity first = (WorkOrderListActivity) launch().get();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        answerPrivacyPolicy(false);
        assertTrue(first.isFinishing());
        assertFalse(application.isCurrentPrivacyPolicyAccepted());

        WorkOrderListActivity second = (WorkOrderListActivity) launch().get();
        AlertDialog askedAgain = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second launch asks again with a new dialog, as the policy is still not accepted.
        assertNotSame(asked, askedAgain);
        answerPrivacyPolicy(true);
        assertFalse(second.isFinishing());
        assertTrue(application.isCurrentPrivacyPolicyAccepted());

        launch();
        // After acceptance a third launch shows no new dialog, so the latest one is still the last
        // one asked.
        assertSame(askedAgain, ShadowDialog.getLatestDialog());
    }

    @Test
    public void showAlarmAlertsTheUserAndCancelsTheSyncNotificationOnStartAndInARunningList() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // As the sync starts the list (WorkOrderSyncAdapter.startAlarm).
        Intent alarm = new Intent(app, WorkOrderListActivity.class).putExtra("SHOW_ALARM", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The already running list, for the onNewIntent case.
        ActivityController<WorkOrderListActivity> running = startMainScreen();

        // In the running list (onNewIntent), then in one that the alarm starts (onCreate).
        for (Runnable deliver : new Runnable[] {() -> running.newIntent(alarm),
                () -> Robolectric.buildActivity(WorkOrderListActivity.class, alarm).setup()}) {
            // The dialog shown before delivery, so the test can prove a new one appears.
            AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
            // The notification is posted before each delivery, so its cancellation can be seen for
            // both the onNewIntent and the onCreate path.
            notifications.notify(WorkOrderSyncAdapter.TASKLIST_CHANGED,
                    new Notification.Builder(app, "my_channel_id_01").setContentTitle("Avril").build());
            deliver.run();
            idle();
            AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotSame(before, shown);
            assertTrue(shown.isShowing());
            assertEquals(app.getString(R.string.alarm_new_or_changed_work_orders),
                    ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
            // The alarm cancels the task-list notification.
            assertNull(shadowOf(notifications).getNotification(WorkOrderSyncAdapter.TASKLIST_CHANGED));
        }
    }
}
