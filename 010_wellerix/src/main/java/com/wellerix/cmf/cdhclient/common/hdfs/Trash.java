package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Trash operations on one filesystem.
 */
public interface Trash {

  /**
   * Returns whether the trash is enabled for this filesystem
   *
   * @return a boolean
   */
  boolean isEnabled();

  /**
   * Move a file or directory to the trash directory.
   *
   * @param path the path
   * @return false if the item is already in the trash or trash is disabled
   * @throws IOException if any error occurs moving to trash
   */
  public boolean moveToTrash(String path) throws IOException;
}
