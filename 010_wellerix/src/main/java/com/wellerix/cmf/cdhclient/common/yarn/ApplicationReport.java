package com.wellerix.cmf.cdhclient.common.yarn;

/**
 * This class is an abstraction to the Yarn ApplicationReport.
 */
public class ApplicationReport {
  /**
   * Left null until set; the enum has no default constant, so callers must handle null.
   */
  public LogAggregationStatus logAggregationStatus;
}
