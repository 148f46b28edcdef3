/*
 * Sends edited values for an existing job to the REST backend. It works like the create screen but
 * adds an id field, which is parsed and set on the Job so that the helper's update targets that
 * record. Views are bound in onResume, and the request runs in a background task whose result is
 * shown in a toast.
 */
package de.braranex.avril.ui.activity.test.jobs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.braranex.avril.R;
import de.braranex.avril.model.Job;
import de.braranex.avril.rest.AvrilRESTHelper;

public class UpdateJobActivity extends Activity {
	EditText mId;
	EditText mUserId;
	EditText mProjectId;
	EditText mUrgencyId;
	EditText mStatusId;
	EditText mTitle;
	EditText mDescription;
	EditText mCustomField1;
	EditText mCustomField2;
	EditText mCustomField3;
	EditText mCustomField4;
	EditText mCustomField5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_job_activity);
		findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new UpdateJobTask().execute();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// All twelve inputs are looked up again on every resume. findViewById returns null for an
		// id missing from the layout, and the task's first getText on such a field would throw
		// inside its try block.
		mId = findViewById(R.id.id);
		mUserId = findViewById(R.id.userid);
		mProjectId = findViewById(R.id.projectid);
		mUrgencyId = findViewById(R.id.urgencyid);
		mStatusId = findViewById(R.id.statusid);
		mTitle = findViewById(R.id.title);
		mDescription = findViewById(R.id.description);
		mCustomField1 = findViewById(R.id.customfield1);
		mCustomField2 = findViewById(R.id.customfield2);
		mCustomField3 = findViewById(R.id.customfield3);
		mCustomField4 = findViewById(R.id.customfield4);
		mCustomField5 = findViewById(R.id.customfield5);
	}

	private class UpdateJobTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Cleared at the start of each run and read in onPostExecute to choose between an error
		 * toast and a result toast.
		 */
		Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			mException = null;
			// Stays false unless updateJob returns true.
			boolean updated = false;
			try {
				String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "<password>");
				Job job = new Job();
				// The id and the three reference ids must parse as int. For example, an id field
				// of "12" sets id 12, while "" throws NumberFormatException before updateJob is
				// called, leaving updated false and mException set.
				job.setId(Integer.parseInt(mId.getText().toString()));
				job.setUserId(mUserId.getText().toString());
				job.setProjectId(Integer.parseInt(mProjectId.getText().toString()));
				job.setUrgencyId(Integer.parseInt(mUrgencyId.getText().toString()));
				job.setStatusId(Integer.parseInt(mStatusId.getText().toString()));
				job.setTitle(mTitle.getText().toString());
				job.setDescription(mDescription.getText().toString());
				job.setCustomField1(mCustomField1.getText().toString());
				job.setCustomField2(mCustomField2.getText().toString());
				job.setCustomField3(mCustomField3.getText().toString());
				job.setCustomField4(mCustomField4.getText().toString());
				job.setCustomField5(mCustomField5.getText().toString());
				updated = AvrilRESTHelper.updateJob(token, job);
			} catch (Exception e) {
				mException = e;
			}
			return updated;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// This runs on the UI thread, which is why the toast is shown here and not from
			// doInBackground.
			if (mException != null) {
				Toast.makeText(UpdateJobActivity.this, "Can't update job:" + mException, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(UpdateJobActivity.this, "Job was " + (result ? "" : "NOT ") + " updated.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
