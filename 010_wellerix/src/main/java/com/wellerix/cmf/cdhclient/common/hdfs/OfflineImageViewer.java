package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Processes an fsimage; the implementation is chosen by detecting which type
 * of instance is available at runtime.
 */
public interface OfflineImageViewer {

  /**
   * Process an fsimage.
   *
   * @throws IOException on error
   */
  void go() throws IOException;

}
