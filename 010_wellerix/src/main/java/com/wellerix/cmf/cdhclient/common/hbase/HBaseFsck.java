package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.IOException;

/**
 * An online consistency check (hbck) of an HBase cluster.
 */
public interface HBaseFsck {

  void connect() throws IOException;

  /**
   * Runs the check; returns the error count that hbck returns.
   */
  int onlineHbck() throws KeeperException, InterruptedException, IOException;

  /**
   * Sends hbck's reports to the given reporter.
   */
  void setErrorReporter(ErrorReporterMirror errorReporter) throws SecurityException,
      NoSuchFieldException, IllegalArgumentException, IllegalAccessException;

  /**
   * A text summary of the tables checked: consistent or not, region count and servers.
   */
  String generateTableSummary() throws SecurityException, NoSuchFieldException,
      IllegalArgumentException, IllegalAccessException;

  void setCheckHdfs(boolean checking);
}
