/*
 * Records the settings an agent installation ran with: SSH access, repositories, Java and
 * certificate handling, and the target release. It is a mutable bean with a package-private no-arg
 * constructor, setters, and a public constructor that takes every field. Equality and the hash
 * code cover all thirteen fields, so two records match only when every setting matches.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

/**
 * The arguments an agent installation ran with, as recorded in its diagnostics event.
 */
public class HostInstallArgs {
  /**
   * The primitive fields default to 0 or false when the no-arg constructor is used and no setter
   * runs. In that case a missing value cannot be told apart from an explicit zero or false.
   */
  private int sshPort;
  private String userName;
  private int parallelInstallCount;
  private String cmRepoUrl;
  private String gpgKeyCustomUrl;
  private boolean unlimitedJCE;
  private String javaInstallStrategy;
  private String agentUserMode;
  /**
   * This numeric version is kept apart from the cdhRelease string, and equals compares the two
   * separately. The same numeric version with a different release string therefore makes the
   * records unequal.
   */
  private long cdhVersion;
  private String cdhRelease;
  private String cdhRepoUrl;
  private String buildCertCommand;
  private String sslCertHostname;

  HostInstallArgs() {
  }

  /**
   * Stores each argument as given, with no null checks or range checks. For example, a port of 0
   * or a null userName is accepted and kept.
   */
  public HostInstallArgs(int sshPort, String userName, int parallelInstallCount, String cmRepoUrl,
      String gpgKeyCustomUrl, boolean unlimitedJCE, String javaInstallStrategy,
      String agentUserMode, long cdhVersion, String cdhRelease, String cdhRepoUrl,
      String buildCertCommand, String sslCertHostname) {
    this.sshPort = sshPort;
    this.userName = userName;
    this.parallelInstallCount = parallelInstallCount;
    this.cmRepoUrl = cmRepoUrl;
    this.gpgKeyCustomUrl = gpgKeyCustomUrl;
    this.unlimitedJCE = unlimitedJCE;
    this.javaInstallStrategy = javaInstallStrategy;
    this.agentUserMode = agentUserMode;
    this.cdhVersion = cdhVersion;
    this.cdhRelease = cdhRelease;
    this.cdhRepoUrl = cdhRepoUrl;
    this.buildCertCommand = buildCertCommand;
    this.sslCertHostname = sslCertHostname;
  }

  public int getSshPort() {
    return sshPort;
  }

  public void setSshPort(int sshPort) {
    this.sshPort = sshPort;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public int getParallelInstallCount() {
    return parallelInstallCount;
  }

  public void setParallelInstallCount(int parallelInstallCount) {
    this.parallelInstallCount = parallelInstallCount;
  }

  public String getCmRepoUrl() {
    return cmRepoUrl;
  }

  public void setCmRepoUrl(String cmRepoUrl) {
    this.cmRepoUrl = cmRepoUrl;
  }

  public String getGpgKeyCustomUrl() {
    return gpgKeyCustomUrl;
  }

  public void setGpgKeyCustomUrl(String gpgKeyCustomUrl) {
    this.gpgKeyCustomUrl = gpgKeyCustomUrl;
  }

  public boolean isUnlimitedJCE() {
    return unlimitedJCE;
  }

  public void setUnlimitedJCE(boolean unlimitedJCE) {
    this.unlimitedJCE = unlimitedJCE;
  }

  public String getJavaInstallStrategy() {
    return javaInstallStrategy;
  }

  public void setJavaInstallStrategy(String javaInstallStrategy) {
    this.javaInstallStrategy = javaInstallStrategy;
  }

  public String getAgentUserMode() {
    return agentUserMode;
  }

  public void setAgentUserMode(String agentUserMode) {
    this.agentUserMode = agentUserMode;
  }

  public long getCdhVersion() {
    return cdhVersion;
  }

  public void setCdhVersion(long cdhVersion) {
    this.cdhVersion = cdhVersion;
  }

  public String getCdhRelease() {
    return cdhRelease;
  }

  public void setCdhRelease(String cdhRelease) {
    this.cdhRelease = cdhRelease;
  }

  public String getCdhRepoUrl() {
    return cdhRepoUrl;
  }

  public void setCdhRepoUrl(String cdhRepoUrl) {
    this.cdhRepoUrl = cdhRepoUrl;
  }

  public String getBuildCertCommand() {
    return buildCertCommand;
  }

  public void setBuildCertCommand(String buildCertCommand) {
    this.buildCertCommand = buildCertCommand;
  }

  public String getSslCertHostname() {
    return sslCertHostname;
  }

  public void setSslCertHostname(String sslCertHostname) {
    this.sslCertHostname = sslCertHostname;
  }

  @Override
  public boolean equals(Object obj) {
    // The instanceof test returns false for null. It also lets an instance of a subclass compare
    // equal to this class.
    if (!(obj instanceof HostInstallArgs)) {
      return false;
    }
    HostInstallArgs o = (HostInstallArgs) obj;
    // Objects.equal boxes the primitive fields and then compares them by value, so an sshPort of
    // 22 equals 22. A null string is equal only to another null.
    return Objects.equal(sshPort, o.sshPort)
        && Objects.equal(userName, o.userName)
        && Objects.equal(parallelInstallCount, o.parallelInstallCount)
        && Objects.equal(cmRepoUrl, o.cmRepoUrl)
        && Objects.equal(gpgKeyCustomUrl, o.gpgKeyCustomUrl)
        && Objects.equal(unlimitedJCE, o.unlimitedJCE)
        && Objects.equal(javaInstallStrategy, o.javaInstallStrategy)
        && Objects.equal(agentUserMode, o.agentUserMode)
        && Objects.equal(cdhVersion, o.cdhVersion)
        && Objects.equal(cdhRelease, o.cdhRelease)
        && Objects.equal(cdhRepoUrl, o.cdhRepoUrl)
        && Objects.equal(buildCertCommand, o.buildCertCommand)
        && Objects.equal(sslCertHostname, o.sslCertHostname);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal records always give the same hash
    // code.
    return Objects.hashCode(sshPort, userName, parallelInstallCount, cmRepoUrl, gpgKeyCustomUrl,
        unlimitedJCE, javaInstallStrategy, agentUserMode, cdhVersion, cdhRelease, cdhRepoUrl,
        buildCertCommand, sslCertHostname);
  }
}
