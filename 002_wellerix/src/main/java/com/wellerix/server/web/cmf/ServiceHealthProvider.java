package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.io.IOException;
import java.util.Set;

import org.joda.time.Instant;

/**
 * Provides health and status information for clusters, services, roles and
 * nameservices.
 */
public interface ServiceHealthProvider {

  /**
   * Given a set of clusters produces a {@link ClusterHealthAndState} containing the health and
   * status information.
   */
  public ClusterHealthAndState getClusterHealthAndState(Set<DbCluster> clusters, Instant since,
      boolean currentMode);

  /**
   * Given a set of roles produces a {@link RoleHealthAndState} containing the health and
   * status information.
   */
  public RoleHealthAndState getRoleHealthAndState(
          ServiceHandlerRegistry serviceHandlerRegistry,
          Set<DbRole> roles,
          Instant since,
          boolean currentMode);

  /**
   * Given a set of services produces a {@link ServiceHealthAndState} containing the health and
   * status information.
   */
  public ServiceHealthAndState getServiceHealthAndState(
          ServiceHandlerRegistry serviceHandlerRegistry,
          Set<DbService> services,
          Instant since,
          boolean currentMode);

  /**
   * Given a service and a set of nameservice names produces a {@link NameserviceHealthAndState} containing the
   * health and status information.
   */
  public NameserviceHealthAndState getNameserviceHealthAndState(
          ServiceHandlerRegistry serviceHandlerRegistry,
          DbService service,
          Set<String> nameservices,
          Instant since,
          boolean currentMode);

  /**
   * Get the {@link ServiceStatusModel} model for a service.
   *
   * @param serviceHandler
   *          The service handler for the service
   * @param services
   *          The dbservice for the service.
   * @param since
   *          The starting joda time {@link Instant} of the window
   * @param currentMode
   *          Whether or not to retrieve current health
   * @throws IOException
   *           on error
   */
  public ServiceStatusModel getServiceStatus(ServiceHandler serviceHandler,
                                             DbService services,
                                             Instant since,
                                             boolean currentMode) throws IOException;

  /**
   * Like getServiceStatus, but for a single nameservice of the given service.
   */
  public ServiceStatusModel getNameserviceStatus(ServiceHandler serviceHandler,
                                                 DbService services,
                                                 Instant since,
                                                 boolean currentMode,
                                                 String nameservice) throws IOException;

  /**
   * Get the {@link RoleStatusModel} model for a role.
   *
   * @param serviceHandler
   *          The service handler for the service
   * @param role
   *          The dbrole for the role.
   * @param since
   *          The starting joda time {@link Instant} of the window
   * @param currentMode
   *          Whether or not to retrieve current health
   * @throws IOException
   *           on error
   */
  public RoleStatusModel getRoleStatus(ServiceHandler serviceHandler,
                                       DbRole role,
                                       Instant since,
                                       boolean currentMode) throws IOException;
}
