package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.MgmtColocationValidator;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.NavigatorMetadataClientConfigsEvaluator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.navigator.audit.ClientProperties;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceHandler for the Cloudera Management service.
 */
public class MgmtServiceHandler extends AbstractServiceHandler {
  static final Logger LOG = LoggerFactory.getLogger(MgmtServiceHandler.class);

  /** The service type for the CM Management service. */
  public static final String SERVICE_TYPE = "MGMT";

  public static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.mgmt.desc";

  public static enum RoleNames implements ConfigLocator.HasConfigLocator {
    SERVICEMONITOR,
    ACTIVITYMONITOR,
    EVENTSERVER,
    ALERTPUBLISHER,
    REPORTSMANAGER,
    HOSTMONITOR,
    TELEMETRYPUBLISHER,
    NAVIGATOR,
    NAVIGATORMETASERVER;

    @Override
    public ConfigLocator getConfigLocator() {
      // Config lookups are keyed by the service type and the constant's exact name, so renaming a
      // constant changes where its config is found.
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  private final ImmutableMap<String, RoleHandler> roleHandlers;

  /** The dedicated RoleHandler for the Alert publisher role. */
  private final AlertPublisherRoleHandler alertPublisherRoleHandler;
  /** The dedicated RoleHandler for the Event server role. */
  private final EventServerRoleHandler eventServerRoleHandler;
  private final FirehoseServiceMonitoringRoleHandler firehoseServiceMonitoringRoleHandler;
  private final FirehoseActivityMonitoringRoleHandler firehoseActivityMonitoringRoleHandler;
  private final FirehoseHostMonitoringRoleHandler firehoseHostMonitoringRoleHandler;
  private final HeadlampRoleHandler headlampRoleHandler;
  private final NavigatorRoleHandler navigatorRoleHandler;
  private final NavMetaServerRoleHandler navMetaServerRoleHandler;
  private final TelemetryPublisherRoleHandler telemetryPublisherRoleHandler;

  public MgmtServiceHandler(ServiceDataProvider serviceProvider) {
    // Accepted versions run from CmReleases.MGMT up to, but not including, its next major release.
    super(serviceProvider,
        Range.closedOpen(CmReleases.MGMT, CmReleases.MGMT.nextMajorRelease()),
        SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID, "AUTH_MGMT_SERVICE_CONFIG");

    this.firehoseServiceMonitoringRoleHandler =
      new FirehoseServiceMonitoringRoleHandler(this, serviceProvider);
    this.firehoseActivityMonitoringRoleHandler =
      new FirehoseActivityMonitoringRoleHandler(this, serviceProvider);
    this.firehoseHostMonitoringRoleHandler =
      new FirehoseHostMonitoringRoleHandler(this, serviceProvider);
    this.headlampRoleHandler = new HeadlampRoleHandler(this, serviceProvider);
    this.eventServerRoleHandler = new EventServerRoleHandler(this, serviceProvider);
    this.alertPublisherRoleHandler = new AlertPublisherRoleHandler(this, serviceProvider);
    this.navigatorRoleHandler = new NavigatorRoleHandler(this, serviceProvider);
    this.navMetaServerRoleHandler = new NavMetaServerRoleHandler(this, serviceProvider);
    this.telemetryPublisherRoleHandler = new TelemetryPublisherRoleHandler(this, serviceProvider);
    List<RoleHandler> roleHandlerList = Lists.newArrayList(
        firehoseServiceMonitoringRoleHandler, firehoseActivityMonitoringRoleHandler,
        firehoseHostMonitoringRoleHandler, headlampRoleHandler,
        eventServerRoleHandler, alertPublisherRoleHandler, navigatorRoleHandler,
        navMetaServerRoleHandler, telemetryPublisherRoleHandler);
    // Every handler built above must be in this list to be found by role type.
    roleHandlers = HandlerUtil.makeRoleHandlerMap(roleHandlerList);

    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, serviceProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this,
            serviceProvider));

    // Runs last, after the handler map and service commands are set, so initialization sees them.
    initialize();

  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Adds to the validators returned by the parent, so that method must return a mutable list.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new MgmtColocationValidator());
    // When small-files reporting is enabled, the staging HDFS path becomes required.
    validators.add(ConditionallyRequiredConfigsValidator
        .builder(getServiceDataProvider(),
            MgmtParams.HDFS_PATH_FOR_SMALL_FILES,
            "navigator_small_files_staging_hdfs_path_required",
            MgmtParams.HDFS_PATH_FOR_SMALL_FILES_REQUIRED_I18N_KEY)
        .ifOtherParamEquals(MgmtParams.ENABLE_SMALLFILES_REPORTING, true)
        .build());

    // When small-files reporting is enabled, the staging HDFS service name is also required.
    validators.add(ConditionallyRequiredConfigsValidator
        .builder(getServiceDataProvider(),
            MgmtParams.NAVIGATOR_SMALL_FILES_DATA_STAGING_HDFS_SERVICE_NAME,
            "navigator_small_files_staging_hdfs_service_name_required",
            MgmtParams.NAVIGATOR_SMALL_FILES_DATA_STAGING_HDFS_SERVICE_NAME_REQUIRED_I18N_KEY)
        .ifOtherParamEquals(MgmtParams.ENABLE_SMALLFILES_REPORTING, true)
        .build());
    return validators;
  }

  @Override
  public int getMaxInstanceCount() {
    // At most one management service may be created.
    return 1;
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  public boolean isClusterMember() {
    // The management service stands outside any cluster.
    return false;
  }

  /**
   * Returns true if any role of the specified service requires credentials.
   */
  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    // Stops at the first role that requires credentials; roles with no handler here are never
    // checked.
    for (RoleHandler rh : getRoleHandlers()) {
      for (DbRole r : service.getRolesWithType(rh.getRoleName())) {
        if (rh.requiresCredentials(cmfEM, r)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns all the firehose roles of the specified nozzle type. In production there should be
   * only one such role, but return a list so callers can detect if the invariant is violated.
   */
  public List<DbRole> getPotentialFirehoses(CmfEntityManager cmfEM, NozzleType type) {
    List<DbService> mgmtServices = cmfEM.findServicesByType(SERVICE_TYPE);
    List<DbRole> potentialFirehoses = Lists.newArrayList();
    String roleType = null;
    switch (type) {
      case ACTIVITY_MONITORING:
        roleType = RoleNames.ACTIVITYMONITOR.name();
        break;
      case SERVICE_MONITORING:
        roleType = RoleNames.SERVICEMONITOR.name();
        break;
      case HOST_MONITORING:
        roleType = RoleNames.HOSTMONITOR.name();
        break;
    }
    // Any NozzleType not named in the switch leaves roleType null and fails here with
    // IllegalStateException instead of querying roles with a null type.
    Preconditions.checkState(roleType != null, "Invalid type: " + type);

    for (DbService s : mgmtServices) {
      potentialFirehoses.addAll(s.getRolesWithType(roleType));
    }
    return potentialFirehoses;
  }

  /**
   * All the info we need to talk to a firehose nozzle.
   */
  public static class NozzleInfo {

    private final RoleState roleState;
    /** The complete URL - with host and port filled in. */
    private final java.net.URL url;

    /**
     * Private so instances come only from lookupFirehoseNozzleInfo, which has already checked
     * there is exactly one matching role.
     */
    private NozzleInfo(DbRole dbRole, NozzleType type, MgmtServiceHandler serviceHandler) {
      Preconditions.checkNotNull(dbRole);
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(serviceHandler);
      roleState = dbRole.getConfiguredStatusEnum();
      // The port spec comes from the firehose handler matching the nozzle type, so a role and a
      // type that disagree would read the wrong port config.
      PortNumberParamSpec portConfig = serviceHandler.getFirehoseRoleHandler(type).getNozzlePort();
      url = serviceHandler.urlFromRole(dbRole, portConfig);
    }

    /**
     * Is the remote nozzle server configured to be running?
     */
    public boolean isRunning() {
      // Reflects the configured status captured when this object was built, not a live check of
      // the remote process; a later state change is not seen.
      return roleState == RoleState.RUNNING;
    }

    public java.net.URL getURL() {
      return url;
    }
  }

  /**
   * Fetches information about the firehose of the specified type. Returns null if there is not
   * exactly one firehose of that type.
   */
  public NozzleInfo lookupFirehoseNozzleInfo(CmfEntityManager cmfEM, NozzleType type) {
    List<DbRole> potentialFirehoses = getPotentialFirehoses(cmfEM, type);
    // Returns null both when no role of this type exists and when several do, so callers cannot
    // tell an absent firehose from a duplicated one; getPotentialFirehoses gives the full list
    // when that matters.
    if (potentialFirehoses.size() != 1) {
      return null;
    }

    return new NozzleInfo(Iterables.getOnlyElement(potentialFirehoses), type, this);
  }

  /**
   * Given a DbRole and a port configuration, create a URL using the role hostname and configured
   * port. The URL is terminated so that it points to a base directory.
   *
   * Package scope for unit/integration tests.
   */
  java.net.URL urlFromRole(DbRole role, PortNumberParamSpec portParam) {
    String host = role.getHost().getName();
    // Fails fast with IllegalStateException rather than building a URL with the text "null" as its
    // host.
    Preconditions.checkState(null != host);
    long port;
    try {
      // A config value that fails to parse is rethrown unchecked, so a bad port surfaces as a
      // RuntimeException from the lookup rather than a null URL.
      port = portParam.extractFromStringMapNoVersion(role.getConfigsMap()).longValue();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    return formatUrl(host, port);
  }

  /**
   * Fetch the list of management service's Alerts roles.
   *
   * @param cmfEM The current CMF Entity Manager
   * @return the list of DbRoles
   */
  public List<DbRole> getPotentialAlertPublishers(CmfEntityManager cmfEM) {
    List<DbService> mgmtServices = cmfEM.findServicesByType(SERVICE_TYPE);
    List<DbRole> potentialAlerts = Lists.newArrayList();

    for (DbService s : mgmtServices) {
      potentialAlerts.addAll(s.getRolesWithType(RoleNames.ALERTPUBLISHER.toString()));
    }

    return potentialAlerts;
  }

  /**
   * Fetch the url for alert publisher rule API endpoint.
   *
   * @param cmfEM The current CMF Entity Manager
   * @return the alert api url if exactly one is configured, otherwise null
   */
  public java.net.URL lookupAlertPublisherApiUrl(CmfEntityManager cmfEM) {
    List<DbRole> potentialAlerts = getPotentialAlertPublishers(cmfEM);

    if (potentialAlerts.size() != 1) {
      return null;
    }

    DbRole alert = Iterables.getOnlyElement(potentialAlerts);
    String host = alert.getHost().getName();
    Preconditions.checkState(null != host);
    long port;
    try {
      port = alertPublisherRoleHandler.getApiPort().extractFromStringMapNoVersion(alert.getConfigsMap())
          .longValue();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    return formatUrl(host, port);
  }
  /**
   * Fetch the list of headlamp roles configured for the management service.
   *
   * @param cmfEM The current CMF Entity Manager
   * @return The list of DbRoles
   */
  public List<DbRole> getHeadlampServers(CmfEntityManager cmfEM) {
    List<DbService> mgmtServices = cmfEM.findServicesByType(SERVICE_TYPE);
    List<DbRole> potentialHeadlamps = Lists.newArrayList();
    String roleType = RoleNames.REPORTSMANAGER.name();
    for (DbService s : mgmtServices) {
      potentialHeadlamps.addAll(s.getRolesWithType(roleType));
    }
    return potentialHeadlamps;
  }

  /**
   * Fetch the address of the headlamp server.
   *
   * @param cmfEM The current CMF Entity Manager
   * @return The address of the headlamp server, or null if there is not exactly one
   */
  public InetSocketAddress lookupHeadlampAddress(CmfEntityManager cmfEM) {
    List<DbRole> potentialHeadlamps = getHeadlampServers(cmfEM);
    if (potentialHeadlamps.size() != 1) {
      return null;
    }

    DbRole headlamp = Iterables.getOnlyElement(potentialHeadlamps);
    String host = headlamp.getHost().getName();
    Preconditions.checkState(null != host);
    int port;
    try {
      // The cast relies on HEADLAMP_SERVER_PORT being declared with a PortNumberParamSpec; a
      // different spec type would throw ClassCastException.
      PortNumberParamSpec portSpec =
        (PortNumberParamSpec)HeadlampParams.HEADLAMP_SERVER_PORT.getParamSpec();
      // Narrowed to int for InetSocketAddress, which rejects ports outside 0 to 65535 with
      // IllegalArgumentException.
      port = portSpec.extractFromStringMapNoVersion(headlamp.getConfigsMap()).intValue();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    return new InetSocketAddress(host, port);
  }

  private FirehoseServerRoleHandler getFirehoseRoleHandler(NozzleType type) {
    switch (type) {
      case ACTIVITY_MONITORING: return firehoseActivityMonitoringRoleHandler;
      case SERVICE_MONITORING: return firehoseServiceMonitoringRoleHandler;
      case HOST_MONITORING: return firehoseHostMonitoringRoleHandler;
    }
    // Reached only for a NozzleType with no case above; checkState(false) always throws, so the
    // return null below never runs.
    Preconditions.checkState(false, "illegal state");
    return null;
  }

  /**
   * The info that a client of a firehose need to listen and know that it's transmitting successfully.
   */
  public static class FirehoseListenInfo {
    public final String host;
    public final int port;
    public final String roleName;
    public final String roleType;
    public final int reportingPeriod;

    public FirehoseListenInfo(String roleName, String roleType, String host, int port, int reportingPeriod) {
      this.roleName = roleName;
      this.roleType = roleType;
      this.host = host;
      this.port = port;
      this.reportingPeriod = reportingPeriod;
    }
  }

  /**
   * Returns the DbService that represents the CM management service.
   * @return The first Cloudera Management DbService we find, or null.
   */
  public DbService findMgmtService() {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<DbService> mgmtServices = cmfEM.findServicesByType(SERVICE_TYPE);
    if (mgmtServices.isEmpty()) {
      return null;
    }
    // With several management services, which one is first depends on the order findServicesByType
    // returns.
    return mgmtServices.get(0);
  }

  /**
   * Get the set of config parameters used to listen to firehoses.
   */
  public List<FirehoseListenInfo> lookupFirehoseListenInfo(CmfEntityManager cmfEM) {
    // Unlike lookupFirehoseNozzleInfo, this keeps every matching role, so duplicated firehoses
    // each yield an entry and none are dropped.
    List<DbRole> potentialFirehoses = Lists.newArrayList();
    potentialFirehoses.addAll(getPotentialFirehoses(cmfEM, NozzleType.ACTIVITY_MONITORING));
    potentialFirehoses.addAll(getPotentialFirehoses(cmfEM, NozzleType.SERVICE_MONITORING));
    potentialFirehoses.addAll(getPotentialFirehoses(cmfEM, NozzleType.HOST_MONITORING));
    List<FirehoseListenInfo> ret = Lists.newArrayList();
    for (DbRole firehose : potentialFirehoses) {
      // The cast relies on every ACTIVITYMONITOR, SERVICEMONITOR and HOSTMONITOR role being mapped
      // to a FirehoseServerRoleHandler in the constructor's handler map.
      FirehoseServerRoleHandler roleHandler =
          (FirehoseServerRoleHandler)getRoleHandler(firehose.getRoleType());
      ret.add(roleHandler.getListenInfo(firehose));
    }
    return ret;
  }

  /**
   * Returns the configs needed to talk to the Event Server, or null if there
   * is not exactly one Event Server role.
   */
  public EventServerConfigs lookupEventServer(CmfEntityManager cmfEM) {
    List<DbService> mgmtServices = cmfEM.findServicesByType(SERVICE_TYPE);
    List<DbRole> potentialEventServers = Lists.newArrayList();

    for (DbService s : mgmtServices) {
      potentialEventServers.addAll(s.getRolesWithType(RoleNames.EVENTSERVER.name()));
    }

    if (potentialEventServers.size() != 1) {
      return null;
    }
    DbRole eventserver = Iterables.getOnlyElement(potentialEventServers);

    String host = eventserver.getHost().getName();
    Preconditions.checkState(null != host);

    Long port;
    Long httpPort;
    Long queryTimeout;
    try {
      Map<String, String> configsMap = eventserver.getConfigsMap();
      port = MgmtParams.EVENTSERVER_LISTEN_PORT.extractFromStringMapNoVersion(configsMap);
      httpPort = MgmtParams.EVENTSERVER_HTTP_PORT.extractFromStringMapNoVersion(configsMap);
      queryTimeout = MgmtParams.EVENTSERVER_QUERY_TIMEOUT.extractFromStringMapNoVersion(configsMap);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    // The Long values are unboxed here; a null from any extract would throw NullPointerException.
    return new EventServerConfigs(host, port.intValue(), httpPort.intValue(), queryTimeout.intValue());
  }

  /**
   * Return the role handler for the activity monitor role.
   *
   * @return The activity monitor role handler
   */
  public RoleHandler getFirehoseActivityMonitorRoleHandler() {
    return firehoseActivityMonitoringRoleHandler;
  }

  /**
   * Return the role handler for the service monitor role.
   *
   * @return The service monitor role handler
   */
  public RoleHandler getFirehoseServiceMonitorRoleHandler() {
    return firehoseServiceMonitoringRoleHandler;
  }

  public RoleHandler getFirehoseHostMonitorRoleHandler() {
    return firehoseHostMonitoringRoleHandler;
  }

  /**
   * Get the first (only, hopefully) event server role on a service.
   *
   * @param service The DbService to get the event server role.
   * @return The event server role (may be null)
   */
  public DbRole getEventServer(DbService service) {
    return getRole(service, RoleNames.EVENTSERVER);
  }

  /**
   * Get the first (only, hopefully) host monitor role on a service.
   *
   * @param service The DbService to get the host monitor  role.
   * @return The host monitor role (may be null)
   */
  public DbRole getHostMonitor(DbService service) {
    return getRole(service, RoleNames.HOSTMONITOR);
  }

  /**
   * Get the first (only, hopefully) service monitor role on a service.
   *
   * @param service The DbService to get the service monitor role.
   * @return The service monitor role (may be null)
   */
  public DbRole getServiceMonitor(DbService service) {
    return getRole(service, RoleNames.SERVICEMONITOR);
  }

  /**
   * Helper method to get the first (only, hopefully) role on a service
   *
   * @param service The DbService to get the role.
   * @param roleName The name of the role
   * @return The role (may be null)
   */
  public DbRole getRole(DbService service, RoleNames roleName) {
    // Runs before service is dereferenced below.
    checkArgument(service);

    Set<DbRole> esRoles = service.getRolesWithType(roleName.name());
    if (esRoles.size() == 0) {
      return null;
    }

    // More than one role is tolerated; the first found by the set's iterator is returned, whose
    // order is not fixed by this code.
    if(esRoles.size() > 1) {
      // XXX software error?
    }

    return esRoles.iterator().next();
  }

  /**
   * Returns the event catcher log4j properties for the role, or null if no
   * usable Event Server is configured.
   */
  public Map<String, Object> getEventCatchingProps(DbRole role) {
    Preconditions.checkNotNull(role);
    EventServerConfigs esConfigs = lookupEventServer(CmfEntityManager.currentCmfEntityManager());
    // Events are only wired up when exactly one Event Server exists with a host and a positive
    // ingest port; otherwise callers get null and add no appender settings.
    if (esConfigs == null || esConfigs.getHost() == null || esConfigs.getIngestPort() <= 0) {
      return null;
    }
    // Insertion-ordered map so the properties are emitted in the order written below.
    Map<String, Object> props = Maps.newLinkedHashMap();
    props.put("log4j.appender.EventCatcher.serviceType", role.getService().getServiceType());
    props.put("log4j.appender.EventCatcher.filterConfigFile", "event-filter-rules.json");
    props.put("log4j.appender.EventCatcher.service", role.getService().getName());
    props.put("log4j.appender.EventCatcher.roleInstance", role.getName());
    props.put("log4j.appender.EventCatcher.role", role.getRoleType());
    props.put("log4j.appender.EventCatcher.hostId", role.getHost().getHostId());
    props.put("log4j.appender.EventCatcher.eventServerPort", esConfigs.getIngestPort());
    props.put("log4j.appender.EventCatcher.instanceHost", role.getHost().getName());
    props.put("log4j.appender.EventCatcher.eventServerHost",  esConfigs.getHost());
    return props;
  }

  /**
   * Returns the numeric value of the passed in ParamSpec from the first management service found.
   * If there is no management service, then it will return the default value.
   */
  private long getNumericParamSpecValue(CmfEntityManager cmfEM,
      NumericParamSpec paramSpec) {
    List<DbService> mgmtServices = cmfEM.findServicesByType(SERVICE_TYPE);
    // Only logs; the first service returned is still used below.
    if (mgmtServices.size() > 1) {
      // should only be one mgmt service
      LOG.warn("There is more than one Cloudera Management service.");
    }

    // With no management service the spec's default is used, so callers get a value even before
    // the service is created.
    if (mgmtServices.size() == 0) {
      // No service, use the default
      return paramSpec.getDefaultValueNoVersion().longValue();
    }

    try {
      // Reads service-level configs, not role configs, of the first management service.
      return paramSpec.extractFromStringMapNoVersion(
          mgmtServices.get(0).getServiceConfigsMap()).longValue();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the configured firehose metric collection period.
   */
  public int getMetricCollectionPeriod(CmfEntityManager cmfEM) {
    // The long value is narrowed to int by a plain cast; values past the int range would wrap.
    return (int) getNumericParamSpecValue(cmfEM,
        MgmtParams.FIREHOSE_METRIC_COLLECTION_PERIOD);
  }

  /**
   * Returns the metric reporting period of the given MGMT service.
   * If the service is null, it returns the default value.
   *
   * @return the reporting period, if it exists, otherwise the default.
   */
  public int getMetricReportingPeriodSeconds(DbService mgmt) {
    // A null service gives the default reporting period instead of failing.
    if (mgmt == null) {
      // No MGMT service, return default.
      return MgmtParams.FIREHOSE_METRIC_REPORTING_PERIOD.getDefaultValueNoVersion().intValue();
    }
    // Rejects a non-management service, whose configs would not hold this parameter.
    Preconditions.checkArgument(mgmt.getServiceType().equals(SERVICE_TYPE));
    try {
      return MgmtParams.FIREHOSE_METRIC_REPORTING_PERIOD.extract(mgmt).intValue();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The window of validity of a health check. The agent may use a cached version of a health
   * check for this amount of seconds. This depends on the metric reporting period.
   * @return - the cache window in seconds.
   */
  public int getHealthCheckValidityPeriodSeconds(CmfEntityManager cmfEM) {
    // Ignores the passed entity manager; findMgmtService uses the current one instead.
    DbService mgmt = findMgmtService();
    int reportingPeriodSeconds = getMetricReportingPeriodSeconds(mgmt);
    return FirehoseServerRoleHandler.computeHealthCheckValidityPeriod(reportingPeriodSeconds);
  }

  public URL lookupNavigatorIpc(CmfEntityManager cmfEM) throws ParamParseException, MalformedURLException {
    List<DbRole> roles = lookupManagementRoles(cmfEM, RoleNames.NAVIGATOR.name());
    // Returns null unless exactly one NAVIGATOR role exists across all management services.
    if (roles.size() != 1) {
      return null;
    }

    DbRole navigatorServerRole = Iterables.getOnlyElement(roles);
    return NavigatorMetadataClientConfigsEvaluator
        .getRoleUrl(
            navigatorServerRole,
            ClientProperties.SERVER_URL.getName(),
            MgmtParams.NAVIGATOR_SERVER_PORT,
            MgmtParams.NAVIGATOR_SSL_ENABLED);
  }


  /**
   * Constructs a URL with the host and port. Package scope for unit/integration tests in the main
   * source tree.
   *
   * @return java.net.URL for a nozzle server templated by host and port.
   */
  java.net.URL formatUrl(String host, long port) {
    String nozzleURL = String.format("http://%s:%d/", host, port);

    try {
      return new java.net.URL(nozzleURL);
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Lookup the management roles with the given the role type.
   *
   * @param cmfEM
   *          The current CMF Entity Manager
   * @param roleType
   *          the role type, e.g. NAVIGATOR
   * @return The list of {@link DbRole} with the given role type.
   */
  private static List<DbRole> lookupManagementRoles(CmfEntityManager cmfEM, String roleType) {
    List<DbService> mgmtServices = cmfEM.findServicesByType(SERVICE_TYPE);
    List<DbRole> ret = Lists.newArrayList();
    for (DbService s : mgmtServices) {
      ret.addAll(s.getRolesWithType(roleType));
    }
    return ret;
  }

  /**
   * Detect if the Navigator feature is available and the management service
   * has the Navigator role.
   *
   * @param cmfEM
   *          The current CMF Entity Manager
   * @return <code>true</code> if the feature is available and a navigator role is
   *         installed, <code>false</code> otherwise.
   */
  @VisibleForTesting
  public static boolean hasNavigatorRole(CmfEntityManager cmfEM) {
    FeatureManager featureMgr = AppContext.getBeanByClass(FeatureManager.class);
    // The feature check comes first, so the database is not queried when the feature is off.
    if (!featureMgr.hasFeature(ProductState.Feature.NAVIGATOR)) {
      return false;
    }
    return !lookupManagementRoles(cmfEM, RoleNames.NAVIGATOR.name()).isEmpty();
  }

  @VisibleForTesting
  public static boolean isNavigatorSupported(DbRole role) {
    // Versions in SERVICE_VERSIONS_SINCE_CDH7_0_0 are reported unsupported; every other version,
    // including ones not listed, is supported.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0.contains(role.getService()
        .getServiceVersion())) {
      return false;
    }
    return true;
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Management service params are always included, whatever set is proposed.
    return Sets.union(MgmtParams.SERVICE_PARAMS, proposed);
  }

  @Override
  public List<String> getRequiredParcelTags() {
    return ImmutableList.of();
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of();
  }

  @Override
  public String getPrimaryComponentName() {
    return "cm_daemons";
  }

  @Override
  public String getAuthorityForPowerState() {
    return "AUTH_MGMT_POWER_OPS";
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "mgmt_service_env_safety_valve";
  }

  @Override
  public boolean includeMetricsInConfigFiles() {
    return true;
  }
}
