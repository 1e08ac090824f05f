/*
 * Stores a metric definition under its numeric metric id and name, with the metric info kept as
 * JSON text. getMetric parses that text on each call, and setMetric re-serializes it. Equality and
 * hashing use only the metric id.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A metric definition kept in the database by its metric id; the metric info is stored as JSON.
 */
public class DbMetric implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private Long metricId;
  private String name;
  private String metricJson;

  /**
   * Leaves metricId null, and getMetricId then throws NullPointerException when it unboxes the
   * value.
   */
  DbMetric() {
  }

  public DbMetric(long metricId, String name, MetricInfo metric) {
    this.metricId = metricId;
    this.name = name;
    // Goes through setMetric, so the info is turned into JSON right away and a null info stores
    // null.
    setMetric(metric);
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

  public long getMetricId() {
    return metricId;
  }

  public void setMetricId(Long metricId) {
    this.metricId = metricId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @JsonIgnore
  public MetricInfo getMetric() {
    // Each call parses the JSON into a new object, so changes to the returned object are not kept
    // unless it is passed back through setMetric.
    return metricJson == null ? null : JsonUtil2.valueFromString(MetricInfo.class, metricJson);
  }

  public void setMetric(MetricInfo metric) {
    this.metricJson = metric == null ? null : JsonUtil2.valueAsString(metric);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("metricId", metricId)
        .add("name", name)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbMetric)) {
      return false;
    }
    // Names and metric JSON are ignored; the other metric's id is unboxed, so an id left null
    // there throws NullPointerException.
    return Objects.equal(metricId, ((DbMetric) obj).getMetricId());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(metricId);
  }
}
