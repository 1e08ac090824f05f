/*
 * Bundles cluster-wide usage figures, bound under clusterUtilization: averages, averages of daily
 * peaks, maxima each paired with a timestamp, and totals for CPU cores and memory, along with a
 * per-tenant list and an optional error message. Every numeric field is a nullable wrapper, so a
 * metric that was never set stays null rather than becoming zero. equals, hashCode and toString
 * all cover the same twenty fields in the order they are declared. A new metric must be added to
 * each of the three, or equal objects may hash differently.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterUtilization")
public class ApiClusterUtilization {
  /**
   * Holds the per-tenant breakdown as a list wrapper object, so whether two utilizations are equal
   * also depends on ApiTenantUtilizationList's own equals.
   */
  private ApiTenantUtilizationList tenantUtilizations;
  /**
   * Cluster-level CPU and memory averages; each stays null when no value was supplied.
   */
  private Double avgCpuDailyPeak;
  private Double avgCpuUtilization;
  private Double avgMemoryDailyPeak;
  private Double avgMemoryUtilization;
  /**
   * Workload-level figures, kept apart from the cluster-level utilization fields above.
   */
  private Double avgWorkloadCpu;
  private Double avgWorkloadCpuDailyPeak;
  private Double avgWorkloadMemory;
  private Double avgWorkloadMemoryDailyPeak;
  /**
   * Each maximum is paired with the Long timestamp field that follows it, but this class lets one
   * be set without the other and does not check that both are present.
   */
  private Double maxCpuUtilization;
  private Long maxCpuUtilizationTimestampMs;
  private Double maxMemoryUtilization;
  private Long maxMemoryUtilizationTimestampMs;
  private Double maxWorkloadCpu;
  private Long maxWorkloadCpuTimestampMs;
  private Double maxWorkloadMemory;
  private Long maxWorkloadMemoryTimestampMs;
  /**
   * Totals are stored as Double, so they can hold fractional values.
   */
  private Double totalCpuCores;
  private Double totalMemory;
  /**
   * Error text is held next to the metrics, and setting it does not clear any metric in this
   * class.
   */
  private String errorMessage;

  /**
   * JAXB needs this no-argument constructor, and every field starts null.
   */
  public ApiClusterUtilization() {
  }

  public ApiTenantUtilizationList getTenantUtilizations() {
    return tenantUtilizations;
  }

  public void setTenantUtilizations(ApiTenantUtilizationList tenantUtilizations) {
    this.tenantUtilizations = tenantUtilizations;
  }

  public Double getAvgCpuDailyPeak() {
    return avgCpuDailyPeak;
  }

  public void setAvgCpuDailyPeak(Double avgCpuDailyPeak) {
    this.avgCpuDailyPeak = avgCpuDailyPeak;
  }

  public Double getAvgCpuUtilization() {
    return avgCpuUtilization;
  }

  public void setAvgCpuUtilization(Double avgCpuUtilization) {
    this.avgCpuUtilization = avgCpuUtilization;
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

  public Double getAvgWorkloadCpu() {
    return avgWorkloadCpu;
  }

  public void setAvgWorkloadCpu(Double avgWorkloadCpu) {
    this.avgWorkloadCpu = avgWorkloadCpu;
  }

  public Double getAvgWorkloadCpuDailyPeak() {
    return avgWorkloadCpuDailyPeak;
  }

  public void setAvgWorkloadCpuDailyPeak(Double avgWorkloadCpuDailyPeak) {
    this.avgWorkloadCpuDailyPeak = avgWorkloadCpuDailyPeak;
  }

  public Double getAvgWorkloadMemory() {
    return avgWorkloadMemory;
  }

  public void setAvgWorkloadMemory(Double avgWorkloadMemory) {
    this.avgWorkloadMemory = avgWorkloadMemory;
  }

  public Double getAvgWorkloadMemoryDailyPeak() {
    return avgWorkloadMemoryDailyPeak;
  }

  public void setAvgWorkloadMemoryDailyPeak(Double avgWorkloadMemoryDailyPeak) {
    this.avgWorkloadMemoryDailyPeak = avgWorkloadMemoryDailyPeak;
  }

  public Double getMaxCpuUtilization() {
    return maxCpuUtilization;
  }

  public void setMaxCpuUtilization(Double maxCpuUtilization) {
    this.maxCpuUtilization = maxCpuUtilization;
  }

  /**
   * Returns the Long wrapper, so unboxing it into a long throws NullPointerException when the
   * value was never set.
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

  public Double getMaxWorkloadCpu() {
    return maxWorkloadCpu;
  }

  public void setMaxWorkloadCpu(Double maxWorkloadCpu) {
    this.maxWorkloadCpu = maxWorkloadCpu;
  }

  public Long getMaxWorkloadCpuTimestampMs() {
    return maxWorkloadCpuTimestampMs;
  }

  public void setMaxWorkloadCpuTimestampMs(Long maxWorkloadCpuTimestampMs) {
    this.maxWorkloadCpuTimestampMs = maxWorkloadCpuTimestampMs;
  }

  public Double getMaxWorkloadMemory() {
    return maxWorkloadMemory;
  }

  public void setMaxWorkloadMemory(Double maxWorkloadMemory) {
    this.maxWorkloadMemory = maxWorkloadMemory;
  }

  public Long getMaxWorkloadMemoryTimestampMs() {
    return maxWorkloadMemoryTimestampMs;
  }

  public void setMaxWorkloadMemoryTimestampMs(Long maxWorkloadMemoryTimestampMs) {
    this.maxWorkloadMemoryTimestampMs = maxWorkloadMemoryTimestampMs;
  }

  public Double getTotalCpuCores() {
    return totalCpuCores;
  }

  public void setTotalCpuCores(Double totalCpuCores) {
    this.totalCpuCores = totalCpuCores;
  }

  public Double getTotalMemory() {
    return totalMemory;
  }

  public void setTotalMemory(Double totalMemory) {
    this.totalMemory = totalMemory;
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
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterUtilization that = (ApiClusterUtilization) o;
    // The Double fields are compared with Double.equals, so NaN equals NaN but 0.0 and -0.0 are
    // unequal, unlike with ==.
    return Objects.equal(tenantUtilizations, that.tenantUtilizations) &&
        Objects.equal(avgCpuDailyPeak, that.avgCpuDailyPeak) &&
        Objects.equal(avgCpuUtilization, that.avgCpuUtilization) &&
        Objects.equal(avgMemoryDailyPeak, that.avgMemoryDailyPeak) &&
        Objects.equal(avgMemoryUtilization, that.avgMemoryUtilization) &&
        Objects.equal(avgWorkloadCpu, that.avgWorkloadCpu) &&
        Objects.equal(avgWorkloadCpuDailyPeak, that.avgWorkloadCpuDailyPeak) &&
        Objects.equal(avgWorkloadMemory, that.avgWorkloadMemory) &&
        Objects.equal(avgWorkloadMemoryDailyPeak, that.avgWorkloadMemoryDailyPeak) &&
        Objects.equal(maxCpuUtilization, that.maxCpuUtilization) &&
        Objects.equal(maxCpuUtilizationTimestampMs, that.maxCpuUtilizationTimestampMs) &&
        Objects.equal(maxMemoryUtilization, that.maxMemoryUtilization) &&
        Objects.equal(maxMemoryUtilizationTimestampMs, that.maxMemoryUtilizationTimestampMs) &&
        Objects.equal(maxWorkloadCpu, that.maxWorkloadCpu) &&
        Objects.equal(maxWorkloadCpuTimestampMs, that.maxWorkloadCpuTimestampMs) &&
        Objects.equal(maxWorkloadMemory, that.maxWorkloadMemory) &&
        Objects.equal(maxWorkloadMemoryTimestampMs, that.maxWorkloadMemoryTimestampMs) &&
        Objects.equal(totalCpuCores, that.totalCpuCores) &&
        Objects.equal(totalMemory, that.totalMemory) &&
        Objects.equal(errorMessage, that.errorMessage);
  }

  @Override
  public int hashCode() {
    // All twenty fields go to Objects.hashCode, which combines them as Arrays.hashCode does. Using
    // the same fields as equals keeps equal objects hashing equally.
    return Objects.hashCode(tenantUtilizations, avgCpuDailyPeak, avgCpuUtilization, avgMemoryDailyPeak, avgMemoryUtilization, avgWorkloadCpu, avgWorkloadCpuDailyPeak, avgWorkloadMemory, avgWorkloadMemoryDailyPeak, maxCpuUtilization, maxCpuUtilizationTimestampMs, maxMemoryUtilization, maxMemoryUtilizationTimestampMs, maxWorkloadCpu, maxWorkloadCpuTimestampMs, maxWorkloadMemory, maxWorkloadMemoryTimestampMs, totalCpuCores, totalMemory, errorMessage);
  }

  @Override
  public String toString() {
    // toStringHelper prints every field, nulls included, because omitNullValues is not called.
    return MoreObjects.toStringHelper(this)
        .add("tenantUtilizations", tenantUtilizations)
        .add("avgCpuDailyPeak", avgCpuDailyPeak)
        .add("avgCpuUtilization", avgCpuUtilization)
        .add("avgMemoryDailyPeak", avgMemoryDailyPeak)
        .add("avgMemoryUtilization", avgMemoryUtilization)
        .add("avgWorkloadCpu", avgWorkloadCpu)
        .add("avgWorkloadCpuDailyPeak", avgWorkloadCpuDailyPeak)
        .add("avgWorkloadMemory", avgWorkloadMemory)
        .add("avgWorkloadMemoryDailyPeak", avgWorkloadMemoryDailyPeak)
        .add("maxCpuUtilization", maxCpuUtilization)
        .add("maxCpuUtilizationTimestampMs", maxCpuUtilizationTimestampMs)
        .add("maxMemoryUtilization", maxMemoryUtilization)
        .add("maxMemoryUtilizationTimestampMs", maxMemoryUtilizationTimestampMs)
        .add("maxWorkloadCpu", maxWorkloadCpu)
        .add("maxWorkloadCpuTimestampMs", maxWorkloadCpuTimestampMs)
        .add("maxWorkloadMemory", maxWorkloadMemory)
        .add("maxWorkloadMemoryTimestampMs", maxWorkloadMemoryTimestampMs)
        .add("totalCpuCores", totalCpuCores)
        .add("totalMemory", totalMemory)
        .add("errorMessage", errorMessage)
        .toString();
  }
}
