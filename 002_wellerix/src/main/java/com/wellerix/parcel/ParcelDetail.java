package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

/**
 * Information about the status of Parcels per service and distribution.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
public class ParcelDetail {

  // Cluster that the parcel is deployed to.
  private final DbCluster cluster;

  // Product version detail.
  private final ProductVersion pv;

  // Current stage of the parcel.
  private final ParcelStage stage;

  // Timestamp when this object is created.
  private final Date timestamp = new Date();

  // If the parcel is being downloaded, the downloading status.
  private DownloadDetail download;

  // Number of hosts this parcel is related to.
  private long hostCount = 0;

  // True when the parcel is available in local repository.
  private boolean available = false;

  private boolean managed = false;

  // True when the parcel is activated in any host.
  private boolean activated = false;

  // Number of hosts this parcel is distributed in.
  // This field includes hosts where this parcel is activated too.
  private long distributedHostCount = 0;
  // Number of hosts this parcel is unpacked in.
  // This field includes hosts where this parcel is distributed and activated.
  private long unpackedHostCount = 0;

  // Number of hosts this parcel is active in.
  private long activatedHostCount = 0;

  // Error messages from hosts.
  private List<ParcelError> errorMessages = Lists.newArrayList();

  // Parcel related details with derived information
  private String parcelDisplayName;
  private String parcelDescription;

  private AggDownloadDetail distribution = new AggDownloadDetail();

  private List<HostParcelDetail> hostDetails = Lists.newArrayList();

  private boolean trimmed = false;

  /**
   * The cluster is not null-checked here, but the cluster name and id getters dereference it, so a
   * null cluster fails only when serialized.
   */
  public ParcelDetail(DbCluster cluster,
      ProductVersion pv,
      ParcelStage parcelStage) {
    this.cluster = cluster;
    this.pv = Preconditions.checkNotNull(pv);
    this.stage = parcelStage;
  }

  public String getClusterName() {
    return cluster.getName();
  }

  public Long getClusterId() {
    return cluster.getId();
  }

  public String getParcelProduct() {
    return pv.product;
  }

  public String getParcelVersion() {
    return pv.version;
  }

  public ParcelStage getStage() {
    return stage;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public String getParcelDisplayName() {
    return parcelDisplayName;
  }

  public void setParcelDisplayName(String displayName) {
    this.parcelDisplayName = displayName;
  }

  public String getParcelDescription() {
    return parcelDescription;
  }

  public void setParcelDescription(String description) {
    this.parcelDescription = description;
  }

  public DownloadDetail getDownload() {
    return download;
  }

  public void setDownload(DownloadDetail download) {
    this.download = download;
  }

  public long getHostCount() {
    return hostCount;
  }

  public boolean isAvailable() {
    return available;
  }

  public void setAvailable(boolean available) {
    this.available = available;
  }

  public boolean isManaged() {
    return managed;
  }

  public void setManaged(boolean managed) {
    this.managed = managed;
  }

  public boolean isActivated() {
    return activated;
  }

  public void setActivated(boolean activated) {
    this.activated = activated;
  }

  public long getDistributedHostCount() {
    return distributedHostCount;
  }

  public long getUnpackedHostCount() {
    return unpackedHostCount;
  }

  public long getActivatedHostCount() {
    return activatedHostCount;
  }

  public List<ParcelError> getErrorMessages() {
    return errorMessages;
  }

  public DownloadDetail getDistribution() {
    return distribution;
  }

  /**
   * Every call increments hostCount, and the detail is kept for getHostDetails. Adding the same
   * host twice counts it twice.
   */
  public void addHostDetails(HostParcelDetail detail) {
    hostCount++;
    // Cases fall through: each later state counts toward the earlier ones.
    switch (detail.getState()) {
    // The fall-through keeps activated <= unpacked <= distributed. For example, one ACTIVE host
    // and one UNPACKING host give activated 1, unpacked 1 and distributed 2. Other states raise
    // only hostCount.
    case ACTIVE:
      activatedHostCount++;
    case ACTIVATING:
    case DISTRIBUTED:
      unpackedHostCount++;
    case UNPACKING:
      distributedHostCount++;
    }

    // Errors are appended as they come without removing duplicates, even though ParcelError
    // equality ignores the host.
    errorMessages.addAll(detail.getErrors());
    distribution.addDownload(detail.getDistribution());
    hostDetails.add(detail);
  }

  /**
   * The list is returned as a copy, so callers can't change the accumulated details. Once trimmed,
   * it is always empty.
   */
  public List<HostParcelDetail> getHostDetails() {
    return trimmed ? ImmutableList.<HostParcelDetail> of()
        : ImmutableList.copyOf(hostDetails);
  }

  /**
   * This only hides host details from getHostDetails. The counts, errors and distribution totals
   * are kept, and the flag can't be cleared.
   */
  public ParcelDetail trim() {
    trimmed = true;
    return this;
  }

}
