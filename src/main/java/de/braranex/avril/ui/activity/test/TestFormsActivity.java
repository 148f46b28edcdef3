/*
 * Shows a screen with create, update and delete buttons, and each button starts the activity class
 * that the subclass passed to the constructor. The constructor stores the three classes before
 * onCreate runs, and onCreate wires each button to its class.
 */
package de.braranex.avril.ui.activity.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.braranex.avril.R;

/**
 * Menu screen for the test forms of one REST resource: one button each for create, update and
 * delete, each opening the form the subclass names.
 */
public abstract class TestFormsActivity extends Activity {
	private final Class<? extends Activity> mCreateActivity;
	private final Class<? extends Activity> mUpdateActivity;
	private final Class<? extends Activity> mDeleteActivity;

	protected TestFormsActivity(Class<? extends Activity> createActivity,
			Class<? extends Activity> updateActivity, Class<? extends Activity> deleteActivity) {
		mCreateActivity = createActivity;
		mUpdateActivity = updateActivity;
		mDeleteActivity = deleteActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the layout before the opens calls, because findViewById searches only this layout
		// for the buttons.
		setContentView(R.layout.test_forms_activity);
		opens(R.id.create, mCreateActivity);
		opens(R.id.update, mUpdateActivity);
		opens(R.id.delete, mDeleteActivity);
	}

	/**
	 * activityClass is final so the anonymous listener can capture it, and each click starts a
	 * fresh activity of that class.
	 */
	private void opens(int buttonId, final Class<? extends Activity> activityClass) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TestFormsActivity.this, activityClass));
			}
		});
	}
}
