/*
 * Shows a single-choice question as a radio group built at run time from the question's choices.
 * setData builds the buttons from the Radio model and answers with the chosen value's text.
 * setData_Legacy builds them from the old Question model, may shuffle and preselect them, and
 * answers with the chosen button's position in brackets. The legacy flag set by whichever method
 * ran last picks the answer format, and every check change recomputes validity through
 * checkValidity and setValid.
 */
package de.braranex.androidsurvey.questionview;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.Value;
import com.androidadvance.androidsurvey.models.component.Radio;

import de.braranex.androidsurvey.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class RadioboxesQuestionView extends QuestionView {

    /**
     * Buttons in the order they were added; legacy answers use positions in this list.
     */
    private final ArrayList<RadioButton> allRb = new ArrayList<>();
    /**
     * Maps a button's view id to its choice value's text; only setData fills it.
     */
    private final Hashtable<Integer,String> values = new Hashtable<>();

    private TextView textview_q_title;
    private TextView mDescription;
    private RadioGroup radioGroup;

    public RadioboxesQuestionView(Context context) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_radioboxes, this, true);

        textview_q_title = findViewById(R.id.textview_q_title);
        mDescription = findViewById(R.id.textview_description);
        radioGroup = findViewById(R.id.radioGroup);

    }

    private boolean legacy = false;

    @Override
    public void setData(final Bundle args) {
        final Radio q_data = (Radio) args.getSerializable(KEY_DATA);
        legacy = false;
        if (q_data != null) {
            String title = q_data.getLabel();
            setQuestionKey(q_data.getKey());

            if (q_data.isRequired()) {
                title = "(*) " + title;
                // A required question starts invalid until a button is checked.
                setValid(false);
            }

            textview_q_title.setText(title);
            populateDescription(q_data, mDescription);

            List<Value> choices = q_data.getValues();

            int i = 0;
            for (Value choice : choices) {

                final RadioButton rb = new RadioButton(getContext());
                rb.setText(Html.fromHtml(choice.getLabel()));
                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                rb.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                radioGroup.addView(rb);
                allRb.add(rb);

                // The id is read after addView because RadioGroup gives a child without an id a
                // generated one when it is added, so each button gets its own key here.
                values.put(rb.getId(), choice.getValue().toString());

                i++;

                // Runs for both the unchecked and the newly checked button; both give the same
                // result, and setValid only notifies on a change.
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        boolean valid = checkValidity(q_data.isRequired());
                        setValid(valid);
                    }
                });
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setData_Legacy(final Bundle args) {
        final Question q_data = (Question) args.getSerializable(KEY_DATA);
        legacy = true;
        if (q_data != null) {
            String title = q_data.getQuestionTitle();
            // The key is the plain title, taken before the (*) prefix is added.
            setQuestionKey(title);

            if (q_data.getRequired()) {
                title = "(*) " + title;
                setValid(false);
            }

            textview_q_title.setText(title);
            populateDescription(q_data, mDescription);

            List<String> choices = q_data.getChoices();

            if (q_data.getRandomChoices()) {
                // Shuffled before the buttons are built, so positions in allRb and the
                // default-choice indexes refer to the shuffled order.
                Collections.shuffle(choices);
            }

            List<Integer> defaultChoices = q_data.getDefaultChoices();
            List<Integer> defaultChoicesIds = new ArrayList<>();

            int i = 0;
            for (String choice : choices) {

                final RadioButton rb = new RadioButton(getContext());
                rb.setText(Html.fromHtml(choice));
                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                rb.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                radioGroup.addView(rb);
                allRb.add(rb);

                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        boolean valid = checkValidity(q_data.getRequired());
                        setValid(valid);
                    }
                });

                // defaultChoices holds positions; [2] with three choices preselects the third
                // button. Only the first match is checked, since a radio group allows one.
                if (defaultChoices.contains(i)) {
                    defaultChoicesIds.add(rb.getId());
                }
                i++;
            }
            if (!defaultChoicesIds.isEmpty()) {
                radioGroup.check(defaultChoicesIds.get(0));
            }
        }
    }

    /**
     * Required means at least one button is checked, and the loop stops at the first checked one.
     * With no buttons a required question is invalid, while an optional one is always valid.
     */
    protected boolean checkValidity(boolean required) {
        if (required) {
            boolean atLeastOneIsChecked = false;
            for (RadioButton rb : allRb) {
                atLeastOneIsChecked = rb.isChecked();
                if (atLeastOneIsChecked)
                    break;
            }
            return atLeastOneIsChecked;
        }
        else
            return true;
    }

    /**
     * Returns the value text of the first checked button, or an empty string when the view is
     * invalid, nothing is checked or the id has no value.
     */
    @Override
    public String getAnswer() {
        if (legacy)
            return getAnswer_Legacy();

        if (isValid()) {
            RadioButton rb;
            for (int i=0; i<allRb.size(); i++) {
                rb = allRb.get(i);
                if (rb.isChecked()) {
                    Object value = values.get(rb.getId());
                    if (value != null)
                        return value.toString();

                    break;
                }
            }
        }

        return "";
    }

    /**
     * Builds a bracketed list of checked positions: with the second button checked the result is
     * [1]. When nothing is checked only [ is built; its length is 1, so an empty string is
     * returned instead.
     */
    public String getAnswer_Legacy() {

        String retVal;
        if (isValid()) {

            retVal = "[";
            for (int i=0; i<allRb.size(); i++) {
                RadioButton rb = allRb.get(i);
                if (rb.isChecked()) {
                    retVal += i;
                    retVal += ",";
                }
            }
            // remove the last comma
            if (retVal.length()>1) {
                retVal = retVal.substring(0, retVal.length()-1);
                retVal += "]";
                return retVal;
            }
        }

        return "";
    }
}
