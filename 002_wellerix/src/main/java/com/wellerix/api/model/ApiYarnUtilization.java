/*
 * Gathers overall CPU and memory figures (averages, daily peaks, maxima with timestamps stored
 * beside them, and percentage variants) together with a nested list of per-tenant entries and an
 * error message, as the yarnUtilization root element. All sixteen fields start null and are set
 * only by setters. equals, hashCode and toString cover every field in one order. They reach into
 * the nested list through that object's own equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "yarnUtilization")
public class ApiYarnUtilization {
  /**
   * Holds the per-tenant entries inside the list wrapper type rather than a plain List; it stays
   * null until set.
   */
  private ApiYarnTenantUtilizationList tenantUtilizations;
  /**
   * Several figures have a plain and a Percentage variant stored independently. Nothing here
   * derives one from the other, so setting avgCpuDailyPeak leaves avgCpuDailyPeakPercentage
   * unchanged.
   */
  private Double avgCpuDailyPeak;
  private Double avgMemoryDailyPeak;
  private Double avgMemoryUtilization;
  private Double avgCpuUtilizationPercentage;
  private Double avgCpuUtilization;
  private Double avgMemoryUtilizationPercentage;
  private Double maxCpuUtilizationPercentage;
  private Double maxMemoryUtilizationPercentage;
  /**
   * Each maximum and its TimestampMs companion are separate fields with no link enforced, so a
   * caller updating a maximum must also set the matching timestamp itself.
   */
  private Double maxCpuUtilization;
  /**
   * Boxed Long, so an unset timestamp stays null rather than 0.
   */
  private Long maxCpuUtilizationTimestampMs;
  private Double maxMemoryUtilization;
  private Long maxMemoryUtilizationTimestampMs;
  private Double avgCpuDailyPeakPercentage;
  private Double avgMemoryDailyPeakPercentage;
  /**
   * A plain string stored alongside the figures; setting it clears nothing else, so an error
   * message and figures can be present at once.
   */
  private String errorMessage;

  /**
   * Only a no-argument constructor exists, so JAXB and callers alike start from an empty instance
   * and fill it through setters.
   */
  public ApiYarnUtilization() {
  }

  public ApiYarnTenantUtilizationList getTenantUtilizations() {
    return tenantUtilizations;
  }

  /**
   * Stores the wrapper reference as given, so later changes made through that wrapper show up here
   * and in this object's hashCode.
   */
  public void setTenantUtilizations(ApiYarnTenantUtilizationList tenantUtilizations) {
    this.tenantUtilizations = tenantUtilizations;
  }

  public Double getAvgCpuDailyPeak() {
    return avgCpuDailyPeak;
  }

  public void setAvgCpuDailyPeak(Double avgCpuDailyPeak) {
    this.avgCpuDailyPeak = avgCpuDailyPeak;
  }

  public Double getAvgMemoryDailyPeak() {
    return avgMemoryDailyPeak;
  }

  public void setAvgMemoryDailyPeak(Double avgMemoryDailyPeak) {
    this.avgMemoryDailyPeak = avgMemoryDailyPeak;
  }

  public Double getAvgMemoryUtilization() {
    return avgMemoryUtilization;
  }

  public void setAvgMemoryUtilization(Double avgMemoryUtilization) {
    this.avgMemoryUtilization = avgMemoryUtilization;
  }

  public Double getAvgCpuUtilizationPercentage() {
    return avgCpuUtilizationPercentage;
  }

  public void setAvgCpuUtilizationPercentage(Double avgCpuUtilizationPercentage) {
    this.avgCpuUtilizationPercentage = avgCpuUtilizationPercentage;
  }

  public Double getAvgCpuUtilization() {
    return avgCpuUtilization;
  }

  public void setAvgCpuUtilization(Double avgCpuUtilization) {
    this.avgCpuUtilization = avgCpuUtilization;
  }

  public Double getAvgMemoryUtilizationPercentage() {
    return avgMemoryUtilizationPercentage;
  }

  public void setAvgMemoryUtilizationPercentage(Double avgMemoryUtilizationPercentage) {
    this.avgMemoryUtilizationPercentage = avgMemoryUtilizationPercentage;
  }

  public Double getMaxCpuUtilizationPercentage() {
    return maxCpuUtilizationPercentage;
  }

  public void setMaxCpuUtilizationPercentage(Double maxCpuUtilizationPercentage) {
    this.maxCpuUtilizationPercentage = maxCpuUtilizationPercentage;
  }

  public Double getMaxMemoryUtilizationPercentage() {
    return maxMemoryUtilizationPercentage;
  }

  public void setMaxMemoryUtilizationPercentage(Double maxMemoryUtilizationPercentage) {
    this.maxMemoryUtilizationPercentage = maxMemoryUtilizationPercentage;
  }

  public Double getMaxCpuUtilization() {
    return maxCpuUtilization;
  }

  public void setMaxCpuUtilization(Double maxCpuUtilization) {
    this.maxCpuUtilization = maxCpuUtilization;
  }

  /**
   * Returns null when unset; unboxing that result to long throws NullPointerException.
   */
  public Long getMaxCpuUtilizationTimestampMs() {
    return maxCpuUtilizationTimestampMs;
  }

  public void setMaxCpuUtilizationTimestampMs(Long maxCpuUtilizationTimestampMs) {
    this.maxCpuUtilizationTimestampMs = maxCpuUtilizationTimestampMs;
  }

  public Double getMaxMemoryUtilization() {
    return maxMemoryUtilization;
  }

  public void setMaxMemoryUtilization(Double maxMemoryUtilization) {
    this.maxMemoryUtilization = maxMemoryUtilization;
  }

  public Long getMaxMemoryUtilizationTimestampMs() {
    return maxMemoryUtilizationTimestampMs;
  }

  public void setMaxMemoryUtilizationTimestampMs(Long maxMemoryUtilizationTimestampMs) {
    this.maxMemoryUtilizationTimestampMs = maxMemoryUtilizationTimestampMs;
  }

  public Double getAvgCpuDailyPeakPercentage() {
    return avgCpuDailyPeakPercentage;
  }

  public void setAvgCpuDailyPeakPercentage(Double avgCpuDailyPeakPercentage) {
    this.avgCpuDailyPeakPercentage = avgCpuDailyPeakPercentage;
  }

  public Double getAvgMemoryDailyPeakPercentage() {
    return avgMemoryDailyPeakPercentage;
  }

  public void setAvgMemoryDailyPeakPercentage(Double avgMemoryDailyPeakPercentage) {
    this.avgMemoryDailyPeakPercentage = avgMemoryDailyPeakPercentage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass() comparison means subclasses never compare equal to this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiYarnUtilization that = (ApiYarnUtilization) o;
    // The nested tenant list is compared first through its own equals. The Long timestamps must
    // then match exactly through Long.equals, and the Double fields follow Double.equals, where
    // NaN equals NaN but 0.0 differs from -0.0.
    return Objects.equal(tenantUtilizations, that.tenantUtilizations) &&
        Objects.equal(avgCpuDailyPeak, that.avgCpuDailyPeak) &&
        Objects.equal(avgMemoryDailyPeak, that.avgMemoryDailyPeak) &&
        Objects.equal(avgMemoryUtilization, that.avgMemoryUtilization) &&
        Objects.equal(avgCpuUtilizationPercentage, that.avgCpuUtilizationPercentage) &&
        Objects.equal(avgCpuUtilization, that.avgCpuUtilization) &&
        Objects.equal(avgMemoryUtilizationPercentage, that.avgMemoryUtilizationPercentage) &&
        Objects.equal(maxCpuUtilizationPercentage, that.maxCpuUtilizationPercentage) &&
        Objects.equal(maxMemoryUtilizationPercentage, that.maxMemoryUtilizationPercentage) &&
        Objects.equal(maxCpuUtilization, that.maxCpuUtilization) &&
        Objects.equal(maxCpuUtilizationTimestampMs, that.maxCpuUtilizationTimestampMs) &&
        Objects.equal(maxMemoryUtilization, that.maxMemoryUtilization) &&
        Objects.equal(maxMemoryUtilizationTimestampMs, that.maxMemoryUtilizationTimestampMs) &&
        Objects.equal(avgCpuDailyPeakPercentage, that.avgCpuDailyPeakPercentage) &&
        Objects.equal(avgMemoryDailyPeakPercentage, that.avgMemoryDailyPeakPercentage) &&
        Objects.equal(errorMessage, that.errorMessage);
  }

  @Override
  public int hashCode() {
    // Sixteen values go to Arrays.hashCode through Guava, so a null tenantUtilizations contributes
    // 0, and swapping two arguments changes the hash.
    return Objects.hashCode(tenantUtilizations, avgCpuDailyPeak, avgMemoryDailyPeak, avgMemoryUtilization, avgCpuUtilizationPercentage, avgCpuUtilization, avgMemoryUtilizationPercentage, maxCpuUtilizationPercentage, maxMemoryUtilizationPercentage, maxCpuUtilization, maxCpuUtilizationTimestampMs, maxMemoryUtilization, maxMemoryUtilizationTimestampMs, avgCpuDailyPeakPercentage, avgMemoryDailyPeakPercentage, errorMessage);
  }

  @Override
  public String toString() {
    // The nested list appears through its own toString inside this object's braces, and null
    // fields print as null.
    return MoreObjects.toStringHelper(this)
        .add("tenantUtilizations", tenantUtilizations)
        .add("avgCpuDailyPeak", avgCpuDailyPeak)
        .add("avgMemoryDailyPeak", avgMemoryDailyPeak)
        .add("avgMemoryUtilization", avgMemoryUtilization)
        .add("avgCpuUtilizationPercentage", avgCpuUtilizationPercentage)
        .add("avgCpuUtilization", avgCpuUtilization)
        .add("avgMemoryUtilizationPercentage", avgMemoryUtilizationPercentage)
        .add("maxCpuUtilizationPercentage", maxCpuUtilizationPercentage)
        .add("maxMemoryUtilizationPercentage", maxMemoryUtilizationPercentage)
        .add("maxCpuUtilization", maxCpuUtilization)
        .add("maxCpuUtilizationTimestampMs", maxCpuUtilizationTimestampMs)
        .add("maxMemoryUtilization", maxMemoryUtilization)
        .add("maxMemoryUtilizationTimestampMs", maxMemoryUtilizationTimestampMs)
        .add("avgCpuDailyPeakPercentage", avgCpuDailyPeakPercentage)
        .add("avgMemoryDailyPeakPercentage", avgMemoryDailyPeakPercentage)
        .add("errorMessage", errorMessage)
        .toString();
  }
}
