/*
 * Shows work orders from the content provider as a list, either the open ones (inbox) or the
 * resolved ones (done), through a CursorLoader whose id picks the query. While the fragment is
 * resumed, a sync status listener swaps the refresh menu item for a progress view and reloads the
 * list once syncing stops, and a content observer watches the work order URI. A tapped item, or in
 * a two-pane layout the checked item restored after recreation, is passed to the hosting activity
 * through OnWorkOrderSelectedListener, which onAttach requires the activity to implement. The
 * options menu also toggles come/go timestamps kept in AppPreferences and starts a wipe that
 * AskWipeDialogFragment confirms. mCurrentLoader is shared state: onCreateLoader writes it, and
 * the title, the reload after sync and the wipe read it.
 */
package de.braranex.avril.ui.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.R;
import de.braranex.avril.auth.AccountGeneral;
import de.braranex.avril.auth.account.GenericAccountService;
import de.braranex.avril.db.DBHelper;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.sync.SyncUtils;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.ui.adapter.WorkOrderAdapter;
import de.braranex.avril.util.Utils;

import net.grandcentrix.tray.AppPreferences;

/**
 * List view with the work orders of the inbox or of the done list
 *
 */
public class WorkOrderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AskWipeDialogFragment.WipeActionListener {

    /**
     * Loader ids, which are also the only values onCreateLoader stores in mCurrentLoader. The id 0
     * is handled separately there and means "reload whatever list is current".
     */
    public static final int LOADER_INBOX = 1;
    public static final int LOADER_DONE = 2;
    public static final String TAG_INBOX = "inbox";
    public static final String TAG_DONE = "done";
    private static final String TAG = "Avril";
    /**
     * Columns fetched for each row. "_id" is needed because cursor adapters require it, and "id"
     * is the remote id that the selection callback reports along with it.
     */
    private static final String[] PROJECTION = new String[]
            {
                    "_id",
                    "id",
                    "title",
                    "description",
                    "status_id",
                    "projectId",
                    "updated_at",
                    "resolved",
                    "modified",
            };
    private static final String[] FROM_COLUMNS = new String[]{
            "title",
            "description",
            "status_id",
            "projectId",
            "resolved",
            "modified",
    };
    /**
     * SimpleCursorAdapter pairs these views by position with the first four FROM_COLUMNS entries:
     * title, description, status_id and projectId.
     */
    private static final int[] TO_FIELDS = new int[]{
            R.id.title,
            R.id.description,
            R.id.status,
            R.id.project,
    };
    /**
     * Set in onAttach from the hosting activity. onResume and onListItemClick call it without a
     * null check, so they rely on attach having run first.
     */
    OnWorkOrderSelectedListener mCallback; //The callback (Activity) to notify when an item is selected
    private WorkOrderAdapter mWorkOrderAdapter;

    /**
     * Null until onCreateOptionsMenu runs. Until then onResume and setRefreshActionButtonState
     * leave the menu alone.
     */
    private Menu mOptionsMenu;
    /**
     * Non-null only between onResume and onPause. onPause needs this token to remove the listener.
     */
    private Object mSyncObserverHandle;
    /**
     * Chooses which query the list shows and which title onResume sets. It is overwritten whenever
     * onCreateLoader runs.
     */
    private int mCurrentLoader = LOADER_INBOX;
    private WorkOrderListContentObserver mContentObserver;

    /**
     * Created in onCreate only when an activity is available. When it is null,
     * refreshComeAndGoMenuItem throws and comeGoClicked does nothing.
     */
    private AppPreferences preferences;

    /**
     * ContentResolver calls this from a background thread whenever a pending or active sync state
     * changes. onResume also calls it directly with 0, and the value of which is ignored.
     */
    private SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /**
                     * The SyncAdapter runs on a background thread. To update the UI, this
                     * part runs on the UI thread.
                     */
                    if (getActivity() == null) return;

                    // Get the current account
                    Account account = GenericAccountService.GetAccount("de.braranex.avril", getActivity());
                    // Without an account there is no sync to query, so the refresh item just shows
                    // its idle state.
                    if (account == null) {
                        // GetAccount() returned an invalid value. This shouldn't happen, but
                        // we'll set the status to "not refreshing".
                        setRefreshActionButtonState(false);
                        return;
                    }
                    // Test the ContentResolver to see if the sync adapter is active.
                    // Set the state of the refresh button accordingly.
                    boolean syncActive = ContentResolver.isSyncActive(
                            account, "de.braranex.avril.sync.workordersyncadapter");
                    // Only an active sync counts as refreshing here, so the progress view follows
                    // ContentResolver.isSyncActive alone.
                    boolean syncPending = false;
                    boolean refreshing = syncActive || syncPending;
                    setRefreshActionButtonState(refreshing);

                    // Loader id 0 makes onCreateLoader reuse mCurrentLoader. For example, while
                    // the done list is showing (mCurrentLoader 2), this reload queries resolved=1
                    // again rather than switching to the inbox.
                    if (refreshing == false) {
                        // update the adapter only when done refreshing
                        getLoaderManager().restartLoader(0, null, WorkOrderListFragment.this);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); //Options menu refreshed
        // Because the instance is retained, fields such as mWorkOrderAdapter, mCurrentLoader and
        // preferences keep their values when the activity is recreated, for example after
        // rotation.
        setRetainInstance(true); // Retains Instance (across screen orientation change, for example)

        // A Handler created with no arguments binds to the current thread's looper. Since onCreate
        // runs on the main thread, the observer's onChange calls are delivered there.
        mContentObserver = new WorkOrderListContentObserver(new Handler());

        if (getActivity() != null) {
            preferences = new AppPreferences(getActivity());
        }
    }

    /**
     * Steps run in this order: refresh the come/go icon, sync the refresh button with any sync
     * already running, register the listeners, request a sync, set the title, then re-announce the
     * selection to the details pane if there is one.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mOptionsMenu != null) {
            refreshComeAndGoMenuItem(getActivity(), mOptionsMenu);
        }

        // A manual first check is needed because the status listener registered below only fires
        // on later changes, not for a sync that is already running.
        mSyncStatusObserver.onStatusChanged(0);

        // Watch for sync state changes
        final int mask =
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING |
                        ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
        // The mask covers both pending and active transitions, so the refresh button updates when
        // a sync is queued and again when it runs.
        mSyncObserverHandle = ContentResolver.addStatusChangeListener(mask, mSyncStatusObserver);

        // watch for db changes
        getActivity().getContentResolver().registerContentObserver(AvrilContract.WorkOrder.CONTENT_URI, false,
                mContentObserver);

        // A sync is only requested once an account exists, so every resume with an account starts
        // a refresh.
        if (AccountGeneral.isAvrilAccountExisting(getActivity())) {
            SyncUtils.TriggerRefresh(getActivity());
        }

        // set the title
        WorkOrderListActivity activity = (WorkOrderListActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            // For example, after the wipe or a loader switch to LOADER_DONE the title becomes
            // R.string.done. Any value other than 1 or 2 falls back to R.string.avril.
            if (mCurrentLoader == LOADER_INBOX) {
                activity.getSupportActionBar().setTitle(R.string.inbox);
            } else if(mCurrentLoader == LOADER_DONE){
                activity.getSupportActionBar().setTitle(R.string.done);
            } else {
                activity.getSupportActionBar().setTitle(R.string.avril);
            }
        }

        final WorkOrderDetailsFragment detailsFragment = (WorkOrderDetailsFragment)
                getActivity().getSupportFragmentManager().findFragmentById(R.id.work_order_details_fragment);

        // The details fragment is only found in the two-pane layout. In single-pane mode nothing
        // is sent to the activity here.
        if (detailsFragment != null) {
            // check if a fragment with the detail view of the selected list is available

            // if an article is already selected, then we had a screen orientation change and restore the selected
            int pos = getListView().getCheckedItemPosition();
            // The defaults of -1 are sent when no row is checked, so the activity always hears
            // about the selection, even an empty one.
            int jobId = -1;
            int jobRemoteDbId = -1;
            // Call out to our parent Activity, informing it that our item
            // has been selected, so that it can deliver the message to the details fragment
            if (pos != ListView.INVALID_POSITION) {
                // query for the item to get its id
                Cursor cursor = (Cursor) getListAdapter().getItem(pos);
                int columnId;
                if (cursor != null) {
                    // getColumnIndex returns -1 for a missing column. Checking for that guards the
                    // reads from a cursor that lacks "_id".
                    columnId = cursor.getColumnIndex("_id");
                    if (columnId >= 0) {
                        jobId = cursor.getInt(columnId);
                        jobRemoteDbId = cursor.getInt(cursor.getColumnIndex("id"));
                    }
                }
            }
            // This runs on every resume in two-pane mode, so the details fragment is refreshed
            // after recreation even if the user never tapped a row.
            mCallback.onWorkOrderSelected(jobId, jobRemoteDbId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The handle is cleared so that a second onPause without a matching onResume does not try
        // to remove the listener again.
        if (mSyncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
            mSyncObserverHandle = null;
        }

        // This balances the registration in onResume, so the observer is only attached while the
        // fragment is resumed.
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * Restarting discards the loader with this id and builds a new one through onCreateLoader. For
     * example, restartLoader(LOADER_DONE) switches the list to resolved orders and sets
     * mCurrentLoader to 2.
     */
    public void restartLoader(int loader) {
        getLoaderManager().restartLoader(loader, null, this);
    }

    private String getProjectName(long id) {
        return "";
    }

    /**
     * The adapter, its binder and the loader are set up only on the first view creation. Later
     * views reuse the retained adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**
         * Initialize the adapter. Note that we pass a 'null' Cursor as the third argument. We
         * will pass the adapter a Cursor only when the data has finished loading for the first time
         * (i.e. when the loader completes). We don't have any Cursor at startup.
         */
        if (mWorkOrderAdapter == null) {
            mWorkOrderAdapter = new WorkOrderAdapter(
                    getActivity(),
                    R.layout.work_order_list_item,
                    null,
                    FROM_COLUMNS,
                    TO_FIELDS,
                    0);

            // Returning true means this binder filled the view itself. Returning false lets
            // SimpleCursorAdapter apply its default text binding.
            mWorkOrderAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // Column indexes are looked up on every call, so the binder follows whatever
                    // projection the current cursor has.
                    final int columnIndexStatusId = cursor.getColumnIndex("status_id");
                    final int columnIndexProjectId = cursor.getColumnIndex("projectId");
                    final int columnIndexTitle = cursor.getColumnIndex("title");
                    final int columnIndexDescription = cursor.getColumnIndex("description");
                    final int columnIndexResolved = cursor.getColumnIndex("resolved");
                    final int columnIndexModified = cursor.getColumnIndex("modified");
                    // The status view shows an icon chosen from the "resolved" flag (1 means
                    // resolved), not the status_id value itself.
                    if (columnIndex == columnIndexStatusId) {
                        final boolean resolved = cursor.getInt(columnIndexResolved) == 1;
                        populateStatusImage((ImageView) view, cursor, resolved);
                        return true;
                    }
                    if (columnIndex == columnIndexProjectId) {
                        populateProjectName((TextView) view, cursor, columnIndex);
                        return true;
                    }
                    if (columnIndex == columnIndexTitle) {
                        final String title = cursor.getString(columnIndexTitle);
                        // A row whose "modified" flag is 1 gets the bold heading style, while any
                        // other value gets the normal style. The same rule applies to the
                        // description below.
                        final boolean modified = cursor.getInt(columnIndexModified) == 1;
                        TextView titleTextView = (TextView) view;

                        formatTextViewForHtml(titleTextView, title);
                        if (modified) {
                            titleTextView.setTextAppearance(getActivity(), R.style.WorkOrderListHeading_Bold);
                        } else {
                            titleTextView.setTextAppearance(getActivity(), R.style.WorkOrderListHeading);
                        }
                        return true;
                    }
                    if (columnIndex == columnIndexDescription) {
                        final boolean modified = cursor.getInt(columnIndexModified) == 1;
                        TextView descriptionTextView = (TextView) view;
                        formatTextViewForHtml(descriptionTextView, cursor.getString(columnIndex));
                        if (modified) {
                            descriptionTextView.setTextAppearance(getActivity(), R.style.WorkOrderListHeading_Bold);
                        } else {
                            descriptionTextView.setTextAppearance(getActivity(), R.style.WorkOrderListHeading);
                        }
                        return true;
                    }
                    // Every other column falls through to the default binding.
                    return false;
                }

                private void populateProjectName(TextView projectName, Cursor cursor, int columnIndex) {
                    //TODO: display name not id
                    final int projectId = cursor.getInt(columnIndex);
                    projectName.setText(getProjectName(projectId));
                }

                private void populateStatusImage(ImageView statusImage, Cursor cursor, boolean resolved) {
                    if (resolved) {
                        statusImage.setImageResource(R.drawable.ic_status_resolved);
                    } else {
                        statusImage.setImageResource(R.drawable.ic_status_unsolved);
                    }
                }
            });
            // The adapter starts with no cursor, so the list stays empty until onLoadFinished
            // hands it the first result.
            setListAdapter(mWorkOrderAdapter);

            /**
             * Initialize the loader, and create a loader identified by ID 'mCurrentLoader'.  The
             * callbacks will be implemented by this Fragment.
             */
            getLoaderManager().initLoader(mCurrentLoader, null, this);
        }
    }

    /**
     * Non-null text is parsed as HTML, so markup in titles and descriptions is rendered rather
     * than shown literally. Null text is passed straight to the view without being parsed.
     */
    private static void formatTextViewForHtml(TextView textView, String text) {
        if (text != null) {
            //noinspection deprecation
            textView.setText(Html.fromHtml(text));
        } else {
            textView.setText(text);
        }
    }

    /**
     * Single-choice mode is set only in the two-pane layout. That mode lets setItemChecked
     * highlight the tapped row and lets onResume read a checked position back.
     */
    @Override
    public void onStart() {
        super.onStart();
        // In dual-pane mode, the list view highlights the selected item.
        if (getFragmentManager().findFragmentById(R.id.work_order_details_fragment) != null) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mOptionsMenu = menu; // So we can later animate it
        inflater.inflate(R.menu.main, menu);
        // The icon is set right away, because onPrepareOptionsMenu may not have run yet when the
        // menu first appears.
        refreshComeAndGoMenuItem(getContext(), menu); // show the correct icon
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        refreshComeAndGoMenuItem(getContext(), menu); // show the correct icon
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Throws IllegalArgumentException if the context, menu or preferences are missing, and does
     * nothing when the menu has no come/go item. Otherwise it shows or hides the item and picks
     * its icon from the preferences.
     */
    private void refreshComeAndGoMenuItem(Context context, Menu menu) {
        if (context == null) {
            throw new IllegalArgumentException("Context is not available");
        }
        if (menu == null) {
            throw new IllegalArgumentException("Menu is not available");
        }
        if (preferences == null) {
            throw new IllegalArgumentException("Preferences are not available");
        }

        MenuItem comeGoMenuItem = menu.findItem(R.id.menu_come_go);
        if (comeGoMenuItem == null) {
            return;
        }
        // The feature is off unless "ComeAndGoEnabled" is stored as true, so a fresh or reset
        // install hides the item.
        boolean comeAndGoFeatureEnabled = preferences.getBoolean("ComeAndGoEnabled", false);

        // When work has started the "go" icon is shown, and otherwise the "come" icon, so the icon
        // reflects the state Utils.isWorkStarted reports.
        if (comeAndGoFeatureEnabled) {
            if (Utils.isWorkStarted(preferences)) {
                comeGoMenuItem.setIcon(R.drawable.ic_go);
            } else {
                comeGoMenuItem.setIcon(R.drawable.ic_come);
            }
            comeGoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // To show on the main menu:
            // ActionBar.SHOW_AS_ACTION_ALWAYS or SHOW_AS_ACTION_IF_ROOM
            comeGoMenuItem.setVisible(true);
        } else {
            // To hide it and show it in sub menu: SHOW_AS_ACTION_NEVER, hidden: set Visible(false)
            // To hide it: setVisible(false)
            comeGoMenuItem.setVisible(false);
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The adapter item at a position is the cursor moved to that row, so both ids are read from
     * the row that was tapped.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Set the item as checked to be highlighted when in two-pane layout
        l.setItemChecked(position, true);

        // query for the item to get its id
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        int jobRemoteDbId = cursor.getInt(cursor.getColumnIndex("id"));
        int jobId = cursor.getInt(cursor.getColumnIndex("_id"));

        // Call out to our parent Activity, informing it that our item
        // has been selected, so that it can deliver the message to the details fragment
        mCallback.onWorkOrderSelected(jobId, jobRemoteDbId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returning true marks each handled item as consumed, so the event does not reach
            // other handlers.
            case R.id.menu_come_go:
                comeGoClicked();
                return true;
            case R.id.menu_refresh: // menu option with the refresh icon
                Utils.testPreferences(getActivity());
                // A refresh from the menu requests a sync here without checking for an account
                // first.
                SyncUtils.TriggerRefresh(getActivity());
                return true;
            case R.id.menu_wipe:
                // The user's choice comes back through onWipeConfirmed or onWipeCancelled.
                AskWipeDialogFragment dialog = new AskWipeDialogFragment();
                dialog.show(getActivity().getSupportFragmentManager(), "tag");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Flips the work state: if Utils.isWorkStarted reports started, the current time is stored as
     * "work_stopped_at", and otherwise as "work_started_at". The menu icon is then refreshed to
     * match. Nothing happens when preferences is null.
     */
    private void comeGoClicked() {
        if (preferences != null) {
            long now = System.currentTimeMillis();

            if (Utils.isWorkStarted(preferences)) {
                preferences.put("work_stopped_at", now);
            } else {
                preferences.put("work_started_at", now);
            }

            refreshComeAndGoMenuItem(getActivity(), mOptionsMenu); // show the correct icon
        }
    }

    /**
     * Id 0 means "reuse the current list". Any id other than LOADER_DONE leads to the inbox, so
     * for example id 7 loads the inbox and sets mCurrentLoader to 1.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loader, Bundle bundle) {
        if (loader == 0){
            loader = mCurrentLoader;
        }
        if(loader == LOADER_DONE) {
            mCurrentLoader = LOADER_DONE;
            return getCursorLoaderForDone();
        } else {
            mCurrentLoader = LOADER_INBOX;
            return getCursorLoaderForInbox();
        }
    }

    private Loader<Cursor> getCursorLoaderForInbox() {
        // The values are bound to the "?" placeholders. deleted_at=0 leaves out deleted rows, and
        // resolved=0 keeps only open orders, newest update first.
        String selWhere = "deleted_at=? AND resolved=?";
        String[] selArgs = new String[]{"0", "0"};
        return new CursorLoader(getActivity(), AvrilContract.WorkOrder.CONTENT_URI,
                PROJECTION, selWhere, selArgs, "updated_at desc");
    }

    private Loader<Cursor> getCursorLoaderForDone() {
        String selWhere = "deleted_at=? AND resolved=?";
        // Same query as the inbox but with resolved=1, so the two lists split the rows that are
        // not deleted.
        String[] selArgs = new String[]{"0", "1"};
        return new CursorLoader(getActivity(), AvrilContract.WorkOrder.CONTENT_URI,
                PROJECTION, selWhere, selArgs, "updated_at desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // swapCursor does not close the old cursor, which is right here because the loader owns
        // its cursors and closes them itself.
        mWorkOrderAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // The adapter drops its reference so it never reads a cursor the loader is about to close.
        mWorkOrderAdapter.swapCursor(null);
    }

    /**
     * While refreshing, the refresh item's icon is replaced by an indeterminate progress layout,
     * and clearing the action view brings the icon back.
     */
    public void setRefreshActionButtonState(boolean refreshing) {

        if (mOptionsMenu == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
        if (refreshItem != null) {
            if (refreshing) {
                refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                refreshItem.setActionView(null);
            }
        }
    }

    /**
     * Failing here, with a message naming the activity, reports a missing interface at attach time
     * rather than later at the first selection.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure activity has implemented the necessary interface
        try {
            mCallback = (OnWorkOrderSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnWorkOrderSelectedListener");
        }
    }

    public int getCurrentLoader() {
        return mCurrentLoader;
    }

    /**
     * Only the field changes; the list reloads when a loader is next created, for example through
     * restartLoader(0).
     */
    public void setCurrentLoader(int currentLoader) {
        this.mCurrentLoader = currentLoader;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    /**
     * The database is emptied and the preferences reset before the loader restarts, so the list
     * reloads empty. The sync that follows then fills it again.
     */
    @Override
    public void onWipeConfirmed() {
        Toast.makeText(getActivity(), R.string.wipe, Toast.LENGTH_LONG).show();
        DBHelper dbHelper = AvrilApplication.getDBHelper(getActivity());
        dbHelper.emptyDatabase();
        Utils.resetPreferences(getContext());
        restartLoader(mCurrentLoader);
        // trigger refresh
        SyncUtils.TriggerRefresh(getActivity());

    }

    @Override
    public void onWipeCancelled() {
        Toast.makeText(getActivity(), R.string.cancelled, Toast.LENGTH_SHORT).show();
    }


    /**
     * OnWorkOrderSelectedListener
     * <p/>
     * Callback interface that all activities containing this fragment must implement. This mechanism allows activities to be
     * notified of item selections.
     */
    public interface OnWorkOrderSelectedListener {
        /**
         * Called when an item in the list has been selected.
         *
         * @param workOrderId         local id of the selected work order
         * @param workOrderRemoteDbId remote id of the selected work order
         */
        void onWorkOrderSelected(long workOrderId, long workOrderRemoteDbId);
    }

    /**
     * Defines a ContentObserver to watch the work order table for changes such as new data posted
     */
    private class WorkOrderListContentObserver extends ContentObserver {
        /**
         * The handler decides which thread onChange runs on. onCreate passes one bound to the main
         * thread.
         */
        public WorkOrderListContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form is forwarded with a null URI, so both callback forms end up in
            // the same logging method below.
            super.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // only logs the change; the list is reloaded when a sync has finished
            Log.d(TAG, "new onChange()");
        }
    }
}
