package de.braranex.avril.ui.activity.test.jobs;

import de.braranex.avril.ui.activity.test.TestFormsActivity;

/**
 * Menu screen for the job test forms.
 */
public class TestJobsActivity extends TestFormsActivity {
	public TestJobsActivity() {
		super(CreateJobActivity.class, UpdateJobActivity.class, DeleteJobActivity.class);
	}
}
