/*
 * Represents one time-series point as a timeSeriesData element: a timestamp, a value, a type
 * string and optional aggregate statistics. ApiTimeSeries keeps these in its data list, and list
 * equality there relies on this class's equals over all four fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesData")
public class ApiTimeSeriesData {
  private Double value;
  /**
   * A free-form string; no code here limits it to a set of values.
   */
  private String type;
  private ApiTimeSeriesAggregateStatistics aggregateStatistics;
  /**
   * A mutable Date held by reference; the getter hands out that same instance.
   */
  private Date timestamp;

  public ApiTimeSeriesData() {
  }

  public Double getValue() {
    return value;
  }

  public void setValue(Double value) {
    this.value = value;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public ApiTimeSeriesAggregateStatistics getAggregateStatistics() {
    return aggregateStatistics;
  }

  public void setAggregateStatistics(ApiTimeSeriesAggregateStatistics aggregateStatistics) {
    this.aggregateStatistics = aggregateStatistics;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTimeSeriesData that = (ApiTimeSeriesData) o;
    // aggregateStatistics is compared through its own equals, so two points differ if any of its
    // ten fields differ.
    return Objects.equal(value, that.value) &&
        Objects.equal(type, that.type) &&
        Objects.equal(aggregateStatistics, that.aggregateStatistics) &&
        Objects.equal(timestamp, that.timestamp);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value, type, aggregateStatistics, timestamp);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("value", value)
        .add("type", type)
        .add("aggregateStatistics", aggregateStatistics)
        .add("timestamp", timestamp)
        .toString();
  }
}
