/*
 * Links one role reference to the set of parcel references recorded for it, forming the innermost
 * level of the usage tree below host entries.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "parcelUsageRole")
public class ApiParcelUsageRole {
  /**
   * Duplicate refs, as judged by ApiParcelRef.equals over its four strings, collapse to one entry
   * in a standard Set. Two role entries are equal only if both this set and the role reference
   * match.
   */
  private Set<ApiParcelRef> parcelRefs;
  private ApiRoleRef roleRef;

  public ApiParcelUsageRole() {
  }

  public Set<ApiParcelRef> getParcelRefs() {
    return parcelRefs;
  }

  public void setParcelRefs(Set<ApiParcelRef> parcelRefs) {
    this.parcelRefs = parcelRefs;
  }

  public ApiRoleRef getRoleRef() {
    return roleRef;
  }

  public void setRoleRef(ApiRoleRef roleRef) {
    this.roleRef = roleRef;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiParcelUsageRole that = (ApiParcelUsageRole) o;
    return Objects.equal(parcelRefs, that.parcelRefs) &&
        Objects.equal(roleRef, that.roleRef);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(parcelRefs, roleRef);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("parcelRefs", parcelRefs)
        .add("roleRef", roleRef)
        .toString();
  }
}
