/*
 * Exposes the app's SQLite tables for work orders, projects and questionnaires through Android
 * content URIs, reading and writing them through the shared DBOpenHelper. Every entry point maps
 * the URI with the static UriMatcher, whose routes come in pairs: a whole table, and a single row
 * addressed by its last path segment. Inserts and updates notify the content resolver of the
 * changed URI. The exception is while the calling thread is inside applyBatch, which wraps all
 * operations in one transaction and then sends one notification per distinct URI. Delete changes
 * nothing and reports zero rows.
 */
package de.braranex.avril.sync;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.db.DBOpenHelper;
import de.braranex.avril.util.log.AvrilLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AvrilContentProvider extends ContentProvider {

    private DBOpenHelper mDBOpenHelper;

    /**
     * Must stay equal to AvrilContract.CONTENT_AUTHORITY, or the contract's CONTENT_URI values
     * would match no route and every call would throw.
     */
    private static final String AUTHORITY = "de.braranex.avril.sync.workordersyncadapter";

    // UriMatcher stuff
    public static final int ROUTE_WORKORDERS = 1;
    public static final int ROUTE_WORKORDERS_ID = 2;

    public static final int ROUTE_PROJECTS = 3;

    public static final int ROUTE_PROJECTS_ID = 4;

    public static final int ROUTE_QUESTIONNAIRES = 5;

    public static final int ROUTE_QUESTIONNAIRES_ID = 6;

    /**
     * Filled once in the static block at the end of the class. A URI that matches no route yields
     * NO_MATCH (-1), which each switch sends to its default branch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The flag is per thread, so a batch on one thread silences insert and update notifications
     * only on that thread, while calls from other threads still notify.
     */
    private final ThreadLocal<Boolean> mIsInBatchMode = new ThreadLocal<>();

    @Override
    public boolean onCreate() {
        // Fetches the helper at creation, and returning true tells the framework the provider is
        // ready.
        getDBOpenHelper();
        return true;
    }

    // db is only 'lazy' initialized once to prevent race conditions when provider is used from
    // different threads, e.g. sync adapter in background and regular ui on the main thread
    DBOpenHelper getDBOpenHelper() {
        // After the first call the helper is cached, so later calls skip the application lookup.
        if (mDBOpenHelper==null) {
            mDBOpenHelper = AvrilApplication.getDBHelper(getContext()).getDBOpenHelper();
        }
        return mDBOpenHelper;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getDBOpenHelper().getReadableDatabase();

        String tableName = calculateTableName(uri);
        String selectionById = calculateSelection(uri);
        
        SelectionBuilder builder = new SelectionBuilder();
        
        if (selectionById != null) {
            String id = uri.getLastPathSegment();
            builder.where(selectionById, id);
        }

        // The table is set after the id clause is registered, and the caller's own selection and
        // arguments are passed on unchanged.
        builder.table(tableName)
                .where(selection, selectionArgs);

        Cursor cursor = builder.query(db, projection, sortOrder);

        Context ctx = getContext();
        if (ctx != null) {
            // Registering the requested URI lets the cursor observe later notifyChange calls for
            // it, such as those sent by insert, update and applyBatch.
            cursor.setNotificationUri(ctx.getContentResolver(), uri);
        } else {
            throw new AssertionError();
        }
        return cursor;
    }

    private String calculateTableName(Uri uri) {
        // A type's collection route and item route both resolve to the same table; only
        // calculateSelection tells them apart.
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case ROUTE_WORKORDERS:
            case ROUTE_WORKORDERS_ID:
                return AvrilContract.WorkOrder.TABLE_NAME_WORKORDERS;

            case ROUTE_PROJECTS:
            case ROUTE_PROJECTS_ID:
                return AvrilContract.Project.TABLE_NAME_PROJECTS;

            case ROUTE_QUESTIONNAIRES:
            case ROUTE_QUESTIONNAIRES_ID:
                return AvrilContract.Questionnaire.TABLE_NAME_QUESTIONNAIRES;

            default:
                // This isn't expected - user should only query one of the above URIs
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    private String calculateSelection(Uri uri) {
        final int match = sUriMatcher.match(uri);

        // Returns null for collection routes so that query adds no id clause. Each item route
        // filters on the BaseColumns _id column, not on the id column the contract also defines.
        switch (match) {
            case ROUTE_WORKORDERS:
            case ROUTE_PROJECTS:
            case ROUTE_QUESTIONNAIRES:
                return null;

            case ROUTE_WORKORDERS_ID:
                return AvrilContract.WorkOrder._ID + "=?"; // "_id=?"

            case ROUTE_PROJECTS_ID:
                return AvrilContract.Project._ID + "=?"; // "_id=?"


            case ROUTE_QUESTIONNAIRES_ID:
                return AvrilContract.Questionnaire._ID + "=?"; // "_id=?"

            default:
                // This isn't expected - user should only query one of the above URIs
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Collection routes report the cursor dir type and item routes the cursor item type; for
        // example, workorders/42 gives vnd.android.cursor.item/vnd.workordersyncadapter.workorder.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ROUTE_WORKORDERS:
                return AvrilContract.WorkOrder.CONTENT_TYPE;
            case ROUTE_WORKORDERS_ID:
                return AvrilContract.WorkOrder.CONTENT_ITEM_TYPE;
            case ROUTE_PROJECTS:
                return AvrilContract.Project.CONTENT_TYPE;
            case ROUTE_PROJECTS_ID:
                return AvrilContract.Project.CONTENT_ITEM_TYPE;
            case ROUTE_QUESTIONNAIRES:
                return AvrilContract.Questionnaire.CONTENT_TYPE;
            case ROUTE_QUESTIONNAIRES_ID:
                return AvrilContract.Questionnaire.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
        if (db == null) {
            throw new AssertionError();
        }

        long id;
        Uri contUri;
        // Only the three collection routes insert. The returned row URI is built from the
        // collection's CONTENT_URI, not from the URI passed in. The questionnaire item route is
        // not listed here, so it reaches the default branch.
        switch (sUriMatcher.match(uri)) {

            case ROUTE_WORKORDERS:
                // insertOrThrow raises SQLException on a constraint failure instead of returning
                // -1.
                id = db.insertOrThrow(AvrilContract.WorkOrder.TABLE_NAME_WORKORDERS, null, values);
                contUri = AvrilContract.WorkOrder.CONTENT_URI;
                break;
            case ROUTE_WORKORDERS_ID:
            case ROUTE_PROJECTS_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            case ROUTE_PROJECTS:
                id = db.insertOrThrow(AvrilContract.Project.TABLE_NAME_PROJECTS, null, values);
                contUri = AvrilContract.Project.CONTENT_URI;
                break;
            case ROUTE_QUESTIONNAIRES:
                id = db.insertOrThrow(AvrilContract.Questionnaire.TABLE_NAME_QUESTIONNAIRES, null, values);
                contUri = AvrilContract.Questionnaire.CONTENT_URI;
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return getUriForId(id, contUri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
        int affected;

        // Updates run only on the work order and questionnaire collections and apply the caller's
        // selection to the whole table; a null selection updates every row.
        switch (sUriMatcher.match(uri)) {

            case ROUTE_WORKORDERS:

                String[] projection = new String[]{
                        AvrilContract.WorkOrder.COLUMN_NAME_ID,
                        AvrilContract.WorkOrder.COLUMN_NAME_TITLE,
                        AvrilContract.WorkOrder.COLUMN_NAME_STATUS_ID
                };
                // get old row to update, with the caller's own selection and selectionArgs
                Cursor cur = db.query(
                        AvrilContract.WorkOrder.TABLE_NAME_WORKORDERS,
                        projection, selection, selectionArgs, null, null, null
                );
                if (cur.moveToFirst()) {
                    long id = cur.getLong(0);
                    String title = cur.getString(1);
                    int status = cur.getInt(2);
                }
                cur.close();

                // update record in database
                affected = db.update(
                        AvrilContract.WorkOrder.TABLE_NAME_WORKORDERS,
                        values, selection, selectionArgs
                );
                break;

            case ROUTE_QUESTIONNAIRES:
                affected = db.update(
                        AvrilContract.Questionnaire.TABLE_NAME_QUESTIONNAIRES,
                        values, selection, selectionArgs
                );
                break;

            case ROUTE_PROJECTS:
            case ROUTE_WORKORDERS_ID:
            case ROUTE_PROJECTS_ID:
            case ROUTE_QUESTIONNAIRES_ID:
                // These routes are known but not updatable. They log and return 0 rather than
                // throw, so no notification follows.
                affected = 0;
                AvrilLog.l("Update not supported on URI: " + uri);
                break;

            default:
                // No other updates are supported
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Inside a batch, the notification is left to applyBatch, which sends it once after the
        // batch succeeds.
        if (affected > 0 && !isInBatchMode()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return affected;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = getDBOpenHelper().getWritableDatabase();
        ContentProviderResult[] retResult;
        // The flag is set before the transaction begins and removed in finally, so a failed
        // operation cannot leave this thread stuck in batch mode.
        mIsInBatchMode.set(true);
        // The batch operations execute within a SQLite transaction, in order
        // to make the changes more efficient. Withoutit, changes would not be
        // written to disk until the end of the entire operation. Having a
        // transaction allows the changesto be combined and written to disk
        // all at once right when the transaction successfully completes.
        db.beginTransaction();
        try {
            // The base applyBatch runs each operation in order through this provider's insert,
            // update and delete. An exception skips setTransactionSuccessful, so endTransaction
            // rolls every change back and no notifications are sent.
            retResult = super.applyBatch(operations);
            db.setTransactionSuccessful();
            // The work order URI is always notified, and each other URI the batch changed (projects,
            // questionnaires) once as well.
            Set<Uri> changed = new HashSet<>();
            changed.add(AvrilContract.WorkOrder.CONTENT_URI);
            for (ContentProviderOperation operation : operations) {
                // The set removes duplicates. A batch of 50 inserts into workorders and 3 into
                // projects produces exactly two notifications.
                changed.add(operation.getUri());
            }
            for (Uri uri : changed) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } finally {
            mIsInBatchMode.remove();
            db.endTransaction();
        }
        return retResult;
    }

    private boolean isInBatchMode() {
        // An unset ThreadLocal yields null, which counts as not being in batch mode.
        return mIsInBatchMode.get() != null && mIsInBatchMode.get();
    }

    private Uri getUriForId(long id, Uri uri) {
        if (id > 0) {
            Uri itemUri = ContentUris.withAppendedId(uri, id);
            // notify all listeners of changes and return itemUri:
            if (!isInBatchMode()) {
                getContext().getContentResolver().notifyChange(itemUri, null);
            }
            return itemUri;
        }
        // s.th. went wrong:
        throw new SQLException("Problem while inserting into uri: " + uri);
    }

    static {
        // Create and initialize URI matcher.
        sUriMatcher.addURI(AUTHORITY, "workorders", ROUTE_WORKORDERS);
        // The * wildcard matches one path segment of any text, so workorders/abc also routes to
        // ROUTE_WORKORDERS_ID, while a deeper path such as workorders/1/x matches nothing.
        sUriMatcher.addURI(AUTHORITY, "workorders/*", ROUTE_WORKORDERS_ID);

        sUriMatcher.addURI(AUTHORITY, "projects", ROUTE_PROJECTS);
        sUriMatcher.addURI(AUTHORITY, "projects/*", ROUTE_PROJECTS_ID);

        sUriMatcher.addURI(AUTHORITY, "questionnaires", ROUTE_QUESTIONNAIRES);
        sUriMatcher.addURI(AUTHORITY, "questionnaires/*", ROUTE_QUESTIONNAIRES_ID);
    }
}
