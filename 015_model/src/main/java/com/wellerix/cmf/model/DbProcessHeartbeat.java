package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * What an agent last reported about one process: its status and its resource use. The Avro
 * records are kept as Avro binary.
 */
public class DbProcessHeartbeat extends AbstractDbHeartbeat implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private Long processId;
  private Instant timestamp;
  @JsonIgnore
  private byte[] statusBytes;
  @JsonIgnore
  private byte[] statsBytes;
  @JsonIgnore
  private transient ProcessStatus status;
  @JsonIgnore
  private transient ProcessStats stats;

  public DbProcessHeartbeat() {
    status = createEmptyStatus();
  }

  /**
   * A status with no process data, for a process the agent did not report on.
   */
  public static ProcessStatus createEmptyStatus() {
    ProcessStatus status = new ProcessStatus();
    status.setName("");
    status.setStatus("");
    status.setStdoutTail("");
    status.setStderrTail("");
    status.setParcelsInUse(ImmutableMap.<String, String>of());
    return status;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public Long getProcessId() {
    return processId;
  }

  public void setProcessId(Long processId) {
    this.processId = processId;
  }

  public Instant getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Instant timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Seconds since the heartbeat's timestamp; Long.MAX_VALUE without one.
   */
  public long getSecondsSinceTimestamp() {
    if (timestamp == null) {
      return Long.MAX_VALUE;
    }
    return new Duration(timestamp, new Instant()).getStandardSeconds();
  }

  public ProcessStatus getStatus() {
    if (status == null && statusBytes != null) {
      status = deserialize(statusBytes, ProcessStatus.class);
    }
    return status;
  }

  /**
   * The status is kept as given and written out when the heartbeat is stored.
   */
  public void setStatus(ProcessStatus status) {
    this.status = status;
    this.statusBytes = null;
  }

  /**
   * The last non-empty line of the process's stderr tail, or "" when there is none.
   */
  @JsonIgnore
  public String getLastLineOfStderr() {
    ProcessStatus s = getStatus();
    if (s == null || s.getStderrTail() == null) {
      return "";
    }
    String tail = s.getStderrTail().toString().trim();
    int nl = tail.lastIndexOf('\n');
    return nl < 0 ? tail : tail.substring(nl + 1);
  }

  public ProcessStats getStats() {
    if (stats == null && statsBytes != null) {
      stats = deserialize(statsBytes, ProcessStats.class);
    }
    return stats;
  }

  public void setStats(ProcessStats stats) {
    this.stats = stats;
    this.statsBytes = null;
  }

  byte[] getStatusBytes() {
    if (status != null) {
      statusBytes = serialize(status);
    }
    return statusBytes;
  }

  void setStatusBytes(byte[] statusBytes) {
    this.statusBytes = statusBytes;
    this.status = null;
  }

  byte[] getStatsBytes() {
    if (stats != null) {
      statsBytes = serialize(stats);
    }
    return statsBytes;
  }

  void setStatsBytes(byte[] statsBytes) {
    this.statsBytes = statsBytes;
    this.stats = null;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("processId", processId)
        .add("timestamp", timestamp)
        .toString();
  }
}
