/*
 * Renders a multiple-choice question from a serialized Question as one CheckBox per choice, and
 * answers with the positions of the checked boxes. setData_Legacy fills in the title, description
 * and boxes, and gives each box a listener that recomputes validity through checkValidity.
 * getAnswer reads the same allCb list, whose order is the display order after any shuffle. setData
 * does nothing, so only setData_Legacy fills the view.
 */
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

import de.braranex.androidsurvey.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CheckboxesQuestionView extends QuestionView {

    private TextView textview_q_title;
    private TextView mDescription;
    private LinearLayout linearLayout_checkboxes;
    /**
     * Boxes in display order; the answer reports a box's index in this list, and checkValidity
     * scans all of it.
     */
    private final ArrayList<CheckBox> allCb = new ArrayList<>();
    private Question q_data;

    public CheckboxesQuestionView(Context context) { // inflar aqui o layout..
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_checkboxes, this, true);
        textview_q_title =  findViewById(R.id.textview_q_title);
        mDescription =findViewById(R.id.textview_description);
        linearLayout_checkboxes = findViewById(R.id.linearLayout_checkboxes);
    }

    @Override
    public void setData(Bundle b) {
    }

    @Override
    public void setData_Legacy(Bundle b) {
        q_data = (Question) b.getSerializable(KEY_DATA);

        String title = ( q_data != null) ? q_data.getQuestionTitle() : "";

        // The key is the title before the "(*) " prefix is added, so a required question's key
        // carries no marker.
        setQuestionKey(title);
        if (q_data != null &&
                q_data.getRequired()) {
            title = "(*) " + title;
        }
        textview_q_title.setText(title);
        populateDescription(q_data, mDescription);
        // A required question starts invalid and only becomes valid once a box is checked, by a
        // default or by the user.
        if(q_data.getRequired()) {
            setValid(false);
        }
        List<String> choices = q_data.getChoices();

        if(q_data.getRandomChoices()){
            // Shuffling happens before the loop, so default indices and answer indices both refer
            // to the shuffled display order rather than the original choice order.
            Collections.shuffle(choices);
        }

        /*to get index of the option selected earlier*/
        int index_counter = 0;

        for(String choice:choices){

            CheckBox cb = new CheckBox(getContext());
            cb.setText(Html.fromHtml(choice));
            cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            /* Highlighting previously selected options*/
            if((q_data.getDefaultChoices() != null)&&(q_data.getDefaultChoices().contains(index_counter))){
                cb.setChecked(true);
                // The listener below is not attached yet, so a checked default sets validity here.
                setValid(true);
            }

            cb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout_checkboxes.addView(cb);
            allCb.add(cb);
            // watch for checked


            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean valid = checkValidity();
                    setValid(valid);
                }
            });

            index_counter++;
        }
    }

    /**
     * Required means at least one box is checked, so a required question with no choices is never
     * valid; an optional question is always valid.
     */
    protected boolean checkValidity() {
        if(q_data.getRequired() == true) {
            boolean checked = false;
            for (CheckBox cb : allCb) {
                if (cb.isChecked()) {
                    checked = true;
                    break;
                }
            }
            return checked;
        }

        return true;
    }

    @Override
    public String getAnswer() {
        String retVal ="";
        if(isValid()) {
            retVal = "[";
            for (int i = 0; i < allCb.size(); i++) {
                CheckBox cb = allCb.get(i);
                if (cb.isChecked()) {
                    retVal += i;
                    retVal += ",";
                }
            }
            // With boxes 0 and 2 checked the text is "[0,2," and becomes "[0,2]"; with none
            // checked it is only "[" (length 1), so the answer is "".
            if ( retVal.length() > 1) {
                retVal = retVal.substring(0, retVal.length() - 1);
                retVal += "]";
            }
            else {
                retVal = "";
            }
        }
        return retVal;
    }
}
