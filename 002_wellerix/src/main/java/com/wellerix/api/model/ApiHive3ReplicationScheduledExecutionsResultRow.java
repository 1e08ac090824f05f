/*
 * Holds one scheduled-execution record as a mutable JAXB bean with the root element
 * hive3ReplicationScheduledExecutionsResultRow. Its times are boxed Long values rather than Date
 * objects like the metrics rows. Its state is a free-form String rather than an enum. equals,
 * hashCode and toString cover all nine fields in declaration order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hive3ReplicationScheduledExecutionsResultRow")
public class ApiHive3ReplicationScheduledExecutionsResultRow {
  /**
   * Boxed ids start null. Nothing here checks them against queryId or against ids in the other row
   * types.
   */
  private Long executionId;
  private String name;
  private Long queryId;
  /**
   * A plain String, so any text is accepted and compared exactly. It is not tied to
   * ApiHive3ReplicationMetricsStatus.
   */
  private String state;
  /**
   * Times are raw Long numbers with no unit or epoch enforced here. elapsed is stored as given and
   * is not computed from startTime and endTime, so the three can disagree.
   */
  private Long startTime;
  private Long endTime;
  private Long elapsed;
  private String errorMessage;
  /**
   * Also a Long, unlike the Date used for lastUpdateTime in the usage report.
   */
  private Long lastUpdateTime;

  public ApiHive3ReplicationScheduledExecutionsResultRow() {
  }

  public Long getExecutionId() {
    return executionId;
  }

  public void setExecutionId(Long executionId) {
    this.executionId = executionId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getQueryId() {
    return queryId;
  }

  public void setQueryId(Long queryId) {
    this.queryId = queryId;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public Long getStartTime() {
    return startTime;
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  public Long getElapsed() {
    return elapsed;
  }

  public void setElapsed(Long elapsed) {
    this.elapsed = elapsed;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public Long getLastUpdateTime() {
    return lastUpdateTime;
  }

  public void setLastUpdateTime(Long lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHive3ReplicationScheduledExecutionsResultRow that = (ApiHive3ReplicationScheduledExecutionsResultRow) o;
    // Long fields compare by value, and a null equals only another null, so an unset time differs
    // from 0.
    return Objects.equal(executionId, that.executionId) &&
        Objects.equal(name, that.name) &&
        Objects.equal(queryId, that.queryId) &&
        Objects.equal(state, that.state) &&
        Objects.equal(startTime, that.startTime) &&
        Objects.equal(endTime, that.endTime) &&
        Objects.equal(elapsed, that.elapsed) &&
        Objects.equal(errorMessage, that.errorMessage) &&
        Objects.equal(lastUpdateTime, that.lastUpdateTime);
  }

  @Override
  public int hashCode() {
    // The hash uses the same nine fields in the same order as equals, keeping equal rows' hashes
    // equal.
    return Objects.hashCode(executionId, name, queryId, state, startTime, endTime, elapsed, errorMessage, lastUpdateTime);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("executionId", executionId)
        .add("name", name)
        .add("queryId", queryId)
        .add("state", state)
        .add("startTime", startTime)
        .add("endTime", endTime)
        .add("elapsed", elapsed)
        .add("errorMessage", errorMessage)
        .add("lastUpdateTime", lastUpdateTime)
        .toString();
  }
}
