/*
 * Holds one replication metrics record as a mutable JAXB bean with the root element
 * hive3ReplicationMetricsResultRow. It has start and end dates, a policy name, two Long execution
 * ids, an error message, and nested progress and metadata objects. Comparing or hashing a row
 * walks down through progress into each stage and metric, so its cost grows with the number of
 * stages and metrics. A query result row holds one of these as one of its three parts.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hive3ReplicationMetricsResultRow")
public class ApiHive3ReplicationMetricsResultRow {
  /**
   * Dates are stored as given, with no check that endDate is not before startDate. A null endDate
   * is kept as null.
   */
  private Date startDate;
  private Date endDate;
  private String policy;
  /**
   * Boxed ids, null until set. Nothing here links scheduledExecutionId or dumpExecutionId to the
   * executionId fields of the other row types.
   */
  private Long scheduledExecutionId;
  private String errorMessage;
  /**
   * Nested objects are held by reference, so changing them after setting changes this row's
   * equality and hash.
   */
  private ApiHive3ReplicationMetricsProgress progress;
  private ApiHive3ReplicationMetricsMetadata metadata;
  private Long dumpExecutionId;

  public ApiHive3ReplicationMetricsResultRow() {
  }

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public String getPolicy() {
    return policy;
  }

  public void setPolicy(String policy) {
    this.policy = policy;
  }

  public Long getScheduledExecutionId() {
    return scheduledExecutionId;
  }

  public void setScheduledExecutionId(Long scheduledExecutionId) {
    this.scheduledExecutionId = scheduledExecutionId;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public ApiHive3ReplicationMetricsProgress getProgress() {
    return progress;
  }

  public void setProgress(ApiHive3ReplicationMetricsProgress progress) {
    this.progress = progress;
  }

  public ApiHive3ReplicationMetricsMetadata getMetadata() {
    return metadata;
  }

  public void setMetadata(ApiHive3ReplicationMetricsMetadata metadata) {
    this.metadata = metadata;
  }

  public Long getDumpExecutionId() {
    return dumpExecutionId;
  }

  public void setDumpExecutionId(Long dumpExecutionId) {
    this.dumpExecutionId = dumpExecutionId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHive3ReplicationMetricsResultRow that = (ApiHive3ReplicationMetricsResultRow) o;
    // Recurses into the progress and metadata equals, which in turn compare the stage and metric
    // lists, so two rows are equal only if the whole tree matches.
    return Objects.equal(startDate, that.startDate) &&
        Objects.equal(endDate, that.endDate) &&
        Objects.equal(policy, that.policy) &&
        Objects.equal(scheduledExecutionId, that.scheduledExecutionId) &&
        Objects.equal(errorMessage, that.errorMessage) &&
        Objects.equal(progress, that.progress) &&
        Objects.equal(metadata, that.metadata) &&
        Objects.equal(dumpExecutionId, that.dumpExecutionId);
  }

  @Override
  public int hashCode() {
    // Hashing also recurses through progress and metadata. A row placed in a HashSet must not have
    // its nested objects changed afterwards, or it can no longer be found.
    return Objects.hashCode(startDate, endDate, policy, scheduledExecutionId, errorMessage, progress, metadata, dumpExecutionId);
  }

  @Override
  public String toString() {
    // Nested progress and metadata print through their own toString, so the output includes every
    // stage and metric.
    return MoreObjects.toStringHelper(this)
        .add("startDate", startDate)
        .add("endDate", endDate)
        .add("policy", policy)
        .add("scheduledExecutionId", scheduledExecutionId)
        .add("errorMessage", errorMessage)
        .add("progress", progress)
        .add("metadata", metadata)
        .add("dumpExecutionId", dumpExecutionId)
        .toString();
  }
}
