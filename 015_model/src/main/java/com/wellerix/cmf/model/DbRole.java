package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MgmtHumanize;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.Instant;

/**
 * A role: one instance of a role type of a service, placed on a host, with its processes, its
 * role config group and its configured (wanted) state. Equality and hash use only the name.
 */
@Audited
public class DbRole implements DbBase, DbExclusiveLock, ConfigValueProvider, Maintainable,
    Decommissionable, ProcessOwner {
  /** Orders roles by the name of their host, then by role name. */
  public static final Comparator<DbRole> COMPARE_BY_HOSTNAME = new Comparator<DbRole>() {
    @Override
    public int compare(DbRole a, DbRole b) {
      int ret = a.getHost().getName().compareTo(b.getHost().getName());
      return ret != 0 ? ret : a.getName().compareTo(b.getName());
    }
  };

  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  /** Bumped to make concurrent commands on this entity conflict; see DbExclusiveLock. */
  @NotAudited
  private Long exclusiveLockVersion = 0L;
  /** Incremented when something the role's processes are configured from changes. */
  private Long configGeneration = 0L;
  private String name;
  private String roleType;
  private String configuredStatus = RoleState.STOPPED.toString();
  private Boolean hasEverStarted = false;
  @JsonIgnore
  private byte[] mergedKeytab;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbHost host;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbService service;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbRoleConfigGroup roleConfigGroup;
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbProcess> processes = Sets.newHashSet();
  @NotAudited
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbCommand> activeCommands = Sets.newHashSet();
  @NotAudited
  @JsonIgnore
  private DbRoleStalenessStatus stalenessStatus = new DbRoleStalenessStatus(this);
  private EntityStateSupport maintainable = new EntityStateSupport();
  private EntityStateSupport decommissionable = new EntityStateSupport();

  DbRole() {
  }

  public DbRole(String name, String roleType) {
    this(name, null, roleType);
  }

  /**
   * The role is not added to the host's roles; DbHost.addRole does both sides.
   */
  public DbRole(String name, DbHost host, String roleType) {
    this.name = name;
    this.host = host;
    this.roleType = roleType;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("roleType", roleType)
        .add("configuredStatus", configuredStatus)
        .add("host", host == null ? null : host.getHostId())
        .add("service", service == null ? null : service.getName())
        .add("maintenanceCount", maintainable.getCount())
        .add("decommissionCount", decommissionable.getCount())
        .toString();
  }

  /**
   * The CLI command that created this role: name, service, host id, role type and group.
   */
  public ImmutableList<String> toCLI() {
    return ImmutableList.of("createrole", name,
        service == null ? "" : service.getName(),
        host == null ? "" : host.getHostId(), roleType,
        roleConfigGroup == null ? "" : roleConfigGroup.getName());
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

  public String getRoleType() {
    return roleType;
  }

  public void setRoleType(String roleType) {
    this.roleType = roleType;
  }

  /**
   * "NameNode (host1)": the role type's label and the short host name; the role name when the
   * role has no host yet.
   */
  @JsonIgnore
  public String getDisplayName() {
    return MgmtHumanize.safeHumanizeRoleName(name, roleType,
        host == null || host.getName() == null ? null
            : host.getShortDisplayName().toLowerCase());
  }

  public DbHost getHost() {
    return host;
  }

  /**
   * When the role's running process started: the time of its last heartbeat less the wall-clock
   * seconds the agent reported for it. Null when no process of the role is running or reports it.
   */
  @JsonIgnore
  public Instant getStartTime() {
    Instant start = null;
    for (DbProcess p : processes) {
      if (p.isOneOff()) {
        continue;
      }
      DbProcessHeartbeat hb = p.getProcessHeartbeat();
      if (hb == null || hb.getTimestamp() == null || hb.getStats() == null
          || hb.getStats().getWallclockTime() < 0
          || !ProcessState.RUNNING.name().equals(hb.getStatus().getStatus())) {
        continue;
      }
      Instant s = hb.getTimestamp().minus(hb.getStats().getWallclockTime() * 1000L);
      if (start == null || s.isAfter(start)) {
        start = s;
      }
    }
    return start;
  }

  public void setHost(DbHost host) {
    this.host = host;
  }

  public DbService getService() {
    return service;
  }

  public void setService(DbService service) {
    this.service = service;
  }

  /**
   * The cluster of the role's service, or null.
   */
  @JsonIgnore
  public DbCluster getCluster() {
    return service == null ? null : service.getCluster();
  }

  public DbRoleConfigGroup getRoleConfigGroup() {
    return roleConfigGroup;
  }

  public void setRoleConfigGroup(DbRoleConfigGroup roleConfigGroup) {
    this.roleConfigGroup = roleConfigGroup;
    // A role with no service yet belongs to the service of its group.
    if (service == null && roleConfigGroup != null
        && roleConfigGroup.getConfigRevision() != null) {
      service = roleConfigGroup.getService();
    }
  }

  public String getConfiguredStatus() {
    return configuredStatus;
  }

  public void setConfiguredStatus(String configuredStatus) {
    this.configuredStatus = configuredStatus;
  }

  /**
   * Throws IllegalArgumentException when the stored status names no state.
   */
  @JsonIgnore
  public RoleState getConfiguredStatusEnum() {
    return RoleState.valueOf(configuredStatus);
  }

  /**
   * A stopped role runs no stale configuration, so stopping it marks it fresh.
   */
  public void setConfiguredStatusEnum(RoleState state) {
    this.configuredStatus = state.toString();
    if (state == RoleState.STOPPED) {
      stalenessStatus.setStatus(ConfigStalenessStatus.FRESH);
    }
  }

  public Boolean getHasEverStarted() {
    return hasEverStarted;
  }

  public void setHasEverStarted(Boolean hasEverStarted) {
    this.hasEverStarted = hasEverStarted;
  }

  @ChangeAffectsProcess
  public byte[] getMergedKeytab() {
    return mergedKeytab;
  }

  public void setMergedKeytab(byte[] mergedKeytab) {
    this.mergedKeytab = mergedKeytab;
  }

  public DbRoleStalenessStatus getStalenessStatus() {
    return stalenessStatus;
  }

  public void setStalenessStatus(DbRoleStalenessStatus stalenessStatus) {
    this.stalenessStatus = stalenessStatus;
  }

  @JsonIgnore
  public ConfigStalenessStatus getConfigStalenessStatus() {
    return stalenessStatus.getStatus();
  }

  /**
   * Ignored while the role is stopped: a stopped role stays fresh.
   */
  public void setConfigStalenessStatus(ConfigStalenessStatus status) {
    if (RoleState.STOPPED.toString().equals(configuredStatus)) {
      return;
    }
    stalenessStatus.setStatus(status);
  }

  @JsonIgnore
  public boolean isConfigStale() {
    return getConfigStalenessStatus() != ConfigStalenessStatus.FRESH;
  }

  // Processes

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
   * The process runs on the role's host and joins the host's processes too. Role and host are set
   * before the add since they are part of the process's hash; when the role or its host already
   * holds the process both are restored.
   */
  @Override
  public boolean addProcess(DbProcess process) {
    DbRole oldRole = process.getRole();
    DbHost oldHost = process.getHost();
    process.setRole(this);
    process.setHost(host);
    if (host == null || host.getProcesses().add(process)) {
      if (processes.add(process)) {
        return true;
      }
      if (host != null) {
        host.getProcesses().remove(process);
      }
    }
    process.setRole(oldRole);
    process.setHost(oldHost);
    return false;
  }

  /**
   * Takes the process off the role and its host; leaves the process's role and host as they are.
   */
  public boolean removeProcess(DbProcess process) {
    if (processes.remove(process)) {
      if (host != null) {
        host.getProcesses().remove(process);
      }
      return true;
    }
    return false;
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
    for (DbProcess p : processes) {
      if (host != null) {
        host.getProcesses().remove(p);
      }
      p.setRole(null);
    }
    processes.clear();
  }

  /**
   * The first process that is the role's daemon rather than a one-off command, or null.
   */
  @JsonIgnore
  public DbProcess getFirstDaemonProcess() {
    for (DbProcess p : processes) {
      if (!p.isOneOff()) {
        return p;
      }
    }
    return null;
  }

  public Set<DbCommand> getActiveCommands() {
    return activeCommands;
  }

  public void setActiveCommands(Set<DbCommand> activeCommands) {
    this.activeCommands = activeCommands;
  }

  // Configs: the role's own configs mask those of its group, which mask the service's.

  /**
   * The config that applies to this role for the attribute, or null.
   */
  public DbConfig getConfig(String attr) {
    if (service == null) {
      return null;
    }
    DbConfig c = service.getServiceConfig(this, attr);
    if (c == null && roleConfigGroup != null) {
      c = roleConfigGroup.getConfig(attr);
    }
    if (c == null) {
      c = service.getServiceConfig(attr);
    }
    return c;
  }

  /**
   * The value that applies for the attribute, or defaultValue when none is set.
   */
  public String getConfig(String attr, String defaultValue) {
    DbConfig c = getConfig(attr);
    return c == null ? defaultValue : c.getValue();
  }

  public String getConfigValue(String attr) {
    return getConfig(attr, null);
  }

  /**
   * The configs that apply to this role, one per attribute.
   */
  @JsonIgnore
  public Collection<DbConfig> getConfigs() {
    Map<String, DbConfig> result = Maps.newHashMap();
    if (service == null) {
      return result.values();
    }
    for (DbConfig c : service.getServiceConfigs()) {
      result.put(c.getAttr(), c);
    }
    if (roleConfigGroup != null) {
      for (DbConfig c : roleConfigGroup.getConfigs()) {
        result.put(c.getAttr(), c);
      }
    }
    for (DbConfig c : service.getConfigs()) {
      if (this.equals(c.getRole())) {
        result.put(c.getAttr(), c);
      }
    }
    return result.values();
  }

  @JsonIgnore
  public Map<String, String> getConfigsMap() {
    Map<String, String> result = Maps.newHashMap();
    for (DbConfig c : getConfigs()) {
      result.put(c.getAttr(), c.getValue());
    }
    return result;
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
  public EntityType<DbRole> getEntityType() {
    return EntityType.ROLE;
  }

  /**
   * A role is effectively in maintenance when it, its service (or the service's cluster) or its
   * host is. Do not store the result: it holds those entities.
   */
  @Override
  public MaintenanceMode checkMaintenanceMode() {
    MaintenanceMode mm = MaintenanceMode.off(this);
    if (service != null) {
      mm.include(service.checkMaintenanceMode());
    }
    if (host != null) {
      mm.include(host.checkMaintenanceMode());
    }
    if (maintainable.isSpecialState()) {
      mm.addOwner(this);
    }
    return mm;
  }

  // Decommissioning

  private Long getDecommissionCount() {
    return decommissionable.getCount();
  }

  private void setDecommissionCount(Long decommissionCount) {
    decommissionable.setCount(decommissionCount);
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
    decommissionable.enterSpecialState();
  }

  @Override
  public void startOfflining() {
    CommissionStateUtils.checkBeforeTransition(this, CommissionState.OFFLINING);
    decommissionable.setCount(CommissionStateUtils.OFFLINING_COUNT);
  }

  @Override
  public void finishOfflining() {
    CommissionStateUtils.checkBeforeTransition(this, CommissionState.OFFLINED);
    decommissionable.setCount(CommissionStateUtils.OFFLINED_COUNT);
  }

  @Override
  public void recommission() {
    CommissionStateUtils.checkBeforeTransition(this,
        CommissionState.COMMISSIONED);
    decommissionable.reset();
  }

  @Override
  public CommissionState getCommissionState() {
    return CommissionStateUtils.getCommissionState(decommissionable.getCount());
  }

  /** A role on a host that is not commissioned is not commissioned either. */
  @Override
  public boolean isCommissioned() {
    return getCommissionState() == CommissionState.COMMISSIONED
        && (host == null || host.isCommissioned());
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbRole)) {
      return false;
    }
    return Objects.equal(name, ((DbRole) obj).getName());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public Release getConfigRelease() {
    return service == null ? CmReleases.MGMT : service.getConfigRelease();
  }

  /**
   * The role's own configs (its overrides), without those of its group and service.
   */
  @Override
  @JsonIgnore
  public Collection<DbConfig> getEffectiveConfigs() {
    if (service == null) {
      return ImmutableList.of();
    }
    ImmutableList.Builder<DbConfig> ret = ImmutableList.builder();
    for (DbConfig c : service.getConfigs()) {
      if (this.equals(c.getRole())) {
        ret.add(c);
      }
    }
    return ret.build();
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
   * The state of the role's daemon process as its agent last reported it: UNKNOWN without a
   * daemon process (nothing has been reported), while a running process has not reported yet or
   * when it reports a state that is no ProcessState.
   */
  @JsonIgnore
  public ProcessState getProcessState() {
    DbProcess p = getFirstDaemonProcess();
    if (p == null) {
      return ProcessState.UNKNOWN;
    }
    com.wellerix.cmf.protocol.ProcessStatus status = p.getProcessStatus();
    if (status == null || status.getStatus() == null) {
      return p.isRunning() ? ProcessState.UNKNOWN : ProcessState.STOPPED;
    }
    try {
      return ProcessState.valueOf(status.getStatus().toString());
    } catch (IllegalArgumentException e) {
      return ProcessState.UNKNOWN;
    }
  }

  public Long getConfigGeneration() {
    return configGeneration;
  }

  public void setConfigGeneration(Long configGeneration) {
    this.configGeneration = configGeneration;
  }

  public void incrementConfigGeneration() {
    configGeneration = configGeneration == null ? 1L : configGeneration + 1;
  }
}
