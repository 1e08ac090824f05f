/*
 * Serves the services endpoints for one cluster. Each method checks its arguments and then
 * delegates to an object from the DAO factory: a service manager for reads, creation, deletion and
 * config, a command manager for listing and issuing commands, and a metrics provider. The cluster
 * name fixed at construction goes to every call and to each sub-resource, along with the service
 * name from the path. Failed Guava checks throw IllegalArgumentException before any manager is
 * asked.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiMetricList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiRoleTypeList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v1.ActivitiesResource;
import com.wellerix.api.v1.NameservicesResource;
import com.wellerix.api.v1.RoleCommandsResource;
import com.wellerix.api.v1.RolesResource;
import com.wellerix.api.v1.ServicesResource;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.security.RolesAllowed;

import org.joda.time.Duration;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Services of one cluster (a null cluster name addresses the services outside any cluster, as
 * the management service).
 */
public class ServicesResourceImpl implements ServicesResource {
  /** Metrics are read for this window before "to" when no "from" is given. */
  private static final Duration DEFAULT_METRIC_WINDOW = Duration.standardMinutes(5);
  /** The widest window of raw metric data that one call reads. */
  private static final Duration MAX_METRIC_WINDOW = Duration.standardHours(1);

  /**
   * Shared with every sub-resource the locators below create; no manager is kept in a field, since
   * each method asks the factory afresh.
   */
  protected final DAOFactory daoFactory;
  /**
   * May be null and is passed unchanged to every manager call and every locator, so one instance
   * serves one cluster scope.
   */
  protected final String clusterName;

  public ServicesResourceImpl(DAOFactory daoFactory, String clusterName) {
    this.daoFactory = daoFactory;
    this.clusterName = clusterName;
  }

  /**
   * The start of a metric query window ending at toDate: "from" when given, else the default
   * window before toDate. The start may not lie after the end.
   */
  public static Date validateMetricWindow(String from, Date toDate) {
    // ApiUtils turns a given or missing "from" into a date. toDate must not be null, because its
    // getTime is read just below.
    Date fromDate = ApiUtils.getFromDate(from, toDate, DEFAULT_METRIC_WINDOW);
    // Compares the window length in milliseconds against 3,600,000. With to at 12:00 and from at
    // 11:30 the gap is 1,800,000 and passes; from at 10:30 gives 5,400,000, and the check throws
    // IllegalArgumentException reading "at most 1 hours long".
    Preconditions.checkArgument(
        toDate.getTime() - fromDate.getTime() <= MAX_METRIC_WINDOW.getMillis(),
        "The metric window may be at most %s hours long.", MAX_METRIC_WINDOW.getStandardHours());
    return fromDate;
  }

  /**
   * The nameservice name without surrounding blanks; an empty name is refused.
   */
  protected static String getTrimmedNameservice(String nameservice) {
    // A null name throws NullPointerException here, before the empty check. "  ns1 " becomes
    // "ns1", and an all-blank name trims to "" and is refused.
    String trimmed = nameservice.trim();
    Preconditions.checkArgument(!trimmed.isEmpty(), "Nameservice name must not be empty.");
    return trimmed;
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiServiceList createServices(ApiServiceList services) {
    // A null list and a list with no services are both refused; the individual services are not
    // inspected here.
    Preconditions.checkArgument(services != null && !services.getServices().isEmpty(),
        "List of services to create must be provided.");
    return daoFactory.newServiceManager().createServices(clusterName, services);
  }

  /**
   * Spring consults the bean named authorizer with the caller's authentication and the serviceName
   * argument before the body runs.
   */
  @Override
  @PreAuthorize("@authorizer.deleteService(authentication, #serviceName)")
  public ApiService deleteService(String serviceName) {
    Preconditions.checkArgument(serviceName != null, "The service name must be specified");
    return daoFactory.newServiceManager().deleteService(clusterName, serviceName);
  }

  @Override
  public ApiServiceList readServices(DataView dataView) {
    // A direct Java caller may pass null, which falls back to SUMMARY; a request without view gets
    // the interface default instead.
    return daoFactory.newServiceManager().getAllServices(clusterName,
        dataView == null ? DataView.SUMMARY : dataView);
  }

  @Override
  public ApiService readService(String serviceName) {
    Preconditions.checkArgument(serviceName != null, "The service name must be specified");
    return daoFactory.newServiceManager().getService(clusterName, serviceName, DataView.FULL);
  }

  @Override
  public ApiServiceConfig readServiceConfig(String serviceName, DataView dataView) {
    return daoFactory.newServiceManager().getServiceConfig(clusterName, serviceName,
        dataView == null ? DataView.SUMMARY : dataView, false);
  }

  @Override
  @PreAuthorize("@authorizer.serviceTypeForConfigEdits(authentication, #serviceName)")
  public ApiServiceConfig updateServiceConfig(String serviceName, String message,
      ApiServiceConfig config) {
    Preconditions.checkArgument(config != null, "Service configuration must be provided.");
    // The manager takes config before message, the reverse of this method's parameter order;
    // message may be null.
    return daoFactory.newServiceManager().updateServiceConfig(clusterName, serviceName, config,
        message, false);
  }

  @Override
  public ApiRoleTypeList listRoleTypes(String serviceName) {
    return daoFactory.newServiceManager().getRoleTypes(clusterName, serviceName);
  }

  @Override
  public ApiCommandList listActiveCommands(String serviceName, DataView dataView) {
    return daoFactory.newCommandManager().listActiveServiceCommands(clusterName, serviceName,
        dataView == null ? DataView.SUMMARY : dataView);
  }

  @Override
  public ApiMetricList getMetrics(String serviceName, String from, String to,
      List<String> metrics, DataView dataView) {
    // The end date is parsed first because the start is derived backwards from it; a request
    // without "to" sends "now".
    Date toDate = ApiUtils.newDateFromString(to);
    Date fromDate = validateMetricWindow(from, toDate);
    // dataView is passed on as given, without the SUMMARY fallback the read methods use.
    return daoFactory.newMetricsProvider().getServiceMetrics(clusterName, serviceName,
        fromDate, toDate, metrics, dataView);
  }

  /**
   * Start, stop and restart share the AUTH_POWER_OPS role and pass null role names.
   */
  @Override
  @RolesAllowed("AUTH_POWER_OPS")
  public ApiCommand startCommand(String serviceName) {
    return issue(serviceName, CommandPurpose.START, null);
  }

  @Override
  @RolesAllowed("AUTH_POWER_OPS")
  public ApiCommand stopCommand(String serviceName) {
    return issue(serviceName, CommandPurpose.STOP, null);
  }

  @Override
  @RolesAllowed("AUTH_POWER_OPS")
  public ApiCommand restartCommand(String serviceName) {
    return issue(serviceName, CommandPurpose.RESTART, null);
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand deployClientConfigCommand(String serviceName, ApiRoleNameList roleNames) {
    // Before version 3 the roles to deploy to must be named; later an empty list means all.
    Preconditions.checkArgument(ApiVersionContext.getVersion() >= 3
        || (roleNames != null && !roleNames.getRoleNames().isEmpty()),
        "Must provide name of roles to deploy client configuration to.");
    // A version 2 request with an empty list fails the check above; from version 3, an empty or
    // null list passes and is forwarded unchanged.
    return issue(serviceName, CommandPurpose.DEPLOY_CLIENT_CONFIG, roleNames);
  }

  @Override
  @RolesAllowed("AUTH_DECOMMISSION_OTHER")
  public ApiCommand decommissionCommand(String serviceName, ApiRoleNameList roleNames) {
    // Unlike client config deployment, the role list is required in every API version; null or
    // empty throws IllegalArgumentException.
    Preconditions.checkArgument(roleNames != null && !roleNames.getRoleNames().isEmpty(),
        "Must provide name of roles to decommission.");
    return issue(serviceName, CommandPurpose.DECOMMISSION, roleNames);
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand createHBaseRootCommand(String serviceName) {
    return issue(serviceName, CommandPurpose.HBASE_CREATE_ROOT, null);
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand zooKeeperInitCommand(String serviceName) {
    return issue(serviceName, CommandPurpose.ZOOKEEPER_INIT, null);
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand zooKeeperCleanupCommand(String serviceName) {
    return issue(serviceName, CommandPurpose.ZOOKEEPER_CLEANUP, null);
  }

  private ApiCommand issue(String serviceName, CommandPurpose purpose,
      ApiRoleNameList roleNames) {
    // This is the only null check on serviceName for all eight command methods, so a missing name
    // fails before the command manager is asked.
    Preconditions.checkArgument(serviceName != null, "The service name must be specified");
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        purpose, roleNames, Collections.<String>emptyList());
  }

  /**
   * Each locator builds a fresh sub-resource per call; it shares daoFactory and this cluster name
   * and fixes serviceName, which is not checked here.
   */
  @Override
  public RolesResource getRolesResource(String serviceName) {
    return new RolesResourceImpl(daoFactory, clusterName, serviceName);
  }

  @Override
  public RoleCommandsResource getRoleCommandsResource(String serviceName) {
    return new RoleCommandsResourceImpl(daoFactory, clusterName, serviceName);
  }

  @Override
  public ActivitiesResource getActivitiesResource(String serviceName) {
    return new ActivitiesResourceImpl(daoFactory, clusterName, serviceName);
  }

  @Override
  public NameservicesResource getNameservicesResource(String serviceName) {
    return new NameservicesResourceImpl(daoFactory, clusterName, serviceName);
  }
}
