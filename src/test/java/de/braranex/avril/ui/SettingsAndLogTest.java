/*
 * Robolectric tests that open the settings screen from the main screen. They check the log
 * switches against the log file under external storage, and the send-log chooser with its zip.
 * They also cover the battery optimization entry and show that leaving the screen while the log is
 * zipped starts nothing. SyncStatusShadow answers the sync status registrations the list makes.
 */
package de.braranex.avril.ui;

import static de.braranex.avril.testing.AppScreens.await;
import static de.braranex.avril.testing.AppScreens.idle;
import static de.braranex.avril.testing.AppScreens.startMainScreen;
import static de.braranex.avril.ui.MainScreen.openSettings;
import static de.braranex.avril.ui.MainScreen.preferences;
import static de.braranex.avril.ui.MainScreen.settingsScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.testing.AppStatics;
import de.braranex.avril.testing.SyncStatusShadow;
import de.braranex.avril.ui.activity.SettingsActivity;
import de.braranex.avril.ui.fragment.LogPreferencesFragment;
import de.braranex.avril.util.log.AvrilLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

/** The settings screen opened from the main screen: the log switches, sending the log, battery optimization. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadow.class)
public class SettingsAndLogTest {
    /**
     * Before each test, resets the statics AppStatics lists, among them the open log stream and
     * writeLog, so no test inherits another's log state.
     */
    @Rule
    public AppStatics appStatics = new AppStatics();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the tests read back; its name matches the zip entry checked in the send-log test.
     */
    private final File logFile = new File(Environment.getExternalStorageDirectory(), ".avril/log.txt");
    private LogPreferencesFragment preferences;

    /**
     * setChecked stores the value in SharedPreferences, whose change listeners then fire; no click
     * on the list is made.
     */
    private void check(String key, boolean checked) {
        ((CheckBoxPreference) preferences.findPreference(key)).setChecked(checked);
    }

    /** Taps the entry in the settings list, as the user does. */
    private void tap(String key) {
        tapWithoutIdle(key);
        idle();
    }

    private void tapWithoutIdle(String key) {
        // Walks the list's adapter for the Preference with this key and clicks its row. Items that
        // are not Preference objects are skipped, and an unknown key fails with an AssertionError.
        ListView list = preferences.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position) instanceof Preference
                    && key.equals(((Preference) adapter.getItem(position)).getKey())) {
                // No row view is passed; the list's item click handling gets only the position and
                // id.
                list.performItemClick(null, position, adapter.getItemId(position));
                return;
            }
        }
        throw new AssertionError("No entry " + key);
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writeLogOffStopsWritingTheLogFileAndOnResumesIt() throws Exception {
        // The settings screen must be open, so that the log's preference listener exists before
        // the switches change.
        preferences = openSettings(startMainScreen().get());
        AvrilLog.log("line while on");
        assertTrue(log().contains("line while on"));

        // SharedPreferences holds its listeners weakly: the log's listener must outlive a collection.
        System.gc();
        // Switching off and then on again between log calls; each line shows which state the log
        // was in when it was written.
        check("WriteLog", false);
        AvrilLog.log("line while off");
        check("WriteLog", true);
        AvrilLog.log("line after on again");

        // The file is read once, after all three writes: only the line written while off is
        // missing.
        String log = log();
        assertFalse(log.contains("line while off"));
        assertTrue(log.contains("line after on again"));
    }

    @Test
    public void deleteLogOnAppStartDecidesWhetherAStartEmptiesTheLog() throws Exception {
        preferences = openSettings(startMainScreen().get());
        AvrilLog.log("line of the first run");

        check("DeleteLogOnAppStart", false);
        // With the switch off, the new start keeps the file, so the first run's line is still
        // there next to the second's.
        restartApp();
        AvrilLog.log("line of the second run");
        assertTrue(log().contains("line of the first run"));
        assertTrue(log().contains("line of the second run"));

        check("DeleteLogOnAppStart", true);
        restartApp();
        AvrilLog.log("line of the third run");
        // With the switch on, the third start empties the file, so the second run's line is gone
        // and only the new one is found.
        assertFalse(log().contains("line of the second run"));
        assertTrue(log().contains("line of the third run"));
    }

    /** The application starts again in a new process, whose log is not open yet. */
    private void restartApp() throws Exception {
        // Statics are cleared first, so onCreate finds no open log and decides again whether to
        // empty it, as a new process would.
        AppStatics.newProcess();
        ((AvrilApplication) app).onCreate();
    }

    @Test
    public void sendLogZipsTheLogAndOffersItToMailAppsThroughTheFileProviderAndBatteryEntryOpensItsSettings()
            throws Exception {
        // A mail app on the device, which Robolectric's package manager starts without.
        ResolveInfo mailApp = new ResolveInfo();
        // Registers an activity for a SENDTO mailto intent, so the app finds a mail app to
        // address.
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@vendor.example", null)), mailApp);
        preferences = openSettings(startMainScreen().get());
        AvrilLog.log("line for the support");

        tap("SendLog");
        // The log is zipped on a worker thread, which hands the result to the main thread.
        assertTrue(await(10_000, () -> shadowOf(preferences.getActivity()).peekNextStartedActivity() != null));
        // getNextStartedActivity removes the chooser, so the battery entry's intent is the next
        // one below.
        Intent chooser = shadowOf(preferences.getActivity()).getNextStartedActivity();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The wrapped send intent targets the mail app registered above.
        assertEquals("org.example.mail", mail.getPackage());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content resolver reads the uri through the FileProvider; the zip holds a single
        // log.txt entry with the logged line.
        try (ZipInputStream in = new ZipInputStream(app.getContentResolver().openInputStream(zip))) {
            assertEquals("log.txt", in.getNextEntry().getName());
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("line for the support"));
        }

        // With the chooser taken already, the next started activity is the battery optimization
        // settings.
        tap("BatteryOptimization");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(preferences.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void leavingTheSettingsWhileTheLogIsZippedDropsTheResult() throws Exception {
        ActivityController<SettingsActivity> settings = settingsScreen(startMainScreen().get());
        preferences = preferences(settings.get());
        AvrilLog.log("line for the support");

        // Without idling, the worker's hand-over is still pending when the screen is destroyed.
        tapWithoutIdle("SendLog");
        // Grabs the dialog the tap shows, before the main looper runs anything the worker posts.
        Dialog zipping = ShadowDialog.getLatestDialog();
        settings.pause().stop().destroy();

        // The worker hands the result over, then dismisses its dialog; the main thread takes both in order.
        assertTrue(await(10_000, () -> !zipping.isShowing()));
        // No activity was started after the dialog closed: the result that arrived after the
        // screen was destroyed was dropped.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
