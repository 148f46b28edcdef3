package de.braranex.androidsurvey.questionview;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Component;

import de.braranex.androidsurvey.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This question view will display a list of chooseable checkboxes
 */
public class CheckboxQuestionView extends QuestionView {

    private TextView mDescription;
    private LinearLayout linearLayout_checkboxes;
    private Question q_data;
    private final ArrayList<CheckBox> allCb = new ArrayList<CheckBox>();

    public CheckboxQuestionView(Context context) {
        super(context);

        // set the orientation
        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The checkbox layout is added as this view's children; checkboxes are appended to
        // linearLayout_checkboxes later by setData.
        inflater.inflate(R.layout.questionview_checkbox, this, true);

        // find the description text view
        mDescription = findViewById(R.id.textview_description);

        // find the linearlayout where the checkboxes will be for this
        linearLayout_checkboxes = findViewById(R.id.linearLayout_checkboxes);

    }

    @Override
    public void setData(Bundle data) {
        // get the question data from the bundle
        Component q_data = (Component) data.getSerializable(KEY_DATA);
        if (q_data == null) {
            return;
        }
        // With no data the method returns early, so no checkbox is added and validity keeps its
        // previous state.
        setQuestionKey(q_data.getKey());

        // description
        populateDescription(q_data, mDescription);

        // if the question is a required question, then lets not have it be valid at first
        if (q_data.isRequired()) {
            setValid(false);
        }

        // A Component produces exactly one checkbox, labelled with the component's label.
        CheckBox cb = new CheckBox(getContext());
        String title = q_data.getLabel();
        if (q_data.isRequired()) {
            title = "(*) " + title;
        }
        cb.setText(title);
        cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);

        // The default value is expected to be a Boolean; any other type fails at the cast.
        if (q_data.getDefaultValue() != null && ((Boolean) q_data.getDefaultValue()).booleanValue()) {
            cb.setChecked(true);
            // The listener below is not attached yet, so a checked default sets validity here.
            setValid(true);
        }

        cb.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        linearLayout_checkboxes.addView(cb);
        allCb.add(cb);

        // set the on-check-changed listener
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // This passes the local Component; the q_data field is not set on this path.
                boolean valid = checkValidity(q_data);
                setValid(valid);
            }
        });
    }

    @Override
    public void setData_Legacy(Bundle data) {

        // get the question data from the bundle
        q_data = (Question) data.getSerializable(KEY_DATA);
        // The key falls back to "" when the bundle has no question.
        String title = "";
        if (q_data != null) {
            title = q_data.getQuestionTitle();
        }
        setQuestionKey(title);

        if (q_data != null && q_data.getRequired()) {
            title = "(*) " + title;
        }

        // description
        populateDescription(q_data, mDescription);

        // if the question is a required question, then lets not have it be valid at first
        if (q_data.getRequired()) {
            setValid(false);
        }

        List<String> choices = q_data.getChoices();

        // if this question has random choices, lets shuffle them
        if (q_data.getRandomChoices()) {
            // The shuffle changes the returned list itself. Default indices and answer indices
            // then refer to the shuffled, on-screen order.
            Collections.shuffle(choices);
        }

        int index = 0;
        for (String choice : choices) {
            CheckBox cb = new CheckBox(getContext());

            // Parse that data
            cb.setText(Html.fromHtml(choice));
            cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);

            // Default choices are matched by position in the displayed order, starting at 0.
            if (q_data.getDefaultChoices() != null && q_data.getDefaultChoices().contains(index)) {
                cb.setChecked(true);
                // The listener below is not attached yet, so a checked default sets validity here.
                setValid(true);
            }

            cb.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            linearLayout_checkboxes.addView(cb);
            allCb.add(cb);

            // set the on-check-changed listener
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    boolean valid = checkValidity();
                    setValid(valid);
                }
            });
            index++;
        }


    }


    /**
     * Checks to see if this question is still valid
     *
     * @return true if the question is optional or at least one checkbox is checked
     */
    protected boolean checkValidity() {
        // if it is required, lets make sure something has been selected
        if (q_data.getRequired()) {
            // Any single checked box is enough; the order of checking does not matter.
            for (CheckBox cb : allCb) {
                if (cb.isChecked()) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same rule as checkValidity(), but it takes the requirement from a Component instead of the
     * q_data field.
     */
    protected boolean checkValidity(Component q_data) {
        // if it is required, lets make sure something has been selected
        if (q_data.isRequired()) {
            for (CheckBox cb : allCb) {
                if (cb.isChecked()) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Get the answer as the list of checked indices, or an empty string if none
     */
    @Override
    public String getAnswer() {

        if (isValid()) {
            // Checked positions are joined in display order. For example, boxes 0 and 2 checked
            // give "[0,2]".
            String retVal = "[";
            for (int i = 0 ; i < allCb.size(); i++) {
                CheckBox cb = allCb.get(i);
                if (cb.isChecked()) {
                    retVal += i;
                    retVal += ",";
                }
            }
            // remove the last comma
            if (retVal.length() > 1) {
                retVal = retVal.substring(0, retVal.length() - 1);
                retVal += "]";
                return retVal;
            }
        }
        return "";

    }


}
