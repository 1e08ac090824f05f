/*
 * Describes one call inside a batch under the XML element batchRequestElement: an HTTP method, a
 * URL, a body, and content and accept types. All five fields feed equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "batchRequestElement")
public class ApiBatchRequestElement {
  /**
   * Limits a batch call to these four verbs, so no other method can be expressed in an element.
   */
  public enum HTTPMethod {
    GET,
    POST,
    PUT,
    DELETE;
  }

  private HTTPMethod method;
  private String url;
  /**
   * Typed as Object, so equals, hashCode and toString of an element depend on the body's own class
   * implementing them.
   */
  private Object body;
  private String contentType;
  private String acceptType;

  public ApiBatchRequestElement() {
  }

  public HTTPMethod getMethod() {
    return method;
  }

  public void setMethod(HTTPMethod method) {
    this.method = method;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Object getBody() {
    return body;
  }

  public void setBody(Object body) {
    this.body = body;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public String getAcceptType() {
    return acceptType;
  }

  public void setAcceptType(String acceptType) {
    this.acceptType = acceptType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiBatchRequestElement that = (ApiBatchRequestElement) o;
    // Guava Objects.equal counts two nulls as equal. For example, two elements that set only
    // method GET and url "/a" compare equal.
    return Objects.equal(method, that.method) &&
        Objects.equal(url, that.url) &&
        Objects.equal(body, that.body) &&
        Objects.equal(contentType, that.contentType) &&
        Objects.equal(acceptType, that.acceptType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(method, url, body, contentType, acceptType);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("method", method)
        .add("url", url)
        .add("body", body)
        .add("contentType", contentType)
        .add("acceptType", acceptType)
        .toString();
  }
}
