package de.braranex.androidsurvey.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import de.braranex.androidsurvey.Util;

import java.io.IOException;

/**
 * Drawing area for a signature, shared by SignatureActivity and SignatureDialogFragment. Strokes
 * are drawn in black onto a transparent bitmap the size of the view, so untouched pixels stay
 * transparent and an empty pad can be told apart when saving.
 */
public class SignatureView extends View {

    private static final int STROKE_WIDTH_DP = 3;

    private final Paint mPaint = new Paint();
    // The stroke being drawn; it is copied onto the bitmap when the finger is lifted.
    private final Path mPath = new Path();
    private Bitmap mBitmap;
    private Canvas mCanvas;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(Util.dpToPx(STROKE_WIDTH_DP));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the last event are added too, so fast strokes stay smooth.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                if (mCanvas != null) {
                    mCanvas.drawPath(mPath, mPaint);
                }
                mPath.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public void clear() {
        mPath.reset();
        if (mBitmap != null) {
            mBitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    /**
     * Saves the signature as a PNG at most Util.MAX_WIDTH wide at
     * Util.getSignatureFullPath(workOrderId, questionId) and copies it into the order's upload
     * directory. With no more than half the image height in drawn pixels the pad counts as empty,
     * and both files are deleted instead.
     */
    public void save(long workOrderId, String questionId) {
        String fullFileName = Util.getSignatureFullPath(workOrderId, questionId);
        String forUploadFileName = Util.calcForUploadDirName(workOrderId) + Util.getSignatureFileName(questionId);

        Bitmap resizedBitmap = (mBitmap == null) ? null : Util.resizeBitmap(Util.MAX_WIDTH, mBitmap);
        if (resizedBitmap != null
                && Util.countNonTransparentPixels(resizedBitmap) > resizedBitmap.getHeight() / 2) {
            Util.saveBitmapToFile(resizedBitmap, Bitmap.CompressFormat.PNG, 100, fullFileName);

            try {
                Util.copy(fullFileName, forUploadFileName);
            } catch (IOException ex) {
                Log.e("Avril", "Can't copy file to upload: " + ex.getMessage());
            }
        } else {
            Util.deleteFile(fullFileName);
            Util.deleteFile(forUploadFileName);
        }
    }
}
