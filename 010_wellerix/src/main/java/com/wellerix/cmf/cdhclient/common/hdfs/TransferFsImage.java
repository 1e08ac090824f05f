package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.File;
import java.io.IOException;

/**
 * Interface for pulling an fsimage from a remote host into local files.
 */
public interface TransferFsImage {

  /**
   * Fetches an fsimage file from a remote machine into the given local paths.
   *
   * @param httpClaz
   * @param machinename
   * @param localPaths
   * @param b
   */
  public void getFileClient(String httpClaz, String machinename,
      File[] localPaths, boolean b) throws IOException;

}
