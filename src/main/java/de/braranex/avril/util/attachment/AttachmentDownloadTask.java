package de.braranex.avril.util.attachment;

import android.os.AsyncTask;

import de.braranex.avril.util.AttachmentsHelper;
import de.braranex.avril.util.log.AvrilLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a job's attachments into its attachments directory. params[0] is the job id,
 * params[1..] are the file names, e.g. {"42", "a.pdf", "b.pdf"}.
 */
public class AttachmentDownloadTask extends AsyncTask<String, Void, Void> {

  @Override
  protected Void doInBackground(String... params) {
    String jobId = params[0];
    // The caller has just deleted the directory.
    new File(AttachmentsHelper.calcAttachmentsDirName(jobId)).mkdirs();
    for (int i = 1; i < params.length; i++) {
      download(jobId, params[i]);
    }
    return null;
  }

  /**
   * A failed file is logged and the others are still fetched.
   */
  private void download(String jobId, String filename) {
    String url = AttachmentsHelper.calcAttachmentURL(jobId, filename);
    HttpGet httpget = new HttpGet(url);
    DefaultHttpClient client = new DefaultHttpClient();
    try {
      HttpResponse response = client.execute(httpget);
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        AvrilLog.logE("Download of " + url + " failed: " + response.getStatusLine());
        return;
      }
      FileOutputStream fos = new FileOutputStream(AttachmentsHelper.calcAttachmentFullPathName(jobId, filename));
      try {
        response.getEntity().writeTo(fos);
      } finally {
        fos.close();
      }
      AvrilLog.log("Downloaded " + url);
    } catch (IOException e) {
      AvrilLog.logE("Download of " + url + " failed: " + e);
    }
  }
}
