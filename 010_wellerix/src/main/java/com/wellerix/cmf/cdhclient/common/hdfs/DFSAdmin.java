package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Interface used for Admin process
 *
 */
public interface DFSAdmin {

  /**
   * Writes the fetched image into outputDir; the int result is implementation-defined.
   */
  int fetchImage(String outputDir) throws IOException;
}
