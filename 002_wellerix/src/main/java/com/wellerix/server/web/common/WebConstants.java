package com.wellerix.server.web.common;

/**
 * Constants of the web layer's HTTP responses.
 */
public final class WebConstants {
  /** The header that makes a response a download. */
  public static final String CONTENT_DISPOSITION = "Content-Disposition";
  /** The value of that header, to be formatted with the file name. */
  public static final String ATTACHMENT_FORMAT = "attachment; filename=\"%s\"";

  private WebConstants() {
  }
}
