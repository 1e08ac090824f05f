/*
 * Points at a service by cluster name and service name, with an optional peerName, and carries the
 * display name and type alongside; JAXB maps it to serviceRef. Both convenience constructors leave
 * the display name and type null, and the two-argument one also leaves peerName null.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "serviceRef")
public class ApiServiceRef {
  private String peerName;
  private String clusterName;
  private String serviceName;
  private String serviceDisplayName;
  private String serviceType;

  public ApiServiceRef() {
  }

  /**
   * Leaves peerName, serviceDisplayName and serviceType null, so this ref equals a three-argument
   * one only when that one was given a null peer.
   */
  public ApiServiceRef(String clusterName, String serviceName) {
    this.clusterName = clusterName;
    this.serviceName = serviceName;
  }

  public ApiServiceRef(String peerName, String clusterName, String serviceName) {
    this.peerName = peerName;
    this.clusterName = clusterName;
    this.serviceName = serviceName;
  }

  public String getPeerName() {
    return peerName;
  }

  public void setPeerName(String peerName) {
    this.peerName = peerName;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getServiceDisplayName() {
    return serviceDisplayName;
  }

  public void setServiceDisplayName(String serviceDisplayName) {
    this.serviceDisplayName = serviceDisplayName;
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiServiceRef that = (ApiServiceRef) o;
    // All five fields count. Refs to the same cluster and service still differ when one has a
    // display name or type set and the other does not, for example new ApiServiceRef("c1", "s1")
    // against the same ref with serviceType set.
    return Objects.equal(peerName, that.peerName) &&
        Objects.equal(clusterName, that.clusterName) &&
        Objects.equal(serviceName, that.serviceName) &&
        Objects.equal(serviceDisplayName, that.serviceDisplayName) &&
        Objects.equal(serviceType, that.serviceType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(peerName, clusterName, serviceName, serviceDisplayName, serviceType);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("peerName", peerName)
        .add("clusterName", clusterName)
        .add("serviceName", serviceName)
        .add("serviceDisplayName", serviceDisplayName)
        .add("serviceType", serviceType)
        .toString();
  }
}
