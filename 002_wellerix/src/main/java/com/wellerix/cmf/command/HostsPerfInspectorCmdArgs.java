/*
 * Carries the inputs for a peer performance check between two host lists: the source hosts, the
 * target hosts and ping preferences. The lists have no defaults, so a bean built by
 * deserialization may hold nulls, unlike one built through the factory.
 */
package com.wellerix.cmf.command;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Argument bean for Hosts Peer Perf Sanity Check Diagnostics command
 */
public class HostsPerfInspectorCmdArgs extends CmdArgs {
  /**
   * List of source host names
   */
  @JsonProperty
  public List<String> sourceHostList;

  /**
   * List of target host names
   */
  @JsonProperty
  public List<String> targetHostList;

  /**
   * Ping CmdArgs
   */
  @JsonProperty
  public PerfInspectorPingArgs pingArgs;

  /**
   * Each argument must be non-null or a NullPointerException is thrown. The lists are stored as
   * given, without copying, so later changes to them show through.
   */
  public static HostsPerfInspectorCmdArgs of(List<String> sourceHostList,
                                            List<String> targetHostList,
                                            PerfInspectorPingArgs pingArgs) {
    Preconditions.checkNotNull(sourceHostList);
    Preconditions.checkNotNull(targetHostList);
    Preconditions.checkNotNull(pingArgs);
    HostsPerfInspectorCmdArgs cmdArgs = new HostsPerfInspectorCmdArgs();
    cmdArgs.sourceHostList = sourceHostList;
    cmdArgs.targetHostList = targetHostList;
    cmdArgs.pingArgs = pingArgs;
    return cmdArgs;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    // The helper starts from this class alone instead of the superclass helper, so only these
    // three fields are printed.
    return MoreObjects
        .toStringHelper(this)
        .add("sourceHostList", sourceHostList)
        .add("targetHostList", targetHostList)
        .add("pingArgs", pingArgs)
        ;
  }
}
