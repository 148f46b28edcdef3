/*
 * Builds a questionnaire screen from a JSON survey passed in the launching intent and returns the
 * answers to the caller. The survey is read either as form.io-style components (always, since
 * useFormioQuestionnaire is true) or as the older question list. One QuestionView per supported
 * type is stacked in a vertical container. Each view reports validity changes, and validateUi
 * enables the send button and the send and preview items only while every view is valid. Sending
 * collects answers through Answers.getInstance() and returns them as a JSON string; preview loads
 * the job and questionnaire through the content resolver and opens a web view. Activity results
 * are passed to observers registered by question views.
 */
package de.braranex.avril.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidadvance.androidsurvey.Answers;
import com.androidadvance.androidsurvey.models.FormioSurveyPojo;
import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.SurveyPojo;
import com.androidadvance.androidsurvey.models.component.Checkbox;
import com.androidadvance.androidsurvey.models.component.Component;
import com.androidadvance.androidsurvey.models.component.Content;
import com.androidadvance.androidsurvey.models.component.Currency;
import com.androidadvance.androidsurvey.models.component.DateTime;
import com.androidadvance.androidsurvey.models.component.Day;
import com.androidadvance.androidsurvey.models.component.EditGrid;
import com.androidadvance.androidsurvey.models.component.FieldSet;
import com.androidadvance.androidsurvey.models.component.File;
import com.androidadvance.androidsurvey.models.component.HtmlElement;
import com.androidadvance.androidsurvey.models.component.Panel;
import com.androidadvance.androidsurvey.models.component.PhoneNumber;
import com.androidadvance.androidsurvey.models.component.Photo;
import com.androidadvance.androidsurvey.models.component.Radio;
import com.androidadvance.androidsurvey.models.component.Resource;
import com.androidadvance.androidsurvey.models.component.Select;
import com.androidadvance.androidsurvey.models.component.Selectboxes;
import com.androidadvance.androidsurvey.models.component.Signature;
import com.androidadvance.androidsurvey.models.component.TextArea;
import com.androidadvance.androidsurvey.models.component.TextField;
import com.androidadvance.androidsurvey.models.component.Time;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import de.braranex.androidsurvey.activity.ActivityResultObservable;
import de.braranex.androidsurvey.activity.ActivityResultObserver;
import de.braranex.androidsurvey.questionview.AutoCompleteTextQuestionView;
import de.braranex.androidsurvey.questionview.CheckboxQuestionView;
import de.braranex.androidsurvey.questionview.CheckboxesQuestionView;
import de.braranex.androidsurvey.questionview.ContentQuestionView;
import de.braranex.androidsurvey.questionview.DateTimeQuestionView;
import de.braranex.androidsurvey.questionview.EditGridQuestionView;
import de.braranex.androidsurvey.questionview.HtmlElementQuestionView;
import de.braranex.androidsurvey.questionview.ListQuestionView;
import de.braranex.androidsurvey.questionview.PhotoQuestionView;
import de.braranex.androidsurvey.questionview.QuestionView;
import de.braranex.androidsurvey.questionview.RadioboxesQuestionView;
import de.braranex.androidsurvey.questionview.SignatureQuestionView;
import de.braranex.androidsurvey.questionview.TextQuestionView;
import de.braranex.avril.R;
import de.braranex.avril.model.Job;
import de.braranex.avril.model.Questionnaire;
import de.braranex.avril.sync.AvrilContract;
import de.braranex.avril.util.log.AvrilLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class SingleFragmentSurveyActivity extends AppCompatActivity implements ActivityResultObservable {
    /**
     * Intent extra keys read in onCreate; the two work-order ids are also copied into every
     * question view's bundle.
     */
    public static final String KEY_TASK = "TASK";
    public static final String KEY_TASKTITLE = "TASKTITLE";
    public static final String KEY_TASKDATAHTML = "TASKDATAHTML";
    public static final String KEY_WORKORDERID = "WORKORDERID";
    public static final String KEY_WORKORDERREMOTEDBID = "WORKORDERREMOTEDBID";

    private LinearLayout mContainer;
    private Button mSendButton;
    private FormioSurveyPojo mFormioSurveyPojo;
    private SurveyPojo mSurveyPojo;
    /**
     * Every added view in display order; collectData and isValid walk only this list, so a view
     * added to the container without being added here would be neither validated nor answered.
     */
    private ArrayList<QuestionView> mViewsList;
    private long mWorkOrderId;
    private long mWorkOrderRemoteDbId;
    /**
     * Null until onCreateOptionsMenu runs, which happens after onCreate, so validateUi must
     * tolerate them being null.
     */
    private MenuItem previewMenuItem;
    private MenuItem sendMenuItem;
    /**
     * Optional "style" extra, null when absent, passed unchanged to every question view.
     */
    private String style_string = null;
    /**
     * Observers registered by views that started another activity; the list is emptied after each
     * delivered result.
     */
    private final List<ActivityResultObserver> activityObserverList = new ArrayList<>();

    /**
     * Fixed at true, so onCreate always parses components and calls displayFormioSurvey; the
     * Question path with displaySurvey runs only if this value is changed.
     */
    private boolean useFormioQuestionnaire = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment_survey);

        // Set the main linear layout container
        mContainer = findViewById(R.id.container);

        // Retrieve the send button for later use instance
        mSendButton = findViewById(R.id.button_send);
        // The button and the send menu item share sendAnswers, and both are enabled or disabled
        // together by validateUi.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnswers();
            }
        });

        // Both stay null when the intent carries no extras; taskDataHTML then adds no leading text
        // view.
        String taskDataHTML = null;
        Job taskToShow = null;
        // Retrieve the JSON string sent as extra
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();

            if (getSupportActionBar() != null) {
                final String taskTitle = bundle.getString(KEY_TASKTITLE);
                // The task title is inserted into the questionnaire_for string resource to form
                // the action bar title.
                String actionBarTitle = getResources().getString(R.string.questionnaire_for, taskTitle);
                getSupportActionBar().setTitle(actionBarTitle);
            }

            taskDataHTML = bundle.getString(KEY_TASKDATAHTML);

            // Parse it to a Gson POGO
            String surveyJson;
            // The whole survey definition arrives as one JSON string under "json_survey".
            surveyJson = bundle.getString("json_survey");

            if (useFormioQuestionnaire) {
                // components are deserialized into their subtype by the "type" field
                RuntimeTypeAdapterFactory<Component> runtimeTypeAdapterFactory =
                        RuntimeTypeAdapterFactory.of(Component.class, "type")
                                .registerSubtype(com.androidadvance.androidsurvey.models.component.Button.class, "button")
                                .registerSubtype(FieldSet.class, "fieldset")
                                .registerSubtype(TextField.class, "textfield")
                                .registerSubtype(com.androidadvance.androidsurvey.models.component.Number.class, "number")
                                .registerSubtype(Currency.class, "currency")
                                .registerSubtype(PhoneNumber.class, "phoneNumber")
                                .registerSubtype(TextArea.class, "textarea")
                                .registerSubtype(Select.class, "select")
                                .registerSubtype(DateTime.class, "datetime")
                                .registerSubtype(Day.class, "day")
                                .registerSubtype(Time.class, "time")
                                .registerSubtype(Signature.class, "signature")
                                .registerSubtype(Photo.class, "photo")
                                .registerSubtype(File.class, "file")
                                .registerSubtype(Resource.class, "resource")
                                .registerSubtype(Panel.class, "panel")
                                .registerSubtype(Content.class, "content")
                                .registerSubtype(HtmlElement.class, "htmlelement")
                                .registerSubtype(EditGrid.class, "editgrid")
                                .registerSubtype(Checkbox.class, "checkbox")
                                .registerSubtype(Selectboxes.class, "selectboxes")
                                .registerSubtype(Radio.class, "radio");

                // The factory must be registered before create() so the components in
                // FormioSurveyPojo are built as the subclass named by each "type" field; a type
                // value not registered above makes the factory reject the JSON with a
                // JsonParseException.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapterFactory(runtimeTypeAdapterFactory)
                        .create();

                mFormioSurveyPojo = gson.fromJson(surveyJson, FormioSurveyPojo.class);
            } else {
                mSurveyPojo = new Gson().fromJson(surveyJson, SurveyPojo.class);
            }

            // getLong yields 0 when a key is missing, so a caller that omits an id passes 0 on to
            // the views and to getTaskFromDb.
            mWorkOrderId = bundle.getLong(KEY_WORKORDERID);
            mWorkOrderRemoteDbId = bundle.getLong(KEY_WORKORDERREMOTEDBID);

            if (bundle.containsKey("style"))
                style_string = bundle.getString("style");

            // Used only on the Question path, where its stored answers prefill the questions.
            taskToShow = (Job) bundle.getSerializable(KEY_TASK);

        }
        // Created before any addQuestionView call, because that method appends to it.
        mViewsList = new ArrayList<>();
        if (useFormioQuestionnaire) {
            // Non-empty task text is shown first, as a read-only view above all questions.
            if (taskDataHTML != null && taskDataHTML.length() > 0) {
                addTextViewQuestionView_Component(taskDataHTML);
            }
            displayFormioSurvey();
        } else {
            if (taskDataHTML != null && taskDataHTML.length() > 0) {
                addTextViewQuestionView(taskDataHTML);
            }
            displaySurvey(taskToShow);
        }

        // At this point only the send button exists; the menu items are updated again once the
        // menu is inflated.
        validateUi();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Walks the top-level components in order and adds a view for each recognised type, compared
     * after lowercasing. Types that the factory parses but are not listed here, such as button,
     * select, panel, fieldset, currency, phoneNumber, file, resource and selectboxes, produce no
     * view and so are neither validated nor answered. The same view class serves several types,
     * told apart by the second constructor argument: textarea passes TYPE_TEXTAREA and number
     * passes TYPE_NUMBER to TextQuestionView, while day passes TYPE_DAY and time passes TYPE_TIME
     * to DateTimeQuestionView.
     */
    private void displayFormioSurvey() {
        for (Component question : mFormioSurveyPojo.getComponents()) {
            String questionType = question.getType().toLowerCase();
            Log.i("question type = ", questionType);
            switch (questionType) {
                case "textfield":
                    addQuestionView(new TextQuestionView(this), question);
                    break;
                case "textarea":
                    addQuestionView(new TextQuestionView(this, TextQuestionView.TYPE_TEXTAREA), question);
                    break;
                case "number":
                    addQuestionView(new TextQuestionView(this, TextQuestionView.TYPE_NUMBER), question);
                    break;
                case "datetime":
                    addQuestionView(new DateTimeQuestionView(this), question);
                    break;
                case "day":
                    addQuestionView(new DateTimeQuestionView(this, DateTimeQuestionView.TYPE_DAY), question);
                    break;
                case "time":
                    addQuestionView(new DateTimeQuestionView(this, DateTimeQuestionView.TYPE_TIME), question);
                    break;
                case "checkbox":
                    addQuestionView(new CheckboxQuestionView(this), question);
                    break;
                case "radio":
                    addQuestionView(new RadioboxesQuestionView(this), question);
                    break;
                case "signature":
                    addQuestionView(new SignatureQuestionView(this), question);
                    break;
                case "htmlelement":
                    addQuestionView(new HtmlElementQuestionView(this), question);
                    break;
                case "content":
                    addQuestionView(new ContentQuestionView(this), question);
                    break;
                case "editgrid":
                    addQuestionView(new EditGridQuestionView(this), question);
                    break;
                case "photo":
                    addQuestionView(new PhotoQuestionView(this), question);
                    break;
            }
        }
    }

    /**
     * Adds the intro message when skipIntro is explicitly false, then one view per question, then
     * the end message. Questions of most types are first prefilled from the task's stored answers,
     * which are keyed by question title. Signature, Photo and List questions receive no default.
     * Type names are matched exactly and case-sensitively; an unknown type adds nothing.
     */
    private void displaySurvey(Job task) {
        Log.i("json Object = ", String.valueOf(mSurveyPojo.getQuestions()));

        if ((mSurveyPojo.getSurveyProperties() != null)
                && (mSurveyPojo.getSurveyProperties().getSkipIntro() != null)
                && ! mSurveyPojo.getSurveyProperties()
                .getSkipIntro()) {
            final String intro = mSurveyPojo.getSurveyProperties()
                    .getIntroMessage();
            if (intro != null && intro.length() > 0)
                addTextViewQuestionView(intro);
        }

        // Stays an empty object when there is no task, so every lookup misses and no default is
        // set; if the task's answers string is null, Gson returns null and the propagate methods
        // return early.
        JsonObject defaultAnswers = new JsonObject();
        if (task != null) {
            Gson gson = new Gson();
            defaultAnswers = gson.fromJson(task.getSurveyAnswers(), JsonObject.class);
            JsonObject surveyQuestions = gson.fromJson(task.getSurveyQuestions(), JsonObject.class);
        }

        for (Question question : mSurveyPojo.getQuestions()) {
            switch (question.getQuestionType()) {
                case "String":
                    propagateDefaultValue(defaultAnswers, question);
                    addQuestionView(new TextQuestionView(this), question);
                    break;
                case "Number":
                    propagateDefaultValue(defaultAnswers, question);
                    addQuestionView(new TextQuestionView(this, TextQuestionView.TYPE_NUMBER), question);
                    break;
                case "StringMultiline":
                    propagateDefaultValue(defaultAnswers, question);
                    addQuestionView(new TextQuestionView(this, TextQuestionView.TYPE_MULTILINE), question);
                    break;
                case "Datetime":
                    propagateDefaultValue(defaultAnswers, question);
                    addQuestionView(new DateTimeQuestionView(this), question);
                    break;
                case "Date":
                    propagateDefaultValue(defaultAnswers, question);
                    addQuestionView(new DateTimeQuestionView(this, DateTimeQuestionView.TYPE_DATE), question);
                    break;
                case "Time":
                    propagateDefaultValue(defaultAnswers, question);
                    addQuestionView(new DateTimeQuestionView(this, DateTimeQuestionView.TYPE_TIME), question);
                    break;
                case "Radioboxes":
                    propagateDefaultValueForRadioboxes(defaultAnswers, question);
                    addQuestionView(new RadioboxesQuestionView(this), question);
                    break;
                case "Checkboxes":
                    // Checkboxes reuse the radiobox prefill, because both store their choices as a
                    // JSON array of indices.
                    propagateDefaultValueForRadioboxes(defaultAnswers, question);
                    addQuestionView(new CheckboxesQuestionView(this), question);
                    break;
                case "Signature":
                    addQuestionView(new SignatureQuestionView(this), question);
                    break;
                case "Photo":
                    addQuestionView(new PhotoQuestionView(this), question);
                    break;
                case "StringAutoComplete":
                    propagateDefaultValue(defaultAnswers, question);
                    addQuestionView(new AutoCompleteTextQuestionView(this), question);
                    break;
                case "List":
                    addQuestionView(new ListQuestionView(this), question);
                    break;
            }
        }

        final String outro = mSurveyPojo.getSurveyProperties()
                .getEndMessage();
        if (outro != null && outro.length() > 0)
            addTextViewQuestionView(outro);
    }

    /**
     * Copies a stored answer into the question's default value when one exists under the exact
     * question title. The value is read with getAsString, so a stored number such as 5 becomes the
     * text "5". A missing key, a JSON null or a null object leaves the question unchanged.
     */
    private void propagateDefaultValue(JsonObject obj, Question question) {
        String questionTitle = question.getQuestionTitle();
        if ((obj == null) || (!obj.has(questionTitle)))
            return;

        JsonElement jsonElement = obj.get(questionTitle);
        if ((jsonElement == null) || (jsonElement.isJsonNull()))
            return;

        String value = obj.get(questionTitle)
                .getAsString();
        question.setDefaultValue(value);
    }

    /**
     * Reads the stored answer as a string that itself holds a JSON array of selected indices, for
     * example "[0,2]", parses it and sets the default choices to [0, 2]. An empty string leaves
     * the question without defaults, and text that fails to parse is logged and also leaves it
     * without defaults.
     */
    private void propagateDefaultValueForRadioboxes(JsonObject obj, Question question) {
        String questionTitle = question.getQuestionTitle();
        if ((obj == null) || (!obj.has(questionTitle)))
            return;

        JsonElement jsonElement = obj.get(questionTitle);
        if ((jsonElement == null) || (jsonElement.isJsonNull()))
            return;

        String value = obj.get(questionTitle)
                .getAsString();
        if ((value == null) || (value.length() <= 0))
            return;

        try {
            JsonParser parser = new JsonParser();
            JsonArray jsonArray = parser.parse(value)
                    .getAsJsonArray();
            question.setDefaultChoices(makeListFromArray(jsonArray));
        } catch (JsonSyntaxException e) {
            AvrilLog.logE("Could not parse: " + value);
        }
    }

    /**
     * Turns a JSON array into a list of ints and skips null entries, so [1,null,3] gives [1, 3]
     * and an empty array gives an empty list.
     */
    List<Integer> makeListFromArray(JsonArray jsonArray) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); ++i) {
            JsonElement jsonElement = jsonArray.get(i);
            if ((jsonElement == null) || (jsonElement.isJsonNull()))
                continue;

            int intValue = jsonElement.getAsInt();
            values.add(intValue);
        }

        return values;
    }

    /**
     * Shows a report of the current, unsent answers. It loads the job by its local id and the
     * questionnaire by the job's survey id, and stops with a toast when no work order,
     * questionnaire or template is found. Otherwise it stores the collected answers on the
     * loaded job object and passes the job's report JSON to WebViewActivity, together with the
     * template URL plus "_json?format=html".
     */
    private void showPreview() {
        Job job = getTaskFromDb(mWorkOrderId);
        if (job == null) {
            Toast.makeText(this, "No work order found", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Questionnaire questionnaire = getQuestionnaireFromDb(job.getSurveyId());
        if (questionnaire == null) {
            Toast.makeText(this, "No questionnaire found", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        String templateUrl = questionnaire.getTemplate();
        if (templateUrl == null || templateUrl.length() == 0) {
            Toast.makeText(this, "No template available", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Answers answers = Answers.getInstance();
        collectData(answers);
        String answersJsonString = answers.get_json_object();
        job.setSurveyAnswers(answersJsonString);
        String jsonData = job.toJsonForReport();

        final String urlPostfix = "_json?format=html";
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra("URL", templateUrl + urlPostfix);
        webViewIntent.putExtra("JSON_DATA", jsonData);
        startActivity(webViewIntent);
    }

    /**
     * Returns the answers as a JSON string under "answers" with RESULT_OK and closes the screen;
     * nothing is written to the database here. It can only be triggered while validateUi has the
     * controls enabled.
     */
    private void sendAnswers() {
        Intent returnIntent = new Intent();
        Answers answers = Answers.getInstance();
        collectData(answers);
        String answersString = answers.get_json_object();
        returnIntent.putExtra("answers", answersString);
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    /**
     * The menu is inflated after onCreate, so the item references are captured here and validateUi
     * is run again to give them the current enabled state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.questionnaire, menu);
        sendMenuItem = menu.findItem(R.id.menu_send);
        previewMenuItem = menu.findItem(R.id.menu_preview);
        validateUi();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so every item counts as handled, including ones not matched here.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_preview:
                showPreview();
                break;
            case R.id.menu_send:
                sendAnswers();
                break;
        }
        return true;
    }

    // TYPE_TEXTVIEW marks a read-only text view
    private void addTextViewQuestionView_Component(String title) {
        Component q = new Component();
        q.setLabel(title);
        addQuestionView(new TextQuestionView(this, TextQuestionView.TYPE_TEXTVIEW), q);
    }

    /**
     * Question-path counterpart of the component text view, used for the task text and for the
     * intro and end messages.
     */
    private void addTextViewQuestionView(String title) {
        Question q = new Question();
        q.setQuestionTitle(title);
        q.setRequired(false);
        addQuestionView(new TextQuestionView(this, TextQuestionView.TYPE_TEXTVIEW), q);
    }

    /**
     * Writes one entry per view, keyed by getQuestionKey. Read-only TYPE_TEXTVIEW text views are
     * skipped. A list view's answer must be JSON array text, which is parsed and stored as an
     * array; every other answer is stored as a string.
     */
    private void collectData(Answers answers) {
        for (QuestionView v : mViewsList) {
            if (v instanceof TextQuestionView && ((TextQuestionView) v).getType() == TextQuestionView.TYPE_TEXTVIEW)
                // readonly fields should not be listed in the generated document.
                continue;
            else if (v instanceof ListQuestionView) {
                // list answers are stored as a JSON array
                answers.put_answer_object(v.getQuestionKey(), new JsonParser().parse(v.getAnswer())
                        .getAsJsonArray());
            } else {
                answers.put_answer(v.getQuestionKey(), v.getAnswer());
            }
        }
    }

    /**
     * Passes the component to the view in a bundle under "data", together with the style, both
     * work-order ids and the component key as "QUESTIONID". A validity listener is attached so
     * that any change in one view re-checks the whole form. The view is then added to both
     * mViewsList and the container in the same order.
     */
    private void addQuestionView(QuestionView view, Component question_data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(QuestionView.KEY_DATA, question_data);
        bundle.putString(QuestionView.KEY_STYLE, style_string);
        bundle.putLong(KEY_WORKORDERID, mWorkOrderId);
        bundle.putLong(KEY_WORKORDERREMOTEDBID, mWorkOrderRemoteDbId);

        bundle.putString(QuestionView.KEY_QUESTIONID, question_data.getKey());

        view.setData(bundle);
        view.addValidityChangedListener(new QuestionView.OnValidityChangedListener() {
            @Override
            public void onValidityChanged(boolean isValid) {
                validateUi();
            }
        });
        mViewsList.add(view);
        mContainer.addView(view);
    }

    /**
     * Same wiring as the component variant, but "QUESTIONID" comes from the question's id instead
     * of a component key.
     */
    private void addQuestionView(QuestionView view, Question question_data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(QuestionView.KEY_DATA, question_data);
        bundle.putString(QuestionView.KEY_STYLE, style_string);
        bundle.putLong(KEY_WORKORDERID, mWorkOrderId);
        bundle.putLong(KEY_WORKORDERREMOTEDBID, mWorkOrderRemoteDbId);
        bundle.putString(QuestionView.KEY_QUESTIONID, question_data.getId());
        view.setData(bundle);
        view.addValidityChangedListener(new QuestionView.OnValidityChangedListener() {
            @Override
            public void onValidityChanged(boolean isValid) {
                validateUi();
            }
        });
        mViewsList.add(view);
        mContainer.addView(view);
    }


    /**
     * One flag drives all three controls, so send and preview are always enabled together; each is
     * null-checked because this runs both before the menu exists and from view listeners.
     */
    private void validateUi() {
        boolean isValid = isValid();

        if (mSendButton != null)
            mSendButton.setEnabled(isValid);
        if (sendMenuItem != null)
            sendMenuItem.setEnabled(isValid);
        if (previewMenuItem != null)
            previewMenuItem.setEnabled(isValid);
    }

    /**
     * True only if every view reports valid; with no views the form counts as valid.
     */
    private boolean isValid() {
        for (QuestionView v : mViewsList) {
            if (!v.isValid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Looks up the work order whose "_id" column equals the given id, with the id passed as a
     * selection argument rather than built into the SQL. Returns null when the query itself
     * returns null or matches no row; otherwise the job is built from the first row of the cursor.
     */
    private Job getTaskFromDb(long workOrderId) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("_id").append(" = ?");
        String[] args = {"" + workOrderId};
        Cursor cursor = getContentResolver().query(AvrilContract.WorkOrder.CONTENT_URI,
                null,
                buffer.toString(),
                args,
                "title ASC");
        if (cursor == null)
            return null;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        Log.d("blubb", "In getTaskFromDb()");
        Job job = Job.createTaskFromCursor(this, cursor, true);
        cursor.close();
        return job;
    }

    /**
     * Matches the questionnaire's "id" column against the job's survey id and builds the
     * questionnaire from the first row of the cursor; returns null when the query returns null.
     */
    private Questionnaire getQuestionnaireFromDb(long questionnaireId) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("id").append(" = ?");
        String[] args = {"" + questionnaireId};
        Cursor cursor = getContentResolver().query(AvrilContract.Questionnaire.CONTENT_URI,
                null,
                buffer.toString(),
                args,
                "title ASC");
        if (cursor == null)
            return null;
        cursor.moveToFirst();
        Questionnaire questionnaire = Questionnaire.createQuestionnaireFromCursor(cursor);
        cursor.close();
        return questionnaire;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Notify all registered observers that a result came in so that
        // the responsible one can react.
        super.onActivityResult(requestCode, resultCode, data);

        // Every observer is called with every result, whatever the requestCode, so each observer
        // must check the code itself; clearing the list afterwards means an observer has to
        // register again before starting another activity.
        ListIterator<ActivityResultObserver> iterator = activityObserverList.listIterator();
        while (iterator.hasNext()) {
            ActivityResultObserver o = iterator.next();
            o.onActivityResult(requestCode, resultCode, data);
        }
        activityObserverList.clear();
    }

    @Override
    public void addObserver(ActivityResultObserver activityResultObserver) {
        // Duplicates are kept, so an observer added twice is notified twice.
        activityObserverList.add(activityResultObserver);
    }

    @Override
    public void removeObserver(ActivityResultObserver activityResultObserver) {
        activityObserverList.remove(activityResultObserver);
    }
}
