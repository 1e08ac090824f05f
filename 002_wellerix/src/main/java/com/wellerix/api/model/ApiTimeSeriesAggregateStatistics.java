/*
 * Holds summary statistics as a timeSeriesAggregateStatistics element: a Long count, five Doubles
 * (max, mean, min, sample value, standard deviation), three Dates, and a nested
 * ApiTimeSeriesCrossEntityMetadata. ApiTimeSeriesData keeps one in its aggregateStatistics field.
 * Equals and hashCode here cover all ten fields, so data points compare on their full statistics.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesAggregateStatistics")
public class ApiTimeSeriesAggregateStatistics {
  /**
   * Every field is a boxed type or Date, so a statistic that was never set stays null instead of
   * becoming 0.
   */
  private Long count;
  /**
   * Holds a separate object, so equality here depends on ApiTimeSeriesCrossEntityMetadata.equals,
   * which compares all five of its fields.
   */
  private ApiTimeSeriesCrossEntityMetadata crossEntityMetadata;
  private Double max;
  private Double mean;
  private Double min;
  private Double sampleValue;
  private Double stdDev;
  /**
   * Dates are mutable and stored by reference. Changing a Date after passing it in changes this
   * object and its hash code.
   */
  private Date maxTime;
  private Date minTime;
  private Date sampleTime;

  public ApiTimeSeriesAggregateStatistics() {
  }

  public Long getCount() {
    return count;
  }

  public void setCount(Long count) {
    this.count = count;
  }

  public ApiTimeSeriesCrossEntityMetadata getCrossEntityMetadata() {
    return crossEntityMetadata;
  }

  public void setCrossEntityMetadata(ApiTimeSeriesCrossEntityMetadata crossEntityMetadata) {
    this.crossEntityMetadata = crossEntityMetadata;
  }

  public Double getMax() {
    return max;
  }

  public void setMax(Double max) {
    this.max = max;
  }

  public Double getMean() {
    return mean;
  }

  public void setMean(Double mean) {
    this.mean = mean;
  }

  public Double getMin() {
    return min;
  }

  public void setMin(Double min) {
    this.min = min;
  }

  public Double getSampleValue() {
    return sampleValue;
  }

  public void setSampleValue(Double sampleValue) {
    this.sampleValue = sampleValue;
  }

  public Double getStdDev() {
    return stdDev;
  }

  public void setStdDev(Double stdDev) {
    this.stdDev = stdDev;
  }

  public Date getMaxTime() {
    return maxTime;
  }

  public void setMaxTime(Date maxTime) {
    this.maxTime = maxTime;
  }

  public Date getMinTime() {
    return minTime;
  }

  public void setMinTime(Date minTime) {
    this.minTime = minTime;
  }

  public Date getSampleTime() {
    return sampleTime;
  }

  public void setSampleTime(Date sampleTime) {
    this.sampleTime = sampleTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTimeSeriesAggregateStatistics that = (ApiTimeSeriesAggregateStatistics) o;
    // Compares all ten fields null-safely. The Double fields follow Double.equals, so two NaN
    // means match but 0.0 and -0.0 do not.
    return Objects.equal(count, that.count) &&
        Objects.equal(crossEntityMetadata, that.crossEntityMetadata) &&
        Objects.equal(max, that.max) &&
        Objects.equal(mean, that.mean) &&
        Objects.equal(min, that.min) &&
        Objects.equal(sampleValue, that.sampleValue) &&
        Objects.equal(stdDev, that.stdDev) &&
        Objects.equal(maxTime, that.maxTime) &&
        Objects.equal(minTime, that.minTime) &&
        Objects.equal(sampleTime, that.sampleTime);
  }

  @Override
  public int hashCode() {
    // Hashes the same ten fields in the same order as equals, so equal objects share a hash.
    // Changing a field after the object is put in a hash set leaves it under its old hash.
    return Objects.hashCode(count, crossEntityMetadata, max, mean, min, sampleValue, stdDev, maxTime, minTime, sampleTime);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("count", count)
        .add("crossEntityMetadata", crossEntityMetadata)
        .add("max", max)
        .add("mean", mean)
        .add("min", min)
        .add("sampleValue", sampleValue)
        .add("stdDev", stdDev)
        .add("maxTime", maxTime)
        .add("minTime", minTime)
        .add("sampleTime", sampleTime)
        .toString();
  }
}
