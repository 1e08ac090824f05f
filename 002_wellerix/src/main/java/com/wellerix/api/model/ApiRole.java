/*
 * Describes one role as an XML-bound bean: where it runs (host and service references), what it is
 * (name, type, config group) and the state reported for it (run state, config staleness, health,
 * commission and maintenance state, and two nested enums for HA status and server mode). Every
 * field starts null and is read and written through plain getters and setters with no checks.
 * Equality and hashing rest on name, type and hostRef only, while toString prints every field.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "role")
public class ApiRole {
  /**
   * The haStatus field starts null, not UNKNOWN, so code reading it has to handle both an absent
   * status and an UNKNOWN one.
   */
  public enum HaStatus {
    ACTIVE,
    STANDBY,
    UNKNOWN;
  }

  /**
   * Values for the zooKeeperServerMode field, which also starts null; a switch on that field
   * throws NullPointerException when it is null, so callers need a null check as well as a case or
   * default for UNKNOWN.
   */
  public enum ZooKeeperServerMode {
    STANDALONE,
    REPLICATED_FOLLOWER,
    REPLICATED_LEADER,
    REPLICATED_LEADER_ELECTION,
    REPLICATED_OBSERVER,
    UNKNOWN;
  }

  private String name;
  private String type;
  /**
   * List fields such as tags, maintenanceOwners and healthChecks keep whatever reference the
   * setter got, and their getters return it, so mutating a returned list changes this role.
   */
  private List<ApiEntityTag> tags;
  private ApiHostRef hostRef;
  private ApiServiceRef serviceRef;
  private ApiRoleState roleState;
  private ApiConfigStalenessStatus configStalenessStatus;
  /**
   * configStale and configStalenessStatus are independent fields here; nothing in this class keeps
   * one in step with the other.
   */
  private Boolean configStale;
  private ApiEntityStatus entityStatus;
  private List<ApiEntityType> maintenanceOwners;
  private Boolean maintenanceMode;
  private ApiCommissionState commissionState;
  private ApiConfigList config;
  private ApiHealthSummary healthSummary;
  private List<ApiHealthCheck> healthChecks;
  /**
   * Names the role's config group through an ApiRoleConfigGroupRef, which compares by group name
   * alone.
   */
  private ApiRoleConfigGroupRef roleConfigGroupRef;
  private ZooKeeperServerMode zooKeeperServerMode;
  private HaStatus haStatus;
  private String roleUrl;

  public ApiRole() {
  }

  public String getName() {
    return name;
  }

  /**
   * name, type and hostRef feed hashCode, so changing any of them while the role sits in a hash
   * set or serves as a map key strands the entry under its old hash.
   */
  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public List<ApiEntityTag> getTags() {
    return tags;
  }

  public void setTags(List<ApiEntityTag> tags) {
    this.tags = tags;
  }

  public ApiHostRef getHostRef() {
    return hostRef;
  }

  public void setHostRef(ApiHostRef hostRef) {
    this.hostRef = hostRef;
  }

  public ApiServiceRef getServiceRef() {
    return serviceRef;
  }

  public void setServiceRef(ApiServiceRef serviceRef) {
    this.serviceRef = serviceRef;
  }

  public ApiRoleState getRoleState() {
    return roleState;
  }

  public void setRoleState(ApiRoleState roleState) {
    this.roleState = roleState;
  }

  public ApiConfigStalenessStatus getConfigStalenessStatus() {
    return configStalenessStatus;
  }

  public void setConfigStalenessStatus(ApiConfigStalenessStatus configStalenessStatus) {
    this.configStalenessStatus = configStalenessStatus;
  }

  public Boolean getConfigStale() {
    return configStale;
  }

  public void setConfigStale(Boolean configStale) {
    this.configStale = configStale;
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

  public ApiConfigList getConfig() {
    return config;
  }

  public void setConfig(ApiConfigList config) {
    this.config = config;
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

  public ApiRoleConfigGroupRef getRoleConfigGroupRef() {
    return roleConfigGroupRef;
  }

  public void setRoleConfigGroupRef(ApiRoleConfigGroupRef roleConfigGroupRef) {
    this.roleConfigGroupRef = roleConfigGroupRef;
  }

  public ZooKeeperServerMode getZooKeeperServerMode() {
    return zooKeeperServerMode;
  }

  public void setZooKeeperServerMode(ZooKeeperServerMode zooKeeperServerMode) {
    this.zooKeeperServerMode = zooKeeperServerMode;
  }

  public HaStatus getHaStatus() {
    return haStatus;
  }

  public void setHaStatus(HaStatus haStatus) {
    this.haStatus = haStatus;
  }

  public String getRoleUrl() {
    return roleUrl;
  }

  public void setRoleUrl(String roleUrl) {
    this.roleUrl = roleUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRole that = (ApiRole) o;
    // A role is identified by its name, type and host; its configs are compared on their own, and
    // the fields the server fills in on read (state, health, URL, ...) are left out.
    return Objects.equal(name, that.name) &&
        Objects.equal(type, that.type) &&
        Objects.equal(hostRef, that.hostRef);
  }

  @Override
  public int hashCode() {
    // Kept in step with equals through the same three fields, so two roles differing only in
    // reported state hash and compare alike, and adding the fresher one to a set that already
    // holds the other leaves the older object in place.
    return Objects.hashCode(name, type, hostRef);
  }

  @Override
  public String toString() {
    // Prints every field, including the nested config list and health checks, so output for a
    // fully populated role can be long.
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("type", type)
        .add("tags", tags)
        .add("hostRef", hostRef)
        .add("serviceRef", serviceRef)
        .add("roleState", roleState)
        .add("configStalenessStatus", configStalenessStatus)
        .add("configStale", configStale)
        .add("entityStatus", entityStatus)
        .add("maintenanceOwners", maintenanceOwners)
        .add("maintenanceMode", maintenanceMode)
        .add("commissionState", commissionState)
        .add("config", config)
        .add("healthSummary", healthSummary)
        .add("healthChecks", healthChecks)
        .add("roleConfigGroupRef", roleConfigGroupRef)
        .add("zooKeeperServerMode", zooKeeperServerMode)
        .add("haStatus", haStatus)
        .add("roleUrl", roleUrl)
        .toString();
  }
}
