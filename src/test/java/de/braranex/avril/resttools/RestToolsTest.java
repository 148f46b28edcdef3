package de.braranex.avril.resttools;

import static de.braranex.avril.testing.AppScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.BuildConfig;
import de.braranex.avril.R;
import de.braranex.avril.rest.AvrilRESTHelper;
import de.braranex.avril.stub.StandInServer;
import de.braranex.avril.testing.AppStatics;
import de.braranex.avril.ui.activity.test.TestRESTActivity;
import de.braranex.avril.ui.activity.test.jobs.CreateJobActivity;
import de.braranex.avril.ui.activity.test.jobs.DeleteJobActivity;
import de.braranex.avril.ui.activity.test.jobs.TestJobsActivity;
import de.braranex.avril.ui.activity.test.jobs.UpdateJobActivity;
import de.braranex.avril.ui.activity.test.organizations.CreateOrganizationActivity;
import de.braranex.avril.ui.activity.test.organizations.DeleteOrganizationActivity;
import de.braranex.avril.ui.activity.test.organizations.TestOrganizationsActivity;
import de.braranex.avril.ui.activity.test.organizations.UpdateOrganizationActivity;
import de.braranex.avril.ui.activity.test.projects.CreateProjectActivity;
import de.braranex.avril.ui.activity.test.projects.DeleteProjectActivity;
import de.braranex.avril.ui.activity.test.projects.TestProjectsActivity;
import de.braranex.avril.ui.activity.test.projects.UpdateProjectActivity;
import de.braranex.avril.ui.activity.test.statuses.TestStatusesActivity;
import de.braranex.avril.ui.activity.test.urgencies.TestUrgenciesActivity;
import de.braranex.avril.ui.activity.test.users.CreateUserActivity;
import de.braranex.avril.ui.activity.test.users.DeleteUserActivity;
import de.braranex.avril.ui.activity.test.users.TestUsersActivity;
import de.braranex.avril.ui.activity.test.users.UpdateUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The REST test tools, each job from TestRESTActivity's button through the menu and the form down to the
 * stand-in's store, which the test reads back over HTTP as a seeded user.
 */
@RunWith(RobolectricTestRunner.class)
public class RestToolsTest {
    private static final String DATA = "{"
            + "\"users\": [{\"id\": \"r1\", \"userName\": \"reader\", \"password\": \"pw\", \"orgId\": \"42\"},"
            + " {\"id\": \"u5\", \"userName\": \"carol\", \"password\": \"pw\", \"orgId\": \"42\"}],"
            + "\"organizations\": [{\"id\": \"42\", \"name\": \"Acme Service\", \"city\": \"Berlin\"}],"
            + "\"projects\": [{\"id\": 3, \"orgId\": 42, \"name\": \"Pumps\", \"description\": \"Pump maintenance\"}],"
            + "\"jobs\": [{\"id\": 7, \"userId\": \"r1\", \"projectId\": 3, \"urgencyId\": 1, \"statusId\": 1,"
            + " \"title\": \"Fix pump\", \"createdAt\": 1700000000000, \"attachmentList\": []}],"
            + "\"states\": [{\"id\": 1, \"orgId\": 42, \"name\": \"open\"}, {\"id\": 2, \"orgId\": 42, \"name\": \"resolved\"},"
            + " {\"id\": 3, \"orgId\": 43, \"name\": \"elsewhere\"}],"
            + "\"urgencies\": [{\"id\": 1, \"orgId\": 42, \"name\": \"high\"}, {\"id\": 2, \"orgId\": 43, \"name\": \"other\"},"
            + " {\"id\": 3, \"orgId\": 42, \"name\": \"low\"}]}";

    @Rule
    public AppStatics appStatics = new AppStatics();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PausedExecutorService background = new PausedExecutorService();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        Path data = folder.newFile("data.json").toPath();
        Files.write(data, DATA.getBytes(StandardCharsets.UTF_8));
        server = new StandInServer(BuildConfig.ServerPort, data);
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        server.stop();
        background.shutdown();
    }

    // ---- organizations ----

    @Test
    public void createOrganization() throws Exception {
        Activity form = form(R.id.organizations, TestOrganizationsActivity.class, R.id.create, CreateOrganizationActivity.class);
        fill(form, R.id.id, "77", R.id.name, "Beta Works", R.id.streetStreetNo, "Dock 2", R.id.city, "Hamburg",
                R.id.zip, "20457", R.id.country, "DE");
        assertEquals("Organization was  created.", submit(form, R.id.create));
        assertHolds(stored("organizationservice/77", "organization"),
                "name", "Beta Works", "streetStreetNo", "Dock 2", "city", "Hamburg", "zip", "20457", "country", "DE");
    }

    @Test
    public void updateOrganization() throws Exception {
        Activity form = form(R.id.organizations, TestOrganizationsActivity.class, R.id.update, UpdateOrganizationActivity.class);
        fill(form, R.id.id, "42", R.id.name, "Acme North", R.id.streetStreetNo, "Quay 5", R.id.city, "Kiel",
                R.id.zip, "24103", R.id.country, "DE");
        assertEquals("Organization was  updated.", submit(form, R.id.update));
        assertHolds(stored("organizationservice/42", "organization"), "name", "Acme North", "city", "Kiel");
    }

    @Test
    public void deleteOrganization() throws Exception {
        Activity form = form(R.id.organizations, TestOrganizationsActivity.class, R.id.delete, DeleteOrganizationActivity.class);
        fill(form, R.id.id, "42");
        assertEquals("Organization was  deleted.", submit(form, R.id.delete));
        assertNull(stored("organizationservice/42", "organization"));
    }

    @Test
    public void organizationFormsShowTheServersErrorForAnUnknownId() throws Exception {
        Activity update = form(R.id.organizations, TestOrganizationsActivity.class, R.id.update, UpdateOrganizationActivity.class);
        fill(update, R.id.id, "99", R.id.name, "Nobody", R.id.streetStreetNo, "", R.id.city, "", R.id.zip, "", R.id.country, "");
        assertRefused(submit(update, R.id.update), "[not_found] - organization \"99\" not found");
        assertNull(stored("organizationservice/99", "organization"));

        Activity delete = form(R.id.organizations, TestOrganizationsActivity.class, R.id.delete, DeleteOrganizationActivity.class);
        fill(delete, R.id.id, "99");
        assertRefused(submit(delete, R.id.delete), "[not_found] - organization 99 not found");
    }

    // ---- projects ----

    @Test
    public void createProject() throws Exception {
        Activity form = form(R.id.projects, TestProjectsActivity.class, R.id.create, CreateProjectActivity.class);
        fill(form, R.id.id, "0", R.id.orgid, "42", R.id.name, "Valves", R.id.description, "Valve checks");
        assertEquals("Project was  created.", submit(form, R.id.create));
        assertHolds(find(stored("projectservice?orgId=42", "projects"), "name", "Valves"), "orgId", "42", "description", "Valve checks");
    }

    @Test
    public void updateProject() throws Exception {
        Activity form = form(R.id.projects, TestProjectsActivity.class, R.id.update, UpdateProjectActivity.class);
        fill(form, R.id.id, "3", R.id.orgid, "42", R.id.name, "Pumps and valves", R.id.description, "All of them");
        assertEquals("Project was  updated.", submit(form, R.id.update));
        assertHolds(stored("projectservice/3", "project"), "name", "Pumps and valves", "description", "All of them");
    }

    @Test
    public void deleteProject() throws Exception {
        Activity form = form(R.id.projects, TestProjectsActivity.class, R.id.delete, DeleteProjectActivity.class);
        fill(form, R.id.id, "3");
        assertEquals("Project was  deleted.", submit(form, R.id.delete));
        assertNull(stored("projectservice/3", "project"));
    }

    @Test
    public void projectFormsShowTheServersErrorForAnUnknownId() throws Exception {
        Activity update = form(R.id.projects, TestProjectsActivity.class, R.id.update, UpdateProjectActivity.class);
        fill(update, R.id.id, "99", R.id.orgid, "42", R.id.name, "Nothing", R.id.description, "");
        assertRefused(submit(update, R.id.update), "[not_found] - project 99 not found");
        assertNull(stored("projectservice/99", "project"));

        Activity delete = form(R.id.projects, TestProjectsActivity.class, R.id.delete, DeleteProjectActivity.class);
        fill(delete, R.id.id, "99");
        assertRefused(submit(delete, R.id.delete), "[not_found] - project 99 not found");
    }

    // ---- jobs ----

    @Test
    public void createJob() throws Exception {
        Activity form = form(R.id.jobs, TestJobsActivity.class, R.id.create, CreateJobActivity.class);
        fillJob(form, "r1", "3", "2", "1", "Replace filter", "Filter F-2 is clogged", "Filter F-2");
        assertEquals("Job was  created.", submit(form, R.id.create));
        assertHolds(find(stored("jobservice", "jobs"), "title", "Replace filter"), "userId", "r1", "projectId", "3", "urgencyId", "2", "statusId", "1",
                "description", "Filter F-2 is clogged", "customField1", "Filter F-2");
    }

    @Test
    public void updateJob() throws Exception {
        Activity form = form(R.id.jobs, TestJobsActivity.class, R.id.update, UpdateJobActivity.class);
        fill(form, R.id.id, "7");
        fillJob(form, "r1", "3", "3", "2", "Fix pump today", "It floods the cellar", "Pump P-100");
        assertEquals("Job was  updated.", submit(form, R.id.update));
        assertHolds(stored("jobservice/7", "job"), "title", "Fix pump today", "urgencyId", "3", "statusId", "2",
                "description", "It floods the cellar", "customField1", "Pump P-100", "userId", "r1");
    }

    @Test
    public void deleteJob() throws Exception {
        Activity form = form(R.id.jobs, TestJobsActivity.class, R.id.delete, DeleteJobActivity.class);
        fill(form, R.id.id, "7");
        assertEquals("Job was  deleted.", submit(form, R.id.delete));
        assertNull(stored("jobservice/7", "job"));
    }

    @Test
    public void jobFormsShowTheServersErrorForAnUnknownId() throws Exception {
        Activity update = form(R.id.jobs, TestJobsActivity.class, R.id.update, UpdateJobActivity.class);
        fill(update, R.id.id, "99");
        fillJob(update, "r1", "3", "1", "1", "Nothing", "", "");
        assertRefused(submit(update, R.id.update), "Status=404.[not_found] - job 99 not found");
        assertNull(stored("jobservice/99", "job"));

        Activity delete = form(R.id.jobs, TestJobsActivity.class, R.id.delete, DeleteJobActivity.class);
        fill(delete, R.id.id, "99");
        assertRefused(submit(delete, R.id.delete), "[not_found] - job 99 not found");
    }

    // ---- users ----

    @Test
    public void createUser() throws Exception {
        Activity form = form(R.id.users, TestUsersActivity.class, R.id.create, CreateUserActivity.class);
        fill(form, R.id.id, "u9", R.id.orgid, "42");
        assertEquals("User was  created.", submit(form, R.id.create));
        assertHolds(stored("userservice/u9", "user"), "orgId", "42");
    }

    @Test
    public void updateUser() throws Exception {
        Activity form = form(R.id.users, TestUsersActivity.class, R.id.update, UpdateUserActivity.class);
        fill(form, R.id.id, "u5", R.id.orgid, "43");
        assertEquals("User was  updated.", submit(form, R.id.update));
        assertHolds(stored("userservice/u5", "user"), "orgId", "43", "userName", "carol");
    }

    @Test
    public void deleteUser() throws Exception {
        Activity form = form(R.id.users, TestUsersActivity.class, R.id.delete, DeleteUserActivity.class);
        fill(form, R.id.id, "u5");
        assertEquals("User was  deleted.", submit(form, R.id.delete));
        assertNull(stored("userservice/u5", "user"));
    }

    @Test
    public void userFormsShowTheServersErrorForAnUnknownId() throws Exception {
        Activity update = form(R.id.users, TestUsersActivity.class, R.id.update, UpdateUserActivity.class);
        fill(update, R.id.id, "u99", R.id.orgid, "42");
        assertRefused(submit(update, R.id.update), "[not_found] - user \"u99\" not found");
        assertNull(stored("userservice/u99", "user"));

        Activity delete = form(R.id.users, TestUsersActivity.class, R.id.delete, DeleteUserActivity.class);
        fill(delete, R.id.id, "u99");
        assertRefused(submit(delete, R.id.delete), "[not_found] - user u99 not found");
    }

    // ---- lists ----

    @Test
    public void listStatusesOfAnOrganization() throws Exception {
        Activity screen = follow(start(), R.id.statuses, TestStatusesActivity.class);
        fill(screen, R.id.orgid, "42");
        submit(screen, R.id.list);
        assertEquals("{\"id\":1,\"name\":\"open\"}\n{\"id\":2,\"name\":\"resolved\"}\n",
                ((TextView) screen.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void listUrgenciesOfAnOrganization() throws Exception {
        Activity screen = follow(start(), R.id.urgencies, TestUrgenciesActivity.class);
        fill(screen, R.id.orgid, "42");
        submit(screen, R.id.list);
        assertEquals("{\"id\":1,\"name\":\"high\"}\n{\"id\":3,\"name\":\"low\"}\n",
                ((TextView) screen.findViewById(R.id.result)).getText().toString());
    }

    // ---- helpers ----

    private static Activity start() {
        return Robolectric.buildActivity(TestRESTActivity.class).setup().get();
    }

    /** Clicks the button and opens the activity it started, which must be the expected one. */
    private static Activity follow(Activity from, int button, Class<? extends Activity> expected) {
        assertTrue(from.findViewById(button).performClick());
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static Activity form(int resource, Class<? extends Activity> menu, int action, Class<? extends Activity> form) {
        return follow(follow(start(), resource, menu), action, form);
    }

    /** Types the texts into the fields: view id, text, view id, text... */
    private static void fill(Activity form, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) form.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static void fillJob(Activity form, String userId, String projectId, String urgencyId, String statusId,
                                String title, String description, String customField1) {
        fill(form, R.id.userid, userId, R.id.projectid, projectId, R.id.urgencyid, urgencyId, R.id.statusid, statusId,
                R.id.title, title, R.id.description, description, R.id.customfield1, customField1,
                R.id.customfield2, "", R.id.customfield3, "", R.id.customfield4, "", R.id.customfield5, "");
    }

    /** Clicks the form's button, lets its task run to the end and returns the latest toast. */
    private String submit(Activity form, int button) {
        assertTrue(form.findViewById(button).performClick());
        idle();
        background.runAll();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void assertRefused(String toast, String serverError) {
        assertTrue(toast, toast.startsWith("Can't ") && toast.endsWith(serverError));
    }

    private static void assertHolds(JsonObject stored, String... namesAndValues) {
        assertNotNull(stored);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            assertEquals(namesAndValues[i], namesAndValues[i + 1], stored.get(namesAndValues[i]).getAsString());
        }
    }

    private static JsonObject find(JsonArray list, String field, String value) {
        for (JsonElement e : list) {
            if (value.equals(e.getAsJsonObject().get(field).getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** GETs the REST path as the seeded user "reader" and returns the envelope's member, or null on 404. */
    @SuppressWarnings("unchecked")
    private static <T extends JsonElement> T stored(String path, String member) throws Exception {
        String token = AvrilRESTHelper.fetchAuthToken("reader", "pw");
        HttpURLConnection get = (HttpURLConnection) new URL(AvrilApplication.getAvrilServerPrefix()
                + "/AvrilDock/rest/" + path + (path.contains("?") ? "" : "?")).openConnection();
        get.setRequestProperty("Authorization", "Bearer " + token);
        if (get.getResponseCode() == 404) {
            return null;
        }
        assertEquals(200, get.getResponseCode());
        try (InputStream in = get.getInputStream()) {
            return (T) JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().get(member);
        }
    }
}
