/*
 * Wraps one nullable warning string as the yarnKillResponse root element, with value-based
 * equality.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "yarnKillResponse")
public class ApiYarnKillResponse {
  private String warning;

  public ApiYarnKillResponse() {
  }

  public ApiYarnKillResponse(String warning) {
    this.warning = warning;
  }

  public String getWarning() {
    return warning;
  }

  public void setWarning(String warning) {
    this.warning = warning;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiYarnKillResponse that = (ApiYarnKillResponse) o;
    return Objects.equal(warning, that.warning);
  }

  @Override
  public int hashCode() {
    // Guava hashes a one-element array, giving 31 plus the string's hash, so a null warning hashes
    // to 31.
    return Objects.hashCode(warning);
  }

  @Override
  public String toString() {
    // With a null warning this prints ApiYarnKillResponse{warning=null}.
    return MoreObjects.toStringHelper(this)
        .add("warning", warning)
        .toString();
  }
}
