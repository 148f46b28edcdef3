package de.braranex.avril.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import de.braranex.avril.ui.fragment.LogPreferencesFragment;

/**
 * Hosts the log settings. LogPreferencesFragment is a framework PreferenceFragment, so it goes
 * through the framework fragment manager.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LogPreferencesFragment())
                    .commit();
        }
    }
}
