/*
 * Bundles an endpoint id, a list of endpoint descriptions and a cluster version string, bound by
 * JAXB to the remoteDataContext root element. Equality, hashing and toString cover all three
 * fields. The endpoint list is compared element by element through ApiEndPoint.equals.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "remoteDataContext")
public class ApiRemoteDataContext {
  private String endPointId;
  /**
   * Note the different capitalisation of endPointId and endpoints. JAXB takes property names from
   * the getter/setter pairs, so renaming either one changes its serialized name. The list's order
   * matters for equality.
   */
  private List<ApiEndPoint> endpoints;
  private String clusterVersion;

  public ApiRemoteDataContext() {
  }

  public String getEndPointId() {
    return endPointId;
  }

  public void setEndPointId(String endPointId) {
    this.endPointId = endPointId;
  }

  public List<ApiEndPoint> getEndpoints() {
    return endpoints;
  }

  public void setEndpoints(List<ApiEndPoint> endpoints) {
    this.endpoints = endpoints;
  }

  public String getClusterVersion() {
    return clusterVersion;
  }

  public void setClusterVersion(String clusterVersion) {
    this.clusterVersion = clusterVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRemoteDataContext that = (ApiRemoteDataContext) o;
    return Objects.equal(endPointId, that.endPointId) &&
        Objects.equal(endpoints, that.endpoints) &&
        Objects.equal(clusterVersion, that.clusterVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(endPointId, endpoints, clusterVersion);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("endPointId", endPointId)
        .add("endpoints", endpoints)
        .add("clusterVersion", clusterVersion)
        .toString();
  }
}
