/*
 * Shows one photo question: a title, an optional description, and an image that is either the
 * stored photo or a camera icon, with a popup menu to take, select or delete the photo. Taking or
 * selecting a photo first registers the view with its activity as an activity-result observer,
 * then starts the camera or a picker. Both paths end in one file whose path is built from the
 * work-order id and the question id. Every change ends in reloadImage. Its background task decodes
 * and rotates that file, rewrites it with an upload copy, scales a preview, and then sets the
 * image and the validity. setData or setData_Legacy must run first, so the ids are set before any
 * load or file operation.
 */
package de.braranex.androidsurvey.questionview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Photo;

import de.braranex.androidsurvey.R;
import de.braranex.androidsurvey.Util;
import de.braranex.androidsurvey.activity.ActivityResultObservable;
import de.braranex.androidsurvey.activity.ActivityResultObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * The hosting AppCompatActivity must also implement ActivityResultObservable, because every photo
 * action casts the activity to it.
 */
public class PhotoQuestionView extends QuestionView implements ActivityResultObserver {

    public static final String LOG_TAG = PhotoQuestionView.class.getName();

    /**
     * Kept as AppCompatActivity because it is used to start activities for a result, to reach the
     * content resolver and to register as an observer.
     */
    private AppCompatActivity mActivity;
    private TextView mTitleTextView;
    private TextView mDescription;
    private ImageView mImageView;
    private ImageView mMoreImageView;

    /**
     * Copied from the question data; setValid uses it to decide whether a missing photo may make
     * the view invalid.
     */
    private boolean required = false;

    /**
     * Together with mWorkOrderRemoteDbId this names both the photo file and its upload copy
     * through Util.
     */
    private String mQuestionId;
    private long mWorkOrderRemoteDbId;

    /**
     * These request codes are matched in onActivityResult once the activity hands a result back
     * through the observer.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_IMAGE_SELECT = 2;

    public PhotoQuestionView(AppCompatActivity context) {
        super(context);

        mActivity = context;

        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_photo, this, true);

        mTitleTextView = findViewById(R.id.textview_q_title);
        mDescription = findViewById(R.id.textview_description);

        mImageView = findViewById(R.id.imageView_photo);

        mMoreImageView = findViewById(R.id.more);
    }

    /**
     * Take and select register this view for activity results before starting their intent, so the
     * result reaches onActivityResult.
     */
    private void showMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(mActivity, view);
        popupMenu.inflate(R.menu.photo);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_take_photo) {
                    ((ActivityResultObservable) mActivity).addObserver(PhotoQuestionView.this);

                    dispatchTakePictureIntent();

                    return true;
                } else if (item.getItemId() == R.id.action_select_picture) {

                    ((ActivityResultObservable) mActivity).addObserver(PhotoQuestionView.this);

                    dispatchSelectPictureIntent();

                    return true;
                } else if (item.getItemId() == R.id.action_delete) {
                    // Deleting and then reloading swaps the old preview for the camera icon and
                    // recomputes validity.
                    deleteImage();
                    reloadImage();

                    return true;
                }
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * The returned value reflects only the main photo file: it is false when that file did not
     * exist or could not be removed.
     */
    public boolean deleteImage() {
        String path = Util.getPhotoFullPath(mWorkOrderRemoteDbId, mQuestionId);
        File file = new File(path);
        // The copy in the upload directory goes too, so a deleted photo is not uploaded.
        Util.deleteFile(Util.calcForUploadDirName(mWorkOrderRemoteDbId) + Util.getPhotoFileName(mQuestionId));
        return file.delete();
    }

    @Override
    public void setData(final Bundle args) {

        mWorkOrderRemoteDbId = args.getLong(KEY_WORKORDERREMOTEDBID);
        mQuestionId = args.getString(KEY_QUESTIONID);
        // A missing question id becomes an empty string, so path building and the loader task
        // never receive null.
        if (mQuestionId == null) mQuestionId = "";
        // Loads whatever file is already stored for these ids, even when q_data turns out to be
        // null.
        reloadImage();

        final Photo q_data = (Photo) args.getSerializable(KEY_DATA);

        if (q_data != null) {
            // A tap takes a photo and a long press picks one. Both register first, so the result
            // is delivered back here.
            mImageView.setOnClickListener(v -> {
                ((ActivityResultObservable) mActivity).addObserver(PhotoQuestionView.this);

                dispatchTakePictureIntent();
            });
            mImageView.setOnLongClickListener(v -> {

                ((ActivityResultObservable) mActivity).addObserver(PhotoQuestionView.this);

                dispatchSelectPictureIntent();
                return true;
            });

            mMoreImageView.setOnClickListener(v -> {
                showMenu(mMoreImageView);
            });

            String title = q_data.getLabel();
            // The question key is the question id, not the label.
            setQuestionKey(mQuestionId);

            this.required = q_data.isRequired();

            if (q_data.isRequired()) {
                // For example, label Front door on a required question is shown as (*) Front door,
                // and the title is rendered as HTML.
                title = "(*) " + title;
            }

            mTitleTextView.setText(Html.fromHtml(title));
            populateDescription(q_data, mDescription);
        }

        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard open for this view's window.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Works like setData but reads the old Question model; the key is still the question id, not
     * the title.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setData_Legacy(final Bundle args) {

        mWorkOrderRemoteDbId = args.getLong(KEY_WORKORDERREMOTEDBID);
        mQuestionId = args.getString(KEY_QUESTIONID);
        if (mQuestionId == null) mQuestionId = "";
        reloadImage();

        final Question q_data = (Question) args.getSerializable(KEY_DATA);

        if (q_data != null) {
            mImageView.setOnClickListener(v -> {
                ((ActivityResultObservable) mActivity).addObserver(PhotoQuestionView.this);

                dispatchTakePictureIntent();
            });
            mImageView.setOnLongClickListener(v -> {

                ((ActivityResultObservable) mActivity).addObserver(PhotoQuestionView.this);

                dispatchSelectPictureIntent();
                return true;
            });

            mMoreImageView.setOnClickListener(v -> {
                showMenu(mMoreImageView);
            });

            String title = q_data.getQuestionTitle();
            setQuestionKey(mQuestionId);

            this.required = q_data.getRequired();

            if (q_data.getRequired()) {
                title = "(*) " + title;
            }

            mTitleTextView.setText(Html.fromHtml(title));
            populateDescription(q_data, mDescription);
        }

        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a capture, the camera already wrote into the file passed as EXTRA_OUTPUT, so only a
        // reload is needed. A selection must be copied in first. Cancelled results and other
        // request codes are ignored.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            reloadImage();
        } else if (requestCode == REQUEST_IMAGE_SELECT && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                saveImage(data);
                reloadImage();
            }
        }
    }

    /**
     * Copies the picked image into the question's photo file. Nothing is written when the URI is
     * null or the query returns no cursor, and open or copy errors are only printed.
     */
    @SuppressLint("Range")
    private void saveImage(Intent data) {
        Uri selectedImage = data.getData();
        if (selectedImage != null) {
            // Get the user's selected image from the selectedImage Uri
            String projection = MediaStore.Images.ImageColumns.DATA;
            String[] filePathColumn = {projection};

            Cursor cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {

                // The DATA column value, when the provider has one, is read and discarded. The copy
                // below goes through the content URI, not a filesystem path.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex >= 0) cursor.getString(columnIndex);
                cursor.close();

                // Copy the selected image into the photo file
                // This overwrites any earlier photo for this question, because createImageFile
                // always returns the same path.
                try (InputStream inputStream = mActivity.getContentResolver().openInputStream(data.getData())) {
                    File f = createImageFile();
                    copyInputStreamToFile(inputStream, f);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }

    /**
     * Streams in 1024-byte chunks until read returns -1. The output file is created or truncated
     * and then closed here, while the caller closes the input.
     */
    private static void copyInputStreamToFile(InputStream inputStream, File file) throws IOException {

        // append = false
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            int read;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        }
    }

    /**
     * Maps the EXIF orientation tag to a clockwise angle: ROTATE_90 gives 90, ROTATE_180 gives 180
     * and ROTATE_270 gives 270. A missing tag, a mirrored value or an IOException gives 0, so the
     * image is drawn as stored.
     */
    private static int getOrientationFromExif(String imagePath) {
        int rotate = 0;
        try {

            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                default:
                    rotate = 0;
                    break;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to get image exif orientation", e);
        }
        return rotate;
    }

    /**
     * Only a required question can become invalid. For an optional one, any value is turned into
     * true before the base class compares it and notifies listeners.
     */
    @Override
    public void setValid(boolean valid) {
        if (required) {
            // Use given value
        } else {
            valid = true;
        }

        super.setValid(valid);
    }

    private void reloadImage() {
        BitmapWorkerTask worker = new BitmapWorkerTask(this);
        // Ids are passed as text because the task takes String params; a work-order id of 42
        // becomes "42". execute queues tasks on AsyncTask's serial executor, so loads run one
        // after another.
        worker.execute(mWorkOrderRemoteDbId + "", mQuestionId);
    }

    /**
     * Preview width in dp, converted to pixels before scaling.
     */
    public static final int MAX_WIDTH_PHOTO_PREVIEW = 300;

    /**
     * Loads a photo from storage and returns it as a scaled down bitmap that fits
     * the width MAX_WIDTH_PHOTO_PREVIEW.
     */
    private static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held weakly so a pending task does not keep a detached view alive; the fallback in
         * doInBackground and onPostExecute both check it for null.
         */
        private final WeakReference<PhotoQuestionView> photoQuestionViewReference;

        /**
         * Set in doInBackground and read in onPostExecute and saveBitmapForUpload; AsyncTask makes
         * the background writes visible to onPostExecute.
         */
        private long workOrderRemoteDbId;
        private String questionId;

        public BitmapWorkerTask(PhotoQuestionView photoQuestionView) {
            photoQuestionViewReference = new WeakReference<>(photoQuestionView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // params[0] is the work-order id as text and params[1] is the question id; a
            // non-numeric first value throws NumberFormatException.
            workOrderRemoteDbId = Long.parseLong(params[0]);
            questionId = params[1];

            Bitmap scaledBitmap = null;

            String path = Util.getPhotoFullPath(workOrderRemoteDbId, questionId);
            File file = new File(path);
            if (file.exists()) {
                Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (originalBitmap == null) {
                    Log.e("Avril", "Can't decode bitmap: " + file.getAbsolutePath());
                } else {

                    // For example, a 4000x3000 photo tagged ROTATE_90 becomes a 3000x4000 bitmap
                    // once the matrix is applied.
                    int rotate = getOrientationFromExif(path);
                    Matrix m = new Matrix();
                    m.postRotate(rotate);

                    // A full-size copy with the same width and height as the decoded original; the
                    // rotated bitmap is built from it.
                    Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth(), originalBitmap.getHeight(), true);

                    scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

                    // The upload step runs on the rotated full-size bitmap, before preview
                    // scaling, and may overwrite or delete the photo file.
                    saveBitmapForUpload(scaledBitmap);

                    scaledBitmap = Util.resizeBitmap(Util.dpToPx(MAX_WIDTH_PHOTO_PREVIEW), scaledBitmap);
                }
            } else {
                // With no photo file, the camera icon is returned; onPostExecute shows it but
                // reports the question as valid only when the photo file exists. A view already
                // gone gets no icon.
                PhotoQuestionView photoQuestionView = photoQuestionViewReference.get();
                if (photoQuestionView != null) {
                    scaledBitmap = BitmapFactory.decodeResource(photoQuestionView.getResources(), R.drawable.baseline_photo_camera_black_48);
                }
            }

            return scaledBitmap;
        }

        /**
         * Inserts the bitmap into MediaStore images, titled IMG_ followed by the current time as
         * text.
         */
        private void saveToGallery(Bitmap bitmap) {
            MediaStore.Images.Media.insertImage(photoQuestionViewReference.get().mActivity.getContentResolver(),
                    bitmap, "IMG_" + Calendar.getInstance().getTime(), null);
        }

        /**
         * Once the image is processed, associates it to the imageView
         **/
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            PhotoQuestionView photoQuestionView = photoQuestionViewReference.get();
            // the view may already be gone
            if (photoQuestionView == null) {
                return;
            }
            ImageView imageView = photoQuestionView.getImageView();

            // A decoded bitmap still counts as invalid when the file is now missing, because
            // saveBitmapForUpload may have deleted it after decoding. A null bitmap, from an
            // undecodable file, reports invalid, which setValid turns into valid for an optional
            // question.
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);

                photoQuestionView.setValid(new File(Util.getPhotoFullPath(workOrderRemoteDbId, questionId)).exists());
            } else {
                photoQuestionView.setValid(false);
            }
        }

        /**
         * Keeps the photo only if the resized bitmap has more non-transparent pixels than half its
         * height; a height of 800 needs more than 400. A kept photo is written back over the main
         * path as PNG at quality 100 and copied to the upload directory; otherwise both files are
         * deleted. A failed copy is logged and leaves the main file in place.
         */
        public void saveBitmapForUpload(Bitmap bitmap) {
            /*
            Save resized bitmap for upload
             */
            Bitmap resizedBitmapForUpload = Util.resizeBitmap(Util.MAX_WIDTH, bitmap);

            int nonTransparentPixels = Util.countNonTransparentPixels(resizedBitmapForUpload);
            String largerFullFileName = Util.getPhotoFullPath(workOrderRemoteDbId, questionId);
            String smallerFullFileName = Util.calcForUploadDirName(workOrderRemoteDbId) + Util.getPhotoFileName(questionId);
            int minimumPixels = resizedBitmapForUpload.getHeight() / 2;
            if (nonTransparentPixels > minimumPixels) {
                Util.saveBitmapToFile(resizedBitmapForUpload, Bitmap.CompressFormat.PNG, 100, largerFullFileName);

                try {
                    Util.copy(largerFullFileName, smallerFullFileName);
                } catch (IOException ex) {
                    Log.e("Avril","Can't copy file to upload: " + ex.getMessage());
                    ex.printStackTrace();
                }
            } else {
                Util.deleteFile(largerFullFileName);
                Util.deleteFile(smallerFullFileName);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reloads each time the view becomes visible, so a file written while it was hidden, for
        // example by the camera, is shown.
        if (visibility == View.VISIBLE) {
            reloadImage();
        }
    }

    /**
     * Makes sure the parent directory exists and returns the photo path without creating the file;
     * the camera or the stream copy creates it.
     */
    private File createImageFile() {
        File file = new File(Util.getPhotoFullPath(mWorkOrderRemoteDbId, mQuestionId));

        Util.createDirectoryIfNotExisting(file.getParent());

        return file;
    }

    /**
     * Dispatches a select picture intent
     */
    private void dispatchSelectPictureIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        mActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE_SELECT);
    }

    /**
     * Dispatches a take picture intent
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();

            // Continue only if the File was successfully created
            if (photoFile != null) {

                // The FileProvider authority is the package name plus .provider, so it must match
                // the provider declared for the app; the camera writes its full image straight
                // into this URI.
                Uri photoURI = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                mActivity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    public String getAnswer() {
        // The photo is not part of the answer: the result is always an empty string, and the
        // isValid call does not change it.
        isValid();
        return "";
    }

    /**
     * Used by the loader task to show its result.
     */
    public ImageView getImageView() {
        return mImageView;
    }
}
