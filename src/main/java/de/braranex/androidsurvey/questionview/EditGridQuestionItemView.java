/*
 * Builds one grid row: setData reads the row id and the grid's component, then creates and stacks
 * the child question views inside a collapsible container. Every child's validity change re-runs
 * validateUi, so the row is valid only while all of its children are. getAnswer gathers the
 * children's answers into one Answers object keyed by question key. The parent grid numbers the
 * row through setPos and setPosFlag, and the minus, up and down buttons pass the row id to its
 * listeners.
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
import com.androidadvance.androidsurvey.models.component.Component;
import com.google.gson.JsonParser;

import de.braranex.androidsurvey.R;
import de.braranex.androidsurvey.Util;

import java.util.ArrayList;

/**
 * One row of an edit grid. It holds one child view per sub-component and reports delete and move
 * requests to its parent, using mItemId to identify the row.
 */
public class EditGridQuestionItemView extends QuestionView
{

    protected TextView listview_item_title;
    protected Button buttonMinus;
    protected Button buttonUp;
    protected Button buttonDown;
    /**
     * One-based row number shown in the title; the parent sets it through setPos.
     */
    protected int pos = 1;

    protected ImageView spoilerIcon;


    private LinearLayout mTitleLayout;
    private LinearLayout mContainer;
    private ArrayList<QuestionView> mViewsList;
    /**
     * Row id from the KEY_WORKORDERID argument; it is cast to int when sent to listeners, and the
     * parent looks rows up by it.
     */
    public long mItemId;


    /**
     * Listeners are kept in the order they were added, and each one is called on every request.
     */
    private ArrayList<OnItemDeleteListener> deleteListeners = new ArrayList<>();
    private ArrayList<OnItemMoveListener> moveListeners = new ArrayList<>();

    Component mComponent = null;

    public EditGridQuestionItemView(Context context)
    {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_editgrid_item, this, true);

        listview_item_title = findViewById(R.id.editgrid_item_title);
        spoilerIcon = findViewById(R.id.spoilerIcon);
        mContainer = findViewById(R.id.editgrid_item_container);
        mTitleLayout = findViewById(R.id.titleLayout);
        buttonMinus = findViewById(R.id.buttonMinus);
        buttonUp = findViewById(R.id.buttonUp);
        buttonDown = findViewById(R.id.buttonDown);

        buttonMinus.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The minus button sends a delete request, not a validity change.
                notifyDeleteListeners((int) mItemId);
            }
        });


        buttonUp.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // -1 asks the parent to move this row one place up; the down button sends 1.
                notifyMoveListeners((int) mItemId, -1);
            }
        });
        buttonDown.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                notifyMoveListeners((int) mItemId, 1);
            }
        });
        // Tapping the title bar collapses or expands the row's child views.
        mTitleLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleVisibility();
            }
        });

        mViewsList = new ArrayList<>();
    }


    @Override
    public void setData(Bundle args)
    {
        // The id must be read before the children are built, because addQuestionView puts it into
        // each child's question id.
        mItemId = args.getLong(KEY_WORKORDERID);
        mComponent = (Component) args.getSerializable(KEY_DATA);

        if (mComponent != null)
        {
            // The row stays invalid while its children are added; validateUi then sets the real
            // state.
            setValid(false);
            for (Component item : mComponent.getComponents())
            {
                // Util.getQuestionView chooses the view class for each sub-component.
                addQuestionView(Util.getQuestionView(getContext(), item), item);
            }
        }
        // With no component there are no children, and an empty list makes the row valid.
        validateUi();
    }
    @Override
    public void setData_Legacy(Bundle args)
    {
        // In the older format only the row id is read; no children are built.
        mItemId = args.getLong(KEY_WORKORDERID);
    }


    @Override
    public String getAnswer()
    {
        Answers answers = new Answers();

        for (QuestionView v : mViewsList)
        {

            // Read-only text children (TYPE_TEXTVIEW) give no answer and are skipped.
            if ((v instanceof TextQuestionView) && (((TextQuestionView)v).getType() == TextQuestionView.TYPE_TEXTVIEW))
            {
                continue;
            }

            if (v instanceof ListQuestionView)
            {
                // A list child's answer is the text of a JSON array, so it is parsed and stored as
                // an array instead of a string; Gson's getAsJsonArray throws if that text is not
                // an array.
                answers.put_answer_object(v.getQuestionKey(), new JsonParser().parse(v.getAnswer()).getAsJsonArray());
            }
            else
            {
                // All other children are stored as plain string answers under their question key.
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

        if (mComponent != null) {
            // For position 3 the title reads " #3"; without a component the title is left as it
            // is.
            listview_item_title.setText(" #" + pos);
        }

        
    }

    public void toggleVisibility() {
        // Only GONE and VISIBLE are toggled; a container in any other state is left alone. The
        // icon shows expand_more when open and chevron_right when collapsed.
        if(mContainer.getVisibility() == View.GONE) {
            mContainer.setVisibility(View.VISIBLE);
            spoilerIcon.setImageResource(R.drawable.expand_more);
        } else if (mContainer.getVisibility() == View.VISIBLE) {
            mContainer.setVisibility(View.GONE);
            spoilerIcon.setImageResource(R.drawable.chevron_right);
        }
    }


    public void setPosFlag(boolean first, boolean last)
    {

            // INVISIBLE keeps the button's space so rows stay aligned; a single row, being both
            // first and last, hides both buttons.
            buttonUp.setVisibility( (first) ? INVISIBLE : VISIBLE);

            buttonDown.setVisibility( (last) ? INVISIBLE : VISIBLE);

    }

    private void addQuestionView(QuestionView view, Component question)
    {
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATA, question);
        args.putString(KEY_STYLE, "");
        // Every child gets 1 here; the row id goes into KEY_QUESTIONID instead, so key "name",
        // label "Name" and row 4 give "name_Name_4".
        args.putLong(KEY_WORKORDERID, 1);
        args.putString(KEY_QUESTIONID, question.getKey() + "_" + question.getLabel() + "_" + mItemId);

        view.setData(args);

        // Any change in a child's validity re-checks the whole row.
        view.addValidityChangedListener(new OnValidityChangedListener() {
            @Override
            public void onValidityChanged(boolean isValid) {
                validateUi();
            }
        });

        // mViewsList keeps the same order as the container, and getAnswer and validateUi read it
        // in that order.
        mViewsList.add(view);
        mContainer.addView(view);

    }


    private void addQuestionView(QuestionView view, Question question)
    {
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATA, question);
        args.putString(KEY_STYLE, "");
        args.putLong(KEY_WORKORDERID, 1);
        args.putString(KEY_QUESTIONID, question.getId() + "_" + question.getQuestionTitle() + "_" + mItemId);

        view.setData(args);

        view.addValidityChangedListener(new OnValidityChangedListener()
        {
            @Override
            public void onValidityChanged(boolean isValid)
            {
                validateUi();
            }
        });

        mViewsList.add(view);
        mContainer.addView(view);

    }

    private void validateUi()
    {
        // The first invalid child makes the row invalid; a row without children counts as valid.
        for (QuestionView item : mViewsList)
        {
            if (item.isValid() == false)
            {
                setValid(false);
                return;
            }
        }
        setValid(true);
    }


    public void addDeleteListener(OnItemDeleteListener listener)
    {
        deleteListeners.add(listener);
    }


    public void removeDeleteListener(OnItemDeleteListener listener)
    {
        deleteListeners.remove(listener);
    }

    /**
     * Called from the minus button with the row id narrowed to int; the listeners carry out the
     * delete.
     */
    protected synchronized void notifyDeleteListeners(int id)
    {
        for (OnItemDeleteListener l: deleteListeners)
        {
            l.OnItemDelete(id);
        }
    }

    public interface OnItemDeleteListener {
        void OnItemDelete(int id);
    }

    public void addMoveListener(OnItemMoveListener listener)
    {
        moveListeners.add(listener);
    }


    public void removeMoveListener(OnItemMoveListener listener)
    {
        moveListeners.remove(listener);
    }

    /**
     * move is -1 from the up button and 1 from the down button.
     */
    protected synchronized void notifyMoveListeners(int id, int move)
    {
        for (OnItemMoveListener l: moveListeners)
        {
            l.OnItemMove(id, move);
        }
    }

    public interface OnItemMoveListener {
        void OnItemMove(int id, int move);
    }


}
