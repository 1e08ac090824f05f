/*
 * Pairs a hostname with a token under the XML element certificateRequest. equals and hashCode use
 * both fields, while toString hides the token's value.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "certificateRequest")
public class ApiCertificateRequest {
  private String hostname;
  private String token;

  public ApiCertificateRequest() {
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiCertificateRequest that = (ApiCertificateRequest) o;
    return Objects.equal(hostname, that.hostname) &&
        Objects.equal(token, that.token);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(hostname, token);
  }

  @Override
  public String toString() {
    // Prints REDACTED for any non-null token and null when none is set, so logging the object
    // never shows the token itself.
    return MoreObjects.toStringHelper(this)
        .add("hostname", hostname)
        .add("token", token == null ? null : "REDACTED")
        .toString();
  }
}
