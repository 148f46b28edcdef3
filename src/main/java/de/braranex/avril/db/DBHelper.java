/*
 * Opens one writable SQLite database through DBOpenHelper and wraps it in three table objects.
 * Those tables live in static fields, so callers fetch them without holding a DBHelper, and each
 * new DBHelper replaces them with tables bound to its own connection.
 */
package de.braranex.avril.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.braranex.avril.db.table.JobsTable;
import de.braranex.avril.db.table.ProjectsTable;
import de.braranex.avril.db.table.QuestionnairesTable;
import de.braranex.avril.util.log.AvrilLog;

public class DBHelper {
    public static final String TAG = "DBHelper";

    private DBOpenHelper mDBOpenHelper;
    private SQLiteDatabase mDB;

    private static QuestionnairesTable sQuestionnairesTable;
    private static ProjectsTable sProjectsTable;
    private static JobsTable sJobsTable;

    public DBHelper(Context context){
        mDBOpenHelper = new DBOpenHelper(context);
        establishDb();

        // The tables must be built after establishDb, because they are handed the open database.
        sQuestionnairesTable = new QuestionnairesTable(mDB);
        sProjectsTable = new ProjectsTable(mDB);
        sJobsTable = new JobsTable(mDB);
    }

    private void establishDb(){
        // Opens the connection only when none is held; from the constructor it always opens one.
        if (mDB == null) {
            mDB = mDBOpenHelper.getWritableDatabase();
        }
        AvrilLog.l("Database connection established.");
    }

    public void cleanup(){
        if (mDB != null) {
            mDB.close();
            // Clearing the field lets a later establishDb call open a fresh connection.
            mDB = null;
        }
    }

    public static QuestionnairesTable getQuestionnairesTable(){
        return sQuestionnairesTable;
    }

    public static ProjectsTable getProjectsTable(){
        return sProjectsTable;
    }

    public static JobsTable getJobsTable(){
        return sJobsTable;
    }

    public void insertDummyData(){
        sJobsTable.insertDummyData();
    }

    public void emptyDatabase(){
        // Only projects and jobs are cleared; questionnaire rows are left in place.
        sProjectsTable.deleteAll();
        sJobsTable.deleteAll();
    }

    public DBOpenHelper getDBOpenHelper(){
        return mDBOpenHelper;
    }
}
