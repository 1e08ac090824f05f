/*
 * Holds three optional numeric caps as an XML-bound value object, which JAXB fills through the
 * no-argument constructor and setters, while callers can set all three at once with the
 * three-argument constructor. Each cap is a boxed Integer, so null stands for a cap that was not
 * given, and equals, hashCode and toString all cover the same three fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "replicationScheduleDataLimits")
public class ApiReplicationScheduleDataLimits {
  /**
   * Null means not given; because equals uses Objects.equal, a null cap and a cap of 0 make two
   * objects unequal, while two null caps match.
   */
  private Integer maxCommandsPerSchedule;
  private Integer maxTablesPerResult;
  private Integer maxErrorsPerResult;

  public ApiReplicationScheduleDataLimits() {
  }

  public ApiReplicationScheduleDataLimits(Integer maxCommandsPerSchedule, Integer maxTablesPerResult, Integer maxErrorsPerResult) {
    this.maxCommandsPerSchedule = maxCommandsPerSchedule;
    this.maxTablesPerResult = maxTablesPerResult;
    this.maxErrorsPerResult = maxErrorsPerResult;
  }

  public Integer getMaxCommandsPerSchedule() {
    return maxCommandsPerSchedule;
  }

  public void setMaxCommandsPerSchedule(Integer maxCommandsPerSchedule) {
    this.maxCommandsPerSchedule = maxCommandsPerSchedule;
  }

  public Integer getMaxTablesPerResult() {
    return maxTablesPerResult;
  }

  public void setMaxTablesPerResult(Integer maxTablesPerResult) {
    this.maxTablesPerResult = maxTablesPerResult;
  }

  public Integer getMaxErrorsPerResult() {
    return maxErrorsPerResult;
  }

  public void setMaxErrorsPerResult(Integer maxErrorsPerResult) {
    this.maxErrorsPerResult = maxErrorsPerResult;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiReplicationScheduleDataLimits that = (ApiReplicationScheduleDataLimits) o;
    return Objects.equal(maxCommandsPerSchedule, that.maxCommandsPerSchedule) &&
        Objects.equal(maxTablesPerResult, that.maxTablesPerResult) &&
        Objects.equal(maxErrorsPerResult, that.maxErrorsPerResult);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal objects hash alike; changing a
    // cap after the object is used as a map key or set member strands it under its old hash.
    return Objects.hashCode(maxCommandsPerSchedule, maxTablesPerResult, maxErrorsPerResult);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("maxCommandsPerSchedule", maxCommandsPerSchedule)
        .add("maxTablesPerResult", maxTablesPerResult)
        .add("maxErrorsPerResult", maxErrorsPerResult)
        .toString();
  }
}
