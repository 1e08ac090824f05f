/*
 * A JAXB bean, the impalaQueryAttribute element, that describes one attribute by name, type,
 * display name, a supportsHistograms flag and a description. It can be filled through the
 * five-argument constructor or field by field through setters. Both routes yield equal objects for
 * the same values. All five fields take part in equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaQueryAttribute")
public class ApiImpalaQueryAttribute {
  private String name;
  private String type;
  private String displayName;
  /**
   * A boxed Boolean allows three states: true, false, and null when unset. equals treats null as
   * different from false.
   */
  private Boolean supportsHistograms;
  private String description;

  public ApiImpalaQueryAttribute() {
  }

  /**
   * Stores the arguments in field order with no checks; type and displayName are both strings, so
   * passing them swapped would still compile.
   */
  public ApiImpalaQueryAttribute(String name, String type, String displayName, Boolean supportsHistograms, String description) {
    this.name = name;
    this.type = type;
    this.displayName = displayName;
    this.supportsHistograms = supportsHistograms;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public Boolean getSupportsHistograms() {
    return supportsHistograms;
  }

  public void setSupportsHistograms(Boolean supportsHistograms) {
    this.supportsHistograms = supportsHistograms;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiImpalaQueryAttribute that = (ApiImpalaQueryAttribute) o;
    // For each field two nulls count as equal. Because getClass is compared, a subclass instance
    // never equals one of this class.
    return Objects.equal(name, that.name) &&
        Objects.equal(type, that.type) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(supportsHistograms, that.supportsHistograms) &&
        Objects.equal(description, that.description);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, type, displayName, supportsHistograms, description);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("type", type)
        .add("displayName", displayName)
        .add("supportsHistograms", supportsHistograms)
        .add("description", description)
        .toString();
  }
}
