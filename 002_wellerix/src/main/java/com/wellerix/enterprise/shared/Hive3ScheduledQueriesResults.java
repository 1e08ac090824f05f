package com.wellerix.enterprise.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The scheduled queries (replication policies) that the Hive 3 replication
 * script lists, as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hive3ScheduledQueriesResults {

  /** One scheduled query. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Hive3ScheduledQueriesResult {
    public Long queryId;
    public String name;
    public Boolean enabled;
    public String nameSpace;
    public String schedule;
    public String user;
    public String query;
    public Long nextExecution;
    public Long executionId;
  }

  public List<Hive3ScheduledQueriesResult> results;
}
