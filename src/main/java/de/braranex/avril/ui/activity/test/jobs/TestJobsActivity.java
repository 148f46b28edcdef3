package de.braranex.avril.ui.activity.test.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.braranex.avril.R;

/**
 * Menu screen for the job test forms: one button each for create, update and delete.
 */
public class TestJobsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_jobs_activity);
		ButtonOnClickListener listener = new ButtonOnClickListener();
		findViewById(R.id.create).setOnClickListener(listener);
		findViewById(R.id.update).setOnClickListener(listener);
		findViewById(R.id.delete).setOnClickListener(listener);
	}

	class ButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Class activityClass;
			switch (v.getId()) {
			case R.id.update:
				activityClass = UpdateJobActivity.class;
				break;
			case R.id.delete:
				activityClass = DeleteJobActivity.class;
				break;
			default:
				activityClass = CreateJobActivity.class;
				break;
			}
			startActivity(new Intent(TestJobsActivity.this, activityClass));
		}
	}
}
