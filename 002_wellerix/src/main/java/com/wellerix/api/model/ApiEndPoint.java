/*
 * Describes an end point through three nullable strings and two lists, bound to XML as the root
 * element endPoint. Setters keep the caller's list references and getters return them directly.
 * equals, hashCode and toString each use all five fields in declaration order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "endPoint")
public class ApiEndPoint {
  private String serviceType;
  private String name;
  /**
   * Kept as a list of ApiMapEntry rather than a map, so order and duplicate entries both count.
   * Two instances holding the same entries in a different order are unequal.
   */
  private List<ApiMapEntry> serviceConfigs;
  private String version;
  /**
   * Compared and hashed through each ApiEndPointHost's own equals and hashCode, element by element
   * in list order.
   */
  private List<ApiEndPointHost> endPointHostList;

  public ApiEndPoint() {
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<ApiMapEntry> getServiceConfigs() {
    return serviceConfigs;
  }

  public void setServiceConfigs(List<ApiMapEntry> serviceConfigs) {
    this.serviceConfigs = serviceConfigs;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public List<ApiEndPointHost> getEndPointHostList() {
    return endPointHostList;
  }

  public void setEndPointHostList(List<ApiEndPointHost> endPointHostList) {
    this.endPointHostList = endPointHostList;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEndPoint that = (ApiEndPoint) o;
    // Objects.equal lets nulls match nulls, so an end point with only name "x" set equals another
    // with only name "x" set, but not one whose serviceConfigs is an empty list.
    return Objects.equal(serviceType, that.serviceType) &&
        Objects.equal(name, that.name) &&
        Objects.equal(serviceConfigs, that.serviceConfigs) &&
        Objects.equal(version, that.version) &&
        Objects.equal(endPointHostList, that.endPointHostList);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(serviceType, name, serviceConfigs, version, endPointHostList);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("serviceType", serviceType)
        .add("name", name)
        .add("serviceConfigs", serviceConfigs)
        .add("version", version)
        .add("endPointHostList", endPointHostList)
        .toString();
  }
}
