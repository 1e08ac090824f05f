/*
 * Describes host placement in a cluster template under the XML element clusterTemplateHostInfo: a
 * host name or a host name range, a host template ref name, a rack id and a set of role ref names.
 * All five fields drive equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplateHostInfo")
public class ApiClusterTemplateHostInfo {
  private String hostName;
  /**
   * Kept as a raw string; this class neither expands the range nor checks it against hostName.
   */
  private String hostNameRange;
  private String hostTemplateRefName;
  private String rackId;
  /**
   * A Set rather than a List, so order is ignored when comparing and the same name cannot appear
   * twice.
   */
  private Set<String> roleRefNames;

  public ApiClusterTemplateHostInfo() {
  }

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public String getHostNameRange() {
    return hostNameRange;
  }

  public void setHostNameRange(String hostNameRange) {
    this.hostNameRange = hostNameRange;
  }

  public String getHostTemplateRefName() {
    return hostTemplateRefName;
  }

  public void setHostTemplateRefName(String hostTemplateRefName) {
    this.hostTemplateRefName = hostTemplateRefName;
  }

  public String getRackId() {
    return rackId;
  }

  public void setRackId(String rackId) {
    this.rackId = rackId;
  }

  public Set<String> getRoleRefNames() {
    return roleRefNames;
  }

  public void setRoleRefNames(Set<String> roleRefNames) {
    this.roleRefNames = roleRefNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterTemplateHostInfo that = (ApiClusterTemplateHostInfo) o;
    // The role ref names are compared with Set.equals, so {"a","b"} matches {"b","a"}, while the
    // string fields must match exactly.
    return Objects.equal(hostName, that.hostName) &&
        Objects.equal(hostNameRange, that.hostNameRange) &&
        Objects.equal(hostTemplateRefName, that.hostTemplateRefName) &&
        Objects.equal(rackId, that.rackId) &&
        Objects.equal(roleRefNames, that.roleRefNames);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(hostName, hostNameRange, hostTemplateRefName, rackId, roleRefNames);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("hostName", hostName)
        .add("hostNameRange", hostNameRange)
        .add("hostTemplateRefName", hostTemplateRefName)
        .add("rackId", rackId)
        .add("roleRefNames", roleRefNames)
        .toString();
  }
}
