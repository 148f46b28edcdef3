package de.braranex.androidsurvey.questionview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Component;

import de.braranex.androidsurvey.R;
import de.braranex.androidsurvey.Util;
import de.braranex.androidsurvey.activity.SignatureActivity;
import de.braranex.androidsurvey.fragment.SignatureDialogFragment;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Question view that shows a preview of a stored signature image and opens the signature screen
 * when the preview is tapped. It produces no text answer; validity depends on whether a stored
 * signature was loaded.
 */
public class SignatureQuestionView extends QuestionView {
    private TextView mTitleTextView;
    private TextView mDescription;
    private AppCompatActivity mActivity;
    private ImageView mSignatureImageView;

    public static final int MAX_WIDTH_SIGNATURE_PREVIEW = 300;
    private boolean required = false;

    private long mWorkOrderRemoteDbId;
    private String mQuestionId;

    public SignatureQuestionView(AppCompatActivity context) {
        super(context);

        mActivity = context;

        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_signature, this, true);

        mTitleTextView = findViewById(R.id.textview_q_title);
        mDescription = findViewById(R.id.textview_description);
        mSignatureImageView = findViewById(R.id.imageView_signature);
    }

    @Override
    public void setData(Bundle args) {
        // A missing work order id reads as 0 through getLong, so the image lookup still runs for
        // work order 0.
        mWorkOrderRemoteDbId = args.getLong(KEY_WORKORDERREMOTEDBID);
        mQuestionId = args.getString(KEY_QUESTIONID);
        if (mQuestionId == null) {
            // Empty string rather than null, because the id is passed into the file path lookup
            // and into the intent extra.
            mQuestionId = "";
        }

        // Runs even when no question data is present, so the preview or the default icon always
        // appears.
        reloadSignatureImage();

        final Component q_data = (Component) args.getSerializable(KEY_DATA);
        if (q_data != null) {

            mSignatureImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSignatureActivity();
                }
            });


            String title = q_data.getLabel();
            // The key comes from the bundle's QUESTIONID, not from the component, so it matches
            // the id used to store the signature file.
            setQuestionKey(mQuestionId);

            // Must be set before any validity update arrives, otherwise setValid treats the
            // question as optional.
            required = q_data.isRequired();

            if (q_data.isRequired()) {
                //add the required identifier
                title = "(*) " + title;
            }

            mTitleTextView.setText(Html.fromHtml(title));
            populateDescription(q_data, mDescription);
        }

        //hide the keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void setData_Legacy(Bundle args) {
        mWorkOrderRemoteDbId = args.getLong(KEY_WORKORDERREMOTEDBID);
        mQuestionId = args.getString(KEY_QUESTIONID);
        if (mQuestionId == null) {
            mQuestionId = "";
        }

        reloadSignatureImage();

        final Question q_data = (Question) args.getSerializable(KEY_DATA);
        if (q_data != null) {

            mSignatureImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSignatureActivity();
                }
            });


            String title = q_data.getQuestionTitle();
            setQuestionKey(mQuestionId);

            required = q_data.getRequired();

            if (q_data.getRequired()) {
                //add the required identifier
                title = "(*) " + title;
            }

            mTitleTextView.setText(Html.fromHtml(title));
            populateDescription(q_data, mDescription);
        }

        //hide the keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void setValid(boolean b) {
        // Optional questions are always reported as valid, whatever result the image load
        // delivers.
        boolean isValid = b;
        if (!required) {
            // if question is not marked as required, always return isValid as true
            isValid = true;
        }
        super.setValid(isValid);
    }

    private void reloadSignatureImage() {
        BitmapWorkerTask task = new BitmapWorkerTask(mSignatureImageView);
        // The id goes in as text because the task takes String parameters; doInBackground parses
        // it back into a long.
        task.execute("" + mWorkOrderRemoteDbId, mQuestionId);
    }


    /**
     * Loads the signature file off the main thread and scales it to the preview width. A failed
     * decode marks the question invalid.
     */
    private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap;
            long workOrderRemoteDbId = Long.parseLong(params[0]);
            String questionId = params[1];

            File f = new File(Util.getSignatureFullPath(workOrderRemoteDbId, questionId));
            if (f.exists()) {
                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                int width = Util.dpToPx(MAX_WIDTH_SIGNATURE_PREVIEW);
                // Scales to a width of 300 dp converted to pixels, so the preview size matches
                // across screen densities.
                // A failed decode, e.g. of an empty file, gives null, which stays null.
                bitmap = (bitmap == null) ? null : Util.resizeBitmap(width, bitmap);
                if (bitmap != null && bitmap.getHeight() > bitmap.getWidth()) {
                    // rotate bitmap to be landscape - Since the decoded bitmap height
                    // is greater than the width signature.png was captured in portrait
                    bitmap = Util.rotateBitmap(bitmap, -90);
                }
            } else {
                // File does not exist -> load default image
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_border_color_black_48dp);
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    // Validity is set only when the view still exists; if it was collected,
                    // nothing changes. The default image shown without a file is no signature.
                    setValid(new File(Util.getSignatureFullPath(mWorkOrderRemoteDbId, mQuestionId)).exists());
                }
            } else {
                setValid(false);
            }
        }
    }

    private void showSignatureDialog() {
        if (mActivity != null) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            SignatureDialogFragment signatureDialogFragment = SignatureDialogFragment.newInstance(mWorkOrderRemoteDbId, mQuestionId);
            signatureDialogFragment.show(fm, "fragment_signature");

            signatureDialogFragment.setOnSaveListener(new SignatureDialogFragment.OnSaveListener() {
                @Override
                public void saved() {
                    reloadSignatureImage();
                }
            });
        }
    }


    private void showSignatureActivity() {

        Intent intent = new Intent(getContext(), SignatureActivity.class);
        // The extra key here is WORKORDERID, unlike the WORKORDERREMOTEDBID key read from the
        // arguments.
        intent.putExtra("WORKORDERID", mWorkOrderRemoteDbId);
        intent.putExtra("QUESTIONID", mQuestionId);
        getContext().startActivity(intent);
    }

    /**
     * This gets invoked when the view goes from visible to invisible (or vice versa), to make sure
     * the signature image is reloaded once the view becomes visible.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Returning from the signature screen makes the view visible again, and this reload picks
        // up a newly saved file.
        if (visibility == VISIBLE) {
            reloadSignatureImage();
        }
    }

    @Override
    public String getAnswer(){

        // Called only for its possible effects; the answer is always empty because the signature
        // lives in a file.
        isValid();
        return "";
    }

}
