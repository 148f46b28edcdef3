/*
 * Builds the strings used for attachments: server URLs from the application's server prefix, local
 * paths under a hidden .avril folder on external storage, and timestamped image names. It also
 * fixes image and thumbnail sizes and computes a BitmapFactory sample size. All members are static
 * and stateless, and path helpers create no directories.
 */
package de.braranex.avril.util;

import android.graphics.BitmapFactory;
import android.os.Environment;

import de.braranex.avril.AvrilApplication;
import de.braranex.avril.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class AttachmentsHelper
{

  /**
   * Holds a string resource id, which suits View.setTag(int, Object) as a key because that method
   * accepts only application resource ids.
   */
  public static final int VIEW_TAG_FILENAME = R.string.zzdummy;

  /**
   * The result is prefix + "/attachments/" + job_id + "/" + encoded name, with job_id inserted
   * unencoded. A literal plus in the name is first encoded to %2B, so the replace only touches
   * spaces; for example, "a b+c.jpg" becomes "a%20b%2Bc.jpg".
   */
  public static String calcAttachmentURL(String job_id, String originalFilename)
  {
    String rv;
    try
    {
      // URLEncoder uses form encoding, which turns a space into "+"; in a path that is "%20".
      rv = AvrilApplication.getAvrilServerPrefix() + "/attachments/" + job_id + "/"
           + URLEncoder.encode(originalFilename, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e)
    {
      // Should never happen
      rv = AvrilApplication.getAvrilServerPrefix() + "/attachments/" + job_id + "/" + originalFilename;
    }
    return rv;
  }

  public static String calcUploadURL()
  {
    return AvrilApplication.getAvrilServerPrefix() + "/AvrilDock/rest/uploadservice/upload/";
  }

  public static String calcImageName()
  {
    // Formatting in UTC with a fixed locale keeps the name independent of device settings, and
    // calls within the same second return the same name.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    String dateStr = sdf.format(System.currentTimeMillis());
    return "Img_" + dateStr + ".jpg";
  }

  public static String calcThumbnailsDirName(long orderId)
  {
    String avril = calcAvrilDir();
    return avril + orderId + "/thumbnails/";
  }

  private static String calcAvrilDir()
  {
    File file = Environment.getExternalStorageDirectory();
    String prefixDir = file.getAbsolutePath();
    if (!prefixDir.endsWith("/"))
    {
      prefixDir += "/";
    }
    return prefixDir + ".avril/";
  }

  public static String calcAttachmentsDirName(long orderId)
  {
    return calcAttachmentsDirName("" + orderId);
  }

  public static String calcAttachmentsDirName(String orderId)
  {
    String avril = calcAvrilDir();
    return avril + orderId + "/attachments/";
  }

  public static String calcAttachmentFullPathName(String orderId, String imageName)
  {
    String attachmentsDir = calcAttachmentsDirName(orderId);
    return attachmentsDir + imageName;
  }

  public static final int DEFAULT_IMAGE_WIDTH = 800;
  public static final int DEFAULT_IMAGE_HEIGHT = 600;

  public static int getImageWidth()
  {
    return DEFAULT_IMAGE_WIDTH;
  }

  public static int getImageHeight()
  {
    return DEFAULT_IMAGE_HEIGHT;
  }

  public static final int DEFAULT_THUMBNAIL_WIDTH = 80;
  public static final int DEFAULT_THUMBNAIL_HEIGHT = 60;

  /**
   * Determines the inSampleSize. If inSampleSize==2, this means the resulting image will have a width and height reduced by the factor 2 (being
   * power of 2). Other values (sub-power of 2) are ignored.
   * 
   * @return inSampleSize
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // The ratio is taken from the shorter side against its requested size, e.g. 3000x2000 with
    // 800x600 gives round(2000/600)=3, while 1000x200 with 800x600 rounds to round(200/600)=0.
    if (height > reqHeight || width > reqWidth)
    {
      if (width > height)
      {
        inSampleSize = Math.round((float) height / (float) reqHeight);
      } else
      {
        inSampleSize = Math.round((float) width / (float) reqWidth);
      }
    }

    return inSampleSize;
  }

}
