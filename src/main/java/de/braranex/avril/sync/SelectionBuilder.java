package de.braranex.avril.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Collects a table and WHERE clauses for one query. Each where() call adds a clause, the clauses
 * are joined with AND, and their arguments are kept in the order the clauses were added.
 */
public class SelectionBuilder {
    private String mTable = null;
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = new ArrayList<>();

    /**
     * Adds a clause with its arguments. A null or empty selection adds nothing, e.g. the caller's
     * selection of a whole-table query.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }

        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");

        if (selectionArgs != null) {
            Collections.addAll(mSelectionArgs, selectionArgs);
        }
        return this;
    }

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Runs the query on the table with the collected clauses. Null columns return all columns.
     */
    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        String selection = mSelection.length() > 0 ? mSelection.toString() : null;
        String[] selectionArgs = mSelectionArgs.toArray(new String[0]);
        return db.query(mTable, columns, selection, selectionArgs, null, null, orderBy);
    }
}
