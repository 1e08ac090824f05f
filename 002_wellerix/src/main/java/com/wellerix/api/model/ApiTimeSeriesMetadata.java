/*
 * Describes one time series as a timeSeriesMetadata element. It holds metric and entity names,
 * start and end times, a string-to-string attribute map, unit numerator and denominator lists, an
 * expression, an alias, a collection frequency and the rollup used. ApiTimeSeries pairs one of
 * these with its data points, and its equality compares this object on all eleven fields. Two
 * series with identical points but a different alias or time window are therefore not equal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesMetadata")
public class ApiTimeSeriesMetadata {
  private String metricName;
  private String entityName;
  /**
   * No check keeps startTime before endTime, and either may be null.
   */
  private Date startTime;
  private Date endTime;
  /**
   * Map equality ignores entry order. Two metadata objects with the same attribute pairs inserted
   * in different orders still compare equal.
   */
  private Map<String, String> attributes;
  /**
   * Numerators and denominators are separate lists compared in order, so the same units listed in
   * a different order make the objects unequal.
   */
  private List<String> unitNumerators;
  private List<String> unitDenominators;
  private String expression;
  private String alias;
  /**
   * A boxed Long, so an unset frequency stays null and is told apart from 0.
   */
  private Long metricCollectionFrequencyMs;
  private String rollupUsed;

  public ApiTimeSeriesMetadata() {
  }

  public String getMetricName() {
    return metricName;
  }

  public void setMetricName(String metricName) {
    this.metricName = metricName;
  }

  public String getEntityName() {
    return entityName;
  }

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  public List<String> getUnitNumerators() {
    return unitNumerators;
  }

  public void setUnitNumerators(List<String> unitNumerators) {
    this.unitNumerators = unitNumerators;
  }

  public List<String> getUnitDenominators() {
    return unitDenominators;
  }

  public void setUnitDenominators(List<String> unitDenominators) {
    this.unitDenominators = unitDenominators;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public Long getMetricCollectionFrequencyMs() {
    return metricCollectionFrequencyMs;
  }

  public void setMetricCollectionFrequencyMs(Long metricCollectionFrequencyMs) {
    this.metricCollectionFrequencyMs = metricCollectionFrequencyMs;
  }

  public String getRollupUsed() {
    return rollupUsed;
  }

  public void setRollupUsed(String rollupUsed) {
    this.rollupUsed = rollupUsed;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTimeSeriesMetadata that = (ApiTimeSeriesMetadata) o;
    return Objects.equal(metricName, that.metricName) &&
        Objects.equal(entityName, that.entityName) &&
        Objects.equal(startTime, that.startTime) &&
        Objects.equal(endTime, that.endTime) &&
        Objects.equal(attributes, that.attributes) &&
        Objects.equal(unitNumerators, that.unitNumerators) &&
        Objects.equal(unitDenominators, that.unitDenominators) &&
        Objects.equal(expression, that.expression) &&
        Objects.equal(alias, that.alias) &&
        Objects.equal(metricCollectionFrequencyMs, that.metricCollectionFrequencyMs) &&
        Objects.equal(rollupUsed, that.rollupUsed);
  }

  @Override
  public int hashCode() {
    // Hashes the same eleven fields as equals. The map and lists are hashed by content, so
    // changing them after insertion into a hash-based collection changes the hash.
    return Objects.hashCode(metricName, entityName, startTime, endTime, attributes, unitNumerators, unitDenominators, expression, alias, metricCollectionFrequencyMs, rollupUsed);
  }

  @Override
  public String toString() {
    // Prints the map and lists through their own toString, so a large attribute map makes this
    // output long.
    return MoreObjects.toStringHelper(this)
        .add("metricName", metricName)
        .add("entityName", entityName)
        .add("startTime", startTime)
        .add("endTime", endTime)
        .add("attributes", attributes)
        .add("unitNumerators", unitNumerators)
        .add("unitDenominators", unitDenominators)
        .add("expression", expression)
        .add("alias", alias)
        .add("metricCollectionFrequencyMs", metricCollectionFrequencyMs)
        .add("rollupUsed", rollupUsed)
        .toString();
  }
}
