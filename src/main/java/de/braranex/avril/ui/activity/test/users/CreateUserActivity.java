/*
 * Test screen that creates a user on the server from an id and an org id typed into two fields.
 * Each tap on the create button starts a background task. The task logs in as a fixed admin
 * account, builds a User from the fields and posts it through AvrilRESTHelper.createUser. The
 * outcome is then shown as a toast on the UI thread. The fields are looked up in onResume, which
 * always runs before the button can be tapped.
 */
package de.braranex.avril.ui.activity.test.users;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.braranex.avril.R;
import de.braranex.avril.model.User;
import de.braranex.avril.rest.AvrilRESTHelper;

public class CreateUserActivity extends Activity {

    /**
     * Bound in onResume and read later from the background task when it builds the User.
     */
    EditText mId, mOrgId;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_user_activity);
        findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task per tap is required because an AsyncTask instance can be executed
                // only once; a second execute on it throws IllegalStateException.
                new CreateUserTask().execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mId = findViewById(R.id.id);
        mOrgId = findViewById(R.id.orgid);
    }

    private class CreateUserTask extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {

        }

        /**
         * Carries any failure from the worker thread to onPostExecute, which runs on the UI thread
         * and reports it instead of the boolean.
         */
        Exception mException = null;

        protected Boolean doInBackground(String... strings) {
            mException = null;
            try {
                // The token is fetched first, so a failed login throws into the catch and the
                // create call is never made.
                String auth = AvrilRESTHelper.fetchAuthToken("superadministrator", "ADMIN_PASSWORD");
                User u = new User();
                u.setId(mId.getText().toString());
                u.setOrgId(mOrgId.getText().toString());

                // The helper's boolean goes straight to onPostExecute: true shows "User was
                // created.", false shows "User was NOT  created.".
                return AvrilRESTHelper.createUser(auth, u);

            } catch (Exception e) {
                mException = e;
            }

            // Reached only after an exception; this false is never shown because onPostExecute
            // checks mException first.
            return false;
        }

        protected void onProgressUpdate(Void... values) {
        }

        protected void onPostExecute(Boolean result) {
            // An exception takes priority over the result, so the toast shows the exception text
            // rather than the NOT message.
            if (mException != null) {
                Toast.makeText(CreateUserActivity.this, "Can't create user:"+mException, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(CreateUserActivity.this, "User was "+(result? "" :"NOT ")+" created.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
