/*
 * Describes one kind of external account: its name, display name and description, an ApiConfigList
 * of allowed configs, a category name and a type string. It is bound to the XML element
 * externalAccountType, and all six fields take part in equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "externalAccountType")
public class ApiExternalAccountType {
  private String name;
  private String displayName;
  private String description;
  private ApiConfigList allowedAccountConfigs;
  /**
   * Held as a plain string rather than an ApiExternalAccountCategory object, and this class does
   * no lookup or check on it.
   */
  private String categoryName;
  /**
   * Kept apart from name; both are free strings with no validation here.
   */
  private String type;

  public ApiExternalAccountType() {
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

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ApiConfigList getAllowedAccountConfigs() {
    return allowedAccountConfigs;
  }

  public void setAllowedAccountConfigs(ApiConfigList allowedAccountConfigs) {
    this.allowedAccountConfigs = allowedAccountConfigs;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiExternalAccountType that = (ApiExternalAccountType) o;
    // All six fields must match, the allowed config list included, for two types to be equal.
    return Objects.equal(name, that.name) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(description, that.description) &&
        Objects.equal(allowedAccountConfigs, that.allowedAccountConfigs) &&
        Objects.equal(categoryName, that.categoryName) &&
        Objects.equal(type, that.type);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal types always hash alike.
    return Objects.hashCode(name, displayName, description, allowedAccountConfigs, categoryName, type);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("displayName", displayName)
        .add("description", description)
        .add("allowedAccountConfigs", allowedAccountConfigs)
        .add("categoryName", categoryName)
        .add("type", type)
        .toString();
  }
}
