/*
 * Implements ServiceHealthProvider using only the service and role handlers and the model objects
 * themselves. Every result map is a LinkedHashMap filled while iterating over the input set, so it
 * keeps the caller's set order and has one entry per element. currentMode alone chooses between
 * live values and placeholder values, and the instant only has to be non-null.
 * getServiceHealthAndState reuses getServiceHealth and then fills the state and status maps in a
 * second loop. The cluster, nameservice and service-status methods return fixed results, and
 * getRoleStatus wraps the given role.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.kaiser.ClusterStatus;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.TrivialSubjectStatus;
import com.wellerix.cmf.model.CommissionState;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;

/**
 * Generates cluster, service and role health and status from CMF health information: the health
 * that the service and role handlers compute from the states they know. That health exists only
 * for the present, so for any other time it is HISTORY_NOT_AVAIL. There are no health reports.
 */
public class ScmServiceHealthProvider implements ServiceHealthProvider {

  /** The health of each service; a linked map in the set's order. */
  public Map<DbService, Summary> getServiceHealth(ServiceHandlerRegistry registry,
      Set<DbService> services, Instant instant, boolean currentMode) {
    // Null arguments fail here, before any map is built.
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(services);
    Preconditions.checkNotNull(instant);
    Map<DbService, Summary> health = Maps.newLinkedHashMap();
    for (DbService service : services) {
      // In current mode, registry.get must return a handler for every service in the set, or this
      // line throws.
      health.put(service, currentMode
          ? Summary.safeFromScmHealth(registry.get(service).getHealth(service))
          : Summary.HISTORY_NOT_AVAIL);
    }
    return health;
  }

  @Override
  public ServiceHealthAndState getServiceHealthAndState(ServiceHandlerRegistry registry,
      Set<DbService> services, Instant instant, boolean currentMode) {
    // Health is gathered in a separate loop, so in current mode each service's handler is looked
    // up twice.
    Map<DbService, Summary> health = getServiceHealth(registry, services, instant, currentMode);
    Map<DbService, ServiceState> serviceState = Maps.newLinkedHashMap();
    Map<DbService, SubjectStatus> status = Maps.newLinkedHashMap();
    for (DbService service : services) {
      if (currentMode) {
        serviceState.put(service, registry.get(service).computeServiceState(service));
        // A service's commission state is always reported as COMMISSIONED, while the stale and
        // maintenance flags come from the service itself.
        status.put(service, new TrivialSubjectStatus(service.isConfigStale(),
            service.checkMaintenanceMode().isOn(),
            service.checkMaintenanceMode().isEffectivelyOn(), CommissionState.COMMISSIONED));
      } else {
        // The live state would not describe another time.
        serviceState.put(service, ServiceState.HISTORY_NOT_AVAILABLE);
        // Outside current mode all three flags are false and the commission state is UNKNOWN, the
        // same placeholder that roles get.
        status.put(service,
            new TrivialSubjectStatus(false, false, false, CommissionState.UNKNOWN));
      }
    }
    // currentMode is passed along so consumers can tell live entries from placeholder ones.
    return new ServiceHealthAndState(currentMode, health, serviceState, status, false);
  }

  @Override
  public RoleHealthAndState getRoleHealthAndState(ServiceHandlerRegistry registry,
      Set<DbRole> roles, Instant instant, boolean currentMode) {
    // Same checks as getServiceHealth, so a null role set or a null instant fails before any
    // lookup happens.
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(roles);
    Preconditions.checkNotNull(instant);
    Map<DbRole, Summary> health = Maps.newLinkedHashMap();
    Map<DbRole, RoleState> roleState = Maps.newLinkedHashMap();
    Map<DbRole, ProcessState> processState = Maps.newLinkedHashMap();
    Map<DbRole, SubjectStatus> status = Maps.newLinkedHashMap();
    for (DbRole role : roles) {
      if (currentMode) {
        // The handler is found through the role's service and the role handler through the role
        // type, so both must be registered.
        ServiceHandler sh = registry.get(role.getService());
        health.put(role, Summary.safeFromScmHealth(
            sh.getRoleHandler(role.getRoleType()).getHealth(role)));
        // The role state comes from the configured status, while the process state is read
        // separately from the role.
        roleState.put(role, role.getConfiguredStatusEnum());
        processState.put(role, role.getProcessState());
        status.put(role, new TrivialSubjectStatus(role.isConfigStale(),
            role.checkMaintenanceMode().isOn(), role.checkMaintenanceMode().isEffectivelyOn(),
            role.getCommissionState()));
      } else {
        // All four maps get an entry for each role in both modes, so a lookup in any of them never
        // misses a role from the set.
        health.put(role, Summary.HISTORY_NOT_AVAIL);
        roleState.put(role, RoleState.HISTORY_NOT_AVAILABLE);
        processState.put(role, ProcessState.UNKNOWN);
        status.put(role, new TrivialSubjectStatus(false, false, false, CommissionState.UNKNOWN));
      }
    }
    return new RoleHealthAndState(currentMode, health, roleState, processState, status, false);
  }

  /** CMF keeps no cluster status: every cluster has none. */
  @Override
  public ClusterHealthAndState getClusterHealthAndState(Set<DbCluster> clusters,
      Instant instant, boolean currentMode) {
    // Needs no registry; every cluster is mapped even when currentMode is true.
    Preconditions.checkNotNull(clusters);
    Map<DbCluster, ClusterStatus> statusMap = Maps.newLinkedHashMap();
    for (DbCluster cluster : clusters) {
      statusMap.put(cluster, ClusterStatus.NO_STATUS);
    }
    return new ClusterHealthAndState(currentMode, statusMap, false);
  }

  /** CMF computes no nameservice health: every nameservice is NOT_AVAIL, without status. */
  @Override
  public NameserviceHealthAndState getNameserviceHealthAndState(ServiceHandlerRegistry registry,
      DbService service, Set<String> nameservices, Instant instant, boolean currentMode) {
    // Performs no null checks and delegates the whole result to the shared empty factory.
    return NameserviceHealthAndState.emptyNameserviceHealthAndState(service, nameservices);
  }

  /** A service status without a health report. */
  @Override
  public ServiceStatusModel getServiceStatus(ServiceHandler serviceHandler, DbService service,
      Instant instant, boolean currentMode) {
    // The service has to be non-null even though the returned model is the same for every call.
    Preconditions.checkNotNull(service);
    return NO_REPORT;
  }

  @Override
  public ServiceStatusModel getNameserviceStatus(ServiceHandler serviceHandler,
      DbService service, Instant instant, boolean currentMode, String nameservice) {
    Preconditions.checkNotNull(service);
    return NO_REPORT;
  }

  @Override
  public RoleStatusModel getRoleStatus(ServiceHandler serviceHandler, DbRole role,
      Instant instant, boolean currentMode) {
    // No null check here; a new model is built for each call.
    return new ScmRoleStatusModel(role);
  }

  /** The status model of a service that CMF reports on: it carries no health report. */
  private static final ServiceStatusModel NO_REPORT = () -> null;
}
