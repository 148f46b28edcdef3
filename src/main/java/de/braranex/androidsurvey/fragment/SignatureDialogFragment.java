/*
 * Shows the signature pad as a dialog filling the whole window and writes the signature drawn for
 * one work order and question. newInstance stores both ids in the arguments, onCreateView reads
 * them back to wire the clear and save buttons to the SignatureView, and onStart resizes the
 * window once the dialog exists. The save listener is held only in a field, so each new instance
 * needs it set again.
 */
package de.braranex.androidsurvey.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.braranex.androidsurvey.R;
import de.braranex.androidsurvey.view.SignatureView;

/**
 * The signature pad of SignatureActivity shown as a dialog. Save writes the file, tells the
 * listener and closes the dialog.
 */
public class SignatureDialogFragment extends DialogFragment {

    /**
     * Argument keys; newInstance writes and onCreateView reads under exactly these two names.
     */
    private static final String KEY_WORKORDERID = "WORKORDERID";
    private static final String KEY_QUESTIONID = "QUESTIONID";

    public interface OnSaveListener {
        void saved();
    }

    private OnSaveListener mOnSaveListener;

    /**
     * The ids go into the arguments Bundle, which the system restores when it recreates the
     * fragment, unlike plain fields.
     */
    public static SignatureDialogFragment newInstance(long workOrderRemoteDbId, String questionId) {
        SignatureDialogFragment fragment = new SignatureDialogFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_WORKORDERID, workOrderRemoteDbId);
        args.putString(KEY_QUESTIONID, questionId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnSaveListener(OnSaveListener onSaveListener) {
        mOnSaveListener = onSaveListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signature_pad, container, false);

        // getArguments() is only non-null for a fragment made by newInstance; one built with the
        // bare constructor fails here.
        final long workOrderId = getArguments().getLong(KEY_WORKORDERID);
        final String questionId = getArguments().getString(KEY_QUESTIONID);
        final SignatureView signatureView = view.findViewById(R.id.signatureView);

        Button clearButton = view.findViewById(R.id.button_signature_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

        Button saveButton = view.findViewById(R.id.button_signature_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save runs synchronously on the main thread, so the file is written or deleted
                // before the listener hears of it.
                signatureView.save(workOrderId, questionId);
                // The listener is optional; without one the signature is still saved and the
                // dialog still closes.
                if (mOnSaveListener != null) {
                    mOnSaveListener.saved();
                }
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pad takes the space left over in its layout, so the dialog is given the whole
        // window; with wrap_content it would have no height.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
