/*
 * Logs text to Android logcat and, while writeLog is true, also appends each line with a timestamp
 * to .avril/log.txt on external storage. Every convenience method funnels into log(int, String),
 * which opens the file lazily on first use and then reuses one static stream. init loads the
 * preferences and registers a listener that keeps writeLog in step with the write-log preference.
 * Calling init before the first write lets openLogFile honour the delete-on-start preference;
 * otherwise the file is appended to.
 */
package de.braranex.avril.util.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import de.braranex.avril.prefs.Preferences;
import de.braranex.avril.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AvrilLog {
    /**
     * This is null until opened, and while it stays null, such as when opening failed, every write
     * tries openLogFile again.
     */
    private static FileOutputStream fos_log;
    public final static String TAG = "Avril";
    public static boolean writeLog = true;
    protected static SharedPreferences preferences = null;
    private static SharedPreferences.OnSharedPreferenceChangeListener writeLogListener;

    public AvrilLog(Context ctx) {
        init(ctx);
    }

    public static void init(Context ctx) {
        // writeLog keeps its default true until the preference next changes, since init does not
        // read the current value.
        preferences = Utils.getPreferences(ctx.getApplicationContext());

        // The listener is held in a field because SharedPreferences keeps listeners only weakly;
        // each init call registers another one.
        preferences.registerOnSharedPreferenceChangeListener(
                writeLogListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                          String key) {
                        if (Preferences.PREF_WRITE_LOG.equals(key)) {
                            writeLog = preferences.getBoolean(Preferences.PREF_WRITE_LOG, true);
                        }
                    }
                });
    }

    /**
     * writeToLog, l and log(String) all end at debug priority via logD.
     */
    public static void writeToLog(String text) {
        logD(text);
    }

    public static void l(String text) {
        log(text);
    }

    public static void log(String text) {
        logD(text);
    }

    public static void logD(String text) {
        log(Log.DEBUG, text);
    }

    public static void logE(String text) {
        log(Log.ERROR, text);
    }

    public static void logI(String text) {
        log(Log.INFO, text);
    }

    public static void logV(String text) {
        log(Log.VERBOSE, text);
    }

    public static void log(int priority, String text) {
        // With file logging off, the text goes only to logcat, without a timestamp.
        if (!writeLog) {
            Log.println(priority, TAG, text);
            return;
        }

        try {
            if (fos_log == null) {
                openLogFile();
            }

            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe, and it uses the device's default time zone.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

            final String stringToWrite =
                    formatter.format(new Date(System.currentTimeMillis())) + "> " + text + "\n";

            Log.println(priority, TAG, "Avril log:" + stringToWrite);

            if (fos_log != null) {
                fos_log.write(stringToWrite.getBytes());
                // Flushing after each line keeps the file current if the process dies.
                fos_log.flush();
            } else {
                Log.e(TAG, "fos_log not initialized. SD card not ready?");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "FileNotFoundException: " + e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException:" + e);
        }
    }

    protected static void openLogFile() {
        if (!writeLog)
            return;

        try {
            File extStorageDir = Environment.getExternalStorageDirectory();
            if (extStorageDir == null) {
                Log.d(TAG, "extStorageDir == null");
                return;
            }
            String fullWiaTrackDirPath = extStorageDir.getAbsolutePath() + "/.avril";
            File wiaTrackDir = new File(fullWiaTrackDirPath);
            if (!(wiaTrackDir.exists() && wiaTrackDir.isDirectory())) {
                wiaTrackDir.mkdirs();
            }
            boolean append = true;
            if (preferences != null) {
                // The delete-on-start preference defaults to true, so with preferences loaded the
                // file is truncated on the first open in a process; without init it is appended
                // to.
                append = !preferences.getBoolean(Preferences.PREF_DELETE_LOG_ON_APP_START, true);
            }
            fos_log = new FileOutputStream(new File(fullWiaTrackDirPath + "/log.txt"), append);
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the whole trace as a single error entry with one timestamp.
     */
    public static void logStackTrace(Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        logE(sw.toString());
    }
}
