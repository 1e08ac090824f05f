/*
 * A JAXB bean, read and written as the hostCertInfo element, that carries a hostname together with
 * a certificate and a key as plain strings. equals and hashCode use all three fields, while
 * toString masks the key.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hostCertInfo")
public class ApiHostCertInfo {
  private String hostname;
  private String certificate;
  private String key;

  public ApiHostCertInfo() {
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getCertificate() {
    return certificate;
  }

  public void setCertificate(String certificate) {
    this.certificate = certificate;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHostCertInfo that = (ApiHostCertInfo) o;
    return Objects.equal(hostname, that.hostname) &&
        Objects.equal(certificate, that.certificate) &&
        Objects.equal(key, that.key);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(hostname, certificate, key);
  }

  @Override
  public String toString() {
    // Prints, for example, ApiHostCertInfo{hostname=h1, certificate=c, key=******}. A null key
    // still prints as null, so the output shows whether a key is set without showing it.
    return MoreObjects.toStringHelper(this)
        .add("hostname", hostname)
        .add("certificate", certificate)
        .add("key", key == null ? null : "******")
        .toString();
  }
}
