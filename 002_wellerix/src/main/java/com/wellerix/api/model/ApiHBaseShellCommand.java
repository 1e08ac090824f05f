/*
 * Wraps a single payload string for an HBase shell command so JAXB can bind it as
 * hBaseShellCommand; equality, hashing and the string form depend on the payload alone, and two
 * null payloads compare equal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hBaseShellCommand")
public class ApiHBaseShellCommand {
  private String payload;

  public ApiHBaseShellCommand() {
  }

  public ApiHBaseShellCommand(String payload) {
    this.payload = payload;
  }

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHBaseShellCommand that = (ApiHBaseShellCommand) o;
    return Objects.equal(payload, that.payload);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(payload);
  }

  @Override
  public String toString() {
    // The whole payload is printed unchanged, so whatever text it carries appears in any log of
    // this object.
    return MoreObjects.toStringHelper(this)
        .add("payload", payload)
        .toString();
  }
}
