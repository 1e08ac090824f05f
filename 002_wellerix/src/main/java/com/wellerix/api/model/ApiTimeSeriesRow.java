/*
 * A JAXB-mapped single data point: one value for an entity and metric at one timestamp. It is a
 * mutable bean with a no-argument constructor for unmarshalling and a four-argument constructor
 * for building rows in code. Equality, hashing and toString cover all four fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesRow")
public class ApiTimeSeriesRow {
  private String entityName;
  private String metricName;
  private Date timestamp;
  /**
   * The value is a boxed Double, so a row can hold null when it has no value; a primitive default
   * of 0 would be indistinguishable from a real zero.
   */
  private Double value;

  public ApiTimeSeriesRow() {
  }

  public ApiTimeSeriesRow(String entityName, String metricName, Date timestamp, Double value) {
    this.entityName = entityName;
    this.metricName = metricName;
    this.timestamp = timestamp;
    this.value = value;
  }

  public String getEntityName() {
    return entityName;
  }

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }

  public String getMetricName() {
    return metricName;
  }

  public void setMetricName(String metricName) {
    this.metricName = metricName;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public Double getValue() {
    return value;
  }

  public void setValue(Double value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTimeSeriesRow that = (ApiTimeSeriesRow) o;
    // Double.equals compares bit patterns. Two NaN values therefore count as equal, while 0.0 and
    // -0.0 do not, even though 0.0 == -0.0 is true.
    return Objects.equal(entityName, that.entityName) &&
        Objects.equal(metricName, that.metricName) &&
        Objects.equal(timestamp, that.timestamp) &&
        Objects.equal(value, that.value);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields in the same order as equals, so equal rows hash alike.
    return Objects.hashCode(entityName, metricName, timestamp, value);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("entityName", entityName)
        .add("metricName", metricName)
        .add("timestamp", timestamp)
        .add("value", value)
        .toString();
  }
}
