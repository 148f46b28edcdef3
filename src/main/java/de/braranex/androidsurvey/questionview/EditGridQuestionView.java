/*
 * Manages a variable-length list of rows for a grid question, each row an EditGridQuestionItemView
 * built from the same component. The plus button adds rows, and each row's delete, move and
 * validity events call back into deleteItem, moveItem and validateUi. In the component path
 * mViewsList holds the row views in the same order as mContainer, so each change updates both and
 * then renumbers rows through updatePositions. When setData_Legacy supplied a Question instead,
 * the _Legacy methods build ListQuestionItemView rows. getAnswer joins the rows' answers into a
 * bracketed, comma-separated string.
 */
package de.braranex.androidsurvey.questionview;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Component;

import de.braranex.androidsurvey.R;

import java.util.ArrayList;
import java.util.Collections;

public class EditGridQuestionView extends QuestionView
{


    protected TextView mTitle;
    protected TextView mDescription;
    protected Button buttonPlus;

    private LinearLayout mContainer;
    private ArrayList<EditGridQuestionItemView> mViewsList;
    /**
     * Static, so these limits are shared by every grid; they apply whenever the question gives no
     * bound, and setData adds defaultMin rows up front.
     */
    public static int defaultMin = 0;
    public static int defaultMax = 100;

    /**
     * Ids grow with each added row and are never reused, so a row keeps its id after others are
     * deleted or moved; rows are found by id, not by position.
     */
    protected long nextItemId = 0;
    /**
     * Non-null only after setData with a component; the plus button uses it to choose between the
     * two add paths.
     */
    protected Component mComponent;

    protected Question question;

    public EditGridQuestionView(Context context)
    {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_editgrid, this, true);

        mTitle = findViewById(R.id.editgrid_title);
        mDescription = findViewById(R.id.editgrid_description);
        mContainer = findViewById(R.id.editgrid_container);

        buttonPlus = findViewById(R.id.buttonPlus);
        buttonPlus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // A question of the older format (setData_Legacy) adds its rows the older way.
                if (mComponent == null)
                {
                    addItem_Legacy();
                }
                else
                {
                    addItem();
                }
            }
        });


        mViewsList = new ArrayList<EditGridQuestionItemView>();
    }

    public void addItem() {
        int max = defaultMax;

        try
        {
            // question is set only by setData_Legacy, so on the component path this call throws
            // and the catch keeps defaultMax.
            max = question.getMax();
        }
        catch (Exception e)
        {
            // Fail silently, default is set
        }


        // With max 3 and three rows, 3 <= 3 refuses a fourth row.
        if (max <= mViewsList.size())
        {
            Toast.makeText(this.getContext(), "Unable to add item. Maximum: " + max, Toast.LENGTH_LONG).show();
            return;
        }

        EditGridQuestionItemView view = new EditGridQuestionItemView(getContext());

        Bundle args = new Bundle();
        args.putSerializable(KEY_DATA, mComponent);
        args.putString(KEY_STYLE, "");
        // The post-increment gives the first row id 0, the next 1, and so on.
        args.putLong(KEY_WORKORDERID, nextItemId++);
        args.putString(KEY_QUESTIONID, mComponent.getKey());

        view.setData(args);


        // Row events arrive with the row id; deletes and moves are then resolved by id through
        // getIndexByID.
        view.addDeleteListener(new EditGridQuestionItemView.OnItemDeleteListener()
        {
            @Override
            public void OnItemDelete(int id)
            {
                deleteItem(id);
            }
        });

        view.addValidityChangedListener(new OnValidityChangedListener()
        {
            @Override
            public void onValidityChanged(boolean isValid)
            {
                validateUi();
            }
        });

        view.addMoveListener(new EditGridQuestionItemView.OnItemMoveListener()
        {
            @Override
            public void OnItemMove(int id, int move)
            {
                moveItem(id, move);
            }
        });


        // The row is numbered before it joins the list; updatePositions then renumbers all rows
        // and hides the first row's up button and the last row's down button.
        view.setPos(mViewsList.size() + 1);
        mViewsList.add(view);
        mContainer.addView(view);
        updatePositions();
        // The new row's validity feeds into the grid's, so the grid is re-checked after every add.
        validateUi();
    }


    public void deleteItem(int id) {
        int min = defaultMin;
        try
        {
            min = question.getMin();
        }
        catch (Exception e)
        {
            // Fail silently
        }

        // Rows are counted before the delete: with min 1 and one row, 1 >= 1 refuses; with min 0
        // and one row, the delete goes ahead.
        if (min >= mViewsList.size())
        {
            Toast.makeText(this.getContext(), "Unable to delete item. Minimum: " + min, Toast.LENGTH_LONG).show();
            return;
        }

        /*
         * Search item by ID
         */


        int index = getIndexByID(id);

        // The same index is used for the container and the list, which relies on both holding the
        // rows in the same order.
        mContainer.removeViewAt(index);
        mViewsList.remove(index);

        updatePositions();
        validateUi();
    }

    public void addItem_Legacy() {
        int max = defaultMax;

        try
        {
            max = question.getMax();
        }
        catch (Exception e)
        {
            // Fail silently, default is set
        }


        if (max <= mViewsList.size())
        {
            Toast.makeText(this.getContext(), "Unable to add item. Maximum: " + max, Toast.LENGTH_LONG).show();
            return;
        }

        ListQuestionItemView view = new ListQuestionItemView(getContext());

        Bundle args = new Bundle();
        // The row receives the whole Question and the next row id, just as addItem passes the
        // component.
        args.putSerializable(KEY_DATA, question);
        args.putString(KEY_STYLE, "");
        args.putLong(KEY_WORKORDERID, nextItemId++);
        args.putString(KEY_QUESTIONID, question.getId());

        view.setData(args);


        view.addDeleteListener(new ListQuestionItemView.OnItemDeleteListener()
        {
            @Override
            public void OnItemDelete(int id)
            {
                deleteItem_Legacy(id);
            }
        });

        view.addValidityChangedListener(new QuestionView.OnValidityChangedListener()
        {
            @Override
            public void onValidityChanged(boolean isValid)
            {
                validateUi();
            }
        });

        view.addMoveListener(new ListQuestionItemView.OnItemMoveListener()
        {
            @Override
            public void OnItemMove(int id, int move)
            {
                moveItem(id, move);
            }
        });

        view.setPos(mViewsList.size() + 1);
        mContainer.addView(view);
        updatePositions();
        validateUi();
    }


    public void deleteItem_Legacy(int id) {
        int min = defaultMin;
        try
        {
            min = question.getMin();
        }
        catch (Exception e)
        {
            // Fail silently
        }

        if (min >= mViewsList.size())
        {
            Toast.makeText(this.getContext(), "Unable to delete item. Minimum: " + min, Toast.LENGTH_LONG).show();
            return;
        }

        /*
         * Search item by ID
         */

        int index = getIndexByID(id);

        mContainer.removeViewAt(index);
        mViewsList.remove(index);

        updatePositions();
        validateUi();
    }


    /**
     * Called by a row with its id and -1 or 1. Moving the row at index 2 up gives newIndex 1; list
     * entries 1 and 2 swap, and the view at index 2 is re-inserted at index 1.
     */
    public void moveItem(int id, int move) {

        // Position in ArrayList
        int index = getIndexByID(id);
        // newIndex is the neighbour index; a move that would leave the list is ignored.
        int newIndex = index + move;

        // MinMax check
        if ( (newIndex >= mViewsList.size()) || (newIndex < 0))
        {
            return;
        }

        Collections.swap(mViewsList, index, newIndex);

        // Change displayed position
        View v = mContainer.getChildAt(index);
        mContainer.removeViewAt(index);
        // Removing first and then inserting at newIndex moves the view next to its neighbour, which
        // matches the swap for a one-place move.
        mContainer.addView(v, newIndex);

        // Renumbering refreshes titles and move buttons; validity is not re-checked because the
        // set of rows is unchanged.
        updatePositions();
    }




    /**
     * Numbers rows from 1 in list order and flags only the first and last. With three rows the
     * positions are 1, 2 and 3; row 1 hides up and row 3 hides down.
     */
    protected void updatePositions()
    {
        for(int i = 0; i < mViewsList.size(); i++)
        {
            mViewsList.get(i).setPos(i+1);

            mViewsList.get(i).setPosFlag(i == 0, i == mViewsList.size()-1);

        }
    }


    @Override
    public void setData(Bundle args)
    {
        mComponent = (Component) args.getSerializable(KEY_DATA);

        if (mComponent != null)
        {

            setQuestionKey(mComponent.getKey());


            String title = mComponent.getLabel();
            // A required grid shows its label prefixed with "(*) ".
            if (mComponent.isRequired())
            {
                //add the required identifier
                title = "(*) " + title;
            }

            mTitle.setText(Html.fromHtml(title));

            populateDescription(mComponent, mDescription);


            // Rows are added only after mComponent is set, because addItem reads it for every row;
            // the count comes from defaultMin, not from the component.
            for (int i = 0; i < defaultMin; i++)
            {
                addItem();
            }

        }
    }

    @Override
    public void setData_Legacy(Bundle args)
    {
        question = (Question) args.getSerializable(KEY_DATA);

        if (question != null)
        {

            // Question title
            String title = question.getQuestionTitle();
            // In the older format the question title also serves as the question key.
            setQuestionKey(title);

            mTitle.setText(Html.fromHtml(title));

            populateDescription(question, mDescription);


            int min = defaultMin;
            try
            {
                min = question.getMin();
            }
            catch (Exception e)
            {
                // Fail silently, default is set
            }

            // Legacy rows come from the question, so addItem_Legacy is used; addItem needs
            // mComponent, which this method does not set.
            for (int i = 0; i < min; i++)
            {
                addItem_Legacy();
            }

        }
    }



    /**
     * The grid is valid only if every row in mViewsList is valid; an empty grid counts as valid.
     */
    private void validateUi()
    {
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


    /*
     * Json array of the item answers
     */
    @Override
   public String getAnswer()
  {
      // Row answers are joined as they are: answers A and B give "[A,B]", and no rows give "[]".
      ArrayList<String> answers = new ArrayList<>();

      for (QuestionView v : mViewsList)
      {
          answers.add(v.getAnswer());
      }

      return "[" + TextUtils.join(",", answers) + "]";
  }

    /**
     * Linear search that compares each row's long mItemId with the int id; when no row matches it
     * returns mViewsList.size().
     */
    protected int getIndexByID(int id) {
        int index = 0;
        for (EditGridQuestionItemView item : mViewsList)
        {
            if (item.mItemId == id)
            {
                break;
            }
            index++;
        }

        return index;
    }
}
