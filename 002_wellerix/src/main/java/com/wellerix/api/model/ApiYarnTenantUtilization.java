/*
 * Carries one tenant's averaged CPU, memory, pool-contention and container-wait figures together
 * with the tenant name, as the yarnTenantUtilization root element. Fifteen Double fields and one
 * String field start null. Because only a no-argument constructor exists, they are filled only
 * through setters. equals, hashCode and toString each list all sixteen fields in the same order,
 * so a new field must be added to all three as well as getting its own accessors.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "yarnTenantUtilization")
public class ApiYarnTenantUtilization {
  /**
   * The four avgYarnCpu fields and the four avgYarnMemory fields below run in parallel: each CPU
   * figure has a memory twin with the same suffix. The accessors, equals, hashCode and toString
   * keep them in CPU-then-memory order.
   */
  private Double avgYarnCpuAllocation;
  private Double avgYarnCpuSteadyFairShare;
  private Double avgYarnCpuUnusedCapacity;
  private Double avgYarnCpuUtilization;
  private Double avgYarnMemoryAllocation;
  private Double avgYarnMemorySteadyFairShare;
  private Double avgYarnMemoryUnusedCapacity;
  private Double avgYarnMemoryUtilization;
  /**
   * The six DuringContention fields pair allocated, fair-share and steady-fair-share figures for
   * CPU and memory. Nothing in this class relates them arithmetically, so any consistency between
   * them rests on whoever sets them.
   */
  private Double avgYarnPoolAllocatedCpuDuringContention;
  private Double avgYarnPoolAllocatedMemoryDuringContention;
  private Double avgYarnPoolFairShareCpuDuringContention;
  private Double avgYarnPoolFairShareMemoryDuringContention;
  private Double avgYarnPoolSteadyFairShareCpuDuringContention;
  private Double avgYarnPoolSteadyFairShareMemoryDuringContention;
  /**
   * Boxed Double, like every numeric field here, so an unset value stays null; a caller that
   * unboxes a getter result into a double gets a NullPointerException while it is null.
   */
  private Double avgYarnContainerWaitRatio;
  /**
   * The only non-numeric field; it takes part in equality, so two entries with identical figures
   * but different tenant names are unequal.
   */
  private String tenantName;

  /**
   * The sole constructor, which JAXB uses before applying setters; code building an instance by
   * hand must call each setter it needs.
   */
  public ApiYarnTenantUtilization() {
  }

  /**
   * Each getter returns the stored boxed value directly, null included.
   */
  public Double getAvgYarnCpuAllocation() {
    return avgYarnCpuAllocation;
  }

  /**
   * Setters accept any value, including null, NaN and negatives, without checks.
   */
  public void setAvgYarnCpuAllocation(Double avgYarnCpuAllocation) {
    this.avgYarnCpuAllocation = avgYarnCpuAllocation;
  }

  public Double getAvgYarnCpuSteadyFairShare() {
    return avgYarnCpuSteadyFairShare;
  }

  public void setAvgYarnCpuSteadyFairShare(Double avgYarnCpuSteadyFairShare) {
    this.avgYarnCpuSteadyFairShare = avgYarnCpuSteadyFairShare;
  }

  public Double getAvgYarnCpuUnusedCapacity() {
    return avgYarnCpuUnusedCapacity;
  }

  public void setAvgYarnCpuUnusedCapacity(Double avgYarnCpuUnusedCapacity) {
    this.avgYarnCpuUnusedCapacity = avgYarnCpuUnusedCapacity;
  }

  public Double getAvgYarnCpuUtilization() {
    return avgYarnCpuUtilization;
  }

  public void setAvgYarnCpuUtilization(Double avgYarnCpuUtilization) {
    this.avgYarnCpuUtilization = avgYarnCpuUtilization;
  }

  public Double getAvgYarnMemoryAllocation() {
    return avgYarnMemoryAllocation;
  }

  public void setAvgYarnMemoryAllocation(Double avgYarnMemoryAllocation) {
    this.avgYarnMemoryAllocation = avgYarnMemoryAllocation;
  }

  public Double getAvgYarnMemorySteadyFairShare() {
    return avgYarnMemorySteadyFairShare;
  }

  public void setAvgYarnMemorySteadyFairShare(Double avgYarnMemorySteadyFairShare) {
    this.avgYarnMemorySteadyFairShare = avgYarnMemorySteadyFairShare;
  }

  public Double getAvgYarnMemoryUnusedCapacity() {
    return avgYarnMemoryUnusedCapacity;
  }

  public void setAvgYarnMemoryUnusedCapacity(Double avgYarnMemoryUnusedCapacity) {
    this.avgYarnMemoryUnusedCapacity = avgYarnMemoryUnusedCapacity;
  }

  public Double getAvgYarnMemoryUtilization() {
    return avgYarnMemoryUtilization;
  }

  public void setAvgYarnMemoryUtilization(Double avgYarnMemoryUtilization) {
    this.avgYarnMemoryUtilization = avgYarnMemoryUtilization;
  }

  public Double getAvgYarnPoolAllocatedCpuDuringContention() {
    return avgYarnPoolAllocatedCpuDuringContention;
  }

  public void setAvgYarnPoolAllocatedCpuDuringContention(Double avgYarnPoolAllocatedCpuDuringContention) {
    this.avgYarnPoolAllocatedCpuDuringContention = avgYarnPoolAllocatedCpuDuringContention;
  }

  public Double getAvgYarnPoolAllocatedMemoryDuringContention() {
    return avgYarnPoolAllocatedMemoryDuringContention;
  }

  public void setAvgYarnPoolAllocatedMemoryDuringContention(Double avgYarnPoolAllocatedMemoryDuringContention) {
    this.avgYarnPoolAllocatedMemoryDuringContention = avgYarnPoolAllocatedMemoryDuringContention;
  }

  public Double getAvgYarnPoolFairShareCpuDuringContention() {
    return avgYarnPoolFairShareCpuDuringContention;
  }

  public void setAvgYarnPoolFairShareCpuDuringContention(Double avgYarnPoolFairShareCpuDuringContention) {
    this.avgYarnPoolFairShareCpuDuringContention = avgYarnPoolFairShareCpuDuringContention;
  }

  public Double getAvgYarnPoolFairShareMemoryDuringContention() {
    return avgYarnPoolFairShareMemoryDuringContention;
  }

  public void setAvgYarnPoolFairShareMemoryDuringContention(Double avgYarnPoolFairShareMemoryDuringContention) {
    this.avgYarnPoolFairShareMemoryDuringContention = avgYarnPoolFairShareMemoryDuringContention;
  }

  public Double getAvgYarnPoolSteadyFairShareCpuDuringContention() {
    return avgYarnPoolSteadyFairShareCpuDuringContention;
  }

  public void setAvgYarnPoolSteadyFairShareCpuDuringContention(Double avgYarnPoolSteadyFairShareCpuDuringContention) {
    this.avgYarnPoolSteadyFairShareCpuDuringContention = avgYarnPoolSteadyFairShareCpuDuringContention;
  }

  public Double getAvgYarnPoolSteadyFairShareMemoryDuringContention() {
    return avgYarnPoolSteadyFairShareMemoryDuringContention;
  }

  public void setAvgYarnPoolSteadyFairShareMemoryDuringContention(Double avgYarnPoolSteadyFairShareMemoryDuringContention) {
    this.avgYarnPoolSteadyFairShareMemoryDuringContention = avgYarnPoolSteadyFairShareMemoryDuringContention;
  }

  public Double getAvgYarnContainerWaitRatio() {
    return avgYarnContainerWaitRatio;
  }

  public void setAvgYarnContainerWaitRatio(Double avgYarnContainerWaitRatio) {
    this.avgYarnContainerWaitRatio = avgYarnContainerWaitRatio;
  }

  public String getTenantName() {
    return tenantName;
  }

  public void setTenantName(String tenantName) {
    this.tenantName = tenantName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass() comparison keeps a subclass from ever equalling this class, so equals stays
    // symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The cast cannot fail, because the class check above required an exact match.
    ApiYarnTenantUtilization that = (ApiYarnTenantUtilization) o;
    // Guava Objects.equal falls back to Double.equals, which compares bit patterns: two NaN values
    // count as equal, while 0.0 and -0.0 do not, unlike the == operator on double.
    return Objects.equal(avgYarnCpuAllocation, that.avgYarnCpuAllocation) &&
        Objects.equal(avgYarnCpuSteadyFairShare, that.avgYarnCpuSteadyFairShare) &&
        Objects.equal(avgYarnCpuUnusedCapacity, that.avgYarnCpuUnusedCapacity) &&
        Objects.equal(avgYarnCpuUtilization, that.avgYarnCpuUtilization) &&
        Objects.equal(avgYarnMemoryAllocation, that.avgYarnMemoryAllocation) &&
        Objects.equal(avgYarnMemorySteadyFairShare, that.avgYarnMemorySteadyFairShare) &&
        Objects.equal(avgYarnMemoryUnusedCapacity, that.avgYarnMemoryUnusedCapacity) &&
        Objects.equal(avgYarnMemoryUtilization, that.avgYarnMemoryUtilization) &&
        Objects.equal(avgYarnPoolAllocatedCpuDuringContention, that.avgYarnPoolAllocatedCpuDuringContention) &&
        Objects.equal(avgYarnPoolAllocatedMemoryDuringContention, that.avgYarnPoolAllocatedMemoryDuringContention) &&
        Objects.equal(avgYarnPoolFairShareCpuDuringContention, that.avgYarnPoolFairShareCpuDuringContention) &&
        Objects.equal(avgYarnPoolFairShareMemoryDuringContention, that.avgYarnPoolFairShareMemoryDuringContention) &&
        Objects.equal(avgYarnPoolSteadyFairShareCpuDuringContention, that.avgYarnPoolSteadyFairShareCpuDuringContention) &&
        Objects.equal(avgYarnPoolSteadyFairShareMemoryDuringContention, that.avgYarnPoolSteadyFairShareMemoryDuringContention) &&
        Objects.equal(avgYarnContainerWaitRatio, that.avgYarnContainerWaitRatio) &&
        Objects.equal(tenantName, that.tenantName);
  }

  @Override
  public int hashCode() {
    // Guava Objects.hashCode passes the sixteen values to Arrays.hashCode. That starts from 1 and,
    // for each value, multiplies by 31 before adding the value's hash, with null adding 0. The
    // arithmetic wraps on int overflow, and reordering the arguments changes the result.
    return Objects.hashCode(avgYarnCpuAllocation, avgYarnCpuSteadyFairShare, avgYarnCpuUnusedCapacity, avgYarnCpuUtilization, avgYarnMemoryAllocation, avgYarnMemorySteadyFairShare, avgYarnMemoryUnusedCapacity, avgYarnMemoryUtilization, avgYarnPoolAllocatedCpuDuringContention, avgYarnPoolAllocatedMemoryDuringContention, avgYarnPoolFairShareCpuDuringContention, avgYarnPoolFairShareMemoryDuringContention, avgYarnPoolSteadyFairShareCpuDuringContention, avgYarnPoolSteadyFairShareMemoryDuringContention, avgYarnContainerWaitRatio, tenantName);
  }

  @Override
  public String toString() {
    // MoreObjects prints the simple class name followed by each name=value pair inside braces,
    // nulls included, for example ApiYarnTenantUtilization{avgYarnCpuAllocation=null, ...}.
    return MoreObjects.toStringHelper(this)
        .add("avgYarnCpuAllocation", avgYarnCpuAllocation)
        .add("avgYarnCpuSteadyFairShare", avgYarnCpuSteadyFairShare)
        .add("avgYarnCpuUnusedCapacity", avgYarnCpuUnusedCapacity)
        .add("avgYarnCpuUtilization", avgYarnCpuUtilization)
        .add("avgYarnMemoryAllocation", avgYarnMemoryAllocation)
        .add("avgYarnMemorySteadyFairShare", avgYarnMemorySteadyFairShare)
        .add("avgYarnMemoryUnusedCapacity", avgYarnMemoryUnusedCapacity)
        .add("avgYarnMemoryUtilization", avgYarnMemoryUtilization)
        .add("avgYarnPoolAllocatedCpuDuringContention", avgYarnPoolAllocatedCpuDuringContention)
        .add("avgYarnPoolAllocatedMemoryDuringContention", avgYarnPoolAllocatedMemoryDuringContention)
        .add("avgYarnPoolFairShareCpuDuringContention", avgYarnPoolFairShareCpuDuringContention)
        .add("avgYarnPoolFairShareMemoryDuringContention", avgYarnPoolFairShareMemoryDuringContention)
        .add("avgYarnPoolSteadyFairShareCpuDuringContention", avgYarnPoolSteadyFairShareCpuDuringContention)
        .add("avgYarnPoolSteadyFairShareMemoryDuringContention", avgYarnPoolSteadyFairShareMemoryDuringContention)
        .add("avgYarnContainerWaitRatio", avgYarnContainerWaitRatio)
        .add("tenantName", tenantName)
        .toString();
  }
}
