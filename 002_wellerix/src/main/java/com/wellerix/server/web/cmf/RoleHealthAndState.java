/*
 * Holds health, role state, process state and a status snapshot for a set of roles, in four maps
 * keyed by role that are expected to cover the same roles. A mode flag decides where the state
 * getters read from. When it is set, role state, process state, commission state, stale-config and
 * maintenance checks come straight from the DbRole. When it is clear, they come from the maps or
 * the SubjectStatus, falling back to UNKNOWN or false for a role with no entry. Health, the status
 * object and the role set are read from the maps in both modes. combine merges instances and
 * filterBasedOnHealth narrows one; both change the maps in place.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class wraps the health as well as role state for a given set of roles.
 */
public class RoleHealthAndState {

  /* Signifies whether we build it from the health and state in
   * the DbRole or in the SubjectStatus */
  private final boolean currentMode;
  /**
   * A mapping from the roles to their healths.
   */
  private final Map<DbRole, HealthTestResult.Summary> healthByRole;
  /**
   * A mapping from the roles to their roleStates.
   */
  private final Map<DbRole, RoleState> roleStateByRole;
  /**
   * A mapping from the roles to their processStates.
   */
  private final Map<DbRole, ProcessState> processStateByRole;
  /**
   * A mapping from the roles to their statuses.
   */
  private final Map<DbRole, SubjectStatus> statusByRole;
  /**
   * Signifies whether the health and state collection of the entities timed out.
   */
  private final boolean timedOut;

  /**
   * Only map sizes are compared, not their keys. For example, three health entries with two role
   * states fail with IllegalArgumentException. The maps are stored as passed, so later combine or
   * filter calls also change the caller's maps.
   */
  public RoleHealthAndState(boolean currentMode,
                            Map<DbRole, HealthTestResult.Summary> healthByRole,
                            Map<DbRole, RoleState> roleStateByRole,
                            Map<DbRole, ProcessState> processStateByRole,
                            Map<DbRole, SubjectStatus> statusByRole,
                            boolean timedOut) {
    Preconditions.checkNotNull(healthByRole);
    Preconditions.checkNotNull(roleStateByRole);
    Preconditions.checkNotNull(processStateByRole);
    Preconditions.checkNotNull(statusByRole);
    Preconditions.checkArgument(healthByRole.size() == roleStateByRole.size());
    Preconditions.checkArgument(healthByRole.size() == processStateByRole.size());
    Preconditions.checkArgument(healthByRole.size() == statusByRole.size());

    this.currentMode = currentMode;
    this.healthByRole = healthByRole;
    this.roleStateByRole = roleStateByRole;
    this.processStateByRole = processStateByRole;
    this.statusByRole = statusByRole;
    this.timedOut = timedOut;
  }

  /**
   * Builds a map-mode instance in which every role reports NOT_AVAIL health, UNKNOWN role and
   * process state, and a no-status subject. The linked maps keep the input order for getRoles, and
   * a role listed twice ends up as a single entry.
   */
  public static RoleHealthAndState emptyRoleHealthAndState(List<DbRole> roles) {
    Preconditions.checkNotNull(roles);

    Map<DbRole, HealthTestResult.Summary> healthByRole = Maps.newLinkedHashMap();
    Map<DbRole, RoleState> roleStateByRole = Maps.newLinkedHashMap();
    Map<DbRole, ProcessState> processStateByRole = Maps.newLinkedHashMap();
    Map<DbRole, SubjectStatus> statusByRole = Maps.newLinkedHashMap();
    for (DbRole role : roles) {
      healthByRole.put(role, HealthTestResult.Summary.NOT_AVAIL);
      roleStateByRole.put(role, RoleState.UNKNOWN);
      processStateByRole.put(role, ProcessState.UNKNOWN);
      // A status object is stored even here, so getSubjectStatus returns non-null for these roles.
      statusByRole.put(role, SubjectStatusFactory.createNoStatus(role.getRoleType(),
          role.getService().getServiceVersion(), AbstractSubjectStatus.USABLE_BITS));
    }
    return new RoleHealthAndState(false , healthByRole, roleStateByRole,
        processStateByRole, statusByRole, false);
  }

  /**
   * Mutates and returns this instance. For a role present in both instances, the other instance's
   * entries win, and this instance's timedOut flag is kept. Both instances must use the same mode,
   * or IllegalStateException is thrown.
   */
  public RoleHealthAndState combine(RoleHealthAndState other) {
    Preconditions.checkNotNull(other);
    Preconditions.checkState(currentMode == other.currentMode);

    healthByRole.putAll(other.healthByRole);
    roleStateByRole.putAll(other.roleStateByRole);
    processStateByRole.putAll(other.processStateByRole);
    statusByRole.putAll(other.statusByRole);
    return this;
  }

  public HealthTestResult.Summary getHealth(DbRole role) {
    Preconditions.checkNotNull(role);

    HealthTestResult.Summary health = healthByRole.get(role);
    // A role with no entry reports NOT_AVAIL in either mode, since health is never read from the
    // role itself.
    return health == null ? HealthTestResult.Summary.NOT_AVAIL : health;
  }

  /**
   * Returns the roleState of the given role.
   */
  public RoleState getRoleState(DbRole role) {
    Preconditions.checkNotNull(role);
    if (currentMode) {
      return role.getConfiguredStatusEnum();
    } else {
      RoleState roleState = roleStateByRole.get(role);
      return roleState == null ? RoleState.UNKNOWN : roleState;
    }
  }

  public ProcessState getProcessState(DbRole role) {
    Preconditions.checkNotNull(role);
    if (currentMode) {
      return role.getProcessState();
    } else {
      ProcessState processState = processStateByRole.get(role);
      return processState == null ? ProcessState.UNKNOWN : processState;
    }
  }

  public DisplayStatus getDisplayStatus(DbRole role) {
    Preconditions.checkNotNull(role);

    // Built from the four mode-dependent getters. In map mode, a role with no entries yields
    // UNKNOWN role state, UNKNOWN process state, UNKNOWN commission state and NOT_AVAIL health.
    return DisplayStatus.create(
        getRoleState(role),
        getProcessState(role),
        getCommissionState(role),
        getHealth(role));
  }

  public boolean isConfigStale(DbRole role) {
    Preconditions.checkNotNull(role);

    if (currentMode) {
      return role.isConfigStale();
    } else {
      SubjectStatus status = getSubjectStatus(role);
      return status == null ? false : status.isConfigStale();
    }
  }

  public SubjectStatus getSubjectStatus(DbRole role) {
    Preconditions.checkNotNull(role);
    // Returns null for a role with no entry; the map-mode checks below treat null as false or
    // UNKNOWN.
    return statusByRole.get(role);
  }

  public Set<DbRole> getRoles() {
    // A read-only view over the health map's keys, so it reflects later filtering or combining.
    return Collections.unmodifiableSet(healthByRole.keySet());
  }

  public List<DbRole> getSortedRoles() {
    // Sorts a fresh list, so the maps' own order is left untouched.
    List<DbRole> roles = Lists.newArrayList(healthByRole.keySet());
    // Puts null roles first, then orders roles by name with null names before all others. For
    // example, names b, a and a null name sort as null, a, b.
    Collections.sort(roles, new Comparator<DbRole>() {
      @Override
      public int compare(DbRole first, DbRole second) {
        if (first == null) {
          return second == null ? 0 : -1;
        } else if (second == null) {
          return 1;
        }
        String firstName = first.getName();
        String secondName = second.getName();
        if (firstName == null) {
          return secondName == null ? 0 : -1;
        } else if (secondName == null) {
          return 1;
        }
        return firstName.compareTo(secondName);
      }
    });
    return roles;
  }

  /**
   * Returns a map showing the list of roles broken out by their display status.
   */
  public Map<DisplayStatus, Set<DbRole>> getRolesByDisplayStatus(String roleType) {
    Preconditions.checkNotNull(roleType);

    // Roles with the same combined display status share one set. Roles of other types are skipped,
    // so when no role matches the result is an empty map.
    Map<DisplayStatus, Set<DbRole>> map = Maps.newHashMap();
    for (DbRole role : getRoles()) {
      if (!role.getRoleType().equals(roleType)) {
        continue;
      }
      DisplayStatus status = getDisplayStatus(role);
      Set<DbRole> roles = map.get(status);
      if (roles == null) {
        roles = Sets.newHashSet();
        map.put(status, roles);
      }
      roles.add(role);
    }
    return map;
  }

  /*
   * N.B. We use iterator.remove here, otherwise we would get
   * ConcurrentModificationException - so Don't change this!
   */
  public void filterBasedOnHealth(HealthTestResult.Summary health) {
    Preconditions.checkNotNull(health);

    Iterator<Map.Entry<DbRole, HealthTestResult.Summary>> i =
        healthByRole.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry<DbRole, HealthTestResult.Summary> entry = i.next();
      // Keeps only entries whose health is exactly the given value, compared by identity. Each
      // other role is dropped from the health, role state and status maps.
      if (entry.getValue() != health) {
        roleStateByRole.remove(entry.getKey());
        statusByRole.remove(entry.getKey());
        i.remove();
      }
    }
  }

  /**
   * Returns a map with health check descriptors as keys and a map of test results
   * and the list of roles they applied to as the values.
   */
  public Map<HealthTestDescriptor, Map<HealthTestResult.Summary, List<DbRole>>>
  getRoleHealthSummary(String roleType) {
    /* Build the data structure. */
    Map<HealthTestDescriptor, Map<HealthTestResult.Summary, List<DbRole>>> result =
        Maps.newHashMap();
    // Each role of the given type adds itself once per health check it reports, under that check's
    // descriptor and result. For example, two roles that pass the same check give descriptor ->
    // {result -> [role1, role2]}.
    for (Map.Entry<DbRole, SubjectStatus> e : statusByRole.entrySet()) {
      DbRole role = e.getKey();
      if (!role.getRoleType().equals(roleType)) {
        continue;
      }
      SubjectStatus status = e.getValue();
      for (HealthTestSummary summary : status.getHealthCheckSummaries()) {
        HealthTestDescriptor descriptor = summary.getTestDescriptor();
        HealthTestResult.Summary testResult = summary.getTestSummary();
        Map<HealthTestResult.Summary, List<DbRole>> summary2roles = result.get(descriptor);
        if (summary2roles == null) {
          summary2roles = Maps.newHashMap();
          result.put(descriptor, summary2roles);
        }
        List<DbRole> roles = summary2roles.get(testResult);
        if (roles == null) {
          roles = Lists.newArrayList();
          summary2roles.put(testResult, roles);
        }
        roles.add(role);
      }
    }
    return result;
  }

  public boolean inActualMaintenanceMode(DbRole role) {
    Preconditions.checkNotNull(role);
    if (currentMode) {
      // In role mode this reads the role's own maintenance check; in map mode a role without a
      // status counts as not in maintenance.
      return role.checkMaintenanceMode().isOn();
    } else {
      SubjectStatus status = getSubjectStatus(role);
      return status == null ? false : status.inActualMaintenanceMode();
    }
  }

  public boolean inEffectiveMaintenanceMode(DbRole role) {
    Preconditions.checkNotNull(role);
    if (currentMode) {
      // Effective maintenance is read the same way as actual maintenance, but through the
      // effective variant on each source.
      return role.checkMaintenanceMode().isEffectivelyOn();
    } else {
      SubjectStatus status = getSubjectStatus(role);
      return status == null ? false : status.inEffectiveMaintenanceMode();
    }
  }

  public CommissionState getCommissionState(DbRole role) {
    Preconditions.checkNotNull(role);
    if (currentMode) {
      return role.getCommissionState();
    } else {
      SubjectStatus status = getSubjectStatus(role);
      // In map mode, UNKNOWN is used only when no status exists; otherwise the status's own
      // commission state is returned.
      return (status == null ? CommissionState.UNKNOWN : status.getCommissionState());
    }
  }

  public boolean getTimedOut() {
    // Reports the flag given at construction; combine does not change it.
    return timedOut;
  }
}
