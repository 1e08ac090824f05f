/*
 * Wraps one AvroYarnApplication record and reads it afresh on each getter call, so any change made
 * to the record later shows through the getters. The record is kept as passed and not copied, and
 * getAvro hands back that same object. setSyntheticAttributes writes into the record, so every
 * holder of the record sees the new map. The related-work and external links are kept in fields
 * beside the record, not inside it, so getAvro does not carry them.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.RelatedWorkLink;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * A YARN application as the monitoring nozzle reports it, with the links to related work and to
 * external pages that the server adds. The getters read the wrapped Avro record.
 */
public class YarnApplication {

  private final AvroYarnApplication avro;
  /**
   * Both link lists start as empty immutable lists, so their getters never return null even when
   * no setter has been called.
   */
  private List<RelatedWorkLink> appLinks = ImmutableList.of();
  private List<RelatedWorkLink> externalLinks = ImmutableList.of();

  public YarnApplication(AvroYarnApplication avro) {
    this.avro = Preconditions.checkNotNull(avro);
  }

  public AvroYarnApplication getAvro() {
    return avro;
  }

  public String getId() {
    return avro.getId();
  }

  public String getName() {
    return avro.getName();
  }

  public String getServiceName() {
    return avro.getServiceName();
  }

  public String getUser() {
    return avro.getUser();
  }

  public String getPool() {
    return avro.getPool();
  }

  public Instant getStartTime() {
    return new Instant(avro.getStartTimeMs());
  }

  /** The end of the application; null while it runs. */
  public Instant getEndTime() {
    // The end time is read once into a local, so the null check and the conversion use the same
    // value.
    Long end = avro.getEndTimeMs();
    return end == null ? null : new Instant(end);
  }

  /** Whether the application has ended. */
  public boolean isCompleted() {
    // Completion is judged only by whether an end time is present, not by getState. This matches
    // getEndTime returning null exactly when this returns false.
    return avro.getEndTimeMs() != null;
  }

  /** The state of the application in the ResourceManager. */
  public String getState() {
    return avro.getRmAppState();
  }

  public Double getProgress() {
    return avro.getProgress();
  }

  public String getJobState() {
    return avro.getJobState();
  }

  public String getAmHostHttpAddress() {
    return avro.getAmHostHttpAddress();
  }

  public String getRmHttpAddress() {
    return avro.getRmHttpAddress();
  }

  public Map<String, String> getSyntheticAttributes() {
    return avro.getSyntheticAttributes();
  }

  public void setSyntheticAttributes(Map<String, String> syntheticAttributes) {
    // The map is copied into a new HashMap and replaces the whole attribute map. Later changes to
    // the caller's map do not reach the record, and the record holds a mutable map even when an
    // immutable one is passed.
    avro.setSyntheticAttributes(Maps.newHashMap(syntheticAttributes));
  }

  public List<String> getApplicationTags() {
    return avro.getApplicationTags();
  }

  public Long getAllocatedMemorySeconds() {
    return avro.getAllocatedMemorySeconds();
  }

  public Long getAllocatedVcoreSeconds() {
    return avro.getAllocatedVcoreSeconds();
  }

  public Integer getAllocatedMB() {
    return avro.getAllocatedMB();
  }

  public Integer getAllocatedVCores() {
    return avro.getAllocatedVCores();
  }

  public Integer getRunningContainers() {
    return avro.getRunningContainers();
  }

  public Double getContainerUsedMemorySeconds() {
    return avro.getContainerUsedMemorySeconds();
  }

  public Double getContainerUsedMemoryMax() {
    return avro.getContainerUsedMemoryMax();
  }

  public Double getContainerUsedCpuSeconds() {
    return avro.getContainerUsedCpuSeconds();
  }

  public Double getContainerUsedVcoreSeconds() {
    return avro.getContainerUsedVcoreSeconds();
  }

  public Double getContainerAllocatedMemorySeconds() {
    return avro.getContainerAllocatedMemorySeconds();
  }

  public Double getContainerAllocatedVcoreSeconds() {
    return avro.getContainerAllocatedVcoreSeconds();
  }

  public List<RelatedWorkLink> getAppLinks() {
    return appLinks;
  }

  public void setAppLinks(List<RelatedWorkLink> appLinks) {
    // Null is rejected here. The list is stored as given, without a copy.
    this.appLinks = Preconditions.checkNotNull(appLinks);
  }

  public List<RelatedWorkLink> getExternalLinks() {
    return externalLinks;
  }

  public void setExternalLinks(List<RelatedWorkLink> externalLinks) {
    this.externalLinks = Preconditions.checkNotNull(externalLinks);
  }
}
