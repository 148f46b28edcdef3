/*
 * Base for survey question views: a LinearLayout that holds a question key, an answer string and a
 * validity flag with change listeners. Subclasses fill their widgets from a Bundle in setData or
 * setData_Legacy, using the KEY_ constants, and report validity through setValid, which notifies
 * listeners only when the flag flips. getJsonElement turns the answer string into a Gson element,
 * either parsed or wrapped as a string.
 */
package de.braranex.androidsurvey.questionview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Component;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

abstract public class QuestionView extends LinearLayout {

    /**
     * Bundle keys read by subclasses in setData; KEY_DATA holds the serialized question model.
     */
    public static final String KEY_WORKORDERID = "WORKORDERID";
    public static final String KEY_WORKORDERREMOTEDBID = "WORKORDERREMOTEDBID";
    public static final String KEY_QUESTIONID = "QUESTIONID";
    public static final String KEY_DATA = "data";
    public static final String KEY_STYLE = "style";
    private String mQuestionKey;

    public interface OnValidityChangedListener {
        void onValidityChanged(boolean valid);
    }

    /**
     * Chooses in getJsonElement whether the answer is parsed as JSON or wrapped as a string.
     */
    public enum AnswerType {
        STRING, JSON_ELEMENT
    };


    private long mWorkOrderId;

    public QuestionView(Context context) {
        super(context, null);
    }

    public QuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionView(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public QuestionView(Context context, AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private ArrayList<OnValidityChangedListener> listeners = new ArrayList<>();
    /**
     * Starts true, so a view that never calls setValid counts as valid.
     */
    private boolean valid = true;

    /**
     * Returns the current validity state of the control.
     *
     * @return true, if the control is valid (i.e. all information has been properly filled in)
     * false, otherwise
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Derived classes can set this to false if they report an invalid state.
     * Listeners are only notified when the value changes.
     *
     * @param valid the new validity state
     */
    protected void setValid(boolean valid) {
        if (this.valid != valid) {
            this.valid = valid;

            notifyValidityChangedListeners(valid);
        }
    }

    public void addValidityChangedListener(OnValidityChangedListener listener) {
        listeners.add(listener);
    }

    public void removeValidityChangedListener(OnValidityChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls listeners in the order they were added, on the caller's thread; a listener added twice
     * is called twice.
     */
    protected synchronized void notifyValidityChangedListeners(boolean valid) {
        for (OnValidityChangedListener l : listeners) {
            l.onValidityChanged(valid);
        }
    }

    public String getQuestionKey() {
        return mQuestionKey;
    }

    protected void setQuestionKey(String questionKey) {
        this.mQuestionKey = questionKey;
    }

    /**
     * A null or empty description hides the view with GONE so it takes no space; otherwise the
     * text is rendered as HTML.
     */
    public void populateDescription(Question question, TextView description) {
        if ((question.getDescription() == null)
                || question.getDescription().length() == 0) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(Html.fromHtml(question.getDescription()));
        }
    }

    /**
     * Applies the same rule to the Component model.
     */
    public void populateDescription(Component question, TextView description) {
        if ((question.getDescription() == null)
                || question.getDescription().length() == 0) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(Html.fromHtml(question.getDescription()));
        }
    }

    public abstract void setData_Legacy(final Bundle args);

    public abstract void setData(final Bundle args);

    private String mAnswer;
    /**
     * Defaults to JSON_ELEMENT, so getJsonElement parses getAnswer() unless getAnswerType is
     * overridden.
     */
    private AnswerType mAnswerType = AnswerType.JSON_ELEMENT;

    public String getAnswer() {
        return mAnswer;
    }

    protected void setAnswer(String answer) {
        this.mAnswer = answer;
    }

    /**
     * Goes through getAnswer(), so a subclass override supplies the text. For example, the answer
     * [1] becomes a JSON array holding one number, while with STRING the same text becomes the
     * string primitive "[1]".
     */
    public JsonElement getJsonElement() {
        if (getAnswerType() == AnswerType.JSON_ELEMENT)
            return JsonParser.parseString(getAnswer());
        else
            return new JsonPrimitive(getAnswer());
    }

    public AnswerType getAnswerType() {
        return mAnswerType;
    }

    public long getWorkOrderId() {
        return mWorkOrderId;
    }

    protected void setWorkOrderId(long mWorkOrderId) {
        this.mWorkOrderId = mWorkOrderId;
    }

}
