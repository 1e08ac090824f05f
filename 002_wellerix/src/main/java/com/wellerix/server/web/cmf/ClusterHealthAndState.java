/*
 * Answers per-cluster questions about health and state from a map of ClusterStatus values, plus a
 * timed-out flag. The map, the flag and a mode switch are all fixed at construction. In current
 * mode, maintenance state is read live from the cluster object; otherwise it comes from the stored
 * status. The all-services-stopped check asks a ServiceHealthAndState for each service's state and
 * passes when every state is STOPPED or NA.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.kaiser.ClusterStatus;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

public class ClusterHealthAndState {

  /**
   * If true, maintenance mode should be read from the database directly. Used
   * when viewing the current state.
   */
  private final boolean currentMode;
  /**
   * May lack an entry for a cluster; lookups then return null.
   */
  private final Map<DbCluster, ClusterStatus> statusByCluster;

  /**
   * Stored and returned only; nothing here changes behaviour based on it.
   */
  private final boolean timedOut;

  public ClusterHealthAndState(boolean currentMode,
      Map<DbCluster, ClusterStatus> statusByCluster, boolean timedOut) {
    // A null map fails fast here instead of at the first lookup.
    Preconditions.checkNotNull(statusByCluster);

    this.currentMode = currentMode;
    this.statusByCluster = statusByCluster;
    this.timedOut = timedOut;
  }

  public boolean getTimedOut() {
    return timedOut;
  }

  public ClusterStatus getClusterStatus(DbCluster cluster) {
    Preconditions.checkNotNull(cluster);

    return statusByCluster.get(cluster);
  }

  public boolean inMaintenanceMode(DbCluster cluster) {
    Preconditions.checkNotNull(cluster);

    // Live mode ignores the status map entirely.
    if (currentMode) {
      return cluster.checkMaintenanceMode().isEffectivelyOn();
    } else {
      ClusterStatus clusterStatus = getClusterStatus(cluster);
      // A cluster with no status entry counts as not in maintenance.
      return clusterStatus == null ? false : clusterStatus.inActualMaintenanceMode();
    }
  }

  public boolean allServicesStopped(DbCluster cluster,
      ServiceHealthAndState serviceHealthAndState, ServiceHandlerRegistry shr) {
    // Uses the entity manager bound to the current context to load the cluster's services, then
    // applies the static check.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    return allServicesStopped(cmfEM.findServicesInCluster(cluster),
        serviceHealthAndState, shr);
  }

  public static boolean allServicesStopped(Collection<DbService> servicesInCluster,
      ServiceHealthAndState serviceHealthAndState, ServiceHandlerRegistry shr) {
    // An empty collection returns true. The loop returns false at the first service in any state
    // other than STOPPED or NA; for example, [STOPPED, NA] gives true and [STOPPED, STARTED] gives
    // false.
    for (DbService service : servicesInCluster) {
      ServiceState currentStateOfService = serviceHealthAndState.getServiceState(service, shr.get(service));
      if (!currentStateOfService.equals(ServiceState.STOPPED) &&
          !currentStateOfService.equals(ServiceState.NA)) {
        return false;
      }
    }
    return true;
  }

}
