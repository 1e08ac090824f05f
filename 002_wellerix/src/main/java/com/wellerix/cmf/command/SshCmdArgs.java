package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Arguments of commands that log in to hosts over SSH: the port, the user, and either a password
 * or a private key (with its passphrase). The secrets never show in {@link #toString()}.
 */
public class SshCmdArgs extends CmdArgs {

  protected static final int DEFAULT_SSH_PORT = 22;

  protected int sshPort = DEFAULT_SSH_PORT;
  protected String userName;
  protected String password;
  protected String privateKey;
  protected String passphrase;

  public SshCmdArgs() {
  }

  /**
   * Copies the SSH settings of other.
   */
  public SshCmdArgs(SshCmdArgs other) {
    sshPort = other.sshPort;
    userName = other.userName;
    password = other.password;
    privateKey = other.privateKey;
    passphrase = other.passphrase;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add("sshPort", sshPort)
        .add("userName", userName)
        .add("password", (password == null) ? "<none>" : "REDACTED")
        .add("privateKey", (privateKey == null) ? "<none>" : "REDACTED")
        .add("passphrase", (passphrase == null) ? "<none>" : "REDACTED");
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    SshCmdArgs that = (SshCmdArgs) o;
    return sshPort == that.sshPort
        && Objects.equal(userName, that.userName)
        && Objects.equal(password, that.password)
        && Objects.equal(privateKey, that.privateKey)
        && Objects.equal(passphrase, that.passphrase);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), sshPort, userName, password, privateKey,
        passphrase);
  }

  public int getSshPort() {
    return sshPort;
  }

  /**
   * Callers hand the port in as int, Integer or Long; null falls back to DEFAULT_SSH_PORT.
   */
  public void setSshPort(Number sshPort) {
    this.sshPort = (sshPort == null) ? DEFAULT_SSH_PORT : sshPort.intValue();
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
}
