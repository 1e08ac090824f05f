/*
 * Holds one batch call's outcome, a status code and a response object, under the XML element
 * batchResponseElement. equals, hashCode and toString use both fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "batchResponseElement")
public class ApiBatchResponseElement {
  /**
   * Boxed, so an element whose status was never set returns null, not 0, and unboxing it without a
   * check throws NullPointerException.
   */
  private Integer statusCode;
  /**
   * Typed as Object, so comparing or printing an element goes through whatever class the response
   * happens to be.
   */
  private Object response;

  public ApiBatchResponseElement() {
  }

  public Integer getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(Integer statusCode) {
    this.statusCode = statusCode;
  }

  public Object getResponse() {
    return response;
  }

  public void setResponse(Object response) {
    this.response = response;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiBatchResponseElement that = (ApiBatchResponseElement) o;
    return Objects.equal(statusCode, that.statusCode) &&
        Objects.equal(response, that.response);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(statusCode, response);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("statusCode", statusCode)
        .add("response", response)
        .toString();
  }
}
