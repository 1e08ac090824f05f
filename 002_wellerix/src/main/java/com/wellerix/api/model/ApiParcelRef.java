/*
 * Identifies a parcel by cluster name, parcel name, version and display name, all plain strings.
 * It can be built empty for JAXB under the parcelRef root element and then filled by setters, or
 * built in one step with the four-argument constructor. Equality and hashing take all four
 * strings. Two refs naming the same parcel but with different display names are therefore not
 * equal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "parcelRef")
public class ApiParcelRef {
  private String clusterName;
  private String parcelName;
  private String parcelVersion;
  private String parcelDisplayName;

  public ApiParcelRef() {
  }

  /**
   * Arguments are stored as given, in the order cluster, parcel name, version, display name, with
   * no null or blank check. All four are Strings, so the compiler cannot catch a swapped pair of
   * arguments.
   */
  public ApiParcelRef(String clusterName, String parcelName, String parcelVersion, String parcelDisplayName) {
    this.clusterName = clusterName;
    this.parcelName = parcelName;
    this.parcelVersion = parcelVersion;
    this.parcelDisplayName = parcelDisplayName;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getParcelName() {
    return parcelName;
  }

  public void setParcelName(String parcelName) {
    this.parcelName = parcelName;
  }

  public String getParcelVersion() {
    return parcelVersion;
  }

  public void setParcelVersion(String parcelVersion) {
    this.parcelVersion = parcelVersion;
  }

  public String getParcelDisplayName() {
    return parcelDisplayName;
  }

  public void setParcelDisplayName(String parcelDisplayName) {
    this.parcelDisplayName = parcelDisplayName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiParcelRef that = (ApiParcelRef) o;
    return Objects.equal(clusterName, that.clusterName) &&
        Objects.equal(parcelName, that.parcelName) &&
        Objects.equal(parcelVersion, that.parcelVersion) &&
        Objects.equal(parcelDisplayName, that.parcelDisplayName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(clusterName, parcelName, parcelVersion, parcelDisplayName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("clusterName", clusterName)
        .add("parcelName", parcelName)
        .add("parcelVersion", parcelVersion)
        .add("parcelDisplayName", parcelDisplayName)
        .toString();
  }
}
