/*
 * Jackson binding for the JSON list of replication metrics: a results list holding one
 * ReplicationMetric per run. Each run carries ids, a policy, times, an error message, and nested
 * Metadata and Progress objects. Unknown JSON properties are ignored at both levels, so extra
 * fields in the input do not fail the parse. The no-argument constructor and the setters let
 * Jackson fill the objects; the full constructor builds them in code.
 */
package com.wellerix.enterprise.shared;

import com.wellerix.enterprise.shared.hive3.metrics.Metadata;
import com.wellerix.enterprise.shared.hive3.metrics.Progress;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The replication metrics (one row per replication run) that the Hive 3
 * replication script lists, as JSON. Times are in seconds since the epoch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hive3ReplicationMetricsResults {

  /** The metrics of one replication run. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ReplicationMetric {
    /**
     * Primitive fields read 0 when the JSON leaves them out.
     */
    private long scheduledExecutionId;
    private String policy;
    private long dumpExecutionId;
    private long startTime;
    /**
     * Boxed so that a missing or null end time stays null, unlike startTime, which falls back to
     * 0.
     */
    private Long endTime;
    private String errorMessage;
    private Metadata metadata;
    private Progress progress;

    public ReplicationMetric() {
    }

    /**
     * Stores every argument as given, with no checks; the Metadata and Progress objects are kept
     * by reference.
     */
    public ReplicationMetric(long scheduledExecutionId, String policy, long dumpExecutionId,
        long startTime, Long endTime, String errorMessage, Metadata metadata,
        Progress progress) {
      this.scheduledExecutionId = scheduledExecutionId;
      this.policy = policy;
      this.dumpExecutionId = dumpExecutionId;
      this.startTime = startTime;
      this.endTime = endTime;
      this.errorMessage = errorMessage;
      this.metadata = metadata;
      this.progress = progress;
    }

    public long getScheduledExecutionId() {
      return scheduledExecutionId;
    }

    public void setScheduledExecutionId(long scheduledExecutionId) {
      this.scheduledExecutionId = scheduledExecutionId;
    }

    public String getPolicy() {
      return policy;
    }

    public void setPolicy(String policy) {
      this.policy = policy;
    }

    public long getDumpExecutionId() {
      return dumpExecutionId;
    }

    public void setDumpExecutionId(long dumpExecutionId) {
      this.dumpExecutionId = dumpExecutionId;
    }

    /** Seconds since the epoch. */
    public long getStartTime() {
      return startTime;
    }

    public void setStartTime(long startTime) {
      this.startTime = startTime;
    }

    /** Seconds since the epoch; null while the run goes on. */
    public Long getEndTime() {
      return endTime;
    }

    public void setEndTime(Long endTime) {
      this.endTime = endTime;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
    }

    public Metadata getMetadata() {
      return metadata;
    }

    public void setMetadata(Metadata metadata) {
      this.metadata = metadata;
    }

    public Progress getProgress() {
      return progress;
    }

    public void setProgress(Progress progress) {
      this.progress = progress;
    }
  }

  /**
   * Public field that Jackson binds directly; it stays null if the JSON has no results property.
   */
  public List<ReplicationMetric> results;
}
