/*
 * Text, decimal-number or label-only question view: a type code chosen at construction sets the
 * input field's behaviour, the JSON answer form and whether an answer exists. setData or
 * setData_Legacy fills the title, description and default answer from a serialized model. For
 * required questions, a text watcher keeps validity in step with the typed text. getAnswer, and
 * from it getJsonElement, hand out the trimmed text only while the view is valid, so an invalid
 * answer reads as "".
 */
package de.braranex.androidsurvey.questionview;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Component;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import de.braranex.androidsurvey.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class TextQuestionView extends QuestionView {

    public static final int TYPE_EDITTEXT = 0;
    /**
     * TYPE_MULTILINE and TYPE_TEXTAREA share the value 10, so every check against TYPE_MULTILINE
     * also matches TYPE_TEXTAREA.
     */
    @Deprecated
    public static final int TYPE_MULTILINE = 10;
    public static final int TYPE_TEXTAREA = 10;
    public static final int TYPE_NUMBER = 20;
    public static final int TYPE_TEXTVIEW = 100;
    /**
     * Stays 0, which is TYPE_EDITTEXT, when the one-argument constructor is used.
     */
    private int mType;

    public static final int NUMBER_OF_LINES = 3;

    protected EditText editText_answer;
    protected TextView textview_q_title;
    protected TextView mDescription;

    public TextQuestionView(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_text, this, true);
        textview_q_title = findViewById(R.id.textview_q_title);
        mDescription = findViewById(R.id.textview_description);
        editText_answer = findViewById(R.id.editText_answer);
    }

    /**
     * Type codes other than number, multiline and text view leave the field as the layout defines
     * it, but they still change getAnswerType.
     */
    public TextQuestionView(Context context, int type) {
        this(context);
        mType = type;
        if (type == TYPE_NUMBER) {
            editText_answer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (type == TYPE_MULTILINE) {
            editText_answer.setLines(NUMBER_OF_LINES);
        } else if (type == TYPE_TEXTVIEW) {
            // A text view question shows only title and description; getJsonElement returns null
            // for it.
            editText_answer.setVisibility(View.GONE);
        }
    }

    @Override
    public AnswerType getAnswerType() {
        // Types 0 and 10 give plain strings. Number, text view and any unknown code give a JSON
        // element.
        if (mType == TYPE_EDITTEXT || mType == TYPE_MULTILINE) {
            return AnswerType.STRING;
        }
        return AnswerType.JSON_ELEMENT;
    }

    @Override
    public JsonElement getJsonElement() {
        if (mType == TYPE_TEXTVIEW) {
            return null;
        } else if (mType == TYPE_NUMBER) {
            // getAnswer returns "" while the view is invalid, so an invalid number question yields
            // null rather than a parsed value.
            String value = getAnswer();
            JsonElement el = null;
            if (value != null && value.length() > 0) {
                // NumberFormat gives a Long for whole values and a Double otherwise: "12" becomes
                // 12 and "3.75" becomes 3.75, while "abc" throws and gives null.
                try {
                    // The decimal keypad types a dot whatever the device locale, so parsing uses
                    // the root locale: "2.5" is 2.5 in German too. The parser stops at the first
                    // character it cannot read, so "12abc" yields 12.
                    el = new JsonPrimitive(NumberFormat.getInstance(Locale.ROOT).parse(value));
                } catch (ParseException e) {
                    el = null;
                }
            }
            return el;
        } else {
            return super.getJsonElement();
        }
    }

    @Override
    public void setData(Bundle args) {
        final Component q_data = (Component) args.getSerializable(KEY_DATA);
        if (q_data != null) {
            if (q_data.isRequired()) {
                // Required questions start invalid. After that, the watcher below is the only
                // thing, other than a default value, that changes validity. Validity for optional
                // questions is not set here.
                setValid(false);
                editText_answer.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable ed) {
                        // Text made of spaces alone is not valid, as getAnswer trims it to "".
                        if (ed.toString().trim().length() > 0) {
                            setValid(true);
                        } else {
                            setValid(false);
                        }
                    }
                });
            }
        }

        if (q_data != null) {
            // The component key identifies the answer. The legacy path uses the title instead.
            setQuestionKey(q_data.getKey());
            String title = q_data.getLabel();
            // A required question with no label still shows its "(*)" marker; an optional one with
            // no label hides the title row.
            if (q_data.isRequired() && title == null) {
                title = "";
            }
            if (title == null) {
                textview_q_title.setVisibility(View.GONE);
            } else {
                if (q_data.isRequired()) {
                    //add the required identifier
                    title = "(*) " + title;
                }

                textview_q_title.setText(Html.fromHtml(title));
            }
            populateDescription(q_data, mDescription);
            Object df = q_data.getDefaultValue();
            // An empty default is skipped, so a required question stays invalid.
            if (df != null && df.toString().trim().length() > 0) {
                // When the question is required, setting the text also fires the watcher, which
                // already marks the view valid. The explicit setValid also covers optional
                // questions, which have no watcher.
                editText_answer.setText(df.toString());
                setValid(true);
            }
        }
        //hide the keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void setData_Legacy(Bundle args) {
        final Question q_data = (Question) args.getSerializable(KEY_DATA);
        if (q_data != null) {
            if (q_data.getRequired()) {
                setValid(false);
                editText_answer.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable ed) {
                        if (ed.toString().trim().length() > 0) {
                            setValid(true);
                        } else {
                            setValid(false);
                        }
                    }
                });
            }
        }

        if (q_data != null) {
            String title = q_data.getQuestionTitle();
            // The key is taken before the "(*) " prefix is added, so it holds the raw title.
            setQuestionKey(title);
            if (q_data.getRequired()) {
                //add the required identifier
                title = "(*) " + title;
            }
            textview_q_title.setText(Html.fromHtml(title));
            populateDescription(q_data, mDescription);
            // This check does not trim. A default of "  " is written to the field; the watcher
            // then marks it invalid, but the setValid(true) below overrides that.
            String df = q_data.getDefaultValue();
            // An empty default leaves a required question invalid; here, as in setData, an empty
            // default is skipped.
            if (df != null && df.length() > 0) {
                editText_answer.setText(df);
                setValid(true);

            }
        }
        //hide the keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

    }

    public int getType() {

        return mType;
    }

    @Override
    public String getAnswer() {

        if (isValid()) {
            // The text is trimmed, so "  42 " is returned as "42".
            return editText_answer.getText().toString().trim();
        } else {
            return "";
        }
    }
}
