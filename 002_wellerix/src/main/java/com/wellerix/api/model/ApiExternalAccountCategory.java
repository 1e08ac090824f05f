/*
 * Describes one external-account category by name, description and display name, bound to the XML
 * element externalAccountCategory. All three fields drive equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "externalAccountCategory")
public class ApiExternalAccountCategory {
  private String name;
  private String description;
  private String displayName;

  /**
   * JAXB creates instances with this constructor and then fills them through the setters, so every
   * field starts out null.
   */
  public ApiExternalAccountCategory() {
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

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiExternalAccountCategory that = (ApiExternalAccountCategory) o;
    // Description and display name count as well, so two categories with the same name but
    // different text are unequal.
    return Objects.equal(name, that.name) &&
        Objects.equal(description, that.description) &&
        Objects.equal(displayName, that.displayName);
  }

  @Override
  public int hashCode() {
    // The hash covers the same three fields as equals, which keeps the two consistent when
    // categories are used in sets or as map keys.
    return Objects.hashCode(name, description, displayName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("description", description)
        .add("displayName", displayName)
        .toString();
  }
}
