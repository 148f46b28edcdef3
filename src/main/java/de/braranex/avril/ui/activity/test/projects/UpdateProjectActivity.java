/*
 * Updates a project from form input on a background task. A tap on update starts a new
 * UpdateProjectTask, which fetches an auth token, builds a Project from the four EditText fields
 * bound in onResume and passes it to updateProject. The id and organization id are parsed as
 * integers first, so non-numeric input ends the run before any request is made. onPostExecute
 * shows the stored exception or the boolean outcome in a toast.
 */
package de.braranex.avril.ui.activity.test.projects;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.braranex.avril.R;
import de.braranex.avril.model.Project;
import de.braranex.avril.rest.AvrilRESTHelper;

public class UpdateProjectActivity extends Activity {
    /**
     * These are bound in onResume; mId and mOrgId must contain integer text for the task to get
     * past parsing.
     */
    EditText mId;
    EditText mOrgId;
    EditText mName;
    EditText mDescription;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_project_activity);

        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                // Each tap needs a fresh task because an AsyncTask instance can be executed only
                // once.
                new UpdateProjectTask().execute();
            }
        });
    }

    @Override
    protected void onResume () {
        super.onResume();
        mId = findViewById(R.id.id);
        mOrgId = findViewById(R.id.orgid);
        mName = findViewById(R.id.name);
        mDescription = findViewById(R.id.description);
    }

    private class UpdateProjectTask extends AsyncTask<String, Void, Boolean> {
        Exception mException;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Reset at the start so that the toast describes only this run.
            mException = null;
            boolean updated = false;
            try {
                String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "PASSWORD_PLACEHOLDER");

                Project project = new Project();
                // For example, "7" parses to 7, while an empty field or "7x" throws
                // NumberFormatException, leaving updated false and the exception stored for the
                // toast.
                project.setId(Integer.parseInt(mId.getText().toString()));
                project.setOrgId(Integer.parseInt(mOrgId.getText().toString()));
                project.setName(mName.getText().toString());
                project.setDescription(mDescription.getText().toString());

                updated = AvrilRESTHelper.updateProject(token, project);
            } catch (Exception e) {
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
            // This comes first because any caught exception, including a parse failure, leaves
            // result false.
            if (mException != null) {
                Toast.makeText(UpdateProjectActivity.this, "Can't fetch auth token:"+mException, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UpdateProjectActivity.this, "Project was "+(result ? "" : "NOT ")+" updated.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
