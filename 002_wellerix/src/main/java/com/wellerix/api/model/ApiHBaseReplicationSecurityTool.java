/*
 * Holds a password and a keystore file path for HBase replication security, bound by JAXB as
 * hBaseReplicationSecurityTool through the no-argument constructor and setters, or built at once
 * with the two-argument constructor.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hBaseReplicationSecurityTool")
public class ApiHBaseReplicationSecurityTool {
  private String password;
  private String keystoreFilePath;

  public ApiHBaseReplicationSecurityTool() {
  }

  public ApiHBaseReplicationSecurityTool(String password, String keystoreFilePath) {
    this.password = password;
    this.keystoreFilePath = keystoreFilePath;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getKeystoreFilePath() {
    return keystoreFilePath;
  }

  public void setKeystoreFilePath(String keystoreFilePath) {
    this.keystoreFilePath = keystoreFilePath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHBaseReplicationSecurityTool that = (ApiHBaseReplicationSecurityTool) o;
    // Both fields, the password included, take part in equality and hashing, so two objects with
    // the same path but different passwords are not equal.
    return Objects.equal(password, that.password) &&
        Objects.equal(keystoreFilePath, that.keystoreFilePath);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(password, keystoreFilePath);
  }

  @Override
  public String toString() {
    // Prints only keystoreFilePath and leaves the password out, so logging this object does not
    // reveal it.
    return MoreObjects.toStringHelper(this)
        .add("keystoreFilePath", keystoreFilePath)
        .toString();
  }
}
