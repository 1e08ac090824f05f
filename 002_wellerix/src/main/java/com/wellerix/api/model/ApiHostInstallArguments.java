/*
 * A JAXB bean, read and written as the hostInstallArguments element, that gathers the settings for
 * installing onto a list of hosts. These are the hosts and SSH port, the login credentials, a
 * parallel install count, cmRepoUrl, the gpgKeyCustomUrl and gpgKeyOverrideBundle strings, and a
 * javaInstallStrategy. Every setter stores what it is given and this class checks none of the
 * values, so ranges and required combinations are not enforced here. equals and hashCode cover
 * every field, secrets included, while toString hides the three secret fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hostInstallArguments")
public class ApiHostInstallArguments {
  /** Stands in for secrets in toString. */
  private static final String REDACTED = "REDACTED";

  /**
   * The list is stored by reference and compared in order, so the same hosts in another order make
   * two objects unequal.
   */
  private List<String> hostNames;
  /**
   * Boxed so that an unset port stays null rather than 0; the value is stored as given, with no
   * range check.
   */
  private Long sshPort;
  private String userName;
  /**
   * password, privateKey and passphrase are held as plain strings; getters return them as set, and
   * only toString hides them.
   */
  private String password;
  private String privateKey;
  private String passphrase;
  /**
   * No bound is checked here; null, zero or negative values are all stored as given.
   */
  private Integer parallelInstallCount;
  private String cmRepoUrl;
  private String gpgKeyCustomUrl;
  private String gpgKeyOverrideBundle;
  private String javaInstallStrategy;

  public ApiHostInstallArguments() {
  }

  public List<String> getHostNames() {
    return hostNames;
  }

  /**
   * Keeps the caller's list itself, so later changes to that list show through this object and
   * alter its hashCode.
   */
  public void setHostNames(List<String> hostNames) {
    this.hostNames = hostNames;
  }

  public Long getSshPort() {
    return sshPort;
  }

  public void setSshPort(Long sshPort) {
    this.sshPort = sshPort;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  public String getPassphrase() {
    return passphrase;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

  public Integer getParallelInstallCount() {
    return parallelInstallCount;
  }

  public void setParallelInstallCount(Integer parallelInstallCount) {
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

  public String getGpgKeyOverrideBundle() {
    return gpgKeyOverrideBundle;
  }

  public void setGpgKeyOverrideBundle(String gpgKeyOverrideBundle) {
    this.gpgKeyOverrideBundle = gpgKeyOverrideBundle;
  }

  public String getJavaInstallStrategy() {
    return javaInstallStrategy;
  }

  public void setJavaInstallStrategy(String javaInstallStrategy) {
    this.javaInstallStrategy = javaInstallStrategy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHostInstallArguments that = (ApiHostInstallArguments) o;
    return Objects.equal(hostNames, that.hostNames) &&
        Objects.equal(sshPort, that.sshPort) &&
        Objects.equal(userName, that.userName) &&
        Objects.equal(password, that.password) &&
        Objects.equal(privateKey, that.privateKey) &&
        Objects.equal(passphrase, that.passphrase) &&
        Objects.equal(parallelInstallCount, that.parallelInstallCount) &&
        Objects.equal(cmRepoUrl, that.cmRepoUrl) &&
        Objects.equal(gpgKeyCustomUrl, that.gpgKeyCustomUrl) &&
        Objects.equal(gpgKeyOverrideBundle, that.gpgKeyOverrideBundle) &&
        Objects.equal(javaInstallStrategy, that.javaInstallStrategy);
  }

  @Override
  public int hashCode() {
    // The hash mixes in the secrets too, so two objects that differ only by password can hash
    // differently; equal objects always hash the same.
    return Objects.hashCode(hostNames, sshPort, userName, password, privateKey, passphrase, parallelInstallCount, cmRepoUrl, gpgKeyCustomUrl, gpgKeyOverrideBundle, javaInstallStrategy);
  }

  @Override
  public String toString() {
    // A null secret prints as null and a set one as REDACTED, so logs show which credentials were
    // supplied without their values.
    return MoreObjects.toStringHelper(this)
        .add("hostNames", hostNames)
        .add("sshPort", sshPort)
        .add("userName", userName)
        .add("password", password == null ? null : REDACTED)
        .add("privateKey", privateKey == null ? null : REDACTED)
        .add("passphrase", passphrase == null ? null : REDACTED)
        .add("parallelInstallCount", parallelInstallCount)
        .add("cmRepoUrl", cmRepoUrl)
        .add("gpgKeyCustomUrl", gpgKeyCustomUrl)
        .add("gpgKeyOverrideBundle", gpgKeyOverrideBundle)
        .add("javaInstallStrategy", javaInstallStrategy)
        .toString();
  }
}
