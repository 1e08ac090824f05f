package com.wellerix.server.cmf.log.estimation;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Collects cumulative results of the log space estimation and allows for query.
 */
@ThreadSafe
public interface LogEstimateEventsCollectorWritable extends LogEstimateEventsCollector {
  /**
   * Adds the log size estimated by agent to the overall estimated log size.
   * @param estimate log size estimation
   * @param hostnameOverride agent hostname
   */
  public void addLogEstimate(LogEstimateEvent estimate, String hostnameOverride);

  /**
   * Adds an error message produced for the specific host to the list of error messages.
   * @param hostName agent hostname
   * @param errorMessage the error message
   */
  public void addErrorMessage(String hostName, String errorMessage);
}
