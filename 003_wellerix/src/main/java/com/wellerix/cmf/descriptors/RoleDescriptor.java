/*
 * Mutable implementation of the read-only role view, adding a database id and a setter for each
 * property. It is created either through the full constructor, usually via the nested Builder that
 * supplies defaults for optional state, or through the no-argument constructor and setters as
 * Jackson deserialization uses while skipping unknown properties. Health and its reason arrive
 * together as one ScmHealthAndReason and are stored as two fields. Equality and hashing depend
 * only on the role name.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthAndReason;
import com.wellerix.cmf.service.ScmHealthReason;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Descriptor for a role.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleDescriptor implements ReadOnlyRoleDescriptor {

  /**
   * Leaves name and the other required fields null. name must be set before equals or hashCode are
   * used, because both call methods on it. The start time and commission state still receive their
   * field defaults.
   */
  public RoleDescriptor() {
  }

  public RoleDescriptor(Long roleId, String name, String roleType, String hostId, String serviceName,
                        String groupName,
                        RoleState configuredStatus, ProcessState processState,
                        ScmHealthAndReason healthAndReason,
                        CommissionState commissionState,
                        ConfigStalenessStatus configStale,
                        boolean inActualMaintenanceMode,
                        boolean inEffectiveMaintenanceMode,
                        long startTimeMs) {
    // roleId and configStale may be null, and the other nine reference arguments are checked. A
    // null healthAndReason fails its check before its fields are read.
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(groupName);
    Preconditions.checkNotNull(configuredStatus);
    Preconditions.checkNotNull(processState);
    Preconditions.checkNotNull(healthAndReason);
    Preconditions.checkNotNull(commissionState);

    this.roleId = roleId;
    this.name = name;
    this.roleType = roleType;
    this.hostId = hostId;
    this.serviceName = serviceName;
    this.groupName = groupName;
    this.configuredStatus = configuredStatus;
    this.processState = processState;
    // The pair is split into two fields, which setHealth and setHealthReason can later change
    // independently of each other.
    this.health = healthAndReason.health;
    this.healthReason = healthAndReason.reason;
    this.commissionState = commissionState;
    this.configStalenessStatus = configStale;
    this.inActualMaintenanceMode = inActualMaintenanceMode;
    this.inEffectiveMaintenanceMode = inEffectiveMaintenanceMode;
    this.startTimeMs = startTimeMs;
  }

  public Long getRoleId() {
    return roleId;
  }

  /**
   * The id is not checked and may be null, as it is when a Builder never called setDatabaseId.
   */
  public void setRoleId(Long roleId) {
    this.roleId = roleId;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    // name keeps its non-null rule after construction, which equals and hashCode rely on.
    Preconditions.checkNotNull(name);
    this.name = name;
  }

  @Override
  public String getRoleType() {
    return roleType;
  }

  public void setRoleType(String roleType) {
    Preconditions.checkNotNull(roleType);
    this.roleType = roleType;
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
  public String getHostId() {
    return hostId;
  }

  public void setHostId(String hostId) {
    Preconditions.checkNotNull(hostId);
    this.hostId = hostId;
  }

  @Override
  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    this.serviceName = serviceName;
  }

  @Override
  public String getRoleConfigGroupName() {
    return this.groupName;
  }

  public void setRoleConfigGroupName(String groupName) {
    Preconditions.checkNotNull(groupName);
    this.groupName = groupName;
  }

  @Override
  public Enums.ScmHealth getHealth() {
    return health;
  }

  /**
   * Changes the health alone and leaves the stored reason as it was.
   */
  public void setHealth(Enums.ScmHealth health) {
    this.health = health;
  }

  @Override
  public ScmHealthReason getHealthReason() {
    return healthReason;
  }

  public void setHealthReason(ScmHealthReason healthReason) {
    this.healthReason = healthReason;
  }

  @Override
  public RoleState getConfiguredStatus() {
    return configuredStatus;
  }

  public void setConfiguredStatus(RoleState configuredStatus) {
    Preconditions.checkNotNull(configuredStatus);
    this.configuredStatus = configuredStatus;
  }

  @Override
  public ProcessState getProcessState() {
    return processState;
  }

  public void setProcessState(ProcessState processState) {
    Preconditions.checkNotNull(processState);
    this.processState = processState;
  }

  @Override
  public long getStartTimeMs() {
    return startTimeMs;
  }

  public void setStartTimeMs(long startTimeMs) {
    this.startTimeMs = startTimeMs;
  }

  @Override
  public CommissionState getCommissionState() {
    return commissionState;
  }

  /**
   * Unlike the constructor, this setter accepts null.
   */
  public void setCommissionState(CommissionState commissionState) {
    this.commissionState = commissionState;
  }

  private Long roleId;
  private String name;
  private String roleType;
  private String hostId;
  private String serviceName;
  private String groupName;
  private RoleState configuredStatus;
  private ProcessState processState;
  private Enums.ScmHealth health;
  private ScmHealthReason healthReason;
  private ConfigStalenessStatus configStalenessStatus;
  private boolean inActualMaintenanceMode;
  private boolean inEffectiveMaintenanceMode;
  /**
   * The value is UNKNOWN_START_TIME, which is -1. This default survives only on the no-argument
   * path, because the full constructor always assigns the field.
   */
  private long startTimeMs = UNKNOWN_START_TIME;
  /**
   * Likewise, UNKNOWN is kept only when the no-argument constructor is used.
   */
  private CommissionState commissionState = CommissionState.UNKNOWN;

  public static class Builder {
    private final String roleName;
    private final String roleType;
    private final String hostId;
    private final String serviceName;
    private final String groupName;
    /**
     * Passed to the constructor as roleId. It stays null unless setDatabaseId is called.
     */
    private Long databaseId;
    /**
     * With these defaults, every optional state is unknown (health included), both maintenance
     * flags are off and the start time is unknown.
     */
    private RoleState configuredStatus = RoleState.UNKNOWN;
    private ProcessState processState = ProcessState.UNKNOWN;
    private ScmHealthAndReason healthAndReason = ScmHealthAndReason.unknown();
    private CommissionState commissionState = CommissionState.UNKNOWN;
    /**
     * No Builder setter changes this, so every role the Builder makes is FRESH.
     */
    private ConfigStalenessStatus configStale = ConfigStalenessStatus.FRESH;
    private boolean inActualMaintenanceMode = false;
    private boolean inEffectiveMaintenanceMode = false;
    private long startTimeMs = UNKNOWN_START_TIME;

    /**
     * Required values are checked here, early. Optional ones set later are checked only when build
     * calls the constructor.
     */
    public Builder(String roleName, String roleType, String hostId, String serviceName, String groupName) {
      Preconditions.checkNotNull(roleName);
      Preconditions.checkNotNull(roleType);
      Preconditions.checkNotNull(hostId);
      Preconditions.checkNotNull(serviceName);
      Preconditions.checkNotNull(groupName);
      this.roleName = roleName;
      this.roleType = roleType;
      this.hostId = hostId;
      this.serviceName = serviceName;
      this.groupName = groupName;
    }

    public Builder setDatabaseId(Long databaseId) {
      this.databaseId = databaseId;
      return this;
    }

    /**
     * A null passed here is accepted now, but it makes build throw NullPointerException from the
     * constructor's checks.
     */
    public Builder setConfiguredStatus(RoleState configuredStatus) {
      this.configuredStatus = configuredStatus;
      return this;
    }

    public Builder setProcessState(ProcessState processState) {
      this.processState = processState;
      return this;
    }

    public Builder setHealthAndReason(ScmHealthAndReason healthAndReason) {
      this.healthAndReason = healthAndReason;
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

    public Builder setStartTimeMs(long startTimeMs) {
      this.startTimeMs = startTimeMs;
      return this;
    }

    public Builder setCommissionState(CommissionState commissionState) {
      this.commissionState = commissionState;
      return this;
    }

    /**
     * Each call creates a new descriptor from the current settings, so one Builder can produce
     * several equal roles.
     */
    public RoleDescriptor build() {
      return new RoleDescriptor(databaseId, roleName, roleType, hostId, serviceName, groupName,
          configuredStatus, processState, healthAndReason, commissionState,
          configStale, inActualMaintenanceMode, inEffectiveMaintenanceMode, startTimeMs);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RoleDescriptor)) {
      return false;
    }
    RoleDescriptor other = (RoleDescriptor) obj;
    // Only names are compared, so two descriptors with the same name but different hosts or states
    // are equal. A null name on this side throws NullPointerException.
    return other.getName().equals(getName());
  }

  @Override
  public int hashCode() {
    // Matches equals by hashing the name alone, so state setters do not disturb a role stored in a
    // hashed collection, but setName does.
    return this.getName().hashCode();
  }

}
