/*
 * A JAXB bean, the hostRef element, that points at a host by hostId and, optionally, by hostname.
 * Both fields take part in equals and hashCode. A ref holding only the id therefore never equals
 * one for the same id that also carries a hostname.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hostRef")
public class ApiHostRef {
  private String hostId;
  private String hostname;

  public ApiHostRef() {
  }

  public ApiHostRef(String hostId) {
    this.hostId = hostId;
  }

  public ApiHostRef(String hostId, String hostname) {
    this.hostId = hostId;
    this.hostname = hostname;
  }

  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHostRef that = (ApiHostRef) o;
    return Objects.equal(hostId, that.hostId) &&
        Objects.equal(hostname, that.hostname);
  }

  @Override
  public int hashCode() {
    // With both fields null this is Arrays.hashCode of two nulls: 31 * (31 * 1 + 0) + 0 = 961.
    return Objects.hashCode(hostId, hostname);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("hostId", hostId)
        .add("hostname", hostname)
        .toString();
  }
}
