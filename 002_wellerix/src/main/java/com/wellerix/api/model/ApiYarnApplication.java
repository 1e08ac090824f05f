package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "yarnApplication")
public class ApiYarnApplication {
  private List<String> applicationTags;
  private Integer allocatedMemorySeconds;
  private Integer allocatedVcoreSeconds;
  private Integer allocatedMB;
  private Integer allocatedVCores;
  private Integer runningContainers;

  public ApiYarnApplication() {
  }

  public List<String> getApplicationTags() {
    return applicationTags;
  }

  public void setApplicationTags(List<String> applicationTags) {
    this.applicationTags = applicationTags;
  }

  public Integer getAllocatedMemorySeconds() {
    return allocatedMemorySeconds;
  }

  public void setAllocatedMemorySeconds(Integer allocatedMemorySeconds) {
    this.allocatedMemorySeconds = allocatedMemorySeconds;
  }

  public Integer getAllocatedVcoreSeconds() {
    return allocatedVcoreSeconds;
  }

  public void setAllocatedVcoreSeconds(Integer allocatedVcoreSeconds) {
    this.allocatedVcoreSeconds = allocatedVcoreSeconds;
  }

  public Integer getAllocatedMB() {
    return allocatedMB;
  }

  public void setAllocatedMB(Integer allocatedMB) {
    this.allocatedMB = allocatedMB;
  }

  public Integer getAllocatedVCores() {
    return allocatedVCores;
  }

  public void setAllocatedVCores(Integer allocatedVCores) {
    this.allocatedVCores = allocatedVCores;
  }

  public Integer getRunningContainers() {
    return runningContainers;
  }

  public void setRunningContainers(Integer runningContainers) {
    this.runningContainers = runningContainers;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiYarnApplication that = (ApiYarnApplication) o;
    return Objects.equal(applicationTags, that.applicationTags) &&
        Objects.equal(allocatedMemorySeconds, that.allocatedMemorySeconds) &&
        Objects.equal(allocatedVcoreSeconds, that.allocatedVcoreSeconds) &&
        Objects.equal(allocatedMB, that.allocatedMB) &&
        Objects.equal(allocatedVCores, that.allocatedVCores) &&
        Objects.equal(runningContainers, that.runningContainers);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(applicationTags, allocatedMemorySeconds, allocatedVcoreSeconds, allocatedMB, allocatedVCores, runningContainers);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("applicationTags", applicationTags)
        .add("allocatedMemorySeconds", allocatedMemorySeconds)
        .add("allocatedVcoreSeconds", allocatedVcoreSeconds)
        .add("allocatedMB", allocatedMB)
        .add("allocatedVCores", allocatedVCores)
        .add("runningContainers", runningContainers)
        .toString();
  }
}
