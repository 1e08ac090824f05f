/*
 * Holds the details of installing the agent on a group of hosts: the server's version and guid,
 * three host lists (new, existing and retried), and how many installs run in parallel, beside the
 * base class's phase and messages. The one of factory takes messages as varargs. withMessages
 * passes the same list references on with new messages. Equality needs the exact class, phase and
 * messages, then every field, with lists compared element by element in order.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The details of an agent installation on a group of hosts: the server's version and id, the new
 * and the existing hosts, the hosts being retried and how many are installed at once.
 */
public class CmAgentInstallGroupDiagnosticsEventDetails extends AbstractDiagnosticsEventDetails {
  private String cmVersion;
  private String cmGuid;
  /**
   * The three host lists are kept as passed, not copied, so later changes to a caller's list show
   * here and alter equality and the hash.
   */
  private List<String> hosts;
  private List<String> existingHosts;
  private List<String> retryHosts;
  private int parallelInstallCount;

  /**
   * Leaves the strings and lists null, the count 0 and the messages empty; the setters fill it in.
   */
  CmAgentInstallGroupDiagnosticsEventDetails() {
  }

  private CmAgentInstallGroupDiagnosticsEventDetails(Enums.DiagnosticsEventPhase phase,
      String cmVersion, String cmGuid, List<String> hosts, List<String> existingHosts,
      List<String> retryHosts, int parallelInstallCount,
      List<MessageWithArgs> messages) {
    super(phase, messages);
    this.cmVersion = cmVersion;
    this.cmGuid = cmGuid;
    this.hosts = hosts;
    this.existingHosts = existingHosts;
    this.retryHosts = retryHosts;
    this.parallelInstallCount = parallelInstallCount;
  }

  public static CmAgentInstallGroupDiagnosticsEventDetails of(Enums.DiagnosticsEventPhase phase,
      String cmVersion, String cmGuid, List<String> hosts, List<String> existingHosts,
      List<String> retryHosts, int parallelInstallCount, MessageWithArgs... messages) {
    // Only the messages are copied into an immutable list, and a null message throws
    // NullPointerException there; the host lists go in as given.
    return new CmAgentInstallGroupDiagnosticsEventDetails(phase, cmVersion, cmGuid, hosts,
        existingHosts, retryHosts, parallelInstallCount, ImmutableList.copyOf(messages));
  }

  @Override
  public CmAgentInstallGroupDiagnosticsEventDetails withMessages(List<MessageWithArgs> messages) {
    // The copy shares its host lists with this object, so changing one list changes both.
    return new CmAgentInstallGroupDiagnosticsEventDetails(getPhase(), cmVersion, cmGuid, hosts,
        existingHosts, retryHosts, parallelInstallCount, messages);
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

  public List<String> getHosts() {
    return hosts;
  }

  public void setHosts(List<String> hosts) {
    this.hosts = hosts;
  }

  public List<String> getExistingHosts() {
    return existingHosts;
  }

  public void setExistingHosts(List<String> existingHosts) {
    this.existingHosts = existingHosts;
  }

  public List<String> getRetryHosts() {
    return retryHosts;
  }

  public void setRetryHosts(List<String> retryHosts) {
    this.retryHosts = retryHosts;
  }

  public int getParallelInstallCount() {
    return parallelInstallCount;
  }

  public void setParallelInstallCount(int parallelInstallCount) {
    this.parallelInstallCount = parallelInstallCount;
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    CmAgentInstallGroupDiagnosticsEventDetails other =
        (CmAgentInstallGroupDiagnosticsEventDetails) obj;
    // Objects.equal boxes the int count and compares it by value.
    return Objects.equal(cmVersion, other.cmVersion)
        && Objects.equal(cmGuid, other.cmGuid)
        && Objects.equal(hosts, other.hosts)
        && Objects.equal(existingHosts, other.existingHosts)
        && Objects.equal(retryHosts, other.retryHosts)
        && Objects.equal(parallelInstallCount, other.parallelInstallCount);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), cmVersion, cmGuid, hosts, existingHosts,
        retryHosts, parallelInstallCount);
  }
}
