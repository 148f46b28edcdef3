package de.braranex.avril.resttools;

import static de.braranex.avril.testing.AppScreens.idle;
import static de.braranex.avril.testing.StandIn.rest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.braranex.avril.R;
import de.braranex.avril.testing.AppStatics;
import de.braranex.avril.testing.BackgroundTasks;
import de.braranex.avril.testing.StandIn;
import de.braranex.avril.ui.activity.test.TestRESTActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The REST test tools, each job from TestRESTActivity's buttons through the form down to the
 * stand-in's store (its sample data), which the test reads back as the seeded user alice.
 */
@RunWith(RobolectricTestRunner.class)
public class RestToolsTest {
    @Rule
    public AppStatics appStatics = new AppStatics();
    @Rule
    public StandIn server = new StandIn(StandIn.SAMPLE_DATA);

    /**
     * submit depends on this, since it runs each form's task with BackgroundTasks.runAll after the
     * click.
     */
    @Before
    public void queueBackgroundTasks() {
        BackgroundTasks.queue();
    }

    @Test
    public void organizationIsCreatedUpdatedAndDeletedAndTheRefusalIsShown() throws Exception {
        // Creates 77 with six fields, then updates and deletes sample organization 42, so the
        // refusals concern 42 while 77 stays stored.
        createUpdateAndDelete(R.id.organizations, "Organization", "/organizationservice/", "organization",
                "77", new Object[] {R.id.id, "id", "77", R.id.name, "name", "Beta Works",
                        R.id.streetStreetNo, "streetStreetNo", "Dock 2", R.id.city, "city", "Hamburg",
                        R.id.zip, "zip", "20457", R.id.country, "country", "DE"},
                "42", new Object[] {R.id.id, "id", "42", R.id.name, "name", "Acme North", R.id.city, "city", "Kiel"});
    }

    @Test
    public void projectIsCreatedUpdatedAndDeletedAndTheRefusalIsShown() throws Exception {
        // Project 5 is created under organization 42; the update renames sample project 3, which
        // is then deleted.
        createUpdateAndDelete(R.id.projects, "Project", "/projectservice/", "project",
                "5", new Object[] {R.id.id, "id", "5", R.id.orgid, "orgId", "42", R.id.name, "name", "Valves",
                        R.id.description, "description", "Valve checks"},
                "3", new Object[] {R.id.id, "id", "3", R.id.orgid, "orgId", "42", R.id.name, "name", "Pumps and valves",
                        R.id.description, "description", "All of them"});
    }

    @Test
    public void jobIsCreatedUpdatedAndDeletedAndTheRefusalIsShown() throws Exception {
        // The created job gets the stand-in's next free id after the sample's jobs 7, 8 and 9.
        createUpdateAndDelete(R.id.jobs, "Job", "/jobservice/", "job",
                "10", new Object[] {R.id.userid, "userId", "u1", R.id.projectid, "projectId", "3",
                        R.id.urgencyid, "urgencyId", "2", R.id.statusid, "statusId", "1", R.id.title, "title", "Replace filter",
                        R.id.description, "description", "Filter F-2 is clogged", R.id.customfield1, "customField1", "Filter F-2"},
                "7", new Object[] {R.id.id, "id", "7", R.id.userid, "userId", "u2", R.id.projectid, "projectId", "3",
                        R.id.urgencyid, "urgencyId", "3", R.id.statusid, "statusId", "2", R.id.title, "title", "Fix pump today",
                        R.id.description, "description", "It floods the cellar", R.id.customfield1, "customField1", "Pump P-100"},
                () -> {
                    // Reassigned from alice (u1) to bob (u2): on bob's job list only.
                    assertTrue(jobIdsOf("bob").contains("7"));
                    // Runs through the afterUpdate hook, between update and delete, while job 7 is
                    // still stored.
                    assertFalse(jobIdsOf("alice").contains("7"));
                });
    }

    @Test
    public void formsOfDifferentGroupsWorkOneAfterAnotherAgainstOneServer() throws Exception {
        // Each group's forms sign in as superadministrator with its own placeholder password.
        create(R.id.organizations, "Organization", "/organizationservice/", "organization",
                "77", new Object[] {R.id.id, "id", "77", R.id.name, "name", "Beta Works"});
        create(R.id.jobs, "Job", "/jobservice/", "job",
                "10", new Object[] {R.id.userid, "userId", "u2", R.id.projectid, "projectId", "3",
                        R.id.urgencyid, "urgencyId", "2", R.id.statusid, "statusId", "1", R.id.title, "title", "Replace filter"});
        create(R.id.users, "User", "/userservice/", "user", "u9", new Object[] {R.id.id, "id", "u9", R.id.orgid, "orgId", "42"});
    }

    @Test
    public void userIsCreatedUpdatedAndDeletedAndTheRefusalIsShown() throws Exception {
        // The update moves sample user u2 from its organization to 43 before the delete removes
        // it.
        createUpdateAndDelete(R.id.users, "User", "/userservice/", "user",
                "u9", new Object[] {R.id.id, "id", "u9", R.id.orgid, "orgId", "42"},
                "u2", new Object[] {R.id.id, "id", "u2", R.id.orgid, "orgId", "43"});
    }

    @Test
    public void createUpdateAndDeleteFormsSayNotWhenTheServerIsUnreachable() throws Exception {
        server.stop();

        // The success toasts read the same without NOT, two spaces included, e.g. "User was
        // created.".
        assertEquals("Project was NOT  created.", submit(fill(open(R.id.projects, R.id.create),
                new Object[] {R.id.id, "id", "5", R.id.orgid, "orgId", "42"}), R.id.create));
        assertEquals("User was NOT  created.", submit(fill(open(R.id.users, R.id.create),
                new Object[] {R.id.id, "id", "u9", R.id.orgid, "orgId", "42"}), R.id.create));
        assertEquals("User was NOT  updated.", submit(fill(open(R.id.users, R.id.update),
                new Object[] {R.id.id, "id", "u2", R.id.orgid, "orgId", "42"}), R.id.update));
        assertEquals("Organization was NOT  deleted.", submit(fill(open(R.id.organizations, R.id.delete),
                new Object[] {R.id.id, "id", "42"}), R.id.delete));
    }

    @Test
    public void statusesAndUrgenciesOfTheTypedOrganizationAreListed() throws Exception {
        // Entries of organization 43 that must not appear among organization 42's lines below.
        rest("alice", "POST", "/stateservice", "{\"orgId\":43,\"name\":\"elsewhere\"}");
        rest("alice", "POST", "/urgencyservice", "{\"orgId\":43,\"name\":\"elsewhere\"}");

        // One Gson line per item, each ending in a newline: two statuses and three urgencies for
        // organization 42.
        assertEquals("{\"id\":1,\"name\":\"open\"}\n{\"id\":2,\"name\":\"resolved\"}\n", listOfOrganization42(R.id.statuses));
        assertEquals("{\"id\":1,\"name\":\"high\"}\n{\"id\":2,\"name\":\"normal\"}\n{\"id\":3,\"name\":\"low\"}\n",
                listOfOrganization42(R.id.urgencies));
    }

    /**
     * The toast submit returns is dropped, because a successful list writes into the result view
     * instead of showing a toast.
     */
    private String listOfOrganization42(int button) throws Exception {
        Activity screen = open(button);
        submit(fill(screen, new Object[] {R.id.orgid, "orgId", "42"}), R.id.list);
        return ((TextView) screen.findViewById(R.id.result)).getText().toString();
    }

    /** From TestRESTActivity, taps each button in turn and opens the screen it starts. */
    private static Activity open(int... buttons) throws ClassNotFoundException {
        Activity screen = Robolectric.buildActivity(TestRESTActivity.class).setup().get();
        for (int button : buttons) {
            assertTrue(screen.findViewById(button).performClick());
            // The tap only records the intent, and the next screen is built from its component;
            // e.g. open(R.id.projects, R.id.create) yields the project menu, then the create form.
            Intent intent = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        }
        return screen;
    }

    /**
     * Creates, updates and deletes through the resource's three forms, each checked in the stand-in's
     * store; then the update and the delete of the deleted id are refused. Fields: view id, stored name, text...
     */
    private static void createUpdateAndDelete(int resource, String kind, String path, String envelope,
            String createdId, Object[] created, String updatedId, Object[] updated) throws Exception {
        createUpdateAndDelete(resource, kind, path, envelope, createdId, created, updatedId, updated, () -> { });
    }

    private static void createUpdateAndDelete(int resource, String kind, String path, String envelope,
            String createdId, Object[] created, String updatedId, Object[] updated, Check afterUpdate)
            throws Exception {
        create(resource, kind, path, envelope, createdId, created);

        Activity update = open(resource, R.id.update);
        assertEquals(kind + " was  updated.", submit(fill(update, updated), R.id.update));
        // updatedId differs from createdId in every caller, so an existing sample record is
        // updated and deleted, not the created one.
        assertHolds(stored(path + updatedId, envelope), updated);
        afterUpdate.run();

        Activity delete = open(resource, R.id.delete);
        assertEquals(kind + " was  deleted.", submit(fill(delete, new Object[] {R.id.id, "id", updatedId}), R.id.delete));
        assertNull(stored(path + updatedId, envelope));
        // Clicking the same two forms again sends the deleted id, so both toasts must carry the
        // not_found error.
        assertRefused(submit(update, R.id.update));
        assertRefused(submit(delete, R.id.delete));
    }

    /**
     * Unlike Runnable, run may throw, so a hook can call rest through jobIdsOf.
     */
    private interface Check {
        void run() throws Exception;
    }

    /** Creates through the resource's create form and finds the fields in the stand-in's store. */
    private static void create(int resource, String kind, String path, String envelope, String createdId,
            Object[] created) throws Exception {
        Activity create = open(resource, R.id.create);
        assertEquals(kind + " was  created.", submit(fill(create, created), R.id.create));
        assertHolds(stored(path + createdId, envelope), created);
    }

    private static Activity fill(Activity form, Object[] fields) {
        // fields holds triples of view id, stored name and text; fill uses only the first and the
        // third, e.g. {R.id.name, "name", "Valves"}.
        for (int i = 0; i < fields.length; i += 3) {
            ((EditText) form.findViewById((Integer) fields[i])).setText((String) fields[i + 2]);
        }
        return form;
    }

    private static void assertHolds(JsonObject stored, Object[] fields) {
        assertNotNull(stored);
        for (int i = 0; i < fields.length; i += 3) {
            // Compared through getAsString; a member missing from the stored object makes get
            // return null and this line throw.
            assertEquals(fields[i + 2], stored.get((String) fields[i + 1]).getAsString());
        }
    }

    /** Clicks the form's button, lets its task run to the end and returns the latest toast. */
    private static String submit(Activity form, int button) {
        assertTrue(form.findViewById(button).performClick());
        // idle first lets the main thread handle what the click posted; only then does the queued
        // task run to its end.
        idle();
        BackgroundTasks.runAll();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The form says NOT, with the stand-in's error for an id it doesn't hold. */
    private static void assertRefused(String toast) {
        assertTrue(toast, toast.startsWith("Can't ") && toast.contains("[not_found] - "));
    }

    /** The ids on the user's job list. */
    private static List<String> jobIdsOf(String user) throws Exception {
        List<String> ids = new ArrayList<>();
        rest(user, "GET", "/jobservice", null).getAsJsonArray("jobs")
                .forEach(job -> ids.add(job.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    /** The object the stand-in holds at the REST path (the envelope's member), or null for 404. */
    private static JsonObject stored(String path, String member) throws Exception {
        // Always asked as alice; e.g. stored("/projectservice/5", "project") gives that project's
        // members.
        JsonObject answer = rest("alice", "GET", path, null);
        return answer == null ? null : answer.getAsJsonObject(member);
    }
}
