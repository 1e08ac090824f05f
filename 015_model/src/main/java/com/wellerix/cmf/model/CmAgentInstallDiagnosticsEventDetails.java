/*
 * Holds the details of installing the agent on a single host: the server's version and guid, the
 * host name, the install arguments and a log string, beside the phase and messages from the base
 * class. The one of factory takes messages as varargs. withMessages builds a new object around a
 * new list and leaves the original unchanged. Equality compares the exact class, phase and
 * messages and then all five fields, with installArgs compared through its own equals.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The details of an agent installation on one host: the server's version and id, the host, the
 * arguments of the installation and the tail of its log.
 */
public class CmAgentInstallDiagnosticsEventDetails extends AbstractDiagnosticsEventDetails {
  private String cmVersion;
  private String cmGuid;
  private String host;
  private HostInstallArgs installArgs;
  private String log;

  /**
   * Leaves every field null and the messages empty; the setters fill it in.
   */
  CmAgentInstallDiagnosticsEventDetails() {
  }

  private CmAgentInstallDiagnosticsEventDetails(Enums.DiagnosticsEventPhase phase,
      String cmVersion, String cmGuid, String host, HostInstallArgs installArgs, String log,
      List<MessageWithArgs> messages) {
    super(phase, messages);
    this.cmVersion = cmVersion;
    this.cmGuid = cmGuid;
    this.host = host;
    this.installArgs = installArgs;
    this.log = log;
  }

  public static CmAgentInstallDiagnosticsEventDetails of(Enums.DiagnosticsEventPhase phase,
      String cmVersion, String cmGuid, String host, HostInstallArgs installArgs, String log,
      MessageWithArgs... messages) {
    // Turns the varargs into an immutable list, so passing no messages gives an empty list and a
    // null message throws NullPointerException.
    return new CmAgentInstallDiagnosticsEventDetails(phase, cmVersion, cmGuid, host, installArgs,
        log, ImmutableList.copyOf(messages));
  }

  @Override
  public CmAgentInstallDiagnosticsEventDetails withMessages(List<MessageWithArgs> messages) {
    // A null list yields empty messages through the base constructor.
    return new CmAgentInstallDiagnosticsEventDetails(getPhase(), cmVersion, cmGuid, host,
        installArgs, log, messages);
  }

  public String getCmVersion() {
    return cmVersion;
  }

  public void setCmVersion(String cmVersion) {
    this.cmVersion = cmVersion;
  }

  public String getCmGuid() {
    return cmGuid;
  }

  public void setCmGuid(String cmGuid) {
    this.cmGuid = cmGuid;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public HostInstallArgs getInstallArgs() {
    return installArgs;
  }

  public void setInstallArgs(HostInstallArgs installArgs) {
    this.installArgs = installArgs;
  }

  public String getLog() {
    return log;
  }

  public void setLog(String log) {
    this.log = log;
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    CmAgentInstallDiagnosticsEventDetails other = (CmAgentInstallDiagnosticsEventDetails) obj;
    return Objects.equal(cmVersion, other.cmVersion)
        && Objects.equal(cmGuid, other.cmGuid)
        && Objects.equal(host, other.host)
        && Objects.equal(installArgs, other.installArgs)
        && Objects.equal(log, other.log);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, with the base hash first.
    return Objects.hashCode(super.hashCode(), cmVersion, cmGuid, host, installArgs, log);
  }
}
