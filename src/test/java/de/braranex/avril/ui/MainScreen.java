package de.braranex.avril.ui;

import static de.braranex.avril.testing.AppScreens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import de.braranex.avril.R;
import de.braranex.avril.ui.activity.SettingsActivity;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.ui.fragment.LogPreferencesFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The main screen as the tests of this package drive it (AppScreens starts it and drives its list). */
final class MainScreen {
    private MainScreen() {
    }

    static void click(WorkOrderListActivity activity, int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
        idle();
    }

    /** The action bar's menu as Android prepares it for display. */
    static Menu menu(WorkOrderListActivity activity) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(activity).getOptionsMenu();
    }

    /** Opens the settings screen from the main screen's menu; returns the preferences it shows. */
    static LogPreferencesFragment openSettings(WorkOrderListActivity activity) {
        return preferences(settingsScreen(activity).get());
    }

    /** Opens the settings screen from the main screen's menu; returns its controller. */
    static ActivityController<SettingsActivity> settingsScreen(WorkOrderListActivity activity) {
        click(activity, R.id.menu_settings);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        idle();
        return settings;
    }

    static LogPreferencesFragment preferences(SettingsActivity settings) {
        return (LogPreferencesFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }
}
