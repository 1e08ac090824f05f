/*
 * Carries SSH access arguments bound to the XML element generateHostCertsArguments: a user name,
 * an Integer port and three secret strings. equals and hashCode cover all five fields, secrets
 * included, while toString masks passphrase, password and privateKey.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "generateHostCertsArguments")
public class ApiGenerateHostCertsArguments {
  /** Stands in for secrets in toString. */
  private static final String REDACTED = "REDACTED";

  private String userName;
  /**
   * As an Integer this port cannot hold values above Integer.MAX_VALUE, unlike the Long port in
   * ApiGenerateCmcaArguments; null means unset.
   */
  private Integer sshPort;
  /**
   * One of three secret strings; the getters return them in plain text, and only toString masks
   * them.
   */
  private String passphrase;
  private String password;
  private String privateKey;

  public ApiGenerateHostCertsArguments() {
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public Integer getSshPort() {
    return sshPort;
  }

  public void setSshPort(Integer sshPort) {
    this.sshPort = sshPort;
  }

  public String getPassphrase() {
    return passphrase;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiGenerateHostCertsArguments that = (ApiGenerateHostCertsArguments) o;
    // The secrets count toward equality, so changing only the password makes two argument objects
    // unequal.
    return Objects.equal(userName, that.userName) &&
        Objects.equal(sshPort, that.sshPort) &&
        Objects.equal(passphrase, that.passphrase) &&
        Objects.equal(password, that.password) &&
        Objects.equal(privateKey, that.privateKey);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, secrets included.
    return Objects.hashCode(userName, sshPort, passphrase, password, privateKey);
  }

  @Override
  public String toString() {
    // A secret that is set prints as REDACTED and an unset one as null. For example, password "x"
    // with privateKey null gives password=REDACTED, privateKey=null.
    return MoreObjects.toStringHelper(this)
        .add("userName", userName)
        .add("sshPort", sshPort)
        .add("passphrase", passphrase == null ? null : REDACTED)
        .add("password", password == null ? null : REDACTED)
        .add("privateKey", privateKey == null ? null : REDACTED)
        .toString();
  }
}
