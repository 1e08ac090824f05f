/*
 * Pairs an authority name with its description in a mutable JAXB bean; both fields take part in
 * equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authRoleAuthority")
public class ApiAuthRoleAuthority {
  private String name;
  private String description;

  public ApiAuthRoleAuthority() {
  }

  /**
   * Fills both fields at once; the no-argument constructor leaves both null until the setters run.
   */
  public ApiAuthRoleAuthority(String name, String description) {
    this.name = name;
    this.description = description;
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiAuthRoleAuthority that = (ApiAuthRoleAuthority) o;
    // Compares the description too, so the same name with different wording counts as a different
    // authority, and a set can hold both.
    return Objects.equal(name, that.name) &&
        Objects.equal(description, that.description);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, description);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("description", description)
        .toString();
  }
}
