/*
 * Refers to a data context by name alone, as a JAXB bean with root element dataContextRef;
 * equality, hashing and printing depend only on that name.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataContextRef")
public class ApiDataContextRef {
  private String name;

  public ApiDataContextRef() {
  }

  public ApiDataContextRef(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Two refs are equal when both are exactly ApiDataContextRef and their names match, where two
   * null names also count as a match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiDataContextRef that = (ApiDataContextRef) o;
    return Objects.equal(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .toString();
  }
}
