/*
 * Creates a project from form input on a background task. A tap on create starts a new
 * CreateProjectTask, which fetches an auth token, builds a Project from the four EditText fields
 * bound in onResume and passes it to createProject. The id and organization id are parsed as
 * integers before any request is made. onPostExecute shows either the stored exception or the
 * boolean outcome in a toast.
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

public class CreateProjectActivity extends Activity {

    /**
     * These are bound in onResume; mId and mOrgId must hold integer text, since the task parses
     * both.
     */
    EditText mId;
    EditText mOrgId;
    EditText mName;
    EditText mDescription;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_project_activity);

        findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                // Each tap starts its own task because an AsyncTask instance can be executed only
                // once.
                new CreateProjectTask().execute();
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

    private class CreateProjectTask extends AsyncTask<String, Void, Boolean> {
        Exception mException;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Reset so that the toast reflects only this run.
            mException = null;
            boolean created = false;
            try {
                String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "PASSWORD_PLACEHOLDER");

                Project project = new Project();
                // For example, "42" becomes 42, while "", "4a" or a value above 2147483647 throws
                // NumberFormatException before createProject is reached, and that exception is
                // shown in the toast.
                project.setId(Integer.parseInt(mId.getText().toString()));
                project.setOrgId(Integer.parseInt(mOrgId.getText().toString()));
                project.setName(mName.getText().toString());
                project.setDescription(mDescription.getText().toString());

                created = AvrilRESTHelper.createProject(token, project);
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
            // Any caught exception, including a parse failure, leaves result false, so this branch
            // comes first.
            if (mException != null) {
                Toast.makeText(CreateProjectActivity.this, "Can't fetch auth token:"+mException, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(CreateProjectActivity.this, "Project was "+(result ? "" : "NOT ")+" created.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
