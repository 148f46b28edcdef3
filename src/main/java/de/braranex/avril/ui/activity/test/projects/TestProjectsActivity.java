package de.braranex.avril.ui.activity.test.projects;

import de.braranex.avril.ui.activity.test.TestFormsActivity;

/**
 * Menu screen for the project test forms.
 */
public class TestProjectsActivity extends TestFormsActivity {
    public TestProjectsActivity() {
        super(CreateProjectActivity.class, UpdateProjectActivity.class, DeleteProjectActivity.class);
    }
}
