package com.wellerix.server.web.cmon;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AlarmConfigParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.flume.FlumeHealthProvider;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.RoleHealthAndState;
import com.wellerix.server.web.cmf.ServiceHealthAndState;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.events.EventDao;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.net.ConnectException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base controller for the CMON webapp.
 */
public abstract class BaseCmonController extends WebController {
  private static final Logger LOGGER =
    LoggerFactory.getLogger(BaseCmonController.class);


  /**
   * Limits repeated warnings about alarm configuration, which can recur on every page request.
   */
  protected static final Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOGGER, Duration.standardMinutes(15));
  private ExecutorService firehoseRequestPool;
  private MgmtServiceLocator mgmtServiceLocator;

  private AutoConfigComparator autoConfigComparator;
  protected EventDao eventDao;
  /** Decides which activities' details may be shown; built on the locator. */
  protected JobDetailGatekeeper jobDetailGatekeeper;

  /**
   * Exception thrown when the activity firehose is unavailable.
   */
  public static class ActivityFirehoseUnavailableException
      extends RuntimeException {
    public ActivityFirehoseUnavailableException(Exception e) {
      super(e);
    }
  }

  /** {@inheritDoc}
   *
   * Here we also initialize the mgmtServiceLocator, the firehose request pool, the event DAO
   * and the auto-config comparator.
   */
  @Override
  public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp, ClientProtocol cp) {
    super.initialize(emf, sdp, cp);

    this.mgmtServiceLocator = new MgmtServiceLocator(
        getEntityManagerFactory(),
        getServiceHandlerRegistry());
    this.jobDetailGatekeeper = new JobDetailGatekeeper(mgmtServiceLocator);

    this.firehoseRequestPool =
        serviceProvider.getFirehoseRequestService().getExecutorService();
    this.eventDao = new EventDao(emf, sdp);
    this.autoConfigComparator = new AutoConfigComparator(getServiceHandlerRegistry());
  }

  /**
   * Stops the shared firehose request pool. Controllers must not be used after this.
   */
  public void destroy() {
    this.firehoseRequestPool.shutdownNow();
  }

  /**
   * Replaces only the locator and the gatekeeper built on it. The pool, event DAO and comparator
   * stay unset unless initialize ran.
   */
  @VisibleForTesting
  public void initializeForTesting(MgmtServiceLocator mgmtServiceLocator) {
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.jobDetailGatekeeper = new JobDetailGatekeeper(mgmtServiceLocator);
  }

  /**
   * Get an instance of the currently-active NozzleIPCWrapper for the service monitoring nozzle.
   *
   * @return NozzleIPCWrapper if one is available
   * @throws MgmtServiceLocatorException thrown if no nozzle is available
   */
  protected NozzleIPCWrapper getServiceMonitoringNozzleIPCWrapper()
      throws MgmtServiceLocatorException {
    return mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.SERVICE_MONITORING);
  }

  /**
   * Get an instance of the currently-active NozzleIPCWrapper for the activity monitoring nozzle.
   *
   * @return NozzleIPCWrapper if one is available
   * @throws MgmtServiceLocatorException thrown if no nozzle is available
   */
  protected NozzleIPCWrapper getActivityMonitoringNozzleIPCWrapper()
      throws MgmtServiceLocatorException {
    return mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.ACTIVITY_MONITORING);
  }

  /**
   * Get an instance of the currently-active NozzleIPCWrapper for the host monitoring nozzle.
   *
   * @return NozzleIPCWrapper if one is available
   * @throws MgmtServiceLocatorException thrown if no nozzle is available
   */
  protected NozzleIPCWrapper getHostMonitoringNozzleIPCWrapper()
      throws MgmtServiceLocatorException {
    return mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.HOST_MONITORING);
  }

  /**
   * Get an instance of the FlumeHealthProvider.
   *
   * @return FlumeHealthProvider if one is available
   * @throws MgmtServiceLocatorException thrown if no MGMT service is available
   */
  protected FlumeHealthProvider getFlumeDataProvider()
      throws MgmtServiceLocatorException{
    return mgmtServiceLocator.getFlumeDataProvider();
  }

  /** If available, returns a populated MgmtServiceLocator for derived classes to use. */
  protected MgmtServiceLocator getMgmtServiceLocator() {
    return mgmtServiceLocator;
  }

  /**
   * Returns a new TimeSeriesQueryService initialized to query metrics.
   */
  protected TimeSeriesQueryService newTimeSeriesQueryService() {
    return new TimeSeriesQueryService(
        getMgmtServiceLocator(),
        getFirehoseRequestPool(),
        serviceProvider.getScmParamTrackerStore());
  }

  protected ExecutorService getFirehoseRequestPool() {
    return firehoseRequestPool;
  }

  /**
   * The health and state of the hosts from the active host health provider; when no provider can
   * be located, the hosts with unknown health.
   */
  protected HostHealthAndState getHostHealthAndState(Set<DbHost> hosts, Instant instant,
      boolean currentMode) {
    try {
      return mgmtServiceLocator.getHostHealthProvider().getHostHealthAndState(
          getServiceHandlerRegistry(), hosts, instant, currentMode);
    } catch (MgmtServiceLocatorException e) {
      THROTTLING_LOGGER.warn("No host health provider: {}", e.toString());
      return HostHealthAndState.emptyHostHealthAndState(hosts);
    }
  }

  /**
   * The health and state of the services from the active service health provider; when no
   * provider can be located, the services with unknown health.
   */
  protected ServiceHealthAndState getServiceHealthAndState(Collection<DbService> services,
      Instant instant, boolean currentMode) {
    Set<DbService> serviceSet = Sets.newLinkedHashSet(services);
    try {
      return mgmtServiceLocator.getServiceHealthProvider().getServiceHealthAndState(
          getServiceHandlerRegistry(), serviceSet, instant, currentMode);
    } catch (MgmtServiceLocatorException e) {
      THROTTLING_LOGGER.warn("No service health provider: {}", e.toString());
      return ServiceHealthAndState.emptyServiceHealthAndState(serviceSet);
    }
  }

  /**
   * The health and state of the roles; on failure to locate a provider, the roles with unknown
   * health.
   */
  private RoleHealthAndState getRoleHealthAndState(List<DbRole> roles, Instant instant,
      boolean currentMode) {
    try {
      return mgmtServiceLocator.getServiceHealthProvider().getRoleHealthAndState(
          getServiceHandlerRegistry(), Sets.newLinkedHashSet(roles), instant, currentMode);
    } catch (MgmtServiceLocatorException e) {
      THROTTLING_LOGGER.warn("No service health provider: {}", e.toString());
      return RoleHealthAndState.emptyRoleHealthAndState(roles);
    }
  }

  /**
   * Asks for the health and state of the hosts with the given ids on the firehose request pool.
   * The task reads the hosts in its own read-only transaction, since an entity manager belongs to
   * one thread.
   */
  protected Future<HostHealthAndState> submitFirehoseRequestForHostHealthAndState(
      final List<Long> hostIds, final Instant instant, final boolean currentMode) {
    return getFirehoseRequestPool().submit(new Callable<HostHealthAndState>() {
      @Override
      public HostHealthAndState call() {
        CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
        try {
          cmfEM.beginForRollbackAndReadonly();
          return getHostHealthAndState(Sets.newLinkedHashSet(cmfEM.findHosts(hostIds)), instant,
              currentMode);
        } finally {
          cmfEM.close();
        }
      }
    });
  }

  /**
   * Asks for the health and state of the roles with the given ids on the firehose request pool,
   * in the task's own read-only transaction.
   */
  protected Future<RoleHealthAndState> submitFirehoseRequestForRoleHealthAndState(
      final List<Long> roleIds, final Instant instant, final boolean currentMode) {
    return getFirehoseRequestPool().submit(new Callable<RoleHealthAndState>() {
      @Override
      public RoleHealthAndState call() {
        CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
        try {
          cmfEM.beginForRollbackAndReadonly();
          return getRoleHealthAndState(cmfEM.findRoles(roleIds), instant, currentMode);
        } finally {
          cmfEM.close();
        }
      }
    });
  }

  /**
   * The firehose is accessed via the management service, which may be unavailable. This method
   * catches the special exception thrown for this case, and converts it for reporting to the user.
   */
  public static void throwFirehoseUnavailableIfAppropriate(Exception e)
      throws ActivityFirehoseUnavailableException {
    if (null == e) {
      return;
    } else if (e instanceof MgmtServiceLocatorException) {
      throw new ActivityFirehoseUnavailableException(e);
    } else {
      // Also catch the NZ connection error transitively
      if (null != e.getCause()
          && e.getCause() instanceof ConnectException) {
        throw new ActivityFirehoseUnavailableException(e);
      }
    }
  }

  /**
   * Renders the unavailable page with a link to the activity monitor role. getOnlyElement throws
   * unless exactly one candidate exists, so zero or several roles fall to the catch. The page is
   * then rendered with a null role and shows no link.
   */
  @ExceptionHandler(ActivityFirehoseUnavailableException.class)
  public ModelAndView activityFirehoseUnavailableException(
      ActivityFirehoseUnavailableException t) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    DbRole role = null;
    try {
      // Read-only transaction that rolls back, so building the error page never writes. The
      // finally block always closes the manager.
      cmfEM.beginForRollbackAndReadonly();
      MgmtServiceHandler mgmt = getServiceHandlerRegistry().getMgmtHandler();
      List<DbRole> roles = mgmt.getPotentialFirehoses(cmfEM, NozzleType.ACTIVITY_MONITORING);
      role = Iterables.getOnlyElement(roles);
      return JamonModelAndView.of(new ActivityFirehoseUnavailable().makeRenderer(t, role));
    } catch (RuntimeException e) {
      LOG.error("Error while rendering firehose unavailable exception.", e);
      // Force default even with error
      return JamonModelAndView.of(new ActivityFirehoseUnavailable().makeRenderer(t, role));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns an empty list rather than null when no management handler is registered.
   */
  protected List<DbRole> getMonitoringRoles(CmfEntityManager cmfEM,
                                            NozzleType nozzleType) {
    MgmtServiceHandler mgmtSrvHandler =
        getServiceHandlerRegistry().getMgmtHandler();
    if (mgmtSrvHandler != null) {
      return mgmtSrvHandler.getPotentialFirehoses(cmfEM, nozzleType);
    }
    return Collections.emptyList();
  }

  /**
   * The status link (web UI) of the service's role of the given type, or null when it has none.
   */
  protected String getServiceStatusLink(DbService service, String roleType) {
    for (DbRole role : service.getRolesWithType(roleType)) {
      RoleHandler rh = getServiceHandlerRegistry().getRoleHandler(role);
      if (rh instanceof DaemonRoleHandler) {
        return ((DaemonRoleHandler) rh).getStatusLinks(role).get(DaemonRoleHandler.STATUS_LINK_KEY);
      }
    }
    return null;
  }

  protected AutoConfigComparator getAutoConfigComparator() {
    return autoConfigComparator;
  }

  /**
   * Maps each service to the role types it has fewer of than the handler's minimum count. Example:
   * minimum 1 and no existing roles gives one entry. Only the MGMT, HIVE and IMPALA services are
   * checked.
   */
  protected Multimap<DbService, String> getServicesToNeededRoleTypes(
      CmfEntityManager em) {
    Multimap<DbService, String> results = HashMultimap.create();

    // MGMT
    List<DbService> mgmtServices = em.findServicesByType("MGMT");
    if (!mgmtServices.isEmpty()) {
      // Assumes at most one MGMT service. Several would throw.
      DbService mgmtService = Iterables.getOnlyElement(mgmtServices);
      Set<String> neededMgmtRoleTypes = getNeededMgmtRoleTypes(mgmtService);
      if (!neededMgmtRoleTypes.isEmpty()) {
        results.putAll(mgmtService, neededMgmtRoleTypes);
      }
    }

    // HIVE and IMPALA
    List<DbService> servicesToCheck = em.findServicesByType("HIVE");
    // Adds to the list returned for HIVE, so that list must be mutable.
    servicesToCheck.addAll(em.findServicesByType("IMPALA"));
    for (DbService service : servicesToCheck) {
      ServiceHandler serviceHandler = getServiceHandler(service);
      for (RoleHandler roleHandler : serviceHandler.getRoleHandlers()) {
        int minCount = roleHandler.getMinInstanceCount();
        // Role types with a minimum of zero are optional and never reported.
        if (minCount > 0) {
          String roleType = roleHandler.getRoleName();
          Set<DbRole> roles = service.getRolesWithType(roleType);
          if (roles.size() < minCount) {
            results.put(service, roleType);
          }
        }
      }
    }

    return results;
  }

  /**
   * Only licensed management roles are considered; unlicensed role types are never reported as
   * needed.
   */
  private Set<String> getNeededMgmtRoleTypes(DbService mgmtService) {
    Set<String> results = Sets.newHashSet();
    Preconditions.checkNotNull(mgmtService);
    MgmtServiceHandler mgmtHandler = (MgmtServiceHandler) serviceProvider. getServiceHandlerRegistry().get(
        mgmtService);
    for (RoleHandler rh : mgmtHandler.getLicensedRoleHandlers()) {
      if (mgmtService.getRoleInstanceCountOfRoleType(rh.getRoleName())
          < rh.getMinInstanceCount()) {
        results.add(rh.getRoleName());
      }
    }

    return results;
  }

  /**
   * Returns the healthy hosts given the specified hosts.
   */
  public static List<DbHost> getHealthyHosts(HostHandler hostHandler,
      Collection<DbHost> allHosts, CmfEntityManager cmfEM) {
    List<DbHost> allHealthyHosts = Lists.newLinkedList();
    for (DbHost host : allHosts) {
      Enums.ScmHealth hostHealth = hostHandler.health(host);
      if (hostHealth == Enums.ScmHealth.GOOD) {
        allHealthyHosts.add(host);
      }
    }
    if (allHealthyHosts.isEmpty()) {
      throw new MessageException("No healthy hosts available.");
    }
    return allHealthyHosts;
  }

  /**
   * Commands with no registered handler are dropped along with hidden ones.
   */
  protected List<DbCommand> filterHiddenCommands(List<DbCommand> commands) {
    List<DbCommand> results = Lists.newArrayList();

    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    for (DbCommand cmd : commands) {
      CommandHandler ch = shr.getCommandHandler(cmd);
      if (ch != null) {
        if (!ch.isHidden()) {
          results.add(cmd);
        }
      }
    }

    return results;
  }

  /**
   * Gets the configured alarm config for a service health test.
   *
   * @param service The service the test applies to
   * @param descriptor Our metadata object
   * @return The alarm config
   */
  @VisibleForTesting
  public AlarmConfig getAlarmConfigForHealthTest(DbService service,
      HealthTestDescriptor descriptor) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(descriptor);

    if (!descriptor.isAlarm()) {
      return null;
    }

    // Not every service type has a subject type; those have no alarm configs.
    SubjectType subjectType =
        SubjectType.fromServiceType(service.getServiceType());
    if (null == subjectType) {
      if (THROTTLING_LOGGER.isDebugEnabled()) {
        THROTTLING_LOGGER.debug(
            "Could not find subject type for service  "
                + service.getDisplayName());
      }
      return null;
    }
    AlarmConfigParamSpec ps = MonitoringParams.createAlarmsParamSpec(
        subjectType);
    String serviceAlarmsConfig = null;
    try {
      // Config parsing depends on the service version, because parameter specs can differ by
      // version.
      serviceAlarmsConfig =
          ps.extractFromStringMap(service.getServiceConfigsMap(),
              service.getServiceVersion());
      Preconditions.checkNotNull(serviceAlarmsConfig);
    } catch (ParamParseException e) {
      THROTTLING_LOGGER.warn(
          "Could not extract triggers configuration for: "
              + descriptor.getAlarmName() + " for service: "
              + service.getDisplayName());
      return null;
    }

    return AlarmConfig.getAlarmConfigNamed(
        AlarmConfig.safeFromAlarmsConfigJson(serviceAlarmsConfig),
        descriptor.getAlarmName());
  }

  /**
   * Gets the configured alarm config for a role health test.
   *
   * @param role The role the test applies to
   * @param descriptor Our metadata object
   * @return The alarm config
   */
  @VisibleForTesting
  public AlarmConfig getAlarmConfigForHealthTest(DbRole role,
      HealthTestDescriptor descriptor) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(descriptor);

    if (!descriptor.isAlarm()) {
      return null;
    }

    SubjectType subjectType =
        SubjectType.fromRoleType(role.getService().getServiceType(),
            role.getRoleType());
    if (null == subjectType) {
      if (THROTTLING_LOGGER.isDebugEnabled()) {
        THROTTLING_LOGGER.debug(
            "Could not find subject type for role: "
                + role.getDisplayName() + "("
                + role.getService().getDisplayName() + ")");
      }
      return null;
    }
    AlarmConfigParamSpec ps = MonitoringParams.createAlarmsParamSpec(
        subjectType);
    String roleAlarmsConfig = null;
    try {
      roleAlarmsConfig =
          ps.extractFromStringMap(role.getConfigsMap(),
              role.getService().getServiceVersion());
      Preconditions.checkNotNull(roleAlarmsConfig);
    } catch (ParamParseException e) {
      THROTTLING_LOGGER.warn(
          "Could not extract triggers configuration for: "
              + descriptor.getAlarmName() + " for role: "
              + role.getDisplayName() + "("
              + role.getService().getDisplayName() + ")");
      return null;
    }

    return AlarmConfig.getAlarmConfigNamed(
        AlarmConfig.safeFromAlarmsConfigJson(roleAlarmsConfig),
        descriptor.getAlarmName());
  }

  /**
   * Gets the configured alarm config for a host health test.
   *
   * @param host The host the test applies to
   * @param descriptor Our metadata object
   * @return The alarm config
   */
  @VisibleForTesting
  public AlarmConfig getAlarmConfigForHealthTest(DbHost host,
      HealthTestDescriptor descriptor) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(descriptor);

    if (!descriptor.isAlarm()) {
      return null;
    }

    AlarmConfigParamSpec ps = MonitoringParams.createAlarmsParamSpec(
        MonitoringTypes.HOST_SUBJECT_TYPE);
    String hostAlarmsConfig = null;
    try {
      hostAlarmsConfig =
          ps.extractFromStringMapNoVersion(host.getConfigsMap());
          Preconditions.checkNotNull(hostAlarmsConfig);
    } catch (ParamParseException e) {
      THROTTLING_LOGGER.warn(
          "Could not extract triggers configuration for: "
              + descriptor.getAlarmName() + " for host: "
              + host.getDisplayName());
      return null;
    }
    return AlarmConfig.getAlarmConfigNamed(
        AlarmConfig.safeFromAlarmsConfigJson(hostAlarmsConfig),
        descriptor.getAlarmName());
  }
}
