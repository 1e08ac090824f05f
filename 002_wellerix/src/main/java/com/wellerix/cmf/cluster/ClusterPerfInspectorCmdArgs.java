/*
 * Carries the ping arguments for a cluster-wide performance inspector run; Jackson serializes them
 * as the pingArgs property.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.PerfInspectorPingArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Performance Inspector command args for the cluster wide performance inspector tests.
 */
public class ClusterPerfInspectorCmdArgs extends BasicCmdArgs {

  @JsonProperty
  public PerfInspectorPingArgs pingArgs;

  public static ClusterPerfInspectorCmdArgs of(PerfInspectorPingArgs pingArgs) {
    // Null ping args are rejected, so instances made by of or withDefaultArgs always start with
    // ping args; the public field can still be reassigned.
    Preconditions.checkNotNull(pingArgs);
    ClusterPerfInspectorCmdArgs cmdArgs = new ClusterPerfInspectorCmdArgs();
    cmdArgs.pingArgs = pingArgs;
    return cmdArgs;
  }

  // Create ClusterPerfInspectorCmdArgs with default ping args.
  public static ClusterPerfInspectorCmdArgs withDefaultArgs() {
    // The defaults are whatever the no-argument PerfInspectorPingArgs constructor sets.
    return of(new PerfInspectorPingArgs());
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    // The toString output includes the ping args.
    return MoreObjects.toStringHelper(this)
        .add("pingArgs", pingArgs);
  }
}
