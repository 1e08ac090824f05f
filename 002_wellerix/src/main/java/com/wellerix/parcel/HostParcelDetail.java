/*
 * Per-host record of one parcel: its state, a distribution DownloadDetail, error list and creation
 * time. The fields are private and JsonAutoDetect only detects public fields, so Jackson
 * serializes through the getters. getHost is ignored, so the host appears only as its id and name.
 */
package com.wellerix.parcel;

import com.wellerix.cmf.model.DbHost;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
public class HostParcelDetail {
  /**
   * Represents the different states of a parcel on a host
   */
  public static enum HostParcelState {
    NONE,
    DISTRIBUTING,
    UNPACKING,
    DISTRIBUTED,
    ACTIVATING,
    ACTIVE,
  }

  private DbHost host;
  /**
   * Set at construction and never changed, since there is no setter.
   */
  private Date timestamp = new Date();
  /**
   * A new detail starts in NONE until a caller sets a distribution or activation state.
   */
  private HostParcelState state = HostParcelState.NONE;
  private DownloadDetail distribution = new DownloadDetail();
  private List<ParcelError> errors = Lists.newArrayList();

  public HostParcelDetail(DbHost host) {
    // A null host fails here with a NullPointerException, so the id and name getters can
    // dereference host directly.
    this.host = Preconditions.checkNotNull(host);
  }

  @JsonIgnore
  public DbHost getHost() {
    return host;
  }

  public Long getHostId() {
    return host.getId();
  }

  public String getHostName() {
    return host.getName();
  }

  public HostParcelState getState() {
    return state;
  }

  public void setState(HostParcelState state) {
    this.state = state;
  }

  public DownloadDetail getDistribution() {
    return distribution;
  }

  public void setDistribution(DownloadDetail distribution) {
    this.distribution = distribution;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public List<ParcelError> getErrors() {
    return errors;
  }
}
