/*
 * Holds options for a bandwidth check: a timeout in seconds and a flag for running the
 * diagnostics. JAXB binds it to the perfInspectorBandwidthArgs root element, and equality and
 * hashing use both fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "perfInspectorBandwidthArgs")
public class ApiPerfInspectorBandwidthArgs {
  /**
   * The field below starts null rather than taking this 10-second value, so readers of a null
   * timeout must supply the fallback themselves.
   */
  public static final int DEFAULT_BANDWIDTH_TIMEOUT_SECS = 10;
  private Integer bandwidthTimeoutSecs;
  /**
   * This boxed flag starts null, and null stays distinct from false in equals and when unboxing.
   */
  private Boolean runBandwidthDiagnostics;

  public ApiPerfInspectorBandwidthArgs() {
  }

  public Integer getBandwidthTimeoutSecs() {
    return bandwidthTimeoutSecs;
  }

  public void setBandwidthTimeoutSecs(Integer bandwidthTimeoutSecs) {
    this.bandwidthTimeoutSecs = bandwidthTimeoutSecs;
  }

  public Boolean getRunBandwidthDiagnostics() {
    return runBandwidthDiagnostics;
  }

  public void setRunBandwidthDiagnostics(Boolean runBandwidthDiagnostics) {
    this.runBandwidthDiagnostics = runBandwidthDiagnostics;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiPerfInspectorBandwidthArgs that = (ApiPerfInspectorBandwidthArgs) o;
    return Objects.equal(bandwidthTimeoutSecs, that.bandwidthTimeoutSecs) &&
        Objects.equal(runBandwidthDiagnostics, that.runBandwidthDiagnostics);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(bandwidthTimeoutSecs, runBandwidthDiagnostics);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("bandwidthTimeoutSecs", bandwidthTimeoutSecs)
        .add("runBandwidthDiagnostics", runBandwidthDiagnostics)
        .toString();
  }
}
