package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@Audited
public class DbHost implements DbBase, ConfigValueProvider, DbConfigContainerScope, Maintainable,
                               Decommissionable, ProcessOwner {
  /** Orders hosts by name. */
  public static final Comparator<DbHost> COMPARE_BY_NAME = new Comparator<DbHost>() {
    @Override
    public int compare(DbHost a, DbHost b) {
      return a.getName().compareTo(b.getName());
    }
  };

  /**
   * A rack id must start with a slash followed by at least one character, none of them NUL;
   * "/default" and "/dc1/r7" match, "default" and "/" do not.
   */
  private static final String VALID_RACK_RE = "^/[^\0]+$";
  private static final Pattern VALID_RACK = Pattern.compile(VALID_RACK_RE);
  public static final String DEFAULT_RACK_ID = "/default";

  /**
   * Database id; null until the host has been stored.
   */
  private Long id;
  // Identifier of the host, usually the hostname; must look like a hostname.
  private String hostId;
  // Fully qualified domain name.
  private String name;
  private String ipAddress;
  private String rackId;
  private String status;
  private String publicName;
  private String publicIpAddress;
  private String cloudProvider;
  private Long numCores;
  private Long totalPhysMemBytes;

  // Config generation
  private Long configGeneration = 0L;

  /**
   * Version column for optimistic locking, kept out of the JSON form.
   */
  @JsonIgnore
  private Long optimisticLockVersion;

  /**
   * Related entities are written to JSON only as references, so serializing a host does not pull
   * in whole processes, roles or commands.
   */
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbProcess> processes = Sets.newHashSet();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbRole> roles = Sets.newHashSet();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbCommand> activeCommands = Sets.newHashSet();

  @JsonSerialize(using = ReferenceSerializer.class)
  private DbConfigContainer configContainer;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCluster cluster;
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbClientConfig> clientConfigs = Sets.newHashSet();
  /**
   * Both counters start at zero; the maintenance and commission states are read from these counts.
   */
  private EntityStateSupport maintainable = new EntityStateSupport();
  private EntityStateSupport decommissionable = new EntityStateSupport();

  /*
   * Cache of the configs as seen by this host: host-specific configs mask the
   * general ones. It is rebuilt whenever the cache-busting id of this host's
   * config container changes.
   */
  @JsonIgnore
  private Map<String, DbConfig> cachedMaskedConfigs = null;
  /**
   * Cache-busting id of the config container at the moment the cache was built; compared in
   * cacheIsInvalid.
   */
  @JsonIgnore
  private long cachedMaskedConfigsBustId;

  /**
   * A null rack falls back to DEFAULT_RACK_ID; a null name is set later. A bad host id, name, IP address or rack throws
   * IllegalArgumentException.
   */
  public DbHost(String hostId, String name, String ipAddress, String rackId) {
    setHostId(hostId);
    // A host first known by its heartbeat's id gets its name from a later heartbeat.
    if (name != null) {
      setName(name);
    }
    setIpAddress(ipAddress);
    setRackId(rackId == null ? DEFAULT_RACK_ID : rackId);
    this.status = "NA";
  }

  DbHost() {}

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("hostId", hostId)
        .add("rackId", rackId)
        .add("hostName", name)
        .add("ipAddress", ipAddress)
        .add("status", status)
        .add("configContainer", Enums.ConfigContainerType.ALL_HOSTS.toString())
        .add("configGeneration", configGeneration)
        .add("maintenanceCount", maintainable.getCount())
        .add("decommissionCount", decommissionable.getCount())
        .toString();
  }

  /**
   * Returns the CLI command that created this Host.
   */
  public ImmutableList<String> toCLI() {
    // An absent name, address or rack becomes an empty argument, so the list always holds five
    // elements.
    return ImmutableList.of("createhost", hostId, name == null ? "" : name,
        ipAddress == null ? "" : ipAddress, rackId == null ? "" : rackId);
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  @ChangeAffectsProcess
  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    // Also rejects null, so hostId, on which equals and hashCode rely, cannot be null once this
    // setter has run. The id is checked with a label after it: Guava refuses a last label (a
    // top-level domain) that begins with a digit, as agents' UUIDs ("1679091c-...") and "1" do.
    if (!InternetDomainName.isValid(Preconditions.checkNotNull(hostId) + ".h")) {
      throw new IllegalArgumentException(
          "Hostid is invalid (must be like a hostname): " + hostId);
    }
    this.hostId = hostId;
  }

  @ChangeAffectsProcess
  public String getName() {
    return name;
  }

  public void setName(String name) {
    if (!InternetDomainName.isValid(name)) {
      throw new IllegalArgumentException("Hostname invalid: " + name);
    }
    this.name = name;
  }

  /**
   * The host name, whatever the host id.
   */
  public String getDisplayName() {
    return getName();
  }

  public String getShortDisplayName() {
    return HumanizeBase.humanizeHostName(getName());
  }

  @ChangeAffectsProcess
  public String getAddress() {
    return ipAddress;
  }

  /**
   * Skips the check that setIpAddress makes, so any string can be stored here.
   */
  public void setAddress(String address) {
    this.ipAddress = address;
  }

  @ChangeAffectsProcess
  public String getRackId() {
    return rackId;
  }

  /**
   * A null rack id fails here with NullPointerException instead of IllegalArgumentException; the
   * constructor avoids this by substituting the default.
   */
  public void setRackId(String rackId) {
    if (!VALID_RACK.matcher(rackId).matches()) {
      throw new IllegalArgumentException("Invalid rack ID.");
    }
    this.rackId = rackId;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public Long getOptimisticLockVersion() {
    return this.optimisticLockVersion;
  }

  /**
   * The heartbeat lives in the HeartbeatStore and not in a field of this host.
   */
  public void setHeartbeat(DbHostHeartbeat hostHeartbeat) {
    HeartbeatStore.getInstance().setHostHeartbeat(this, hostHeartbeat);
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    // Null is accepted and means no address. Anything else has to be an IPv4 or IPv6 literal; a
    // hostname is rejected.
    if (ipAddress != null && !InetAddresses.isInetAddress(ipAddress)) {
      throw new IllegalArgumentException("IP Address invalid: " + ipAddress);
    }
    this.ipAddress = ipAddress;
  }

  /**
   * Returns the last heartbeat stored for this host.
   */
  public DbHostHeartbeat getHeartbeat() {
    return HeartbeatStore.getInstance().getHostHeartbeat(this);
  }

  public Set<DbProcess> getProcesses() {
    return processes;
  }

  public void setProcesses(Set<DbProcess> processes) {
    this.processes = processes;
  }

  @JsonIgnore
  public Set<DbProcess> getImmutableProcesses() {
    return ImmutableSet.copyOf(processes);
  }

  /**
   * The host is set before the add since it is part of the process's hash.
   */
  @Override
  public boolean addProcess(DbProcess process) {
    DbHost old = process.getHost();
    process.setHost(this);
    if (processes.add(process)) {
      return true;
    }
    process.setHost(old);
    return false;
  }

  public boolean removeProcess(DbProcess process) {
    return processes.remove(process);
  }

  @Override
  public Set<DbProcess> clearStoppedProcesses(String name) {
    Set<DbProcess> removed = Sets.newHashSet();
    for (DbProcess p : ImmutableSet.copyOf(processes)) {
      if (p.getName().equals(name) && !p.isRunning()) {
        removeProcess(p);
        removed.add(p);
      }
    }
    return removed;
  }

  public void clearProcesses() {
    processes.clear();
  }

  @ChangeAffectsProcess
  public DbCluster getCluster() {
    return cluster;
  }

  public void setCluster(DbCluster cluster) {
    this.cluster = cluster;
  }

  /**
   * The client configs deployed to this host; DbClientConfig.addHost keeps both sides.
   */
  public Set<DbClientConfig> getClientConfigs() {
    return clientConfigs;
  }

  public void setClientConfigs(Set<DbClientConfig> clientConfigs) {
    this.clientConfigs = clientConfigs;
  }

  /**
   * Of the client configs on this host, for each path alternative the one with the highest
   * priority: a gateway role's own config beats its service's, a service's beats the cluster's.
   */
  @JsonIgnore
  public Set<DbClientConfig> getEffectiveClientConfigs() {
    return DbClientConfig.GET_EFFECTIVE_CLIENT_CONFIG.apply(clientConfigs);
  }

  public String getPublicName() {
    return publicName;
  }

  public void setPublicName(String publicName) {
    this.publicName = publicName;
  }

  public String getPublicIpAddress() {
    return publicIpAddress;
  }

  /**
   * Null, or an IPv4 or IPv6 literal; anything else throws IllegalArgumentException.
   */
  public void setPublicIpAddress(String publicIpAddress) {
    if (publicIpAddress != null && !InetAddresses.isInetAddress(publicIpAddress)) {
      throw new IllegalArgumentException("Public IP Address invalid: " + publicIpAddress);
    }
    this.publicIpAddress = publicIpAddress;
  }

  public String getCloudProvider() {
    return cloudProvider;
  }

  public void setCloudProvider(String cloudProvider) {
    this.cloudProvider = cloudProvider;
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

  /**
   * Takes the name, address and core count from the heartbeat's host status and the memory from
   * its stats, where present. Throws IllegalArgumentException for a heartbeat that is not the
   * one stored for this host.
   */
  public void updateFromHeartbeat(DbHostHeartbeat hb) {
    Preconditions.checkArgument(hb == getHeartbeat(),
        "Heartbeat of host id %s is not the heartbeat of host %s", hb.getHostId(), id);
    HostStatus hostStatus = hb.getHostStatus();
    if (hostStatus != null) {
      setName(hostStatus.getHostName());
      setIpAddress(hostStatus.getIpAddress());
      setNumCores(hostStatus.getNumCores());
    }
    HostStats hostStats = hb.getHostStats();
    if (hostStats != null) {
      setTotalPhysMemBytes(hostStats.getPhysicalMemoryTotal());
    }
  }

  /**
   * The active components the agent last reported, or none when the host has no heartbeat yet.
   */
  @JsonIgnore
  public Collection<ComponentInfo> safeGetActiveComponents() {
    DbHostHeartbeat hb = getHeartbeat();
    if (hb == null || hb.getHostStatus() == null
        || hb.getHostStatus().getComponentInfo() == null) {
      return ImmutableList.of();
    }
    ImmutableList.Builder<ComponentInfo> ret = ImmutableList.builder();
    for (ComponentInfo c : hb.getHostStatus().getComponentInfo()) {
      if (c.getActive()) {
        ret.add(c);
      }
    }
    return ret.build();
  }

  public Set<DbRole> getRoles() {
    return roles;
  }

  /**
   * Keeps the order in which roles are iterated. Throws NullPointerException if either argument is
   * null.
   */
  public Set<DbRole> getRolesOfType(String serviceType, String roleType) {
    Set<DbRole> ret = Sets.newLinkedHashSet();
    for (DbRole role : roles) {
      if (serviceType.equals(role.getService().getServiceType())
          && roleType.equals(role.getRoleType())) {
        ret.add(role);
      }
    }
    return ret;
  }

  public void setRoles(Set<DbRole> roles) {
    this.roles = roles;
  }

  /**
   * Ties the role back to this host only if it was newly added; adding a role twice leaves it as
   * it is and returns false.
   */
  public boolean addRole(DbRole role) {
    if (roles.add(role)) {
      role.setHost(this);
      return true;
    }
    return false;
  }

  public DbRole removeRole(DbRole role) {
    // The role is detached even when it was not in this set, and the method then returns null.
    role.setHost(null);
    if (roles.remove(role)) {
      return role;
    }
    return null;
  }

  public Set<DbCommand> getActiveCommands() {
    return activeCommands;
  }

  public void setActiveCommands(Set<DbCommand> activeCommands) {
    this.activeCommands = activeCommands;
  }

  //
  // DbConfigContainerScope interface methods.
  //

  @Override
  public Enums.ConfigScope getConfigScope() {
    return Enums.ConfigScope.HOST;
  }

  @Override
  public void setConfigContainer(DbConfigContainer configContainer) {
    this.configContainer = configContainer;
  }

  public DbConfigContainer getConfigContainer() {
    return configContainer;
  }

  /**
   * Private accessors for the persisted counter, reachable only through reflection.
   */
  private Long getMaintenanceCount() {
    return maintainable.getCount();
  }

  private void setMaintenanceCount(Long maintenanceCount) {
    this.maintainable.setCount(maintenanceCount);
  }

  @Override
  public void enterMaintenanceMode() {
    maintainable.enterSpecialState();
  }

  @Override
  public void leaveMaintenanceMode() {
    maintainable.leaveSpecialState();
  }

  private Long getDecommissionCount() {
    return decommissionable.getCount();
  }

  private void setDecommissionCount(Long decommissionCount) {
    this.decommissionable.setCount(decommissionCount);
  }

  @Override
  public void recommission() {
    // Each transition is checked against the current commission state before the counter changes.
    CommissionStateUtils.checkBeforeTransition(this,
        CommissionState.COMMISSIONED);
    decommissionable.reset();
  }

  @Override
  public void startDecommissioning() {
    CommissionStateUtils.checkBeforeTransition(this,
        CommissionState.DECOMMISSIONING);
    decommissionable.enterSpecialState();
  }

  @Override
  public void finishDecommissioning() {
    CommissionStateUtils.checkBeforeTransition(this,
        CommissionState.DECOMMISSIONED);
    // Calls the same counter step as startDecommissioning, so DECOMMISSIONED is reached through a
    // second increment.
    decommissionable.enterSpecialState();
  }

  @Override
  public CommissionState getCommissionState() {
    return CommissionStateUtils.getCommissionState(decommissionable.getCount());
  }

  @Override
  public boolean isCommissioned() {
    return getCommissionState() == CommissionState.COMMISSIONED;
  }

  @Override
  public EntityType<DbHost> getEntityType() {
    return EntityType.HOST;
  }

  @Override
  public MaintenanceMode checkMaintenanceMode() {
    MaintenanceMode mm = MaintenanceMode.off(this);
    // A host in maintenance lists itself as the owner of that state.
    if (maintainable.isSpecialState()) {
      mm.addOwner(this);
    }
    return mm;
  }

  public Long getConfigGeneration() {
    return configGeneration;
  }

  public void setConfigGeneration(Long configGeneration) {
    this.configGeneration = configGeneration;
  }

  public void incrementConfigGeneration() {
    // Throws NullPointerException if setConfigGeneration stored null.
    configGeneration++;
  }

  @JsonIgnore
  public Collection<DbConfig> getConfigs() {
    // The cache is rebuilt lazily whenever the container's cache-busting id has changed.
    if (cacheIsInvalid()) {
      prepareCachedMaskedConfigs();
    }

    return cachedMaskedConfigs.values();
  }

  /**
   * Requires a config container; without one this throws NullPointerException.
   */
  private void prepareCachedMaskedConfigs() {
    Map<String, DbConfig> result = Maps.newHashMap();

    // These are configs which are on this host, mask everything else
    Set<DbConfig> configs = getConfigContainer().getImmutableConfigs();
    // First pass: configs assigned to this host win. Two of them with the same attribute leave
    // whichever was iterated last.
    for (DbConfig config : configs) {
      DbHost chost = config.getHost();
      if (chost != null && chost.equals(this)) {
        result.put(config.getAttr(), config);
      }
    }

    // Add in only those configs which fill in missing values and are not
    // assigned to any host (this host's were taken care of above)
    for (DbConfig config : configs) {
      // Second pass: global configs fill only the attributes still missing. Configs for other
      // hosts are left out.
      if (!result.containsKey(config.getAttr()) && config.getHost() == null) {
        result.put(config.getAttr(), config);
      }
    }

    this.cachedMaskedConfigs = result;
    // The bust id is recorded after the map is built, so the cache counts as valid from here on.
    this.cachedMaskedConfigsBustId = getConfigContainer().getCacheBustingId();
  }

  /**
   * @return The configs to use for this host, as attribute to value.
   */
  @JsonIgnore
  public Map<String, String> getConfigsMap() {
    Map<String, String> result = Maps.newHashMap();
    for (DbConfig c : getConfigs()) {
      result.put(c.getAttr(), c.getValue());
    }
    return result;
  }

  /**
   * Returns defaultValue only when the attribute has no config; a config whose value is null
   * yields null.
   */
  public String getConfig(String attr, String defaultValue) {
    DbConfig dbc = getConfig(attr);
    if (dbc == null) {
      return defaultValue;
    } else {
      return dbc.getValue();
    }
  }

  public DbConfig getConfig(String attr) {
    if (cacheIsInvalid()) {
      prepareCachedMaskedConfigs();
    }

    return cachedMaskedConfigs.get(attr);
  }

  public String getConfigValue(String attr) {
    if (cacheIsInvalid()) {
      prepareCachedMaskedConfigs();
    }

    DbConfig c = cachedMaskedConfigs.get(attr);
    if (c == null) {
      return null;
    }
    return c.getValue();
  }

  private boolean cacheIsInvalid() {

    if (cachedMaskedConfigs == null) {
      return true;
    }

    // Both sides are primitive longs here, so != compares their values.
    if (getConfigContainer().getCacheBustingId() != cachedMaskedConfigsBustId) {
      return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    // Hosts are equal when their hostId matches, whatever their other fields hold.
    if (!(obj instanceof DbHost)) {
      return false;
    } else {
      DbHost other = (DbHost) obj;
      return Objects.equal(hostId, other.getHostId());
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(hostId);
  }

  /**
   * The names of the components that the agent reported as installed but not active (packages
   * that an active parcel stands in for), in reported order; empty when the host has no heartbeat.
   */
  @JsonIgnore
  public Collection<String> getInactiveComponents() {
    DbHostHeartbeat hb = getHeartbeat();
    if (hb == null || hb.getHostStatus() == null
        || hb.getHostStatus().getComponentInfo() == null) {
      return ImmutableList.of();
    }
    ImmutableList.Builder<String> names = ImmutableList.builder();
    for (ComponentInfo c : hb.getHostStatus().getComponentInfo()) {
      if (!c.getActive()) {
        names.add(c.getName());
      }
    }
    return names.build();
  }

  /**
   * Host parameters follow the manager's release, as hosts stand outside any one cluster.
   */
  @Override
  public Release getConfigRelease() {
    return CmReleases.MGMT;
  }

  /**
   * The configs set for this host alone, without the all-hosts defaults.
   */
  @Override
  @JsonIgnore
  public Collection<DbConfig> getEffectiveConfigs() {
    ImmutableList.Builder<DbConfig> ret = ImmutableList.builder();
    for (DbConfig c : getConfigContainer().getImmutableConfigs()) {
      if (this.equals(c.getHost())) {
        ret.add(c);
      }
    }
    return ret.build();
  }

  /**
   * The host's public name where it has one (as cloud hosts do), else its name.
   */
  @JsonIgnore
  public String getPublicNameIfAvailable() {
    return publicName == null || publicName.isEmpty() ? name : publicName;
  }

  @JsonIgnore
  public boolean isDecommissioned() {
    return getCommissionState() == CommissionState.DECOMMISSIONED;
  }
}
