/*
 * Bundles four entity name strings (two display names, two plain names) with an entity count as a
 * timeSeriesCrossEntityMetadata element. Equality, hashing and toString all cover the same five
 * fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesCrossEntityMetadata")
public class ApiTimeSeriesCrossEntityMetadata {
  /**
   * The display-name and name fields come in max and min pairs. Nothing here checks that the pairs
   * agree or that any of them is set.
   */
  private String maxEntityDisplayName;
  private String minEntityDisplayName;
  private String maxEntityName;
  private String minEntityName;
  /**
   * Held as a Double rather than an integer type, so a count arrives as a value such as 3.0 and is
   * compared with Double.equals.
   */
  private Double numEntities;

  public ApiTimeSeriesCrossEntityMetadata() {
  }

  public String getMaxEntityDisplayName() {
    return maxEntityDisplayName;
  }

  public void setMaxEntityDisplayName(String maxEntityDisplayName) {
    this.maxEntityDisplayName = maxEntityDisplayName;
  }

  public String getMinEntityDisplayName() {
    return minEntityDisplayName;
  }

  public void setMinEntityDisplayName(String minEntityDisplayName) {
    this.minEntityDisplayName = minEntityDisplayName;
  }

  public String getMaxEntityName() {
    return maxEntityName;
  }

  public void setMaxEntityName(String maxEntityName) {
    this.maxEntityName = maxEntityName;
  }

  public String getMinEntityName() {
    return minEntityName;
  }

  public void setMinEntityName(String minEntityName) {
    this.minEntityName = minEntityName;
  }

  public Double getNumEntities() {
    return numEntities;
  }

  public void setNumEntities(Double numEntities) {
    this.numEntities = numEntities;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTimeSeriesCrossEntityMetadata that = (ApiTimeSeriesCrossEntityMetadata) o;
    // A null-safe, field-by-field comparison through Objects.equal. Two instances with every field
    // null are equal.
    return Objects.equal(maxEntityDisplayName, that.maxEntityDisplayName) &&
        Objects.equal(minEntityDisplayName, that.minEntityDisplayName) &&
        Objects.equal(maxEntityName, that.maxEntityName) &&
        Objects.equal(minEntityName, that.minEntityName) &&
        Objects.equal(numEntities, that.numEntities);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode runs Arrays.hashCode over the five values. A null field contributes 0, and
    // the field order changes the result.
    return Objects.hashCode(maxEntityDisplayName, minEntityDisplayName, maxEntityName, minEntityName, numEntities);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("maxEntityDisplayName", maxEntityDisplayName)
        .add("minEntityDisplayName", minEntityDisplayName)
        .add("maxEntityName", maxEntityName)
        .add("minEntityName", minEntityName)
        .add("numEntities", numEntities)
        .toString();
  }
}
