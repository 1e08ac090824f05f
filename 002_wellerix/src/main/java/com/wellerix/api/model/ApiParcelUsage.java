/*
 * Serves as the root of a usage tree: racks hold hosts, hosts hold role entries, and role entries
 * hold parcel refs. A separate set lists parcels with their activation flag and process count.
 * JAXB maps it to the parcelUsage root element.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "parcelUsage")
public class ApiParcelUsage {
  /**
   * Set equality ignores order. Member hash codes come from mutable fields, so changing an element
   * after adding it to a hash-based set can hide it from lookups.
   */
  private Set<ApiParcelUsageRack> racks;
  private Set<ApiParcelUsageParcel> parcels;

  public ApiParcelUsage() {
  }

  public Set<ApiParcelUsageRack> getRacks() {
    return racks;
  }

  public void setRacks(Set<ApiParcelUsageRack> racks) {
    this.racks = racks;
  }

  public Set<ApiParcelUsageParcel> getParcels() {
    return parcels;
  }

  public void setParcels(Set<ApiParcelUsageParcel> parcels) {
    this.parcels = parcels;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiParcelUsage that = (ApiParcelUsage) o;
    return Objects.equal(racks, that.racks) &&
        Objects.equal(parcels, that.parcels);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(racks, parcels);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("racks", racks)
        .add("parcels", parcels)
        .toString();
  }
}
