/*
 * Holds a health summary, a service state and a subject status for each service, and answers
 * per-service questions. In non-current mode every answer comes from the stored maps. In current
 * mode, state, staleness and maintenance mode are asked of the handler or the service directly.
 * The constructor requires three non-null maps of equal size. combine merges another instance into
 * this one in place, and emptyServiceHealthAndState builds a non-current instance filled with
 * placeholder values. Lookups for a service with no stored entry fall back to NOT_AVAIL, UNKNOWN,
 * null or false.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Contains the health and state of a set of services.
 */
public class ServiceHealthAndState {
  /**
   * Even when this is true, getHealth still reads from the stored map; only state, staleness and
   * maintenance mode are computed live.
   */
  private final boolean currentMode;
  private final Map<DbService, HealthTestResult.Summary> healthByService;
  private final Map<DbService, ServiceState> serviceStateByService;
  private final Map<DbService, SubjectStatus> statusByService;
  /**
   * Set only in the constructor; combine does not change it.
   */
  private final boolean timedOut;

  public ServiceHealthAndState(boolean currentMode, Map<DbService, HealthTestResult.Summary> healthByService,
      Map<DbService, ServiceState> serviceStateByService, Map<DbService, SubjectStatus> statusByService, boolean timedOut) {
    Preconditions.checkNotNull(healthByService);
    Preconditions.checkNotNull(serviceStateByService);
    Preconditions.checkNotNull(statusByService);
    // Only the map sizes are compared here, not whether the three maps hold the same keys.
    Preconditions.checkArgument(healthByService.size() == serviceStateByService.size());
    Preconditions.checkArgument(healthByService.size() == statusByService.size());
    this.currentMode = currentMode;
    this.healthByService = healthByService;
    this.serviceStateByService = serviceStateByService;
    this.statusByService = statusByService;
    this.timedOut = timedOut;
  }

  /**
   * Changes and returns this instance rather than creating a new one. For a service present in
   * both instances, the other instance's values replace these because putAll overwrites existing
   * keys. A mode mismatch throws IllegalStateException. The maps given to the constructor must be
   * mutable for this to work.
   */
  public ServiceHealthAndState combine(ServiceHealthAndState other) {
    Preconditions.checkNotNull(other);
    Preconditions.checkState(this.currentMode == other.currentMode);
    this.healthByService.putAll(other.healthByService);
    this.serviceStateByService.putAll(other.serviceStateByService);
    this.statusByService.putAll(other.statusByService);
    return this;
  }

  /**
   * Returns NOT_AVAIL if no health is known for the service.
   */
  public HealthTestResult.Summary getHealth(DbService service) {
    Preconditions.checkNotNull(service);
    HealthTestResult.Summary health = healthByService.get(service);
    return health == null ? HealthTestResult.Summary.NOT_AVAIL : health;
  }

  /**
   * In current mode the handler is asked directly for the state; otherwise
   * the stored state is used, or UNKNOWN if there is none.
   */
  public ServiceState getServiceState(DbService service, ServiceHandler serviceHandler) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(serviceHandler);
    if (this.currentMode) {
      return serviceHandler.computeServiceState(service);
    } else {
      ServiceState serviceState = serviceStateByService.get(service);
      return serviceState == null ? ServiceState.UNKNOWN : serviceState;
    }
  }

  /**
   * DisplayStatus is the combination of state and health.
   */
  public DisplayStatus getDisplayStatus(DbService service, ServiceHandler serviceHandler) {
    Preconditions.checkNotNull(service);
    return DisplayStatus.create(getServiceState(service, serviceHandler),
        getHealth(service));
  }

  /**
   * In current mode the service's roles are read directly for config
   * staleness; otherwise the stored subject status is used.
   */
  public boolean isConfigStale(DbService service) {
    Preconditions.checkNotNull(service);
    if (this.currentMode) {
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      // The entity manager is fetched only to confirm that a session is open before
      // service.isConfigStale is called. Without one, this throws NullPointerException carrying
      // the given message.
      Preconditions.checkNotNull(cmfEM, "Method called w/o an open session");
      return service.isConfigStale();
    } else {
      SubjectStatus status = getSubjectStatus(service);
      return status == null ? false : status.isConfigStale();
    }
  }

  /**
   * Returns null for a service with no stored status. The staleness and maintenance checks treat
   * that null as false.
   */
  public SubjectStatus getSubjectStatus(DbService service) {
    Preconditions.checkNotNull(service);
    return statusByService.get(service);
  }

  public void updateServiceStatus(DbService service, SubjectStatus status) {
    // Only replaces the status of a service that is already present, so the map keeps its size. An
    // unknown service throws IllegalArgumentException.
    Preconditions.checkArgument(statusByService.containsKey(service), "Unknown service.");
    statusByService.put(service, status);
  }

  /**
   * A read-only view of the health map's keys, which reflects later changes such as those made by
   * combine.
   */
  public Set<DbService> getServices() {
    return Collections.unmodifiableSet(healthByService.keySet());
  }

  /**
   * For a set of two services, each of the three maps gets two entries: NOT_AVAIL, UNKNOWN, and a
   * no-status subject status built from that service's type and version. The result is neither in
   * current mode nor timed out. LinkedHashMaps keep the iteration order of the input set, and they
   * are mutable, so the result can later be combined.
   */
  public static ServiceHealthAndState emptyServiceHealthAndState(Set<DbService> dbServices) {
    Preconditions.checkNotNull(dbServices);
    Map<DbService, HealthTestResult.Summary> healthByRole = Maps.newLinkedHashMap();
    Map<DbService, ServiceState> roleStateByRole = Maps.newLinkedHashMap();
    Map<DbService, SubjectStatus> statusByRole = Maps.newLinkedHashMap();
    for (DbService dbService : dbServices){
      healthByRole.put(dbService, HealthTestResult.Summary.NOT_AVAIL);
      roleStateByRole.put(dbService, ServiceState.UNKNOWN);
      statusByRole.put(dbService, SubjectStatusFactory.createNoStatus(dbService.getServiceType(), dbService.getServiceVersion(), AbstractSubjectStatus.USABLE_BITS));
    }
    return new ServiceHealthAndState(false, healthByRole, roleStateByRole, statusByRole, false);
  }

  /**
   * In current mode this asks the service's maintenance check whether it is on. Otherwise it reads
   * the stored status, giving false when there is none.
   */
  public boolean inActualMaintenanceMode(DbService service) {
    Preconditions.checkNotNull(service);

    if (currentMode) {
      return service.checkMaintenanceMode().isOn();
    } else {
      SubjectStatus status = getSubjectStatus(service);
      return status == null ? false : status.inActualMaintenanceMode();
    }
  }

  /**
   * Same lookup path as inActualMaintenanceMode, but it asks whether maintenance is effectively
   * on.
   */
  public boolean inEffectiveMaintenanceMode(DbService service) {
    Preconditions.checkNotNull(service);

    if (currentMode) {
      return service.checkMaintenanceMode().isEffectivelyOn();
    } else {
      SubjectStatus status = getSubjectStatus(service);
      return status == null ? false : status.inEffectiveMaintenanceMode();
    }
  }

  public boolean getTimedOut() {
    return timedOut;
  }
}
