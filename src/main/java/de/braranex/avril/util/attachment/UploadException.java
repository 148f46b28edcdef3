/*
 * Checked throwable that carries either a message or a wrapped exception as its cause.
 */
package de.braranex.avril.util.attachment;

public class UploadException extends Throwable {
  public UploadException(String msg) {
    super(msg);
  }

  public UploadException(Exception e) {
    super(e);

  }
}
