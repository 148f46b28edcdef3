/*
 * Lets a tester fill in a job's fields and send them to the REST backend as a new job. onCreate
 * wires the create button to start a background task, and onResume binds the input fields. The
 * task reads those fields, obtains an auth token, builds a Job and calls the helper, then reports
 * the outcome in a toast on the UI thread.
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

public class CreateJobActivity extends Activity {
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
		setContentView(R.layout.create_job_activity);
		findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CreateJobTask().execute();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The task reads these fields without null checks. findViewById returns null for an id
		// missing from the layout, and the resulting NullPointerException would be caught in
		// doInBackground and shown in the toast.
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

	private class CreateJobTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set on the worker thread in doInBackground and read on the UI thread in onPostExecute. A
		 * non-null value means the attempt failed before or during the request.
		 */
		Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			mException = null;
			boolean created = false;
			try {
				String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "<password>");
				Job job = new Job();
				job.setUserId(mUserId.getText().toString());
				// Project, urgency and status ids must be decimal integers. Empty or non-numeric
				// text makes parseInt throw NumberFormatException, which lands in the catch, so
				// createJob is not called and the toast shows the exception.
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
				created = AvrilRESTHelper.createJob(token, job);
			} catch (Exception e) {
				mException = e;
			}
			return created;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A caught exception is reported in place of the boolean, which is still false in that
			// case.
			if (mException != null) {
				Toast.makeText(CreateJobActivity.this, "Can't create job:" + mException, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(CreateJobActivity.this, "Job was " + (result ? "" : "NOT ") + " created.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
