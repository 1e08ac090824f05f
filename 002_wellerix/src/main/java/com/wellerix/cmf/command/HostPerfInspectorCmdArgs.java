/*
 * Carries the arguments for a host performance check: the target host names, ping preferences and
 * bandwidth preferences, all exposed as JSON properties. Only bandwidthArgs has a default, so a
 * bean built without it still has non-null bandwidth settings, while hosts and pingArgs can be
 * null.
 */
package com.wellerix.cmf.command;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Collection;

/**
 * Argument bean for Host Perf Sanity Check Diagnostics command
 */
public class HostPerfInspectorCmdArgs extends BasicCmdArgs {

  /**
   * Ping related preferences
   */
  @JsonProperty
  public PerfInspectorPingArgs pingArgs;

  /**
   * Bandwidth related preferences
   */
  @JsonProperty
  public PerfInspectorBandwidthArgs bandwidthArgs = new PerfInspectorBandwidthArgs();


  /**
   * List of target host names
   */
  @JsonProperty
  public Collection<String> hosts;

  public Collection<String> getHosts() {
    return hosts;
  }

  /**
   * An object representing ping related preferences.
   */
  public PerfInspectorPingArgs getPingArgs() {
    return pingArgs;
  }

 public PerfInspectorBandwidthArgs getBandwidthArgs() {
    return bandwidthArgs;
  }

  /**
   * Rejects a null for any of the three arguments with NullPointerException, then stores the given
   * references without copying them.
   */
  public static HostPerfInspectorCmdArgs of(Collection<String> hosts,
      PerfInspectorPingArgs pingArgs, PerfInspectorBandwidthArgs bandwidthArgs) {
    Preconditions.checkNotNull(hosts);
    Preconditions.checkNotNull(pingArgs);
    Preconditions.checkNotNull(bandwidthArgs);
    HostPerfInspectorCmdArgs args = new HostPerfInspectorCmdArgs();
    args.hosts = hosts;
    args.pingArgs = pingArgs;
    args.bandwidthArgs = bandwidthArgs;
    return args;
  }

  /**
   * This starts a new helper for this class instead of extending the superclass helper, so only
   * these three fields appear.
   */
  @Override
  public MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add("pingArgs", pingArgs)
        .add("hosts", hosts)
        .add("bandwidthArgs", bandwidthArgs)
        ;
  }
}
