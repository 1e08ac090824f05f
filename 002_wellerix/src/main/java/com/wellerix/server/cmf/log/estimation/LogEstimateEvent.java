package com.wellerix.server.cmf.log.estimation;

import java.util.List;

/**
 * Log estimation result produced by the agent.
 */
public class LogEstimateEvent {
  // Whether the estimation succeeded.
  private boolean success;

  // Estimated log size (total)
  private long estimate;

  // List of human readable single line messages describing the log size estimation.
  private List<String> messages;

  /**
   * Unset fields keep Java defaults: false, 0 and null. A body without "messages" leaves the list
   * null, which callers must handle.
   */
  public boolean isSuccess() {
    return success;
  }

  public long getEstimate() {
    return estimate;
  }

  public List<String> getMessages() {
    return messages;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public void setEstimate(long estimate) {
    this.estimate = estimate;
  }

  public void setMessages(List<String> messages) {
    this.messages = messages;
  }

}
