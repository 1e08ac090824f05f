/*
 * Wraps one nullable string, activeName, as the XML root element disableJtHaArguments, with
 * equals, hashCode and toString built from that single field.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "disableJtHaArguments")
public class ApiDisableJtHaArguments {
  private String activeName;

  public ApiDisableJtHaArguments() {
  }

  public String getActiveName() {
    return activeName;
  }

  public void setActiveName(String activeName) {
    this.activeName = activeName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiDisableJtHaArguments that = (ApiDisableJtHaArguments) o;
    return Objects.equal(activeName, that.activeName);
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode over one element gives 31 plus the string's hash, so activeName "a" (hash
    // 97) yields 128 and null yields 31.
    return Objects.hashCode(activeName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("activeName", activeName)
        .toString();
  }
}
