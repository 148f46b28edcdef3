/*
 * Sends edited organization details to the REST helper as an update. A tap on update starts a new
 * UpdateOrgTask, which fetches an auth token, copies the six EditText values bound in onResume
 * into a new Organization and passes it to updateOrganization. The Organization is built fresh
 * from the form on each run, so every field is sent with whatever the form holds, empty ones
 * included. onPostExecute turns the boolean result, or any exception stored in the task, into a
 * toast on the UI thread.
 */
package de.braranex.avril.ui.activity.test.organizations;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.braranex.avril.R;
import de.braranex.avril.model.Organization;
import de.braranex.avril.rest.AvrilRESTHelper;

public class UpdateOrganizationActivity extends Activity {
    /**
     * These are bound in onResume and read by the task at run time, not when the button is tapped.
     */
    EditText mId;
    EditText mName;
    EditText mStreetStreetNo;
    EditText mCity;
    EditText mZip;
    EditText mCountry;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_organization_activity);

        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                // A fresh task is needed per tap because an AsyncTask instance can be executed
                // only once.
                new UpdateOrgTask().execute();
            }
        });
    }

    @Override
    protected void onResume () {
        super.onResume();
        mId = findViewById(R.id.id);
        mName = findViewById(R.id.name);
        mStreetStreetNo = findViewById(R.id.streetStreetNo);
        mCity = findViewById(R.id.city);
        mZip = findViewById(R.id.zip);
        mCountry = findViewById(R.id.country);
    }

    private class UpdateOrgTask extends AsyncTask<String, Void, Boolean> {
        Exception mException;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Cleared at the start so that onPostExecute sees only a failure from this run.
            mException = null;
            boolean updated = false;
            try {
                String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "PASSWORD_PLACEHOLDER");

                Organization organization = new Organization();
                // Unlike the project screens, the id stays a string and is not parsed, so
                // non-numeric input reaches the helper unchanged.
                organization.setId(mId.getText().toString());
                organization.setName(mName.getText().toString());
                organization.setStreetStreetNo(mStreetStreetNo.getText().toString());
                organization.setCity(mCity.getText().toString());
                organization.setZip(mZip.getText().toString());
                organization.setCountry(mCountry.getText().toString());

                updated = AvrilRESTHelper.updateOrganization(token, organization);
            } catch (Exception e) {
                // Exceptions from any step land here and leave updated false.
                mException = e;
            }
            return updated;
        }

        @Override
        protected void onProgressUpdate (Void... values)
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // This must be tested before result, because a caught exception always leaves result
            // false.
            if (mException != null) {
                Toast.makeText(UpdateOrganizationActivity.this, "Can't fetch auth token:"+mException, Toast.LENGTH_LONG).show();
            } else {
                // For example, a false result yields "Organization was NOT  updated."
                Toast.makeText(UpdateOrganizationActivity.this, "Organization was "+(result ? "" : "NOT ")+" updated.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
