/*
 * Holds the details of a CDH upgrade event: the versions it goes from and to and the cluster's
 * uuid, kept beside the phase and messages of the base class. Instances come from the two of
 * factories or from withMessages, which rebuilds the same fields around a new list. The setters
 * change fields in place. Equality and the hash add these three strings to the base class's
 * exact-class, phase and messages check.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The details of an upgrade of a cluster's CDH from one version to another: the two versions and the id of the cluster.
 */
public class CdhUpgradeDiagnosticsEventDetails extends AbstractDiagnosticsEventDetails {
  private String fromVersion;
  private String toVersion;
  private String clusterUuid;

  /**
   * Leaves all three strings null and the messages as the empty list from the base field; the
   * setters fill it in.
   */
  CdhUpgradeDiagnosticsEventDetails() {
  }

  private CdhUpgradeDiagnosticsEventDetails(Enums.DiagnosticsEventPhase phase, String fromVersion,
      String toVersion, String clusterUuid, List<MessageWithArgs> messages) {
    super(phase, messages);
    this.fromVersion = fromVersion;
    this.toVersion = toVersion;
    this.clusterUuid = clusterUuid;
  }

  public static CdhUpgradeDiagnosticsEventDetails of(Enums.DiagnosticsEventPhase phase,
      String fromVersion, String toVersion, String clusterUuid, MessageWithArgs... messages) {
    // Copies the varargs into a list, so passing no messages gives an empty list, and a null
    // message makes ImmutableList.copyOf throw NullPointerException.
    return of(phase, fromVersion, toVersion, clusterUuid, ImmutableList.copyOf(messages));
  }

  public static CdhUpgradeDiagnosticsEventDetails of(Enums.DiagnosticsEventPhase phase,
      String fromVersion, String toVersion, String clusterUuid, List<MessageWithArgs> messages) {
    return new CdhUpgradeDiagnosticsEventDetails(phase, fromVersion, toVersion, clusterUuid, messages);
  }

  @Override
  public CdhUpgradeDiagnosticsEventDetails withMessages(List<MessageWithArgs> messages) {
    // Keeps the phase and the three strings; a null list yields empty messages through the base
    // constructor.
    return of(getPhase(), fromVersion, toVersion, clusterUuid, messages);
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
    // The cast cannot fail, because the base equals has already required the exact same class.
    CdhUpgradeDiagnosticsEventDetails other = (CdhUpgradeDiagnosticsEventDetails) obj;
    return Objects.equal(fromVersion, other.fromVersion)
        && Objects.equal(toVersion, other.toVersion)
        && Objects.equal(clusterUuid, other.clusterUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), fromVersion, toVersion, clusterUuid);
  }
}
