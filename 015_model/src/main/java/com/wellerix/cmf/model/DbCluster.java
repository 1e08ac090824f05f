package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A cluster: its hosts, services, host templates, the parcel releases it manages and has
 * activated, and its CDH version. A cluster made from a data context is a compute cluster that
 * reads the data of the context's base cluster. Equality and hash use only the name.
 */
@Audited
public class DbCluster implements DbBase, DbExclusiveLock, Maintainable {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  /** Bumped to make concurrent commands on this entity conflict; see DbExclusiveLock. */
  @NotAudited
  private Long exclusiveLockVersion = 0L;
  private String name;
  private String displayName;
  /** The CDH major version. */
  private Long version;
  /** The full CDH version, such as "5.5.0". */
  private String fullVersion;
  private String uuid;
  private ClusterType clusterType = ClusterType.BASE_CLUSTER;
  @NotAudited
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbDataContext fromDataContext;
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbHost> hosts = Sets.newHashSet();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbService> services = Sets.newHashSet();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbHostTemplate> hostTemplates = Sets.newHashSet();
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbRelease> activatedReleases = Sets.newHashSet();
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbRelease> managedReleases = Sets.newHashSet();
  /** Releases undistributed from the cluster, which automatic distribution leaves alone. */
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbRelease> undistributedReleases = Sets.newHashSet();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbClientConfig> clientConfigs = Sets.newHashSet();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbCommand> activeCommands = Sets.newHashSet();
  private EntityStateSupport maintainable = new EntityStateSupport();

  public DbCluster() {
  }

  /**
   * A cluster of the CDH major version; the same as a release of that major version.
   */
  public DbCluster(String name, long version) {
    this(name, CdhReleases.of(version));
  }

  /**
   * Throws IllegalArgumentException for a release that is no CDH release.
   */
  public DbCluster(String name, Release cdhVersion) {
    this.name = name;
    this.uuid = generateUuid();
    setCdhVersion(cdhVersion);
  }

  /**
   * A compute cluster that reads its data through the context.
   */
  public DbCluster(String name, Release cdhVersion, DbDataContext dataContext) {
    this(name, cdhVersion);
    setFromDataContext(dataContext);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("version", version)
        .add("fullVersion", fullVersion)
        .add("clusterType", clusterType)
        .add("maintenanceCount", maintainable.getCount())
        .toString();
  }

  public ImmutableList<String> toCLI() {
    return ImmutableList.of("createcluster", name, String.valueOf(version));
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The display name, or the name when none is set.
   */
  public String getDisplayName() {
    return displayName == null ? name : displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * The CDH major version.
   */
  public Long getVersion() {
    return version;
  }

  public void setVersion(Long version) {
    this.version = version;
  }

  public String getFullVersion() {
    return fullVersion;
  }

  public void setFullVersion(String fullVersion) {
    this.fullVersion = fullVersion;
  }

  /**
   * The CDH release, read from the full version, or from the major version alone when there is
   * no full version.
   */
  @JsonIgnore
  public Release getCdhVersion() {
    if (fullVersion != null) {
      return Release.parse(CdhReleases.PRODUCT, fullVersion);
    }
    return version == null ? null : CdhReleases.of(version);
  }

  /**
   * Throws IllegalArgumentException for a release that is no CDH release.
   */
  public void setCdhVersion(Release cdhVersion) {
    Preconditions.checkArgument(
        Release.sameProduct(CdhReleases.PRODUCT, cdhVersion.getProduct()),
        "Not a CDH release: %s", cdhVersion);
    this.version = cdhVersion.major();
    this.fullVersion = cdhVersion.getVersion().toString();
  }

  /**
   * The CDH release as "CDH 5.5.0", kept in CLUSTERS.CDH_VERSION, where the server's start-up
   * checks read it.
   */
  @ChangeAffectsProcess
  private String getCdhVersionForDb() {
    Release release = getCdhVersion();
    return release == null ? null : release.toString();
  }

  /**
   * The column only mirrors the version columns, which are read instead.
   */
  private void setCdhVersionForDb(String cdhRelease) {
  }

  public String getUuid() {
    return uuid;
  }

  /**
   * Sets the UUID of a cluster that has none; throws IllegalStateException otherwise.
   */
  public void setUuid(String uuid) {
    Preconditions.checkState(this.uuid == null,
        "The UUID of cluster %s is already set", name);
    this.uuid = uuid;
  }

  /**
   * Removes the UUID, as a cluster saved before clusters had one holds none.
   */
  public void clearUuid() {
    this.uuid = null;
  }

  public ClusterType getClusterType() {
    return clusterType;
  }

  public void setClusterType(ClusterType clusterType) {
    this.clusterType = clusterType;
  }

  @JsonIgnore
  public boolean isCompute() {
    return clusterType == ClusterType.COMPUTE_CLUSTER;
  }

  @JsonIgnore
  public boolean isProxy() {
    return clusterType == ClusterType.PROXY_CLUSTER;
  }

  public DbDataContext getFromDataContext() {
    return fromDataContext;
  }

  /**
   * A cluster with a data context is a compute cluster.
   */
  public void setFromDataContext(DbDataContext fromDataContext) {
    this.fromDataContext = fromDataContext;
    if (fromDataContext != null) {
      this.clusterType = ClusterType.COMPUTE_CLUSTER;
    }
  }

  // Hosts

  public Set<DbHost> getHosts() {
    return hosts;
  }

  public void setHosts(Set<DbHost> hosts) {
    this.hosts = hosts;
  }

  @JsonIgnore
  public List<String> getHostNames() {
    List<String> ret = Lists.newArrayList();
    for (DbHost h : hosts) {
      ret.add(h.getName());
    }
    return ret;
  }

  public boolean addHost(DbHost host) {
    if (hosts.add(host)) {
      host.setCluster(this);
      return true;
    }
    return false;
  }

  /**
   * Takes the host out of the cluster and out of the cluster's client configs; a client config
   * that no host refers to any more leaves the cluster.
   */
  public DbHost removeHost(DbHost host) {
    if (!hosts.remove(host)) {
      return null;
    }
    host.setCluster(null);
    for (Iterator<DbClientConfig> it = clientConfigs.iterator(); it.hasNext();) {
      DbClientConfig cc = it.next();
      cc.removeHost(host);
      if (cc.getHosts().isEmpty()) {
        it.remove();
      }
    }
    return host;
  }

  // Services

  public Set<DbService> getServices() {
    return services;
  }

  public void setServices(Set<DbService> services) {
    this.services = services;
  }

  /**
   * All roles of all services of the cluster.
   */
  @JsonIgnore
  public Set<DbRole> getAllRoles() {
    Set<DbRole> ret = Sets.newHashSet();
    for (DbService s : services) {
      ret.addAll(s.getRoles());
    }
    return ret;
  }

  // Host templates

  public Set<DbHostTemplate> getHostTemplates() {
    return hostTemplates;
  }

  public void setHostTemplates(Set<DbHostTemplate> hostTemplates) {
    this.hostTemplates = hostTemplates;
  }

  public boolean addHostTemplate(DbHostTemplate hostTemplate) {
    if (hostTemplates.add(hostTemplate)) {
      hostTemplate.setCluster(this);
      return true;
    }
    return false;
  }

  public DbHostTemplate removeHostTemplate(DbHostTemplate hostTemplate) {
    if (hostTemplates.remove(hostTemplate)) {
      return hostTemplate;
    }
    return null;
  }

  // Releases (parcels)

  @ChangeAffectsProcess
  public Set<DbRelease> getActivatedReleases() {
    return activatedReleases;
  }

  public void setActivatedReleases(Set<DbRelease> activatedReleases) {
    this.activatedReleases = Sets.newHashSet(activatedReleases);
  }

  public boolean addActivatedRelease(DbRelease release) {
    return activatedReleases.add(release);
  }

  public DbRelease removeActivatedRelease(DbRelease release) {
    return activatedReleases.remove(release) ? release : null;
  }

  public Set<DbRelease> getManagedReleases() {
    return managedReleases;
  }

  public void setManagedReleases(Set<DbRelease> managedReleases) {
    this.managedReleases = Sets.newHashSet(managedReleases);
  }

  public boolean addManagedRelease(DbRelease release) {
    return managedReleases.add(release);
  }

  public DbRelease removeManagedRelease(DbRelease release) {
    return managedReleases.remove(release) ? release : null;
  }

  // Client configs

  public Set<DbClientConfig> getClientConfigs() {
    return clientConfigs;
  }

  public void setClientConfigs(Set<DbClientConfig> clientConfigs) {
    this.clientConfigs = clientConfigs;
  }

  /**
   * The cluster is set before the add since it is part of the config's hash.
   */
  public boolean addClientConfig(DbClientConfig clientConfig) {
    DbCluster old = clientConfig.getCluster();
    clientConfig.setCluster(this);
    if (clientConfigs.add(clientConfig)) {
      return true;
    }
    clientConfig.setCluster(old);
    return false;
  }

  public DbClientConfig removeClientConfig(DbClientConfig clientConfig) {
    return clientConfigs.remove(clientConfig) ? clientConfig : null;
  }

  public Set<DbCommand> getActiveCommands() {
    return activeCommands;
  }

  public void setActiveCommands(Set<DbCommand> activeCommands) {
    this.activeCommands = activeCommands;
  }

  // Maintenance mode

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
  public EntityType<DbCluster> getEntityType() {
    return EntityType.CLUSTER;
  }

  @Override
  public MaintenanceMode checkMaintenanceMode() {
    MaintenanceMode mm = MaintenanceMode.off(this);
    if (maintainable.isSpecialState()) {
      mm.addOwner(this);
    }
    return mm;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbCluster)) {
      return false;
    }
    return Objects.equal(name, ((DbCluster) obj).getName());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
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

  /**
   * A new random UUID, as clusters get when they are made.
   */
  public String generateUuid() {
    return UUID.randomUUID().toString();
  }

  public Set<DbRelease> getUndistributedReleases() {
    return undistributedReleases;
  }

  public void setUndistributedReleases(Set<DbRelease> undistributedReleases) {
    this.undistributedReleases = undistributedReleases;
  }

  public boolean addUndistributedRelease(DbRelease release) {
    return undistributedReleases.add(release);
  }
}
