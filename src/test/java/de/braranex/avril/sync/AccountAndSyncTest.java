/*
 * Robolectric tests drive the app's account and sync paths end to end against the server that the
 * StandIn rule runs with its sample data. The authenticator and login screen add an account, and
 * the sync adapter pulls jobs into the app's provider and pushes local changes back.
 * AvrilRESTHelper's calls are also checked directly. BackgroundTasks.queue() is called before each
 * test, and BackgroundTasks.runAll() after each sign-in and sync, so queued background work
 * finishes before the assertions. The rest helper changes server state as bob or alice to set up a
 * case, or reads it back to check what the device sent.
 */
package de.braranex.avril.sync;

import static de.braranex.avril.testing.AppScreens.addAccount;
import static de.braranex.avril.testing.AppScreens.awaitTitles;
import static de.braranex.avril.testing.AppScreens.startMainScreen;
import static de.braranex.avril.testing.StandIn.rest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.braranex.androidsurvey.Util;
import de.braranex.avril.AvrilApplication;
import de.braranex.avril.R;
import de.braranex.avril.auth.AccountGeneral;
import de.braranex.avril.auth.LoginActivity;
import de.braranex.avril.model.Job;
import de.braranex.avril.rest.AvrilRESTHelper;
import de.braranex.avril.testing.AppStatics;
import de.braranex.avril.testing.AuthenticatorAccountManagerShadow;
import de.braranex.avril.testing.BackgroundTasks;
import de.braranex.avril.testing.BoundServices;
import de.braranex.avril.testing.StandIn;
import de.braranex.avril.testing.SyncManagerShim;
import de.braranex.avril.testing.SyncStatusShadow;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.util.AttachmentsHelper;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Accounts and sync through the app's authenticator, login screen and sync service, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SyncStatusShadow.class, AuthenticatorAccountManagerShadow.class})
public class AccountAndSyncTest {
    // Same name and type as the account AppScreens.addAccount creates, so sync() and the account
    // assertions target the account the tests add.
    private static final Account ALICE = new Account("alice", AccountGeneral.ACCOUNT_TYPE);
    // Written into job 7's survey_a column by syncThenResolveJob7Locally and expected back
    // unchanged as the server's surveyAnswers string.
    private static final String ANSWERS = "{\"finding\":\"Seal replaced\",\"state\":\"ok\"}";

    @Rule
    public AppStatics appStatics = new AppStatics();

    // The expectations rest on this sample data: user alice with password secret and id u1, open
    // job 7 "Fix pump" with the attachment "site plan.txt", questionnaire 1 "Inspection", and a
    // job 8.
    @Rule
    public StandIn server = new StandIn(StandIn.SAMPLE_DATA);

    private final Context app = RuntimeEnvironment.getApplication();
    // Set by loginScreenOfAddAccount and read after sign-in for the result bundle; it stays null
    // in tests that never open the login screen.
    private AccountManagerFuture<Bundle> added;

    @Before
    public void queueBackgroundTasksAndServeMqtt() {
        BackgroundTasks.queue();
        BoundServices.serve(MqttService.class);
    }

    @Test
    public void addAccountSignsInOnTheLoginScreenAndStoresPasswordAndToken() throws Exception {
        LoginActivity login = loginScreenOfAddAccount();

        signIn(login, "alice", "secret");

        // A finishing login screen means the sign-in succeeded and the result went back to the
        // addAccount caller, whose future now holds the account name.
        assertTrue(login.isFinishing());
        assertEquals("alice", added.getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
        AccountManager accounts = AccountManager.get(app);
        assertArrayEquals(new Account[] {ALICE}, accounts.getAccountsByType(AccountGeneral.ACCOUNT_TYPE));
        assertEquals("secret", accounts.getPassword(ALICE));
        // The token is stored under the sync adapter's token type, and the server accepts it:
        // getUser resolves alice to id u1.
        String token = accounts.peekAuthToken(ALICE, WorkOrderSyncAdapter.AUTH_TOKEN_TYPE);
        assertEquals("u1", AvrilRESTHelper.getUser(token, "alice").getId());
    }

    @Test
    public void wrongOrEmptyPasswordIsRefusedOnScreenAndAddsNoAccount() throws Exception {
        LoginActivity login = loginScreenOfAddAccount();
        TextView error = login.findViewById(R.id.login_error);

        signIn(login, "alice", "wrong");
        assertEquals(View.VISIBLE, error.getVisibility());
        // The failure text is the failed string formatted with an empty argument, so startsWith
        // checks only its fixed prefix, whatever detail follows.
        assertTrue(error.getText().toString().startsWith(login.getString(R.string.login_error_failed, "")));

        // An empty password gets its own message in the same error view, replacing the earlier
        // failure text.
        signIn(login, "alice", "");
        assertEquals(login.getString(R.string.login_error_empty), error.getText().toString());

        // Neither attempt closes the screen or adds an account.
        assertFalse(login.isFinishing());
        assertEquals(0, AccountManager.get(app).getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length);
    }

    @Test
    public void syncDownFillsTheInboxAndAlarmsWhenJobsChangeLater() throws Exception {
        // Bob resolves job 8 on the server before the device's first sync, so that sync must leave
        // it out.
        rest("bob", "PUT", "/jobservice", "{\"id\":8,\"resolved\":true}");
        addAccount();
        WorkOrderListActivity list = startMainScreen().get();

        assertFalse(sync().hasError());

        awaitTitles(list, "Fix pump");
        assertEquals(0, count("id=8")); // the first sync pulls open jobs only
        // The attachment is downloaded byte for byte to the path AttachmentsHelper computes for
        // job 7.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/sample/attachments/7/site plan.txt")),
                Files.readAllBytes(Paths.get(AttachmentsHelper.calcAttachmentFullPathName("7", "site plan.txt"))));
        try (Cursor questionnaires = app.getContentResolver().query(AvrilContract.Questionnaire.CONTENT_URI,
                new String[] {"title"}, "id=1", null, null)) {
            assertTrue(questionnaires.moveToFirst());
            assertEquals("Inspection", questionnaires.getString(0));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Filling the inbox for the first time posts no change notification; only the later change
        // below does.
        assertNull(shadowOf(notifications).getNotification(WorkOrderSyncAdapter.TASKLIST_CHANGED));

        // Bob renames job 7 on the server; the refresh menu item then requests the sync that
        // sync() runs.
        rest("bob", "PUT", "/jobservice", "{\"id\":7,\"title\":\"Fix pump today\"}");
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_refresh));
        assertFalse(sync().hasError());

        awaitTitles(list, "Fix pump today");
        Notification changed = shadowOf(notifications).getNotification(WorkOrderSyncAdapter.TASKLIST_CHANGED);
        assertEquals("The task list has been changed.", changed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Besides the notification, the change starts the list screen with SHOW_ALARM set.
        Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WorkOrderListActivity.class.getName(), alarm.getComponent().getClassName());
        assertTrue(alarm.getBooleanExtra("SHOW_ALARM", false));
    }

    @Test
    public void syncUpSendsAResolvedJobWithAnswersAndFilesAndCreatesANewJobOnce() throws Exception {
        syncThenResolveJob7Locally();
        // A file in job 7's upload directory is what the sync should send to /attachments/7/.
        File photo = new File(Util.calcForUploadDirName(7), "photo.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        ContentValues made = new ContentValues(); // a job made on the device: no server id yet
        made.put("id", 0);
        made.put("userId", "u1");
        made.put("title", "Replace gasket");
        made.put("dirty", 1);
        app.getContentResolver().insert(AvrilContract.WorkOrder.CONTENT_URI, made);

        SyncUtils.TriggerRefresh(app);
        assertFalse(sync().hasError());
        // After the first upload sync, job 7 keeps resolved=1 and its dirty flag is cleared.
        assertEquals(1, count("id=7 AND resolved=1 AND dirty=0 AND userId='u1' AND created_at=1700000000000"));
        // A second sync checks that the device-made job is not sent again: the server must hold
        // exactly one "Replace gasket".
        SyncUtils.TriggerRefresh(app);
        assertFalse(sync().hasError());

        assertEquals(1, rest("alice", "GET", "/jobservice", null).getAsJsonArray("jobs").asList().stream()
                .filter(job -> "Replace gasket".equals(job.getAsJsonObject().get("title").getAsString())).count());
        JsonObject job = rest("bob", "GET", "/jobservice/7", null).getAsJsonObject("job");
        assertTrue(job.get("resolved").getAsBoolean());
        assertEquals(ANSWERS, job.get("surveyAnswers").getAsString());
        try (InputStream uploaded = new URL(AvrilApplication.getAvrilServerPrefix() + "/attachments/7/photo.jpg").openStream()) {
            assertArrayEquals(new byte[] {1, 2, 3}, uploaded.readAllBytes());
        }
    }

    @Test
    public void aBatchNotifiesTheQuestionnairesItChanges() throws Exception {
        List<Uri> notified = new ArrayList<>();
        // With notifyForDescendants false, only notifications on exactly this URI are recorded, so
        // the list shows one notification for the one insert.
        app.getContentResolver().registerContentObserver(AvrilContract.Questionnaire.CONTENT_URI, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        notified.add(uri);
                    }
                });
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(AvrilContract.Questionnaire.CONTENT_URI)
                .withValue("id", 5).withValue("title", "Audit").build());

        app.getContentResolver().applyBatch(AvrilContract.CONTENT_AUTHORITY, batch);

        assertEquals(List.of(AvrilContract.Questionnaire.CONTENT_URI), notified);
    }

    @Test
    public void uploadAttachmentSendsTheJobsFilesAndNoJob() throws Exception {
        File sketch = new File(Util.calcForUploadDirName(8), "sketch.png");
        sketch.getParentFile().mkdirs();
        Files.write(sketch.toPath(), new byte[] {4, 5});
        Job job = new Job();
        job.setId(8);

        // A fresh token from alice's credentials; the upload sends only job 8's files.
        assertTrue(AvrilRESTHelper.uploadAttachment(AvrilRESTHelper.fetchAuthToken("alice", "secret"), job));

        try (InputStream uploaded = new URL(AvrilApplication.getAvrilServerPrefix() + "/attachments/8/sketch.png").openStream()) {
            assertArrayEquals(new byte[] {4, 5}, uploaded.readAllBytes());
        }
        // The server still lists two jobs, so the upload created none.
        assertEquals(2, rest("alice", "GET", "/jobservice", null).getAsJsonArray("jobs").size());
    }

    @Test
    public void changePasswordSendsANonLatinPasswordAndFailsWhenTheServerIsUnreachable() throws Exception {
        String token = AvrilRESTHelper.fetchAuthToken("alice", "secret");

        // A Cyrillic password; signing in with it afterwards shows it reached the server intact.
        assertTrue(AvrilRESTHelper.changePassword(token, "пароль"));
        assertNotNull(AvrilRESTHelper.fetchAuthToken("alice", "пароль"));

        // With the server stopped, changePassword returns false instead of throwing.
        server.stop();
        assertFalse(AvrilRESTHelper.changePassword(token, "secret"));
    }

    @Test
    public void refusedTokenOrUnreachableServerCountsTheErrorAndLeavesLocalDataAlone() throws Exception {
        syncThenResolveJob7Locally();
        // Snapshot, including the dirty job 7, that neither failed sync may alter.
        List<ContentValues> before = localJobs();

        // Alice changes her password on the server, so the device's stored credentials are
        // refused.
        rest("alice", "PUT", "/userservice/changePassword", "changed");
        SyncUtils.TriggerRefresh(app);
        SyncResult refused = sync();
        // The refusal may surface as an auth or an I/O exception; exactly one is counted.
        assertEquals(1, refused.stats.numAuthExceptions + refused.stats.numIoExceptions);
        assertEquals(before, localJobs());

        // Now the server is unreachable; again exactly one error is counted and the rows stay
        // unchanged.
        server.stop();
        SyncUtils.TriggerRefresh(app);
        SyncResult unreachable = sync();
        assertEquals(1, unreachable.stats.numAuthExceptions + unreachable.stats.numIoExceptions);
        assertEquals(before, localJobs());
    }

    // Runs the sync requested for ALICE on the app's authority, then drains the queued background
    // tasks so work posted during the sync is done before the caller asserts.
    private static SyncResult sync() throws Exception {
        SyncResult result = SyncManagerShim.runRequestedSync(ALICE, AvrilContract.CONTENT_AUTHORITY);
        BackgroundTasks.runAll();
        return result;
    }

    /** The login screen that AccountManager.addAccount starts from its caller's activity (e.g. the settings). */
    private LoginActivity loginScreenOfAddAccount() {
        // A bare activity stands for the caller, because AccountManager starts the authenticator's
        // login intent from it.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        added = AccountManager.get(app).addAccount(AccountGeneral.ACCOUNT_TYPE,
                WorkOrderSyncAdapter.AUTH_TOKEN_TYPE, null, null, settings, null, null);
        // The intent the caller started is built into a real LoginActivity, so the test drives the
        // screen the user would see.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_sign_in).performClick();
        // Runs the sign-in's queued request so its outcome shows before the caller's assertions.
        BackgroundTasks.runAll();
    }

    /** A first sync, then what the details screen's resolve writes to job 7: resolved, the survey answers, dirty. */
    private void syncThenResolveJob7Locally() throws Exception {
        addAccount();
        SyncUtils.TriggerRefresh(app);
        sync();
        ContentValues values = new ContentValues();
        values.put("resolved", true);
        values.put("survey_a", ANSWERS);
        values.put("dirty", 1);
        // Exactly one row must change, so the first sync must have stored job 7 under user u1.
        assertEquals(1, app.getContentResolver().update(AvrilContract.WorkOrder.CONTENT_URI, values,
                "id=? AND userId=?", new String[] {"7", "u1"}));
    }

    private int count(String where) {
        try (Cursor rows = app.getContentResolver().query(AvrilContract.WorkOrder.CONTENT_URI, null, where, null, null)) {
            return rows.getCount();
        }
    }

    private List<ContentValues> localJobs() {
        List<ContentValues> rows = new ArrayList<>();
        // Ordered by _id so that two snapshots compare row by row with List.equals.
        try (Cursor cursor = app.getContentResolver().query(AvrilContract.WorkOrder.CONTENT_URI, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }
}
