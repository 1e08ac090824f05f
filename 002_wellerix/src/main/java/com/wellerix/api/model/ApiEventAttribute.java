/*
 * Holds one named attribute with a list of string values, bound to the XML element eventAttribute.
 * The event constructor builds these from map entries, and equality and hashing cover both the
 * name and the value list.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "eventAttribute")
public class ApiEventAttribute {
  private String name;
  private List<String> values;

  public ApiEventAttribute() {
  }

  /**
   * Keeps the given list reference instead of a copy, so the caller and this attribute share the
   * same list.
   */
  public ApiEventAttribute(String name, List<String> values) {
    this.name = name;
    this.values = values;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<String> getValues() {
    return values;
  }

  public void setValues(List<String> values) {
    this.values = values;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEventAttribute that = (ApiEventAttribute) o;
    // List equality depends on order: values [a, b] and [b, a] make two attributes unequal.
    return Objects.equal(name, that.name) &&
        Objects.equal(values, that.values);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, values);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("values", values)
        .toString();
  }
}
