/*
 * Shows one work order row read through the content resolver and lets the user mark it resolved,
 * either at once or after a survey activity returns answers. Arguments from newInstance, or saved
 * state after recreation, give the local row id. onCreateView binds every view, and onStart then
 * calls loadWorkOrder, which fills those views and sets the shared fields mResolved,
 * mCurrentStatus and mQuestionnaireId. The resolve button uses mQuestionnaireId to choose between
 * resolve and openSurvey. A survey result comes back through onActivityResult into resolve.
 * resolve writes the row with a dirty flag, switches to the nothing-selected view and asks for a
 * sync.
 */
package de.braranex.avril.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.braranex.androidsurvey.Formatter;
import de.braranex.avril.R;
import de.braranex.avril.db.DBHelper;
import de.braranex.avril.model.Job;
import de.braranex.avril.model.Questionnaire;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.sync.SyncUtils;
import de.braranex.avril.ui.activity.SingleFragmentSurveyActivity;
import de.braranex.avril.ui.activity.SurveyActivity;
import de.braranex.avril.ui.adapter.AttachmentAdapter;
import de.braranex.avril.util.attachment.ImageFetcher;
import de.braranex.avril.util.log.AvrilLog;

import java.io.IOException;
import java.io.InputStream;

public class WorkOrderDetailsFragment extends Fragment {

    /**
     * Marks that no work order is shown; loadWorkOrder(INVALID_DB_ID) puts the same value into mWorkOrderId
     * after a resolve.
     */
    public static final int INVALID_DB_ID = -1;
    /**
     * Each key names both a fragment argument and a saved-state entry, so onCreate and
     * onCreateView read the same values from either bundle.
     */
    public static final String ARG_WORK_ORDER_DB_ID = "work_order_id";
    /**
     * Neither newInstance nor onSaveInstanceState writes this key, so the reads fall back to
     * getLong's default of 0 until loadWorkOrder sets mWorkOrderRemoteDbId from the row's id
     * column.
     */
    public static final String ARG_WORK_ORDER_REMOTE_DB_ID = "work_order_remote_db_id";
    public static final String ARG_CURRENT_STATUS = "current_status";
    public static final String ARG_EDITING = "editing";
    public static final String ARG_CUSTOM_FIELDS_OPENED = "custom_fields_opened";

    /**
     * Job built from the loaded row; it stays null until a load succeeds, and openSurvey adds task
     * extras only when it is set.
     */
    private Job mTask = null;
    /**
     * Local provider row id, matched against _id in every update; the resolve button does nothing
     * unless it is above 0.
     */
    private long mWorkOrderId = INVALID_DB_ID;
    private long mWorkOrderRemoteDbId = INVALID_DB_ID;
    /**
     * Mirrors the row's resolved column equal to 1 and drives the title's status icon and the
     * resolve buttons' visibility.
     */
    private boolean mResolved = false;
    /**
     * Holds status_id from the row or the last value passed to updateStatusAndRefresh, and is kept
     * across recreation through saved state.
     */
    private int mCurrentStatus = -1;
    private boolean mEditing = false;
    /**
     * Toggled by the custom fields switch and saved in instance state, so the panel keeps its open
     * or closed state after rotation.
     */
    private boolean mCustomFieldsOpened = false;
    /**
     * survey_id of the loaded row; -1 (not loaded) or 0 makes the resolve button resolve directly,
     * and any other value opens a survey first.
     */
    private int mQuestionnaireId = -1;

    private ViewSwitcher mViewSwitcher;
    private TextView mNothingSelectedInfo;
    private TextView mCreatedAt;
    private Button mButtonStatusNext;
    private Button mButtonStatusNextMenu;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mAddress;
    private ImageButton mNavigateButton;
    private LinearLayout mLayoutCustomFields;
    private TextView mCustomFieldsSwitch;
    private TextView mCustomField1;
    private TextView mCustomField2;
    private TextView mCustomField3;
    private TextView mCustomField4;
    private TextView mCustomField5;
    private TextView mCustomField6;
    private TextView mCustomField7;
    private TextView mCustomField8;
    private TextView mCustomField9;
    private TextView mCustomField10;
    private TextView mCustomField11;
    private TextView mCustomField12;
    private TextView mCustomField13;
    private TextView mCustomField14;
    private TextView mCustomField15;
    private TextView mCustomField16;
    private TextView mCustomField17;
    private TextView mCustomField18;
    private TextView mCustomField19;
    private TextView mCustomField20;
    private TextView mCustomField21;
    private TextView mCustomField22;
    private TextView mCustomField23;
    private TextView mCustomField24;
    private View mDivider;
    private TextView mNoAttachmentsView;
    private RecyclerView mAttachmentsRecyclerView;
    /**
     * Created once per view with the thumbnail size and handed to every AttachmentAdapter built in
     * loadWorkOrder.
     */
    private ImageFetcher mImageFetcher;

    /**
     * Request code for the survey activity; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int SURVEY_REQUEST = 1337;

    /**
     * The framework recreates fragments through this public no-argument constructor, so state must
     * go in through arguments, as newInstance does.
     */
    public WorkOrderDetailsFragment() {
    }

    /**
     * Packs the row id, status and flags into arguments; onCreate reads them back and onStart
     * loads the row named by ARG_WORK_ORDER_DB_ID.
     */
    public static WorkOrderDetailsFragment newInstance(long workOrderId, int currentStatus, boolean editing, boolean customFieldsOpened) {
        WorkOrderDetailsFragment fragment = new WorkOrderDetailsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_WORK_ORDER_DB_ID, workOrderId);
        args.putInt(ARG_CURRENT_STATUS, currentStatus);
        args.putBoolean(ARG_EDITING, editing);
        args.putBoolean(ARG_CUSTOM_FIELDS_OPENED, customFieldsOpened);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs again whenever loadWorkOrder invalidates the options menu, so item visibility is
        // recomputed each time the shown row changes; the reset-status item ends hidden in both
        // branches.
        menu.findItem(R.id.menu_edit).setVisible(false);
        menu.findItem(R.id.menu_save).setVisible(false);
        menu.findItem(R.id.menu_postpone).setVisible(false);

        if (mWorkOrderId == INVALID_DB_ID) {
            menu.findItem(R.id.menu_reset_status).setVisible(false);
        } else {

            menu.findItem(R.id.menu_reset_status).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called only because onCreate sets setHasOptionsMenu(true).
        inflater.inflate(R.menu.work_order_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        // Undoes the up arrow that onCreate enables in the one-pane layout, so the host's action
        // bar no longer shows it once this fragment is gone.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Argument values are read here first; onCreateView overwrites them from saved state when
        // the fragment is being recreated.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWorkOrderId = getArguments().getLong(ARG_WORK_ORDER_DB_ID);
            mWorkOrderRemoteDbId = getArguments().getLong(ARG_WORK_ORDER_REMOTE_DB_ID);
            mCurrentStatus = getArguments().getInt(ARG_CURRENT_STATUS);
            mEditing = getArguments().getBoolean(ARG_EDITING);
            mCustomFieldsOpened = getArguments().getBoolean(ARG_CUSTOM_FIELDS_OPENED);
        }

        setHasOptionsMenu(true);

        // The up arrow is shown only when this fragment fills the screen on its own.
        if (isInOnePaneLayout()) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Two-pane layouts hold a details fragment under R.id.work_order_details_fragment, so
     * findFragmentById returning null is taken to mean a one-pane layout.
     */
    private boolean isInOnePaneLayout() {

        WorkOrderDetailsFragment detailsFragment = (WorkOrderDetailsFragment)
                getActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.work_order_details_fragment);

        return (detailsFragment == null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // In one pane, home removes this fragment and pops the back stack; in two panes
                // the event is still consumed, with no change.
                if (isInOnePaneLayout()) {
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentTransaction trans = manager.beginTransaction();
                    trans.remove(this);
                    trans.commit();
                    manager.popBackStack();
                }
                return true;
            case R.id.menu_edit:

                return true;
            case R.id.menu_postpone:

                updateStatusAndRefresh(4);

                return true;
            case R.id.menu_reset_status:

                updateStatusAndRefresh(1);

                return true;
            case R.id.menu_save:

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateStatusAndRefresh(int statusId) {
        // The field is assigned before the update, so it changes even when no row matches; the
        // icons and buttons are refreshed only if at least one row was written.
        mCurrentStatus = statusId;
        int updatedRows = updateStatusLocally(mCurrentStatus);
        if (updatedRows > 0) {
            refreshStatus();
            refreshButtonStatusNext();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Saved state wins over the arguments read in onCreate, so values changed during the
        // previous instance, such as the panel state, survive recreation.
        if (savedInstanceState != null) {
            mWorkOrderId = savedInstanceState.getLong(ARG_WORK_ORDER_DB_ID);
            mWorkOrderRemoteDbId = savedInstanceState.getLong(ARG_WORK_ORDER_REMOTE_DB_ID);
            mCurrentStatus = savedInstanceState.getInt(ARG_CURRENT_STATUS);
            mEditing = savedInstanceState.getBoolean(ARG_EDITING);
            mCustomFieldsOpened = savedInstanceState.getBoolean(ARG_CUSTOM_FIELDS_OPENED);
        }

        View fragmentView = inflater.inflate(R.layout.fragment_work_order_details, container, false);

        // Thumbnail edge length in pixels, which ImageFetcher uses to size attachment previews.
        int imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

        mViewSwitcher = fragmentView.findViewById(R.id.viewswitcher);
        mNothingSelectedInfo = fragmentView.findViewById(R.id.textview_nothing_selected);

        mImageFetcher = new ImageFetcher(getActivity(), imageThumbSize);

        mCreatedAt = fragmentView.findViewById(R.id.textview_created_at);
        mButtonStatusNext = fragmentView.findViewById(R.id.button_status_next);
        mButtonStatusNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While no row is loaded (-1) or after resolve has reset the id, the click is
                // ignored.
                if (mWorkOrderId > 0) {
                    // With no questionnaire the row is resolved without answers; otherwise
                    // resolution waits until the survey returns RESULT_OK in onActivityResult.
                    if (mQuestionnaireId == -1 || mQuestionnaireId == 0) {
                        resolve(null);

                    } else {
                        openSurvey();
                    }

                }

            }
        });
        mButtonStatusNextMenu = fragmentView.findViewById(R.id.button_status_next_menu);
        mButtonStatusNextMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every item of the popup resolves the row without answers, whichever item was
                // picked, and this bypasses any questionnaire.
                PopupMenu popup = new PopupMenu(getActivity(), mButtonStatusNextMenu);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.next_status, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        resolve(null);

                        return true;
                    }
                });
                popup.show();

            }
        });

        mTitle = fragmentView.findViewById(R.id.textview_title);
        mDescription = fragmentView.findViewById(R.id.description);
        mAddress = fragmentView.findViewById(R.id.address);
        mNavigateButton = fragmentView.findViewById(R.id.button_navigate);
        // Stays hidden until loadWorkOrder finds coordinates on the row.
        mNavigateButton.setVisibility(View.INVISIBLE);

        mLayoutCustomFields = fragmentView.findViewById(R.id.layout_custom_fields);
        mCustomFieldsSwitch = fragmentView.findViewById(R.id.custom_fields_switch);
        mCustomFieldsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is flipped before the views are switched, so saved state always
                // matches what is on screen.
                mCustomFieldsOpened = !mCustomFieldsOpened;

                switchCustomFields(mCustomFieldsOpened);
            }


        });
        // Applies the state from arguments or saved state before any row is loaded.
        switchCustomFields(mCustomFieldsOpened);

        mCustomField1 = fragmentView.findViewById(R.id.custom1);
        mCustomField2 = fragmentView.findViewById(R.id.custom2);
        mCustomField3 = fragmentView.findViewById(R.id.custom3);
        mCustomField4 = fragmentView.findViewById(R.id.custom4);
        mCustomField5 = fragmentView.findViewById(R.id.custom5);
        mCustomField6 = fragmentView.findViewById(R.id.custom6);
        mCustomField7 = fragmentView.findViewById(R.id.custom7);
        mCustomField8 = fragmentView.findViewById(R.id.custom8);
        mCustomField9 = fragmentView.findViewById(R.id.custom9);
        mCustomField10 = fragmentView.findViewById(R.id.custom10);
        mCustomField11 = fragmentView.findViewById(R.id.custom11);
        mCustomField12 = fragmentView.findViewById(R.id.custom12);
        mCustomField13 = fragmentView.findViewById(R.id.custom13);
        mCustomField14 = fragmentView.findViewById(R.id.custom14);
        mCustomField15 = fragmentView.findViewById(R.id.custom15);
        mCustomField16 = fragmentView.findViewById(R.id.custom16);
        mCustomField17 = fragmentView.findViewById(R.id.custom17);
        mCustomField18 = fragmentView.findViewById(R.id.custom18);
        mCustomField19 = fragmentView.findViewById(R.id.custom19);
        mCustomField20 = fragmentView.findViewById(R.id.custom20);
        mCustomField21 = fragmentView.findViewById(R.id.custom21);
        mCustomField22 = fragmentView.findViewById(R.id.custom22);
        mCustomField23 = fragmentView.findViewById(R.id.custom23);
        mCustomField24 = fragmentView.findViewById(R.id.custom24);

        mDivider = fragmentView.findViewById(R.id.divider);
        // Hidden until a row is loaded, when loadWorkOrder makes it visible.
        mDivider.setVisibility(View.INVISIBLE);

        mNoAttachmentsView = fragmentView.findViewById(R.id.no_attachments_view);

        mAttachmentsRecyclerView = fragmentView.findViewById(R.id.recyclerview_attachments);
        mAttachmentsRecyclerView.setHasFixedSize(true); // performance optimization
        RecyclerView.LayoutManager attachmentsLayoutManager = new LinearLayoutManager(getActivity());
        mAttachmentsRecyclerView.setLayoutManager(attachmentsLayoutManager);

        return fragmentView;
    }

    private void openSurvey() {
        // Looks up the questionnaire by the survey_id taken from the loaded row; a missing entry
        // is logged and shown as a toast, and the row stays unresolved.
        Questionnaire questionnaire= DBHelper.getQuestionnairesTable().get(mQuestionnaireId);

        if(questionnaire == null){
            String msg = "No questionnaire found for id=" + mQuestionnaireId;
            AvrilLog.logE(msg);
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            return;
        }

        Intent surveyIntent = new Intent(getActivity(), SurveyActivity.class);

        // The extras are keyed as SingleFragmentSurveyActivity reads them, so a key changed here
        // needs the same change there.
        surveyIntent.putExtra("json_survey", questionnaire.getJson());
        surveyIntent.putExtra(SingleFragmentSurveyActivity.KEY_WORKORDERID, mWorkOrderId);
        surveyIntent.putExtra(SingleFragmentSurveyActivity.KEY_WORKORDERREMOTEDBID, mWorkOrderRemoteDbId);

        // Task extras are sent only after a successful load; putting mTask as an extra compiles
        // only because Job is Serializable or Parcelable.
        if (mTask != null) {
            surveyIntent.putExtra(SingleFragmentSurveyActivity.KEY_TASKTITLE, mTask.getTitle());
            surveyIntent.putExtra(SingleFragmentSurveyActivity.KEY_TASKDATAHTML, getTaskDataHtml(mTask));
            surveyIntent.putExtra(SingleFragmentSurveyActivity.KEY_TASK, mTask);
        }

        // Starting through the fragment sends the result to this fragment's onActivityResult with
        // SURVEY_REQUEST.
        startActivityForResult(surveyIntent, SURVEY_REQUEST);
    }

    private String getTaskDataHtml(Job task) {
        // Builds a bold label, a non-breaking space, the value after Formatter.formatText and a
        // line break for each of title, description and address, for example
        // "<b>Title:</b>&nbsp;value<br />" when the title string resource reads "Title".
        StringBuffer buffer = new StringBuffer();

        buffer.append("<b>");
        buffer.append(getResources().getString(R.string.title));
        buffer.append(":</b>");
        buffer.append("&nbsp;");
        buffer.append(Formatter.formatText(task.getTitle()));
        buffer.append("<br />");

        buffer.append("<b>");
        buffer.append(getResources().getString(R.string.description));
        buffer.append(":</b>");
        buffer.append("&nbsp;");
        buffer.append(Formatter.formatText(task.getDescription()));
        buffer.append("<br />");

        buffer.append("<b>");
        buffer.append(getResources().getString(R.string.address));
        buffer.append(":</b>");
        buffer.append("&nbsp;");
        buffer.append(Formatter.formatText(task.getAddress()));
        buffer.append("<br />");

        return buffer.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the survey resolves the row; a cancelled survey leaves it
        // unresolved, and the "answers" extra is stored as survey_a.
        if (requestCode == SURVEY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                String answersJson = data.getExtras().getString("answers");
                Log.d("****", "****************** WE HAVE ANSWERS ******************");
                Log.v("ANSWERS JSON", answersJson);
                Log.d("****", "*****************************************************");
                resolve(answersJson);
            }
        }
    }

    /**
     * Sizes the buffer from available(), reads once and decodes the bytes as UTF-8; returns null
     * if opening or reading the asset throws.
     */
    private String loadSurveyJson(String filename) {
        String result = null;

        try {
            InputStream is = getContext().getAssets().open(filename);

            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            result = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    private void resolve(String surveyAnswers) {
        // Stores resolved=true, the answers (null when resolving without a survey) and dirty=1 in
        // a single update.
        boolean resolved = true;
        int updatedRows = updateResolvedStatusLocally(resolved, surveyAnswers);
        if (updatedRows > 0) {
            // The field, icons and buttons change only when a row was written, so a missing row
            // leaves the screen as it was.
            mResolved = resolved;
            refreshStatus();
            refreshButtonStatusNext();

            // Switches to the nothing-selected view and sets mWorkOrderId to -1, so later clicks
            // on the resolve button are ignored.
            loadWorkOrder(INVALID_DB_ID);

            // Requests a sync after the local write so the row marked dirty can be sent.
            SyncUtils.TriggerRefresh(getActivity());
        }
    }

    private void switchCustomFields(boolean show) {
        // GONE removes the panel from layout entirely, and the arrow icon on the switch points up
        // while the panel is open and down while it is closed.
        if (show) {
            mLayoutCustomFields.setVisibility(View.VISIBLE);
            mCustomFieldsSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_up_black_24dp, 0, 0, 0);
        } else {
            mLayoutCustomFields.setVisibility(View.GONE);
            mCustomFieldsSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_down_black_24dp, 0, 0, 0);
        }
    }

    private int updateResolvedStatusLocally(boolean resolved, String surveyAnswers) {
        ContentValues values;

        values = new ContentValues();
        // dirty=1 flags the row as changed locally; the selection matches _id against mWorkOrderId
        // given as a string argument, and the return value is the number of rows updated.
        values.put("resolved", resolved);
        values.put("survey_a", surveyAnswers);
        values.put("dirty", 1);
        String selection = "_id=?";
        String[] selectionArgs = {"" + mWorkOrderId};

        return (getActivity().getContentResolver().update(
                AvrilContract.WorkOrder.CONTENT_URI,   // Uri CONTENT_URI
                values,                 // ContentValues values
                selection,              // String where
                selectionArgs           // String [] selectionArgs
        ));
    }

    private int updateStatusLocally(int status) {
        ContentValues values;

        values = new ContentValues();
        // Same write pattern as updateResolvedStatusLocally, but it changes only status_id and the
        // dirty flag.
        values.put("status_id", status);
        values.put("dirty", 1);
        String selection = "_id=?";
        String[] selectionArgs = {"" + mWorkOrderId};

        return (getActivity().getContentResolver().update(
                AvrilContract.WorkOrder.CONTENT_URI,   // Uri CONTENT_URI
                values,                 // ContentValues values
                selection,              // String where
                selectionArgs           // String [] selectionArgs
        ));
    }

    public void loadWorkOrder(long workOrderId) {
        // Public entry point for hosts, which load with demandLoad false.
        loadWorkOrder(workOrderId, false);
    }

    private void loadWorkOrder(long workOrderId, boolean demandLoad) {

        // The ViewSwitcher holds two children and getNextView is the one not showing; if the
        // placeholder is next, the details are showing and showNext flips to the placeholder,
        // otherwise it is already visible.
        if (workOrderId == INVALID_DB_ID) {
            if (mViewSwitcher.getNextView() == mNothingSelectedInfo) {
                mViewSwitcher.showNext();
            }
        } else {
            // Mirror case: if the placeholder is not next, it is the one showing, so showNext
            // brings the details in before they are filled.
            if (mViewSwitcher.getNextView() != mNothingSelectedInfo) {
                mViewSwitcher.showNext();
            }

            StringBuilder buffer = new StringBuilder();
            buffer.append("_id");
            buffer.append(" = ?");
            String[] args = new String[]{"" + workOrderId};

            // Queries a single row by _id; the title sort has no effect on one row, and a null
            // projection returns all columns.
            Cursor cursor = getActivity().getContentResolver().query(
                    AvrilContract.WorkOrder.CONTENT_URI, // Uri
                    null, // projection
                    // String selection
                    buffer.toString(),
                    // String[] selectionArgs
                    args,
                    "title ASC"
            );

            // On a null cursor the method returns before mWorkOrderId or the menu are updated, so
            // the previous id stays current.
            if (cursor == null) {
                return;
            }

            // A row deleted meanwhile, for example by a sync, shows the nothing-selected view.
            if (!cursor.moveToFirst()) {
                cursor.close();
                loadWorkOrder(INVALID_DB_ID, demandLoad);
                return;
            }

            // Job is built from the same cursor position; the reads below take the columns
            // straight from that cursor.
            mTask = Job.createTaskFromCursor(getActivity(), cursor, true);

            // The row's id column, separate from the local _id, later becomes mWorkOrderRemoteDbId
            // and selects the row's attachments.
            final long taskId = cursor.getLong(cursor.getColumnIndex("id"));
            final String title = cursor.getString(cursor.getColumnIndex("title"));
            final String description = cursor.getString(cursor.getColumnIndex("description"));
            final String address = cursor.getString(cursor.getColumnIndex("address"));
            final float latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
            final float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
            final long createdAtLong = cursor.getLong(cursor.getColumnIndex("created_at"));
            String createdAt = "";

            // created_at is passed to DateUtils as milliseconds since the epoch; 0 or less leaves
            // the label empty and logs the row instead.
            if (createdAtLong > 0) {
                createdAt = DateUtils.formatDateTime(getActivity(), createdAtLong, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            } else {
                AvrilLog.log("createdAt==0 -> taskId=" + taskId + "; title=" + title);
            }

            String custom1 = cursor.getString(cursor.getColumnIndex("customField1"));
            String custom2 = cursor.getString(cursor.getColumnIndex("customField2"));
            String custom3 = cursor.getString(cursor.getColumnIndex("customField3"));
            String custom4 = cursor.getString(cursor.getColumnIndex("customField4"));
            String custom5 = cursor.getString(cursor.getColumnIndex("customField5"));
            String custom6 = cursor.getString(cursor.getColumnIndex("customField6"));
            String custom7 = cursor.getString(cursor.getColumnIndex("customField7"));
            String custom8 = cursor.getString(cursor.getColumnIndex("customField8"));
            String custom9 = cursor.getString(cursor.getColumnIndex("customField9"));
            String custom10 = cursor.getString(cursor.getColumnIndex("customField10"));
            String custom11 = cursor.getString(cursor.getColumnIndex("customField11"));
            String custom12 = cursor.getString(cursor.getColumnIndex("customField12"));
            String custom13 = cursor.getString(cursor.getColumnIndex("customField13"));
            String custom14 = cursor.getString(cursor.getColumnIndex("customField14"));
            String custom15 = cursor.getString(cursor.getColumnIndex("customField15"));
            String custom16 = cursor.getString(cursor.getColumnIndex("customField16"));
            String custom17 = cursor.getString(cursor.getColumnIndex("customField17"));
            String custom18 = cursor.getString(cursor.getColumnIndex("customField18"));
            String custom19 = cursor.getString(cursor.getColumnIndex("customField19"));
            String custom20 = cursor.getString(cursor.getColumnIndex("customField20"));
            String custom21 = cursor.getString(cursor.getColumnIndex("customField21"));
            String custom22 = cursor.getString(cursor.getColumnIndex("customField22"));
            String custom23 = cursor.getString(cursor.getColumnIndex("customField23"));
            String custom24 = cursor.getString(cursor.getColumnIndex("customField24"));
            // Only 1 counts as resolved; any other stored value shows the row as unresolved.
            mResolved = cursor.getInt(cursor.getColumnIndex("resolved")) == 1;
            mCurrentStatus = cursor.getInt(cursor.getColumnIndex("status_id"));
            int urgency = cursor.getInt(cursor.getColumnIndex("urgencyId"));

            mCreatedAt.setText(createdAt);

            formatTextViewForHtml(mTitle, title);
            formatTextViewForHtml(mDescription, description);
            formatTextViewForHtml(mAddress, address);

            // The button appears when either coordinate is not zero, for example latitude 0 with
            // longitude 13.4 or latitude -33.9 with longitude -70.6; 0, 0 keeps it hidden.
            if (latitude != 0f || longitude != 0f) {
                mNavigateButton.setVisibility(View.VISIBLE);
                mNavigateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDirections(latitude, longitude);
                    }
                });
            } else {
                mNavigateButton.setVisibility(View.INVISIBLE);
            }

            // Reapplies the panel state so a newly loaded row opens with the panel as the user
            // last left it.
            switchCustomFields(mCustomFieldsOpened);

            formatTextViewForHtml(mCustomField1, custom1);
            formatTextViewForHtml(mCustomField2, custom2);
            formatTextViewForHtml(mCustomField3, custom3);
            formatTextViewForHtml(mCustomField4, custom4);
            formatTextViewForHtml(mCustomField5, custom5);
            formatTextViewForHtml(mCustomField6, custom6);
            formatTextViewForHtml(mCustomField7, custom7);
            formatTextViewForHtml(mCustomField8, custom8);
            formatTextViewForHtml(mCustomField9, custom9);
            formatTextViewForHtml(mCustomField10, custom10);
            formatTextViewForHtml(mCustomField11, custom11);
            formatTextViewForHtml(mCustomField12, custom12);
            formatTextViewForHtml(mCustomField13, custom13);
            formatTextViewForHtml(mCustomField14, custom14);
            formatTextViewForHtml(mCustomField15, custom15);
            formatTextViewForHtml(mCustomField16, custom16);
            formatTextViewForHtml(mCustomField17, custom17);
            formatTextViewForHtml(mCustomField18, custom18);
            formatTextViewForHtml(mCustomField19, custom19);
            formatTextViewForHtml(mCustomField20, custom20);
            formatTextViewForHtml(mCustomField21, custom21);
            formatTextViewForHtml(mCustomField22, custom22);
            formatTextViewForHtml(mCustomField23, custom23);
            formatTextViewForHtml(mCustomField24, custom24);

            // Read here so the resolve button's next click chooses between direct resolve and
            // openSurvey for this row.
            mQuestionnaireId= cursor.getInt(cursor.getColumnIndex("survey_id"));

            mDivider.setVisibility(View.VISIBLE);

            // A new adapter is built for each load, keyed by the row's id column; it is attached
            // only when it has items, otherwise the empty label is shown.
            RecyclerView.Adapter<AttachmentAdapter.ViewHolder> attachmentsAdapter = new AttachmentAdapter(mImageFetcher, taskId);

            if (attachmentsAdapter.getItemCount() == 0) {
                mNoAttachmentsView.setVisibility(View.VISIBLE);
                mAttachmentsRecyclerView.setVisibility(View.GONE);
            } else {
                mNoAttachmentsView.setVisibility(View.GONE);
                mAttachmentsRecyclerView.setVisibility(View.VISIBLE);
                mAttachmentsRecyclerView.setAdapter(attachmentsAdapter);
            }

            // Runs after mResolved and mCurrentStatus are set from this row, because the icons and
            // buttons read those fields.
            refreshStatus();
            refreshUrgency(urgency);
            refreshButtonStatusNext();

            // A set modified flag is cleared once the row has been shown, so it counts as seen.
            boolean modified = (cursor.getInt(cursor.getColumnIndex("modified")) == 1);

            if (modified) {
                resetModifiedFlag(workOrderId);
            }

            // Closed only after every column, including modified, has been read.
            cursor.close();

            mWorkOrderRemoteDbId = taskId;
        }

        // Set for both the -1 and the loaded case, then the menu is invalidated so
        // onPrepareOptionsMenu runs with the new id.
        mWorkOrderId = workOrderId;

        getActivity().invalidateOptionsMenu();
    }

    private void formatTextViewForHtml(TextView view, String text) {
        // Non-null text is parsed as HTML and LinkMovementMethod makes its links clickable; null
        // clears the view.
        if (text != null) {
            view.setText(Html.fromHtml(text));
            view.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            view.setText(text);
        }

    }

    private void showDirections(float latitude, float longitude) {
        // Uses the coordinates as both map center and query, for example latitude 52.5 and
        // longitude 13.4 give "geo:52.5,13.4?q=52.5,13.4".
        Uri geoUri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
        try {
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No app for navigation found.", Toast.LENGTH_LONG).show();
        }
    }

    private void resetModifiedFlag(long workOrderId) {
        ContentValues values;

        values = new ContentValues();
        // Only modified is cleared; dirty is not set here, so this write does not mark the row for
        // sync.
        values.put("modified", 0);
        String selection = "_id=?";
        String[] selectionArgs = {"" + workOrderId};

        int updatedRows = getActivity().getContentResolver().update(
                AvrilContract.WorkOrder.CONTENT_URI,   // Uri CONTENT_URI
                values,                 // ContentValues values
                selection,              // String where
                selectionArgs           // String [] selectionArgs
        );

        Log.d("Avril", "updatedRows=" + updatedRows);
    }

    private void refreshButtonStatusNext() {
        // Unresolved rows show an enabled resolve button; resolved rows hide both buttons with
        // INVISIBLE, which keeps their layout space.
        boolean show = true;
        boolean enable = true;
        int textResId = R.string.status_next_resolve;

        if (mResolved) {
            textResId = R.string.status_next_resolved;
            show = false;
            enable = false;
        }

        mButtonStatusNext.setText(textResId);
        mButtonStatusNext.setEnabled(enable);
        mButtonStatusNext.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        mButtonStatusNextMenu.setEnabled(enable);
        mButtonStatusNextMenu.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void refreshStatus() {
        int resId;

        resId = R.drawable.ic_status_unsolved;
        if (mResolved) {
            resId = R.drawable.ic_status_resolved;
        }

        // getCompoundDrawables returns left, top, right and bottom; only the left slot is
        // replaced, so the urgency icon on the right is kept.
        Drawable[] drawables = mTitle.getCompoundDrawables();
        drawables[0] = getResources().getDrawable(resId);

        mTitle.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private void refreshUrgency(int urgency) {
        int resId;

        // 1 maps to high and 3 to low; 2 and every other value, such as 0, fall through to normal.
        switch (urgency) {
            case 1:
                resId = R.drawable.ic_urgency_high;
                break;


            case 3:
                resId = R.drawable.ic_urgency_low;
                break;


            case 2:
            default:
                resId = R.drawable.ic_urgency_normal;

                break;
        }

        Drawable[] drawables = mTitle.getCompoundDrawables();
        // Replaces only the right slot and keeps the status icon that refreshStatus sets on the
        // left.
        drawables[2] = getResources().getDrawable(resId);

        mTitle.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    @Override
    public void onStart() {
        // Arguments take precedence over mWorkOrderId, so every start reloads the argument row,
        // even after resolve has set the id to -1.
        super.onStart();

        Bundle args = getArguments();
        if (args != null) {
            long workOrderId = args.getLong(WorkOrderDetailsFragment.ARG_WORK_ORDER_DB_ID);
            loadWorkOrder(workOrderId, true);
        } else if (mWorkOrderId != WorkOrderDetailsFragment.INVALID_DB_ID) {
            loadWorkOrder(mWorkOrderId, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the id, status and flags under the same keys that onCreateView reads back.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putLong(ARG_WORK_ORDER_DB_ID, mWorkOrderId);
        savedInstanceState.putInt(ARG_CURRENT_STATUS, mCurrentStatus);
        savedInstanceState.putBoolean(ARG_EDITING, mEditing);
        savedInstanceState.putBoolean(ARG_CUSTOM_FIELDS_OPENED, mCustomFieldsOpened);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
