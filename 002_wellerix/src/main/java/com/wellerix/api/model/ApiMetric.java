/*
 * Describes one named metric with its context, unit, display name, description and a list of
 * ApiMetricData samples, bound as the XML root element metric. Instances are filled either all at
 * once by the six-argument constructor or field by field through setters, and every field may stay
 * null. Equality, hashing and the string form cover all six fields, so two metrics that differ in
 * a single sample are unequal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "metric")
public class ApiMetric {
  private String name;
  private String context;
  private String unit;
  /**
   * Stored as given by the constructor and setter and returned by the getter without copying, so
   * adding to the returned list changes this metric and its hash code; doing so while it sits in a
   * hash-based set or map leaves it in the wrong bucket.
   */
  private List<ApiMetricData> data;
  private String displayName;
  private String description;

  public ApiMetric() {
  }

  /**
   * Five of the six parameters are strings, so passing them out of order still compiles; the order
   * is name, context, unit, then data, then displayName and description.
   */
  public ApiMetric(String name, String context, String unit, List<ApiMetricData> data, String displayName, String description) {
    this.name = name;
    this.context = context;
    this.unit = unit;
    this.data = data;
    this.displayName = displayName;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getContext() {
    return context;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public List<ApiMetricData> getData() {
    return data;
  }

  public void setData(List<ApiMetricData> data) {
    this.data = data;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiMetric that = (ApiMetric) o;
    return Objects.equal(name, that.name) &&
        Objects.equal(context, that.context) &&
        Objects.equal(unit, that.unit) &&
        Objects.equal(data, that.data) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(description, that.description);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, context, unit, data, displayName, description);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("context", context)
        .add("unit", unit)
        .add("data", data)
        .add("displayName", displayName)
        .add("description", description)
        .toString();
  }
}
