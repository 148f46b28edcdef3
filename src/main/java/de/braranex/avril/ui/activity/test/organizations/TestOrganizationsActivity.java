/*
 * Passes the create, update and delete organization form classes, in that order, to
 * TestFormsActivity's constructor.
 */
package de.braranex.avril.ui.activity.test.organizations;

import de.braranex.avril.ui.activity.test.TestFormsActivity;

/**
 * Menu screen for the organization test forms.
 */
public class TestOrganizationsActivity extends TestFormsActivity {
    public TestOrganizationsActivity() {
        super(CreateOrganizationActivity.class, UpdateOrganizationActivity.class, DeleteOrganizationActivity.class);
    }
}
