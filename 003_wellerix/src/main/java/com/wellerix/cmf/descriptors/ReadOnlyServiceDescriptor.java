package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.version.Release;

import java.util.Map;

/**
 * Read-only descriptor for a service.
 */
public interface ReadOnlyServiceDescriptor {

  String getName();

  String getDisplayName();

  Long getClusterId();

  String getClusterName();

  String getServiceType();

  Release getServiceVersion();

  /**
   * Returns whether the services' configs and all role configs are fresh.
   */
  ConfigStalenessStatus getConfigStalenessStatus();

  /**
   * Whether this service as a whole is in maintenance mode.  Note
   * that while this value comes from the database, in some scenarios
   * it may need to be overridden with the effective value.  See
   * {@link #isInEffectiveMaintenanceMode}.
   */
  boolean isInActualMaintenanceMode();

  /**
   * Whether this service is in <em>effective</em> maintenance mode.  A
   * service can be in effective maintenance mode for either of two
   * reasons: the service is in maintenance mode, or a service on
   * which it depends is in maintenance mode (transitively).  In this
   * latter scenario, the effective maintenance mode differs from the
   * actual maintenance mode recorded in the database.
   */
  boolean isInEffectiveMaintenanceMode();

  ServiceState getConfiguredStatus();

  /**
   * Roles of this service. Unlike the maps on ReadOnlyScmDescriptor, this map is not declared
   * sorted, so callers should not rely on its iteration order.
   */
  Map<String, ReadOnlyRoleDescriptor> getRoles();

  String getRoleConfigDisplayNameFromRole(String role);

  boolean hasBadClientConfigs();
}
