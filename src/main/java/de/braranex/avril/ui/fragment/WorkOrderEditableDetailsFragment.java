/*
 * Shows one work order row from AvrilContract.WorkOrder.CONTENT_URI and lets the user edit its
 * description, address and 24 custom text fields, then writes the edits back with the row's dirty
 * column set to 1. The row id, status and editing flag come in through the newInstance arguments
 * and are restored from saved state in onCreateView. onStart then calls loadWorkOrder, which fills
 * the views, the status and urgency icons and the resolve button. Menu items toggle editing, save
 * the fields or overwrite the status, and the resolve button writes the resolved flag. Every read
 * and write goes through getActivity()'s ContentResolver, so the fragment must be attached while
 * they run.
 */
package de.braranex.avril.ui.fragment;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.braranex.avril.R;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.ui.adapter.AttachmentAdapter;
import de.braranex.avril.util.AttachmentsHelper;
import de.braranex.avril.util.attachment.ImageFetcher;

import java.io.File;

/**
 * The row id and flags below are shared by the menu handlers, the click listeners and
 * loadWorkOrder; the view fields are null until onCreateView has run.
 */
public class WorkOrderEditableDetailsFragment extends Fragment {

    // the fragment initialization parameters
    public static final String ARG_WORK_ORDER_DB_ID = "work_order_id";
    /**
     * Each key names both a newInstance argument and a saved-state entry read back in
     * onCreateView, so renaming one changes both paths.
     */
    public static final String ARG_CURRENT_STATUS = "current_status";
    public static final String ARG_EDITING = "editing";

    /**
     * -1 means no row is shown: onPrepareOptionsMenu hides every item while it holds, and onStart
     * only falls back to it when it differs from -1.
     */
    private long mWorkOrderId = -1;
    /**
     * Set from the "resolved" column in loadWorkOrder or by the resolve button; it alone picks the
     * title's left icon and the resolve button's state.
     */
    private boolean mResolved = false;
    /**
     * Written as status_id by saveWorkOrderLocally and updateStatusLocally, and overwritten from
     * the cursor on every load.
     */
    private int mCurrentStatus = -1;
    /**
     * Decides whether the EditTexts accept input and whether the menu offers edit or save.
     */
    private boolean mEditing = false;

    /**
     * Created once per view in onCreateView with the thumbnail size, then handed to every
     * AttachmentAdapter that loadWorkOrder builds.
     */
    private ImageFetcher mImageFetcher;

    private TextView mProject;
    private TextView mCreatedAt;
    private TextView mTitle;
    private Button mButtonStatusNext;
    private EditText mDescriptionEditable;
    private EditText mAddressEditable;
    private ImageButton mNavigateButton;
    /**
     * Field N maps to column customFieldN in loadWorkOrder, saveWorkOrderLocally and
     * switchEditableViews; adding a field means touching all three.
     */
    private EditText mCustomField1Editable;
    private EditText mCustomField2Editable;
    private EditText mCustomField3Editable;
    private EditText mCustomField4Editable;
    private EditText mCustomField5Editable;
    private EditText mCustomField6Editable;
    private EditText mCustomField7Editable;
    private EditText mCustomField8Editable;
    private EditText mCustomField9Editable;
    private EditText mCustomField10Editable;
    private EditText mCustomField11Editable;
    private EditText mCustomField12Editable;
    private EditText mCustomField13Editable;
    private EditText mCustomField14Editable;
    private EditText mCustomField15Editable;
    private EditText mCustomField16Editable;
    private EditText mCustomField17Editable;
    private EditText mCustomField18Editable;
    private EditText mCustomField19Editable;
    private EditText mCustomField20Editable;
    private EditText mCustomField21Editable;
    private EditText mCustomField22Editable;
    private EditText mCustomField23Editable;
    private EditText mCustomField24Editable;
    /**
     * Stays invisible until loadWorkOrder has filled the views from a row.
     */
    private View mDivider;
    private TextView mNoAttachmentsView;
    private RecyclerView mAttachmentsRecyclerView;

    public WorkOrderEditableDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment WorkOrderEditableDetailsFragment.
     */
    public static WorkOrderEditableDetailsFragment newInstance(long workOrderId, int currentStatus, boolean editing) {
        WorkOrderEditableDetailsFragment fragment = new WorkOrderEditableDetailsFragment();
        Bundle args = new Bundle();
        // onStart reloads from this argument id on every start and prefers it over mWorkOrderId.
        args.putLong(ARG_WORK_ORDER_DB_ID, workOrderId);
        args.putInt(ARG_CURRENT_STATUS, currentStatus);
        args.putBoolean(ARG_EDITING, editing);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // With no row, all four items are hidden; otherwise edit and save exclude each other by
        // mEditing, and postpone and reset stay visible. This runs again after each
        // invalidateOptionsMenu call below.
        if (mWorkOrderId == -1) {
            menu.findItem(R.id.menu_edit).setVisible(false);
            menu.findItem(R.id.menu_save).setVisible(false);
            menu.findItem(R.id.menu_postpone).setVisible(false);
            menu.findItem(R.id.menu_reset_status).setVisible(false);
        } else {
            if (mEditing) {
                menu.findItem(R.id.menu_edit).setVisible(false);
                menu.findItem(R.id.menu_save).setVisible(true);
            } else {
                menu.findItem(R.id.menu_edit).setVisible(true);
                menu.findItem(R.id.menu_save).setVisible(false);
            }
            menu.findItem(R.id.menu_postpone).setVisible(true);
            menu.findItem(R.id.menu_reset_status).setVisible(true);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The items inflated here are only created because onCreate calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.work_order_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        // Undoes the up arrow enabled in onCreate for the single-pane case.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: id -1, status -1, not editing.
        if (getArguments() != null) {
            mWorkOrderId = getArguments().getLong(ARG_WORK_ORDER_DB_ID);
            mCurrentStatus = getArguments().getInt(ARG_CURRENT_STATUS);
            mEditing = getArguments().getBoolean(ARG_EDITING);
        }

        // Enable options menu
        setHasOptionsMenu(true);

        // The up arrow is only offered when this fragment is not part of a two-pane layout.
        if (isInOnePaneLayout()) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private boolean isInOnePaneLayout() {
        // Returns true when the activity's fragment manager holds no fragment under
        // R.id.work_order_details_fragment; the cast assumes any fragment found there is of this
        // class.
        WorkOrderEditableDetailsFragment detailsFragment
                = (WorkOrderEditableDetailsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.work_order_details_fragment);
        return detailsFragment == null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // In one pane, removes this fragment and pops the back stack; in two panes the event
            // is consumed and nothing else happens.
            case android.R.id.home:
                if (isInOnePaneLayout()) {
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    FragmentTransaction trans = manager.beginTransaction();
                    trans.remove(this);
                    trans.commit();
                    manager.popBackStack();
                }

                return true;

            case R.id.menu_edit:
                // invalidateOptionsMenu leads to onPrepareOptionsMenu, which swaps the edit and
                // save items to match the new flag.
                mEditing = !mEditing;
                getActivity().invalidateOptionsMenu();
                switchEditableViews(mEditing);
                return true;
            case R.id.menu_save:
                // Save is only visible while editing, so the flip turns editing off; the EditText
                // texts are not changed by switchEditableViews and are read afterwards by
                // saveWorkOrderLocally. The returned row count is ignored.
                mEditing = !mEditing;
                getActivity().invalidateOptionsMenu();
                switchEditableViews(mEditing);
                saveInput();
                saveWorkOrderLocally();
                return true;
            case R.id.menu_postpone:
                // Postpone writes status 4 and reset writes status 1 through
                // updateStatusAndRefresh.
                updateStatusAndRefresh(4);
                return true;
            case  R.id.menu_reset_status:
                updateStatusAndRefresh(1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveInput() {
    }

    private void updateStatusAndRefresh(int status) {
        // mCurrentStatus takes the new value before the write, so it changes even when no row
        // matched. The refreshes that follow depend on mResolved, not on the status.
        mCurrentStatus = status;
        int updatedRows = updateStatusLocally(mCurrentStatus);
        if (updatedRows > 0) {
            refreshStatus();
            refreshButtonStatusNext();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restore the state saved by onSaveInstanceState()
        if (savedInstanceState != null) {
            // Saved state overrides the argument values read in onCreate.
            mWorkOrderId = savedInstanceState.getLong(ARG_WORK_ORDER_DB_ID);
            mCurrentStatus = savedInstanceState.getInt(ARG_CURRENT_STATUS);
            mEditing = savedInstanceState.getBoolean(ARG_EDITING);
        }

        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_work_order_details, container, false);

        // The dimension resource is converted to whole pixels for the thumbnails.
        int imageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageFetcher = new ImageFetcher(getActivity(), imageThumbSize);

        mProject = fragmentView.findViewById(R.id.textview_project);
        // The project view is hidden, though loadWorkOrder still sets its text.
        mProject.setVisibility(View.GONE);
        mCreatedAt = fragmentView.findViewById(R.id.textview_created_at);

        mButtonStatusNext = fragmentView.findViewById(R.id.button_status_next);
        mButtonStatusNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on a positive row id; mResolved and the views change only after the
                // provider reports at least one updated row, and then the button hides itself.
                if (mWorkOrderId > 0) {
                    int updatedRows = updateResolvedStatusLocally(true);
                    if (updatedRows > 0) {
                        mResolved = true;
                        refreshStatus();
                        refreshButtonStatusNext();
                    }
                }
            }

            private void oldOnClick() {
                // Steps status 1 to 2 and 2 to 3; any other status leaves nextStatus at -1 and
                // nothing is written. Here mCurrentStatus changes only after a successful write.
                int nextStatus = -1;
                if (mWorkOrderId > 0) {
                    if (mCurrentStatus == 1) {
                        nextStatus = 2;
                    } else if (mCurrentStatus == 2) {
                        nextStatus = 3;
                    }
                    if (nextStatus != -1) {
                        int updatedRows = updateStatusLocally(nextStatus);
                        if (updatedRows > 0) {
                            mCurrentStatus = nextStatus;
                            refreshStatus();
                            refreshButtonStatusNext();
                        }
                    }
                }
            }
        });

        mTitle = fragmentView.findViewById(R.id.textview_title);
        mDescriptionEditable = fragmentView.findViewById(R.id.edittext_description);
        mAddressEditable = fragmentView.findViewById(R.id.edittext_address);
        mNavigateButton = fragmentView.findViewById(R.id.button_navigate);
        // Shown later by loadWorkOrder only when the row has coordinates.
        mNavigateButton.setVisibility(View.INVISIBLE);

        mCustomField1Editable = fragmentView.findViewById(R.id.edittext_custom1);
        mCustomField2Editable = fragmentView.findViewById(R.id.edittext_custom2);
        mCustomField3Editable = fragmentView.findViewById(R.id.edittext_custom3);
        mCustomField4Editable = fragmentView.findViewById(R.id.edittext_custom4);
        mCustomField5Editable = fragmentView.findViewById(R.id.edittext_custom5);
        mCustomField6Editable = fragmentView.findViewById(R.id.edittext_custom6);
        mCustomField7Editable = fragmentView.findViewById(R.id.edittext_custom7);
        mCustomField8Editable = fragmentView.findViewById(R.id.edittext_custom8);
        mCustomField9Editable = fragmentView.findViewById(R.id.edittext_custom9);
        mCustomField10Editable = fragmentView.findViewById(R.id.edittext_custom10);
        mCustomField11Editable = fragmentView.findViewById(R.id.edittext_custom11);
        mCustomField12Editable = fragmentView.findViewById(R.id.edittext_custom12);
        mCustomField13Editable = fragmentView.findViewById(R.id.edittext_custom13);
        mCustomField14Editable = fragmentView.findViewById(R.id.edittext_custom14);
        mCustomField15Editable = fragmentView.findViewById(R.id.edittext_custom15);
        mCustomField16Editable = fragmentView.findViewById(R.id.edittext_custom16);
        mCustomField17Editable = fragmentView.findViewById(R.id.edittext_custom17);
        mCustomField18Editable = fragmentView.findViewById(R.id.edittext_custom18);
        mCustomField19Editable = fragmentView.findViewById(R.id.edittext_custom19);
        mCustomField20Editable = fragmentView.findViewById(R.id.edittext_custom20);
        mCustomField21Editable = fragmentView.findViewById(R.id.edittext_custom21);
        mCustomField22Editable = fragmentView.findViewById(R.id.edittext_custom22);
        mCustomField23Editable = fragmentView.findViewById(R.id.edittext_custom23);
        mCustomField24Editable = fragmentView.findViewById(R.id.edittext_custom24);
        mDivider = fragmentView.findViewById(R.id.divider);
        mDivider.setVisibility(View.INVISIBLE);
        mNoAttachmentsView = fragmentView.findViewById(R.id.no_attachments_view);
        mAttachmentsRecyclerView = fragmentView.findViewById(R.id.recyclerview_attachments);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        mAttachmentsRecyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        RecyclerView.LayoutManager attachmentsLayoutManager = new LinearLayoutManager(getActivity());
        mAttachmentsRecyclerView.setLayoutManager(attachmentsLayoutManager);

        // Applies the restored editing flag before any data is loaded; loadWorkOrder applies it
        // again after filling the fields.
        switchEditableViews(mEditing);
        return fragmentView;
    }

    /**
     * Writes the current status and every EditText's text to the row with _id equal to
     * mWorkOrderId, sets dirty to 1 and returns the number of rows the provider updated.
     */
    private int saveWorkOrderLocally() {
        ContentValues values = new ContentValues();
        values.put("status_id", mCurrentStatus);
        values.put("description", mDescriptionEditable.getText().toString());
        values.put("address", mAddressEditable.getText().toString());
        values.put("customField1", mCustomField1Editable.getText().toString());
        values.put("customField2", mCustomField2Editable.getText().toString());
        values.put("customField3", mCustomField3Editable.getText().toString());
        values.put("customField4", mCustomField4Editable.getText().toString());
        values.put("customField5", mCustomField5Editable.getText().toString());
        values.put("customField6", mCustomField6Editable.getText().toString());
        values.put("customField7", mCustomField7Editable.getText().toString());
        values.put("customField8", mCustomField8Editable.getText().toString());
        values.put("customField9", mCustomField9Editable.getText().toString());
        values.put("customField10", mCustomField10Editable.getText().toString());
        values.put("customField11", mCustomField11Editable.getText().toString());
        values.put("customField12", mCustomField12Editable.getText().toString());
        values.put("customField13", mCustomField13Editable.getText().toString());
        values.put("customField14", mCustomField14Editable.getText().toString());
        values.put("customField15", mCustomField15Editable.getText().toString());
        values.put("customField16", mCustomField16Editable.getText().toString());
        values.put("customField17", mCustomField17Editable.getText().toString());
        values.put("customField18", mCustomField18Editable.getText().toString());
        values.put("customField19", mCustomField19Editable.getText().toString());
        values.put("customField20", mCustomField20Editable.getText().toString());
        values.put("customField21", mCustomField21Editable.getText().toString());
        values.put("customField22", mCustomField22Editable.getText().toString());
        values.put("customField23", mCustomField23Editable.getText().toString());
        values.put("customField24", mCustomField24Editable.getText().toString());

        values.put("dirty", 1); // "dirty" = 1

        // Selection of the DB row to update by work order id
        String whereClause = "_id=?";
        // The long id is turned into the string form that selection arguments need.
        String[] whereArgs = {mWorkOrderId + ""};

        return getActivity().getContentResolver().update(
                AvrilContract.WorkOrder.CONTENT_URI,
                values,
                whereClause,
                whereArgs
        );
    }

    /**
     * Writes only resolved and dirty, leaving every other column of the row untouched.
     */
    private int updateResolvedStatusLocally(boolean resolved) {
        ContentValues values = new ContentValues();
        values.put("resolved", resolved);
        values.put("dirty", 1); // "dirty" = 1

        // Selection of the DB row to update by work order id
        String whereClause = "_id=?";
        String[] whereArgs = {mWorkOrderId + ""};

        return getActivity().getContentResolver().update(
                AvrilContract.WorkOrder.CONTENT_URI,
                values,
                whereClause,
                whereArgs
        );
    }

    /**
     * Writes only status_id and dirty; the text fields on screen are not saved by this path.
     */
    private int updateStatusLocally(int nextStatus) {
        ContentValues values = new ContentValues();
        values.put("status_id", nextStatus);
        values.put("dirty", 1); // "dirty" = 1

        // Selection of the DB row to update by work order id
        String whereClause = "_id=?";
        String[] whereArgs = {mWorkOrderId + ""};

        return getActivity().getContentResolver().update(
                AvrilContract.WorkOrder.CONTENT_URI,
                values,
                whereClause,
                whereArgs
        );
    }

    /**
     * A caller switching to another row goes through here, so editing mode is dropped before the
     * new row is shown.
     */
    public void loadWorkOrder(long dbId) {
        loadWorkOrder(dbId, false);
    }

    private void loadWorkOrder(long dbId, boolean sameWorkOrder) {
        // Editing survives only a reload of the same row, as onStart does; otherwise editing ends.
        if (!sameWorkOrder && mEditing) {
            setEditing(false);
        }
        StringBuilder buffer = new StringBuilder();

        buffer.append("_id");
        buffer.append(" = ?");
        // The row is selected by _id, so the title sort order has no effect when one row matches.
        String[] args = { dbId + "" };

        Cursor cursor = getActivity().getContentResolver().query(
                AvrilContract.WorkOrder.CONTENT_URI,
                null,
                buffer.toString(),
                args,
                "title ASC"
        );

        // A null cursor leaves the views and mWorkOrderId as they were.
        if (cursor == null) {
            return;
        }

        // A row deleted meanwhile, for example by a sync, leaves the views and mWorkOrderId as
        // they were.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        // The "id" column, not "_id", is what AttachmentAdapter receives.
        long taskId = cursor.getLong(cursor.getColumnIndex("id"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        // final because the navigate button's listener captures the coordinates.
        final float latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
        final float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
        int projectId = cursor.getInt(cursor.getColumnIndex("projectId"));
        String project = fetchProjectName(projectId);
        long createdAtLong = cursor.getLong(cursor.getColumnIndex("created_at"));
        // created_at is read as epoch milliseconds and formatted with both date and time in the
        // device locale.
        String createdAt = DateUtils.formatDateTime(getActivity(), createdAtLong, DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME);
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


        // Only a stored value of exactly 1 counts as resolved; any other integer reads as
        // unresolved.
        mResolved = cursor.getInt(cursor.getColumnIndex("resolved")) == 1;
        mCurrentStatus = cursor.getInt(cursor.getColumnIndex("status_id"));
        // Urgency is only used to pick the title's right icon and is not kept in a field.
        int urgency = cursor.getInt(cursor.getColumnIndex("urgencyId"));

        mProject.setText(project);
        mCreatedAt.setText(createdAt);

        mTitle.setText(title);
        mDescriptionEditable.setText(description);
        mAddressEditable.setText(address);
        // Either coordinate other than zero shows the button: lat 48.1, lon 11.5 and lat -33.9,
        // lon -70.6 show it, and 0, 0 hides it.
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
        mCustomField1Editable.setText(custom1);
        mCustomField2Editable.setText(custom2);
        mCustomField3Editable.setText(custom3);
        mCustomField4Editable.setText(custom4);
        mCustomField5Editable.setText(custom5);
        mCustomField6Editable.setText(custom6);
        mCustomField7Editable.setText(custom7);
        mCustomField8Editable.setText(custom8);
        mCustomField9Editable.setText(custom9);
        mCustomField10Editable.setText(custom10);
        mCustomField11Editable.setText(custom11);
        mCustomField12Editable.setText(custom12);
        mCustomField13Editable.setText(custom13);
        mCustomField14Editable.setText(custom14);
        mCustomField15Editable.setText(custom15);
        mCustomField16Editable.setText(custom16);
        mCustomField17Editable.setText(custom17);
        mCustomField18Editable.setText(custom18);
        mCustomField19Editable.setText(custom19);
        mCustomField20Editable.setText(custom20);
        mCustomField21Editable.setText(custom21);
        mCustomField22Editable.setText(custom22);
        mCustomField23Editable.setText(custom23);
        mCustomField24Editable.setText(custom24);
        mDivider.setVisibility(View.VISIBLE);

        // A new adapter is built on every load; it is only attached when it has items, so when it
        // is empty the list is hidden and an earlier adapter stays attached.
        AttachmentAdapter attachmentsAdapter = new AttachmentAdapter(mImageFetcher, taskId);

        if (attachmentsAdapter.getItemCount() == 0) {
            mNoAttachmentsView.setVisibility(View.VISIBLE);
            mAttachmentsRecyclerView.setVisibility(View.GONE);
        } else {
            mNoAttachmentsView.setVisibility(View.GONE);
            mAttachmentsRecyclerView.setVisibility(View.VISIBLE);

            mAttachmentsRecyclerView.setAdapter(attachmentsAdapter);
        }

        // Runs after mResolved and mCurrentStatus were taken from the cursor, so the icons and
        // button match the stored row.
        refreshStatus();
        refreshUrgency(urgency);
        refreshButtonStatusNext();

        // The modified column is cleared after the row has been shown, and the write only happens
        // when it was 1.
        boolean modified = cursor.getInt(cursor.getColumnIndex("modified")) == 1;
        if (modified) {
            resetModifiedFlag(dbId);
        }
        cursor.close();
        // mWorkOrderId is only set after a successful read, so the invalidated menu then shows the
        // row's items.
        mWorkOrderId = dbId;
        switchEditableViews(mEditing);
        getActivity().invalidateOptionsMenu();
    }

    private void showDirections(float toLatitude, float toLongitude) {
        // create uri
        String uri = "google.navigation:ll=" + toLatitude + "," + toLongitude;
        // create Intent
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // begin implicit intent
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No app for navigation found.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only assigns the flag; the views follow when loadWorkOrder calls switchEditableViews at its
     * end.
     */
    private void setEditing(boolean value) {
        if (mEditing != value) {
        }
        mEditing = value;
    }

    /**
     * Covers the description, the address and all 24 custom fields; the title, project and date
     * views are never editable.
     */
    private void switchEditableViews(boolean showEditables) {
        switchEditable(mDescriptionEditable, showEditables);
        switchEditable(mAddressEditable, showEditables);
        switchEditable(mCustomField1Editable, showEditables);
        switchEditable(mCustomField2Editable, showEditables);
        switchEditable(mCustomField3Editable, showEditables);
        switchEditable(mCustomField4Editable, showEditables);
        switchEditable(mCustomField5Editable, showEditables);
        switchEditable(mCustomField6Editable, showEditables);
        switchEditable(mCustomField7Editable, showEditables);
        switchEditable(mCustomField8Editable, showEditables);
        switchEditable(mCustomField9Editable, showEditables);
        switchEditable(mCustomField10Editable, showEditables);
        switchEditable(mCustomField11Editable, showEditables);
        switchEditable(mCustomField12Editable, showEditables);
        switchEditable(mCustomField13Editable, showEditables);
        switchEditable(mCustomField14Editable, showEditables);
        switchEditable(mCustomField15Editable, showEditables);
        switchEditable(mCustomField16Editable, showEditables);
        switchEditable(mCustomField17Editable, showEditables);
        switchEditable(mCustomField18Editable, showEditables);
        switchEditable(mCustomField19Editable, showEditables);
        switchEditable(mCustomField20Editable, showEditables);
        switchEditable(mCustomField21Editable, showEditables);
        switchEditable(mCustomField22Editable, showEditables);
        switchEditable(mCustomField23Editable, showEditables);
        switchEditable(mCustomField24Editable, showEditables);
    }

    private void switchEditable(EditText editable, boolean show) {
        // All four flags move together: with them off the text stays visible but cannot take
        // focus, show a cursor or open a keyboard.
        editable.setClickable(show);
        editable.setCursorVisible(show);
        editable.setFocusable(show);
        editable.setFocusableInTouchMode(show);
    }

    private String fetchProjectName(int projectId) {
        return "";
    }

    /**
     * Clears the modified column for the given row without touching dirty and logs how many rows
     * the provider updated.
     */
    private void resetModifiedFlag(long dbId) {
        ContentValues values = new ContentValues();
        values.put("modified", 0); // not modified

        // Selection of the DB row to update by work order id
        String whereClause = "_id=?";
        String[] whereArgs = {dbId + ""};

        int updatedRows = getActivity().getContentResolver().update(
                AvrilContract.WorkOrder.CONTENT_URI,
                values,
                whereClause,
                whereArgs
        );
        Log.d("Avril", "updatedRows=" + updatedRows);
    }

    /**
     * Resolved rows get the resolved text, a disabled button and INVISIBLE, which keeps its layout
     * space; unresolved rows get the resolve text, enabled and visible.
     */
    private void refreshButtonStatusNext() {
        int text;
        boolean enabled = true;
        boolean visible = true;

        if (mResolved) {
            text = R.string.status_next_resolved;
            enabled = false;
            visible = false;
        } else {
            text = R.string.status_next_resolve;
        }
        mButtonStatusNext.setText(text);
        mButtonStatusNext.setEnabled(enabled);
        mButtonStatusNext.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Swaps only the left drawable (index 0) of the title and keeps the top, right and bottom
     * ones, so it does not clobber the urgency icon.
     */
    private void refreshStatus() {
        int iconId;
        if (mResolved) {
            iconId = R.drawable.ic_status_resolved;
        } else {
            iconId = R.drawable.ic_status_unsolved;
        }

        // getCompoundDrawables returns the slots in left, top, right, bottom order, which the
        // setter below expects back.
        Drawable[] compoundDrawableArray = mTitle.getCompoundDrawables();
        compoundDrawableArray[0] = this.getResources().getDrawable(iconId);
        mTitle.setCompoundDrawablesWithIntrinsicBounds(
                compoundDrawableArray[0],
                compoundDrawableArray[1],
                compoundDrawableArray[2],
                compoundDrawableArray[3]
                );
    }

    private void refreshUrgency(int urgency) {
        int iconId;
        // Urgency 1 gives the high icon and 3 the low one; every other value, such as 2 or 0,
        // gives the normal icon in the right slot (index 2).
        if (urgency == 1) {
            iconId = R.drawable.ic_urgency_high;
        } else if (urgency == 3) {
            iconId = R.drawable.ic_urgency_low;
        } else {
            iconId = R.drawable.ic_urgency_normal;
        }

        Drawable[] compoundDrawableArray = mTitle.getCompoundDrawables();
        compoundDrawableArray[2] = this.getResources().getDrawable(iconId);
        mTitle.setCompoundDrawablesWithIntrinsicBounds(
                compoundDrawableArray[0],
                compoundDrawableArray[1],
                compoundDrawableArray[2],
                compoundDrawableArray[3]
        );
    }

    @Override
    public void onStart() {
        // Reloads on every start with sameWorkOrder true, so an active edit mode is kept across
        // stop and start.
        super.onStart();

        Bundle args = getArguments();
        if (args != null) {
            long id = args.getLong(ARG_WORK_ORDER_DB_ID);
            loadWorkOrder(id, true);
        } else if (mWorkOrderId != -1) {
            loadWorkOrder(mWorkOrderId, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three values are read back under the same keys in onCreateView.
        outState.putLong(ARG_WORK_ORDER_DB_ID, mWorkOrderId);
        outState.putInt(ARG_CURRENT_STATUS, mCurrentStatus);
        outState.putBoolean(ARG_EDITING, mEditing);
    }

    /**
     * Opens an attachment whose file path is stored as the clicked view's tag, asking the system
     * for a viewer matched by the file extension.
     */
    class OnAttachmentClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The tag key is a resource id; the cast assumes the adapter stored a String path
            // under it.
            String fileName = (String) v.getTag(AttachmentsHelper.VIEW_TAG_FILENAME);

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // Without an extension, fileExt returns null, the MIME lookup gets null, and the
            // intent then carries no type.
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExt(fileName));
            newIntent.setDataAndType(Uri.fromFile(new File(fileName)), mimeType);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                getActivity().startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "No handler for this type of file.", Toast.LENGTH_LONG).show();
            }
            Toast.makeText(getActivity(), "" + position, Toast.LENGTH_SHORT).show();
        }

        /**
         * Trims the query, takes the text after the last dot, cuts it at a percent sign or slash
         * and lowercases it: "/a/photo.JPG?x=1" gives "jpg", "doc.pdf%20x" gives "pdf", and a path
         * with no dot gives null.
         */
        private String fileExt(String url) {
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            if (url.lastIndexOf(".") == -1) {
                return null;
            } else {
                String ext = url.substring(url.lastIndexOf(".") + 1);
                if (ext.contains("%")) {
                    ext = ext.substring(0, ext.indexOf("%"));
                }
                if (ext.contains("/")) {
                    ext = ext.substring(0, ext.indexOf("/"));
                }
                return ext.toLowerCase();
            }
        }
    }

    /**
     * Interface for activities that contain this fragment to receive
     * interactions from it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
