/*
 * Serves as a menu screen for the REST tests. It inflates a layout with six buttons and routes all
 * of them to one shared listener, which starts the test activity that matches the tapped button's
 * id.
 */
package de.braranex.avril.ui.activity.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.braranex.avril.R;
import de.braranex.avril.ui.activity.test.jobs.TestJobsActivity;
import de.braranex.avril.ui.activity.test.organizations.TestOrganizationsActivity;
import de.braranex.avril.ui.activity.test.projects.TestProjectsActivity;
import de.braranex.avril.ui.activity.test.statuses.TestStatusesActivity;
import de.braranex.avril.ui.activity.test.urgencies.TestUrgenciesActivity;
import de.braranex.avril.ui.activity.test.users.TestUsersActivity;

public class TestRESTActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_rest_activity);
		// One listener instance serves all six buttons and tells them apart by view id, so each id
		// registered here needs a matching case in onClick.
		ButtonOnClickListener listener = new ButtonOnClickListener();
		findViewById(R.id.organizations).setOnClickListener(listener);
		findViewById(R.id.projects).setOnClickListener(listener);
		findViewById(R.id.jobs).setOnClickListener(listener);
		findViewById(R.id.users).setOnClickListener(listener);
		findViewById(R.id.statuses).setOnClickListener(listener);
		findViewById(R.id.urgencies).setOnClickListener(listener);
	}

	class ButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Falls back to the projects screen when the view id matches no case, so activityClass
			// is never null when the Intent is built. For example, tapping the jobs button
			// replaces it with TestJobsActivity.
			Class activityClass = TestProjectsActivity.class;
			switch (v.getId()) {
			case R.id.organizations:
				activityClass = TestOrganizationsActivity.class;
				break;
			case R.id.projects:
				activityClass = TestProjectsActivity.class;
				break;
			case R.id.jobs:
				activityClass = TestJobsActivity.class;
				break;
			case R.id.users:
				activityClass = TestUsersActivity.class;
				break;
			case R.id.statuses:
				activityClass = TestStatusesActivity.class;
				break;
			case R.id.urgencies:
				activityClass = TestUrgenciesActivity.class;
				break;
			}
			Intent intent = new Intent(TestRESTActivity.this, activityClass);
			startActivity(intent);
		}
	}
}
