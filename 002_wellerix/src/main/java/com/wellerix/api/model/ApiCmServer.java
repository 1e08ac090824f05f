/*
 * Records one server entry, bound under cmServer: an id, a name, an IP address string, and created
 * and last-updated Date values. A full constructor sets all five fields at once, and the
 * no-argument constructor serves JAXB. All five fields drive equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cmServer")
public class ApiCmServer {
  private String cmServerId;
  private String name;
  /**
   * Kept as a string, with no parsing or format check in this class.
   */
  private String ipAddress;
  private Date createdTime;
  private Date lastUpdatedTime;

  public ApiCmServer() {
  }

  /**
   * The Dates are assigned directly, not copied, so if a caller later changes its Date, this
   * object and its hash change too.
   */
  public ApiCmServer(String cmServerId, String name, String ipAddress, Date createdTime, Date lastUpdatedTime) {
    this.cmServerId = cmServerId;
    this.name = name;
    this.ipAddress = ipAddress;
    this.createdTime = createdTime;
    this.lastUpdatedTime = lastUpdatedTime;
  }

  public String getCmServerId() {
    return cmServerId;
  }

  public void setCmServerId(String cmServerId) {
    this.cmServerId = cmServerId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public Date getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(Date createdTime) {
    this.createdTime = createdTime;
  }

  public Date getLastUpdatedTime() {
    return lastUpdatedTime;
  }

  public void setLastUpdatedTime(Date lastUpdatedTime) {
    this.lastUpdatedTime = lastUpdatedTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiCmServer that = (ApiCmServer) o;
    // Date.equals compares millisecond values, so two separate Date objects for the same instant
    // are equal.
    return Objects.equal(cmServerId, that.cmServerId) &&
        Objects.equal(name, that.name) &&
        Objects.equal(ipAddress, that.ipAddress) &&
        Objects.equal(createdTime, that.createdTime) &&
        Objects.equal(lastUpdatedTime, that.lastUpdatedTime);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(cmServerId, name, ipAddress, createdTime, lastUpdatedTime);
  }

  @Override
  public String toString() {
    // Dates print through Date.toString, which uses the JVM's default time zone.
    return MoreObjects.toStringHelper(this)
        .add("cmServerId", cmServerId)
        .add("name", name)
        .add("ipAddress", ipAddress)
        .add("createdTime", createdTime)
        .add("lastUpdatedTime", lastUpdatedTime)
        .toString();
  }
}
