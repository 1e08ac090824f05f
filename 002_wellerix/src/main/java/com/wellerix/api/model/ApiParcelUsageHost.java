/*
 * Records one host in the usage tree by its host reference, together with the set of role usage
 * entries found on it.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "parcelUsageHost")
public class ApiParcelUsageHost {
  private ApiHostRef hostRef;
  /**
   * Two hosts compare equal only when both the reference and the whole role set match, regardless
   * of order. A null set equals only another null set, not an empty one.
   */
  private Set<ApiParcelUsageRole> roles;

  public ApiParcelUsageHost() {
  }

  public ApiHostRef getHostRef() {
    return hostRef;
  }

  public void setHostRef(ApiHostRef hostRef) {
    this.hostRef = hostRef;
  }

  public Set<ApiParcelUsageRole> getRoles() {
    return roles;
  }

  public void setRoles(Set<ApiParcelUsageRole> roles) {
    this.roles = roles;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiParcelUsageHost that = (ApiParcelUsageHost) o;
    return Objects.equal(hostRef, that.hostRef) &&
        Objects.equal(roles, that.roles);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(hostRef, roles);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("hostRef", hostRef)
        .add("roles", roles)
        .toString();
  }
}
