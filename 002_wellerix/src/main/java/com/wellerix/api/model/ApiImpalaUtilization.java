/*
 * Bean carrying one utilization report as the impalaUtilization XML root. It holds peak memory
 * figures with their timestamps, query outcome counts and their percentages, two per-daemon
 * histograms, per-tenant entries and an error message. It computes nothing itself: each property
 * is a plain getter and setter over a nullable boxed field, so an unset value stays null and can
 * be told apart from a real zero. equals, hashCode and toString each list all 24 fields in the
 * same order, so a new field has to be added to all three by hand or equal-looking reports will
 * compare or hash differently.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaUtilization")
public class ApiImpalaUtilization {
  /**
   * Nested list of per-tenant entries. Its equality comes from whatever equals
   * ApiImpalaTenantUtilizationList inherits, and that decides whether two reports with tenant data
   * match.
   */
  private ApiImpalaTenantUtilizationList tenantUtilizations;
  /**
   * Both timestamps are boxed Long values held exactly as set; nothing here converts, orders or
   * checks them against each other.
   */
  private Long peakUsageTimestampMS;
  private Long peakAllocationTimestampMS;
  /**
   * Each absolute memory figure sits beside a percentage field, but the class never derives one
   * from the other. A caller that updates maxUtilizedMemory has to update
   * maxUtilizedMemoryPercentage itself to keep the pair consistent.
   */
  private Double maxUtilizedMemory;
  private Double maxUtilizedMemoryPercentage;
  private Double maxAllocatedMemory;
  private Double maxAllocatedMemoryPercentage;
  /**
   * The error text is compared like any other field, so two reports that differ only in
   * errorMessage are unequal.
   */
  private String errorMessage;
  /**
   * These are two separate histogram objects, one for the allocated figures and one for the
   * utilized figures. Each compares through its bins list.
   */
  private ApiImpalaUtilizationHistogram distributionAllocatedByImpalaDaemon;
  private ApiImpalaUtilizationHistogram distributionUtilizedByImpalaDaemon;
  /**
   * The query counts are Double, not Long, so equals compares them with Double.equals. For
   * example, 5.0 matches 5.0, but 0.0 does not match -0.0, and NaN matches NaN.
   */
  private Double totalQueries;
  private Double successfulQueries;
  private Double oomQueries;
  private Double timeOutQueries;
  private Double rejectedQueries;
  private Double avgWaitTimeInQueue;
  /**
   * These cross figures each have a percentage twin. As with the other percentages, nothing here
   * checks their range or recomputes them from the absolute values.
   */
  private Double utilizedAtMaxAllocated;
  private Double utilizedAtMaxAllocatedPercentage;
  private Double allocatedAtMaxUtilized;
  private Double allocatedAtMaxUtilizedPercentage;
  /**
   * The outcome percentages are stored separately from the counts. For example, setting
   * successfulQueries to 8 with totalQueries at 10 leaves successfulQueriesPercentage null until
   * it is set explicitly.
   */
  private Double successfulQueriesPercentage;
  private Double oomQueriesPercentage;
  private Double rejectedQueriesPercentage;
  private Double timeOutQueriesPercentage;

  /**
   * Leaves every field null. JAXB needs a no-argument constructor to create instances while
   * unmarshalling, and the fields are then filled through the setters.
   */
  public ApiImpalaUtilization() {
  }

  /**
   * Returns the held list object itself, so changes made through the result also change this
   * report and its hash code.
   */
  public ApiImpalaTenantUtilizationList getTenantUtilizations() {
    return tenantUtilizations;
  }

  public void setTenantUtilizations(ApiImpalaTenantUtilizationList tenantUtilizations) {
    this.tenantUtilizations = tenantUtilizations;
  }

  public Long getPeakUsageTimestampMS() {
    return peakUsageTimestampMS;
  }

  /**
   * Like every setter here, this accepts null, which clears the value rather than setting zero.
   */
  public void setPeakUsageTimestampMS(Long peakUsageTimestampMS) {
    this.peakUsageTimestampMS = peakUsageTimestampMS;
  }

  public Long getPeakAllocationTimestampMS() {
    return peakAllocationTimestampMS;
  }

  public void setPeakAllocationTimestampMS(Long peakAllocationTimestampMS) {
    this.peakAllocationTimestampMS = peakAllocationTimestampMS;
  }

  public Double getMaxUtilizedMemory() {
    return maxUtilizedMemory;
  }

  public void setMaxUtilizedMemory(Double maxUtilizedMemory) {
    this.maxUtilizedMemory = maxUtilizedMemory;
  }

  public Double getMaxUtilizedMemoryPercentage() {
    return maxUtilizedMemoryPercentage;
  }

  public void setMaxUtilizedMemoryPercentage(Double maxUtilizedMemoryPercentage) {
    this.maxUtilizedMemoryPercentage = maxUtilizedMemoryPercentage;
  }

  public Double getMaxAllocatedMemory() {
    return maxAllocatedMemory;
  }

  public void setMaxAllocatedMemory(Double maxAllocatedMemory) {
    this.maxAllocatedMemory = maxAllocatedMemory;
  }

  public Double getMaxAllocatedMemoryPercentage() {
    return maxAllocatedMemoryPercentage;
  }

  public void setMaxAllocatedMemoryPercentage(Double maxAllocatedMemoryPercentage) {
    this.maxAllocatedMemoryPercentage = maxAllocatedMemoryPercentage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * Returns the live histogram object, not a copy, so editing its bins changes this report.
   */
  public ApiImpalaUtilizationHistogram getDistributionAllocatedByImpalaDaemon() {
    return distributionAllocatedByImpalaDaemon;
  }

  public void setDistributionAllocatedByImpalaDaemon(ApiImpalaUtilizationHistogram distributionAllocatedByImpalaDaemon) {
    this.distributionAllocatedByImpalaDaemon = distributionAllocatedByImpalaDaemon;
  }

  public ApiImpalaUtilizationHistogram getDistributionUtilizedByImpalaDaemon() {
    return distributionUtilizedByImpalaDaemon;
  }

  public void setDistributionUtilizedByImpalaDaemon(ApiImpalaUtilizationHistogram distributionUtilizedByImpalaDaemon) {
    this.distributionUtilizedByImpalaDaemon = distributionUtilizedByImpalaDaemon;
  }

  /**
   * Returns a boxed Double that is null when the field is unset. Unboxing it into a double in that
   * case throws NullPointerException, so callers should check for null first.
   */
  public Double getTotalQueries() {
    return totalQueries;
  }

  public void setTotalQueries(Double totalQueries) {
    this.totalQueries = totalQueries;
  }

  public Double getSuccessfulQueries() {
    return successfulQueries;
  }

  public void setSuccessfulQueries(Double successfulQueries) {
    this.successfulQueries = successfulQueries;
  }

  public Double getOomQueries() {
    return oomQueries;
  }

  public void setOomQueries(Double oomQueries) {
    this.oomQueries = oomQueries;
  }

  public Double getTimeOutQueries() {
    return timeOutQueries;
  }

  public void setTimeOutQueries(Double timeOutQueries) {
    this.timeOutQueries = timeOutQueries;
  }

  public Double getRejectedQueries() {
    return rejectedQueries;
  }

  public void setRejectedQueries(Double rejectedQueries) {
    this.rejectedQueries = rejectedQueries;
  }

  /**
   * Held as given, with no averaging, rounding or unit conversion in this class.
   */
  public Double getAvgWaitTimeInQueue() {
    return avgWaitTimeInQueue;
  }

  public void setAvgWaitTimeInQueue(Double avgWaitTimeInQueue) {
    this.avgWaitTimeInQueue = avgWaitTimeInQueue;
  }

  public Double getUtilizedAtMaxAllocated() {
    return utilizedAtMaxAllocated;
  }

  public void setUtilizedAtMaxAllocated(Double utilizedAtMaxAllocated) {
    this.utilizedAtMaxAllocated = utilizedAtMaxAllocated;
  }

  public Double getUtilizedAtMaxAllocatedPercentage() {
    return utilizedAtMaxAllocatedPercentage;
  }

  public void setUtilizedAtMaxAllocatedPercentage(Double utilizedAtMaxAllocatedPercentage) {
    this.utilizedAtMaxAllocatedPercentage = utilizedAtMaxAllocatedPercentage;
  }

  public Double getAllocatedAtMaxUtilized() {
    return allocatedAtMaxUtilized;
  }

  public void setAllocatedAtMaxUtilized(Double allocatedAtMaxUtilized) {
    this.allocatedAtMaxUtilized = allocatedAtMaxUtilized;
  }

  public Double getAllocatedAtMaxUtilizedPercentage() {
    return allocatedAtMaxUtilizedPercentage;
  }

  public void setAllocatedAtMaxUtilizedPercentage(Double allocatedAtMaxUtilizedPercentage) {
    this.allocatedAtMaxUtilizedPercentage = allocatedAtMaxUtilizedPercentage;
  }

  public Double getSuccessfulQueriesPercentage() {
    return successfulQueriesPercentage;
  }

  public void setSuccessfulQueriesPercentage(Double successfulQueriesPercentage) {
    this.successfulQueriesPercentage = successfulQueriesPercentage;
  }

  public Double getOomQueriesPercentage() {
    return oomQueriesPercentage;
  }

  public void setOomQueriesPercentage(Double oomQueriesPercentage) {
    this.oomQueriesPercentage = oomQueriesPercentage;
  }

  public Double getRejectedQueriesPercentage() {
    return rejectedQueriesPercentage;
  }

  public void setRejectedQueriesPercentage(Double rejectedQueriesPercentage) {
    this.rejectedQueriesPercentage = rejectedQueriesPercentage;
  }

  public Double getTimeOutQueriesPercentage() {
    return timeOutQueriesPercentage;
  }

  public void setTimeOutQueriesPercentage(Double timeOutQueriesPercentage) {
    this.timeOutQueriesPercentage = timeOutQueriesPercentage;
  }

  /**
   * Returns false at the first differing field, in declaration order. Objects.equal makes
   * null-to-null pairs equal, and nested objects are compared with their own equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiImpalaUtilization that = (ApiImpalaUtilization) o;
    return Objects.equal(tenantUtilizations, that.tenantUtilizations) &&
        Objects.equal(peakUsageTimestampMS, that.peakUsageTimestampMS) &&
        Objects.equal(peakAllocationTimestampMS, that.peakAllocationTimestampMS) &&
        Objects.equal(maxUtilizedMemory, that.maxUtilizedMemory) &&
        Objects.equal(maxUtilizedMemoryPercentage, that.maxUtilizedMemoryPercentage) &&
        Objects.equal(maxAllocatedMemory, that.maxAllocatedMemory) &&
        Objects.equal(maxAllocatedMemoryPercentage, that.maxAllocatedMemoryPercentage) &&
        Objects.equal(errorMessage, that.errorMessage) &&
        Objects.equal(distributionAllocatedByImpalaDaemon, that.distributionAllocatedByImpalaDaemon) &&
        Objects.equal(distributionUtilizedByImpalaDaemon, that.distributionUtilizedByImpalaDaemon) &&
        Objects.equal(totalQueries, that.totalQueries) &&
        Objects.equal(successfulQueries, that.successfulQueries) &&
        Objects.equal(oomQueries, that.oomQueries) &&
        Objects.equal(timeOutQueries, that.timeOutQueries) &&
        Objects.equal(rejectedQueries, that.rejectedQueries) &&
        Objects.equal(avgWaitTimeInQueue, that.avgWaitTimeInQueue) &&
        Objects.equal(utilizedAtMaxAllocated, that.utilizedAtMaxAllocated) &&
        Objects.equal(utilizedAtMaxAllocatedPercentage, that.utilizedAtMaxAllocatedPercentage) &&
        Objects.equal(allocatedAtMaxUtilized, that.allocatedAtMaxUtilized) &&
        Objects.equal(allocatedAtMaxUtilizedPercentage, that.allocatedAtMaxUtilizedPercentage) &&
        Objects.equal(successfulQueriesPercentage, that.successfulQueriesPercentage) &&
        Objects.equal(oomQueriesPercentage, that.oomQueriesPercentage) &&
        Objects.equal(rejectedQueriesPercentage, that.rejectedQueriesPercentage) &&
        Objects.equal(timeOutQueriesPercentage, that.timeOutQueriesPercentage);
  }

  /**
   * Guava's Objects.hashCode hashes the same 24 fields that equals compares, which keeps the two
   * consistent. Changing a field after the report is stored in a HashSet or used as a HashMap key
   * moves its hash, and lookups then fail.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(tenantUtilizations, peakUsageTimestampMS, peakAllocationTimestampMS, maxUtilizedMemory, maxUtilizedMemoryPercentage, maxAllocatedMemory, maxAllocatedMemoryPercentage, errorMessage, distributionAllocatedByImpalaDaemon, distributionUtilizedByImpalaDaemon, totalQueries, successfulQueries, oomQueries, timeOutQueries, rejectedQueries, avgWaitTimeInQueue, utilizedAtMaxAllocated, utilizedAtMaxAllocatedPercentage, allocatedAtMaxUtilized, allocatedAtMaxUtilizedPercentage, successfulQueriesPercentage, oomQueriesPercentage, rejectedQueriesPercentage, timeOutQueriesPercentage);
  }

  /**
   * Nested lists and histograms are printed through their own toString, so the output grows with
   * the number of tenants and bins. Unset fields print as null because omitNullValues is not
   * called.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("tenantUtilizations", tenantUtilizations)
        .add("peakUsageTimestampMS", peakUsageTimestampMS)
        .add("peakAllocationTimestampMS", peakAllocationTimestampMS)
        .add("maxUtilizedMemory", maxUtilizedMemory)
        .add("maxUtilizedMemoryPercentage", maxUtilizedMemoryPercentage)
        .add("maxAllocatedMemory", maxAllocatedMemory)
        .add("maxAllocatedMemoryPercentage", maxAllocatedMemoryPercentage)
        .add("errorMessage", errorMessage)
        .add("distributionAllocatedByImpalaDaemon", distributionAllocatedByImpalaDaemon)
        .add("distributionUtilizedByImpalaDaemon", distributionUtilizedByImpalaDaemon)
        .add("totalQueries", totalQueries)
        .add("successfulQueries", successfulQueries)
        .add("oomQueries", oomQueries)
        .add("timeOutQueries", timeOutQueries)
        .add("rejectedQueries", rejectedQueries)
        .add("avgWaitTimeInQueue", avgWaitTimeInQueue)
        .add("utilizedAtMaxAllocated", utilizedAtMaxAllocated)
        .add("utilizedAtMaxAllocatedPercentage", utilizedAtMaxAllocatedPercentage)
        .add("allocatedAtMaxUtilized", allocatedAtMaxUtilized)
        .add("allocatedAtMaxUtilizedPercentage", allocatedAtMaxUtilizedPercentage)
        .add("successfulQueriesPercentage", successfulQueriesPercentage)
        .add("oomQueriesPercentage", oomQueriesPercentage)
        .add("rejectedQueriesPercentage", rejectedQueriesPercentage)
        .add("timeOutQueriesPercentage", timeOutQueriesPercentage)
        .toString();
  }
}
