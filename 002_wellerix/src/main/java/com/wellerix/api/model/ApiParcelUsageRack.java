/*
 * Groups host entries of the usage tree under a rack identifier, and each host entry in turn
 * carries its roles. JAXB binds it to the parcelUsageRack root element.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "parcelUsageRack")
public class ApiParcelUsageRack {
  /**
   * The rack identifier is free text; null is allowed and compares equal to another null.
   */
  private String rackId;
  private Set<ApiParcelUsageHost> hosts;

  public ApiParcelUsageRack() {
  }

  public String getRackId() {
    return rackId;
  }

  public void setRackId(String rackId) {
    this.rackId = rackId;
  }

  public Set<ApiParcelUsageHost> getHosts() {
    return hosts;
  }

  public void setHosts(Set<ApiParcelUsageHost> hosts) {
    this.hosts = hosts;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiParcelUsageRack that = (ApiParcelUsageRack) o;
    // Equality needs the same rackId and equal host sets. Host sets compare deeply, down through
    // each host's roles and parcel refs.
    return Objects.equal(rackId, that.rackId) &&
        Objects.equal(hosts, that.hosts);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(rackId, hosts);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("rackId", rackId)
        .add("hosts", hosts)
        .toString();
  }
}
