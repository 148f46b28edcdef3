/*
 * Manages a repeatable list question. setData_Legacy reads the Question, shows its title and
 * description, and creates the minimum number of items. addItem, deleteItem and moveItem keep
 * mViewsList and mContainer in the same order, then updatePositions renumbers the items and
 * refreshes their arrow buttons. Each item reports delete and move requests back by its id and
 * re-runs validateUi when its validity changes. getAnswer joins the items' JSON objects into a
 * JSON array string.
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

import de.braranex.androidsurvey.R;

import java.util.ArrayList;
import java.util.Collections;

public class ListQuestionView extends QuestionView {
	protected TextView listview_q_title;
	protected TextView mDescription;
	private LinearLayout mContainer;
	protected Question question;
	protected long nextItemId = 0;
	protected Button buttonPlus;
	private ArrayList<ListQuestionItemView> mViewsList;

	/**
	 * These fallbacks are used when reading the question's min or max throws.
	 */
	public static int defaultMin = 0;
	public static int defaultMax = 100;

	public ListQuestionView(Context context) {
		super(context);
		mViewsList = new ArrayList<>();
		setOrientation(VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.questionview_list, this, true);
		listview_q_title = findViewById(R.id.listview_q_title);
		mDescription = findViewById(R.id.listview_description);
		mContainer = findViewById(R.id.listview_container);
		buttonPlus = findViewById(R.id.buttonPlus);
		buttonPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addItem();
			}
		});

	}
	public void addItem() {
		int max;
		try{
			max = question.getMax();
		}
		catch (Exception e){
			max=defaultMax;
		}
		// For example, with max 3 and three items, a fourth is refused with a toast.
		if (max<=mViewsList.size()){
			Toast.makeText(getContext(), "Unable to add item. Maximum: "+max, Toast.LENGTH_LONG).show();
			return;
		}
		ListQuestionItemView view = new ListQuestionItemView(getContext());
		Bundle args = new Bundle();
		args.putSerializable(KEY_DATA, question);
		args.putString(KEY_STYLE, "");
		// nextItemId only grows, so ids stay unique even after deletions; displayed positions are
		// recomputed separately.
		args.putLong(KEY_WORKORDERID, nextItemId++);
		args.putString(KEY_QUESTIONID, question.getId());
		view.setData(args);
		view.addDeleteListener(new ListQuestionItemView.OnItemDeleteListener() {
			@Override
			public void OnItemDelete(int id) {
				deleteItem(id);
			}
		});
		view.addValidityChangedListener(new OnValidityChangedListener() {

			public void onValidityChanged(boolean isValid) {
				validateUi();
			}

		});
		view.addMoveListener(new ListQuestionItemView.OnItemMoveListener() {
			@Override
			public void OnItemMove(int id, int pos) {
				moveItem(id,pos);
			}
		});
		// updatePositions below renumbers every item and also clears the down arrow on the item
		// that was last before.
		view.setPos(mViewsList.size()+1);
		mViewsList.add(view);
		mContainer.addView(view);
		updatePositions();
		validateUi();
	}

	public void deleteItem(int id){
		int min;
		try{
			min = question.getMin();
		}
		catch (Exception e){
			min=defaultMin;
		}

		// For example, with min 1 and one item left, the delete is refused. The check counts items
		// and does not depend on which id is deleted.
		if (min>=mViewsList.size()){
			Toast.makeText(getContext(), "Unable to delete item. Minimum: "+min, Toast.LENGTH_LONG).show();
			return;
		}
		int index=getIndexByID(id);

		// The same index is removed from the container and the list so their orders stay matched.
		mContainer.removeViewAt(index);
		mViewsList.remove(index);
		updatePositions();
		validateUi();
	}

	public void moveItem(int id, int pos){
		int index = getIndexByID(id);
		int newindex = index + pos;
		// Moves past either end are ignored; for example, the first item with -1 gives newindex
		// -1.
		if (newindex<mViewsList.size()&&newindex>=0){
			Collections.swap(mViewsList,index,newindex);
			// For a one-step move, removing the child and reinserting it at newindex mirrors the
			// swap in mViewsList.
			View v = mContainer.getChildAt(index);
			mContainer.removeViewAt(index);
			mContainer.addView(v,newindex);
			updatePositions();
		}
	}

	protected void updatePositions(){
		for (int i=0;i<mViewsList.size();i++){
			mViewsList.get(i).setPos(i+1);
			mViewsList.get(i).setPosFlag(i==0,i==mViewsList.size()-1);
		}
	}

	@Override
	public void setData(Bundle bundle) {
		// not needed
		return;
	}

	@Override
	public void setData_Legacy(Bundle bundle) {
		question = (Question) bundle.getSerializable(KEY_DATA);
        if(question==null)return;

		String title = question.getQuestionTitle();
        // The title doubles as this question's answer key.
        setQuestionKey(title);
		listview_q_title.setText(Html.fromHtml(title));
		populateDescription(question, mDescription);

		int min;
		try{
			min = question.getMin();
		}
		catch (Exception e){
			min=defaultMin;
		}
		// Each call goes through addItem, so the max limit still applies.
		for (int i=0;i<min;i++){
			addItem();
		}
	}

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

	@Override
	public String getAnswer() {
		ArrayList<String> result = new ArrayList<>();
		for (QuestionView view : mViewsList) {
			result.add(view.getAnswer());
		}

		// For example, two items give "[{...},{...}]", and no items give "[]".
		return "["+TextUtils.join(",",result)+"]";
	}

	/**
	 * Linear search over mViewsList. If no item has the id, the result equals the list size.
	 */
	protected int getIndexByID(int id){
		int index=0;
		for (ListQuestionItemView item : mViewsList) {
			if (item.mItemId==id) {
				return index;
			}
			index++;
		}
		return index;
	}
}
