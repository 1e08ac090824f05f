/*
 * Holds the arguments for a performance inspection between a source cluster and a target cluster:
 * ping settings, bandwidth settings and a policy type. Jackson fills the public fields when no
 * factory is used. The of factory rejects any null argument.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.PerfInspectorPolicyType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class ClustersPerfInspectorCmdArgs extends CmdArgs {

  @JsonProperty
  public String sourceCluster;

  @JsonProperty
  public String targetCluster;

  /**
   * Unlike the next two fields, this one has no default and stays null unless it is set.
   */
  @JsonProperty
  public PerfInspectorPingArgs pingArgs;

  /**
   * The default means a newly constructed instance never holds a null here until a caller
   * overwrites the field.
   */
  @JsonProperty
  public PerfInspectorBandwidthArgs bandwidthArgs = new PerfInspectorBandwidthArgs();

  @JsonProperty
  public PerfInspectorPolicyType policyType = PerfInspectorPolicyType.FULL;

  public static ClustersPerfInspectorCmdArgs of(String sourceCluster,
      String targetCluster, PerfInspectorPingArgs pingArgs, PerfInspectorBandwidthArgs
      bandwidthArgs, PerfInspectorPolicyType policyType) {
    // Each check throws NullPointerException, so the returned instance never has a null field.
    Preconditions.checkNotNull(sourceCluster);
    Preconditions.checkNotNull(targetCluster);
    Preconditions.checkNotNull(pingArgs);
    Preconditions.checkNotNull(bandwidthArgs);
    Preconditions.checkNotNull(policyType);

    ClustersPerfInspectorCmdArgs cmdArgs = new ClustersPerfInspectorCmdArgs();
    cmdArgs.sourceCluster = sourceCluster;
    cmdArgs.targetCluster = targetCluster;
    cmdArgs.pingArgs = pingArgs;
    cmdArgs.bandwidthArgs = bandwidthArgs;
    cmdArgs.policyType = policyType;
    return cmdArgs;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add("sourceCluster", sourceCluster)
        .add("targetCluster", targetCluster)
        .add("pingArgs", pingArgs)
        .add("bandwidthArgs", bandwidthArgs)
        .add("policyType", policyType);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because the comparison uses exact classes, a subclass instance never equals an instance of
    // this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Fields inherited from CmdArgs must match as well as the fields below.
    if (!super.equals(o)) {
      return false;
    }

    ClustersPerfInspectorCmdArgs cmdArgs = (ClustersPerfInspectorCmdArgs) o;

    return Objects.equal(this.sourceCluster, cmdArgs.sourceCluster) &&
        Objects.equal(this.targetCluster, cmdArgs.targetCluster) &&
        Objects.equal(this.pingArgs, cmdArgs.pingArgs) &&
        Objects.equal(this.bandwidthArgs, cmdArgs.bandwidthArgs) &&
        Objects.equal(this.policyType, cmdArgs.policyType);
  }

  @Override
  public int hashCode() {
    // The superclass hash is mixed in so that the hash stays consistent with equals, which also
    // compares inherited state.
    return Objects.hashCode(super.hashCode(), sourceCluster, targetCluster, pingArgs,
        bandwidthArgs, policyType);
  }
}
