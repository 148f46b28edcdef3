package de.braranex.avril.util.attachment;

import android.os.AsyncTask;

import de.braranex.androidsurvey.Util;
import de.braranex.avril.util.AttachmentsHelper;
import de.braranex.avril.util.log.AvrilLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Uploads the files waiting in a job's for-upload directory. params[0] is the job's local row id,
 * params[1] its server id. Each file is posted on its own, as raw bytes, with the job id and the
 * file name in the query.
 */
public class AttachmentUploadTask extends AsyncTask<String, Void, Void> {

  @Override
  protected Void doInBackground(String... params) {
    String serverJobId = params[1];
    File[] files = new File(Util.calcForUploadDirName(Long.parseLong(serverJobId))).listFiles();
    // No directory: nothing to upload.
    if (files == null) {
      return null;
    }
    for (File file : files) {
      try {
        upload(serverJobId, file);
        AvrilLog.log("Uploaded " + file + " for job row " + params[0]);
      } catch (UploadException e) {
        AvrilLog.logE("Upload of " + file + " for job row " + params[0] + " failed: " + e);
      }
    }
    return null;
  }

  private void upload(String serverJobId, File file) throws UploadException {
    String url;
    try {
      url = AttachmentsHelper.calcUploadURL() + "?jobId=" + serverJobId + "&filename="
            + URLEncoder.encode(file.getName(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new UploadException(e);
    }
    HttpPost httppost = new HttpPost(url);
    httppost.setEntity(new FileEntity(file, "application/octet-stream"));
    DefaultHttpClient client = new DefaultHttpClient();
    try {
      HttpResponse response = client.execute(httppost);
      int status = response.getStatusLine().getStatusCode();
      if (status < 200 || status >= 300) {
        throw new UploadException("Server answered " + response.getStatusLine());
      }
    } catch (IOException e) {
      throw new UploadException(e);
    }
  }
}
