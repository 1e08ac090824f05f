/*
 * Carries two lists of strings, three strings and two Long values as the XML root element
 * enableOozieHaArguments. Accessors store and return references unchanged, with no checks and no
 * defaults. equals, hashCode and toString each cover all seven fields in declaration order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "enableOozieHaArguments")
public class ApiEnableOozieHaArguments {
  /**
   * This list and newOozieServerRoleNames are stored separately. Nothing here requires them to
   * have the same length or to line up by position.
   */
  private List<String> newOozieServerHostIds;
  /**
   * Kept apart from loadBalancerHostname and loadBalancerPort; nothing here keeps the combined
   * value consistent with the separate fields.
   */
  private String loadBalancerHostPort;
  private String loadBalancerHostname;
  /**
   * Boxed Long, null when unset. Objects.equal compares by value, so two separately boxed Longs of
   * 1000 match here even though == would report them as different objects.
   */
  private Long loadBalancerPort;
  private Long loadBalancerSslPort;
  private String zkServiceName;
  private List<String> newOozieServerRoleNames;

  public ApiEnableOozieHaArguments() {
  }

  public List<String> getNewOozieServerHostIds() {
    return newOozieServerHostIds;
  }

  public void setNewOozieServerHostIds(List<String> newOozieServerHostIds) {
    this.newOozieServerHostIds = newOozieServerHostIds;
  }

  public String getLoadBalancerHostPort() {
    return loadBalancerHostPort;
  }

  public void setLoadBalancerHostPort(String loadBalancerHostPort) {
    this.loadBalancerHostPort = loadBalancerHostPort;
  }

  public String getLoadBalancerHostname() {
    return loadBalancerHostname;
  }

  public void setLoadBalancerHostname(String loadBalancerHostname) {
    this.loadBalancerHostname = loadBalancerHostname;
  }

  public Long getLoadBalancerPort() {
    return loadBalancerPort;
  }

  public void setLoadBalancerPort(Long loadBalancerPort) {
    this.loadBalancerPort = loadBalancerPort;
  }

  public Long getLoadBalancerSslPort() {
    return loadBalancerSslPort;
  }

  public void setLoadBalancerSslPort(Long loadBalancerSslPort) {
    this.loadBalancerSslPort = loadBalancerSslPort;
  }

  public String getZkServiceName() {
    return zkServiceName;
  }

  public void setZkServiceName(String zkServiceName) {
    this.zkServiceName = zkServiceName;
  }

  public List<String> getNewOozieServerRoleNames() {
    return newOozieServerRoleNames;
  }

  public void setNewOozieServerRoleNames(List<String> newOozieServerRoleNames) {
    this.newOozieServerRoleNames = newOozieServerRoleNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEnableOozieHaArguments that = (ApiEnableOozieHaArguments) o;
    // All seven fields must match, and the two lists are compared in order, so the same host ids
    // in a different order make two instances unequal.
    return Objects.equal(newOozieServerHostIds, that.newOozieServerHostIds) &&
        Objects.equal(loadBalancerHostPort, that.loadBalancerHostPort) &&
        Objects.equal(loadBalancerHostname, that.loadBalancerHostname) &&
        Objects.equal(loadBalancerPort, that.loadBalancerPort) &&
        Objects.equal(loadBalancerSslPort, that.loadBalancerSslPort) &&
        Objects.equal(zkServiceName, that.zkServiceName) &&
        Objects.equal(newOozieServerRoleNames, that.newOozieServerRoleNames);
  }

  @Override
  public int hashCode() {
    // Mirrors the field set of equals so that equal instances hash alike; a Long port hashes as
    // its value folded to 32 bits.
    return Objects.hashCode(newOozieServerHostIds, loadBalancerHostPort, loadBalancerHostname, loadBalancerPort, loadBalancerSslPort, zkServiceName, newOozieServerRoleNames);
  }

  @Override
  public String toString() {
    // Nulls appear as null in the output, so a request that sets only the hostname and port still
    // prints loadBalancerHostPort=null.
    return MoreObjects.toStringHelper(this)
        .add("newOozieServerHostIds", newOozieServerHostIds)
        .add("loadBalancerHostPort", loadBalancerHostPort)
        .add("loadBalancerHostname", loadBalancerHostname)
        .add("loadBalancerPort", loadBalancerPort)
        .add("loadBalancerSslPort", loadBalancerSslPort)
        .add("zkServiceName", zkServiceName)
        .add("newOozieServerRoleNames", newOozieServerRoleNames)
        .toString();
  }
}
