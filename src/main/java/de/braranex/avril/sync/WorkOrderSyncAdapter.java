/*
 * Runs the account sync for work orders. It first checks the ComeAndGo gate, then fetches a fresh
 * auth token and the user. With those it connects MQTT for the user's organisation, pulls
 * questionnaires and then work orders from the REST server, and writes them through the content
 * provider. Each pull starts from a stored "last modified" cut-off, and the newest created or
 * updated time in the batch becomes the next cut-off, kept in SharedPreferences and mirrored in
 * static fields. Dirty local work orders are pushed back after the pull, and attachment folders
 * follow each job. A later sync that brings in non-deleted jobs raises a notification and an alarm
 * screen.
 */
package de.braranex.avril.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.braranex.androidsurvey.Util;
import de.braranex.avril.AvrilApplication;
import de.braranex.avril.R;
import de.braranex.avril.db.DBHelper;
import de.braranex.avril.model.Attachment;
import de.braranex.avril.model.Job;
import de.braranex.avril.model.Project;
import de.braranex.avril.model.Questionnaire;
import de.braranex.avril.model.User;
import de.braranex.avril.mqtt.MqttHandler;
import de.braranex.avril.rest.AvrilRESTHelper;
import de.braranex.avril.rest.RESTException;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.util.AttachmentsHelper;
import de.braranex.avril.util.Utils;
import de.braranex.avril.util.attachment.AttachmentDownloadTask;
import de.braranex.avril.util.attachment.AttachmentUploadTask;
import de.braranex.avril.util.log.AvrilLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import net.grandcentrix.tray.AppPreferences;

/**
 * Created with a Context, from which it takes the content resolver and preferences. The sync
 * framework then calls onPerformSync, which drives every other instance method here. The static
 * insert, update and delete helpers need only a Context and so can be called without an adapter
 * instance.
 */
public class WorkOrderSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Auth token type passed to AccountManager.blockingGetAuthToken on both fetches in
     * fetchAuthToken.
     */
    public static final String AUTH_TOKEN_TYPE = "de.braranex.avril";
    /**
     * Fixed notification id, so a new task-list notification replaces the previous one and
     * cancelNotification can remove it.
     */
    public static final int TASKLIST_CHANGED = 1001;
    /**
     * Static, so it is shared by every adapter instance in the process. It is kept in step with
     * the "last_modified_work_order_remotely" preference by refreshSettings and
     * saveLastModifiedWorkOrder.
     */
    private static long lastModifiedWorkOrderRemotely = 0;
    /**
     * Project cut-off in milliseconds or server units as stored, mirrored from
     * "last_modified_project_remotely"; 0 means no project has been stored yet.
     */
    private static long lastModifiedProject = 0;
    /**
     * Questionnaire cut-off, mirrored from "last_modified_questionnaire_remotely"; 0 makes the
     * first pull ask for everything.
     */
    private static long lastModifiedQuestionnaire = 0;
    private int mNotificationId = 0;
    /**
     * Separate preference store used only for the ComeAndGo flag and the work-started state read
     * in isSyncEnabled.
     */
    private AppPreferences mAppPreferences;

    ContentResolver mContentResolver;
    Context mContext;
    /**
     * Holds the three last-modified keys; it is assigned in initPreferences, so it stays null
     * until init has run.
     */
    SharedPreferences mPreferences;
    /**
     * Kept as a field because SharedPreferences holds registered listeners only weakly. A listener
     * held by nothing else could be collected and stop receiving changes.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Any key change, not only the three cut-off keys, re-reads all three statics through
            // refreshSettings.
            AvrilLog.logI("Changed preference " + key);
            if ("last_modified_work_order_remotely".equals(key))
            {
                long currentValue = prefs.getLong("last_modified_work_order_remotely", -1);
                AvrilLog.logI("Changed preference " + key + "=" + currentValue);
            }
            // Also fires after the adapter's own commits in the saveLastModified methods, which
            // re-reads values that were just written.
            refreshSettings(prefs);
        }
    };
    /**
     * Column order here is the contract for fetchLocalJobs and fetchLocalJobById, which read
     * columns by position. Adding, removing or moving an entry needs the same change in both
     * readers, or every later field shifts into the wrong setter.
     */
    private static final String[] WORKORDERS_PROJECTION = {
            "_id",
            "id",
            "projectId",
            "urgencyId",
            "title",
            "description",
            "address",
            "customField1",
            "customField2",
            "customField3",
            "customField4",
            "customField5",
            "customField6",
            "customField7",
            "customField8",
            "customField9",
            "customField10",
            "customField11",
            "customField12",
            "customField13",
            "customField14",
            "customField15",
            "customField16",
            "customField17",
            "customField18",
            "customField19",
            "customField20",
            "customField21",
            "customField22",
            "customField23",
            "customField24",
            "status_id",
            "updated_at",
            "resolved_at",
            "deleted_at",
            "modified",
            "latitude",
            "longitude",
            "survey_id",
            "survey_q",
            "survey_a",
            "resolved",
            "dirty",
            "userId",
            "created_at"
    };
    /**
     * Read by position in fetchLocalProjects, from _id through updated_at; keep the two in the
     * same order.
     */
    private static final String[] PROJECTS_PROJECTION = {
            "_id",
            "id",
            "orgId",
            "name",
            "description",
            "status",
            "created_at",
            "updated_at"
    };
    /**
     * Read by position in fetchLocalQuestionnaires; the six columns map one-to-one onto the
     * setters there.
     */
    private static final String[] QUESTIONNAIRES_PROJECTION = {
            "_id",
            "id",
            "title",
            "json",
            "template",
            "updated_at"
    };

    /**
     * Both constructors end in init, so the resolver, context and preferences are ready before the
     * framework can call onPerformSync.
     */
    public WorkOrderSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        init(context);
    }

    /**
     * Same setup as the two-argument constructor. allowParallelSyncs is only passed on to the
     * framework; the static cut-off fields are shared either way.
     */
    public WorkOrderSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        init(context);
    }

    /**
     * Loads the cut-offs once at start and then registers the listener, so later changes made by
     * other code are picked up too.
     */
    private void initPreferences() {
        mPreferences = Utils.getPreferences(mContext.getApplicationContext());
        mAppPreferences = new AppPreferences(mContext);
        refreshSettings(mPreferences);

        mPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    /**
     * A missing key reads as 0, which the sync methods treat as "no cut-off" and use to pull the
     * full list.
     */
    private void refreshSettings(SharedPreferences prefs) {
        lastModifiedWorkOrderRemotely = prefs.getLong("last_modified_work_order_remotely", 0);
        lastModifiedProject = prefs.getLong("last_modified_project_remotely", 0);
        lastModifiedQuestionnaire = prefs.getLong("last_modified_questionnaire_remotely", 0);
    }

    /**
     * mContext must be set before initPreferences, which builds both preference stores from it.
     */
    private void init(Context context) {
        mContentResolver = context.getContentResolver();
        mContext = context;
        initPreferences();
    }

    /**
     * MqttHandler.getInstance is called on each sync, but connectToMqtt runs only when the
     * returned handler reports it is not connected. Repeated syncs therefore do not open extra
     * connections.
     */
    private void initMqttHandler(int orgId, String userId) {
        MqttHandler mqttHandler = MqttHandler.getInstance(getContext(), orgId, userId);
        if (! mqttHandler.isConnected()) {
            mqttHandler.connectToMqtt(getContext(), orgId, userId);
        }
    }

    /**
     * Steps run in a fixed order: token, user, MQTT, questionnaires, work orders. Each step needs
     * the token or org id from an earlier one. Any AvrilSyncException aborts the rest, so a
     * questionnaire failure also skips the work-order pull and push for this run.
     */
    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        AvrilLog.log("onPerformSync, " + authority + ", " + bundle);
        // With ComeAndGo on and work not started, the method returns before any network or
        // database access and leaves syncResult untouched.
        if (! isSyncEnabled()) {
            return;
        }

        // Lets direct callers pass null; the local object gives the catch blocks below a stats
        // target to count into.
        if (syncResult == null) {
            syncResult = new SyncResult();
        }
        AccountManager accountManager = AccountManager.get(mContext);
        try {
        String authToken = fetchAuthToken(account, accountManager);

            // The account name is the login sent to the server to look up the user record.
            User user = fetchUser(account, authToken);

        String orgIdStr = user.getOrgId();

        // Integer.valueOf throws NumberFormatException for a missing or non-numeric org id. That
        // exception lands in the generic catch below and is only logged, with no stats counted.
        initMqttHandler(Integer.valueOf(orgIdStr), user.getId());

        syncQuestionnaires(authToken, orgIdStr);

        // Work orders run last and also push local edits, so they see the questionnaires stored by
        // the previous step.
        syncWorkOrders(authToken);
        } catch (AvrilSyncException e) {
            // Auth and I/O counts in syncResult.stats mark the run as failed for the sync
            // framework, which can then retry it later. Other failures are only logged, so the
            // framework sees a successful run.
            if (e.isAuthException) {
                ++syncResult.stats.numAuthExceptions;
            }
            if (e.isConnectionException || e.isIOException) {
                ++syncResult.stats.numIoExceptions;
            }
            AvrilLog.logStackTrace(e);
        } catch (Exception e) {
            AvrilLog.logStackTrace(e);
        }
    }

    /**
     * Truth table: ComeAndGo off gives true; ComeAndGo on with work started gives true; ComeAndGo
     * on with work not started gives false.
     */
    private boolean isSyncEnabled() {
        boolean isComeAndGoEnabled = mAppPreferences.getBoolean("ComeAndGoEnabled", false);
        //sync is disabled only if ComeAndGo feature is on and work is not started
        return ! isComeAndGoEnabled || Utils.isWorkStarted(mAppPreferences);
    }

    /**
     * Pulls changed jobs, sorts each one into update or insert by whether a local row has the same
     * server id, and writes both groups. It then pushes dirty local rows and finally advances the
     * cut-off. Because the push follows the pull, a server copy pulled in this run overwrites the
     * local row before that row is read back as dirty.
     */
    private void syncWorkOrders(String authToken) throws AvrilSyncException {
        // The value read here is replaced two lines down by the newest timestamp in the local jobs
        // table. The table, not the preference, therefore decides what the server is asked for.
        lastModifiedWorkOrderRemotely = mPreferences.getLong("last_modified_work_order_remotely", 0);
        DBHelper db = AvrilApplication.getDBHelper(getContext());

        long lastModified = db.getJobsTable().getLastModifiedTimestamp();
        lastModifiedWorkOrderRemotely = lastModified;

        ArrayList<Job> remoteList;
        try {
            // A 0 cut-off stands for an empty jobs table. That case uses the three-argument
            // listJobs overload with a third argument of 0; every other case uses the two-argument
            // call.
            boolean noJobsInDb = (lastModifiedWorkOrderRemotely == 0);
            if (noJobsInDb) {
                remoteList = AvrilRESTHelper.listJobs(authToken, lastModifiedWorkOrderRemotely, 0);
            } else {
                remoteList = AvrilRESTHelper.listJobs(authToken, lastModifiedWorkOrderRemotely);
            }
        } catch (RESTException e) {
            throw new AvrilSyncException(e);
        }

        //find out which jobs in remote list have local counterparts
        ArrayList<Job> updateOnLocalList = new ArrayList<>();
        ArrayList<Job> insertOnLocalList = new ArrayList<>();
        for (Job remoteJob : remoteList) {
            // Every pulled job, new or existing, is stored with modified = 1.
            remoteJob.setModified(true); //all remote jobs should be persisted in modified state
            // One local query per remote job. A job counts as present only if a row with the same
            // server id exists, whatever its state.
            Job localJob = fetchLocalJobById(remoteJob.getId());

            //no counterpart found, create it on local list
            if (localJob == null) {
                insertOnLocalList.add(remoteJob);
            } else {
                updateOnLocalList.add(remoteJob);
            }
        }

        // Updates run before inserts. Each call returns the largest created_at or updated_at in
        // its list, or 0 for an empty list.
        long lastModifiedOnUpdateLocal = updateJobsLocally(getContext(), updateOnLocalList);
        long lastModifiedOnInsertLocal = insertJobsLocally(getContext(), insertOnLocalList);

        //put all together: last modified
        long lastModifiedRemotelyNew = Math.max(lastModifiedOnInsertLocal, lastModifiedOnUpdateLocal);

        //now push dirty jobs back to the server
        ArrayList<Job> jobsToSyncRemotely = fetchLocalJobs(true);
        // Runs even when nothing was pulled, so local edits are still pushed on a quiet server.
        saveWorkOrdersRemotely(authToken, jobsToSyncRemotely);

        // Example: table cut-off 500 and pulled max 700 leads to notify and save 700. A cut-off of
        // 0 (first sync) saves 700 without notifying. A pulled max of 500 or less changes nothing.
        if (lastModifiedRemotelyNew > lastModifiedWorkOrderRemotely) {
            //on first sync, don't send notification
            if ((lastModifiedWorkOrderRemotely > 0) && ((hasNonDeleted(updateOnLocalList) || hasNonDeleted(insertOnLocalList)))) {
                sendNotification();
                startAlarm();
            }

            saveLastModifiedWorkOrder(lastModifiedRemotelyNew);
        }
    }

    /**
     * Returns on the first job whose deleted_at is 0 or negative. Example: deleted_at values
     * [1700, 0] give true at the second job; an empty list gives false.
     */
    private boolean hasNonDeleted(ArrayList<Job> jobList) {
        boolean retVal = false;
        for (Job job : jobList) {
            if (job.getDeletedAt() <= 0) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Opens the work-order list with SHOW_ALARM set. NEW_TASK is needed because the start comes
     * from the application context rather than from an activity. CLEAR_TOP with SINGLE_TOP reuses
     * a running list screen instead of stacking a new one.
     */
    private void startAlarm() {
        Intent alarmActivity = new Intent(getContext().getApplicationContext(), WorkOrderListActivity.class);
        alarmActivity.putExtra("SHOW_ALARM", true);
        alarmActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().getApplicationContext().startActivity(alarmActivity);
    }

    /**
     * Jobs with a server id are updated and then read back. Jobs with id 0 are created and their
     * row is marked clean, so they are not created again. The first REST failure stops the loop,
     * so jobs after it are left dirty and are retried on the next run.
     */
    private void saveWorkOrdersRemotely(String authToken, ArrayList<Job> localList) throws AvrilSyncException {
        // localList comes from fetchLocalJobs, which returns an empty list rather than null, so
        // this loop starts from zero items when nothing is dirty.
        AvrilLog.log("saveWorkOrdersRemotely localList.size()=" + (localList == null ? "0" : ""+localList.size()));
        try {
            for (Job job : localList) {
                // A server id of 0 marks a row created on the device that has not yet been sent.
                if (job.getId() > 0) { //0 id means non-existent job
                    AvrilRESTHelper.updateJob(authToken, job);

                    // The upload task receives the local row id and the server id as strings, in
                    // that order.
                    AttachmentUploadTask uploadTask = new AttachmentUploadTask();
                    uploadTask.execute(Long.toString(job.getRowId()), Long.toString(job.getId()));

                    if (Utils.hasSignatures(job.getId())) {
                        AvrilRESTHelper.createJob(authToken, job);
                    }

                    // Reading the job back gives the server's updated_at. The row is then stored
                    // clean with that time, so the edit is not pushed again and matches what a
                    // later pull would return.
                    Job remoteJob = AvrilRESTHelper.fetchJob(authToken, job.getId(), job.getProjectId());
                    job.setUpdatedAt(remoteJob.getUpdatedAt());
                    job.setDirty(false);
                    // Matches on the server id, so the row read earlier from the table is
                    // overwritten in full with the job's current fields.
                    updateJobLocally(getContext(), job);
                } else {
                    AvrilRESTHelper.createJob(authToken, job);
                    // Only the dirty flag is cleared, and the match is on the local _id because
                    // this row has no server id yet.
                    ContentValues clean = new ContentValues();
                    clean.put("dirty", 0);
                    getContext().getContentResolver().update(AvrilContract.WorkOrder.CONTENT_URI, clean, "_id=?", new String[]{"" + job.getRowId()});
                }
            }
        } catch (RESTException e) {
            AvrilLog.logE("saveWorkOrdersRemotely exception=" + e);
            throw new AvrilSyncException(e);
        }
    }

    /**
     * Any RESTException from the lookup becomes an AvrilSyncException without the auth or
     * connection flags, so onPerformSync only logs it.
     */
    private User fetchUser(Account account, String authToken) throws AvrilSyncException {
        try {
            return AvrilRESTHelper.getUser(authToken, account.name);
        } catch (RESTException e) {
            AvrilLog.logE("fetchUser exception=" + e);
            throw new AvrilSyncException(e);
        }
    }


    /**
     * Returns whatever AvrilRESTHelper.updateUser reports. Both REST and other exceptions are
     * rethrown as AvrilSyncException, so false means the call finished but did not succeed.
     */
    private boolean updateUser(String authToken, User user) throws AvrilSyncException {
        boolean retVal = false;
        try {
            retVal = AvrilRESTHelper.updateUser(authToken, user);
        } catch (RESTException e) {
            AvrilLog.logE("updateUser REST exception=" + e);
            throw new AvrilSyncException(e);
        } catch (Exception e) {
            AvrilLog.logE("updateUser exception=" + e);
            throw new AvrilSyncException(e);
        }

        return retVal;
    }

    /**
     * Fetches a token, invalidates it and fetches again. The second call cannot be served from
     * AccountManager's cache and goes back to the authenticator for a current token.
     */
    private String fetchAuthToken(Account account, AccountManager accountManager) throws AvrilSyncException {
        String retVal = null;
        try {
            retVal = accountManager.blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);

            // A null first token is treated as an auth failure before invalidateAuthToken can be
            // called with null.
            if (null == retVal) {
                AvrilSyncException syncException = new AvrilSyncException("Can't fetch auth token. Please check connection parameters.");
                syncException.isAuthException = true;
                throw syncException;
            }

            // Invalidation is keyed by account type and token value, so only this cached token is
            // dropped.
            accountManager.invalidateAuthToken(account.type, retVal);

            // refetch token
            retVal = accountManager.blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);
        } catch (Exception e) {
            // Every exception raised in the block, including the one built for a null token,
            // leaves as an AvrilSyncException flagged as an auth failure. onPerformSync counts
            // that as numAuthExceptions.
            AvrilLog.logE("fetchAuthToken exception=" + e);
            AvrilSyncException syncException = new AvrilSyncException(e);
            syncException.isAuthException = true;
            throw syncException;
        }
        return retVal;
    }

    /**
     * Merges projects changed since the project cut-off from both sides by server id and comparing
     * updated_at. Only the list of newer remote projects is written locally.
     */
    private void syncProjects(String authToken, String orgIdStr) throws AvrilSyncException {
        lastModifiedProject = mPreferences.getLong("last_modified_project_remotely", 0);
        ArrayList<Project> localList = fetchLocalProjects(getContext(), lastModifiedProject);
        ArrayList<Project> remoteList;
        try {
            // Both the server query and the local query use the project cut-off.
            remoteList = AvrilRESTHelper.listProjects(authToken, orgIdStr, lastModifiedProject);
        } catch (RESTException e) {
            throw new AvrilSyncException(e);
        }

        // Runs the merge only when at least one side has projects newer than the cut-off.
        if (((localList != null) && (localList.size() != 0)) || ((remoteList != null) && (remoteList.size() != 0))) {
            ArrayList<Project> updateOnServerList = new ArrayList<>();
            ArrayList<Project> updateOnLocalList = new ArrayList<>();

            //find out which local projects are not in remote list
            for (Project localProject : localList) {
                // Nested scan is O(local × remote). Each match removes that remote project, so
                // whatever remains in remoteList after the outer loop exists only on the server.
                boolean found = false;
                for (Project remoteProject : remoteList) {
                    if (remoteProject.getId() == localProject.getId()) {
                        found = true;
                        // Example: local id 7 at 200 with remote id 7 at 300 puts the remote copy
                        // in the local list. Remote at 150 puts the local copy in the server list.
                        // Equal times add nothing.
                        if (remoteProject.getUpdatedAt() != localProject.getUpdatedAt()) {
                            if (remoteProject.getUpdatedAt() > localProject.getUpdatedAt()) {
                                updateOnLocalList.add(remoteProject);
                            } else {
                                updateOnServerList.add(localProject);
                            }
                        }
                        // Removing inside the inner loop is followed straight away by break, so
                        // the inner iterator is not advanced after the change.
                        remoteList.remove(remoteProject); //now we gradually destroy remote list
                        break;
                    }
                }

                if (! found) {
                    updateOnServerList.add(localProject);
                }
            }

            // Projects left over are unknown locally and are all taken for local insert or update.
            for (Project remoteProject : remoteList) {
                updateOnLocalList.add(remoteProject);
            }

            // saveProjectsLocally returns the largest created_at or updated_at among saved
            // projects, or 0 when the list is empty.
            long lastModifiedNew = saveProjectsLocally(updateOnLocalList);

            // The cut-off only moves forward; a batch with older times leaves it unchanged.
            if (lastModifiedNew > lastModifiedProject) {
                saveLastModifiedProject(lastModifiedNew);
            }
        }
    }

    /**
     * Same merge pattern as projects but one-way: only remote questionnaires that are newer or
     * unknown locally are saved. A local copy with the newer time is left as it is.
     */
    private void syncQuestionnaires(String authToken, String orgIdStr) throws AvrilSyncException {
        lastModifiedQuestionnaire = mPreferences.getLong("last_modified_questionnaire_remotely", 0);
        ArrayList<Questionnaire> localList = fetchLocalQuestionnaires(getContext(), lastModifiedQuestionnaire);
        ArrayList<Questionnaire> remoteList;
        try {
            remoteList = AvrilRESTHelper.listQuestionnaires(authToken, orgIdStr, lastModifiedQuestionnaire);
        } catch (RESTException e) {
            AvrilLog.logE("RESTException on questionnaire sync: " + e);
            throw new AvrilSyncException(e);
        }

        // When both queries came back null or empty, nothing is written and the cut-off stays.
        if (((localList != null) && (localList.size() != 0)) || ((remoteList != null) && (remoteList.size() != 0))) {
            ArrayList<Questionnaire> updateOnLocalList = new ArrayList<>();

            //find out which local questionnaires have newer remote counterparts
            if (localList == null) {
                // fetchLocalQuestionnaires returns null when the provider gives no cursor; an
                // empty list lets the loop below run zero times.
                localList = new ArrayList<>();
            }
            for (Questionnaire localQuestionnaire : localList) {
                for (Questionnaire remoteQuestionnaire : remoteList) {
                    if (remoteQuestionnaire.getId() == localQuestionnaire.getId()) {
                        if (remoteQuestionnaire.getUpdatedAt() != localQuestionnaire.getUpdatedAt()) {
                            if (remoteQuestionnaire.getUpdatedAt() > localQuestionnaire.getUpdatedAt()) { //only questionnaires from remote list need to be downloaded. No uploads possible.
                                updateOnLocalList.add(remoteQuestionnaire);
                            }
                        }
                        // Each matched remote entry is removed whether or not it was newer, so it
                        // is not re-added by the leftover loop below.
                        remoteList.remove(remoteQuestionnaire); //now we gradually destroy remote list
                        break;
                    }
                }
            }

            // Remote questionnaires with no local match newer than the cut-off are saved.
            // saveQuestionnairesLocally updates an existing row or inserts a new one.
            for (Questionnaire remoteQuestionnaire : remoteList) {
                updateOnLocalList.add(remoteQuestionnaire);
            }

            // The new cut-off is the largest updated_at saved; created_at plays no part for
            // questionnaires.
            long lastModifiedNew = saveQuestionnairesLocally(updateOnLocalList);

            if (lastModifiedNew > lastModifiedQuestionnaire) {
                saveLastModifiedQuestionnaire(lastModifiedNew);
            }
        }
    }

    /**
     * Builds one insert per job and applies them as a single batch. It returns the largest
     * created_at or updated_at. Example: jobs (created 100, updated 250) and (created 300, updated
     * 0) return 300; an empty list returns 0 and applies nothing.
     */
    public static long insertJobsLocally(Context context, ArrayList<Job> jobList) throws AvrilSyncException {
        AvrilLog.log("insertJobsLocally jobList.size()=" + jobList.size());
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        long maxLastModified = 0;
        for (Job job : jobList) {
            if (job.getCreatedAt() > maxLastModified) {
                maxLastModified = job.getCreatedAt();
            }
            if (job.getUpdatedAt() > maxLastModified) {
                maxLastModified = job.getUpdatedAt();
            }

            AvrilLog.log("insertJobsLocally inserting job id=" + job.getId() + " title=" + job.getTitle());
            // Values are written by column name, so their order here need not follow
            // WORKORDERS_PROJECTION. withYieldAllowed lets the provider yield its transaction
            // between operations of a long batch.
            ops.add(ContentProviderOperation.newInsert(AvrilContract.WorkOrder.CONTENT_URI)
                    .withValue("id", job.getId())
                    .withValue("userId", job.getUserId())
                    .withValue("projectId", job.getProjectId())
                    .withValue("urgencyId", job.getUrgencyId())
                    .withValue("status_id", job.getStatusId())
                    .withValue("title", job.getTitle())
                    .withValue("description", job.getDescription())
                    .withValue("address", job.getAddress())
                    .withValue("customField1", job.getCustomField1())
                    .withValue("customField2", job.getCustomField2())
                    .withValue("customField3", job.getCustomField3())
                    .withValue("customField4", job.getCustomField4())
                    .withValue("customField5", job.getCustomField5())
                    .withValue("customField6", job.getCustomField6())
                    .withValue("customField7", job.getCustomField7())
                    .withValue("customField8", job.getCustomField8())
                    .withValue("customField9", job.getCustomField9())
                    .withValue("customField10", job.getCustomField10())
                    .withValue("customField11", job.getCustomField11())
                    .withValue("customField12", job.getCustomField12())
                    .withValue("customField13", job.getCustomField13())
                    .withValue("customField14", job.getCustomField14())
                    .withValue("customField15", job.getCustomField15())
                    .withValue("customField16", job.getCustomField16())
                    .withValue("customField17", job.getCustomField17())
                    .withValue("customField18", job.getCustomField18())
                    .withValue("customField19", job.getCustomField19())
                    .withValue("customField20", job.getCustomField20())
                    .withValue("customField21", job.getCustomField21())
                    .withValue("customField22", job.getCustomField22())
                    .withValue("customField23", job.getCustomField23())
                    .withValue("customField24", job.getCustomField24())
                    .withValue("created_at", job.getCreatedAt())
                    .withValue("updated_at", job.getUpdatedAt())
                    .withValue("resolved_at", job.getResolvedAt())
                    .withValue("deleted_at", job.getDeletedAt())
                    .withValue("modified", job.isModified() ? 1 : 0)
                    .withValue("latitude", job.getLatitude())
                    .withValue("longitude", job.getLongitude())
                    .withValue("resolved", job.isResolved())
                    .withValue("survey_id", job.getSurveyId())
                    .withValue("survey_q", job.getSurveyQuestions())
                    .withValue("survey_a", job.getSurveyAnswers())
                    .withValue("resolved", job.isResolved())
                    .withValue("dirty", job.isDirty() ? 1 : 0)
                    .withYieldAllowed(true)
                    .build());

            // Attachment work for each job starts while the operations are still being collected,
            // before the batch that creates the row is applied.
            updateAttachments(job);
        }

        // A failing batch becomes an AvrilSyncException, and syncWorkOrders then returns before
        // pushing or saving a cut-off. Attachment downloads already started for these jobs are not
        // undone.
        if (ops.size() > 0) {
            try {
                context.getContentResolver().applyBatch(AvrilContract.CONTENT_AUTHORITY, ops);
            } catch (RemoteException | OperationApplicationException e) {
                AvrilLog.log("insertJobsLocally exception " + e);
                AvrilLog.log("insertJobsLocally exception " + e.getMessage());
                throw new AvrilSyncException(e);
            }
        }

        return maxLastModified;
    }

    /**
     * Deletes rows by server id in one batch and removes each job's attachment and order folders.
     * It returns the same created/updated maximum as the insert and update helpers.
     */
    public static long deleteJobsLocally(Context context, ArrayList<Job> jobList) throws AvrilSyncException {
        AvrilLog.log("deleteJobsLocally jobList.size()=" + jobList.size());
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        long maxLastModified = 0;
        for (Job job : jobList) {
            if (job.getCreatedAt() > maxLastModified) {
                maxLastModified = job.getCreatedAt();
            }
            if (job.getUpdatedAt() > maxLastModified) {
                maxLastModified = job.getUpdatedAt();
            }

            // Selecting on the server id removes every row with that id.
            ops.add(ContentProviderOperation.newDelete(AvrilContract.WorkOrder.CONTENT_URI)
                    .withSelection("id=?", new String[]{"" + job.getId()})
                    .build());

            // Folders are removed before the batch runs, so they are gone even if the batch then
            // fails.
            clearAttachments(job.getId());
        }

        if (ops.size() > 0) {
            try {
                ContentProviderResult[] results = context.getContentResolver().applyBatch(AvrilContract.CONTENT_AUTHORITY, ops);
                Log.d("AVRIL", "results=" + results);
            } catch (RemoteException | OperationApplicationException e) {
                throw new AvrilSyncException(e);
            }
        }

        return maxLastModified;
    }

    /**
     * Rewrites rows matched by server id in one batch. Jobs with deleted_at > 0 are still written,
     * keeping the deletion time on the row. Their attachment folders are removed only after the
     * batch has succeeded.
     */
    public static long updateJobsLocally(Context context, ArrayList<Job> jobList) throws AvrilSyncException {
        AvrilLog.log("updateJobsLocally jobList.size()=" + jobList.size());
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        long maxLastModified = 0;
        ArrayList<Long> deletedJobIds = new ArrayList<>();
        for (Job job : jobList) {
            if (job.getCreatedAt() > maxLastModified) {
                maxLastModified = job.getCreatedAt();
            }
            if (job.getUpdatedAt() > maxLastModified) {
                maxLastModified = job.getUpdatedAt();
            }

            // Example: jobs 5 (deleted_at 0) and 9 (deleted_at 1800) put only 9 in deletedJobIds.
            if (job.getDeletedAt() > 0) {
                deletedJobIds.add(job.getId());
            }

            String where = "id=?";
            String[] args = new String[]{"" + job.getId()};

            AvrilLog.log("updateJobsLocally adding job id=" + job.getId() + " title=" + job.getTitle());
            // The full field set is written, so local values in any of these columns are replaced
            // by the job's values.
            ops.add(ContentProviderOperation.newUpdate(AvrilContract.WorkOrder.CONTENT_URI)
                    .withValue("id", job.getId())
                    .withValue("userId", job.getUserId())
                    .withValue("projectId", job.getProjectId())
                    .withValue("urgencyId", job.getUrgencyId())
                    .withValue("status_id", job.getStatusId())
                    .withValue("title", job.getTitle())
                    .withValue("description", job.getDescription())
                    .withValue("address", job.getAddress())
                    .withValue("customField1", job.getCustomField1())
                    .withValue("customField2", job.getCustomField2())
                    .withValue("customField3", job.getCustomField3())
                    .withValue("customField4", job.getCustomField4())
                    .withValue("customField5", job.getCustomField5())
                    .withValue("customField6", job.getCustomField6())
                    .withValue("customField7", job.getCustomField7())
                    .withValue("customField8", job.getCustomField8())
                    .withValue("customField9", job.getCustomField9())
                    .withValue("customField10", job.getCustomField10())
                    .withValue("customField11", job.getCustomField11())
                    .withValue("customField12", job.getCustomField12())
                    .withValue("customField13", job.getCustomField13())
                    .withValue("customField14", job.getCustomField14())
                    .withValue("customField15", job.getCustomField15())
                    .withValue("customField16", job.getCustomField16())
                    .withValue("customField17", job.getCustomField17())
                    .withValue("customField18", job.getCustomField18())
                    .withValue("customField19", job.getCustomField19())
                    .withValue("customField20", job.getCustomField20())
                    .withValue("customField21", job.getCustomField21())
                    .withValue("customField22", job.getCustomField22())
                    .withValue("customField23", job.getCustomField23())
                    .withValue("customField24", job.getCustomField24())
                    .withValue("created_at", job.getCreatedAt())
                    .withValue("updated_at", job.getUpdatedAt())
                    .withValue("resolved_at", job.getResolvedAt())
                    .withValue("deleted_at", job.getDeletedAt())
                    .withValue("modified", job.isModified() ? 1 : 0)
                    .withValue("latitude", job.getLatitude())
                    .withValue("longitude", job.getLongitude())
                    .withValue("survey_id", job.getSurveyId())
                    .withValue("survey_q", job.getSurveyQuestions())
                    .withValue("survey_a", job.getSurveyAnswers())
                    .withValue("resolved", job.isResolved())
                    .withValue("dirty", job.isDirty() ? 1 : 0)
                    .withSelection(where, args)
                    .withYieldAllowed(true)
                    .build());

            // Clears and re-downloads this job's attachments, including for jobs marked deleted,
            // whose folders are cleared again after the batch.
            updateAttachments(job);
        }

        if (ops.size() > 0) {
            try {
                ContentProviderResult[] results = context.getContentResolver().applyBatch(AvrilContract.CONTENT_AUTHORITY, ops);
                AvrilLog.log("results.length=" + results.length);
            } catch (RemoteException | OperationApplicationException e) {
                AvrilLog.logE("updateJobsLocally exception:" + e);
                AvrilLog.logE("updateJobsLocally exception:" + e.getMessage());
                throw new AvrilSyncException(e);
            }

        }

        // Runs only after a successful batch; an exception above leaves the attachment folders of
        // deleted jobs in place.
        if (deletedJobIds.size() > 0) {
            clearAttachments(deletedJobIds);
        }

        return maxLastModified;
    }

    /**
     * Deletes the job's attachment and order folders, then starts one download task for the listed
     * files. Example: job 42 with files a.jpg and b.pdf passes {"42", "a.jpg", "b.pdf"}. A job
     * with no attachments ends up with empty folders removed and nothing downloaded.
     */
    private static void updateAttachments(Job job) {
        ArrayList<Attachment> attachmentList = job.getAttachmentList();
        // Clearing first means files no longer listed for the job do not survive the refresh.
        clearAttachments(job.getId());
        if ((attachmentList != null) && (attachmentList.size() != 0)) {
            String[] params = new String[attachmentList.size() + 1];
            params[0] = "" + job.getId();
            for (int i = 0; i < attachmentList.size(); i++) {
                params[i + 1] = attachmentList.get(i).getFilename();
            }
            new AttachmentDownloadTask().execute(params);
        }
    }

    /**
     * Overload for a batch of server ids; each id gets the same two-folder removal as a single
     * job.
     */
    private static void clearAttachments(ArrayList<Long> deletedJobIds) {
        for (long id : deletedJobIds) {
            clearAttachments(id);
            AvrilLog.log("Cleared attachments on job id=" + id);
        }
    }

    /**
     * Two folders are derived from the id, one by AttachmentsHelper and one by the androidsurvey
     * Util, and both are removed.
     */
    private static void clearAttachments(long id) {
        String attachmentsDirName = AttachmentsHelper.calcAttachmentsDirName(id);
        deleteDirectory(attachmentsDirName);

        String orderDirName = Util.calcOrderDirName(id);
        deleteDirectory(orderDirName);
    }

    /**
     * Removal problems are logged and swallowed, so a folder that cannot be deleted never stops a
     * sync.
     */
    private static void deleteDirectory(final String dirName) {
        File d = new File(dirName);
        try {
            if(d.exists()) {
                delete(d);
            }
        } catch (Exception e) {
            Log.e("Avril", "Exception on deleting directory \"" + d.getAbsolutePath() + "\":" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Depth-first: a directory's children are removed before the directory, since File.delete
     * fails on a non-empty directory. The first file that cannot be deleted throws, and the files
     * after it are left.
     */
    private static void delete(File f) throws IOException {
        AvrilLog.logI("Deleting " + f.getAbsolutePath() + " ...");
        if (f.isDirectory()) {
            AvrilLog.logI(f.getAbsolutePath() + " is directory. Deleting its content.");
            for (File c : f.listFiles())
                delete(c);
        }
        // File.delete reports failure only through its return value, so it is turned into an
        // exception here for deleteDirectory to log.
        if (!f.delete())
            throw new FileNotFoundException("Failed to delete file: " + f);
        AvrilLog.logI("Deleted " + f.getAbsolutePath());
    }

    /**
     * Changes only status_id (and rewrites id with the same value) on rows matching the server id.
     * It returns the number of rows updated, 0 when none match.
     */
    public static int updateJobStatusLocally(Context context, long jobId, int statusId) {
        ContentValues values = new ContentValues();

        values.put("id", jobId);
        values.put("status_id", statusId);

        String where = "id=?";
        String[] args = new String[]{"" + jobId};

        return context.getContentResolver().update(AvrilContract.WorkOrder.CONTENT_URI, values, where, args);
    }

    /**
     * Writes every column of the job onto rows matching its server id and returns the number of
     * rows changed. It never inserts, so a job with no local row returns 0.
     */
    public static int updateJobLocally(Context context, Job job) {
        ContentValues values = new ContentValues();

        values.put("id", job.getId());
        values.put("userId", job.getUserId());
        values.put("projectId", job.getProjectId());
        values.put("urgencyId", job.getUrgencyId());
        values.put("status_id", job.getStatusId());
        values.put("title", job.getTitle());
        values.put("description", job.getDescription());
        values.put("address", job.getAddress());
        values.put("customField1", job.getCustomField1());
        values.put("customField2", job.getCustomField2());
        values.put("customField3", job.getCustomField3());
        values.put("customField4", job.getCustomField4());
        values.put("customField5", job.getCustomField5());
        values.put("customField6", job.getCustomField6());
        values.put("customField7", job.getCustomField7());
        values.put("customField8", job.getCustomField8());
        values.put("customField9", job.getCustomField9());
        values.put("customField10", job.getCustomField10());
        values.put("customField11", job.getCustomField11());
        values.put("customField12", job.getCustomField12());
        values.put("customField13", job.getCustomField13());
        values.put("customField14", job.getCustomField14());
        values.put("customField15", job.getCustomField15());
        values.put("customField16", job.getCustomField16());
        values.put("customField17", job.getCustomField17());
        values.put("customField18", job.getCustomField18());
        values.put("customField19", job.getCustomField19());
        values.put("customField20", job.getCustomField20());
        values.put("customField21", job.getCustomField21());
        values.put("customField22", job.getCustomField22());
        values.put("customField23", job.getCustomField23());
        values.put("customField24", job.getCustomField24());
        values.put("created_at", job.getCreatedAt());
        values.put("updated_at", job.getUpdatedAt());
        values.put("resolved_at", job.getResolvedAt());
        values.put("deleted_at", job.getDeletedAt());
        values.put("modified", job.isModified() ? 1 : 0);
        values.put("latitude", job.getLatitude());
        values.put("longitude", job.getLongitude());

        values.put("survey_id", job.getSurveyId());
        values.put("survey_q", job.getSurveyQuestions());
        values.put("survey_a", job.getSurveyAnswers());

        // resolved is stored as 1 or 0, the form the readers compare with == 1.
        values.put("resolved", job.isResolved() ? 1 : 0);
        values.put("dirty", job.isDirty() ? 1 : 0);

        String where = "id=?";
        String[] args = new String[]{"" + job.getId()};

        AvrilLog.log("updateJobLocally job id=" + job.getId() + " title=" + job.getTitle());
        return context.getContentResolver().update(AvrilContract.WorkOrder.CONTENT_URI, values, where, args);
    }


    /**
     * Upserts by server id: update first, and insert only when no row matched. Example: project 3
     * present locally gives 1 and no insert; project 8 absent gives 0 and then an insert. Returns
     * the largest created_at or updated_at seen.
     */
    private long saveProjectsLocally(ArrayList<Project> projectList) {
        long maxLastModified = 0;
        for (Project project : projectList) {
            if (project.getCreatedAt() > maxLastModified) {
                maxLastModified = project.getCreatedAt();
            }

            if (project.getUpdatedAt() > maxLastModified) {
                maxLastModified = project.getUpdatedAt();
            }

            ContentValues values = new ContentValues();
            values.put("id", project.getId());
            values.put("orgId", project.getOrgId());
            values.put("name", project.getName());
            values.put("description", project.getDescription());
            values.put("status", project.getStatus());
            values.put("created_at", project.getCreatedAt());
            values.put("updated_at", project.getUpdatedAt());

            String where = "id=?";
            String[] args = new String[]{"" + project.getId()};
            // The same ContentValues serve the update and the fallback insert, so both paths store
            // identical columns.
            int updatedCount = getContext().getContentResolver().update(AvrilContract.Project.CONTENT_URI, values, where, args);

            if (updatedCount < 1) {
                getContext().getContentResolver().insert(AvrilContract.Project.CONTENT_URI, values);
            }
        }

        return maxLastModified;
    }

    /**
     * Upserts questionnaires by server id in the same update-then-insert way as projects. Only
     * updated_at feeds the returned maximum.
     */
    private long saveQuestionnairesLocally(ArrayList<Questionnaire> questionnaireList) {
        long maxLastModified = 0;
        for (Questionnaire questionnaire : questionnaireList) {
            if (questionnaire.getUpdatedAt() > maxLastModified) {
                maxLastModified = questionnaire.getUpdatedAt();
            }

            ContentValues values = new ContentValues();
            values.put("id", questionnaire.getId());
            values.put("title", questionnaire.getTitle());
            values.put("json", questionnaire.getJson());
            values.put("template", questionnaire.getTemplate());
            values.put("updated_at", questionnaire.getUpdatedAt());

            String where = "id=?";
            String[] args = new String[]{"" + questionnaire.getId()};
            int updatedCount = getContext().getContentResolver().update(AvrilContract.Questionnaire.CONTENT_URI, values, where, args);

            if (updatedCount < 1) {
                AvrilLog.log("inserting questionnaire id=" + questionnaire.getId() + " title=" + questionnaire.getTitle());
                getContext().getContentResolver().insert(AvrilContract.Questionnaire.CONTENT_URI, values);
            } else {
                AvrilLog.log("updated questionnaire id=" + questionnaire.getId() + " title=" + questionnaire.getTitle());
            }
        }

        return maxLastModified;
    }

    /**
     * With fetchOnlyDirty true, only rows whose dirty column equals 1 are returned; with false,
     * the query has no filter and returns every row.
     */
    private ArrayList<Job> fetchLocalJobs(boolean fetchOnlyDirty) {
        ArrayList<Job> retVal = new ArrayList<>();

        String selection = null;
        if (fetchOnlyDirty) {
            selection = "dirty = ?";
        }

        String[] selectionArgs = null;
        if (fetchOnlyDirty) {
            selectionArgs = new String[]{"1"};
        }

        String sortOrder = null;

        Uri uri = AvrilContract.WorkOrder.CONTENT_URI;

        Cursor cursor = null;

        try {
            // The projection fixes the column order that the positional reads below depend on.
            cursor = getContext().getContentResolver().query(uri, WORKORDERS_PROJECTION, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Job j = new Job();
                    int column = 0;
                    // column counts up from 0 along WORKORDERS_PROJECTION. status_id, userId and
                    // created_at sit late in that array, which is why their setters come after the
                    // custom fields.
                    j.setRowId(cursor.getLong(column++));
                    j.setId(cursor.getLong(column++));
                    j.setProjectId(cursor.getLong(column++));
                    j.setUrgencyId(cursor.getInt(column++));
                    j.setTitle(cursor.getString(column++));
                    j.setDescription(cursor.getString(column++));
                    j.setAddress(cursor.getString(column++));
                    j.setCustomField1(cursor.getString(column++));
                    j.setCustomField2(cursor.getString(column++));
                    j.setCustomField3(cursor.getString(column++));
                    j.setCustomField4(cursor.getString(column++));
                    j.setCustomField5(cursor.getString(column++));
                    j.setCustomField6(cursor.getString(column++));
                    j.setCustomField7(cursor.getString(column++));
                    j.setCustomField8(cursor.getString(column++));
                    j.setCustomField9(cursor.getString(column++));
                    j.setCustomField10(cursor.getString(column++));
                    j.setCustomField11(cursor.getString(column++));
                    j.setCustomField12(cursor.getString(column++));
                    j.setCustomField13(cursor.getString(column++));
                    j.setCustomField14(cursor.getString(column++));
                    j.setCustomField15(cursor.getString(column++));
                    j.setCustomField16(cursor.getString(column++));
                    j.setCustomField17(cursor.getString(column++));
                    j.setCustomField18(cursor.getString(column++));
                    j.setCustomField19(cursor.getString(column++));
                    j.setCustomField20(cursor.getString(column++));
                    j.setCustomField21(cursor.getString(column++));
                    j.setCustomField22(cursor.getString(column++));
                    j.setCustomField23(cursor.getString(column++));
                    j.setCustomField24(cursor.getString(column++));
                    j.setStatusId(cursor.getInt(column++));
                    j.setUpdatedAt(cursor.getLong(column++));
                    j.setResolvedAt(cursor.getLong(column++));
                    j.setDeletedAt(cursor.getLong(column++));
                    // Flags are stored as integers, and only the value 1 counts as true.
                    j.setModified(cursor.getInt(column++) == 1);
                    j.setLatitude(cursor.getFloat(column++));
                    j.setLongitude(cursor.getFloat(column++));
                    j.setSurveyId(cursor.getLong(column++));
                    j.setSurveyQuestions(cursor.getString(column++));
                    j.setSurveyAnswers(cursor.getString(column++));
                    j.setResolved(cursor.getInt(column++) == 1);
                    j.setDirty(cursor.getInt(column++) == 1);
                    j.setUserId(cursor.getString(column++));
                    j.setCreatedAt(cursor.getLong(column++));
                    retVal.add(j);
                }
            }
        } catch (Exception e) {
            // An exception while reading is logged and the jobs read so far are still returned. A
            // failure part way gives a shortened list rather than an error.
            AvrilLog.logE("Exception during fetching local jobs:" + e.getMessage());
            AvrilLog.logE("Exception during fetching local jobs:" + e);
        } finally {
            // The finally block closes the cursor on both the normal and the exception path.
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Returns the first row with this server id, or null when there is none, when the provider
     * gives no cursor, or when reading fails. syncWorkOrders treats every null as "insert".
     */
    private Job fetchLocalJobById(long jobId) {
        Job retVal = null;

        String selection = "id = ?";

        String[] selectionArgs = {""+jobId};
        String sortOrder = null;

        Uri uri = AvrilContract.WorkOrder.CONTENT_URI;

        Cursor cursor = null;

        try {
            cursor = getContext().getContentResolver().query(uri, WORKORDERS_PROJECTION, selection, selectionArgs, sortOrder);
            // moveToNext on a fresh cursor moves to the first row; any further matching rows are
            // ignored.
            if (cursor != null && cursor.moveToNext()) {
                Job j = new Job();
                int column = 0;
                j.setRowId(cursor.getLong(column++));
                j.setId(cursor.getLong(column++));
                j.setProjectId(cursor.getLong(column++));
                j.setUrgencyId(cursor.getInt(column++));
                j.setTitle(cursor.getString(column++));
                j.setDescription(cursor.getString(column++));
                j.setAddress(cursor.getString(column++));
                j.setCustomField1(cursor.getString(column++));
                j.setCustomField2(cursor.getString(column++));
                j.setCustomField3(cursor.getString(column++));
                j.setCustomField4(cursor.getString(column++));
                j.setCustomField5(cursor.getString(column++));
                j.setCustomField6(cursor.getString(column++));
                j.setCustomField7(cursor.getString(column++));
                j.setCustomField8(cursor.getString(column++));
                j.setCustomField9(cursor.getString(column++));
                j.setCustomField10(cursor.getString(column++));
                j.setCustomField11(cursor.getString(column++));
                j.setCustomField12(cursor.getString(column++));
                j.setCustomField13(cursor.getString(column++));
                j.setCustomField14(cursor.getString(column++));
                j.setCustomField15(cursor.getString(column++));
                j.setCustomField16(cursor.getString(column++));
                j.setCustomField17(cursor.getString(column++));
                j.setCustomField18(cursor.getString(column++));
                j.setCustomField19(cursor.getString(column++));
                j.setCustomField20(cursor.getString(column++));
                j.setCustomField21(cursor.getString(column++));
                j.setCustomField22(cursor.getString(column++));
                j.setCustomField23(cursor.getString(column++));
                j.setCustomField24(cursor.getString(column++));
                j.setStatusId(cursor.getInt(column++));
                j.setUpdatedAt(cursor.getLong(column++));
                j.setResolvedAt(cursor.getLong(column++));
                j.setDeletedAt(cursor.getLong(column++));
                j.setModified(cursor.getInt(column++) == 1);
                j.setLatitude(cursor.getFloat(column++));
                j.setLongitude(cursor.getFloat(column++));
                j.setSurveyId(cursor.getLong(column++));
                j.setSurveyQuestions(cursor.getString(column++));
                j.setSurveyAnswers(cursor.getString(column++));
                j.setResolved(cursor.getInt(column++) == 1);
                j.setDirty(cursor.getInt(column++) == 1);
                j.setUserId(cursor.getString(column++));
                j.setCreatedAt(cursor.getLong(column++));
                retVal = j;
            }
        } catch (Exception e) {
            AvrilLog.logE("Exception during fetching local jobs by id:" + e.getMessage());
            AvrilLog.logE("Exception during fetching local jobs by id:" + e);
        } finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Returns projects with updated_at strictly greater than lastModified. The result is null when
     * the provider gives no cursor and an empty list when no row matches. A lastModified of 0
     * returns all rows with a positive updated_at.
     */
    public static ArrayList<Project> fetchLocalProjects(Context context, long lastModified) {
        ArrayList<Project> retVal = null;

        String selection = "updated_at > ?";
        String[] selectionArgs = {""};
        selectionArgs[0] = ""+lastModified;
        String sortOrder = null;

        Uri uri = AvrilContract.Project.CONTENT_URI;

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, PROJECTS_PROJECTION, selection, selectionArgs, sortOrder);
            // The list is created only once a cursor exists, which is why callers can see null as
            // well as empty.
            if (cursor != null) {
                retVal = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Project p = new Project();
                    int column = 0;
                    p.setRowId(cursor.getLong(column++));
                    p.setId(cursor.getLong(column++));
                    p.setOrgId(cursor.getInt(column++));
                    p.setName(cursor.getString(column++));
                    p.setDescription(cursor.getString(column++));
                    p.setStatus(cursor.getInt(column++));
                    p.setCreatedAt(cursor.getLong(column++));
                    p.setUpdatedAt(cursor.getLong(column++));
                    retVal.add(p);
                }
            }
        } catch (Exception e) {
            AvrilLog.logE("Exception during fetching local projects:" + e.getMessage());
            AvrilLog.logE("Exception during fetching local projects:" + e);
        } finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Returns questionnaires with updated_at strictly above lastModified. As with projects, it
     * returns null with no cursor and a possibly partial list after a read error.
     */
    public static ArrayList<Questionnaire> fetchLocalQuestionnaires(Context context, long lastModified) {
        ArrayList<Questionnaire> retVal = null;

        String selection = "updated_at > ?";
        String[] selectionArgs = {""};
        selectionArgs[0] = ""+lastModified;
        String sortOrder = null;

        Uri uri = AvrilContract.Questionnaire.CONTENT_URI;

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, QUESTIONNAIRES_PROJECTION, selection, selectionArgs, sortOrder);
            // retVal stays null if query returned no cursor; syncQuestionnaires replaces that null
            // with an empty list.
            if (cursor != null) {
                retVal = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Questionnaire q = new Questionnaire();
                    int column = 0;
                    q.setRowId(cursor.getLong(column++));
                    q.setId(cursor.getLong(column++));
                    q.setTitle(cursor.getString(column++));
                    q.setJson(cursor.getString(column++));
                    q.setTemplate(cursor.getString(column++));
                    q.setUpdatedAt(cursor.getLong(column++));
                    retVal.add(q);
                }
            }
        } catch (Exception e) {
            AvrilLog.logE("Exception during fetching local questionnaires:" + e.getMessage());
            AvrilLog.logE("Exception during fetching local questionnaires:" + e);
        } finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }

        return retVal;
    }


    /**
     * The static field is updated before the commit, so code in this process sees the new cut-off
     * at once. commit writes synchronously, so the value is stored before the sync returns. The
     * registered listener then re-reads all three cut-offs.
     */
    private void saveLastModifiedWorkOrder(long newValue) {
        lastModifiedWorkOrderRemotely = newValue;
        mPreferences.edit().putLong("last_modified_work_order_remotely", newValue).commit();
    }

    /**
     * Same write-through as the work-order cut-off, for the project key.
     */
    private void saveLastModifiedProject(long newValue) {
        lastModifiedProject = newValue;
        mPreferences.edit().putLong("last_modified_project_remotely", newValue).commit();
    }

    /**
     * Same write-through as the work-order cut-off, for the questionnaire key.
     */
    private void saveLastModifiedQuestionnaire(long newValue) {
        lastModifiedQuestionnaire = newValue;
        mPreferences.edit().putLong("last_modified_questionnaire_remotely", newValue).commit();
    }

    /**
     * Posts the "task list changed" notification under TASKLIST_CHANGED, so repeated syncs replace
     * one notification instead of adding more. Tapping it opens the work-order list with its
     * parent screens on the back stack.
     */
    private void sendNotification() {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        final String NOTIFICATION_CHANNEL_ID = "my_channel_id_01";

        //notification channels are required from Oreo on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this id does not add a second one, so
            // this runs safely on every call.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Avril Notifications", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The builder is tied to the same channel id as the one created above; on Oreo and later a
        // notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(), NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_avril).setContentTitle("Avril").setContentText("The task list has been changed.");

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(getContext(), WorkOrderListActivity.class);
// Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());

        // Adds the parent activities declared for WorkOrderListActivity, so Back from the opened
        // screen returns through them.
        stackBuilder.addParentStack(WorkOrderListActivity.class);

// Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras rather than creating a new one on each notification.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(TASKLIST_CHANGED, mBuilder.build());
    }

    /**
     * Removes the notification posted by sendNotification; it needs only a Context, so code
     * outside the adapter can call it.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(TASKLIST_CHANGED);
    }

}
