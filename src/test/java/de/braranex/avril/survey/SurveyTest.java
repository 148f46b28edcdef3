/*
 * Robolectric tests that drive the work-order app's questionnaire flow end to end. A questionnaire
 * row and an order pointing at it are inserted through the content resolver. The order is tapped
 * in the main list, and its next-status button starts the questionnaire screen for a result. The
 * helpers share state in the launcher, the pending request and the screen's controller, so
 * openSurvey must run before returnResult or sign in each test. Tests reach each question's view
 * by its key, answer it, and check what the screen sends back, stores on the order, saves as photo
 * or signature files, or posts for the preview. Queued background work is flushed with runAll
 * after every step that may start some.
 */
package de.braranex.avril.survey;

import static de.braranex.avril.testing.AppScreens.insertWorkOrder;
import static de.braranex.avril.testing.AppScreens.startMainScreen;
import static de.braranex.avril.testing.AppScreens.tap;
import static de.braranex.avril.testing.AppScreens.updateWorkOrder;
import static de.braranex.avril.testing.AppScreens.workOrder;
import static de.braranex.avril.testing.BackgroundTasks.runAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Component;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.braranex.androidsurvey.Util;
import de.braranex.androidsurvey.activity.SignatureActivity;
import de.braranex.androidsurvey.questionview.AutoCompleteTextQuestionView;
import de.braranex.androidsurvey.questionview.CheckboxQuestionView;
import de.braranex.androidsurvey.questionview.CheckboxesQuestionView;
import de.braranex.androidsurvey.questionview.DateTimeLegacyQuestionView;
import de.braranex.androidsurvey.questionview.EditGridQuestionView;
import de.braranex.androidsurvey.questionview.PhotoQuestionView;
import de.braranex.androidsurvey.questionview.QuestionView;
import de.braranex.androidsurvey.questionview.TextQuestionView;
import de.braranex.androidsurvey.util.JsonUtil;
import de.braranex.avril.BuildConfig;
import de.braranex.avril.R;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.testing.AppStatics;
import de.braranex.avril.testing.BackgroundTasks;
import de.braranex.avril.testing.StandIn;
import de.braranex.avril.testing.SyncStatusShadow;
import de.braranex.avril.ui.activity.SurveyActivity;
import de.braranex.avril.ui.activity.WebViewActivity;
import de.braranex.avril.ui.activity.WorkOrderListActivity;
import de.braranex.avril.ui.fragment.WorkOrderListFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** Questionnaires of work orders: opened from the order's next-status button, rendered, answered and sent back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SyncStatusShadow.class, SurveyTest.PostRecordingWebView.class})
public class SurveyTest {
    @Rule
    public AppStatics appStatics = new AppStatics();
    @Rule
    public StandIn server = new StandIn(null);

    static final String TEMPLATE = "http://localhost:" + BuildConfig.ServerPort + "/reports/inspection";

    // Created by the first openSurvey of a test and reused by later calls, so pending results, the
    // back stack and the list all stay on one activity.
    private WorkOrderListActivity launcher;
    // The launcher's last start-for-result, replayed by returnResult so the launcher can match the
    // result to its request.
    private IntentForResult surveyRequest;
    // Kept so that sign can pause, stop and restart the questionnaire around the signature pad.
    private ActivityController<SurveyActivity> surveyController;

    @Before
    public void queueBackgroundTasks() {
        // The photo and signature previews load in AsyncTasks; runAll() runs them and their onPostExecute.
        BackgroundTasks.queue();
    }

    // Builds one form component by string concatenation with nothing escaped, so no argument may
    // contain a double quote. A non-empty `more` must start with a comma because it is pasted
    // after the validate object. Example: ("number","count","Count","How many",false,"") gives
    // {"type":"number","key":"count","label":"Count","description":"How
    // many","input":true,"validate":{"required":false}}.
    static String component(String type, String key, String label, String description, boolean required, String more) {
        return "{\"type\":\"" + type + "\",\"key\":\"" + key + "\",\"label\":\"" + label + "\",\"description\":\""
                + description + "\",\"input\":true,\"validate\":{\"required\":" + required + "}" + more + "}";
    }

    static String form(String... components) {
        // The components keep the order they are passed in, and the first test checks that the
        // question views appear on screen in that same order.
        return "{\"display\":\"form\",\"components\":[" + String.join(",", components) + "]}";
    }

    // Writes the questionnaire row that an order's survey_id names; the id is both the row key and
    // the number in the title, e.g. 4 gives "Questionnaire 4".
    static void insertQuestionnaire(long id, String json) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", "Questionnaire " + id);
        values.put("json", json);
        values.put("template", TEMPLATE);
        values.put("updated_at", 1L);
        values.put("deleted_at", 0L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(AvrilContract.Questionnaire.CONTENT_URI, values);
    }

    /** An open order whose survey_id names the questionnaire; returns its local _id. */
    static long insertOrder(long remoteId, String title, long surveyId) {
        // The fourth argument is derived from the remote id, e.g. 31 gives 31000. Later tests
        // build file paths and intent extras from the remote id (31, 41, 61), not from the local
        // row id returned here.
        long rowId = insertWorkOrder(remoteId, title, false, remoteId * 1000);
        // The link to the questionnaire is set by a separate update after insertion; surveyId must
        // match an id given to insertQuestionnaire.
        updateWorkOrder(rowId, "survey_id", surveyId);
        return rowId;
    }

    /** Taps the inbox order titled so and its next-status button; returns the questionnaire screen it starts. */
    SurveyActivity openSurvey(String title) throws Exception {
        if (launcher == null) {
            launcher = startMainScreen().get();
        }
        FragmentManager fm = launcher.getSupportFragmentManager();
        // If the container holds anything but the list fragment, as after an earlier call opened
        // an order, one back-stack entry is popped so that tap can find the next title in the
        // list.
        if (!(fm.findFragmentById(R.id.fragment_container) instanceof WorkOrderListFragment)) {
            fm.popBackStackImmediate();
        }
        tap(launcher, title);
        // runAll after the tap and again after the click flushes the tasks those steps queue, so
        // the next-status button and the started intent are in place before they are read.
        runAll();
        assertTrue(launcher.findViewById(R.id.button_status_next).performClick());
        runAll();
        // This takes the recorded start off the shadow's queue, so each call sees only the request
        // it made itself.
        surveyRequest = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(SurveyActivity.class.getName(), surveyRequest.intent.getComponent().getClassName());
        // The questionnaire is built from the launcher's own intent and brought to the resumed
        // state by setup(); the controller is kept for sign.
        surveyController = Robolectric.buildActivity(SurveyActivity.class, surveyRequest.intent).setup();
        runAll();
        return surveyController.get();
    }

    /** Hands the questionnaire screen's result back to the launcher, as Android does when it finishes. */
    void returnResult(SurveyActivity survey) {
        // The screen must already have finished through send, the menu or back. Passing
        // surveyRequest.intent lets the shadow find the request code the launcher used. The
        // closing runAll lets the launcher's handling finish before a test reads the order.
        assertTrue(survey.isFinishing());
        shadowOf(launcher).receiveResult(surveyRequest.intent, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        runAll();
    }

    // Child 0 of the container is the task summary, so the loop starts at 1, and every later child
    // must be a QuestionView or the cast throws. LinkedHashMap keeps screen order, and if a key
    // repeated, its first position would be kept but it would map to the later view.
    static Map<String, QuestionView> questionViews(Activity survey) {
        ViewGroup container = survey.findViewById(R.id.container);
        Map<String, QuestionView> views = new LinkedHashMap<>();
        for (int i = 1; i < container.getChildCount(); i++) {
            QuestionView view = (QuestionView) container.getChildAt(i);
            views.put(view.getQuestionKey(), view);
        }
        return views;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The HTML a content or html-element view handed to its web view. */
    static String webPage(View questionView) {
        // Reads the last loadData call on the question's web view; its data is taken as Base64 and
        // decoded to UTF-8 text.
        ShadowWebView.LoadData data = shadowOf((WebView) questionView.findViewById(R.id.webView)).getLastLoadData();
        return new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    // The `more` part for a radio component: each option has a label that is shown and a value
    // that is sent, so picking the second button sends "bad".
    static final String GRADES = ",\"values\":[{\"label\":\"Good\",\"value\":\"good\"},{\"label\":\"Bad\",\"value\":\"bad\"}]";

    // Sets the answer field's text directly, without key events; it works on any question view or
    // grid row that holds R.id.editText_answer.
    static void type(View questionView, String value) {
        ((EditText) questionView.findViewById(R.id.editText_answer)).setText(value);
    }

    @Test
    public void everyShownComponentTypeGetsItsViewUnderTheTaskSummaryAndTheTitle() throws Exception {
        // A single textfield column that each edit-grid row repeats; its label "Part" is the title
        // of every added row.
        String row = "[{\"type\":\"textfield\",\"key\":\"part\",\"label\":\"Part\",\"input\":true}]";
        insertQuestionnaire(1, form(
                component("textfield", "name", "Name", "Your name", true, ""),
                component("textarea", "notes", "Notes", "Anything else", false, ""),
                component("number", "count", "Count", "How many", false, ""),
                component("datetime", "when", "When", "Date and time", false, ""),
                component("day", "day", "Day", "Which day", false, ""),
                component("time", "time", "Time", "Which time", false, ""),
                component("checkbox", "ok", "All OK", "Tick if ok", false, ""),
                component("radio", "grade", "Grade", "Pick one", false, GRADES),
                component("content", "info", "Info", "", false, ",\"html\":\"<p>Read this</p>\""),
                component("htmlelement", "rule", "Rule", "", false, ",\"tag\":\"hr\""),
                component("editgrid", "parts", "Parts", "Parts used", false, ",\"components\":" + row),
                component("photo", "meter", "Meter", "Photo of the meter", false, ""),
                component("signature", "sign", "Signature", "Sign here", false, "")));
        insertOrder(11, "Pump check", 1);

        SurveyActivity survey = openSurvey("Pump check");

        // The action bar title is "Questionnaire for" followed by the order title.
        assertEquals("Questionnaire for Pump check", survey.getSupportActionBar().getTitle().toString());
        ViewGroup container = survey.findViewById(R.id.container);
        // Child 0 sums up the order with a no-break space between each label and its value; trim
        // drops whitespace around the whole text.
        assertEquals("Title:\u00a0Pump check\nDescription:\u00a0Description of Pump check\nAddress:\u00a0Main Street 11",
                text(container.getChildAt(0), R.id.textview_q_title).trim());

        Map<String, QuestionView> views = questionViews(survey);
        assertEquals(Arrays.asList("name", "notes", "count", "when", "day", "time", "ok", "grade", "info", "rule",
                "parts", "meter", "sign"), new ArrayList<>(views.keySet()));
        // Only name is required, so only its title carries the "(*)" prefix. The checkbox is left
        // out because its label sits on the box itself. Content, html element and edit grid have
        // no such title and description and are checked separately.
        String[][] titled = {{"name", "(*) Name", "Your name"}, {"notes", "Notes", "Anything else"},
                {"count", "Count", "How many"}, {"when", "When", "Date and time"}, {"day", "Day", "Which day"},
                {"time", "Time", "Which time"}, {"grade", "Grade", "Pick one"}, {"meter", "Meter", "Photo of the meter"},
                {"sign", "Signature", "Sign here"}};
        for (String[] t : titled) {
            // The key is passed as the message, so a failure names the question.
            assertEquals(t[0], t[1], text(views.get(t[0]), R.id.textview_q_title));
            assertEquals(t[0], t[2], text(views.get(t[0]), R.id.textview_description));
        }
        assertEquals(TextQuestionView.TYPE_MULTILINE, ((TextQuestionView) views.get("notes")).getType());
        // Masking with TYPE_MASK_CLASS keeps flag bits, such as decimal or signed, out of the
        // comparison.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) views.get("count").findViewById(R.id.editText_answer)).getInputType()
                & InputType.TYPE_MASK_CLASS);
        // date and time fields open their pickers
        for (String key : new String[]{"when", "day", "time"}) {
            views.get(key).findViewById(R.id.editText_datetime).performClick();
            // Each click opens a new dialog, so the latest dialog belongs to this field: only
            // "time" gets a time picker, while datetime and day both open a date picker.
            assertEquals(key, key.equals("time") ? TimePickerDialog.class : DatePickerDialog.class, ShadowDialog.getLatestDialog().getClass());
        }
        CheckBox ok = (CheckBox) ((ViewGroup) views.get("ok").findViewById(R.id.linearLayout_checkboxes)).getChildAt(0);
        assertEquals("All OK", ok.getText().toString());
        assertEquals("Tick if ok", text(views.get("ok"), R.id.textview_description));
        RadioGroup grades = views.get("grade").findViewById(R.id.radioGroup);
        assertEquals(2, grades.getChildCount());
        assertEquals("Good", ((RadioButton) grades.getChildAt(0)).getText().toString());
        assertEquals("Bad", ((RadioButton) grades.getChildAt(1)).getText().toString());
        assertEquals("<p>Read this</p>", webPage(views.get("info")));
        // The html element is built from its tag alone, and "hr" comes out self-closed as "<hr
        // />".
        assertEquals("<hr />", webPage(views.get("rule")));

        // edit grid: rows are added, moved, deleted and collapsed
        EditGridQuestionView grid = (EditGridQuestionView) views.get("parts");
        assertEquals("Parts", text(grid, R.id.editgrid_title));
        assertEquals("Parts used", text(grid, R.id.editgrid_description));
        ViewGroup rows = grid.findViewById(R.id.editgrid_container);
        // No rows exist until plus is clicked, because this grid sets no min; the legacy test
        // shows min:1 starting with one row.
        assertEquals(0, rows.getChildCount());
        for (String part : new String[]{"bolt", "nut", "washer"}) {
            grid.findViewById(R.id.buttonPlus).performClick();
            // Plus appends at the end, so the last child is the row just added.
            View added = rows.getChildAt(rows.getChildCount() - 1);
            assertEquals("Part", text(added, R.id.textview_q_title));
            type(added, part);
        }
        // The first row's up button and the last row's down button are INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.buttonUp).getVisibility());
        assertEquals(View.INVISIBLE, rows.getChildAt(2).findViewById(R.id.buttonDown).getVisibility());
        // Trace: bolt, nut, washer; moving row 0 down gives nut, bolt, washer; moving row 2 up
        // gives nut, washer, bolt; deleting row 1 gives nut, bolt.
        rows.getChildAt(0).findViewById(R.id.buttonDown).performClick();
        assertEquals("[{\"part\":\"nut\"},{\"part\":\"bolt\"},{\"part\":\"washer\"}]", grid.getAnswer());
        rows.getChildAt(2).findViewById(R.id.buttonUp).performClick();
        assertEquals("[{\"part\":\"nut\"},{\"part\":\"washer\"},{\"part\":\"bolt\"}]", grid.getAnswer());
        rows.getChildAt(1).findViewById(R.id.buttonMinus).performClick();
        assertEquals("[{\"part\":\"nut\"},{\"part\":\"bolt\"}]", grid.getAnswer());
        // Row titles follow their position after a delete: the row now at index 1 shows " #2",
        // with the leading space.
        assertEquals(" #2", text(rows.getChildAt(1), R.id.editgrid_item_title));
        View fields = rows.getChildAt(0).findViewById(R.id.editgrid_item_container);
        // Tapping the title bar toggles the row's fields between GONE and VISIBLE; the same view
        // reference is checked both times.
        rows.getChildAt(0).findViewById(R.id.titleLayout).performClick();
        assertEquals(View.GONE, fields.getVisibility());
        rows.getChildAt(0).findViewById(R.id.titleLayout).performClick();
        assertEquals(View.VISIBLE, fields.getVisibility());
    }

    @Test
    public void requiredAnswersGateSendingAndTheSentAnswersResolveTheOrder() throws Exception {
        // Here the row's field is required although the grid itself is not, so at least one row
        // must be filled before sending.
        String row = "[{\"type\":\"textfield\",\"key\":\"part\",\"label\":\"Part\",\"validate\":{\"required\":true}}]";
        insertQuestionnaire(2, form(
                component("textfield", "name", "Name", "", true, ""),
                component("number", "count", "Count", "", false, ""),
                component("checkbox", "ok", "All OK", "", true, ""),
                component("radio", "grade", "Grade", "", true, GRADES),
                component("day", "day", "Day", "", true, ""),
                component("editgrid", "parts", "Parts", "", false, ",\"components\":" + row)));
        insertQuestionnaire(3, form(component("textarea", "remark", "Remark", "", false, "")));
        long first = insertOrder(21, "Boiler service", 2);
        long second = insertOrder(22, "Gate repair", 3);

        // leaving without sending keeps the order open
        SurveyActivity survey = openSurvey("Boiler service");
        // Back finishes the screen without answers, so the order stays unresolved.
        survey.onBackPressed();
        returnResult(survey);
        assertEquals(0, (int) workOrder(first).getAsInteger("resolved"));

        survey = openSurvey("Boiler service");
        Map<String, QuestionView> views = questionViews(survey);
        // A row is added before the loop so that its required field can be answered last.
        views.get("parts").findViewById(R.id.buttonPlus).performClick();
        View part = ((ViewGroup) views.get("parts").findViewById(R.id.editgrid_container)).getChildAt(0);
        // One step for each required question: name, checkbox, radio, day and grid row; count is
        // optional and left empty.
        Runnable[] answers = {
                () -> type(views.get("name"), "Alice"),
                () -> ((ViewGroup) views.get("ok").findViewById(R.id.linearLayout_checkboxes)).getChildAt(0).performClick(),
                () -> ((RadioGroup) views.get("grade").findViewById(R.id.radioGroup)).getChildAt(1).performClick(),
                () -> {
                    views.get("day").findViewById(R.id.editText_datetime).performClick();
                    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
                    // Calendar months are zero-based, so MARCH is 2 and is sent as "03/15/2024".
                    // Clicking the positive button applies the date as a user's OK would.
                    picker.updateDate(2024, Calendar.MARCH, 15);
                    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                },
                () -> type(part, "bolt")};
        // Sending must stay disabled before each step and turn on only after the last one; runAll
        // flushes any task a step queued before the next check.
        for (Runnable answer : answers) {
            assertSendable(survey, false);
            answer.run();
            runAll();
        }
        assertSendable(survey, true);

        survey.findViewById(R.id.button_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        String sent = shadowOf(survey).getResultIntent().getStringExtra("answers");
        JsonObject json = JsonParser.parseString(sent).getAsJsonObject();
        // The unanswered count is still sent as a key.
        assertEquals(new HashSet<>(Arrays.asList("name", "count", "ok", "grade", "day", "parts")), json.keySet());
        assertEquals("Alice", json.get("name").getAsString());
        // The checkbox answer is a string holding a JSON array of ticked indexes, so the first box
        // gives "[0]".
        assertEquals("[0]", json.get("ok").getAsString());
        assertEquals("bad", json.get("grade").getAsString());
        assertEquals("03/15/2024", json.get("day").getAsString());
        // The grid answer is a string holding the JSON rows, not a nested array.
        assertEquals("[{\"part\":\"bolt\"}]", json.get("parts").getAsString());
        returnResult(survey);
        ContentValues stored = workOrder(first);
        // Handing the result back marks the order resolved and dirty and stores the sent string
        // unchanged in survey_a.
        assertEquals(1, (int) stored.getAsInteger("resolved"));
        assertEquals(1, (int) stored.getAsInteger("dirty"));
        assertEquals(sent, stored.getAsString("survey_a"));

        // the next questionnaire sends its own answers only, here through the menu
        survey = openSurvey("Gate repair");
        type(questionViews(survey).get("remark"), "Hinge oiled");
        // The send menu item works like the button and finishes the screen too.
        assertTrue(shadowOf(survey).clickMenuItem(R.id.menu_send));
        returnResult(survey);
        // Only remark appears, so nothing from the first order's answers carries over to this one.
        assertEquals("{\"remark\":\"Hinge oiled\"}", workOrder(second).getAsString("survey_a"));
    }

    // The send button, the send item and the preview item must all be enabled together, or all
    // disabled together.
    static void assertSendable(SurveyActivity survey, boolean sendable) {
        Menu menu = shadowOf(survey).getOptionsMenu();
        assertEquals(sendable, survey.findViewById(R.id.button_send).isEnabled());
        assertEquals(sendable, menu.findItem(R.id.menu_send).isEnabled());
        assertEquals(sendable, menu.findItem(R.id.menu_preview).isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // an empty file decodes to no bitmap only in real graphics
    public void requiredQuestionsHoldOnlyWhatIsAnsweredOrCheckedByDefault() throws Exception {
        String row = "[{\"type\":\"textfield\",\"key\":\"part\",\"label\":\"Part\",\"input\":true}]";
        // The defaults differ: the checkbox starts ticked, the text starts empty, and the grid,
        // photo and signatures have none.
        insertQuestionnaire(7, form(
                component("checkbox", "ok", "All OK", "", true, ",\"defaultValue\":true"),
                component("textfield", "name", "Name", "", true, ",\"defaultValue\":\"\""),
                component("editgrid", "parts", "Parts", "", true, ",\"components\":" + row),
                component("photo", "meter", "Meter", "", true, ""),
                component("signature", "sign", "Signature", "", true, ""),
                component("signature", "witness", "Witness", "", true, "")));
        insertOrder(61, "Valve check", 7);
        // the witness's signature file was left empty
        File empty = new File(Util.getSignatureFullPath(61, "witness"));
        empty.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so this also proves it was not
        // left over.
        assertTrue(empty.createNewFile());

        Map<String, QuestionView> views = questionViews(openSurvey("Valve check"));
        // A default of true counts as ticking the first box, so the answer is "[0]".
        assertEquals("[0]", views.get("ok").getAnswer());
        assertEquals("(*) Parts", text(views.get("parts"), R.id.editgrid_title));
        for (String key : new String[]{"name", "meter", "sign", "witness"}) {
            // An empty default text, a missing photo, a missing signature and an empty signature
            // file all fail validation.
            assertFalse(key, views.get(key).isValid());
        }
    }

    @Test
    @Config(qualifiers = "de")
    public void aNumberTypedOnTheDecimalKeypadKeepsItsDotInAGermanLocale() throws Exception {
        // "2.5" uses a dot although the German locale writes a decimal comma.
        insertQuestionnaire(8, form(component("number", "level", "Level", "", false, "")));
        insertOrder(71, "Tank level", 8);
        QuestionView level = questionViews(openSurvey("Tank level")).get("level");
        type(level, "2.5");
        // The answer must be the JSON number 2.5, not a string and not a value parsed by the
        // locale.
        assertEquals(new JsonPrimitive(2.5), level.getJsonElement());
    }

    /** Hands a view a question of the older format, through its setData_Legacy. */
    static <V extends QuestionView> V legacy(V view, String question) {
        // Gson builds an older-format Question, which goes into the bundle under "data" as a
        // Serializable; the view is returned so calls can be chained.
        Bundle args = new Bundle();
        args.putSerializable("data", new Gson().fromJson(question, Question.class));
        view.setData_Legacy(args);
        return view;
    }

    @Test
    public void olderFormatQuestionsTakeTheirDefaultsTitlesAndRows() throws Exception {
        insertQuestionnaire(9, form(component("textarea", "remark", "Remark", "", false, "")));
        insertOrder(81, "Old form", 9);
        SurveyActivity survey = openSurvey("Old form");
        // default_value becomes the initial answer.
        assertEquals("Alice", legacy(new AutoCompleteTextQuestionView(survey),
                "{\"question_title\":\"Name\",\"required\":true,\"default_value\":\"Alice\"}").getAnswer());
        String parts = "{\"question_title\":\"Parts\",\"required\":true,\"choices\":[\"bolt\",\"nut\"],\"default_choices\":[1]}";
        // default_choices [1] pre-ticks the second choice, and both the multi and single checkbox
        // views report "[1]".
        assertEquals("[1]", legacy(new CheckboxesQuestionView(survey), parts).getAnswer());
        assertEquals("[1]", legacy(new CheckboxQuestionView(survey), parts).getAnswer());
        // With min 1 the grid starts with one row, so one plus click gives two.
        EditGridQuestionView rooms = legacy(new EditGridQuestionView(survey), "{\"question_title\":\"Rooms\",\"min\":1}");
        rooms.findViewById(R.id.buttonPlus).performClick();
        assertEquals(2, ((ViewGroup) rooms.findViewById(R.id.editgrid_container)).getChildCount());

        // date and time: a kept answer comes back unchanged; a picked date alone is its midnight
        long kept = new GregorianCalendar(2024, Calendar.MARCH, 15, 9, 30).getTimeInMillis();
        // A kept value is milliseconds as text and is returned exactly as given.
        assertEquals("" + kept, legacy(new DateTimeLegacyQuestionView(survey),
                "{\"question_title\":\"When\",\"default_value\":\"" + kept + "\"}").getAnswer());
        DateTimeLegacyQuestionView when = legacy(new DateTimeLegacyQuestionView(survey), "{\"question_title\":\"When\"}");
        // The picker argument may be null here; a date alone yields midnight of that day in the
        // default time zone.
        when.onDateSet(null, 2024, Calendar.MARCH, 16);
        assertEquals("" + new GregorianCalendar(2024, Calendar.MARCH, 16).getTimeInMillis(), when.getAnswer());
        Bundle args = new Bundle();
        // This question uses the newer Component format through setData, and validate.required
        // gives the "(*)" prefix.
        args.putSerializable("data", new Gson().fromJson("{\"key\":\"when\",\"label\":\"When\",\"validate\":{\"required\":true}}",
                Component.class));
        DateTimeLegacyQuestionView required = new DateTimeLegacyQuestionView(survey);
        required.setData(args);
        assertEquals("(*) When", text(required, R.id.textview_q_title));
    }

    @Test
    public void theFullFormFixtureIsOneStrictJsonDocument() throws Exception {
        // Reading through the adapter uses a JsonReader that is strict by default, unlike the
        // lenient JsonParser.parseString used elsewhere, so syntax such as comments or unquoted
        // names would fail here.
        assertEquals("form", new Gson().getAdapter(JsonObject.class).fromJson(JsonUtil.json).get("display").getAsString());
    }

    /** A gallery app's media store: one picture, its path column and its bytes. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Shared by both providers and set by the test before each provider is registered; query
         * and openFile read whatever file it names at the time they are called.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Always one row with only the DATA column holding the file path, whatever projection
            // or selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Gives read-only access to the same file, which DocumentProvider inherits as its only
            // route to the bytes.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are unsupported; the flow under test only reads.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** A document provider's picture: its name and bytes, but no path column. */
    public static class DocumentProvider extends GalleryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only a display name is offered, so a reader looking for the DATA column finds none
            // here.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{picture.getName()});
            return cursor;
        }
    }

    // A solid-colour bitmap, so any pixel tells which picture was stored.
    static Bitmap picture(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static Bitmap shown(ImageView view) {
        // This assumes the image view holds a BitmapDrawable, or the cast throws.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static int centre(Bitmap bitmap) {
        // The centre pixel, e.g. (400, 300) for an 800 by 600 bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void photoFromCameraOrGalleryIsStoredWithItsUploadCopyAndShown() throws Exception {
        insertQuestionnaire(4, form(component("photo", "meter", "Meter", "", false, "")));
        insertOrder(31, "Meter reading", 4);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent resolves in the
        // test's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Both paths come from remote id 31 and key meter, and the upload copy is named key plus
        // ".png".
        File stored = new File(Util.getPhotoFullPath(31, "meter"));
        File upload = new File(Util.calcForUploadDirName(31) + "meter.png");

        SurveyActivity survey = openSurvey("Meter reading");
        PhotoQuestionView photo = (PhotoQuestionView) questionViews(survey).get("meter");
        Bitmap placeholder = shown(photo.getImageView());

        // tap: the camera writes the file that the FileProvider uri it was given names
        assertTrue(photo.getImageView().performClick());
        IntentForResult capture = shadowOf(survey).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a FileProvider uri for the stored path under this authority, not a
        // file uri.
        assertEquals(FileProvider.getUriForFile(survey, "de.braranex.avril.provider", stored), output);
        // The test writes the file itself, as the camera would, then reports RESULT_OK with no
        // data, because the picture is already at the output uri.
        try (OutputStream out = new FileOutputStream(stored)) {
            picture(1600, 1200, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(survey).receiveResult(capture.intent, Activity.RESULT_OK, null);
        runAll();
        Bitmap saved = BitmapFactory.decodeFile(stored.getPath());
        // The long side is brought to 800 and the aspect is kept: 1600 by 1200 becomes 800 by 600.
        assertEquals(Arrays.asList(800, 600), Arrays.asList(saved.getWidth(), saved.getHeight()));
        // The upload copy must be byte-identical to the stored photo.
        assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(upload.toPath()));
        assertEquals(Color.RED, centre(shown(photo.getImageView())));

        // long press: the gallery answers with a content uri of its own
        GalleryProvider.picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blue.png");
        try (OutputStream out = new FileOutputStream(GalleryProvider.picture)) {
            picture(600, 900, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The content uri below uses this authority, so the resolver routes its query and openFile
        // to GalleryProvider.
        Robolectric.setupContentProvider(GalleryProvider.class, "com.example.gallery");
        assertTrue(photo.getImageView().performLongClick());
        IntentForResult select = shadowOf(survey).getNextStartedActivityForResult();
        // The started intent wraps the actual pick request in EXTRA_INTENT.
        Intent pick = select.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(survey).receiveResult(select.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.gallery/images/1")));
        runAll();
        saved = BitmapFactory.decodeFile(stored.getPath());
        // Trace: 600 by 900 has a long side of 900, scaled to 800, so the width is 600 × 800 / 900
        // = 533.3, stored as 533.
        assertEquals(Arrays.asList(533, 800), Arrays.asList(saved.getWidth(), saved.getHeight()));
        assertEquals(Color.BLUE, centre(BitmapFactory.decodeFile(upload.getPath())));
        assertEquals(Color.BLUE, centre(shown(photo.getImageView())));

        // a document provider answers with no path column
        GalleryProvider.picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "green.png");
        try (OutputStream out = new FileOutputStream(GalleryProvider.picture)) {
            picture(600, 600, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(DocumentProvider.class, "com.example.documents");
        assertTrue(photo.getImageView().performLongClick());
        select = shadowOf(survey).getNextStartedActivityForResult();
        shadowOf(survey).receiveResult(select.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.documents/document/1")));
        runAll();
        assertEquals(Color.GREEN, centre(shown(photo.getImageView())));

        // the menu offers take, select and delete
        photo.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // The listener is called directly with the menu's items instead of clicking the popup
        // itself.
        PopupMenu.OnMenuItemClickListener onItem = shadowOf(popup).getOnMenuItemClickListener();
        onItem.onMenuItemClick(menu.findItem(R.id.action_take_photo));
        // The request codes tell capture and select apart; each read takes that start off the
        // queue.
        assertEquals(PhotoQuestionView.REQUEST_IMAGE_CAPTURE, shadowOf(survey).getNextStartedActivityForResult().requestCode);
        onItem.onMenuItemClick(menu.findItem(R.id.action_select_picture));
        assertEquals(PhotoQuestionView.REQUEST_IMAGE_SELECT, shadowOf(survey).getNextStartedActivityForResult().requestCode);
        // Delete removes both the stored photo and its upload copy and puts the placeholder back;
        // runAll flushes the work first.
        onItem.onMenuItemClick(menu.findItem(R.id.action_delete));
        runAll();
        assertFalse(stored.exists());
        assertFalse(upload.exists());
        assertTrue(shown(photo.getImageView()).sameAs(placeholder));
        // the order's folder goes once; then there is none to delete
        assertTrue(Util.deleteDirectory(Util.calcOrderDirName(31)));
        assertFalse(Util.deleteDirectory(Util.calcOrderDirName(31)));
    }

    /** Opens the pad from the signature question, optionally draws a stroke, saves, and comes back to the questionnaire. */
    void sign(ActivityController<SurveyActivity> survey, View question, boolean draw) {
        // The expected extras are fixed to the signature test's order, remote id 41 and key sign.
        assertTrue(question.findViewById(R.id.imageView_signature).performClick());
        Intent padIntent = shadowOf(survey.get()).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), padIntent.getComponent().getClassName());
        assertEquals(41L, padIntent.getLongExtra("WORKORDERID", 0));
        assertEquals("sign", padIntent.getStringExtra("QUESTIONID"));
        // the opaque pad covers the questionnaire: Android stops it and hides its window
        survey.pause().stop();
        survey.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        // The pad is built from the very intent the question started.
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, padIntent).setup().get();
        runAll();
        if (draw) {
            View signatureView = pad.findViewById(R.id.signatureView);
            // The stroke goes down at (10, 10), moves twenty times by (+10, +15) to (210, 310),
            // and goes up there, a diagonal 200 wide and 300 high.
            long t = SystemClock.uptimeMillis();
            signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            for (int i = 1; i <= 20; i++) {
                signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10 + 10 * i, 10 + 15 * i, 0));
            }
            signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + 21, MotionEvent.ACTION_UP, 210, 310, 0));
        }
        // Saving finishes the pad, and the questionnaire must then pick up the new file.
        assertTrue(pad.findViewById(R.id.button_signature_save).performClick());
        assertTrue(pad.isFinishing());
        // back on the questionnaire, its window is shown again
        survey.restart().resume().visible();
        // This flushes the preview load that the return to the questionnaire queues.
        runAll();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // strokes land in real pixels (needs --add-opens java.base/java.io)
    public void drawnSignatureIsSavedAndShownWhileAnEmptyPadKeepsNoFile() throws Exception {
        insertQuestionnaire(5, form(component("signature", "sign", "Signature", "", false, "")));
        insertOrder(41, "Handover", 5);
        File stored = new File(Util.getSignatureFullPath(41, "sign"));
        File upload = new File(Util.calcForUploadDirName(41) + "sign.png");
        openSurvey("Handover");
        View question = questionViews(surveyController.get()).get("sign");
        ImageView preview = question.findViewById(R.id.imageView_signature);
        Bitmap placeholder = shown(preview);

        sign(surveyController, question, true);
        Bitmap saved = BitmapFactory.decodeFile(stored.getPath());
        // The saved signature's longer side equals Util.MAX_WIDTH.
        assertEquals(Util.MAX_WIDTH, Math.max(saved.getWidth(), saved.getHeight()));
        // The stroke must leave more opaque pixels than half the image height, so a blank save
        // would fail.
        assertTrue(Util.countNonTransparentPixels(saved) > saved.getHeight() / 2);
        assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(upload.toPath()));
        Bitmap shownSignature = shown(preview);
        // The preview is wider than tall, although the stroke itself ran 200 right and 300 down.
        assertTrue(shownSignature.getWidth() > shownSignature.getHeight());
        assertFalse(shownSignature.sameAs(placeholder));

        // Saving a pad with nothing drawn removes the earlier signature files and brings the
        // placeholder back.
        sign(surveyController, question, false);
        assertFalse(stored.exists());
        assertFalse(upload.exists());
        assertTrue(shown(preview).sameAs(placeholder));
    }

    /** Robolectric's web view loads nothing and its shadow keeps no post: this one keeps the last postUrl. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Only the last call is kept; both fields stay null until postUrl runs. The class-level
         * Config makes every WebView in these tests use this shadow.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /** What a browser does with a postUrl: posts the data as a form body and reads the page. */
    static String post(String url, byte[] data) throws Exception {
        // A real HTTP connection; setDoOutput makes it send a request body, so the request goes
        // out as a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data);
        }
        // Any status other than 200 fails before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void previewShowsTheReportThatTheTemplateUrlAnswersForTheOrderAndItsAnswers() throws Exception {
        insertQuestionnaire(6, form(component("textfield", "name", "Name", "", true, ""),
                component("number", "count", "Count", "", false, "")));
        insertOrder(51, "Boiler service", 6);
        SurveyActivity survey = openSurvey("Boiler service");
        Map<String, QuestionView> views = questionViews(survey);
        type(views.get("name"), "Alice");
        type(views.get("count"), "3");
        assertTrue(shadowOf(survey).clickMenuItem(R.id.menu_preview));
        Intent preview = shadowOf(survey).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview asks for the template URL with "_json?format=html" appended.
        assertEquals(TEMPLATE + "_json?format=html", preview.getStringExtra("URL"));
        // JSON_DATA carries the order, whose id is the remote id 51.
        assertEquals(51, JsonParser.parseString(preview.getStringExtra("JSON_DATA")).getAsJsonObject().get("id").getAsLong());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, preview).setup().get();
        // The page's web view is the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // Shadow.extract returns PostRecordingWebView because the class-level Config installs it
        // for every WebView.
        PostRecordingWebView web = Shadow.extract(webView);
        assertEquals(preview.getStringExtra("URL"), web.postedUrl);
        // This sends the same bytes to the same URL the page posted, so the test reads the report
        // the page would have shown.
        String html = post(web.postedUrl, web.postedData);
        assertTrue(html, html.contains("<h1>Boiler service</h1>"));
        // The answers appear HTML-escaped in the page, and count is written as the string "3".
        assertTrue(html, html.contains("{&quot;name&quot;:&quot;Alice&quot;,&quot;count&quot;:&quot;3&quot;}"));
    }
}
