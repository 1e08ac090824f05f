package com.wellerix.api;

/**
 * A client configuration archive as it is downloaded: the bytes, their MIME type and the file
 * name.
 */
public class DownloadableClientConfig {
  private final byte[] archive;
  private final String mimeType;
  private final String filename;

  public DownloadableClientConfig(byte[] archive, String mimeType, String filename) {
    this.archive = archive;
    this.mimeType = mimeType;
    this.filename = filename;
  }

  public byte[] getArchive() {
    return archive;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getFilename() {
    return filename;
  }
}
