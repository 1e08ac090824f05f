package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthReason;

/**
 * Read-only descriptor for a role.
 */
public interface ReadOnlyRoleDescriptor {

  /**
   * Sentinel for getStartTimeMs when the role has not been started since CMF started. A negative
   * value can never be a real start time.
   */
  long UNKNOWN_START_TIME = -1;

  String getName();

  String getRoleType();

  /**
   * Whether the role's configs are fresh relative to those of its containing
   * service.
   */
  ConfigStalenessStatus getConfigStalenessStatus();

  /**
   * Whether the role is in maintenance mode.  Note that while this
   * value comes from the database, in some scenarios it may need to
   * be overridden with the effective value.  See {@link
   * #isInEffectiveMaintenanceMode}.
   */
  boolean isInActualMaintenanceMode();

  /**
   * Whether the role is in <em>effective</em> maintenance mode.  A
   * role can be in effective maintenance mode for either of two
   * reasons: the role is in maintenance mode, or a service on which
   * the role depends is in maintenance mode (transitively).  In this
   * latter scenario, the effective maintenance mode differs from the
   * actual maintenance mode recorded in the database.
   */
  boolean isInEffectiveMaintenanceMode();

  String getHostId();

  String getServiceName();

  Enums.ScmHealth getHealth();

  ScmHealthReason getHealthReason();

  RoleState getConfiguredStatus();

  ProcessState getProcessState();

  CommissionState getCommissionState();

  /**
   * Role start time, defined if this role has been started since
   * starting CMF. Note that there may be cases where this role is actually running
   * from a previous CMF instance, but we don't know that because we haven't started it.
   * In those cases this value return value will be negative, though that distinction is not
   * surfaced to the caller.
   */
  long getStartTimeMs();

  /**
   * Name of the role config group this role belongs to. RoleDescriptor rejects null for it in its
   * constructor, builder and setter.
   */
  String getRoleConfigGroupName();
}
