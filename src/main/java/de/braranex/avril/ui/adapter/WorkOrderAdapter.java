package de.braranex.avril.ui.adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Rows of the work order list. The views are filled by the ViewBinder that WorkOrderListFragment
 * sets; getItem(position) returns the cursor moved to that row.
 */
public class WorkOrderAdapter extends SimpleCursorAdapter {

    public WorkOrderAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
