package de.braranex.avril.ui.activity.test.urgencies;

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
 * Test screen that lists the urgencies of the organization whose id is typed into one field, one JSON
 * line per item.
 */
public class TestUrgenciesActivity extends Activity {

    EditText mOrgId;
    TextView mResult;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_urgencies_activity);

        findViewById(R.id.list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                new ListUrgenciesTask().execute();
            }
        });
    }

    @Override
    protected void onResume () {
        super.onResume();
        mOrgId = (EditText) findViewById(R.id.orgid);
        mResult = (TextView) findViewById(R.id.result);
    }

    private class ListUrgenciesTask extends AsyncTask<String, Void, String> {
        Exception mException;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... params)
        {
            mException = null;
            try {
                String token = AvrilRESTHelper.fetchAuthToken("superadministrator", "PASSWORD_PLACEHOLDER");

                // The org id is sent as typed; 0 asks for all urgencies, not only the changed ones.
                List<?> urgencies = AvrilRESTHelper.listUrgencies(token, mOrgId.getText().toString(), 0);

                // listUrgencies returns null when the request failed with an IOException.
                if (urgencies == null) {
                    return null;
                }
                Gson gson = new Gson();
                StringBuilder text = new StringBuilder();
                for (Object item : urgencies) {
                    text.append(gson.toJson(item)).append('\n');
                }
                return text.toString();
            } catch (Exception e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate (Void... values)
        {
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (mException != null) {
                Toast.makeText(TestUrgenciesActivity.this, "Can't list urgencies:"+mException, Toast.LENGTH_LONG).show();
            } else if (result == null) {
                Toast.makeText(TestUrgenciesActivity.this, "Urgencies were NOT fetched.", Toast.LENGTH_LONG).show();
            } else {
                mResult.setText(result);
            }
        }
    }
}
