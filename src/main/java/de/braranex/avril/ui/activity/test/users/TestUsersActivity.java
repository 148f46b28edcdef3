package de.braranex.avril.ui.activity.test.users;

import de.braranex.avril.ui.activity.test.TestFormsActivity;

/**
 * Menu screen for the user test forms.
 */
public class TestUsersActivity extends TestFormsActivity {
    public TestUsersActivity() {
        super(CreateUserActivity.class, UpdateUserActivity.class, DeleteUserActivity.class);
    }
}
