package de.braranex.avril.ui.activity.test.users;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.braranex.avril.R;

/**
 * Menu screen for the user test forms: one button each for create, update and delete.
 */
public class TestUsersActivity extends Activity {

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_users_activity);

        ButtonOnClickListener listener = new ButtonOnClickListener();
        findViewById(R.id.create).setOnClickListener(listener);
        findViewById(R.id.update).setOnClickListener(listener);
        findViewById(R.id.delete).setOnClickListener(listener);
    }

    class ButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick (View v)
        {
            Class activityClass;
            switch (v.getId()) {
            case R.id.update:
                activityClass = UpdateUserActivity.class;
                break;
            case R.id.delete:
                activityClass = DeleteUserActivity.class;
                break;
            default:
                activityClass = CreateUserActivity.class;
                break;
            }
            startActivity(new Intent(TestUsersActivity.this, activityClass));
        }
    }
}
