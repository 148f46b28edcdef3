/*
 * Test screen that deletes the user whose id is typed into a single field. Tapping the delete
 * button starts a background task. The task logs in as a fixed admin account and calls
 * AvrilRESTHelper.deleteUser with that id. Either the helper's boolean or the caught exception is
 * reported as a toast on the UI thread.
 */
package de.braranex.avril.ui.activity.test.users;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.braranex.avril.R;
import de.braranex.avril.rest.AvrilRESTHelper;

public class DeleteUserActivity extends Activity {

    /**
     * Looked up in onResume and read on the worker thread when the delete runs.
     */
    EditText mId;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_user_activity);
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap needs a new task instance, since an AsyncTask can be executed only
                // once.
                new DeleteUserTask().execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mId = findViewById(R.id.id);
    }

    private class DeleteUserTask extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {

        }

        /**
         * Set only on the worker thread and read in onPostExecute to choose between the error
         * toast and the result toast.
         */
        Exception mException = null;

        protected Boolean doInBackground(String... strings) {
            mException = null;
            try {
                // If login fails, the exception skips the delete and is stored for the error
                // toast.
                String auth = AvrilRESTHelper.fetchAuthToken("superadministrator", "ADMIN_PASSWORD");

                String id  = mId.getText().toString();

                // The id is sent exactly as typed, including an empty string when the field is
                // blank.
                return AvrilRESTHelper.deleteUser(auth, id);

            } catch (Exception e) {
                mException = e;
            }

            // Only reached after an exception, in which case onPostExecute ignores this value.
            return false;
        }

        protected void onProgressUpdate(Void... values) {
        }

        protected void onPostExecute(Boolean result) {
            // A stored exception wins over the boolean; otherwise false produces "User was NOT
            // deleted.".
            if (mException != null) {
                Toast.makeText(DeleteUserActivity.this, "Can't delete user:"+mException, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(DeleteUserActivity.this, "User was "+(result? "" :"NOT ")+" deleted.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
