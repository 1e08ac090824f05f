/*
 * Describes a cluster host for JAXB under the host root element: identity fields, rack, tags and
 * role references, heartbeat time, status and maintenance details, hardware counts, health data,
 * configuration and a cluster reference. Besides the no-argument constructor there is a copy
 * constructor that duplicates every field by reference. Equality and hashing use only hostname,
 * hostId and ipAddress, while toString prints all twenty fields, so two hosts that print
 * differently can still be equal.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "host")
public class ApiHost {
  private String hostname;
  private String hostId;
  private String ipAddress;
  private String rackId;
  /**
   * Tags, role references, maintenance owners and health checks are lists held by reference from
   * their setters, so a caller's later changes to them show through.
   */
  private List<ApiEntityTag> tags;
  private List<ApiRoleRef> roleRefs;
  /**
   * java.util.Date is mutable and is stored and returned without copying, so calling setTime on
   * the returned value changes this host's heartbeat.
   */
  private Date lastHeartbeat;
  private ApiEntityStatus entityStatus;
  private List<ApiEntityType> maintenanceOwners;
  /**
   * Boxed Boolean, so null means unset, and unboxing it in a condition throws
   * NullPointerException.
   */
  private Boolean maintenanceMode;
  private ApiCommissionState commissionState;
  /**
   * The three hardware counters are boxed Longs that stay null until set; no range checks are
   * applied.
   */
  private Long numCores;
  private Long totalPhysMemBytes;
  private Long numPhysicalCores;
  private ApiOsDistribution distribution;
  private ApiHealthSummary healthSummary;
  private List<ApiHealthCheck> healthChecks;
  private ApiConfigList config;
  /**
   * Reference to the owning cluster; it is copied and printed but plays no part in equals or
   * hashCode.
   */
  private ApiClusterRef clusterRef;
  private String hostUrl;

  /**
   * JAXB builds hosts through this constructor, and it has to be written out because the copy
   * constructor removes the implicit default one.
   */
  public ApiHost() {
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    this.hostId = hostId;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public String getRackId() {
    return rackId;
  }

  public void setRackId(String rackId) {
    this.rackId = rackId;
  }

  public List<ApiEntityTag> getTags() {
    return tags;
  }

  public void setTags(List<ApiEntityTag> tags) {
    this.tags = tags;
  }

  public List<ApiRoleRef> getRoleRefs() {
    return roleRefs;
  }

  public void setRoleRefs(List<ApiRoleRef> roleRefs) {
    this.roleRefs = roleRefs;
  }

  public Date getLastHeartbeat() {
    return lastHeartbeat;
  }

  public void setLastHeartbeat(Date lastHeartbeat) {
    this.lastHeartbeat = lastHeartbeat;
  }

  public ApiEntityStatus getEntityStatus() {
    return entityStatus;
  }

  public void setEntityStatus(ApiEntityStatus entityStatus) {
    this.entityStatus = entityStatus;
  }

  public List<ApiEntityType> getMaintenanceOwners() {
    return maintenanceOwners;
  }

  public void setMaintenanceOwners(List<ApiEntityType> maintenanceOwners) {
    this.maintenanceOwners = maintenanceOwners;
  }

  public Boolean getMaintenanceMode() {
    return maintenanceMode;
  }

  public void setMaintenanceMode(Boolean maintenanceMode) {
    this.maintenanceMode = maintenanceMode;
  }

  public ApiCommissionState getCommissionState() {
    return commissionState;
  }

  public void setCommissionState(ApiCommissionState commissionState) {
    this.commissionState = commissionState;
  }

  public Long getNumCores() {
    return numCores;
  }

  public void setNumCores(Long numCores) {
    this.numCores = numCores;
  }

  public Long getTotalPhysMemBytes() {
    return totalPhysMemBytes;
  }

  public void setTotalPhysMemBytes(Long totalPhysMemBytes) {
    this.totalPhysMemBytes = totalPhysMemBytes;
  }

  public Long getNumPhysicalCores() {
    return numPhysicalCores;
  }

  public void setNumPhysicalCores(Long numPhysicalCores) {
    this.numPhysicalCores = numPhysicalCores;
  }

  public ApiOsDistribution getDistribution() {
    return distribution;
  }

  public void setDistribution(ApiOsDistribution distribution) {
    this.distribution = distribution;
  }

  public ApiHealthSummary getHealthSummary() {
    return healthSummary;
  }

  public void setHealthSummary(ApiHealthSummary healthSummary) {
    this.healthSummary = healthSummary;
  }

  public List<ApiHealthCheck> getHealthChecks() {
    return healthChecks;
  }

  public void setHealthChecks(List<ApiHealthCheck> healthChecks) {
    this.healthChecks = healthChecks;
  }

  public ApiConfigList getConfig() {
    return config;
  }

  public void setConfig(ApiConfigList config) {
    this.config = config;
  }

  public ApiClusterRef getClusterRef() {
    return clusterRef;
  }

  public void setClusterRef(ApiClusterRef clusterRef) {
    this.clusterRef = clusterRef;
  }

  /**
   * Shallow copy: lists, the Date and nested objects are shared with other, so adding a tag to
   * other's list or changing its heartbeat Date also shows in the copy. A null argument throws
   * NullPointerException on the first field read.
   */
  public ApiHost(ApiHost other) {
    this.hostname = other.hostname;
    this.hostId = other.hostId;
    this.ipAddress = other.ipAddress;
    this.rackId = other.rackId;
    this.tags = other.tags;
    this.roleRefs = other.roleRefs;
    this.lastHeartbeat = other.lastHeartbeat;
    this.entityStatus = other.entityStatus;
    this.maintenanceOwners = other.maintenanceOwners;
    this.maintenanceMode = other.maintenanceMode;
    this.commissionState = other.commissionState;
    this.numCores = other.numCores;
    this.totalPhysMemBytes = other.totalPhysMemBytes;
    this.numPhysicalCores = other.numPhysicalCores;
    this.distribution = other.distribution;
    this.healthSummary = other.healthSummary;
    this.healthChecks = other.healthChecks;
    this.config = other.config;
    this.clusterRef = other.clusterRef;
    this.hostUrl = other.hostUrl;
  }

  public String getHostUrl() {
    return hostUrl;
  }

  public void setHostUrl(String hostUrl) {
    this.hostUrl = hostUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class check means a subclass instance never equals an ApiHost, even with the same
    // identity fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHost that = (ApiHost) o;
    // A host is identified by its id, name and address; the fields the server fills in (rack,
    // roles, heartbeat, status, URL, ...) are left out, so a read-back equals what was created.
    return Objects.equal(hostname, that.hostname) &&
        Objects.equal(hostId, that.hostId) &&
        Objects.equal(ipAddress, that.ipAddress);
  }

  @Override
  public int hashCode() {
    // Matches the three fields in equals; for example, two hosts with the same hostname, hostId
    // and ipAddress but different rackId values hash alike and collapse to one entry in a HashSet.
    return Objects.hashCode(hostname, hostId, ipAddress);
  }

  @Override
  public String toString() {
    // Lists all twenty fields, nested lists included, unlike equals, which looks at only three.
    return MoreObjects.toStringHelper(this)
        .add("hostname", hostname)
        .add("hostId", hostId)
        .add("ipAddress", ipAddress)
        .add("rackId", rackId)
        .add("tags", tags)
        .add("roleRefs", roleRefs)
        .add("lastHeartbeat", lastHeartbeat)
        .add("entityStatus", entityStatus)
        .add("maintenanceOwners", maintenanceOwners)
        .add("maintenanceMode", maintenanceMode)
        .add("commissionState", commissionState)
        .add("numCores", numCores)
        .add("totalPhysMemBytes", totalPhysMemBytes)
        .add("numPhysicalCores", numPhysicalCores)
        .add("distribution", distribution)
        .add("healthSummary", healthSummary)
        .add("healthChecks", healthChecks)
        .add("config", config)
        .add("clusterRef", clusterRef)
        .add("hostUrl", hostUrl)
        .toString();
  }
}
