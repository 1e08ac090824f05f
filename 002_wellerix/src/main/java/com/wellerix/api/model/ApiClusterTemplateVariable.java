/*
 * Carries one name and value string pair, bound under the XML root element
 * clusterTemplateVariable, with equality and hashing over both strings.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplateVariable")
public class ApiClusterTemplateVariable {
  private String name;
  /**
   * Kept as a plain string; this class does not parse or check it.
   */
  private String value;

  public ApiClusterTemplateVariable() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterTemplateVariable that = (ApiClusterTemplateVariable) o;
    // The name is compared first, and because && short-circuits, the value is checked only when
    // the names match.
    return Objects.equal(name, that.name) &&
        Objects.equal(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, value);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("value", value)
        .toString();
  }
}
