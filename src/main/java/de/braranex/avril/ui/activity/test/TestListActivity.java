package de.braranex.avril.ui.activity.test;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.List;

import de.braranex.avril.R;
import de.braranex.avril.rest.AvrilRESTHelper;

/**
 * Test screen that lists what the subclass fetches for the organization whose id is typed into
 * one field, one JSON line per item.
 */
public abstract class TestListActivity extends Activity {
	private final String mWhat;
	EditText mOrgId;
	TextView mResult;

	/**
	 * @param what the items listed, in plural, for the toasts, e.g. "statuses"
	 */
	protected TestListActivity(String what) {
		mWhat = what;
	}

	/**
	 * Fetches the items of the organization; null when the request failed with an IOException.
	 */
	protected abstract List<?> list(String token, String orgId) throws Exception;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_list_activity);
		mOrgId = findViewById(R.id.orgid);
		mResult = findViewById(R.id.result);
		findViewById(R.id.list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ListTask().execute(mOrgId.getText().toString());
			}
		});
	}

	/**
	 * params: the org id as typed.
	 */
	private class ListTask extends AsyncTask<String, Void, String> {
		Exception mException;

		@Override
		protected String doInBackground(String... params) {
			try {
				String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "PASSWORD_PLACEHOLDER");
				List<?> items = list(token, params[0]);
				if (items == null) {
					return null;
				}
				Gson gson = new Gson();
				StringBuilder text = new StringBuilder();
				for (Object item : items) {
					text.append(gson.toJson(item)).append('\n');
				}
				return text.toString();
			} catch (Exception e) {
				mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mException != null) {
				Toast.makeText(TestListActivity.this, "Can't list " + mWhat + ":" + mException, Toast.LENGTH_LONG).show();
			} else if (result == null) {
				Toast.makeText(TestListActivity.this, "The " + mWhat + " were NOT fetched.", Toast.LENGTH_LONG).show();
			} else {
				mResult.setText(result);
			}
		}
	}
}
