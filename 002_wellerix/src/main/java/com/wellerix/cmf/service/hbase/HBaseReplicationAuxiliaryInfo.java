/*
 * Holds auxiliary data for one replication peer: a credential provider path, a user name and a
 * peer definition name. It converts to and from JSON through JsonUtil2. Unknown JSON properties
 * are ignored, so input that carries extra fields still parses. The of factory sets only the first
 * two fields; cmPeerDefName is set only through its setter.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * Some information associated with a replication peer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HBaseReplicationAuxiliaryInfo {

  private String credentialProviderPath;
  private String userName;
  private String cmPeerDefName;

  /**
   * Public no-argument constructor used when Jackson builds instances in fromJson.
   */
  public HBaseReplicationAuxiliaryInfo() {
  }

  private HBaseReplicationAuxiliaryInfo(String credentialProviderPath, String userName) {
    this.credentialProviderPath = credentialProviderPath;
    this.userName = userName;
  }

  /**
   * cmPeerDefName stays null.
   */
  public static HBaseReplicationAuxiliaryInfo of(String credentialProviderPath, String userName) {
    return new HBaseReplicationAuxiliaryInfo(credentialProviderPath, userName);
  }

  public static String toJson(HBaseReplicationAuxiliaryInfo auxInfo) {
    return JsonUtil2.valueAsString(auxInfo);
  }

  public static HBaseReplicationAuxiliaryInfo fromJson(String jsonStr) {
    return JsonUtil2.valueFromString(HBaseReplicationAuxiliaryInfo.class, jsonStr);
  }

  @XmlElement(required = true)
  public String getCredentialProviderPath() {
    return credentialProviderPath;
  }

  public void setCredentialProviderPath(String credentialProviderPath) {
    this.credentialProviderPath = credentialProviderPath;
  }

  @XmlElement(required = true)
  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  @XmlElement
  public String getCmPeerDefName() {
    return cmPeerDefName;
  }

  public void setCmPeerDefName(String cmPeerDefName) {
    this.cmPeerDefName = cmPeerDefName;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("credentialProviderPath", credentialProviderPath)
            .add("userName", userName)
            .add("cmPeerDefName", cmPeerDefName)
            .toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass means a subclass instance never equals an instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    HBaseReplicationAuxiliaryInfo that = (HBaseReplicationAuxiliaryInfo) o;
    return Objects.equal(credentialProviderPath, that.credentialProviderPath) &&
            Objects.equal(userName, that.userName) &&
            Objects.equal(cmPeerDefName, that.cmPeerDefName);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares.
    return Objects.hashCode(credentialProviderPath, userName, cmPeerDefName);
  }
}
