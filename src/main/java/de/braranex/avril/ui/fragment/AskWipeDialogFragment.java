package de.braranex.avril.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.braranex.avril.R;

/**
 * Yes/no dialog asking whether to wipe data. The answer goes to the fragment currently in
 * R.id.fragment_container, not to the activity.
 */
public class AskWipeDialogFragment extends DialogFragment {

	// Use this instance of the interface to deliver action events
	WipeActionListener mWipeActionListener;

	/* The fragment in R.id.fragment_container must
     * implement this interface in order to receive event callbacks. */
	public interface WipeActionListener {
		public void onWipeConfirmed();
		public void onWipeCancelled();
	}

	// Looks up the listener in the fragment container
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		/*
		 * Verify that the container fragment implements the callback interface
		 */
		Fragment containerFrag = 
				getFragmentManager().findFragmentById(R.id.fragment_container);
		
		// Attaching fails unless that fragment implements WipeActionListener, so this dialog can
		// only be shown over such a fragment.
		if (!(containerFrag instanceof WipeActionListener)) {
	        throw new ClassCastException(containerFrag.toString() + " must implement WipeActionListener");
	    }
	    mWipeActionListener = (WipeActionListener) containerFrag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Closing the dialog without pressing a button, for example with Back, calls neither
		// onWipeConfirmed nor onWipeCancelled.
		return new AlertDialog.Builder(getActivity())
	    .setTitle(R.string.title_wipe_data)
	    .setMessage(R.string.message_wipe_data)
	    .setPositiveButton(
	            android.R.string.yes, 
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {

	                	// Nothing is sent if no listener was assigned.
	                	if (mWipeActionListener != null) { 
	                		mWipeActionListener.onWipeConfirmed();
	                	} 
	                }
	            })
	    .setNegativeButton(
	            android.R.string.no, 
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	
		                // Send the negative button event back to the listener
	                	if (mWipeActionListener != null) { 
	                		mWipeActionListener.onWipeCancelled();
	                	} 
	                    
	                }
	            })
	    .create();
	}

}
