/*
 * Carries the inputs for a performance inspection between two clusters, bound under
 * clustersPerfInspectorArgs: a source and a target cluster name, a policy type, and separate
 * bandwidth and ping argument objects. The class only holds these values. It does not check that
 * the names differ or that the argument objects fit the policy type. equals, hashCode and toString
 * cover all five fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clustersPerfInspectorArgs")
public class ApiClustersPerfInspectorArgs {
  private String sourceCluster;
  private String targetCluster;
  /**
   * The nested argument objects are held by reference, and their own equals decides whether two of
   * these objects are equal.
   */
  private ApiPerfInspectorBandwidthArgs bandwidthArgs;
  /**
   * Enum constants are singletons, so Objects.equal on this field amounts to an identity check
   * once nulls are handled.
   */
  private PerfInspectorPolicyType policyType;
  private ApiPerfInspectorPingArgs pingArgs;

  public ApiClustersPerfInspectorArgs() {
  }

  public String getSourceCluster() {
    return sourceCluster;
  }

  public void setSourceCluster(String sourceCluster) {
    this.sourceCluster = sourceCluster;
  }

  public String getTargetCluster() {
    return targetCluster;
  }

  public void setTargetCluster(String targetCluster) {
    this.targetCluster = targetCluster;
  }

  public ApiPerfInspectorBandwidthArgs getBandwidthArgs() {
    return bandwidthArgs;
  }

  public void setBandwidthArgs(ApiPerfInspectorBandwidthArgs bandwidthArgs) {
    this.bandwidthArgs = bandwidthArgs;
  }

  public PerfInspectorPolicyType getPolicyType() {
    return policyType;
  }

  public void setPolicyType(PerfInspectorPolicyType policyType) {
    this.policyType = policyType;
  }

  public ApiPerfInspectorPingArgs getPingArgs() {
    return pingArgs;
  }

  public void setPingArgs(ApiPerfInspectorPingArgs pingArgs) {
    this.pingArgs = pingArgs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClustersPerfInspectorArgs that = (ApiClustersPerfInspectorArgs) o;
    // The cluster names are compared first, and because && short-circuits, a mismatched pair fails
    // before the nested argument objects are compared.
    return Objects.equal(sourceCluster, that.sourceCluster) &&
        Objects.equal(targetCluster, that.targetCluster) &&
        Objects.equal(bandwidthArgs, that.bandwidthArgs) &&
        Objects.equal(policyType, that.policyType) &&
        Objects.equal(pingArgs, that.pingArgs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(sourceCluster, targetCluster, bandwidthArgs, policyType, pingArgs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("sourceCluster", sourceCluster)
        .add("targetCluster", targetCluster)
        .add("bandwidthArgs", bandwidthArgs)
        .add("policyType", policyType)
        .add("pingArgs", pingArgs)
        .toString();
  }
}
