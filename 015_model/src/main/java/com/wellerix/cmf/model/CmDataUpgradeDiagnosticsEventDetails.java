/*
 * Holds the details of upgrading the server's data: the versions it goes from and to and the
 * server's guid, beside the phase and messages of the base class. Both of factories end in the
 * private constructor; the varargs one first copies its messages into a list. withMessages goes
 * through the list factory with the current fields. Equality requires the exact class, phase and
 * messages, then the three strings.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The details of an upgrade of the server's data from one server version to another: the two versions and the id of the server.
 */
public class CmDataUpgradeDiagnosticsEventDetails extends AbstractDiagnosticsEventDetails {
  private String fromVersion;
  private String toVersion;
  private String cmGuid;

  /**
   * Leaves the strings null and the messages empty; the setters fill it in.
   */
  CmDataUpgradeDiagnosticsEventDetails() {
  }

  private CmDataUpgradeDiagnosticsEventDetails(Enums.DiagnosticsEventPhase phase, String fromVersion,
      String toVersion, String cmGuid, List<MessageWithArgs> messages) {
    super(phase, messages);
    this.fromVersion = fromVersion;
    this.toVersion = toVersion;
    this.cmGuid = cmGuid;
  }

  public static CmDataUpgradeDiagnosticsEventDetails of(Enums.DiagnosticsEventPhase phase,
      String fromVersion, String toVersion, String cmGuid, MessageWithArgs... messages) {
    // Passing no messages gives an empty list, and a null message makes ImmutableList.copyOf throw
    // NullPointerException.
    return of(phase, fromVersion, toVersion, cmGuid, ImmutableList.copyOf(messages));
  }

  public static CmDataUpgradeDiagnosticsEventDetails of(Enums.DiagnosticsEventPhase phase,
      String fromVersion, String toVersion, String cmGuid, List<MessageWithArgs> messages) {
    return new CmDataUpgradeDiagnosticsEventDetails(phase, fromVersion, toVersion, cmGuid, messages);
  }

  @Override
  public CmDataUpgradeDiagnosticsEventDetails withMessages(List<MessageWithArgs> messages) {
    // Keeps the phase and the three strings; a null list gives empty messages.
    return of(getPhase(), fromVersion, toVersion, cmGuid, messages);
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

  public String getCmGuid() {
    return cmGuid;
  }

  public void setCmGuid(String cmGuid) {
    this.cmGuid = cmGuid;
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    CmDataUpgradeDiagnosticsEventDetails other = (CmDataUpgradeDiagnosticsEventDetails) obj;
    return Objects.equal(fromVersion, other.fromVersion)
        && Objects.equal(toVersion, other.toVersion)
        && Objects.equal(cmGuid, other.cmGuid);
  }

  @Override
  public int hashCode() {
    // Starts from the base hash, so it stays consistent with equals.
    return Objects.hashCode(super.hashCode(), fromVersion, toVersion, cmGuid);
  }
}
