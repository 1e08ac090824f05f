/*
 * Describes one parcel as a cluster sees it: which cluster, product and version it is, its stage,
 * labels for display, and a nested progress snapshot. JAXB binds it to the parcel root element,
 * filling it through the empty constructor and the setters. Two instances are equal only when all
 * seven fields match under null-safe comparison. The nested cluster reference and state objects
 * decide their own part of that match through their own equals.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "parcel")
public class ApiParcel {
  private ApiClusterRef clusterRef;
  private String product;
  private String version;
  /**
   * Stage is kept as free text, and nothing here checks it against a fixed set of values.
   */
  private String stage;
  private String displayName;
  private String description;
  /**
   * This nested snapshot's equals and hashCode feed into this object's, so a change inside it also
   * changes this parcel's hash.
   */
  private ApiParcelState state;

  public ApiParcel() {
  }

  public ApiClusterRef getClusterRef() {
    return clusterRef;
  }

  public void setClusterRef(ApiClusterRef clusterRef) {
    this.clusterRef = clusterRef;
  }

  public String getProduct() {
    return product;
  }

  public void setProduct(String product) {
    this.product = product;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getStage() {
    return stage;
  }

  public void setStage(String stage) {
    this.stage = stage;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ApiParcelState getState() {
    return state;
  }

  public void setState(ApiParcelState state) {
    this.state = state;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiParcel that = (ApiParcel) o;
    // The getClass comparison above means no subclass instance ever equals an ApiParcel.
    // Objects.equal treats two nulls as equal, so unset fields on both sides match.
    return Objects.equal(clusterRef, that.clusterRef) &&
        Objects.equal(product, that.product) &&
        Objects.equal(version, that.version) &&
        Objects.equal(stage, that.stage) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(description, that.description) &&
        Objects.equal(state, that.state);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(clusterRef, product, version, stage, displayName, description, state);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("clusterRef", clusterRef)
        .add("product", product)
        .add("version", version)
        .add("stage", stage)
        .add("displayName", displayName)
        .add("description", description)
        .add("state", state)
        .toString();
  }
}
