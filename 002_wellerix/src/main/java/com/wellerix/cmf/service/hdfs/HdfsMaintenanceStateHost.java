/*
 * Stores a host name with an expire time and is serialized with Jackson through its fields, not
 * its getters. Equality and hashing use only the host, so a hash set keeps one entry per host
 * whatever its expire time.
 */
package com.wellerix.cmf.service.hdfs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.base.Objects;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class HdfsMaintenanceStateHost {

  private String host;
  private Long expireTime;

  @SuppressWarnings("unused")
  private HdfsMaintenanceStateHost() {
  }

  public HdfsMaintenanceStateHost(String host, Long expireTime) {
    this.host = host;
    this.expireTime = expireTime;
  }

  public HdfsMaintenanceStateHost(String host) {
    // Uses an expire time of 0 when none is given.
    this(host, 0L);
  }

  public String getHost() {
    return host;
  }

  public Long getExpireTime() {
    return expireTime;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setExpireTime(Long expireTime) {
    this.expireTime = expireTime;
  }

  @Override
  public int hashCode() {
    // Uses only the host, matching equals, so two entries that differ only in expire time are
    // equal.
    return Objects.hashCode(host);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    return Objects.equal(host, ((HdfsMaintenanceStateHost) other).host);
  }
}
