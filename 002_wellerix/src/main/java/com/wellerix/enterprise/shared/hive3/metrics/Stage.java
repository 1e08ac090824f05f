/*
 * Jackson bean for one stage of a run: a name, a Status, start and end times, an error log path
 * and a list of Metric counts. Unknown JSON properties are ignored.
 */
package com.wellerix.enterprise.shared.hive3.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A stage of a replication run (dump, load, ...), with its counts. Times are
 * in milliseconds since the epoch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stage {
  private String name;
  private Status status;
  /**
   * Primitive times read 0 when the JSON leaves them out, so a missing time shows up as 0 rather
   * than null.
   */
  private long startTime;
  private long endTime;
  private String errorLogPath;
  /**
   * Starts empty and mutable, so getMetrics returns a list even when the JSON has no metrics.
   */
  private List<Metric> metrics = Lists.newArrayList();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public String getErrorLogPath() {
    return errorLogPath;
  }

  public void setErrorLogPath(String errorLogPath) {
    this.errorLogPath = errorLogPath;
  }

  public List<Metric> getMetrics() {
    return metrics;
  }

  public void setMetrics(List<Metric> metrics) {
    this.metrics = metrics;
  }
}
