/*
 * A JAXB-mapped record of one user session: the user name, the remote address, and the time of the
 * last request. It is a mutable bean, and its equality, hashing and toString all use the three
 * fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "userSession")
public class ApiUserSession {
  private String name;
  private String remoteAddr;
  private Date lastRequest;

  public ApiUserSession() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getRemoteAddr() {
    return remoteAddr;
  }

  public void setRemoteAddr(String remoteAddr) {
    this.remoteAddr = remoteAddr;
  }

  public Date getLastRequest() {
    return lastRequest;
  }

  public void setLastRequest(Date lastRequest) {
    this.lastRequest = lastRequest;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiUserSession that = (ApiUserSession) o;
    // The lastRequest dates compare by millisecond value. So two records for the same user and
    // address whose last requests differ by 1 ms are unequal.
    return Objects.equal(name, that.name) &&
        Objects.equal(remoteAddr, that.remoteAddr) &&
        Objects.equal(lastRequest, that.lastRequest);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields as equals, in the same order.
    return Objects.hashCode(name, remoteAddr, lastRequest);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("remoteAddr", remoteAddr)
        .add("lastRequest", lastRequest)
        .toString();
  }
}
