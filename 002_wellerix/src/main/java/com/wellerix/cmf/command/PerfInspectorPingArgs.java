/*
 * Holds the timeout, count and packet size for one ping run, with field defaults taken from the
 * API model's constants, so a JSON payload that leaves out a field still gets a value. The factory
 * runs every range check before failing and gathers all the broken rules into one
 * IllegalArgumentException message, so a caller sees each problem at once.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiPerfInspectorPingArgs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Ping args for perf inspector ping commands.
 * Data is serialized/de-serialized to/from Json.
 */
public class PerfInspectorPingArgs {
  @JsonProperty
  public Integer pingTimeoutSecs = ApiPerfInspectorPingArgs.DEFAULT_PING_TIMEOUT_SECS;

  @JsonProperty
  public Integer pingCount = ApiPerfInspectorPingArgs.DEFAULT_PING_COUNT;

  @JsonProperty
  public Integer pingPacketSizeBytes = ApiPerfInspectorPingArgs.DEFAULT_PING_PACKET_SIZE_BYTES;

  /**
   * Factory method for this class. Throws IllegalArgumentException if call does not satisfy constraints
   * for valid ping args.
   * @return PerfInspectorPingArgs
   */
  public static PerfInspectorPingArgs of(Integer pingTimeoutSecs, Integer pingCount, Integer pingPacketSizeBytes) {

    // Null arguments fail here with a NullPointerException, before the range checks below try to
    // unbox them.
    Preconditions.checkNotNull(pingTimeoutSecs);
    Preconditions.checkNotNull(pingCount);
    Preconditions.checkNotNull(pingPacketSizeBytes);

    StringBuilder exceptionMsg = new StringBuilder();

    if (pingTimeoutSecs < 1 || pingTimeoutSecs > ApiPerfInspectorPingArgs.MAX_PING_TIMEOUT_SECS) {
      exceptionMsg.append(String.format("Ping timeout must be between 1 and %d seconds, inclusive. ",
          ApiPerfInspectorPingArgs.MAX_PING_TIMEOUT_SECS));
    }

    if (pingCount < 1) {
      exceptionMsg.append("Ping count must be positive integer. ");
    }

    if (pingPacketSizeBytes < 1 || pingPacketSizeBytes > ApiPerfInspectorPingArgs.MAX_PING_PACKET_SIZE_BYTES) {
      exceptionMsg.append(String.format("Ping packet size must be between 1 and %d bytes, inclusive. ",
          ApiPerfInspectorPingArgs.MAX_PING_PACKET_SIZE_BYTES));
    }

    // Limits the send rate: a 2-second timeout allows a ping count of at most twice the per-second
    // cap. This check runs even if earlier checks already failed.
    if (pingCount > ApiPerfInspectorPingArgs.MAX_PING_PACKETS_PER_SECOND * pingTimeoutSecs) {
      exceptionMsg.append(String.format("Can't send more than %d packets per second. Reduce ping count" +
          " and/or increase timeout. ", ApiPerfInspectorPingArgs.MAX_PING_PACKETS_PER_SECOND));
    }

    // Throws only after every check has run, so the message lists all violations together; no
    // object is built on failure.
    if (exceptionMsg.length() != 0) {
      throw new IllegalArgumentException(exceptionMsg.toString());
    }

    PerfInspectorPingArgs pingArgs = new PerfInspectorPingArgs();
    pingArgs.pingTimeoutSecs = pingTimeoutSecs;
    pingArgs.pingCount = pingCount;
    pingArgs.pingPacketSizeBytes = pingPacketSizeBytes;

    return pingArgs;
  }


  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("pingTimeoutSecs", pingTimeoutSecs)
        .add("pingCount", pingCount)
        .add("pingPacketSizeBytes", pingPacketSizeBytes)
        .toString();
  }
}
