/*
 * Holds the details of a CDH version change event: the versions before and after, a free-text
 * reason and the cluster's uuid, beside the phase and messages kept by the base class. Unlike the
 * other details classes, it has a single of factory that takes a list rather than varargs, and
 * withMessages calls the constructor directly. Equality requires the exact same class, phase and
 * messages, then all four strings.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The details of a change of a cluster's CDH version: the two versions, why it changed and the
 * cluster.
 */
public class CdhVersionChangeDiagnosticsEventDetails extends AbstractDiagnosticsEventDetails {
  private String fromVersion;
  private String toVersion;
  private String reason;
  private String clusterUuid;

  /**
   * Leaves the four strings null and the messages empty; the setters fill it in.
   */
  CdhVersionChangeDiagnosticsEventDetails() {
  }

  private CdhVersionChangeDiagnosticsEventDetails(Enums.DiagnosticsEventPhase phase,
      String fromVersion, String toVersion, String reason, String clusterUuid,
      List<MessageWithArgs> messages) {
    super(phase, messages);
    this.fromVersion = fromVersion;
    this.toVersion = toVersion;
    this.reason = reason;
    this.clusterUuid = clusterUuid;
  }

  public static CdhVersionChangeDiagnosticsEventDetails of(Enums.DiagnosticsEventPhase phase,
      String fromVersion, String toVersion, String reason, String clusterUuid,
      List<MessageWithArgs> messages) {
    // The base constructor copies the list, so later changes to the caller's list do not show
    // here; a null list gives empty messages.
    return new CdhVersionChangeDiagnosticsEventDetails(phase, fromVersion, toVersion, reason,
        clusterUuid, messages);
  }

  @Override
  public CdhVersionChangeDiagnosticsEventDetails withMessages(List<MessageWithArgs> messages) {
    return new CdhVersionChangeDiagnosticsEventDetails(getPhase(), fromVersion, toVersion,
        reason, clusterUuid, messages);
  }

  public String getFromVersion() {
    return fromVersion;
  }

  public void setFromVersion(String fromVersion) {
    this.fromVersion = fromVersion;
  }

  public String getToVersion() {
    return toVersion;
  }

  public void setToVersion(String toVersion) {
    this.toVersion = toVersion;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public String getClusterUuid() {
    return clusterUuid;
  }

  public void setClusterUuid(String clusterUuid) {
    this.clusterUuid = clusterUuid;
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    CdhVersionChangeDiagnosticsEventDetails other = (CdhVersionChangeDiagnosticsEventDetails) obj;
    return Objects.equal(fromVersion, other.fromVersion)
        && Objects.equal(toVersion, other.toVersion)
        && Objects.equal(reason, other.reason)
        && Objects.equal(clusterUuid, other.clusterUuid);
  }

  @Override
  public int hashCode() {
    // Folds in the base hash of phase and messages first, so objects that are equal by equals
    // always hash alike.
    return Objects.hashCode(super.hashCode(), fromVersion, toVersion, reason, clusterUuid);
  }
}
