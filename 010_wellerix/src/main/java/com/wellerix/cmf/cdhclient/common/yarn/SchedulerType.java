package com.wellerix.cmf.cdhclient.common.yarn;

/**
 * The types of YARN schedulers we support
 *
 */
public enum SchedulerType {
  /**
   * Returned by SchedulerTypeInfoWrapper.getSchedulerType from the scheduler "type" string.
   */
  FAIR, CAPACITY, FIFO
}
