package com.wellerix.enterprise.shared;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * The request that the Hive 3 replication script carries out against Hive's
 * scheduled queries: an operation and its arguments, written as JSON. Unset
 * arguments are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Hive3ReplicationQuery {

  public enum Operation {
    CREATE_SOURCE_SCHEDULE,
    CREATE_TARGET_SCHEDULE,
    DELETE_SCHEDULE,
    RUN_NOW,
    PAUSE_SCHEDULE,
    RESUME_SCHEDULE,
    ALTER_SCHEDULE_CLAUSE,
    ALTER_SCHEDULE_RUN_AS,
    ALTER_SCHEDULE_SOURCE_OPTIONS,
    ALTER_SCHEDULE_TARGET_OPTIONS,
    SCHEDULED_QUERIES,
    SCHEDULED_EXECUTIONS,
    REPLICATION_METRICS
  }

  /** A replication schedule (policy) to create or change. */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class ScheduleArgs {
    public String policyName;
    public String sourceDbName;
    public String targetDbName;
    public Boolean enabled;
    public String schedule;
    public String runAs;
    public Map<String, String> options;
  }

  /** The policy an operation is about. */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class PolicyNameArgs {
    public String policyName;
  }

  /** Which scheduled queries to list: of a policy, enabled ones only. */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class ScheduledQueryArgs {
    public String policyName;
    public Boolean enabled;
  }

  /** Which executions to list: of a policy, at most count. */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class ScheduledExecutionsArgs {
    public String policyName;
    public Integer count;
  }

  /**
   * Which replication metrics to list: of a policy, at most count, from a
   * start time; with polling, asked iterations times every sleepInterval.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class ReplicationMetricsArgs {
    public String policyName;
    public Integer count;
    public Long startTime;
    public Boolean polling;
    public Integer iterations;
    public Integer sleepInterval;
  }

  public Operation operation;
  public ScheduleArgs scheduleArgs;
  public PolicyNameArgs policyNameArgs;
  public ScheduledQueryArgs scheduledQueryArgs;
  public ScheduledExecutionsArgs scheduledExecutionArgs;
  public ReplicationMetricsArgs replicationMetricsArgs;
}
