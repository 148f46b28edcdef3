/*
 * Stores Questionnaire objects in the SQLite questionnaires table through a database handle given
 * at construction. getDBColumns sets the column order that get and getAll read by position. getAll
 * can hide soft-deleted rows, whose deleted_at is nonzero, and getLastModifiedTimestamp reports
 * the largest updated_at. Writes use the same handle. Read and insert failures are logged via
 * AvrilLog and become null, -1 or a shorter list instead of exceptions.
 */
package de.braranex.avril.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.braranex.avril.model.Questionnaire;
import de.braranex.avril.util.log.AvrilLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all the questionnaire-related database operations.
 */
public class QuestionnairesTable {

    public static final String TABLE_NAME = "questionnaires";

    public static final String COLUMN_ROW_ID = "_id";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_JSON = "json";
    public static final String COLUMN_TEMPLATE = "template";
    public static final String COLUMN_UPDATED_AT = "updated_at";
    /**
     * 0 marks a live questionnaire; getAll without showDeleted keeps only rows where this is
     * exactly 0.
     */
    public static final String COLUMN_DELETED_AT = "deleted_at";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE  " + TABLE_NAME + " ( "
            + COLUMN_ROW_ID + " INTEGER PRIMARY KEY, "
            + COLUMN_ID + " INTEGER, "
            + COLUMN_TITLE + " TEXT, "
            + COLUMN_JSON + " TEXT, "
            + COLUMN_TEMPLATE + " TEXT, "
            + COLUMN_UPDATED_AT + " INTEGER, "
            + COLUMN_DELETED_AT + " INTEGER )";

    /**
     * IF EXISTS lets the drop run even when the table was never created.
     */
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private SQLiteDatabase mDB;

    public QuestionnairesTable(SQLiteDatabase db) {
        mDB = db;
    }

    /**
     * get and getAll read columns by an index counted up from 0, so this order must match their
     * setter sequence exactly.
     */
    public static String[] getDBColumns() {
        return new String[]{
                COLUMN_ROW_ID,
                COLUMN_ID,
                COLUMN_TITLE,
                COLUMN_JSON,
                COLUMN_TEMPLATE,
                COLUMN_UPDATED_AT,
                COLUMN_DELETED_AT
        };
    }

    /**
     * Fetches the Questionnaire with the specified <em>id</em> from the local db.
     *
     * @param id The id of the Questionnaire to return.
     * @return The Questionnaire (or null if the query fails).
     */
    public Questionnaire get(long id) {
        Cursor cur = null;
        Questionnaire questionnaire = null;

        try {
            // The long id is concatenated straight into the clause, so id 42 gives id=42. The
            // match is on id, not _id, and only the first matching row is read.
            cur = mDB.query(true, TABLE_NAME, getDBColumns(), COLUMN_ID + "=" + id, null,
                    null, null, null, null);
            // When nothing matches, questionnaire stays null, the same result as a failed query.
            if (cur.getCount() > 0) {
                cur.moveToFirst();

                int curIndex = 0;
                questionnaire = new Questionnaire();
                questionnaire.setRowId(cur.getLong(curIndex++));
                questionnaire.setId(cur.getLong(curIndex++));
                questionnaire.setTitle(cur.getString(curIndex++));
                questionnaire.setJson(cur.getString(curIndex++));
                questionnaire.setTemplate(cur.getString(curIndex++));
                questionnaire.setUpdatedAt(cur.getLong(curIndex++));
                questionnaire.setDeletedAt(cur.getLong(curIndex++));
            }
        } catch (SQLException e) {
            AvrilLog.l("Can't fetch questionnaires from DB: " + Log.getStackTraceString(e));
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();
        }

        return questionnaire;
    }

    public List<Questionnaire> getAll(boolean showDeleted) {

        List<Questionnaire> ret = new ArrayList<Questionnaire>();

        Cursor cur = null;
        try {
            String where = null;
            // With showDeleted false, only rows whose deleted_at equals 0 come back. A NULL
            // deleted_at makes =0 evaluate to NULL in SQL, so such rows are hidden as well.
            if (!showDeleted)
                where = COLUMN_DELETED_AT + "=0";
            // Ordered by updated_at ascending, the default direction.
            cur = mDB.query(TABLE_NAME, getDBColumns(), where, null, null, null, COLUMN_UPDATED_AT);
            int numRows = cur.getCount();
            cur.moveToFirst();
            // Iterates by the precomputed row count, moving the cursor once per row; if an
            // SQLException occurs partway, the rows collected so far are returned.
            for (int i = 0; i < numRows; i++) {
                int curIndex = 0;
                Questionnaire questionnaire = new Questionnaire();
                questionnaire.setRowId(cur.getLong(curIndex++));
                questionnaire.setId(cur.getLong(curIndex++));
                questionnaire.setTitle(cur.getString(curIndex++));
                questionnaire.setJson(cur.getString(curIndex++));
                questionnaire.setTemplate(cur.getString(curIndex++));
                questionnaire.setUpdatedAt(cur.getLong(curIndex++));
                questionnaire.setDeletedAt(cur.getLong(curIndex++));

                ret.add(questionnaire);
                cur.moveToNext();
            }
        } catch (SQLException e) {
            AvrilLog.l("Can't fetch questionnaires from DB: " + Log.getStackTraceString(e));
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();
        }

        return ret;
    }

    /**
     * Takes the highest updated_at over all rows, soft-deleted ones included, because the query
     * has no where clause.
     */
    public long getLastModifiedTimestamp() {
        Cursor cur = null;
        // -1 survives only if the query throws or yields no row; an empty table still returns one
        // row, whose MAX is NULL.
        long lastModified = -1;

        try {
            cur = mDB.rawQuery("SELECT MAX(" + COLUMN_UPDATED_AT + ") FROM " + TABLE_NAME, null);
            if (cur != null && cur.moveToFirst())
                lastModified = cur.getLong(0);
        } catch (SQLException e) {
            AvrilLog.l("Can't fetch lastModified timestamp from questionnaires DB: " + Log.getStackTraceString(e));
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();
        }

        return lastModified;
    }

    /**
     * _id is left out so SQLite assigns a fresh rowid, which is not written back into the object.
     */
    public void insert(Questionnaire questionnaire) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, questionnaire.getId());
        values.put(COLUMN_TITLE, questionnaire.getTitle());
        values.put(COLUMN_JSON, questionnaire.getJson());
        values.put(COLUMN_TEMPLATE, questionnaire.getTemplate());
        values.put(COLUMN_UPDATED_AT, questionnaire.getUpdatedAt());
        values.put(COLUMN_DELETED_AT, questionnaire.getDeletedAt());

        try {
            // Failures are logged, not rethrown, so callers continue as if the row had been
            // stored.
            if (mDB.insertOrThrow(TABLE_NAME, null, values) == -1)
                AvrilLog.l("Error during insert questionnaire: " + questionnaire);
        } catch (SQLException e) {
            AvrilLog.l("Exception during insert questionnaire: " + questionnaire);
            AvrilLog.l("SQLException :" + Log.getStackTraceString(e));
        }
    }

    public void update(Questionnaire questionnaire) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, questionnaire.getId());
        values.put(COLUMN_TITLE, questionnaire.getTitle());
        values.put(COLUMN_JSON, questionnaire.getJson());
        values.put(COLUMN_TEMPLATE, questionnaire.getTemplate());
        values.put(COLUMN_UPDATED_AT, questionnaire.getUpdatedAt());
        values.put(COLUMN_DELETED_AT, questionnaire.getDeletedAt());
        // Overwrites all columns of the row whose _id equals getRowId(); for example, rowId 3
        // gives _id=3. A rowId that matches no row changes nothing and raises no error.
        mDB.update(TABLE_NAME, values, COLUMN_ROW_ID + "=" + questionnaire.getRowId(), null);
    }

    public void delete(long rowId) {
        // Removes the row outright, unlike a nonzero deleted_at, which getAll(false) merely
        // filters out.
        mDB.delete(TABLE_NAME, COLUMN_ROW_ID + "=" + rowId, null);
    }

    public void delete(Questionnaire questionnaire) {
        delete(questionnaire.getRowId());
    }

    public void deleteAll() {
        // A null where clause deletes every row; the table itself stays.
        mDB.delete(TABLE_NAME, null, null);
    }

}
