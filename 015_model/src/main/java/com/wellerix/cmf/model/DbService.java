package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A service with its roles, config revisions, client config and maintenance state. Equality and
 * hash use only the name, so renaming a service held in a hash set strands it in the wrong bucket.
 */
@Audited
public class DbService implements DbBase, DbExclusiveLock, ConfigValueProvider,
    DbServiceConfigProvider, DbConfigRevisionOwner, Maintainable {
  /** Orders services by name. */
  public static final Comparator<DbService> COMPARE_BY_NAME = new Comparator<DbService>() {
    @Override
    public int compare(DbService a, DbService b) {
      return a.getName().compareTo(b.getName());
    }
  };

  /** Orders services by display name, then by name. */
  public static final Comparator<DbService> COMPARE_BY_DISPLAY_NAME =
      new Comparator<DbService>() {
        @Override
        public int compare(DbService a, DbService b) {
          int ret = a.getDisplayName().compareTo(b.getDisplayName());
          return ret != 0 ? ret : a.getName().compareTo(b.getName());
        }
      };


  public static final String CDH_VERSION = "CDH_VERSION";
  /**
   * A letter or underscore, then up to 63 letters, digits, dashes or underscores, so names run 1
   * to 64 characters.
   */
  public static final String VALID_IDENTIFIER_RE =
      "[_A-Za-z][-_A-Za-z0-9]{0,63}";
  public static final Pattern VALID_IDENTIFIER =
      Pattern.compile(VALID_IDENTIFIER_RE);
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  /** Bumped to make concurrent commands on this entity conflict; see DbExclusiveLock. */
  @NotAudited
  private Long exclusiveLockVersion = 0L;
  private String serviceType;
  private String name;
  private String displayName;
  /** The release the service runs, when it differs from its cluster's, as "PRODUCT VERSION". */
  private String serviceVersion;
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbRole> roles = new HashSet<DbRole>();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbCommand> activeCommands = new HashSet<DbCommand>();
  /** The data contexts that use this service as one of their base services. */
  @NotAudited
  private Set<DbDataContext> dataContexts = new HashSet<DbDataContext>();
  /** The generation of the service type's handler (its descriptor) the service was made with. */
  private long generation;
  @NotAudited
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbConfigRevision currentConfigRevision;
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbConfigRevision> configRevisions = new HashSet<DbConfigRevision>();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbConfigRevision> visibleConfigRevisions = new HashSet<DbConfigRevision>();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbClientConfig> clientConfigs = new HashSet<DbClientConfig>();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbRoleConfigGroup> roleConfigGroups = new HashSet<DbRoleConfigGroup>();
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCluster cluster;
  private EntityStateSupport maintainable = new EntityStateSupport();

  DbService() {
  }

  @VisibleForTesting
  public DbService(String name, String serviceType) {
    this(null, name, serviceType);
  }

  /**
   * A service that runs the given release rather than its cluster's CDH release.
   */
  public DbService(DbCluster cluster, String name, String serviceType,
      Release serviceVersion) {
    this(cluster, name, serviceType);
    this.serviceVersion = serviceVersion == null ? null : serviceVersion.toString();
  }

  public DbService(DbCluster cluster, String name, String serviceType) {
    this.name = name;
    this.displayName = name;
    this.cluster = cluster;
    this.serviceType = serviceType;
    // Every new service starts with a visible base revision, so the config delegate methods below
    // have a current revision to call into.
    DbConfigRevision base = new DbConfigRevision(null, "Base revision");
    base.setVisible(true);
    addConfigRevision(base);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("id", id)
        .add("name", name).add("serviceType", serviceType)
        .add("optimisticLockVersion", optimisticLockVersion)
        .add("cluster", cluster)
        .add("maintenanceCount", maintainable.getCount()).toString();
  }

  public ImmutableList<String> toCLI() {
    // A service without a cluster gets an empty string as its last argument, so the list always
    // has four entries.
    return ImmutableList.of("createservice", name, serviceType,
        cluster == null ? "" : cluster.getName());
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  public DbCluster getCluster() {
    return cluster;
  }

  public void setCluster(DbCluster cluster) {
    this.cluster = cluster;
  }

  public String getServiceType() {
    return serviceType;
  }

  public void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  /**
   * The release the service was made with, else its cluster's CDH release; a service without a
   * cluster (the management service) runs the management release.
   */
  public Release getServiceVersion() {
    if (serviceVersion != null) {
      return Release.parse(serviceVersion);
    }
    return getCluster() == null ? CmReleases.MGMT : getCluster().getCdhVersion();
  }

  public void setRoles(Set<DbRole> roles) {
    this.roles = roles;
  }

  @JsonIgnore
  public Set<DbRole> getRoles() {
    return roles;
  }

  private Long getMaintenanceCount() {
    return maintainable.getCount();
  }

  private void setMaintenanceCount(Long maintenanceCount) {
    maintainable.setCount(maintenanceCount);
  }

  @Override
  public void enterMaintenanceMode() {
    maintainable.enterSpecialState();
  }

  @Override
  public void leaveMaintenanceMode() {
    maintainable.leaveSpecialState();
  }

  @Override
  public EntityType<DbService> getEntityType() {
    return EntityType.SERVICE;
  }

  /**
   * Returns a MaintenanceMode object that includes the Cluster's maintenance
   * mode. Do not store this return value into the database because it includes
   * the Cluster entity.
   */
  @Override
  public MaintenanceMode checkMaintenanceMode() {
    // Starts from off and merges in the cluster's state, so a service counts as in maintenance
    // when its cluster is, even if its own count is zero.
    MaintenanceMode mm = MaintenanceMode.off(this);
    if (getCluster() != null) {
      mm.include(getCluster().checkMaintenanceMode());
    }
    if (maintainable.isSpecialState()) {
      mm.addOwner(this);
    }
    return mm;
  }

  public Set<DbRole> getRolesWithType(String roleType) {
    ImmutableSet.Builder<DbRole> ret = ImmutableSet.builder();
    for (DbRole r : roles) {
      if (r.getRoleType().equals(roleType)) {
        ret.add(r);
      }
    }
    return ret.build();
  }

  public DbRole getSingleRoleWithType(String roleType) {
    Set<DbRole> ret = getRolesWithType(roleType);
    if (ret.isEmpty()) {
      return null;
    } else if (ret.size() > 1) {
      // A role type with more than one instance is a caller error here, not a case where any one
      // instance is picked.
      throw new IllegalArgumentException("There is more than one role with "
          + "roletype: " + roleType);
    }
    return ret.iterator().next();
  }

  public DbRole getRoleWithId(long id) {
    // TODO - add Map from ID -> Role for faster access
    for (DbRole r : roles) {
      // Compares with ==, which unboxes the role id, so a role that has no id yet throws
      // NullPointerException.
      if (r.getId() == id) {
        return r;
      }
    }
    return null;
  }

  public DbRole getRoleWithName(String roleName) {
    // TODO - add Map from name -> Role for faster access
    for (DbRole r : roles) {
      if (r.getName().equals(roleName)) {
        return r;
      }
    }
    return null;
  }

  public Map<String, Set<DbRole>> getRolesByType() {
    Map<String, Set<DbRole>> rolesByType = Maps.newHashMap();
    for (DbRole r : roles) {
      String roleType = r.getRoleType();
      Set<DbRole> rolesWithType = rolesByType.get(roleType);
      if (rolesWithType == null) {
        rolesWithType = Sets.newHashSet();
        rolesByType.put(roleType, rolesWithType);
      }
      rolesWithType.add(r);
    }
    return rolesByType;
  }

  public boolean addRole(DbRole role) {
    if (roles.add(role)) {
      role.setService(this);
      // A role that has no group yet joins the base group of its type, where there is one.
      DbRoleConfigGroup base = role.getRoleConfigGroup() == null
          ? findBaseRoleConfigGroup(role.getRoleType()) : null;
      if (base != null) {
        base.addRole(role);
      }
      return true;
    }
    return false;
  }

  public DbRole removeRole(DbRole role) {
    // Configs are dropped from every revision before the role leaves the set, and they are dropped
    // even if the role was not in this service.
    removeConfigsForRole(role);
    if (roles.remove(role)) {
      removeClientConfigsForRole(role);
      return role;
    }
    return null;
  }

  /**
   * Takes the client configs that the removed role needed off its host: those with the role as
   * gateway, and the service's others when no other role of the service is left on the host.
   */
  private void removeClientConfigsForRole(DbRole role) {
    DbHost host = role.getHost();
    if (host == null) {
      return;
    }
    boolean otherRolesOnHost = false;
    for (DbRole r : host.getRoles()) {
      if (!r.equals(role) && this.equals(r.getService())) {
        otherRolesOnHost = true;
      }
    }
    for (DbClientConfig cc : ImmutableList.copyOf(clientConfigs)) {
      if (role.equals(cc.getGateway())) {
        for (DbHost h : ImmutableList.copyOf(cc.getHosts())) {
          cc.removeHost(h);
        }
        clientConfigs.remove(cc);
      } else if (cc.getGateway() == null && !otherRolesOnHost) {
        cc.removeHost(host);
      }
    }
  }

  /**
   * Physically remove a specific role's configs from all revisions.
   */
  public void removeConfigsForRole(DbRole role) {
    for (DbConfigRevision rev : getConfigRevisions()) {
      // Walks the immutable view, so removing from the revision inside the loop does not disturb
      // the iteration.
      for (DbConfig c : rev.getImmutableConfigs()) {
        // Matches by id rather than by object; a role with a null id throws NullPointerException
        // here.
        if (c.getRole() != null && c.getRole().getId().equals(role.getId())) {
          rev.removeConfig(c);
        }
      }
    }
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Validate a service, role, host, etc. name.
   */
  public static void validateIdentifier(String what, String name) {
    // The whole name must match; a null name throws NullPointerException rather than
    // IllegalArgumentException.
    if (!VALID_IDENTIFIER.matcher(name).matches()) {
      throw new IllegalArgumentException(
          String.format("Invalid %s name (must match \"%s\"): %s", what,
              DbService.VALID_IDENTIFIER_RE, name));
    }
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setActiveCommands(Set<DbCommand> activeCommands) {
    this.activeCommands = activeCommands;
  }

  public Set<DbCommand> getActiveCommands() {
    return activeCommands;
  }

  @Override
  public DbConfigRevision getCurrentConfigRevision() {
    return currentConfigRevision;
  }

  @Override
  public void setCurrentConfigRevision(DbConfigRevision configRevision) {
    this.currentConfigRevision = configRevision;
  }

  @Override
  public Set<DbConfigRevision> getConfigRevisions() {
    return configRevisions;
  }

  @Override
  public void setConfigRevisions(Set<DbConfigRevision> configRevisions) {
    this.configRevisions = configRevisions;
  }

  @Override
  public Set<DbConfigRevision> getVisibleConfigRevisions() {
    return visibleConfigRevisions;
  }

  @Override
  public void setVisibleConfigRevisions(
      Set<DbConfigRevision> visibleConfigRevisions) {
    this.visibleConfigRevisions = visibleConfigRevisions;
  }

  @Override
  public boolean addConfigRevision(DbConfigRevision configRevision) {
    // The old owner is kept so it can be restored if the set already holds an equal revision,
    // which leaves that revision unchanged.
    DbService currService = configRevision.getService();
    configRevision.setService(this);
    if (configRevisions.add(configRevision)) {
      if (configRevision.isVisible()) {
        visibleConfigRevisions.add(configRevision);
      }
      // Any newly added revision becomes the current one.
      currentConfigRevision = configRevision;
      return true;
    }
    configRevision.setService(currService);
    return false;
  }

  @Override
  public DbConfigRevisionOwner.Context getContext() {
    return DbConfigRevisionOwner.Context.SERVICE;
  }

  public Set<DbClientConfig> getClientConfigs() {
    return clientConfigs;
  }

  public boolean addClientConfig(DbClientConfig clientConfig) {
    clientConfig.setService(this);
    return clientConfigs.add(clientConfig);
  }

  public boolean removeClientConfig(DbClientConfig clientConfig) {
    return clientConfigs.remove(clientConfig);
  }

  void setClientConfigs(Set<DbClientConfig> clientConfigs) {
    this.clientConfigs = clientConfigs;
  }

  /**
   * Returns a client configuration entity associated with this service.
   * Will return null if one does not exists.
   */
  public DbClientConfig getClientConfig() {
    // Only one client config is expected; with more than one, the choice depends on set iteration
    // order.
    return clientConfigs.isEmpty() ? null : clientConfigs.iterator().next();
  }

  /**
   * Associate a client configuration object with this service. Setting to null
   * will effectively clear any existing association. Setting a new object will
   * replace any previous values if they exist.
   */
  public void setClientConfig(DbClientConfig clientConfig) {
    // Clearing first keeps at most one entry, and passing null leaves none.
    clientConfigs.clear();
    if (clientConfig != null) {
      clientConfig.setService(this);
      clientConfigs.add(clientConfig);
    }
  }

  public Set<DbCommand> getActiveTopLevelCommands() {
    // This is a live filtered view: later changes to the active commands show up in it, and only
    // active commands without a parent pass.
    return Sets.filter(getActiveCommands(), new Predicate<DbCommand>() {
      @Override
      public boolean apply(DbCommand input) {
        return input.isActive() && input.getParent() == null;
      }
    });
  }

  /**
   * Return the count of role instances for the given roleType.
   */
  public int getRoleInstanceCountOfRoleType(String roleType) {
    int count = 0;
    for (DbRole r : getRoles()) {
      if (r.getRoleType().equals(roleType)) {
        count++;
      }
    }
    return count;
  }

  @JsonProperty
  public boolean hasStoppedRoles() {
    for (DbRole role : getRoles()) {
      if (role.getConfiguredStatusEnum() == RoleState.STOPPED) {
        return true;
      }
    }
    return false;
  }

  @JsonProperty
  public boolean hasRunningRoles() {
    for (DbRole role : getRoles()) {
      if (role.getConfiguredStatusEnum() == RoleState.RUNNING) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get a set where each entry is unique combination of role type and hostId.
   */
  public Set<String> getRoleTypeHostIds() {
    Set<DbRole> roles = getRoles();
    Set<String> result = new HashSet<String>();

    for (DbRole role : roles) {
      // Role type and host id are joined with a dash, for example "DATANODE-7". Because names may
      // contain dashes, different pairs could produce the same string.
      result.add(role.getRoleType() + '-' + role.getHost().getId());
    }

    return result;
  }

  /**
   * Returns a list of configuration objects with the value overridden at a
   * role-level.
   *
   * Algorithm:
   *
   * 1) Fetch all role level overridden for argument config name and role type
   */
  public List<DbConfig> getRoleLevelOverrides(String configName,
      String roleType) {
    List<DbConfig> ret = Lists.newArrayList();
    // Only the current revision is searched. A null roleType matches nothing.
    for (DbConfig c : getConfigs()) {
      if (c.getAttr().equals(configName)
          && c.getRole() != null
          && roleType != null
          && roleType.equals(c.getRole().getRoleType())) {
        ret.add(c);
      }
    }
    return ret;
  }

  // === Delegate methods to currentConfigRevision

  @Override
  public boolean addConfig(DbConfig config) {
    // The config methods below all act on the current revision.
    return currentConfigRevision.addConfig(config);
  }

  @Override
  public DbConfig removeConfig(DbConfig config) {
    return currentConfigRevision.removeConfig(config);
  }

  @Override
  public DbConfig getServiceConfig(String key) {
    return currentConfigRevision.getServiceConfig(key);
  }

  @Override
  public DbConfig getServiceConfig(String roleType, String key) {
    return currentConfigRevision.getServiceConfig(roleType, key);
  }

  @Override
  public DbConfig getServiceConfig(DbRole role, String key) {
    return currentConfigRevision.getServiceConfig(role, key);
  }

  @Override
  public DbConfig getServiceConfig(DbRoleConfigGroup group, String key) {
    return currentConfigRevision.getServiceConfig(group, key);
  }

  @Override
  public Map<String, String> getServiceConfigsMap(DbRoleConfigGroup group) {
    return currentConfigRevision.getServiceConfigsMap(group);
  }

  @Override
  public Set<DbRole> getRolesWithOverrides() {
    return currentConfigRevision.getRolesWithOverrides();
  }

  /**
   * The roles with a role-level config of an attribute other than the given ones.
   */
  public Set<DbRole> getRolesWithOverrides(Set<String> excludedConfigNames) {
    Set<DbRole> ret = Sets.newHashSet();
    for (DbConfig c : getConfigs()) {
      if (c.getRole() != null && !excludedConfigNames.contains(c.getAttr())) {
        ret.add(c.getRole());
      }
    }
    return ret;
  }

  @Override
  public Set<DbConfig> getConfigs() {
    return currentConfigRevision.getConfigs();
  }

  @Override
  public Set<DbConfig> getImmutableConfigs() {
    return currentConfigRevision.getImmutableConfigs();
  }

  @Override
  public Collection<DbConfig> getServiceConfigs() {
    return currentConfigRevision.getServiceConfigs();
  }

  @Override
  public Map<String, String> getServiceConfigsMap() {
    return currentConfigRevision.getServiceConfigsMap();
  }

  @Override
  public Map<String, String> getServiceConfigsMap(String roleType) {
    return currentConfigRevision.getServiceConfigsMap(roleType);
  }

  @Override
  public long getCacheBustingId() {
    return currentConfigRevision.getCacheBustingId();
  }

  // === Role config groups

  @JsonIgnore
  public Set<DbRoleConfigGroup> getRoleConfigGroups() {
    return roleConfigGroups;
  }

  public void setRoleConfigGroups(Set<DbRoleConfigGroup> roleConfigGroups) {
    this.roleConfigGroups = roleConfigGroups;
  }

  /**
   * Ties the group to this service; returns false, leaving the group as it was, when the service
   * already holds a group of that name.
   */
  public boolean addRoleConfigGroup(DbRoleConfigGroup group) {
    Preconditions.checkArgument(
        !group.isBase() || findBaseRoleConfigGroup(group.getRoleType()) == null,
        "Service already has a base role config group for role type " + group.getRoleType());
    if (roleConfigGroups.contains(group)) {
      return false;
    }
    group.setService(this);
    return roleConfigGroups.add(group);
  }

  public DbRoleConfigGroup removeRoleConfigGroup(DbRoleConfigGroup group) {
    Preconditions.checkArgument(group.getRoles().isEmpty(),
        "Role config group " + group.getName() + " still has roles");
    if (roleConfigGroups.remove(group)) {
      return group;
    }
    return null;
  }

  /**
   * The base group of the role type, or null when the role type's groups have no base group;
   * IllegalStateException when the service has no group of the role type at all.
   */
  public DbRoleConfigGroup getBaseRoleConfigGroup(String roleType) {
    DbRoleConfigGroup g = findBaseRoleConfigGroup(roleType);
    if (g == null && getRoleConfigGroups(roleType).isEmpty()) {
      throw new IllegalStateException("No role config group with role type " + roleType);
    }
    return g;
  }

  private DbRoleConfigGroup findBaseRoleConfigGroup(String roleType) {
    for (DbRoleConfigGroup g : roleConfigGroups) {
      if (g.isBase() && g.getRoleType().equals(roleType)) {
        return g;
      }
    }
    return null;
  }

  /**
   * The groups of the role type.
   */
  public Set<DbRoleConfigGroup> getRoleConfigGroups(String roleType) {
    Set<DbRoleConfigGroup> ret = Sets.newHashSet();
    for (DbRoleConfigGroup g : roleConfigGroups) {
      if (g.getRoleType().equals(roleType)) {
        ret.add(g);
      }
    }
    return ret;
  }

  /**
   * The base group of the role type, made and added first when the service has none.
   */
  public DbRoleConfigGroup getOrCreateRoleConfigGroup(String roleType) {
    DbRoleConfigGroup g = findBaseRoleConfigGroup(roleType);
    if (g == null) {
      g = new DbRoleConfigGroup(roleType,
          DbRoleConfigGroup.getBaseName(this, roleType));
      g.setBase(true);
      addRoleConfigGroup(g);
    }
    return g;
  }

  /**
   * The one group of the role type; IllegalStateException when there is none or several.
   */
  public DbRoleConfigGroup getSingleRoleConfigGroup(String roleType) {
    DbRoleConfigGroup ret = null;
    for (DbRoleConfigGroup g : roleConfigGroups) {
      if (g.getRoleType().equals(roleType)) {
        if (ret != null) {
          throw new IllegalStateException(
              "More than one role config group with role type " + roleType);
        }
        ret = g;
      }
    }
    if (ret == null) {
      throw new IllegalStateException("No role config group with role type " + roleType);
    }
    return ret;
  }

  /**
   * The role-level configs of the attribute that belong to roles of the type in the group.
   */
  public List<DbConfig> getRoleLevelOverridesForGroup(String configName,
      String roleType, DbRoleConfigGroup group) {
    List<DbConfig> ret = Lists.newArrayList();
    for (DbConfig c : getRoleLevelOverrides(configName, roleType)) {
      if (Objects.equal(group, c.getRole().getRoleConfigGroup())) {
        ret.add(c);
      }
    }
    return ret;
  }

  /**
   * The stalest configuration status of the service's roles; FRESH without roles.
   */
  @JsonIgnore
  public ConfigStalenessStatus getConfigStalenessStatus() {
    ConfigStalenessStatus ret = ConfigStalenessStatus.FRESH;
    for (DbRole role : getRoles()) {
      ret = ret.computeStalest(role.getConfigStalenessStatus());
    }
    return ret;
  }

  public boolean isConfigStale() {
    // Stale if any role is running with a stale configuration.
    for (DbRole role : getRoles()) {
      RoleState roleState = role.getConfiguredStatusEnum();
      // The role's state decides whether a stale flag counts; the shown code only checks that it
      // is running with stale configuration.
      if (roleState.isRunningWithStaleConfig(role.isConfigStale())) {
          return true;
      }
    }
    return false;
  }


  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbService)) {
      return false;
    }
    DbService other = (DbService) obj;
    return Objects.equal(this.name, other.getName());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  // === ConfigValueProvider

  @Override
  public String getConfigValue(String templateName) {
    DbConfig c = getServiceConfig(templateName);
    return c == null ? null : c.getValue();
  }

  @Override
  public Release getConfigRelease() {
    return getServiceVersion();
  }

  /**
   * The service-wide configs.
   */
  @Override
  @JsonIgnore
  public Collection<DbConfig> getEffectiveConfigs() {
    return getServiceConfigs();
  }

  @Override
  public void incrementExclusiveLockVersion() {
    exclusiveLockVersion = exclusiveLockVersion == null ? 1L : exclusiveLockVersion + 1;
  }

  public Long getExclusiveLockVersion() {
    return exclusiveLockVersion;
  }

  public void setExclusiveLockVersion(Long exclusiveLockVersion) {
    this.exclusiveLockVersion = exclusiveLockVersion;
  }

  public void setServiceVersion(Release serviceVersion) {
    this.serviceVersion = serviceVersion == null ? null : serviceVersion.toString();
  }

  /**
   * The release the service was made with, as stored; null when it follows its cluster.
   */
  public String getServiceVersionForDb() {
    return serviceVersion;
  }

  public void setServiceVersionForDb(String serviceVersion) {
    this.serviceVersion = serviceVersion;
  }

  /**
   * The service-wide configs, as attribute to value.
   */
  @JsonIgnore
  public Map<String, String> getConfigsMap() {
    return getServiceConfigsMap();
  }

  /**
   * The command runs on this service; an active one joins the service's active commands.
   */
  public void addCommand(DbCommand command) {
    command.setService(this);
    if (command.isActive()) {
      activeCommands.add(command);
    }
  }

  @JsonIgnore
  public Set<DbDataContext> getDataContexts() {
    return dataContexts;
  }

  public void setDataContexts(Set<DbDataContext> dataContexts) {
    this.dataContexts = dataContexts;
  }

  public long getGeneration() {
    return generation;
  }

  public void setGeneration(long generation) {
    this.generation = generation;
  }
}
