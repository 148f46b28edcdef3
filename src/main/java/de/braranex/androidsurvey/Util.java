/*
 * Shared helpers for the survey app cover density conversion, file paths under a hidden .avril
 * folder on external storage, file deletion and copying, bitmap saving, scaling, rotating and
 * pixel counting, and building a question view from a question's type. The path helpers nest: each
 * order gets <external storage>/.avril/<id>/, with signature and photo files placed directly in it
 * and an upload subfolder below it. Both writing helpers create missing parent folders before
 * writing, and saveBitmapToFile reports IO failures only as a printed stack trace. The two
 * getQuestionView overloads map two different type vocabularies onto the same view classes and
 * return null for unknown types.
 */
package de.braranex.androidsurvey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Component;

import de.braranex.androidsurvey.questionview.AutoCompleteTextQuestionView;
import de.braranex.androidsurvey.questionview.CheckboxQuestionView;
import de.braranex.androidsurvey.questionview.CheckboxesQuestionView;
import de.braranex.androidsurvey.questionview.ContentQuestionView;
import de.braranex.androidsurvey.questionview.DateTimeQuestionView;
import de.braranex.androidsurvey.questionview.EditGridQuestionView;
import de.braranex.androidsurvey.questionview.HtmlElementQuestionView;
import de.braranex.androidsurvey.questionview.ListQuestionView;
import de.braranex.androidsurvey.questionview.PhotoQuestionView;
import de.braranex.androidsurvey.questionview.QuestionView;
import de.braranex.androidsurvey.questionview.RadioboxesQuestionView;
import de.braranex.androidsurvey.questionview.SignatureQuestionView;
import de.braranex.androidsurvey.questionview.TextQuestionView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {
    public static final int MAX_WIDTH = 800;
    public static final String FOR_UPLOAD_DIR_NAME = "forupload";
    /**
     * Uses the system display density and truncates, so 10 dp at density 2.625 gives 26 px.
     */
    public static int dpToPx(int dp ) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
    /**
     * Also truncates, so 26 px at 2.625 gives 9 dp; a round trip can lose one unit.
     */
    public static int pxToDp(int px ) {
        return (int) ( px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Adds a slash only when the storage path lacks one, so the result always ends in ".avril/".
     */
    private static String calcAvrilDir() {
        File externalStorageDir = Environment.getExternalStorageDirectory();
        String ret = externalStorageDir.getAbsolutePath();
        if ( ! ret.endsWith("/" ) ) ret += "/";
        ret += ".avril/";
        return ret;

    }


    /**
     * The result ends in "/", so file names can be appended directly; order 42 gives
     * <storage>/.avril/42/.
     */
    public static String calcOrderDirName(long orderId ) {
        return calcAvrilDir() + orderId + "/";
    }
    /**
     * Adds the "forupload" folder below the order folder, also ending in "/".
     */
    public static String calcForUploadDirName( long orderRowId ) {
        return calcOrderDirName( orderRowId ) + FOR_UPLOAD_DIR_NAME + "/";
    }

    /**
     * A null or empty id falls back to a fixed name; otherwise the result is the id plus ".png".
     */
    public static String getSignatureFileName(String questionId ) {
        if ( questionId == null || questionId.length() == 0 ) return "signature.png";
        else return questionId + ".png";

    }
    public static String getPhotoFileName(String questionId ) {
        if ( questionId == null || questionId.length() == 0 ) return "photo.png";
        else return questionId + ".png";
    }


    /**
     * Joins the order folder and the signature file name; the folder is not created here.
     */
    public static String getSignatureFullPath( long orderRowId, String questionId ) {
        String ret = calcOrderDirName( orderRowId );
        ret += getSignatureFileName( questionId );
        return ret;
    }
    public static String getPhotoFullPath( long orderRowId, String questionId ) {
        String ret = calcOrderDirName( orderRowId );
        ret += getPhotoFileName( questionId );
        return ret;

    }

    /**
     * Returns false if the file is missing or could not be removed.
     */
    public static boolean deleteFile( String fullPath ) {
        File file = new File( fullPath );
        return file.delete();
    }
    /**
     * listFiles() returns null when the path is missing or not a directory; that gives false.
     */
    public static boolean deleteDirectory( String fullPath ) {
        File path = new File( fullPath );
        File[] files = path.listFiles();
        if ( files == null ) return false;
        // Recurses into subfolders and deletes plain files, ignoring their results, so any failure
        // shows up only when the final delete of this folder fails because it is not empty.
        for(int i=0; i<files.length; i++) {
            if(files[i].isDirectory()) {
                deleteDirectory( files[i].getPath() );
            }
            else {
                files[i].delete();
            }
        }
        return( path.delete() );
    }
    public static void saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String fullPath ) {
        FileOutputStream fos = null;
        try {
            File file = new File( fullPath );
            String dirName = file.getParent();
            // The parent folder must exist before FileOutputStream can open the file.
            createDirectoryIfNotExisting( dirName );

            fos = new FileOutputStream(file, false); // Overwrite any previous version
            bitmap.compress( format, quality, fos);
            fos.flush();
            fos.close();
            // Clearing the reference after a successful close keeps finally from closing it a
            // second time; if compress or flush throws, finally still closes the stream.
            fos = null;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if ( fos != null ) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Returns true only if the directory had to be created and creation succeeded
    public static boolean createDirectoryIfNotExisting( String dirName ) {
        File dir = new File ( dirName );
        boolean created = false;
        // A plain file at this path also triggers mkdirs, which then fails and returns false.
        if ( ! dir.exists() || ! dir.isDirectory() ) created = dir.mkdirs();
        return created;
    }

    /**
     * Sets the longer side to maxWidth and scales the other side by the aspect ratio, enlarging
     * small images too: with 800, 1600x1200 gives 800x600, 1200x1600 gives 600x800, and 400x300
     * gives 800x600. Scaling is unfiltered.
     */
    public static Bitmap resizeBitmap(int maxWidth, Bitmap bitmap){
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int resizedWidth = maxWidth;
        int resizedHeight = maxWidth;
        if (originalHeight > originalWidth) {
            resizedHeight = maxWidth;
            float aspectRatio = (float)originalHeight/(float)originalWidth;
            resizedWidth = Math.round(resizedHeight / aspectRatio);
        } else if (originalWidth > originalHeight) {
            resizedWidth = maxWidth;
            float aspectRatio = (float)originalWidth/(float)originalHeight;
            resizedHeight = Math.round(resizedWidth / aspectRatio);
        } else if (originalWidth == originalHeight) {
            resizedHeight = maxWidth;
            resizedWidth = maxWidth;
        }
        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false);
    }
    /**
     * Rotates around the origin with filtering; createBitmap shifts the result so it fits, so a
     * 90-degree turn swaps width and height.
     */
    public static Bitmap rotateBitmap( Bitmap bitmap, float degrees ) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    /**
     * Reads each pixel one at a time, so the cost grows with width times height; any alpha above
     * zero counts, so a fully transparent bitmap gives 0.
     */
    public static int countNonTransparentPixels( Bitmap bitmap ) {
        int countX = bitmap.getWidth();
        int countY = bitmap.getHeight();
        int retval = 0;
        for ( int x = 0 ; x < countX ; x++ ) {
            for ( int y = 0 ; y < countY ; y++ ) {
                int colorXY = bitmap.getPixel( x, y );
                if ( Color.alpha( colorXY ) > 0 ) retval++;
            }
        }
        return retval;
    }
    public static void copy(String src, String dst) throws IOException {
        // Creates the destination's parent folders first and throws IOException if they cannot be
        // made; an existing destination file is overwritten.
        File dstFile = new File( dst );
        File dir = dstFile.getParentFile();
        if ( ! dir.exists() ) {
            boolean created = dir.mkdirs();
            if ( ! created ) throw new IOException( "Can't create 'toupload' directory " + dir );
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream( dst )) {

            byte[] buf = new byte[1024];
            int len;
            // The loop stops at -1 (end of stream); both streams are closed even when copying
            // fails.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * The type arguments pick variants inside the view classes; unknown types yield null, so
     * callers must check for it.
     */
    public static QuestionView getQuestionView(Context context, Question question ) {
        // Type names are matched exactly and case-sensitively, and a null type throws
        // NullPointerException from the switch. Signature and Photo cast the context, so it must
        // be an AppCompatActivity or a ClassCastException is thrown.
        switch (question.getQuestionType()) {
            case "String":
                return new TextQuestionView(context);
            case "Number":
                return new TextQuestionView(context, TextQuestionView.TYPE_NUMBER);
            case "StringAutoComplete":
                return new AutoCompleteTextQuestionView(context);
            case "StringMultiline":
                return new TextQuestionView(context, TextQuestionView.TYPE_TEXTAREA);
            case "Datetime":
                return new DateTimeQuestionView(context );
            case "Date":
                return new DateTimeQuestionView(context, DateTimeQuestionView.TYPE_DATE);
            case "Time":
                return new DateTimeQuestionView(context, DateTimeQuestionView.TYPE_TIME);
            case "Radioboxes":
                return new RadioboxesQuestionView( context );
            case "Checkboxes":
                return new CheckboxesQuestionView( context );
            case "Signature":
                return new SignatureQuestionView( ( AppCompatActivity) context );
            case "Photo":
                return new PhotoQuestionView( ( AppCompatActivity) context );
            case "List":
                return new ListQuestionView( context );
            default:
                return null;
        }

    }

    /**
     * Unlike the Question overload, "day" maps to TYPE_DAY, "checkbox" gives a single-checkbox
     * view, and html, content and edit-grid types are supported. Signature and photo here also
     * require an AppCompatActivity context, and unknown types return null.
     */
    public static QuestionView getQuestionView(Context context, Component question ) {
        // Lower-casing makes the match case-insensitive, so "TextField" selects the plain text
        // view.
        String questionType = question.getType().toLowerCase();
        Log.i("question type = ", questionType);
        switch (questionType) {
            case "textfield":
                return new TextQuestionView(context);
            case "textarea":
                return new TextQuestionView(context, TextQuestionView.TYPE_TEXTAREA);
            case "number":
                return new TextQuestionView(context, TextQuestionView.TYPE_NUMBER);
            case "datetime":
                return new DateTimeQuestionView(context );
            case "day":
                return new DateTimeQuestionView(context, DateTimeQuestionView.TYPE_DAY);
            case "time":
                return new DateTimeQuestionView(context, DateTimeQuestionView.TYPE_TIME);
            case "checkbox":
                return new CheckboxQuestionView( context );
            case "radio":
                return new RadioboxesQuestionView( context );
            case "signature":
                return new SignatureQuestionView( ( AppCompatActivity) context );
            case "photo":
                return new PhotoQuestionView( ( AppCompatActivity) context );
            case "htmlelement":
                return new HtmlElementQuestionView( context );
            case "content":
                return new ContentQuestionView( context );
            case "editgrid":
                return new EditGridQuestionView( context );

            default:
                return null;
        }

    }

}
