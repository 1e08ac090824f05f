package com.wellerix.server.cmf.log.estimation;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects cumulative results from the log space estimation and allows for query.
 */
public interface LogEstimateEventsCollector {
  /**
   * Returns the estimated log size based on all responses received so far.
   * @return cumulative estimate of simulated log size
   */
  public long getEstimate();

  /**
   * Return list of messages received from agents as a single response to a log size
   * estimation request.
   * @return map of messages pointing to hosts where the agent produced the message
   */
  public Map<String, List<String>> getMessages();

  /**
   * Returns a set of host names where the estimation request succeeded.
   * @return set of host names
   */
  public Set<String> getSucceededHostNames();
}
