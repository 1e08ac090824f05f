/*
 * Carries one tenant's name with its CPU and memory utilization percentages as a tenantUtilization
 * element, with value-based equality over all three fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tenantUtilization")
public class ApiTenantUtilization {
  /**
   * A boxed Double, so an unset percentage stays null rather than defaulting to 0.0. Nothing here
   * limits the value to a range.
   */
  private Double cpuUtilizationPercentage;
  private Double memoryUtilizationPercentage;
  private String tenantName;

  public ApiTenantUtilization() {
  }

  public Double getCpuUtilizationPercentage() {
    return cpuUtilizationPercentage;
  }

  public void setCpuUtilizationPercentage(Double cpuUtilizationPercentage) {
    this.cpuUtilizationPercentage = cpuUtilizationPercentage;
  }

  public Double getMemoryUtilizationPercentage() {
    return memoryUtilizationPercentage;
  }

  public void setMemoryUtilizationPercentage(Double memoryUtilizationPercentage) {
    this.memoryUtilizationPercentage = memoryUtilizationPercentage;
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
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTenantUtilization that = (ApiTenantUtilization) o;
    // Objects.equal treats two nulls as equal and compares Doubles with Double.equals. So NaN
    // matches NaN, while 0.0 and -0.0 do not match.
    return Objects.equal(cpuUtilizationPercentage, that.cpuUtilizationPercentage) &&
        Objects.equal(memoryUtilizationPercentage, that.memoryUtilizationPercentage) &&
        Objects.equal(tenantName, that.tenantName);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal instances always share a hash
    // code.
    return Objects.hashCode(cpuUtilizationPercentage, memoryUtilizationPercentage, tenantName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("cpuUtilizationPercentage", cpuUtilizationPercentage)
        .add("memoryUtilizationPercentage", memoryUtilizationPercentage)
        .add("tenantName", tenantName)
        .toString();
  }
}
