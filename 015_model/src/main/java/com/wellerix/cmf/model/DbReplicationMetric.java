/*
 * Holds one run of a replication schedule: the schedule, service and cluster it ran for, a status
 * string, an error message, metrics as a JSON string, and start and end instants. The three
 * references are written to JSON through ReferenceSerializer. Status can be read and set raw or
 * through StatusEnum, and both paths share one string field. Equality and hash use only the
 * schedule and the start instant.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.Instant;

/**
 * The metrics (as JSON) of one run of a replication schedule, with its outcome.
 */
public class DbReplicationMetric implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCommandSchedule schedule;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbService service;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCluster cluster;
  /**
   * Holds a StatusEnum constant's name or null; getStatus and getStatusEnum both read this field.
   */
  private String status;
  private String errorMessage;
  /**
   * Metrics of the run as a JSON string, stored and returned here without parsing.
   */
  private String metrics;
  private Instant startInstant;
  private Instant endInstant;

  public DbReplicationMetric() {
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

  public DbCommandSchedule getSchedule() {
    return schedule;
  }

  public void setSchedule(DbCommandSchedule schedule) {
    this.schedule = schedule;
  }

  public DbService getService() {
    return service;
  }

  public void setService(DbService service) {
    this.service = service;
  }

  public DbCluster getCluster() {
    return cluster;
  }

  public void setCluster(DbCluster cluster) {
    this.cluster = cluster;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getMetrics() {
    return metrics;
  }

  public void setMetrics(String metrics) {
    this.metrics = metrics;
  }

  public Instant getStartInstant() {
    return startInstant;
  }

  public void setStartInstant(Instant startInstant) {
    this.startInstant = startInstant;
  }

  public Instant getEndInstant() {
    return endInstant;
  }

  public void setEndInstant(Instant endInstant) {
    this.endInstant = endInstant;
  }

  /**
   * The outcome of a replication run.
   */
  public enum StatusEnum {
    UNKNOWN,
    RUNNING,
    SUCCESS,
    FAILED,
    FAILED_ADMIN,
    ABANDONED,
    SKIPPED
  }

  @JsonIgnore
  public StatusEnum getStatusEnum() {
    // valueOf throws IllegalArgumentException unless the stored string exactly matches a constant
    // name, so a raw value such as "success" in lower case fails here.
    return status == null ? null : StatusEnum.valueOf(status);
  }

  public void setStatusEnum(StatusEnum status) {
    // Stores the constant's name, so SUCCESS becomes "SUCCESS", and null clears the status.
    this.status = status == null ? null : status.name();
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("status", status)
        .add("startInstant", startInstant)
        .add("endInstant", endInstant)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbReplicationMetric)) {
      return false;
    }
    DbReplicationMetric other = (DbReplicationMetric) obj;
    // Id, status, metrics and end time are ignored, so a RUNNING copy and a later SUCCESS copy of
    // one run with the same schedule and start instant are equal.
    return Objects.equal(schedule, other.schedule)
        && Objects.equal(startInstant, other.startInstant);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal objects hash alike in sets and maps.
    return Objects.hashCode(schedule, startInstant);
  }
}
