/*
 * Carries one license feature as a name, a description and an enabled flag, bound as the XML root
 * element licenseFeature. It is filled either all at once through the three-argument constructor
 * or field by field through the no-argument constructor and setters. Equality, hashing and the
 * string form all use the same three fields, so two instances with equal values match as set
 * members and map keys.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "licenseFeature")
public class ApiLicenseFeature {
  private String name;
  private String description;
  /**
   * Boxed Boolean rather than boolean, so a flag that was never supplied stays null instead of
   * defaulting to false.
   */
  private Boolean enabled;

  public ApiLicenseFeature() {
  }

  public ApiLicenseFeature(String name, String description, Boolean enabled) {
    this.name = name;
    this.description = description;
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiLicenseFeature that = (ApiLicenseFeature) o;
    return Objects.equal(name, that.name) &&
        Objects.equal(description, that.description) &&
        Objects.equal(enabled, that.enabled);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, description, enabled);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("description", description)
        .add("enabled", enabled)
        .toString();
  }
}
