/*
 * Deletes an organization by the id typed into a form. A tap on delete starts a DeleteOrgTask,
 * which fetches an auth token, reads the id field bound in onResume and passes both to
 * deleteOrganization. The boolean outcome, or any exception stored in the task, is turned into a
 * toast by onPostExecute on the UI thread.
 */
package de.braranex.avril.ui.activity.test.organizations;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.braranex.avril.R;
import de.braranex.avril.rest.AvrilRESTHelper;

public class DeleteOrganizationActivity extends Activity {

    /**
     * This is bound in onResume and read by the task when it runs.
     */
    EditText mId;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.delete_organization_activity);

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                // Each tap needs a new task because an AsyncTask instance can be executed only
                // once.
                new DeleteOrgTask().execute();
            }
        });
    }

    @Override
    protected void onResume () {
        super.onResume();
        mId = findViewById(R.id.id);
    }

    private class DeleteOrgTask extends AsyncTask<String, Void, Boolean> {
        Exception mException;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Reset so that a stale exception cannot hide this run's result.
            mException = null;
            boolean deleted = false;
            try {
                String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "PASSWORD_PLACEHOLDER");

                // The id is sent as typed text, so an empty field reaches the helper as an empty
                // string.
                String id = mId.getText().toString();

                // The result of deleteOrganization becomes the task result.
                deleted = AvrilRESTHelper.deleteOrganization(token, id);
            } catch (Exception e) {
                mException = e;
            }
            return deleted;
        }

        @Override
        protected void onProgressUpdate (Void... values)
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // This is checked before result, since result is false whenever an exception was
            // caught.
            if (mException != null) {
                Toast.makeText(DeleteOrganizationActivity.this, "Can't fetch auth token:"+mException, Toast.LENGTH_LONG).show();
            } else {
                // For example, a true result yields "Organization was  deleted."
                Toast.makeText(DeleteOrganizationActivity.this, "Organization was "+(result ? "" : "NOT ")+" deleted.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
