package com.wellerix.cmf.cdh3client.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.TransferFsImage;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches a file from the name node's image servlet ("/getimage") into one or more local files,
 * as the name node's own image transfer does; with Kerberized SSL the transfer goes over https.
 */
public class TransferFsImageImpl implements TransferFsImage {
  private static final Logger LOG = LoggerFactory.getLogger(TransferFsImageImpl.class);
  private static final int BUFFER_SIZE = 64 * 1024;

  /**
   * @param fsName the host:port of the name node's HTTP (or, with useKssl, HTTPS) server
   * @param id the servlet query, such as "getimage=1"
   * @param localPaths every file to write the content to; null entries are skipped
   * @param useKssl whether to use the Kerberized SSL address
   */
  @Override
  public void getFileClient(String fsName, String id, File[] localPaths, boolean useKssl)
      throws IOException {
    URL url = new URL((useKssl ? "https://" : "http://") + fsName + "/getimage?" + id);
    LOG.info("Opening connection to {}", url);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException("Image transfer servlet at " + url + " failed with status code "
          + connection.getResponseCode() + "\nResponse message:\n"
          + connection.getResponseMessage());
    }
    long advertisedSize = connection.getContentLengthLong();
    long received = 0;
    InputStream in = connection.getInputStream();
    List<OutputStream> outputs = new ArrayList<OutputStream>();
    try {
      if (localPaths != null) {
        for (File f : localPaths) {
          if (f != null) {
            outputs.add(new FileOutputStream(f));
          }
        }
      }
      byte[] buf = new byte[BUFFER_SIZE];
      int num;
      while ((num = in.read(buf)) > 0) {
        received += num;
        for (OutputStream out : outputs) {
          out.write(buf, 0, num);
        }
      }
    } finally {
      Closeables.closeQuietly(in);
      for (OutputStream out : outputs) {
        Closeables.close(out, true);
      }
    }
    // A short read means the transfer broke off; the local copies are then incomplete.
    if (advertisedSize >= 0 && received != advertisedSize) {
      throw new IOException("File " + url + " received length " + received
          + " is not of the advertised size " + advertisedSize);
    }
  }
}
