/*
 * Describes one service as the REST API sends and receives it under the XML element service. It
 * carries the service's identity, configuration, roles and role config groups, owning cluster, run
 * state, staleness, health, maintenance data, replication schedules, snapshot policies and URLs.
 * JAXB builds it with the no-argument constructor and fills each field through its setter, and
 * every field starts null. toString prints all twenty-two fields while equality rests on just two
 * of them, so two services that print differently can still be equal and share a hash bucket.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "service")
public class ApiService {
  private String name;
  private String type;
  private String displayName;
  /**
   * The setters store each list by reference without copying it, so a caller that changes a list
   * after setting it changes this service too.
   */
  private List<ApiEntityTag> tags;
  private String serviceVersion;
  /**
   * Holds the service's own configuration; ApiServiceConfig extends ApiConfigList and adds a list
   * of role type configs.
   */
  private ApiServiceConfig config;
  private List<ApiRole> roles;
  private List<ApiRoleConfigGroup> roleConfigGroups;
  private ApiClusterRef clusterRef;
  private ApiServiceState serviceState;
  /**
   * Has the same type as clientConfigStalenessStatus below; the two are set and read separately,
   * and neither affects equality.
   */
  private ApiConfigStalenessStatus configStalenessStatus;
  private ApiConfigStalenessStatus clientConfigStalenessStatus;
  /**
   * A boxed Boolean, so null stays distinct from false when the field was never filled in.
   */
  private Boolean configStale;
  private List<ApiHealthCheck> healthChecks;
  private List<ApiEntityType> maintenanceOwners;
  private Boolean maintenanceMode;
  private ApiEntityStatus entityStatus;
  private ApiHealthSummary healthSummary;
  private List<ApiReplicationSchedule> replicationSchedules;
  private List<ApiSnapshotPolicy> snapshotPolicies;
  /**
   * The URLs are plain strings; nothing here builds or checks them.
   */
  private String serviceUrl;
  private String roleInstancesUrl;

  public ApiService() {
  }

  /**
   * name is one of the two fields equality uses, so changing it while the service sits in a
   * HashSet or serves as a HashMap key leaves it in the wrong bucket.
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public List<ApiEntityTag> getTags() {
    return tags;
  }

  public void setTags(List<ApiEntityTag> tags) {
    this.tags = tags;
  }

  public String getServiceVersion() {
    return serviceVersion;
  }

  public void setServiceVersion(String serviceVersion) {
    this.serviceVersion = serviceVersion;
  }

  public ApiServiceConfig getConfig() {
    return config;
  }

  public void setConfig(ApiServiceConfig config) {
    this.config = config;
  }

  public List<ApiRole> getRoles() {
    return roles;
  }

  public void setRoles(List<ApiRole> roles) {
    this.roles = roles;
  }

  public List<ApiRoleConfigGroup> getRoleConfigGroups() {
    return roleConfigGroups;
  }

  public void setRoleConfigGroups(List<ApiRoleConfigGroup> roleConfigGroups) {
    this.roleConfigGroups = roleConfigGroups;
  }

  public ApiClusterRef getClusterRef() {
    return clusterRef;
  }

  public void setClusterRef(ApiClusterRef clusterRef) {
    this.clusterRef = clusterRef;
  }

  public ApiServiceState getServiceState() {
    return serviceState;
  }

  public void setServiceState(ApiServiceState serviceState) {
    this.serviceState = serviceState;
  }

  public ApiConfigStalenessStatus getConfigStalenessStatus() {
    return configStalenessStatus;
  }

  public void setConfigStalenessStatus(ApiConfigStalenessStatus configStalenessStatus) {
    this.configStalenessStatus = configStalenessStatus;
  }

  public ApiConfigStalenessStatus getClientConfigStalenessStatus() {
    return clientConfigStalenessStatus;
  }

  public void setClientConfigStalenessStatus(ApiConfigStalenessStatus clientConfigStalenessStatus) {
    this.clientConfigStalenessStatus = clientConfigStalenessStatus;
  }

  public Boolean getConfigStale() {
    return configStale;
  }

  public void setConfigStale(Boolean configStale) {
    this.configStale = configStale;
  }

  public List<ApiHealthCheck> getHealthChecks() {
    return healthChecks;
  }

  public void setHealthChecks(List<ApiHealthCheck> healthChecks) {
    this.healthChecks = healthChecks;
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

  public ApiHealthSummary getHealthSummary() {
    return healthSummary;
  }

  public void setHealthSummary(ApiHealthSummary healthSummary) {
    this.healthSummary = healthSummary;
  }

  public List<ApiReplicationSchedule> getReplicationSchedules() {
    return replicationSchedules;
  }

  public void setReplicationSchedules(List<ApiReplicationSchedule> replicationSchedules) {
    this.replicationSchedules = replicationSchedules;
  }

  public List<ApiSnapshotPolicy> getSnapshotPolicies() {
    return snapshotPolicies;
  }

  public void setSnapshotPolicies(List<ApiSnapshotPolicy> snapshotPolicies) {
    this.snapshotPolicies = snapshotPolicies;
  }

  public String getServiceUrl() {
    return serviceUrl;
  }

  public void setServiceUrl(String serviceUrl) {
    this.serviceUrl = serviceUrl;
  }

  public String getRoleInstancesUrl() {
    return roleInstancesUrl;
  }

  public void setRoleInstancesUrl(String roleInstancesUrl) {
    this.roleInstancesUrl = roleInstancesUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Example: two services both named a1 of type X, one STARTED and one STOPPED and with
    // different display names, are equal and hash alike, so a HashSet keeps only the first one
    // added.
    ApiService that = (ApiService) o;
    // A service is identified by its name and type; its configs and roles are compared on their
    // own, and the fields the server fills in on read (display name, state, URLs, ...) are left
    // out, so a read-back or a re-export equals what was created.
    return Objects.equal(name, that.name) &&
        Objects.equal(type, that.type);
  }

  @Override
  public int hashCode() {
    // Must use the same two fields as equals; hashing more fields would let equal services land in
    // different buckets.
    return Objects.hashCode(name, type);
  }

  @Override
  public String toString() {
    // Unlike equals, this prints every field, expanding nested configs, roles and health checks
    // through their own toString, so the output can be long.
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("type", type)
        .add("displayName", displayName)
        .add("tags", tags)
        .add("serviceVersion", serviceVersion)
        .add("config", config)
        .add("roles", roles)
        .add("roleConfigGroups", roleConfigGroups)
        .add("clusterRef", clusterRef)
        .add("serviceState", serviceState)
        .add("configStalenessStatus", configStalenessStatus)
        .add("clientConfigStalenessStatus", clientConfigStalenessStatus)
        .add("configStale", configStale)
        .add("healthChecks", healthChecks)
        .add("maintenanceOwners", maintenanceOwners)
        .add("maintenanceMode", maintenanceMode)
        .add("entityStatus", entityStatus)
        .add("healthSummary", healthSummary)
        .add("replicationSchedules", replicationSchedules)
        .add("snapshotPolicies", snapshotPolicies)
        .add("serviceUrl", serviceUrl)
        .add("roleInstancesUrl", roleInstancesUrl)
        .toString();
  }
}
