/*
 * Builds one entry of a list question. setData_Legacy reads an item id and a Question, creates a
 * view for each sub-question through Util.getQuestionView, and stacks them in a collapsible
 * container. Each child's validity change re-runs validateUi, so the entry is valid only while
 * every child is. getAnswer merges the child answers into one JSON object. The owning list sets
 * pos and the arrow flags, and the minus, up and down buttons only notify listeners, so deleting
 * and reordering are done by whoever listens.
 */
package de.braranex.androidsurvey.questionview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidadvance.androidsurvey.Answers;
import com.androidadvance.androidsurvey.models.Question;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import de.braranex.androidsurvey.R;
import de.braranex.androidsurvey.Util;

import java.util.ArrayList;

/**
 * One repeatable entry of a list question. It holds the views built from the question's
 * sub-questions and reports delete and move requests to listeners, identified by mItemId.
 */
public class ListQuestionItemView extends QuestionView {
    private LinearLayout mContainer;
    private LinearLayout mTitleLayout;
    protected TextView listview_item_title;
    protected ImageView spoilerIcon;
    protected Button buttonMinus;
    protected Button buttonUp;
    protected Button buttonDown;
    private ArrayList<OnItemDeleteListener> deleteListeners;
    private ArrayList<OnItemMoveListener> moveListeners;
    /**
     * Read from KEY_WORKORDERID and narrowed to int whenever it is passed to listeners.
     */
    public long mItemId;
    private ArrayList<QuestionView> mViewsList;
    /**
     * A 1-based display position, shown in the title as "#pos" and separate from mItemId.
     */
    protected int pos=1;
    Question question=null;


    public ListQuestionItemView(Context context) {
        super(context);
        deleteListeners = new ArrayList<>();
        moveListeners = new ArrayList<>();
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_list_item, this, true);
        listview_item_title = findViewById(R.id.listview_item_title);
        spoilerIcon = findViewById(R.id.spoilerIcon);
        mContainer = findViewById(R.id.listview__item_container);
        mTitleLayout = findViewById(R.id.titleLayout);
        buttonMinus = findViewById(R.id.buttonMinus);
        buttonUp = findViewById(R.id.buttonUp);
        buttonDown = findViewById(R.id.buttonDown);
        buttonMinus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                notifyDeleteListeners((int) mItemId);
            }
        });
        buttonUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 asks for a move one step toward the top of the list.
                notifyMoveListeners((int) mItemId,-1);
            }
        });
        buttonDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // +1 asks for a move one step toward the bottom.
                notifyMoveListeners((int) mItemId,1);
            }
        });
        mTitleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVisibility();
            }
        });
        mViewsList = new ArrayList<>();
    }

    @Override
    public void setData(Bundle bundle) {
        // nothing needed
    }

    @Override
    public void setData_Legacy(Bundle bundle) {
        this.mItemId = bundle.getLong(KEY_WORKORDERID);

        question = (Question) bundle.getSerializable(KEY_DATA);

        // only build sub questions if there is data
        if (question != null) {
            // Starts invalid while children are added; validateUi below recomputes the state, and
            // an item with no children ends up valid.
            setValid(false);

            // add sub questions
            ArrayList<Question> questions = question.getQuestions();
            for (Question q : questions) {
                QuestionView view = Util.getQuestionView(getContext(), q);
                addQuestionView(view, q);
            }
        }
        validateUi();
        updateTitle();
    }

    @Override
    public String getAnswer() {
        Answers answers = new Answers();

        for (QuestionView v : mViewsList) {
            // read-only text questions (TYPE_TEXTVIEW) are skipped
            if (v instanceof TextQuestionView && ((TextQuestionView)v).getType() == TextQuestionView.TYPE_TEXTVIEW)
                continue;
            // A child list answers with a JSON array string such as "[{...},{...}]"; it is parsed
            // so it is nested as an array rather than stored as a quoted string.
            if (v instanceof  ListQuestionView) {
                JsonParser parser = new JsonParser();
                String ans  = v.getAnswer();
                JsonArray listAnswer = parser.parse(ans).getAsJsonArray();
                answers.put_answer_object(v.getQuestionKey(), listAnswer);
            } else {
                answers.put_answer(v.getQuestionKey(), v.getAnswer());
            }
        }
        return answers.get_json_object();
    }

    public void setPos(int pos)
    {
        this.pos = pos;
        updateTitle();
    }

    public void updateTitle()
    {
        if (question != null)
        {
            // For example, the title "Pipe" at pos 3 shows "Pipe #3".
            listview_item_title.setText(question.getQuestionTitle()+" #"+pos);
        }

    }

    public void toggleVisibility(){
        // Only GONE and VISIBLE are toggled; a container that is INVISIBLE is left as it is. The
        // icon shows expand_more when open and chevron_right when closed.
        if(mContainer.getVisibility()==View.GONE){
            mContainer.setVisibility(View.VISIBLE);
            spoilerIcon.setImageResource(R.drawable.expand_more);
        }else if(mContainer.getVisibility()==View.VISIBLE){
            mContainer.setVisibility(View.GONE);
            spoilerIcon.setImageResource(R.drawable.chevron_right);
        }

    }

    public void setPosFlag(boolean isFirst,boolean isLast){
        int visibility;
        // INVISIBLE rather than GONE keeps the button's space in the layout. The first item has no
        // up arrow and the last has no down arrow.
        visibility = isFirst?INVISIBLE:VISIBLE;
        buttonUp.setVisibility(visibility);
        visibility = isLast?INVISIBLE:VISIBLE;
        buttonDown.setVisibility(visibility);
    }

    private void addQuestionView(QuestionView view, Question q) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATA, q);
        args.putString(KEY_STYLE, "");
        // Every child gets workorder id 1, while its question id joins the sub-question id, title
        // and this item's id; for example, id 5, title "Length" and item 2 give "5_Length_2".
        args.putLong(KEY_WORKORDERID, 1);
        args.putString(KEY_QUESTIONID,  q.getId()+"_"+q.getQuestionTitle()+"_"+mItemId);
        // Children are filled through setData, not setData_Legacy.
        view.setData(args);
        view.addValidityChangedListener(new OnValidityChangedListener() {

            public void onValidityChanged(boolean isValid) {
                validateUi();
            }

        });
        // mViewsList keeps the same order as the container, and getAnswer writes answers in that
        // order.
        mViewsList.add(view);
        mContainer.addView(view);
    }

    /**
     * Stops at the first invalid child; with no children the item counts as valid.
     */
    private void validateUi() {
        for (QuestionView item : mViewsList) {
            // if not valid, set invalid
            if (!item.isValid()) {
                this.setValid(false);
                return;
            }
        }
        this.setValid(true);
    }

    public void addDeleteListener(OnItemDeleteListener listener) {
        deleteListeners.add(listener);
    }

    public void removeDeleteListener(OnItemDeleteListener listener) {
        deleteListeners.remove(listener);
    }

    protected synchronized void notifyDeleteListeners(int id) {

        // Listeners are called in the order they were registered.
        for (OnItemDeleteListener listener : deleteListeners) {
            listener.OnItemDelete(id);
        }
    }

    /**
     * id is the item's mItemId narrowed to int.
     */
    public interface OnItemDeleteListener {
        void OnItemDelete(int id);
    }

    public void addMoveListener(OnItemMoveListener listener) {
        moveListeners.add(listener);
    }

    public void removeMoveListener(OnItemMoveListener listener) {
        moveListeners.remove(listener);
    }

    protected synchronized void notifyMoveListeners(int id,int pos) {

        for (OnItemMoveListener listener : moveListeners) {
            listener.OnItemMove(id,pos);
        }
    }

    /**
     * pos is a step offset, -1 for up and +1 for down, not a target position.
     */
    public interface OnItemMoveListener {
        void OnItemMove(int id,int pos);
    }
}
