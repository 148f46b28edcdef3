package de.braranex.avril.util.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.braranex.avril.R;
import de.braranex.avril.util.AttachmentsHelper;

/**
 * Loads attachment thumbnails into ImageViews. Each file is decoded on a background thread,
 * scaled down by inSampleSize to about imageSize pixels; a file that does not decode as an image
 * shows the placeholder.
 */
public class ImageFetcher {

    private final int mImageSize;
    private final Bitmap mPlaceholder;

    public ImageFetcher(Context context, int imageSize) {
        mImageSize = imageSize;
        mPlaceholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_attachment_file);
    }

    /**
     * The view is tagged with the path, so a view rebound to another file before the load ends
     * keeps the newer thumbnail.
     */
    public void loadImage(String path, ImageView imageView) {
        imageView.setTag(path);
        imageView.setImageDrawable(null);
        new ThumbnailTask(path, imageView).execute();
    }

    /**
     * Returns null for files that are no images.
     */
    private Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = AttachmentsHelper.calculateInSampleSize(options, mImageSize, mImageSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

        private final String mPath;
        private final ImageView mImageView;

        ThumbnailTask(String path, ImageView imageView) {
            mPath = path;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return decodeThumbnail(mPath);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mPath.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap != null ? bitmap : mPlaceholder);
            }
        }
    }
}
