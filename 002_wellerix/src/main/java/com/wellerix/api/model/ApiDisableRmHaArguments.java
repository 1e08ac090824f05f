/*
 * Carries one nullable string, activeName, as the XML root element disableRmHaArguments, and
 * derives equals, hashCode and toString from it.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "disableRmHaArguments")
public class ApiDisableRmHaArguments {
  private String activeName;

  public ApiDisableRmHaArguments() {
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
    // Using getClass instead of instanceof keeps a subclass instance from ever equalling this
    // class, even when activeName matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiDisableRmHaArguments that = (ApiDisableRmHaArguments) o;
    return Objects.equal(activeName, that.activeName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(activeName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("activeName", activeName)
        .toString();
  }
}
