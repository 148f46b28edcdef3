/*
 * Deletes a project by the id typed into a form. A tap on delete starts a DeleteProjectTask, which
 * fetches an auth token, reads the id field bound in onResume and passes both to deleteProject.
 * onPostExecute shows either the stored exception or the boolean outcome in a toast on the UI
 * thread.
 */
package de.braranex.avril.ui.activity.test.projects;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.braranex.avril.R;
import de.braranex.avril.rest.AvrilRESTHelper;

public class DeleteProjectActivity extends Activity {

    /**
     * This is bound in onResume and read by the task when it runs.
     */
    EditText mId;


    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.delete_project_activity);

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                // A new task per tap is required, since an AsyncTask instance can be executed only
                // once.
                new DeleteProjectTask().execute();
            }
        });
    }

    @Override
    protected void onResume () {
        super.onResume();
        mId = findViewById(R.id.id);
    }

    private class DeleteProjectTask extends AsyncTask<String, Void, Boolean> {
        Exception mException;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Cleared so that an earlier failure cannot leak into this run's message.
            mException = null;
            boolean deleted = false;
            try {
                String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "PASSWORD_PLACEHOLDER");

                // Unlike the create and update project screens, the id is passed as text without
                // integer parsing.
                String id = mId.getText().toString();

                deleted = AvrilRESTHelper.deleteProject(token, id);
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
            // This is checked ahead of result because result is false whenever an exception was
            // caught.
            if (mException != null) {
                Toast.makeText(DeleteProjectActivity.this, "Can't fetch auth token:"+mException, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(DeleteProjectActivity.this, "Project was "+(result ? "" : "NOT ")+" deleted.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
