/*
 * Holds one nullable message string, bound to XML as the root element echo, with equality, hashing
 * and text output based only on that string.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "echo")
public class ApiEcho {
  private String message;

  public ApiEcho() {
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEcho that = (ApiEcho) o;
    return Objects.equal(message, that.message);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(message);
  }

  @Override
  public String toString() {
    // A message of "hi" prints as ApiEcho{message=hi}, and an unset message prints as
    // ApiEcho{message=null}.
    return MoreObjects.toStringHelper(this)
        .add("message", message)
        .toString();
  }
}
