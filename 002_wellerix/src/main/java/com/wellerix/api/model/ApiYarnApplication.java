/*
 * A JAXB-mapped snapshot of one application's identity, timing, owner, pool, state and progress,
 * together with resource counters. Every field is a boxed type or an object, so any value can be
 * absent as null. The full constructor, equals, hashCode and toString each list the same 22 fields
 * in the same order. A new field has to be added to all four, or equal objects may print or hash
 * differently.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A YARN application as the monitoring service reports it, with its resource usage.
 */
@XmlRootElement(name = "yarnApplication")
public class ApiYarnApplication {
  private String applicationId;
  private String name;
  private Date startTime;
  private Date endTime;
  private String user;
  private String pool;
  private String state;
  /**
   * Progress is a boxed Double that may be null. This class places no bound on its range.
   */
  private Double progress;
  private ApiMr2AppInformation mr2AppInformation;
  /**
   * The map is stored by reference. Map equality compares entries regardless of the map's
   * iteration order.
   */
  private Map<String, String> attributes;
  /**
   * The list is stored by reference, and order matters for equality: ["x","y"] and ["y","x"] make
   * two applications unequal.
   */
  private List<String> applicationTags;
  /**
   * The allocated totals are Long, while the container figures further down are Double. Fields
   * with similar names therefore hold different types, and a Long is never equal to a Double of
   * the same value.
   */
  private Long allocatedMemorySeconds;
  private Long allocatedVcoreSeconds;
  private Integer allocatedMB;
  /**
   * The current allocation and the running container count are boxed Integers, so null can stand
   * for a value that is not known.
   */
  private Integer allocatedVCores;
  private Integer runningContainers;
  /**
   * All six container counters are Doubles. Under equals, NaN matches NaN, but 0.0 does not match
   * -0.0.
   */
  private Double containerUsedMemorySeconds;
  private Double containerUsedMemoryMax;
  private Double containerUsedCpuSeconds;
  private Double containerUsedVcoreSeconds;
  private Double containerAllocatedMemorySeconds;
  private Double containerAllocatedVcoreSeconds;

  /**
   * JAXB uses this constructor and then fills the fields through the public setters.
   */
  public ApiYarnApplication() {
  }

  /**
   * The parameters are positional and stored without checks or copies. Several neighbours share a
   * type, such as the two Longs, the three Integers and the six Doubles, so swapping two of them
   * still compiles and silently stores the values in the wrong fields.
   */
  public ApiYarnApplication(String applicationId,
      String name,
      Date startTime,
      Date endTime,
      String user,
      String pool,
      String state,
      Double progress,
      ApiMr2AppInformation mr2AppInformation,
      Map<String, String> attributes,
      List<String> applicationTags,
      Long allocatedMemorySeconds,
      Long allocatedVcoreSeconds,
      Integer allocatedMB,
      Integer allocatedVCores,
      Integer runningContainers,
      Double containerUsedMemorySeconds,
      Double containerUsedMemoryMax,
      Double containerUsedCpuSeconds,
      Double containerUsedVcoreSeconds,
      Double containerAllocatedMemorySeconds,
      Double containerAllocatedVcoreSeconds) {
    this.applicationId = applicationId;
    this.name = name;
    this.startTime = startTime;
    this.endTime = endTime;
    this.user = user;
    this.pool = pool;
    this.state = state;
    this.progress = progress;
    this.mr2AppInformation = mr2AppInformation;
    this.attributes = attributes;
    this.applicationTags = applicationTags;
    this.allocatedMemorySeconds = allocatedMemorySeconds;
    this.allocatedVcoreSeconds = allocatedVcoreSeconds;
    this.allocatedMB = allocatedMB;
    this.allocatedVCores = allocatedVCores;
    this.runningContainers = runningContainers;
    this.containerUsedMemorySeconds = containerUsedMemorySeconds;
    this.containerUsedMemoryMax = containerUsedMemoryMax;
    this.containerUsedCpuSeconds = containerUsedCpuSeconds;
    this.containerUsedVcoreSeconds = containerUsedVcoreSeconds;
    this.containerAllocatedMemorySeconds = containerAllocatedMemorySeconds;
    this.containerAllocatedVcoreSeconds = containerAllocatedVcoreSeconds;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPool() {
    return pool;
  }

  public void setPool(String pool) {
    this.pool = pool;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public Double getProgress() {
    return progress;
  }

  public void setProgress(Double progress) {
    this.progress = progress;
  }

  public ApiMr2AppInformation getMr2AppInformation() {
    return mr2AppInformation;
  }

  public void setMr2AppInformation(ApiMr2AppInformation mr2AppInformation) {
    this.mr2AppInformation = mr2AppInformation;
  }

  /**
   * Returns the stored map itself, so changes made through it alter this object's equality and
   * hash.
   */
  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  public List<String> getApplicationTags() {
    return applicationTags;
  }

  public void setApplicationTags(List<String> applicationTags) {
    this.applicationTags = applicationTags;
  }

  public Long getAllocatedMemorySeconds() {
    return allocatedMemorySeconds;
  }

  public void setAllocatedMemorySeconds(Long allocatedMemorySeconds) {
    this.allocatedMemorySeconds = allocatedMemorySeconds;
  }

  public Long getAllocatedVcoreSeconds() {
    return allocatedVcoreSeconds;
  }

  public void setAllocatedVcoreSeconds(Long allocatedVcoreSeconds) {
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

  public Double getContainerUsedMemorySeconds() {
    return containerUsedMemorySeconds;
  }

  public void setContainerUsedMemorySeconds(Double containerUsedMemorySeconds) {
    this.containerUsedMemorySeconds = containerUsedMemorySeconds;
  }

  public Double getContainerUsedMemoryMax() {
    return containerUsedMemoryMax;
  }

  public void setContainerUsedMemoryMax(Double containerUsedMemoryMax) {
    this.containerUsedMemoryMax = containerUsedMemoryMax;
  }

  public Double getContainerUsedCpuSeconds() {
    return containerUsedCpuSeconds;
  }

  public void setContainerUsedCpuSeconds(Double containerUsedCpuSeconds) {
    this.containerUsedCpuSeconds = containerUsedCpuSeconds;
  }

  public Double getContainerUsedVcoreSeconds() {
    return containerUsedVcoreSeconds;
  }

  public void setContainerUsedVcoreSeconds(Double containerUsedVcoreSeconds) {
    this.containerUsedVcoreSeconds = containerUsedVcoreSeconds;
  }

  public Double getContainerAllocatedMemorySeconds() {
    return containerAllocatedMemorySeconds;
  }

  public void setContainerAllocatedMemorySeconds(Double containerAllocatedMemorySeconds) {
    this.containerAllocatedMemorySeconds = containerAllocatedMemorySeconds;
  }

  public Double getContainerAllocatedVcoreSeconds() {
    return containerAllocatedVcoreSeconds;
  }

  public void setContainerAllocatedVcoreSeconds(Double containerAllocatedVcoreSeconds) {
    this.containerAllocatedVcoreSeconds = containerAllocatedVcoreSeconds;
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
    // Compares all 22 fields with Objects.equal, where two nulls match. Nested objects delegate to
    // their own equals: ApiMr2AppInformation uses its equals, the map compares its entries, and
    // the list compares elements in order. The && chain stops at the first mismatch, so an
    // application id that differs ends the check at once.
    return Objects.equal(applicationId, that.applicationId) &&
        Objects.equal(name, that.name) &&
        Objects.equal(startTime, that.startTime) &&
        Objects.equal(endTime, that.endTime) &&
        Objects.equal(user, that.user) &&
        Objects.equal(pool, that.pool) &&
        Objects.equal(state, that.state) &&
        Objects.equal(progress, that.progress) &&
        Objects.equal(mr2AppInformation, that.mr2AppInformation) &&
        Objects.equal(attributes, that.attributes) &&
        Objects.equal(applicationTags, that.applicationTags) &&
        Objects.equal(allocatedMemorySeconds, that.allocatedMemorySeconds) &&
        Objects.equal(allocatedVcoreSeconds, that.allocatedVcoreSeconds) &&
        Objects.equal(allocatedMB, that.allocatedMB) &&
        Objects.equal(allocatedVCores, that.allocatedVCores) &&
        Objects.equal(runningContainers, that.runningContainers) &&
        Objects.equal(containerUsedMemorySeconds, that.containerUsedMemorySeconds) &&
        Objects.equal(containerUsedMemoryMax, that.containerUsedMemoryMax) &&
        Objects.equal(containerUsedCpuSeconds, that.containerUsedCpuSeconds) &&
        Objects.equal(containerUsedVcoreSeconds, that.containerUsedVcoreSeconds) &&
        Objects.equal(containerAllocatedMemorySeconds, that.containerAllocatedMemorySeconds) &&
        Objects.equal(containerAllocatedVcoreSeconds, that.containerAllocatedVcoreSeconds);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode runs Arrays.hashCode over the 22 values in this order, and a null adds 0.
    // This keeps hashes equal for objects that equals judges equal, but only while this list and
    // the equals list name the same fields.
    return Objects.hashCode(applicationId, name, startTime, endTime, user, pool, state, progress, mr2AppInformation, attributes, applicationTags, allocatedMemorySeconds, allocatedVcoreSeconds, allocatedMB, allocatedVCores, runningContainers, containerUsedMemorySeconds, containerUsedMemoryMax, containerUsedCpuSeconds, containerUsedVcoreSeconds, containerAllocatedMemorySeconds, containerAllocatedVcoreSeconds);
  }

  @Override
  public String toString() {
    // Prints all 22 fields as name=value pairs, in declaration order, including those that are
    // null.
    return MoreObjects.toStringHelper(this)
        .add("applicationId", applicationId)
        .add("name", name)
        .add("startTime", startTime)
        .add("endTime", endTime)
        .add("user", user)
        .add("pool", pool)
        .add("state", state)
        .add("progress", progress)
        .add("mr2AppInformation", mr2AppInformation)
        .add("attributes", attributes)
        .add("applicationTags", applicationTags)
        .add("allocatedMemorySeconds", allocatedMemorySeconds)
        .add("allocatedVcoreSeconds", allocatedVcoreSeconds)
        .add("allocatedMB", allocatedMB)
        .add("allocatedVCores", allocatedVCores)
        .add("runningContainers", runningContainers)
        .add("containerUsedMemorySeconds", containerUsedMemorySeconds)
        .add("containerUsedMemoryMax", containerUsedMemoryMax)
        .add("containerUsedCpuSeconds", containerUsedCpuSeconds)
        .add("containerUsedVcoreSeconds", containerUsedVcoreSeconds)
        .add("containerAllocatedMemorySeconds", containerAllocatedMemorySeconds)
        .add("containerAllocatedVcoreSeconds", containerAllocatedVcoreSeconds)
        .toString();
  }
}
