package de.braranex.avril.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.braranex.androidsurvey.Util;
import de.braranex.avril.util.log.AvrilLog;

import net.grandcentrix.tray.AppPreferences;

import java.io.File;

public class Utils {

    /**
     * The sync cut-offs: the newest server timestamps already stored locally.
     */
    private static final String[] LAST_MODIFIED_KEYS = {
            "last_modified_work_order_remotely",
            "last_modified_project_remotely",
            "last_modified_questionnaire_remotely"
    };

    /**
     * The app's settings live in the default shared preferences, the same file the preference
     * screens write.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Removes the sync cut-offs, so the next sync fetches everything again. Other settings, such as
     * the accepted privacy policy and the log switches, stay. Uses nothing but the given context,
     * because it also runs while the database is created, before the application is set up.
     */
    public static void resetPreferences(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String key : LAST_MODIFIED_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Work counts as started when the last "come" is later than the last "go" (both in ms).
     */
    public static boolean isWorkStarted(AppPreferences preferences) {
        return preferences.getLong("work_started_at", 0) > preferences.getLong("work_stopped_at", 0);
    }

    /**
     * Writes the come/go state and the sync cut-offs to the log.
     */
    public static void testPreferences(Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        AvrilLog.log("ComeAndGoEnabled=" + appPreferences.getBoolean("ComeAndGoEnabled", false)
                + " work_started_at=" + appPreferences.getLong("work_started_at", 0)
                + " work_stopped_at=" + appPreferences.getLong("work_stopped_at", 0)
                + " isWorkStarted=" + isWorkStarted(appPreferences));

        SharedPreferences preferences = getPreferences(context);
        for (String key : LAST_MODIFIED_KEYS) {
            AvrilLog.log(key + "=" + preferences.getLong(key, 0));
        }
    }

    /**
     * True when the job's upload directory (".avril/<jobId>/forupload/"), where signatures and
     * photos wait for upload, holds at least one file.
     */
    public static boolean hasSignatures(long jobId) {
        File[] files = new File(Util.calcForUploadDirName(jobId)).listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (file.isFile()) {
                return true;
            }
        }
        return false;
    }
}
