/*
 * Describes one attribute as a timeSeriesEntityAttribute element: a name, display name,
 * description and case-sensitivity flag. Equality covers all four fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesEntityAttribute")
public class ApiTimeSeriesEntityAttribute {
  private String name;
  private String displayName;
  /**
   * A boxed Boolean, so the flag has three states: true, false, or null when unset. Unboxing a
   * null value in a plain if test throws NullPointerException.
   */
  private Boolean isValueCaseSensitive;
  private String description;

  public ApiTimeSeriesEntityAttribute() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * With the get prefix, this getter and its setter form the bean property isValueCaseSensitive,
   * which matches the field name.
   */
  public Boolean getIsValueCaseSensitive() {
    return isValueCaseSensitive;
  }

  public void setIsValueCaseSensitive(Boolean isValueCaseSensitive) {
    this.isValueCaseSensitive = isValueCaseSensitive;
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
    ApiTimeSeriesEntityAttribute that = (ApiTimeSeriesEntityAttribute) o;
    // Compares all four fields with Objects.equal, so a null flag equals only another null flag,
    // not false.
    return Objects.equal(name, that.name) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(isValueCaseSensitive, that.isValueCaseSensitive) &&
        Objects.equal(description, that.description);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, displayName, isValueCaseSensitive, description);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("displayName", displayName)
        .add("isValueCaseSensitive", isValueCaseSensitive)
        .add("description", description)
        .toString();
  }
}
