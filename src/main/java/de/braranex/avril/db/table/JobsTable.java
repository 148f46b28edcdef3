/*
 * Maps Job objects to and from one SQLite table and holds that table's schema as string constants
 * for creating and dropping it. Every method works through the one SQLiteDatabase handed to the
 * constructor, and the class never opens or closes it. Reads select the columns in the order given
 * by getDBColumns and copy them into a Job by position. Writes fill ContentValues from the Job's
 * getters, insert adds a new row, and update or delete find rows by the row id. Database errors on
 * reads and inserts are logged and turned into null, an empty list, -1 or no effect, so callers
 * get no exception for them.
 */
package de.braranex.avril.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.braranex.avril.model.Job;
import de.braranex.avril.util.log.AvrilLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance wraps one open database, so it can be made as often as needed; the schema strings
 * and getDBColumns are static and need no instance.
 */
public class JobsTable {

	public static final String TABLE_NAME = "jobs";


	/**
	 * Declared below as INTEGER PRIMARY KEY, so SQLite fills it in when an insert leaves it out,
	 * which insert does; update and both delete methods locate rows only by this value.
	 */
	public static final String COLUMN_ROW_ID = "_id"; //INT autoincrement
	/**
	 * Several rows may share this value, so get, which matches on it, returns only one of them.
	 */
	public static final String COLUMN_ID = "id"; //INT not unique
	public static final String COLUMN_USER_ID = "userId"; //TEXT
	public static final String COLUMN_PROJECT_ID = "projectId"; //INT
	public static final String COLUMN_URGENCY_ID = "urgencyId"; //INT
	public static final String COLUMN_STATUS_ID = "status_id"; //INT
	public static final String COLUMN_TITLE = "title"; //TEXT
	public static final String COLUMN_DESCRIPTION = "description"; //TEXT

	public static final String COLUMN_CUSTOM_FIELD_1 = "customField1"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_2 = "customField2"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_3 = "customField3"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_4 = "customField4"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_5 = "customField5"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_6 = "customField6"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_7 = "customField7"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_8 = "customField8"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_9 = "customField9"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_10 = "customField10"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_11 = "customField11"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_12 = "customField12"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_13 = "customField13"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_14 = "customField14"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_15 = "customField15"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_16 = "customField16"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_17 = "customField17"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_18 = "customField18"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_19 = "customField19"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_20 = "customField20"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_21 = "customField21"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_22 = "customField22"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_23 = "customField23"; //TEXT
	public static final String COLUMN_CUSTOM_FIELD_24 = "customField24"; //TEXT

	//Date/time columns hold UNIX timestamps (seconds since 01.01.1970)
	public static final String COLUMN_CREATED_AT = "created_at"; //INT UNIX timestamp
	/**
	 * Together with created_at, this is the only column getAll orders by and the one
	 * getLastModifiedTimestamp takes the maximum of.
	 */
	public static final String COLUMN_UPDATED_AT = "updated_at"; //INT UNIX timestamp
	public static final String COLUMN_RESOLVED_AT = "resolved_at"; //INT UNIX timestamp
	public static final String COLUMN_DELETED_AT = "deleted_at"; //INT UNIX timestamp

	/**
	 * Read back as true only when the stored value is exactly 1; any other number becomes false.
	 */
	public static final String COLUMN_MODIFIED = "modified"; //INT - 0 : false, 1 : true
	public static final String COLUMN_ADDRESS = "address"; //TEXT
	public static final String COLUMN_LATITUDE = "latitude"; //FLOAT
	public static final String COLUMN_LONGITUDE = "longitude"; //FLOAT
	public static final String COLUMN_SURVEY_ID = "survey_id"; //INT - id of survey
	public static final String COLUMN_SURVEY_QUESTIONS = "survey_q"; //TEXT - survey questions
	public static final String COLUMN_SURVEY_ANSWERS = "survey_a"; //TEXT - survey answers

	/**
	 * Stored as 1 or 0 by insert and update; readers treat any value other than 1 as false.
	 */
	public static final String COLUMN_RESOLVED = "resolved"; //0 : false, 1 : true

	/**
	 * Written through the Boolean overload of ContentValues.put rather than the explicit 1 : 0
	 * used for the other flags; readers again take only a stored 1 as true.
	 */
	public static final String COLUMN_DIRTY = "dirty"; //INT - 0 : false, 1 : true


	/**
	 * The column order here, in getDBColumns and in every put and get call below must stay in
	 * step; a new column has to be added in all six places, or reads by position will shift.
	 */
	public static final String SQL_CREATE_TABLE =
			"CREATE TABLE  " + TABLE_NAME + " ( " +
					COLUMN_ROW_ID + " INTEGER PRIMARY KEY, " +
					COLUMN_ID + " INTEGER, " +
					COLUMN_USER_ID + " TEXT, " +
					COLUMN_PROJECT_ID + " INTEGER, " +
					COLUMN_URGENCY_ID + " INTEGER, " +
					COLUMN_STATUS_ID + " INTEGER, " +
					COLUMN_TITLE + " TEXT, " +
					COLUMN_DESCRIPTION + " TEXT, " +

					COLUMN_CUSTOM_FIELD_1 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_2 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_3 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_4 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_5 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_6 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_7 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_8 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_9 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_10 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_11 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_12 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_13 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_14 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_15 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_16 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_17 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_18 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_19 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_20 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_21 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_22 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_23 + " TEXT, " +
					COLUMN_CUSTOM_FIELD_24 + " TEXT, " +

					COLUMN_CREATED_AT + " INTEGER, " +
					COLUMN_UPDATED_AT + " INTEGER, " +
					COLUMN_RESOLVED_AT + " INTEGER, " +
					COLUMN_DELETED_AT + " INTEGER, " +
					COLUMN_MODIFIED + " INTEGER, "+
					COLUMN_ADDRESS + " TEXT, "+
					COLUMN_LATITUDE + " FLOAT, " +
					COLUMN_LONGITUDE + " FLOAT, " +
					COLUMN_SURVEY_ID  + " INTEGER, " +
					COLUMN_SURVEY_QUESTIONS + " TEXT, " +
					COLUMN_SURVEY_ANSWERS + " TEXT, " +

					COLUMN_RESOLVED + " INTEGER, " +

					COLUMN_DIRTY + " INTEGER" +
					" )";

	/**
	 * Has no IF EXISTS, so running it on a database that lacks the table raises an SQL error.
	 */
	public static final String SQL_DROP_TABLE = "DROP TABLE  " + TABLE_NAME;


	/**
	 * Supplied by the caller; this class only queries and writes through it and leaves opening and
	 * closing to whoever created it.
	 */
	private SQLiteDatabase mDB;


	public JobsTable(final SQLiteDatabase db) {
		mDB = db;
	}


	/**
	 * Column names of the DB table.
	 *
	 * @return The column name identifiers of the DB table. These can be used for SQL queries etc.
	 */
	public static String[] getDBColumns() {
		// The array's order is the index order the readers in get and getAll rely on: position 0
		// is the row id, 1 the id, and so on to dirty at position 46.
		return new String[] {COLUMN_ROW_ID, COLUMN_ID, COLUMN_USER_ID,
				COLUMN_PROJECT_ID, COLUMN_URGENCY_ID, COLUMN_STATUS_ID,
				COLUMN_TITLE, COLUMN_DESCRIPTION,
				COLUMN_CUSTOM_FIELD_1, COLUMN_CUSTOM_FIELD_2, COLUMN_CUSTOM_FIELD_3,
				COLUMN_CUSTOM_FIELD_4, COLUMN_CUSTOM_FIELD_5, COLUMN_CUSTOM_FIELD_6,
				COLUMN_CUSTOM_FIELD_7, COLUMN_CUSTOM_FIELD_8, COLUMN_CUSTOM_FIELD_9,
				COLUMN_CUSTOM_FIELD_10, COLUMN_CUSTOM_FIELD_11,COLUMN_CUSTOM_FIELD_12,
				COLUMN_CUSTOM_FIELD_13, COLUMN_CUSTOM_FIELD_14,COLUMN_CUSTOM_FIELD_15,
				COLUMN_CUSTOM_FIELD_16, COLUMN_CUSTOM_FIELD_17,COLUMN_CUSTOM_FIELD_18,
				COLUMN_CUSTOM_FIELD_19, COLUMN_CUSTOM_FIELD_20,COLUMN_CUSTOM_FIELD_21,
				COLUMN_CUSTOM_FIELD_22, COLUMN_CUSTOM_FIELD_23,COLUMN_CUSTOM_FIELD_24,
				COLUMN_CREATED_AT, COLUMN_UPDATED_AT, COLUMN_RESOLVED_AT, COLUMN_DELETED_AT,
				COLUMN_MODIFIED, COLUMN_ADDRESS, COLUMN_LATITUDE, COLUMN_LONGITUDE,
				COLUMN_SURVEY_ID, COLUMN_SURVEY_QUESTIONS, COLUMN_SURVEY_ANSWERS,
				COLUMN_RESOLVED,
				COLUMN_DIRTY };
	}


	/**
	 * Returns the first row whose id column equals the given text, fully copied into a new Job, or
	 * null when no row matches or the query throws an SQLException.
	 */
	public Job get(String id) {
		Job ret = null;
		Cursor c = null;
		try {
			// DISTINCT can merge nothing here, since the selected row id is unique per row; with
			// no ORDER BY, which of several rows sharing the id comes first is up to SQLite.
			c = mDB.query(true,
					TABLE_NAME,
					getDBColumns(),
					COLUMN_ID + "=?",
					id == null ? null : new String[] {id},
					null,
					null,
					null,
					null
			);
			// An empty result leaves ret as null, which is what callers see for an unknown id.
			if (c.getCount() > 0) {
				c.moveToFirst();
				ret = new Job();
				// i walks the cursor columns in getDBColumns order; each getter call takes the
				// next position, so reordering any line here shifts every field after it.
				int i = 0;
				ret.setRowId(c.getLong(i++));
				ret.setId(c.getLong(i++));
				ret.setUserId(c.getString(i++));
				ret.setProjectId(c.getInt(i++));
				ret.setUrgencyId(c.getInt(i++));
				ret.setStatusId(c.getInt(i++));
				ret.setTitle(c.getString(i++));
				ret.setDescription(c.getString(i++));

				ret.setCustomField1(c.getString(i++));
				ret.setCustomField2(c.getString(i++));
				ret.setCustomField3(c.getString(i++));
				ret.setCustomField4(c.getString(i++));
				ret.setCustomField5(c.getString(i++));
				ret.setCustomField6(c.getString(i++));
				ret.setCustomField7(c.getString(i++));
				ret.setCustomField8(c.getString(i++));
				ret.setCustomField9(c.getString(i++));
				ret.setCustomField10(c.getString(i++));

				ret.setCustomField11(c.getString(i++));
				ret.setCustomField12(c.getString(i++));
				ret.setCustomField13(c.getString(i++));
				ret.setCustomField14(c.getString(i++));
				ret.setCustomField15(c.getString(i++));
				ret.setCustomField16(c.getString(i++));
				ret.setCustomField17(c.getString(i++));
				ret.setCustomField18(c.getString(i++));
				ret.setCustomField19(c.getString(i++));
				ret.setCustomField20(c.getString(i++));

				ret.setCustomField21(c.getString(i++));
				ret.setCustomField22(c.getString(i++));
				ret.setCustomField23(c.getString(i++));
				ret.setCustomField24(c.getString(i++));

				ret.setCreatedAt(c.getLong(i++));
				ret.setUpdatedAt(c.getLong(i++));
				ret.setResolvedAt(c.getLong(i++));
				ret.setDeletedAt(c.getLong(i++));
				// A stored 0, NULL or any number other than 1 gives false.
				ret.setModified(c.getInt(i++) == 1);
				ret.setAddress(c.getString(i++));
				// Latitude and longitude are read as float, so values with more precision than a
				// float can hold come back rounded.
				ret.setLatitude(c.getFloat(i++));
				ret.setLongitude(c.getFloat(i++));
				ret.setSurveyId(c.getLong(i++));
				ret.setSurveyQuestions(c.getString(i++));
				ret.setSurveyAnswers(c.getString(i++));

				ret.setResolved(c.getInt(i++) == 1);

				ret.setDirty(c.getInt(i++) == 1);


			}


		} catch (SQLException e) {
			// Errors are swallowed after logging, so a failed query looks the same to the caller
			// as a missing row.
			AvrilLog.l("Can't fetch job from DB: "+Log.getStackTraceString(e));
		} finally {
			// Closing in finally releases the cursor whether rows were read, none matched or an
			// exception was thrown.
			if (c != null && !c.isClosed())
				c.close();
		}

		return ret;
	}


	/**
	 * Returns every job as a list in ascending updated_at order, leaving out rows whose deleted_at
	 * is not 0 unless includeDeleted is true; on an SQLException it returns whatever jobs were
	 * already added, which is empty if the query itself failed.
	 */
	public List<Job> getAll(boolean includeDeleted) {
		ArrayList<Job> ret = new ArrayList<>();
		Cursor c = null;
		try {

			String where = null;
			// Rows count as deleted here only by a nonzero deleted_at; a row whose deleted_at is
			// NULL also fails the test "=0" and is left out too.
			if (!includeDeleted)
				where = COLUMN_DELETED_AT+"=0";

			// The last argument is the ORDER BY clause, with no direction given, so SQLite sorts
			// ascending and the oldest update comes first.
			c = mDB.query(TABLE_NAME,
					getDBColumns(),
					where,
					null,
					null,
					null,
					COLUMN_UPDATED_AT
			);

			int noOfRows = c.getCount();
			// On an empty result moveToFirst does nothing useful, but noOfRows is 0, so the loop
			// body never runs and an empty list is returned.
			c.moveToFirst();
			for (int i = 0; i < noOfRows; i++) {
				int j = 0;
				Job job = new Job();

				job.setRowId(c.getLong(j++));
				job.setId(c.getLong(j++));
				job.setUserId(c.getString(j++));
				job.setProjectId(c.getInt(j++));
				job.setUrgencyId(c.getInt(j++));
				job.setStatusId(c.getInt(j++));
				job.setTitle(c.getString(j++));
				job.setDescription(c.getString(j++));

				job.setCustomField1(c.getString(j++));
				job.setCustomField2(c.getString(j++));
				job.setCustomField3(c.getString(j++));
				job.setCustomField4(c.getString(j++));
				job.setCustomField5(c.getString(j++));
				job.setCustomField6(c.getString(j++));
				job.setCustomField7(c.getString(j++));
				job.setCustomField8(c.getString(j++));
				job.setCustomField9(c.getString(j++));
				job.setCustomField10(c.getString(j++));

				job.setCustomField11(c.getString(j++));
				job.setCustomField12(c.getString(j++));
				job.setCustomField13(c.getString(j++));
				job.setCustomField14(c.getString(j++));
				job.setCustomField15(c.getString(j++));
				job.setCustomField16(c.getString(j++));
				job.setCustomField17(c.getString(j++));
				job.setCustomField18(c.getString(j++));
				job.setCustomField19(c.getString(j++));
				job.setCustomField20(c.getString(j++));

				job.setCustomField21(c.getString(j++));
				job.setCustomField22(c.getString(j++));
				job.setCustomField23(c.getString(j++));
				job.setCustomField24(c.getString(j++));

				job.setCreatedAt(c.getLong(j++));
				job.setUpdatedAt(c.getLong(j++));
				job.setResolvedAt(c.getLong(j++));
				job.setDeletedAt(c.getLong(j++));
				job.setModified(c.getInt(j++) == 1);
				job.setAddress(c.getString(j++));
				job.setLatitude(c.getFloat(j++));
				job.setLongitude(c.getFloat(j++));
				job.setSurveyId(c.getLong(j++));
				job.setSurveyQuestions(c.getString(j++));
				job.setSurveyAnswers(c.getString(j++));

				job.setResolved(c.getInt(j++) == 1);

				job.setDirty(c.getInt(j++) == 1);

				ret.add(job);

				// Advances after each row so the next pass reads the following record; the loop is
				// bounded by the count, not by this call's return value.
				c.moveToNext();
			}


		} catch (SQLException e) {
			AvrilLog.l("Can't fetch jobs from DB: "+Log.getStackTraceString(e));
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return ret;
	}

	/**
	 * Returns the largest updated_at in the table, including rows marked deleted, or -1 if the
	 * query throws.
	 */
	public long getLastModifiedTimestamp() {
		// -1 stays the result only when the query fails or yields no row; SQLite's MAX over an
		// empty table gives one row holding NULL, which is read as a long here.
		long ret = -1;

		Cursor c = null;
		try {
			// Uses rawQuery with no arguments, since the statement is built only from the class's
			// own constants.
			c = mDB.rawQuery("SELECT MAX("+COLUMN_UPDATED_AT+") FROM "+TABLE_NAME, null);
			// The null check and moveToFirst together make sure column 0 is read only when a
			// result row exists.
			if (c != null && c.moveToFirst()) {
				ret = c.getLong(0);
			}


		} catch (SQLException e) {
			AvrilLog.l("Can't fetch lastModified timestamp from jobs DB: "+Log.getStackTraceString(e));
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return ret;
	}


	/**
	 * Adds the job as a new row; its row id is not written, so SQLite assigns a fresh one, and the
	 * Job object itself is not given that new value.
	 */
	public void insert(Job job) {
		ContentValues cValues = new ContentValues();
		// The id is written as given, so inserting the same job twice makes two rows with the same
		// id and different row ids.
		cValues.put(COLUMN_ID, job.getId());
		cValues.put(COLUMN_USER_ID, job.getUserId());
		cValues.put(COLUMN_PROJECT_ID, job.getProjectId());
		cValues.put(COLUMN_URGENCY_ID, job.getUrgencyId());
		cValues.put(COLUMN_STATUS_ID, job.getStatusId());
		cValues.put(COLUMN_TITLE, job.getTitle());
		cValues.put(COLUMN_DESCRIPTION, job.getDescription());

		cValues.put(COLUMN_CUSTOM_FIELD_1, job.getCustomField1());
		cValues.put(COLUMN_CUSTOM_FIELD_2, job.getCustomField2());
		cValues.put(COLUMN_CUSTOM_FIELD_3, job.getCustomField3());
		cValues.put(COLUMN_CUSTOM_FIELD_4, job.getCustomField4());
		cValues.put(COLUMN_CUSTOM_FIELD_5, job.getCustomField5());
		cValues.put(COLUMN_CUSTOM_FIELD_6, job.getCustomField6());
		cValues.put(COLUMN_CUSTOM_FIELD_7, job.getCustomField7());
		cValues.put(COLUMN_CUSTOM_FIELD_8, job.getCustomField8());
		cValues.put(COLUMN_CUSTOM_FIELD_9, job.getCustomField9());
		cValues.put(COLUMN_CUSTOM_FIELD_10, job.getCustomField10());

		cValues.put(COLUMN_CUSTOM_FIELD_11, job.getCustomField11());
		cValues.put(COLUMN_CUSTOM_FIELD_12, job.getCustomField12());
		cValues.put(COLUMN_CUSTOM_FIELD_13, job.getCustomField13());
		cValues.put(COLUMN_CUSTOM_FIELD_14, job.getCustomField14());
		cValues.put(COLUMN_CUSTOM_FIELD_15, job.getCustomField15());
		cValues.put(COLUMN_CUSTOM_FIELD_16, job.getCustomField16());
		cValues.put(COLUMN_CUSTOM_FIELD_17, job.getCustomField17());
		cValues.put(COLUMN_CUSTOM_FIELD_18, job.getCustomField18());
		cValues.put(COLUMN_CUSTOM_FIELD_19, job.getCustomField19());
		cValues.put(COLUMN_CUSTOM_FIELD_20, job.getCustomField20());

		cValues.put(COLUMN_CUSTOM_FIELD_21, job.getCustomField21());
		cValues.put(COLUMN_CUSTOM_FIELD_22, job.getCustomField22());
		cValues.put(COLUMN_CUSTOM_FIELD_23, job.getCustomField23());
		cValues.put(COLUMN_CUSTOM_FIELD_24, job.getCustomField24());

		cValues.put(COLUMN_CREATED_AT, job.getCreatedAt());
		cValues.put(COLUMN_UPDATED_AT, job.getUpdatedAt());
		cValues.put(COLUMN_RESOLVED_AT, job.getResolvedAt());
		cValues.put(COLUMN_DELETED_AT, job.getDeletedAt());
		cValues.put(COLUMN_MODIFIED, job.isModified() ? 1 : 0);
		cValues.put(COLUMN_ADDRESS, job.getAddress());
		cValues.put(COLUMN_LATITUDE, job.getLatitude());
		cValues.put(COLUMN_LONGITUDE, job.getLongitude());
		cValues.put(COLUMN_SURVEY_ID, job.getSurveyId());
		cValues.put(COLUMN_SURVEY_QUESTIONS, job.getSurveyQuestions());
		cValues.put(COLUMN_SURVEY_ANSWERS, job.getSurveyAnswers());
		cValues.put(COLUMN_RESOLVED, job.isResolved() ? 1 : 0);
		// This flag goes in as a Boolean object, unlike modified and resolved just above, which
		// are turned into 1 or 0 first.
		cValues.put(COLUMN_DIRTY, job.isDirty());
		try {
			// insertOrThrow reports failure by throwing SQLException, caught below; the -1 check
			// covers a failed insert that returns instead of throwing.
			long ret = mDB.insertOrThrow(JobsTable.TABLE_NAME, null, cValues);
			// Failures are only logged with the job's text form; the caller gets no signal that
			// nothing was stored.
			if (ret == -1) {
				AvrilLog.l("Error during insert job: " + job);
			}
		}
		catch (SQLException e) {
			AvrilLog.l("Exception during insert job: " + job);
			AvrilLog.l("SQLException :" + Log.getStackTraceString(e));
		}
	}


	/**
	 * Overwrites every column except the row id in the row whose row id equals job.getRowId(); if
	 * no row has that id nothing changes, and nothing is returned or logged.
	 */
	public void update(Job job) {
		ContentValues cValues = new ContentValues();
		cValues.put(COLUMN_ID, job.getId());
		cValues.put(COLUMN_USER_ID, job.getUserId());
		cValues.put(COLUMN_PROJECT_ID, job.getProjectId());
		cValues.put(COLUMN_URGENCY_ID, job.getUrgencyId());
		cValues.put(COLUMN_STATUS_ID, job.getStatusId());
		cValues.put(COLUMN_TITLE, job.getTitle());
		cValues.put(COLUMN_DESCRIPTION, job.getDescription());

		cValues.put(COLUMN_CUSTOM_FIELD_1, job.getCustomField1());
		cValues.put(COLUMN_CUSTOM_FIELD_2, job.getCustomField2());
		cValues.put(COLUMN_CUSTOM_FIELD_3, job.getCustomField3());
		cValues.put(COLUMN_CUSTOM_FIELD_4, job.getCustomField4());
		cValues.put(COLUMN_CUSTOM_FIELD_5, job.getCustomField5());
		cValues.put(COLUMN_CUSTOM_FIELD_6, job.getCustomField6());
		cValues.put(COLUMN_CUSTOM_FIELD_7, job.getCustomField7());
		cValues.put(COLUMN_CUSTOM_FIELD_8, job.getCustomField8());
		cValues.put(COLUMN_CUSTOM_FIELD_9, job.getCustomField9());
		cValues.put(COLUMN_CUSTOM_FIELD_10, job.getCustomField10());

		cValues.put(COLUMN_CUSTOM_FIELD_11, job.getCustomField11());
		cValues.put(COLUMN_CUSTOM_FIELD_12, job.getCustomField12());
		cValues.put(COLUMN_CUSTOM_FIELD_13, job.getCustomField13());
		cValues.put(COLUMN_CUSTOM_FIELD_14, job.getCustomField14());
		cValues.put(COLUMN_CUSTOM_FIELD_15, job.getCustomField15());
		cValues.put(COLUMN_CUSTOM_FIELD_16, job.getCustomField16());
		cValues.put(COLUMN_CUSTOM_FIELD_17, job.getCustomField17());
		cValues.put(COLUMN_CUSTOM_FIELD_18, job.getCustomField18());
		cValues.put(COLUMN_CUSTOM_FIELD_19, job.getCustomField19());
		cValues.put(COLUMN_CUSTOM_FIELD_20, job.getCustomField20());

		cValues.put(COLUMN_CUSTOM_FIELD_21, job.getCustomField21());
		cValues.put(COLUMN_CUSTOM_FIELD_22, job.getCustomField22());
		cValues.put(COLUMN_CUSTOM_FIELD_23, job.getCustomField23());
		cValues.put(COLUMN_CUSTOM_FIELD_24, job.getCustomField24());

		cValues.put(COLUMN_CREATED_AT, job.getCreatedAt());
		cValues.put(COLUMN_UPDATED_AT, job.getUpdatedAt());
		cValues.put(COLUMN_RESOLVED_AT, job.getResolvedAt());
		cValues.put(COLUMN_DELETED_AT, job.getDeletedAt());
		cValues.put(COLUMN_MODIFIED, job.isModified() ? 1 : 0);
		cValues.put(COLUMN_ADDRESS, job.getAddress());
		cValues.put(COLUMN_LATITUDE, job.getLatitude());
		cValues.put(COLUMN_LONGITUDE, job.getLongitude());
		cValues.put(COLUMN_SURVEY_ID, job.getSurveyId());
		cValues.put(COLUMN_SURVEY_QUESTIONS, job.getSurveyQuestions());
		cValues.put(COLUMN_SURVEY_ANSWERS, job.getSurveyAnswers());
		cValues.put(COLUMN_RESOLVED, job.isResolved() ? 1 : 0);
		cValues.put(COLUMN_DIRTY, job.isDirty());

		// The row id is a long, so joining it into the WHERE text gives a plain number such as
		// "_id=42" with no quoting needed.
		mDB.update(TABLE_NAME, cValues, COLUMN_ROW_ID + "=" + job.getRowId(), null);
	}


	/**
	 * Removes the row for good, unlike the deleted_at marker that getAll filters on; a row id that
	 * does not exist deletes nothing.
	 */
	public void delete(long rowId) {
		mDB.delete(TABLE_NAME, COLUMN_ROW_ID + "=" + rowId, null);
	}


	/**
	 * Uses only the job's row id, so a Job never read from or written back with its row id would
	 * target whatever row id it holds.
	 */
	public void delete(Job job) {
		delete(job.getRowId());
	}

	/**
	 * A null WHERE clause makes SQLite remove every row while keeping the table and its schema.
	 */
	public void deleteAll() {
		mDB.delete(TABLE_NAME, null, null);
	}



	/**
	 * Builds three sample jobs with ids 1, 2 and 3, the same user, project and urgency, five
	 * custom fields filled in, and updated_at, resolved_at and deleted_at all 0.
	 */
	private ArrayList<Job> getDummyJobs() {
		ArrayList<Job> retVal = new ArrayList<>();

		Job j = new Job();
		j.setId(1);
		j.setUserId("user1");
		j.setProjectId(1);
		j.setUrgencyId(1);
		j.setStatusId(1);
		j.setTitle("Title");
		j.setDescription("Here is a description");
		j.setCustomField1("custom 1");
		j.setCustomField2("custom 2");
		j.setCustomField3("custom 3");
		j.setCustomField4("custom 4");
		j.setCustomField5("custom 5");
		// All three samples share this created_at value; updated_at 0 puts them at the front of
		// getAll's ascending order.
		j.setCreatedAt(1420795436);
		j.setUpdatedAt(0);
		j.setResolvedAt(0);
		j.setDeletedAt(0);

		retVal.add(j);

		// A new Job for each sample is required, because the list holds references and reusing j
		// would make all three entries the same object.
		j = new Job();

		j.setId(2);
		j.setUserId("user1");
		j.setProjectId(1);
		j.setUrgencyId(1);
		j.setCustomField1("custom 1");
		j.setCustomField2("custom 2");
		j.setCustomField3("custom 3");
		j.setCustomField4("custom 4");
		j.setCustomField5("custom 5");
		j.setCreatedAt(1420795436);
		j.setUpdatedAt(0);
		j.setResolvedAt(0);
		j.setDeletedAt(0);

		j.setTitle("Title 2.2");
		j.setDescription("Here is a description 2.2. Here is a very long description 2. Here is a very very very very very very very very long description 2. Here is a description 2. Here is a very long description 2. Here is a very very very very very very very very long description 2");
		j.setStatusId(3);
		retVal.add(j);

		j = new Job();

		j.setId(3);
		j.setUserId("user1");
		j.setProjectId(1);
		j.setUrgencyId(1);
		j.setCustomField1("custom 1");
		j.setCustomField2("custom 2");
		j.setCustomField3("custom 3");
		j.setCustomField4("custom 4");
		j.setCustomField5("custom 5");
		j.setCreatedAt(1420795436);
		j.setUpdatedAt(0);
		j.setResolvedAt(0);
		j.setDeletedAt(0);

		j.setTitle("Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3 Title 3");
		j.setDescription("Here is a description 3. ");
		j.setStatusId(3);
		retVal.add(j);


		return retVal;
	}


	/**
	 * Writes the sample jobs through insert, so each gets a new row id, and calling this twice
	 * stores every sample twice under the same ids.
	 */
	public void insertDummyData() {
		ArrayList<Job> jobs = getDummyJobs();

		for (Job job : jobs) {
			// Insert errors are logged inside insert and do not stop the loop, so later samples
			// are still tried.
			insert(job);
		}
	}
}
