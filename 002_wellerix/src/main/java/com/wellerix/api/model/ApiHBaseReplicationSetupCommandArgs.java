/*
 * Bundles the inputs of an HBase replication setup command: a keystore password, a replication
 * user, a reference to the source service and a peer definition name. JAXB binds it as
 * hBaseReplicationSetupCommandArgs through the no-argument constructor and setters. Equality,
 * hashing and the string form all cover the same four fields, with the password masked in the
 * string form.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hBaseReplicationSetupCommandArgs")
public class ApiHBaseReplicationSetupCommandArgs {
  private String keystorePassword;
  private String replicationUser;
  private ApiServiceRef sourceRef;
  private String cmPeerDefinitionName;

  public ApiHBaseReplicationSetupCommandArgs() {
  }

  public String getKeystorePassword() {
    return keystorePassword;
  }

  public void setKeystorePassword(String keystorePassword) {
    this.keystorePassword = keystorePassword;
  }

  public String getReplicationUser() {
    return replicationUser;
  }

  public void setReplicationUser(String replicationUser) {
    this.replicationUser = replicationUser;
  }

  public ApiServiceRef getSourceRef() {
    return sourceRef;
  }

  public void setSourceRef(ApiServiceRef sourceRef) {
    this.sourceRef = sourceRef;
  }

  public String getCmPeerDefinitionName() {
    return cmPeerDefinitionName;
  }

  public void setCmPeerDefinitionName(String cmPeerDefinitionName) {
    this.cmPeerDefinitionName = cmPeerDefinitionName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHBaseReplicationSetupCommandArgs that = (ApiHBaseReplicationSetupCommandArgs) o;
    // keystorePassword counts toward equality like any other field, so arguments that differ only
    // in password are unequal.
    return Objects.equal(keystorePassword, that.keystorePassword) &&
        Objects.equal(replicationUser, that.replicationUser) &&
        Objects.equal(sourceRef, that.sourceRef) &&
        Objects.equal(cmPeerDefinitionName, that.cmPeerDefinitionName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(keystorePassword, replicationUser, sourceRef, cmPeerDefinitionName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("keystorePassword", keystorePassword == null ? null : "REDACTED")
        .add("replicationUser", replicationUser)
        .add("sourceRef", sourceRef)
        .add("cmPeerDefinitionName", cmPeerDefinitionName)
        .toString();
  }
}
