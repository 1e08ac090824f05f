/*
 * Holds one stage of a replication run as a mutable JAXB bean with the root element
 * hive3ReplicationMetricsStage. It has start and end dates, a name, a list of metrics, an error
 * log path and a status. A progress object keeps an ordered list of these. equals, hashCode and
 * toString cover all six fields, including the nested metric list.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hive3ReplicationMetricsStage")
public class ApiHive3ReplicationMetricsStage {
  private Date startDate;
  private Date endDate;
  private String name;
  /**
   * The metric list is held by reference and compares in order, so the same metrics in another
   * order make two stages unequal.
   */
  private List<ApiHive3ReplicationMetric> metrics;
  private String errorLogPath;
  /**
   * Uses the same status enum as the enclosing progress object, but each stage keeps its own value
   * independently.
   */
  private ApiHive3ReplicationMetricsStatus status;

  public ApiHive3ReplicationMetricsStage() {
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

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<ApiHive3ReplicationMetric> getMetrics() {
    return metrics;
  }

  public void setMetrics(List<ApiHive3ReplicationMetric> metrics) {
    this.metrics = metrics;
  }

  public String getErrorLogPath() {
    return errorLogPath;
  }

  public void setErrorLogPath(String errorLogPath) {
    this.errorLogPath = errorLogPath;
  }

  public ApiHive3ReplicationMetricsStatus getStatus() {
    return status;
  }

  public void setStatus(ApiHive3ReplicationMetricsStatus status) {
    this.status = status;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHive3ReplicationMetricsStage that = (ApiHive3ReplicationMetricsStage) o;
    // All six fields must match; the metrics list compares element by element through each
    // metric's equals.
    return Objects.equal(startDate, that.startDate) &&
        Objects.equal(endDate, that.endDate) &&
        Objects.equal(name, that.name) &&
        Objects.equal(metrics, that.metrics) &&
        Objects.equal(errorLogPath, that.errorLogPath) &&
        Objects.equal(status, that.status);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(startDate, endDate, name, metrics, errorLogPath, status);
  }

  @Override
  public String toString() {
    // The metrics list prints through each metric's toString, so a stage with many metrics
    // produces long output.
    return MoreObjects.toStringHelper(this)
        .add("startDate", startDate)
        .add("endDate", endDate)
        .add("name", name)
        .add("metrics", metrics)
        .add("errorLogPath", errorLogPath)
        .add("status", status)
        .toString();
  }
}
