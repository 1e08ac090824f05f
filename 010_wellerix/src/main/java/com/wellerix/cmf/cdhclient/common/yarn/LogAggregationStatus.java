package com.wellerix.cmf.cdhclient.common.yarn;

/**
 * Log aggregation states of a YARN application.
 */
public enum LogAggregationStatus {
  /**
   * Constant names must match the reported status strings exactly if they are parsed by name.
   */
  DISABLED,
  NOT_START,
  RUNNING,
  RUNNING_WITH_FAILURE,
  SUCCEEDED,
  FAILED,
  TIME_OUT
}
