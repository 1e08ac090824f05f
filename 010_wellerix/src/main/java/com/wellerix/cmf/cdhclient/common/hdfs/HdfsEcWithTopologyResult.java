package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * Records the results of a query of whether a version of HDFS supports EC with
 * the given topology.
 */
public class HdfsEcWithTopologyResult {

  private final boolean isSupported;
  private final String resultMessage;

  /**
   * The message is kept as given and may be null; toString prints it as 'null' inside the quotes.
   */
  public HdfsEcWithTopologyResult(boolean isSupported, String resultMessage) {
    this.isSupported = isSupported;
    this.resultMessage = resultMessage;
  }

  public boolean isSupported() {
    return isSupported;
  }

  public String getResultMessage() {
    return resultMessage;
  }

  @Override
  public String toString() {
    return "HdfsEcWithTopologyResult{" +
        "isSupported=" + isSupported +
        ", resultMessage='" + resultMessage + '\'' +
        '}';
  }
}
