/*
 * Describes a cluster under the XML element cluster: names, version, uuid, data context refs,
 * type, tags, maintenance state, status, services, parcels and URLs. equals and hashCode use only
 * name and version, while toString prints every field. A field added to equals must also be added
 * to hashCode, or equal clusters could land in different hash buckets.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cluster")
public class ApiCluster {
  private String displayName;
  private String name;
  /**
   * The only field besides name that equals and hashCode read. Changing it on a cluster already
   * stored as a HashMap key or in a HashSet leaves the cluster under its old hash.
   */
  private ApiClusterVersion version;
  /**
   * Separate from version and left out of equality, so clusters with the same name and version but
   * different full versions are equal.
   */
  private String fullVersion;
  /**
   * Also outside equality, so two clusters with different uuids but the same name and version
   * compare equal.
   */
  private String uuid;
  private List<ApiDataContextRef> dataContextRefs;
  private String clusterType;
  private List<ApiEntityTag> tags;
  private List<ApiEntityType> maintenanceOwners;
  /**
   * Boxed, so an unreported maintenance mode is null rather than false.
   */
  private Boolean maintenanceMode;
  private ApiEntityStatus entityStatus;
  /**
   * The nested services and parcels lists are printed by toString but never compared.
   */
  private List<ApiService> services;
  private List<ApiParcel> parcels;
  private String clusterUrl;
  private String hostsUrl;

  public ApiCluster() {
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ApiClusterVersion getVersion() {
    return version;
  }

  public void setVersion(ApiClusterVersion version) {
    this.version = version;
  }

  public String getFullVersion() {
    return fullVersion;
  }

  public void setFullVersion(String fullVersion) {
    this.fullVersion = fullVersion;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public List<ApiDataContextRef> getDataContextRefs() {
    return dataContextRefs;
  }

  public void setDataContextRefs(List<ApiDataContextRef> dataContextRefs) {
    this.dataContextRefs = dataContextRefs;
  }

  public String getClusterType() {
    return clusterType;
  }

  public void setClusterType(String clusterType) {
    this.clusterType = clusterType;
  }

  public List<ApiEntityTag> getTags() {
    return tags;
  }

  public void setTags(List<ApiEntityTag> tags) {
    this.tags = tags;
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

  public ApiEntityStatus getEntityStatus() {
    return entityStatus;
  }

  public void setEntityStatus(ApiEntityStatus entityStatus) {
    this.entityStatus = entityStatus;
  }

  public List<ApiService> getServices() {
    return services;
  }

  public void setServices(List<ApiService> services) {
    this.services = services;
  }

  public List<ApiParcel> getParcels() {
    return parcels;
  }

  public void setParcels(List<ApiParcel> parcels) {
    this.parcels = parcels;
  }

  public String getClusterUrl() {
    return clusterUrl;
  }

  public void setClusterUrl(String clusterUrl) {
    this.clusterUrl = clusterUrl;
  }

  public String getHostsUrl() {
    return hostsUrl;
  }

  public void setHostsUrl(String hostsUrl) {
    this.hostsUrl = hostsUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiCluster that = (ApiCluster) o;
    // A cluster is identified by its name and version; the fields the server fills in on read
    // (display name, full version, uuid, maintenance state, status, URLs, ...) are left out, so a
    // read-back equals what was created.
    return Objects.equal(name, that.name) &&
        Objects.equal(version, that.version);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares. For example, two clusters named "c1" with
    // equal versions but different uuids get the same hash.
    return Objects.hashCode(name, version);
  }

  @Override
  public String toString() {
    // Prints every field, including the nested lists, so the output grows with the number of
    // services, parcels and tags.
    return MoreObjects.toStringHelper(this)
        .add("displayName", displayName)
        .add("name", name)
        .add("version", version)
        .add("fullVersion", fullVersion)
        .add("uuid", uuid)
        .add("dataContextRefs", dataContextRefs)
        .add("clusterType", clusterType)
        .add("tags", tags)
        .add("maintenanceOwners", maintenanceOwners)
        .add("maintenanceMode", maintenanceMode)
        .add("entityStatus", entityStatus)
        .add("services", services)
        .add("parcels", parcels)
        .add("clusterUrl", clusterUrl)
        .add("hostsUrl", hostsUrl)
        .toString();
  }
}
