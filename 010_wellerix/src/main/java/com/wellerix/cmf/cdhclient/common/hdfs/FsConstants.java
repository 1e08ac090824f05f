/*
 * Holds HDFS client constants shared across the package: safe-mode actions, DataNode report
 * filters, the two quota sentinel values, and limits on path length and depth.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

public class FsConstants {

  public static enum SafeModeAction {
    SAFEMODE_LEAVE,
    SAFEMODE_ENTER,
    SAFEMODE_GET;
  }

  /**
   * Which DataNodes a DataNode report lists.
   */
  public static enum DatanodeReportType {
    ALL,
    LIVE,
    DEAD;
  }

  public static final long QUOTA_DONT_SET = Long.MAX_VALUE;
  public static final long QUOTA_RESET = -1L;

  public static int MAX_PATH_LENGTH = 8000;
  public static int MAX_PATH_DEPTH = 1000;

}
