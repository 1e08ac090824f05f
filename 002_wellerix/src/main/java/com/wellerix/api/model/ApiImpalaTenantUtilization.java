/*
 * A JAXB bean, the impalaTenantUtilization element, carrying figures for one tenantName. They
 * cover query counts by outcome, spilled, allocated and utilized memory with their percentages,
 * average queue wait, two peak timestamps and two ApiImpalaUtilizationHistogram distributions.
 * Each field is set independently through its setter, and the class never derives one figure from
 * another. Any consistency between them, such as a percentage matching its absolute value, is up
 * to the code that fills it. All twenty-one fields take part in equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaTenantUtilization")
public class ApiImpalaTenantUtilization {
  /**
   * The query counts are held as Double rather than whole numbers, so they can carry fractional
   * values and compare by Double.equals.
   */
  private Double totalQueries;
  private Double successfulQueries;
  private Double oomQueries;
  private Double timeOutQueries;
  private Double rejectedQueries;
  /**
   * This class records no unit for the memory figures; only the field names mark averages, maxima
   * and percentages.
   */
  private Double avgSpilledMemory;
  private Double maxSpilledMemory;
  private Double maxAllocatedMemory;
  /**
   * Both timestamp fields are Long values whose names end in MS; they are stored as given, with no
   * conversion or check.
   */
  private Long peakUsageTimestampMS;
  private Double maxUtilizedMemory;
  /**
   * The only String field, and the only one that names whose figures these are; equals treats it
   * like any other field.
   */
  private String tenantName;
  private Double avgWaitTimeInQueue;
  /**
   * Kept separately from peakUsageTimestampMS; the class neither compares nor orders the two.
   */
  private Long peakAllocationTimestampMS;
  /**
   * A percentage field is stored as given; nothing here fixes whether it runs 0 to 1 or 0 to 100,
   * or relates it to maxAllocatedMemory.
   */
  private Double maxAllocatedMemoryPercentage;
  private Double utilizedAtMaxAllocated;
  private Double utilizedAtMaxAllocatedPercentage;
  private Double maxUtilizedMemoryPercentage;
  private Double allocatedAtMaxUtilized;
  private Double allocatedAtMaxUtilizedPercentage;
  /**
   * The two histograms are held by reference; their equality and hashing come from
   * ApiImpalaUtilizationHistogram itself.
   */
  private ApiImpalaUtilizationHistogram distributionAllocatedByImpalaDaemon;
  private ApiImpalaUtilizationHistogram distributionUtilizedByImpalaDaemon;

  /**
   * JAXB needs this no-argument constructor to build an instance before filling it from XML; every
   * field then starts null.
   */
  public ApiImpalaTenantUtilization() {
  }

  /**
   * Getters return the boxed values, which stay null until set; unboxing a null into a primitive
   * double throws NullPointerException.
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

  public Double getAvgSpilledMemory() {
    return avgSpilledMemory;
  }

  public void setAvgSpilledMemory(Double avgSpilledMemory) {
    this.avgSpilledMemory = avgSpilledMemory;
  }

  public Double getMaxSpilledMemory() {
    return maxSpilledMemory;
  }

  public void setMaxSpilledMemory(Double maxSpilledMemory) {
    this.maxSpilledMemory = maxSpilledMemory;
  }

  public Double getMaxAllocatedMemory() {
    return maxAllocatedMemory;
  }

  public void setMaxAllocatedMemory(Double maxAllocatedMemory) {
    this.maxAllocatedMemory = maxAllocatedMemory;
  }

  public Long getPeakUsageTimestampMS() {
    return peakUsageTimestampMS;
  }

  /**
   * Accepts null, so a caller can clear a timestamp; a primitive long would have forced 0 instead.
   */
  public void setPeakUsageTimestampMS(Long peakUsageTimestampMS) {
    this.peakUsageTimestampMS = peakUsageTimestampMS;
  }

  public Double getMaxUtilizedMemory() {
    return maxUtilizedMemory;
  }

  public void setMaxUtilizedMemory(Double maxUtilizedMemory) {
    this.maxUtilizedMemory = maxUtilizedMemory;
  }

  public String getTenantName() {
    return tenantName;
  }

  /**
   * No trimming or validation; to equals, an empty name and null are different values.
   */
  public void setTenantName(String tenantName) {
    this.tenantName = tenantName;
  }

  public Double getAvgWaitTimeInQueue() {
    return avgWaitTimeInQueue;
  }

  public void setAvgWaitTimeInQueue(Double avgWaitTimeInQueue) {
    this.avgWaitTimeInQueue = avgWaitTimeInQueue;
  }

  public Long getPeakAllocationTimestampMS() {
    return peakAllocationTimestampMS;
  }

  public void setPeakAllocationTimestampMS(Long peakAllocationTimestampMS) {
    this.peakAllocationTimestampMS = peakAllocationTimestampMS;
  }

  public Double getMaxAllocatedMemoryPercentage() {
    return maxAllocatedMemoryPercentage;
  }

  public void setMaxAllocatedMemoryPercentage(Double maxAllocatedMemoryPercentage) {
    this.maxAllocatedMemoryPercentage = maxAllocatedMemoryPercentage;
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

  public Double getMaxUtilizedMemoryPercentage() {
    return maxUtilizedMemoryPercentage;
  }

  public void setMaxUtilizedMemoryPercentage(Double maxUtilizedMemoryPercentage) {
    this.maxUtilizedMemoryPercentage = maxUtilizedMemoryPercentage;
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

  public ApiImpalaUtilizationHistogram getDistributionAllocatedByImpalaDaemon() {
    return distributionAllocatedByImpalaDaemon;
  }

  /**
   * Stores the caller's histogram object itself, so later changes to it appear in this object's
   * equals, hashCode and toString.
   */
  public void setDistributionAllocatedByImpalaDaemon(ApiImpalaUtilizationHistogram distributionAllocatedByImpalaDaemon) {
    this.distributionAllocatedByImpalaDaemon = distributionAllocatedByImpalaDaemon;
  }

  public ApiImpalaUtilizationHistogram getDistributionUtilizedByImpalaDaemon() {
    return distributionUtilizedByImpalaDaemon;
  }

  public void setDistributionUtilizedByImpalaDaemon(ApiImpalaUtilizationHistogram distributionUtilizedByImpalaDaemon) {
    this.distributionUtilizedByImpalaDaemon = distributionUtilizedByImpalaDaemon;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass means a subclass instance never equals one of this class, even with
    // identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiImpalaTenantUtilization that = (ApiImpalaTenantUtilization) o;
    // Double fields compare with Double.equals, so 0.0 and -0.0 are unequal and two NaN values are
    // equal, unlike with the == operator. A field left null equals only null.
    return Objects.equal(totalQueries, that.totalQueries) &&
        Objects.equal(successfulQueries, that.successfulQueries) &&
        Objects.equal(oomQueries, that.oomQueries) &&
        Objects.equal(timeOutQueries, that.timeOutQueries) &&
        Objects.equal(rejectedQueries, that.rejectedQueries) &&
        Objects.equal(avgSpilledMemory, that.avgSpilledMemory) &&
        Objects.equal(maxSpilledMemory, that.maxSpilledMemory) &&
        Objects.equal(maxAllocatedMemory, that.maxAllocatedMemory) &&
        Objects.equal(peakUsageTimestampMS, that.peakUsageTimestampMS) &&
        Objects.equal(maxUtilizedMemory, that.maxUtilizedMemory) &&
        Objects.equal(tenantName, that.tenantName) &&
        Objects.equal(avgWaitTimeInQueue, that.avgWaitTimeInQueue) &&
        Objects.equal(peakAllocationTimestampMS, that.peakAllocationTimestampMS) &&
        Objects.equal(maxAllocatedMemoryPercentage, that.maxAllocatedMemoryPercentage) &&
        Objects.equal(utilizedAtMaxAllocated, that.utilizedAtMaxAllocated) &&
        Objects.equal(utilizedAtMaxAllocatedPercentage, that.utilizedAtMaxAllocatedPercentage) &&
        Objects.equal(maxUtilizedMemoryPercentage, that.maxUtilizedMemoryPercentage) &&
        Objects.equal(allocatedAtMaxUtilized, that.allocatedAtMaxUtilized) &&
        Objects.equal(allocatedAtMaxUtilizedPercentage, that.allocatedAtMaxUtilizedPercentage) &&
        Objects.equal(distributionAllocatedByImpalaDaemon, that.distributionAllocatedByImpalaDaemon) &&
        Objects.equal(distributionUtilizedByImpalaDaemon, that.distributionUtilizedByImpalaDaemon);
  }

  @Override
  public int hashCode() {
    // Hashes the 21 fields in declaration order with Arrays.hashCode: starting from 1, each step
    // multiplies by 31 and adds the field's hash, or 0 for null. With every field null the result
    // is 31 to the 21st power, wrapped to a 32-bit int by overflow.
    return Objects.hashCode(totalQueries, successfulQueries, oomQueries, timeOutQueries, rejectedQueries, avgSpilledMemory, maxSpilledMemory, maxAllocatedMemory, peakUsageTimestampMS, maxUtilizedMemory, tenantName, avgWaitTimeInQueue, peakAllocationTimestampMS, maxAllocatedMemoryPercentage, utilizedAtMaxAllocated, utilizedAtMaxAllocatedPercentage, maxUtilizedMemoryPercentage, allocatedAtMaxUtilized, allocatedAtMaxUtilizedPercentage, distributionAllocatedByImpalaDaemon, distributionUtilizedByImpalaDaemon);
  }

  @Override
  public String toString() {
    // Prints every figure in declaration order, including both histograms through their own
    // toString; a null field shows as null, as in tenantName=null.
    return MoreObjects.toStringHelper(this)
        .add("totalQueries", totalQueries)
        .add("successfulQueries", successfulQueries)
        .add("oomQueries", oomQueries)
        .add("timeOutQueries", timeOutQueries)
        .add("rejectedQueries", rejectedQueries)
        .add("avgSpilledMemory", avgSpilledMemory)
        .add("maxSpilledMemory", maxSpilledMemory)
        .add("maxAllocatedMemory", maxAllocatedMemory)
        .add("peakUsageTimestampMS", peakUsageTimestampMS)
        .add("maxUtilizedMemory", maxUtilizedMemory)
        .add("tenantName", tenantName)
        .add("avgWaitTimeInQueue", avgWaitTimeInQueue)
        .add("peakAllocationTimestampMS", peakAllocationTimestampMS)
        .add("maxAllocatedMemoryPercentage", maxAllocatedMemoryPercentage)
        .add("utilizedAtMaxAllocated", utilizedAtMaxAllocated)
        .add("utilizedAtMaxAllocatedPercentage", utilizedAtMaxAllocatedPercentage)
        .add("maxUtilizedMemoryPercentage", maxUtilizedMemoryPercentage)
        .add("allocatedAtMaxUtilized", allocatedAtMaxUtilized)
        .add("allocatedAtMaxUtilizedPercentage", allocatedAtMaxUtilizedPercentage)
        .add("distributionAllocatedByImpalaDaemon", distributionAllocatedByImpalaDaemon)
        .add("distributionUtilizedByImpalaDaemon", distributionUtilizedByImpalaDaemon)
        .toString();
  }
}
