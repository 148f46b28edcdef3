/*
 * Collects organization details from a form and, when the create button is tapped, submits them as
 * a new organization through the REST helper on a background task, then reports the outcome in a
 * toast. The click listener set in onCreate starts a fresh CreateOrgTask for each tap. That task
 * reads the EditText fields bound in onResume, fetches an auth token, builds an Organization and
 * passes both to createOrganization. The task's exception field carries any failure from the
 * background step to onPostExecute on the UI thread.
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

public class CreateOrganizationActivity extends Activity {

    /**
     * These are bound in onResume, which runs before the user can tap create, and the task reads
     * their text when it runs.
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

        setContentView(R.layout.create_organization_activity);

        findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                // A new task is built per tap because an AsyncTask instance can be executed only
                // once.
                new CreateOrgTask().execute();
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

    private class CreateOrgTask extends AsyncTask<String, Void, Boolean> {
        Exception mException;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Cleared first so that onPostExecute reports only an exception from this run.
            mException = null;
            boolean created = false;
            try {
                // A token is fetched on every run and used only for the request that follows.
                String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "PASSWORD_PLACEHOLDER");

                Organization organization = new Organization();
                // All six values are passed as raw text with no parsing, so an empty field is sent
                // as an empty string.
                organization.setId(mId.getText().toString());
                organization.setName(mName.getText().toString());
                organization.setStreetStreetNo(mStreetStreetNo.getText().toString());
                organization.setCity(mCity.getText().toString());
                organization.setZip(mZip.getText().toString());
                organization.setCountry(mCountry.getText().toString());

                created = AvrilRESTHelper.createOrganization(token, organization);
            } catch (Exception e) {
                mException = e;
            }
            return created;
        }

        @Override
        protected void onProgressUpdate (Void... values)
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A caught exception leaves created false, so this branch is checked first and the
            // outcome message appears only when every step returned normally.
            if (mException != null) {
                Toast.makeText(CreateOrganizationActivity.this, "Can't fetch auth token:"+mException, Toast.LENGTH_LONG).show();
            } else {
                // For example, a false result yields "Organization was NOT  created."
                Toast.makeText(CreateOrganizationActivity.this, "Organization was "+(result ? "" : "NOT ")+" created.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
