/*
 * Sets up app-wide state: ACRA crash reporting starts when the base context attaches, then
 * onCreate builds the log, the shared database helper and the preferences, in that order. The log
 * and the DBHelper sit in static fields, so other code reaches them through getLog and getDBHelper
 * without an application instance. Server URL prefixes are assembled from BuildConfig constants,
 * and privacy-policy acceptance is kept as a single integer in the preferences.
 */
package de.braranex.avril;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import de.braranex.avril.db.DBHelper;
import de.braranex.avril.util.Utils;
import de.braranex.avril.util.log.AvrilLog;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraMailSender;
import org.acra.data.StringFormat;

/**
 * Crash reports are built as key-value lists and sent by mail after the user confirms a dialog
 * that uses the crash_dialog text and title resources.
 */
@AcraCore(buildConfigClass = BuildConfig.class,
        reportFormat = StringFormat.KEY_VALUE_LIST)
@AcraMailSender(mailTo = "info@company.example")
@AcraDialog(resText = R.string.crash_dialog_text,
        resTitle = R.string.crash_dialog_title,
        resTheme = R.style.Theme_AppCompat_Dialog)
public class AvrilApplication extends Application {

    public static final String keycloakProtocol = BuildConfig.KeycloakProtocol;
    public static final int keycloakPort = BuildConfig.KeycloakPort;
    public static final String keycloakPath = BuildConfig.KeycloakPath;
    public static final String protocol = BuildConfig.AvrilProtocol;
    public static final int port = BuildConfig.ServerPort;
    public static final String serverName = BuildConfig.ServerName;
    public static final String clientId = "avril-web";

    public static final String LOG_TAG = "Avril";

    private static DBHelper dbHelper;
    public static AvrilLog log;

    protected SharedPreferences preferences = null;

    public static String getKeycloakServerPrefix() {
        return keycloakProtocol + "://" + AvrilApplication.serverName + ":"
                + keycloakPort + keycloakPath;
    }

    public static String getAvrilServerPrefix() {
        return protocol + "://" + serverName + ":" + port;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Initialising here rather than in onCreate means crashes raised during onCreate are
        // already reported.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initLog();
        initDatabase();
        initPreferences();
    }

    /**
     * Lazy and unsynchronised; the first call creates the helper, and that caller's context is the
     * one kept by the DBOpenHelper it builds.
     */
    public static DBHelper getDBHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    private void initLog() {
        log = new AvrilLog(this);
    }

    private void initDatabase() {
        dbHelper = getDBHelper(this);
    }

    private void initDummyDatabase() {
        dbHelper.emptyDatabase();
        dbHelper.insertDummyData();
    }

    /**
     * Until onCreate runs this field stays null, so the privacy-policy methods must not be called
     * before then.
     */
    protected void initPreferences() {
        preferences = Utils.getPreferences(getApplicationContext());
    }

    public static AvrilLog getLog() {
        return log;
    }

    // The stored value is the version of the privacy policy the user accepted
    public boolean isCurrentPrivacyPolicyAccepted(){
        // With nothing stored the default 0 never matches, so a fresh install, or any other stored
        // value, reads as not accepted.
        return preferences.getInt ("privacy_policy_accepted", 0) == 20190413;
    }

    public void setPrivacyPolicyAccepted(boolean accepted){
        // Passing false writes nothing, so an earlier acceptance stays stored; apply saves
        // asynchronously.
        if (accepted) {
            preferences.edit().putInt("privacy_policy_accepted", 20190413).apply();
        }
    }
}
