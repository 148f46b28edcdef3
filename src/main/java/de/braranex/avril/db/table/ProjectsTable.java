/*
 * Maps Project objects to and from rows of the SQLite projects table through a database handle
 * supplied at construction. The static SQL strings create and drop the table. getDBColumns fixes
 * the column order that get and getAll rely on when they turn cursor rows into Project objects by
 * position. insert, update and the deletes write through the same handle, and read and insert
 * failures are logged via AvrilLog instead of thrown.
 */
package de.braranex.avril.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.braranex.avril.model.Project;
import de.braranex.avril.util.log.AvrilLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all the project-related database operations.
 */
public class ProjectsTable {

	public static final String TABLE_NAME = "projects";

	public static final String COLUMN_ROW_ID = "_id";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_ORGANIZATION_ID = "orgId";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_CREATED_AT = "created_at";
	public static final String COLUMN_UPDATED_AT = "updated_at";


	/**
	 * _id is INTEGER PRIMARY KEY, so SQLite fills it with the rowid when insert leaves it out; id
	 * holds a separate identifier, which is the column get looks up.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE  " + TABLE_NAME + " ( "
			+ COLUMN_ROW_ID + " INTEGER PRIMARY KEY, "
			+ COLUMN_ID + " INTEGER, "
			+ COLUMN_ORGANIZATION_ID + " INTEGER, "
			+ COLUMN_NAME + " TEXT, "
			+ COLUMN_DESCRIPTION + " TEXT, "
			+ COLUMN_STATUS + " TEXT, "
			+ COLUMN_CREATED_AT + " INTEGER, "
			+ COLUMN_UPDATED_AT + " INTEGER )";

	/**
	 * Has no IF EXISTS clause, so running it against a database without the table raises an SQL
	 * error.
	 */
	public static final String SQL_DROP_TABLE = "DROP TABLE  " + TABLE_NAME;

	/**
	 * Handle passed in by the caller; this class never opens or closes it.
	 */
	private SQLiteDatabase mDB;

	public ProjectsTable(SQLiteDatabase db) {
		mDB = db;
	}

	/**
	 * The order here is a contract: get and getAll read each row by counting an index up from 0,
	 * so reordering or inserting an entry shifts every value into the wrong setter.
	 */
	public static String[] getDBColumns() {
		return new String[]{
                COLUMN_ROW_ID,
				COLUMN_ID,
				COLUMN_ORGANIZATION_ID,
				COLUMN_NAME,
				COLUMN_DESCRIPTION,
				COLUMN_STATUS,
				COLUMN_CREATED_AT,
				COLUMN_UPDATED_AT
		};
	}

	/**
	 * Fetches the Project with the specified <em>id</em> from the local db.
     *
	 * @param id The id of the Project to return.
	 * @return The Project (or null if the query fails).
	 */
	public Project get(String id) {
		Cursor cur = null;
		Project project = null;

		try {
			// Matches on the id column, not _id, and binds the value as a selection argument.
			// String.valueOf turns a null id into the text null. When several rows share the id,
			// only the first is read.
			cur = mDB.query(true, TABLE_NAME, getDBColumns(), COLUMN_ID + "=?", new String[]{String.valueOf(id)},
					null, null, null, null);
			// With no matching row project stays null, so a null result means either not found or
			// a failed query.
			if (cur.getCount() > 0) {
				cur.moveToFirst();

				int curIndex = 0;
				project = new Project();
				project.setRowId(cur.getInt(curIndex++));
				project.setId(cur.getInt(curIndex++));
				project.setOrgId(cur.getInt(curIndex++));
				project.setName(cur.getString(curIndex++));
				project.setDescription(cur.getString(curIndex++));
				project.setStatus(cur.getInt(curIndex++));
				project.setCreatedAt(cur.getLong(curIndex++));
				project.setUpdatedAt(cur.getLong(curIndex++));

			}
		} catch (SQLException e) {
			AvrilLog.l("Can't fetch project from DB: " + Log.getStackTraceString(e));
		} finally {
			// Runs on every path, so the cursor is closed even after an exception.
			if (cur != null && !cur.isClosed())
				cur.close();
		}

		return project;
	}

	public List<Project> getAll() {

		ArrayList<Project> ret = new ArrayList<Project>();

		Cursor cur = null;
		try {
			// Sorted by updated_at ascending, which is the default when ORDER BY names no
			// direction.
			cur = mDB.query(TABLE_NAME, getDBColumns(), null, null, null, null, COLUMN_UPDATED_AT);
			int numRows = cur.getCount();
			cur.moveToFirst();
			// Loops over the count taken before the loop and advances the cursor once per row; if
			// an SQLException occurs midway, the rows already added are still returned.
			for (int i = 0; i < numRows; i++) {
				int curIndex = 0;
				Project project = new Project();
				project.setRowId(cur.getInt(curIndex++));
				project.setId(cur.getInt(curIndex++));
				project.setOrgId(cur.getInt(curIndex++));
				project.setName(cur.getString(curIndex++));
				project.setDescription(cur.getString(curIndex++));
				project.setStatus(cur.getInt(curIndex++));
				project.setCreatedAt(cur.getLong(curIndex++));
				project.setUpdatedAt(cur.getLong(curIndex++));

				ret.add(project);
				cur.moveToNext();
			}
		} catch (SQLException e) {
			AvrilLog.l("Can't fetch projects from DB: " + Log.getStackTraceString(e));
		} finally {
			if (cur != null && !cur.isClosed())
				cur.close();
		}

		return ret;
	}

	/**
	 * _id is not put, so SQLite assigns a new rowid; the return value is ignored, so the object's
	 * rowId is not set, and a later update or delete needs the row fetched again.
	 */
	public void insert(Project project) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, project.getId());
		values.put(COLUMN_ORGANIZATION_ID, project.getOrgId());
		values.put(COLUMN_NAME, project.getName());
		values.put(COLUMN_DESCRIPTION, project.getDescription());
		values.put(COLUMN_STATUS, project.getStatus());
		values.put(COLUMN_CREATED_AT, project.getCreatedAt());
		values.put(COLUMN_UPDATED_AT, project.getUpdatedAt());

		try {
			// Both failure paths only log, so the caller cannot tell that the insert did not
			// happen.
			if (mDB.insertOrThrow(TABLE_NAME, null, values) == -1)
				AvrilLog.l("Error during inserting project: " + project);
		} catch (SQLException e) {
			AvrilLog.l("Exception during inserting project: " + project);
			AvrilLog.l("SQLException :" + Log.getStackTraceString(e));
		}
	}

	public void update(Project project) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, project.getId());
		values.put(COLUMN_ORGANIZATION_ID, project.getOrgId());
		values.put(COLUMN_NAME, project.getName());
		values.put(COLUMN_DESCRIPTION, project.getDescription());
		values.put(COLUMN_STATUS, project.getStatus());
		values.put(COLUMN_CREATED_AT, project.getCreatedAt());
		values.put(COLUMN_UPDATED_AT, project.getUpdatedAt());
		// Overwrites every column of the row whose _id equals the object's rowId; for example,
		// rowId 7 gives the clause _id=7. If no row matches, nothing changes and no error is
		// reported.
		mDB.update(TABLE_NAME, values, COLUMN_ROW_ID + "=" + project.getRowId(), null);
	}

	public void delete(long rowId) {
		mDB.delete(TABLE_NAME, COLUMN_ROW_ID + "=" + rowId, null);
	}

	public void delete(Project project) {
		delete(project.getRowId());
	}

	/**
	 * A null where clause removes every row but keeps the table.
	 */
	public void deleteAll() {
		mDB.delete(TABLE_NAME, null, null);
	}

}
