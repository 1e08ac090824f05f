package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Administrative quota functions on HDFS directories.
 */
public interface HdfsAdmin {

  /**
   * Set the namespace quota (count of files, directories, and sym links) for a
   * directory.
   *
   * @param src the path to set the quota for
   * @param quota the value to set for the quota
   * @throws IOException in the event of error
   */
  public void setQuota(String src, long quota) throws IOException;

  /**
   * Clear the namespace quota (count of files, directories and sym links) for a
   * directory.
   *
   * @param src the path to clear the quota of
   * @throws IOException in the event of error
   */
  public void clearQuota(String src) throws IOException;

  /**
   * Set the storage space quota (size of files) for a directory.
   *
   * @param src the path to set the space quota for
   * @param spaceQuota the value to set for the space quota
   * @throws IOException in the event of error
   */
  public void setSpaceQuota(String src, long spaceQuota) throws IOException;

  /**
   * Clear the storage space quota (size of files) for a directory.
   *
   * @param src the path to clear the space quota of
   * @throws IOException in the event of error
   */
  public void clearSpaceQuota(String src) throws IOException;

}
