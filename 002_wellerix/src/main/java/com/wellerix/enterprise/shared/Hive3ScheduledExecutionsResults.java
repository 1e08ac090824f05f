package com.wellerix.enterprise.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The executions of scheduled queries that the Hive 3 replication script
 * lists, as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hive3ScheduledExecutionsResults {

  /** One execution. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Hive3ScheduledExecutionsResult {
    public Long executionId;
    public String name;
    public Long queryId;
    public String state;
    public Long startTime;
    public Long endTime;
    public Long elapsed;
    public String errorMessage;
    public Long lastUpdateTime;
  }

  public List<Hive3ScheduledExecutionsResult> results;
}
