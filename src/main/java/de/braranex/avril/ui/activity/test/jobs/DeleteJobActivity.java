/*
 * Deletes one job by the id typed into a single field. The delete button starts a background task
 * that gets an auth token, calls the REST helper's delete with the raw id text, and shows the
 * outcome in a toast.
 */
package de.braranex.avril.ui.activity.test.jobs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.braranex.avril.R;
import de.braranex.avril.rest.AvrilRESTHelper;

public class DeleteJobActivity extends Activity {
	EditText mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_job_activity);
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DeleteJobTask().execute();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mId = findViewById(R.id.id);
	}

	private class DeleteJobTask extends AsyncTask<String, Void, Boolean> {
		Exception mException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			mException = null;
			// Stays false unless deleteJob returns true.
			boolean deleted = false;
			try {
				String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "<password>");
				// The id is passed on as text without parsing, so an empty or non-numeric value is
				// not rejected here; deleteJob receives it as typed.
				String id = mId.getText().toString();
				deleted = AvrilRESTHelper.deleteJob(token, id);
			} catch (Exception e) {
				mException = e;
			}
			return deleted;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A caught exception is reported in place of the result. Otherwise the toast says
			// whether deleteJob returned true.
			if (mException != null) {
				Toast.makeText(DeleteJobActivity.this, "Can't delete job:" + mException, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(DeleteJobActivity.this, "Job was " + (result ? "" : "NOT ") + " deleted.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
