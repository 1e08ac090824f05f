/*
 * Fetches host, role, service and nameservice health from providers obtained through the
 * management service locator, each as of a moment shifted back from now by a caller-given amount.
 * Every query computes that instant with shiftInstant and passes true as the last provider
 * argument only when the shift is zero. Any Throwable becomes an empty result built from the
 * query's input, or null for a single host status. Service results are then adjusted per service
 * by getServiceStatus, which for HDFS major version 4 asks getNameserviceHealthAndState for
 * nameservice health.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.TrivialSubjectStatus;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.cmf.HostHealthProvider;
import com.wellerix.server.web.cmf.HostStatusModel;
import com.wellerix.server.web.cmf.NameserviceHealthAndState;
import com.wellerix.server.web.cmf.RoleHealthAndState;
import com.wellerix.server.web.cmf.ServiceHealthAndState;
import com.wellerix.server.web.cmf.ServiceHealthProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;

/**
 * DAO for implementing health related methods.
 *
 */
public class HealthProviderDao {

  private final MgmtServiceLocator mgmtServiceLocator;
  private final ServiceHandlerRegistry serviceHandlerRegistry;

  /**
   * All four dependencies must be non-null, or a NullPointerException is thrown, but only the
   * locator and the registry are kept.
   */
  HealthProviderDao(MgmtServiceLocator mgmtServiceLocator,
      EntityManagerFactory emf, OperationsManager om,
      ServiceHandlerRegistry serviceHandlerRegistry) {
    Preconditions.checkNotNull(mgmtServiceLocator);
    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(om);
    Preconditions.checkNotNull(serviceHandlerRegistry);
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.serviceHandlerRegistry = serviceHandlerRegistry;
  }

  /**
   * Shift a time by an offset, then server as the current time for health
   * queries.
   */
  static Instant shiftInstant(Instant instant, long timeAgo, TimeUnit units) {
    // Moves the instant earlier by the offset in milliseconds; for example 5 with MINUTES gives
    // 300000 ms before the given instant, and 0 leaves it unchanged.
    return instant.minus(units.toMillis(timeAgo));
  }

  public HostHealthAndState getHostHealthAndState(
      Set<DbHost> dbHosts, long timeAgo, TimeUnit timeUnits) {
    try {
      HostHealthProvider healthProvider =
          mgmtServiceLocator.getHostHealthProvider();
      // The last argument is true only for timeAgo == 0. If anything fails, every requested host
      // still appears in the empty result.
      return healthProvider.getHostHealthAndState(
          serviceHandlerRegistry, dbHosts,
          shiftInstant(new Instant(), timeAgo, timeUnits), timeAgo == 0);
    } catch (Throwable t) {
      // TODO: log
      return HostHealthAndState.emptyHostHealthAndState(dbHosts);
    }
  }

  public HostStatusModel getHostStatus(
      DbHost dbHost, long timeAgo, TimeUnit timeUnits) {
    try {
      HostHealthProvider healthProvider =
          mgmtServiceLocator.getHostHealthProvider();
      // Unlike the queries over sets, a failure here yields null, so callers must handle a missing
      // status.
      return healthProvider.getHostStatus(serviceHandlerRegistry.getHostHandler(),
          dbHost, shiftInstant(new Instant(), timeAgo, timeUnits), timeAgo == 0);
    } catch (Throwable t) {
      // TODO: log
      return null;
    }
  }

  public RoleHealthAndState getRoleHealthAndState(
      Set<DbRole> dbRoles, long timeAgo, TimeUnit timeUnits) {
    try {
      ServiceHealthProvider healthProvider =
          mgmtServiceLocator.getServiceHealthProvider();
      return healthProvider.getRoleHealthAndState(
          serviceHandlerRegistry, dbRoles,
          shiftInstant(new Instant(), timeAgo, timeUnits), timeAgo == 0);
    } catch (Throwable t) {
      // TODO: log
      return RoleHealthAndState.emptyRoleHealthAndState(Lists.newArrayList(dbRoles));
    }
  }

  /**
   * Use the health status of affected nameservice(s) when the
   * service is HDFSv4.
   */
  private SubjectStatus getServiceStatus(DbService service,
      SubjectStatus status, long timeAgo, TimeUnit timeUnits) {
    // Only HDFS services with major version 4 are redirected to nameservice health; every other
    // service keeps the status it was given. With no nameservices the given status is kept. With
    // more than one, the status is built only from the stale-config, maintenance-mode and
    // commissioned flags.
    if (service.getServiceType().equals("HDFS")
        && service.getServiceVersion().major() == 4) {
      // The cast relies on the registry returning an HdfsServiceHandler for HDFS services.
      HdfsServiceHandler handler =
          (HdfsServiceHandler)serviceHandlerRegistry.get(service);
      List<NameserviceInfo> nsList = handler.getNameserviceInfos(service);
      if (nsList.isEmpty()) {
        return status;
      } else if (nsList.size() > 1) {
        // TODO: list each status individually
        return new TrivialSubjectStatus(service.isConfigStale(),
            service.checkMaintenanceMode().isOn(),
            service.checkMaintenanceMode().isEffectivelyOn(),
            CommissionState.COMMISSIONED);
      }
      // With exactly one nameservice, the service's status becomes that nameservice's status,
      // looked up by name at the same shifted instant.
      NameserviceHealthAndState nsHealth =
          getNameserviceHealthAndState(service, nsList, timeAgo, timeUnits);
      return nsHealth.getSubjectStatus(nsList.get(0).getName());
    }
    return status;
  }

  public ServiceHealthAndState getServiceHealthAndState(
      Set<DbService> dbServices, long timeAgo, TimeUnit timeUnits) {
    try {
      ServiceHealthProvider healthProvider =
          mgmtServiceLocator.getServiceHealthProvider();
      ServiceHealthAndState healthAndState = healthProvider.getServiceHealthAndState(
          serviceHandlerRegistry, dbServices,
          shiftInstant(new Instant(), timeAgo, timeUnits), timeAgo == 0);
      // TODO: get rid of the Instant shifting hack.
      for (DbService service : dbServices) {
        // Each service's provider status passes through getServiceStatus and is written back. The
        // returned object therefore carries the nameservice-based status for HDFS version 4
        // services.
        SubjectStatus serviceStatus =
            getServiceStatus(service,
                healthAndState.getSubjectStatus(service), timeAgo, timeUnits);
        healthAndState.updateServiceStatus(service, serviceStatus);
      }
      return healthAndState;
    } catch (Throwable t) {
      // TODO: log
      return ServiceHealthAndState.emptyServiceHealthAndState(dbServices);
    }
  }

  public NameserviceHealthAndState getNameserviceHealthAndState(DbService service,
      List<NameserviceInfo> nameservices, long timeAgo, TimeUnit timeUnits) {
    // A linked set keeps the list order and drops repeated names; for example ns1, ns2, ns1
    // becomes ns1, ns2.
    Set<String> nsNames = Sets.newLinkedHashSet();
    for (NameserviceInfo ns : nameservices) {
      nsNames.add(ns.getName());
    }
    try {
      ServiceHealthProvider healthProvider =
          mgmtServiceLocator.getServiceHealthProvider();
      // A failed lookup still returns a result naming the same service and names, so
      // getServiceStatus can call getSubjectStatus on it.
      return healthProvider.getNameserviceHealthAndState(serviceHandlerRegistry,
          service, nsNames,
          shiftInstant(new Instant(), timeAgo, timeUnits), timeAgo == 0);
    } catch (Throwable t) {
      // TODO: log
      return NameserviceHealthAndState.emptyNameserviceHealthAndState(service,
          nsNames);
    }
  }
}
