/*
 * Holds one service's identity, cluster, maintenance flags and status, along with its role config
 * groups, roles, configs and Kerberos principals, and is read and written by Jackson, which
 * ignores unknown properties. The roles map is a flat index by role name, built from the groups'
 * roles by setRoleConfigGroups and extended by addRoleConfigGroup and addRole. Configs live at
 * three levels (service, role config group and role). addConfig fills them, and getRoleConfig
 * reads them back with role values taking precedence over group values, which take precedence over
 * the caller's default. Builder supplies defaults for the optional fields and delegates to the
 * full constructor.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Descriptor object for service data
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceDescriptor implements ReadOnlyServiceDescriptor {

  private String name;

  private String displayName;

  private String serviceType;

  private com.wellerix.cmf.version.Release serviceVersion;

  private Long clusterId;

  private String clusterName;

  private ConfigStalenessStatus configStalenessStatus;

  private boolean inActualMaintenanceMode;

  private boolean inEffectiveMaintenanceMode;

  private boolean hasBadClientConfigs;

  private ServiceState configuredStatus;

  /**
   * Keyed by group name, so iteration follows name order. The annotation makes Jackson use the
   * field itself, because no getter returns the whole map.
   */
  @JsonProperty
  private SortedMap<String, RoleConfigGroupDescriptor> roleConfigGroups = Maps
      .newTreeMap();

  /**
   * Entries are copied in with putAll, so roles added to a group object afterwards appear here
   * only if they go through addRole.
   */
  private Map<String, ReadOnlyRoleDescriptor> roles = Maps.newHashMap();

  /**
   * Service-level attribute-to-value pairs, filled when addConfig gets no role type, group or role
   * name.
   */
  private SortedMap<String, String> serviceConfigs = Maps.newTreeMap();

  /**
   * Role name to attribute map; getRoleConfig consults this level first.
   */
  private SortedMap<String, SortedMap<String, String>> roleConfigs = Maps
      .newTreeMap();

  /**
   * Group name to attribute map; getRoleConfig falls back to this level when the role level lacks
   * the key.
   */
  private SortedMap<String, SortedMap<String, String>> roleConfigGroupConfigs = Maps
      .newTreeMap();

  private SortedMap<String, SortedMap<String, String>> rolePrincipals = Maps
      .newTreeMap(); // roleName to <principalType, principal>

  public ServiceDescriptor() {

  }

  /**
   * Five arguments are checked for null, while clusterId, clusterName and configStalenessStatus
   * may be null. hasBadClientConfigs always starts false.
   */
  public ServiceDescriptor(String name,
                           String displayName,
                           String serviceType,
                           com.wellerix.cmf.version.Release serviceVersion,
                           Long clusterId,
                           String clusterName,
                           ServiceState configuredStatus,
                           ConfigStalenessStatus configStalenessStatus,
                           boolean inActualMaintenanceMode,
                           boolean inEffectiveMaintenanceMode) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(displayName);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(configuredStatus);
    Preconditions.checkNotNull(serviceVersion);

    this.name = name;
    this.displayName = displayName;
    this.serviceType = serviceType;
    this.serviceVersion = serviceVersion;
    this.clusterId = clusterId;
    this.clusterName = clusterName;
    this.configuredStatus = configuredStatus;
    this.configStalenessStatus = configStalenessStatus;
    this.inActualMaintenanceMode = inActualMaintenanceMode;
    this.inEffectiveMaintenanceMode = inEffectiveMaintenanceMode;
    this.hasBadClientConfigs = false;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    Preconditions.checkNotNull(name);
    this.name = name;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    Preconditions.checkNotNull(displayName);
    this.displayName = displayName;
  }

  @Override
  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    Preconditions.checkNotNull(serviceType);
    this.serviceType = serviceType;
  }

  @Override
  public Release getServiceVersion() {
    return serviceVersion;
  }

  public void setServiceVersion(Release serviceVersion) {
    Preconditions.checkNotNull(serviceVersion);
    this.serviceVersion = serviceVersion;
  }

  @Override
  public Long getClusterId() {
    return clusterId;
  }

  @Override
  public String getClusterName() {
    return clusterName;
  }

  public void setClusterId(Long clusterId) {
    this.clusterId = clusterId;
  }

  @Override
  public ConfigStalenessStatus getConfigStalenessStatus() {
    return configStalenessStatus;
  }

  public void setConfigStalenessStatus(ConfigStalenessStatus configStalenessStatus) {
    this.configStalenessStatus = configStalenessStatus;
  }

  @Override
  public boolean isInActualMaintenanceMode() {
    return inActualMaintenanceMode;
  }

  public void setInActualMaintenanceMode(boolean inActualMaintenanceMode) {
    this.inActualMaintenanceMode = inActualMaintenanceMode;
  }

  @Override
  public boolean isInEffectiveMaintenanceMode() {
    return inEffectiveMaintenanceMode;
  }

  public void setInEffectiveMaintenanceMode(boolean inEffectiveMaintenanceMode) {
    this.inEffectiveMaintenanceMode = inEffectiveMaintenanceMode;
  }

  @Override
  public ServiceState getConfiguredStatus() {
    return configuredStatus;
  }

  public void setConfiguredStatus(ServiceState configuredStatus) {
    Preconditions.checkNotNull(configuredStatus);
    this.configuredStatus = configuredStatus;
  }

  /**
   * Scans groups in name order and returns the first one whose roles contain the name, or null if
   * none do; unlike getRoleConfigDisplayNameFromRole, it does not use the roles index.
   */
  public RoleConfigGroupDescriptor getRoleConfigGroup(String roleName) {
    Preconditions.checkNotNull(roleName);

    for (RoleConfigGroupDescriptor group : roleConfigGroups.values()) {
      if (group.getRoles().containsKey(roleName)) {
        return group;
      }
    }
    return null;
  }

  @Override
  @JsonIgnore
  public Map<String, ReadOnlyRoleDescriptor> getRoles() {
    // The view is read-only for callers but still reflects later additions made through
    // addRoleConfigGroup and addRole.
    return Collections.unmodifiableMap(roles);
  }

  /**
   * Returns the live map, so caller edits change this descriptor directly; rolePrincipals, by
   * contrast, is handed out wrapped.
   */
  public SortedMap<String, String> getServiceConfigs() {
    return serviceConfigs;
  }

  public void setServiceConfigs(SortedMap<String, String> serviceConfigs) {
    Preconditions.checkNotNull(serviceConfigs);
    this.serviceConfigs = serviceConfigs;
  }

  public SortedMap<String, SortedMap<String, String>> getRoleConfigGroupConfigs() {
    return roleConfigGroupConfigs;
  }

  /**
   * Replaces all groups and rebuilds the role index from scratch. If two groups both list role
   * "r1", the one later in name order wins the index entry.
   */
  public void setRoleConfigGroups(
      SortedMap<String, RoleConfigGroupDescriptor> roleConfigGroups) {
    Preconditions.checkNotNull(roleConfigGroups);
    this.roleConfigGroups = roleConfigGroups;
    // A fresh map discards roles indexed earlier, including any added through addRole.
    this.roles = Maps.newHashMap();
    for (RoleConfigGroupDescriptor group : roleConfigGroups.values()) {
      this.roles.putAll(group.getRoles());
    }
  }

  public void setRoleConfigGroupConfigs(
      SortedMap<String, SortedMap<String, String>> roleConfigGroupConfigs) {
    Preconditions.checkNotNull(roleConfigGroupConfigs);
    this.roleConfigGroupConfigs = roleConfigGroupConfigs;
  }

  public SortedMap<String, SortedMap<String, String>> getRoleConfigs() {
    return roleConfigs;
  }

  public void setRoleConfigs(
      SortedMap<String, SortedMap<String, String>> roleConfigs) {
    Preconditions.checkNotNull(roleConfigs);
    this.roleConfigs = roleConfigs;
  }

  public SortedMap<String, SortedMap<String, String>> getRolePrincipals() {
    return Collections.unmodifiableSortedMap(rolePrincipals);
  }

  public void setRolePrincipals(
      SortedMap<String, SortedMap<String, String>> rolePrincipals) {
    Preconditions.checkNotNull(rolePrincipals);
    this.rolePrincipals = rolePrincipals;
  }

  public void addRoleConfigGroup(RoleConfigGroupDescriptor group) {
    Preconditions.checkNotNull(group);
    // Duplicate group names are rejected with IllegalArgumentException, so an existing group is
    // never silently replaced.
    Preconditions.checkArgument(!roleConfigGroups.containsKey(group.getName()),
        "Role config group with name '" + group.getName()
            + "' already exists.");
    roleConfigGroups.put(group.getName(), group);
    // A role name already indexed from another group is overwritten by this group's entry.
    roles.putAll(group.getRoles());
  }

  /**
   * The role's group must already be registered; otherwise get returns null and the call throws
   * NullPointerException before the role is indexed.
   */
  public void addRole(RoleDescriptor role) {
    // Assumes that role's reference to its group exists
    roleConfigGroups.get(role.getRoleConfigGroupName()).addRole(role);
    roles.put(role.getName(), role);
  }

  @Override
  public String getRoleConfigDisplayNameFromRole(String roleName) {
    Preconditions.checkNotNull(roleName);

    ReadOnlyRoleDescriptor role = roles.get(roleName);
    if (role == null) {
      // Unknown role: no group display name to report
      return null;
    }
    // Looks the group up by the name the role reports, so the role's group must be present in
    // roleConfigGroups for getDisplayName to be reached.
    RoleConfigGroupDescriptor roleConfigGroup = roleConfigGroups.get(role
        .getRoleConfigGroupName());
    return roleConfigGroup.getDisplayName();
  }

  /**
   * The null pattern of roleType, roleConfigGroupName and roleName picks the level: all null gives
   * service, type plus group gives group, and role alone gives role. Any other combination stores
   * nothing. For example ("port", "8080", null, null, "r1") sets roleConfigs["r1"]["port"] to
   * "8080". roleType is only tested for null and is never stored.
   */
  public void addConfig(String attr, String value, String roleType,
      String roleConfigGroupName, String roleName) {
    SortedMap<String, String> configs;
    if (roleType == null && roleConfigGroupName == null && roleName == null) {
      serviceConfigs.put(attr, value);
    } else if (roleType != null && roleConfigGroupName != null && roleName == null) {
      configs = roleConfigGroupConfigs.get(roleConfigGroupName);
      // The inner map is created on first use as a TreeMap, so attributes stay sorted like the
      // outer maps.
      if (configs == null) {
        configs = new TreeMap<String, String>();
        roleConfigGroupConfigs.put(roleConfigGroupName, configs);
      }
      configs.put(attr, value);
    } else if (roleType == null && roleConfigGroupName == null && roleName != null) {
      configs = roleConfigs.get(roleName);
      if (configs == null) {
        configs = new TreeMap<String, String>();
        roleConfigs.put(roleName, configs);
      }
      configs.put(attr, value);
    }
  }

  /**
   * Creates the role's principal map on first use; a second call with the same role and principal
   * type replaces the earlier value.
   */
  public void addKerberosPrincipal(String principalType, String value,
      String roleName) {
    Preconditions.checkNotNull(principalType);
    Preconditions.checkNotNull(value);
    Preconditions.checkNotNull(roleName);

    SortedMap<String, String> principals = rolePrincipals.get(roleName);
    if (principals == null) {
      principals = new TreeMap<String, String>();
      rolePrincipals.put(roleName, principals);
    }
    principals.put(principalType, value);
  }

  public String getKerberosPrincipal(String roleName, String principalType) {
    Preconditions.checkNotNull(principalType);
    Preconditions.checkNotNull(roleName);

    // Returns null when either the role or the principal type is absent.
    if (rolePrincipals.containsKey(roleName)) {
      SortedMap<String, String> principals = rolePrincipals.get(roleName);
      if (principals.containsKey(principalType)) {
        return principals.get(principalType);
      }
    }
    return null;
  }

  /**
   * Return the service config value for a key, if the service config is not
   * set, return the given default value.
   */
  public String getServiceConfig(String config, String defaultValue) {
    Preconditions.checkNotNull(config);

    // containsKey is used rather than a null check on get, so a key explicitly mapped to null
    // returns null instead of the default.
    if (serviceConfigs.containsKey(config)) {
      return serviceConfigs.get(config);
    }

    return defaultValue;
  }

  /**
   * Return the role config value for a key, if the role config is not set,
   * return the value from the role's role config group if set, if not,
   * return the given default value.
   */
  public String getRoleConfig(String roleName, String roleType,
      String roleConfigGroupName, String config, String defaultValue) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(roleConfigGroupName);
    Preconditions.checkNotNull(config);

    // Example: if role "r1" has no "heap" entry and group "g1" maps "heap" to "1g", the result is
    // "1g"; if neither has it, defaultValue comes back. roleType must be non-null but plays no
    // part in the lookup.
    SortedMap<String, String> roleConfs = roleConfigs.get(roleName);
    if (roleConfs != null && roleConfs.containsKey(config)) {
      return roleConfs.get(config);
    }

    SortedMap<String, String> roleConfigGroupConfs = roleConfigGroupConfigs
        .get(roleConfigGroupName);
    if (roleConfigGroupConfs != null && roleConfigGroupConfs.containsKey(config)) {
      return roleConfigGroupConfs.get(config);
    }

    return defaultValue;
  }

  /**
   * Only the four constructor arguments are required; the setters return this so calls can be
   * chained. Passing null to setConfiguredStatus makes build throw, because the constructor checks
   * that value.
   */
  public static class Builder {
    private final String serviceName;

    private final String serviceDisplayName;

    private final String serviceType;

    private final Release serviceVersion;

    private Long clusterId;

    private String clusterName;

    /**
     * Defaults used by build when the matching setter is never called.
     */
    private ConfigStalenessStatus stalenessStatus = ConfigStalenessStatus.FRESH;

    private boolean inActualMaintenanceMode = false;

    private boolean inEffectiveMaintenanceMode = false;

    private ServiceState configuredStatus = ServiceState.UNKNOWN;

    public Builder(String serviceName, String serviceDisplayName,
                   String serviceType, Release serviceVersion) {
      Preconditions.checkNotNull(serviceName);
      Preconditions.checkNotNull(serviceDisplayName);
      Preconditions.checkNotNull(serviceType);
      Preconditions.checkNotNull(serviceVersion);

      this.serviceName = serviceName;
      this.serviceDisplayName = serviceDisplayName;
      this.serviceType = serviceType;
      this.serviceVersion = serviceVersion;
    }

    public Builder setClusterId(Long clusterId) {
      this.clusterId = clusterId;
      return this;
    }

    public Builder setClusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    public Builder setStalenessStatus(ConfigStalenessStatus stalenessStatus) {
      this.stalenessStatus = stalenessStatus;
      return this;
    }

    public Builder setInActualMaintenanceMode(boolean inActualMaintenanceMode) {
      this.inActualMaintenanceMode = inActualMaintenanceMode;
      return this;
    }

    public Builder setInEffectiveMaintenanceMode(boolean inEffectiveMaintenanceMode) {
      this.inEffectiveMaintenanceMode = inEffectiveMaintenanceMode;
      return this;
    }

    public Builder setConfiguredStatus(ServiceState configuredStatus) {
      this.configuredStatus = configuredStatus;
      return this;
    }

    public ServiceDescriptor build() {
      return new ServiceDescriptor(serviceName, serviceDisplayName,
          serviceType, serviceVersion, clusterId, clusterName, configuredStatus,
          stalenessStatus, inActualMaintenanceMode, inEffectiveMaintenanceMode);
    }
  }

  /**
   * Changed only through setBadClientConfigs; constructed descriptors report false.
   */
  @Override
  public boolean hasBadClientConfigs() {
    return hasBadClientConfigs;
  }

  public void setBadClientConfigs(boolean hasBadClientConfigs) {
    this.hasBadClientConfigs = hasBadClientConfigs;
  }
}
