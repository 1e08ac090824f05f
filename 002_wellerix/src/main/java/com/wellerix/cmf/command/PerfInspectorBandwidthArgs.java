/*
 * Holds the bandwidth-diagnostics settings for the performance inspector as two public JSON-mapped
 * fields. By default diagnostics are off and the timeout is the API's default number of seconds.
 * The of factory rejects a null timeout, while equals and hashCode compare both fields.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiPerfInspectorBandwidthArgs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonProperty;

/** Bandwidth diagnostics arguments for the perf inspector. */
public class PerfInspectorBandwidthArgs {

  @JsonProperty
  public boolean runBandwidthDiagnostics = false;
  @JsonProperty
  public Integer bandwidthTimeoutSecs =
      ApiPerfInspectorBandwidthArgs.DEFAULT_BANDWIDTH_TIMEOUT_SECS;

  public static PerfInspectorBandwidthArgs of(
    boolean runBandwidthDiagnostics,
    Integer bandwidthTimeoutSecs) {
    // Only this factory enforces a non-null timeout. The public field can still be set to null
    // directly, so equals compares it null-safely.
    Preconditions.checkNotNull(bandwidthTimeoutSecs);

    PerfInspectorBandwidthArgs bandwidthArgs = new PerfInspectorBandwidthArgs();
    bandwidthArgs.runBandwidthDiagnostics = runBandwidthDiagnostics;
    bandwidthArgs.bandwidthTimeoutSecs = bandwidthTimeoutSecs;
    return bandwidthArgs;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("runBandwidthDiagnostics", runBandwidthDiagnostics)
      .add("bandwidthTimeoutSecs", bandwidthTimeoutSecs)
      .toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    PerfInspectorBandwidthArgs that = (PerfInspectorBandwidthArgs) o;

    // Both fields take part, matching the fields used in hashCode.
    return runBandwidthDiagnostics == that.runBandwidthDiagnostics &&
      Objects.equal(bandwidthTimeoutSecs, that.bandwidthTimeoutSecs);

  }

  @Override
  public int hashCode() {
    return Objects.hashCode(runBandwidthDiagnostics, bandwidthTimeoutSecs);
  }
}
