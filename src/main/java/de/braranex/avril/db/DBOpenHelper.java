/*
 * Defines the schema of the local SQLite database "avril_db": tables for questionnaires, projects
 * and jobs. SQLiteOpenHelper calls onCreate on the first open and onUpgrade when the stored
 * version is lower than DB_VERSION. An upgrade drops and recreates every table rather than
 * migrating, so all stored rows are lost. Both paths finish by calling Utils.resetPreferences.
 */
package de.braranex.avril.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.braranex.avril.util.Utils;

public class DBOpenHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "avril_db";
    /**
     * Raising this number makes every device with an older database run onUpgrade and lose its
     * rows; a lower number than the stored one reaches SQLiteOpenHelper's default onDowngrade,
     * which throws.
     */
    public static final int DB_VERSION = 28;

    Context mContext;

    public DBOpenHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table keeps SQLite's _id INTEGER PRIMARY KEY, an alias of the row id, next to a
        // separate id column; timestamps are stored as INTEGER.
        db.execSQL("CREATE TABLE  questionnaires ( _id INTEGER PRIMARY KEY, id INTEGER, title TEXT, json TEXT, template TEXT, updated_at INTEGER, deleted_at INTEGER )");
        db.execSQL("CREATE TABLE  projects ( _id INTEGER PRIMARY KEY, id INTEGER, orgId INTEGER, name TEXT, description TEXT, status TEXT, created_at INTEGER, updated_at INTEGER )");
        // Jobs hold 24 free-text customField columns, coordinates as FLOAT, and modified, resolved
        // and dirty as INTEGER, since SQLite has no boolean type.
        db.execSQL("CREATE TABLE  jobs ( _id INTEGER PRIMARY KEY, id INTEGER, userId TEXT, projectId INTEGER, urgencyId INTEGER, status_id INTEGER, title TEXT, description TEXT, customField1 TEXT, customField2 TEXT, customField3 TEXT, customField4 TEXT, customField5 TEXT, customField6 TEXT, customField7 TEXT, customField8 TEXT, customField9 TEXT, customField10 TEXT, customField11 TEXT, customField12 TEXT, customField13 TEXT, customField14 TEXT, customField15 TEXT, customField16 TEXT, customField17 TEXT, customField18 TEXT, customField19 TEXT, customField20 TEXT, customField21 TEXT, customField22 TEXT, customField23 TEXT, customField24 TEXT, created_at INTEGER, updated_at INTEGER, resolved_at INTEGER, deleted_at INTEGER, modified INTEGER, address TEXT, latitude FLOAT, longitude FLOAT, survey_id INTEGER, survey_q TEXT, survey_a TEXT, resolved INTEGER, dirty INTEGER )");

        // Runs only when the database file is first created.
        Utils.resetPreferences(mContext);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored, so any upgrade, from any version, does the same
        // full rebuild.
        db.execSQL("DROP TABLE IF EXISTS questionnaires");
        db.execSQL("DROP TABLE  projects");
        db.execSQL("DROP TABLE  jobs");

        // These statements repeat the ones in onCreate; a schema change must be made in both
        // places, or new installs and upgraded devices end up with different tables.
        db.execSQL("CREATE TABLE  questionnaires ( _id INTEGER PRIMARY KEY, id INTEGER, title TEXT, json TEXT, template TEXT, updated_at INTEGER, deleted_at INTEGER )");
        db.execSQL("CREATE TABLE  projects ( _id INTEGER PRIMARY KEY, id INTEGER, orgId INTEGER, name TEXT, description TEXT, status TEXT, created_at INTEGER, updated_at INTEGER )");
        db.execSQL("CREATE TABLE  jobs ( _id INTEGER PRIMARY KEY, id INTEGER, userId TEXT, projectId INTEGER, urgencyId INTEGER, status_id INTEGER, title TEXT, description TEXT, customField1 TEXT, customField2 TEXT, customField3 TEXT, customField4 TEXT, customField5 TEXT, customField6 TEXT, customField7 TEXT, customField8 TEXT, customField9 TEXT, customField10 TEXT, customField11 TEXT, customField12 TEXT, customField13 TEXT, customField14 TEXT, customField15 TEXT, customField16 TEXT, customField17 TEXT, customField18 TEXT, customField19 TEXT, customField20 TEXT, customField21 TEXT, customField22 TEXT, customField23 TEXT, customField24 TEXT, created_at INTEGER, updated_at INTEGER, resolved_at INTEGER, deleted_at INTEGER, modified INTEGER, address TEXT, latitude FLOAT, longitude FLOAT, survey_id INTEGER, survey_q TEXT, survey_a TEXT, resolved INTEGER, dirty INTEGER )");

        // Preferences are reset on every upgrade, just as on first creation.
        Utils.resetPreferences(mContext);
    }
}
