/*
 * Answers health and state queries for roles, services, nameservices and clusters by fetching
 * metrics or health reports from the service monitoring nozzle. Any role or service whose type
 * fails useKaiserForSubjectHealth goes to an owned ScmServiceHealthProvider instead. The batch
 * methods split subjects into two insertion-ordered sets and build one AvroTimeSeriesGroup per
 * subject in iteration order. They make a single getMetrics call, then walk the same set again,
 * reading response elements by a running index so that each element lines up with its subject.
 * When the response carries no time series, every subject gets a not-available, unknown or
 * no-status placeholder. Where both providers take part, their results are merged before
 * returning.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.flume.FlumeHealthProvider;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.ContextNameUtils;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.ClusterStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusFactory;
import com.wellerix.cmon.kaiser.SubjectStatusLayout;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KaiserServiceHealthProvider extends KaiserHealthProvider
                                         implements ServiceHealthProvider {
  protected final static Logger LOG =
    LoggerFactory.getLogger(KaiserServiceHealthProvider.class);
  /**
   * Shared by the health-report and Flume context error paths below; it is built over LOG with a
   * 15-minute Duration.
   */
  private final static ThrottlingLogger THROTTLED_LOGGER =
    new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * These lists are fixed once in the static block. The role list feeds
   * getKaiserRoleHealthAndState, the service list feeds the service and nameservice batch
   * requests, and the cluster list is used only by getClusterHealthAndState.
   */
  private static final ImmutableList<MetricEnum> requiredRoleMetrics;
  private static final ImmutableList<MetricEnum> requiredServiceMetrics;
  private static final ImmutableList<MetricEnum> requiredClusterMetrics;
  
  /**
   * Fallback for every subject whose type useKaiserForSubjectHealth rejects; it is created per
   * instance and never replaced.
   */
  private final ScmServiceHealthProvider scmServiceHealthProvider = new ScmServiceHealthProvider();

  static {
    // Role requests ask for overall health first, then role state and process state, then the
    // subject status metrics that SubjectStatusLayout lists for USABLE_BITS.
    ImmutableList.Builder<MetricEnum> roleMetricsBuilder =
      ImmutableList.builder();
    roleMetricsBuilder.add(MetricEnum.KAISER_HEALTH);

    roleMetricsBuilder.add(MetricEnum.SCM_ROLE_STATE);
    roleMetricsBuilder.add(MetricEnum.SCM_PROCESS_STATE);

    roleMetricsBuilder.addAll(
        SubjectStatusLayout.getStatusMetrics(AbstractSubjectStatus.USABLE_BITS));

    requiredRoleMetrics = roleMetricsBuilder.build();

    // Services carry a single service state instead of role and process state; otherwise the list
    // follows the role layout.
    ImmutableList.Builder<MetricEnum> serviceMetricsBuilder =
      ImmutableList.builder();
    serviceMetricsBuilder.add(MetricEnum.KAISER_HEALTH);

    serviceMetricsBuilder.add(MetricEnum.SCM_SERVICE_STATE);

    serviceMetricsBuilder.addAll(
        SubjectStatusLayout.getStatusMetrics(AbstractSubjectStatus.USABLE_BITS));

    requiredServiceMetrics = serviceMetricsBuilder.build();

    // Clusters request only status metrics, laid out from SUBJECT_STATUS_1 for USABLE_BITS and the
    // bits ClusterStatus requires; KAISER_HEALTH is not requested.
    ImmutableList.Builder<MetricEnum> clusterMetricsBuilder =
      ImmutableList.builder();
    clusterMetricsBuilder.addAll(
        SubjectStatusLayout.buildStatusMetricsList(
            MetricEnum.SUBJECT_STATUS_1,
            AbstractSubjectStatus.USABLE_BITS,
            ClusterStatus.getRequiredBits()));
    requiredClusterMetrics = clusterMetricsBuilder.build();
  }

  /**
   * The locator and validityPeriod are passed straight to the superclass; this class adds no state
   * of its own apart from the SCM fallback.
   */
  public KaiserServiceHealthProvider(
      MgmtServiceLocator mgmtServiceLocator,
      Duration validityPeriod) {
    super(mgmtServiceLocator, validityPeriod);
  }

  /**
   * Returns health summaries for all the given services in one map. Kaiser results come first, and
   * SCM results are then added with putAll; because the two sets are disjoint, no entry is
   * overwritten.
   */
  public Map<DbService, HealthTestResult.Summary>
  getServiceHealth(ServiceHandlerRegistry registry,
                   Set<DbService> services,
                   Instant instant,
                   boolean currentMode) {
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(services);
    Preconditions.checkNotNull(instant);

    // Partition services into those monitored by Kaiser vs. those handled
    // by the SCM health provider.
    Set<DbService> scmServices = Sets.newLinkedHashSet();
    Set<DbService> kaiserServices = Sets.newLinkedHashSet();

    // Services are split by type. Insertion order is kept so that the Kaiser set iterates the same
    // way both when groups are built and when results are read back.
    for (DbService service : services)  {
    	if (useKaiserForSubjectHealth(service.getServiceType())) {
    		kaiserServices.add(service);
    	} else {
    		scmServices.add(service);
    	}
    }

    // getKaiserServiceHealth returns a mutable LinkedHashMap, which putAll needs; an empty Kaiser
    // set gives an empty map without any nozzle call.
    Map<DbService, HealthTestResult.Summary> health = getKaiserServiceHealth(
        kaiserServices, instant, currentMode);
    health.putAll(
        scmServiceHealthProvider.getServiceHealth(
            registry, scmServices, instant, currentMode));
    return health;
  }

  /**
   * For role types that Kaiser handles, fetches a single health report keyed by the role name for
   * both the context lookup and the config lookup. The major version is taken from the role's
   * service. The report is null if the nozzle is unreachable or the call fails.
   */
  @Override
  public RoleStatusModel getRoleStatus(ServiceHandler serviceHandler,
                                       DbRole role,
                                       Instant instant,
                                       boolean currentMode) throws IOException {
    Preconditions.checkNotNull(serviceHandler);
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(instant);

    if (!useKaiserForSubjectHealth(role.getRoleType())) {
      return scmServiceHealthProvider.getRoleStatus(
          serviceHandler, role, instant, currentMode);
    }

    // The role handler is looked up by role type. Its monitored directories and, for Flume agents,
    // the agent component contexts become the child contexts.
    RoleHandler rhandler = serviceHandler.getRoleHandler(role.getRoleType());
    Collection<Context> childContexts = getRoleChildContexts(rhandler, role);

    return new KaiserRoleStatusModel(
        role,
        getHealthReport(
            role.getRoleType(),
            role.getService().getServiceVersion(),
            role.getName(),
            role.getName(),
            instant, currentMode),
        childContexts);
  }

  /**
   * Service counterpart of getRoleStatus: the service name serves as both keys, and a null key is
   * passed to the model because the subject is not a nameservice.
   */
  @Override
  public ServiceStatusModel getServiceStatus(
      ServiceHandler serviceHandler,
      DbService service,
      Instant instant,
      boolean currentMode) throws IOException {
    Preconditions.checkNotNull(serviceHandler);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(instant);

    if (!useKaiserForSubjectHealth(serviceHandler.getServiceType())) {
      return scmServiceHealthProvider.getServiceStatus(
          serviceHandler, service, instant, currentMode);
    }

    return new KaiserServiceStatusModel(
        service, null, getHealthReport(service.getServiceType(),
        service.getServiceVersion(),
        service.getName(),
        service.getName(),
        instant, currentMode));
  }

  /**
   * Queries one nameservice of a service, always through Kaiser. The context key is service name
   * plus ':' plus nameservice, so service hdfs1 with nameservice ns1 gives hdfs1:ns1. Config is
   * still looked up by the plain service name.
   */
  @Override
  public ServiceStatusModel getNameserviceStatus(
      ServiceHandler serviceHandler,
      DbService service,
      Instant instant,
      boolean currentMode,
      String nameservice) {
    Preconditions.checkNotNull(serviceHandler);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(instant);
    Preconditions.checkNotNull(nameservice);

    String subjectName = service.getName();
    if (nameservice != null) {
      subjectName = subjectName + ":" + nameservice;
    }

    return new KaiserServiceStatusModel(
        service, nameservice, getHealthReport(service.getServiceType(),
        service.getServiceVersion(),
        subjectName,
        service.getName(),
        instant, currentMode));
  }

  /**
   * Collects one DIRECTORY context per monitored directory, named from the role name and the
   * directory path. For Flume agent roles only, it then appends the agent component contexts. A
   * Flume lookup failure is logged, and the directory contexts are still returned.
   */
  protected Collection<Context> getRoleChildContexts(
      RoleHandler rHandler, DbRole role) {
    List<Context> childContexts = Lists.newArrayList();
    // prepareConfiguration builds the role configuration that getMonitoredDirectories receives.
    List<AbstractDaemonRoleHandler.MonitoredDirectory> directories =
        rHandler.getMonitoredDirectories(role, rHandler.prepareConfiguration(role));
    // Handlers without monitored directory parameters give null.
    for (AbstractDaemonRoleHandler.MonitoredDirectory directory : directories == null
        ? ImmutableList.<AbstractDaemonRoleHandler.MonitoredDirectory>of() : directories) {
      Context directoryContext = new Context(
          ContextNameUtils.getRoleDirectoryContextName(role.getName(), directory.path),
          ContextType.DIRECTORY);
      childContexts.add(directoryContext);
    }

    // Add contexts for flume agent components:
    if (FlumeServiceHandler.RoleNames.AGENT.toString().equals(role.getRoleType())) {
      // Any exception from the locator or the Flume provider is caught so the status can still be
      // built without agent component contexts; a null provider is simply skipped.
      try {
        FlumeHealthProvider flumeHelper = mgmtServiceLocator.getFlumeHealthProvider();
        if (flumeHelper != null) {
          childContexts.addAll(flumeHelper.getAgentComponentContexts(role));
        }
      } catch (Exception e) {
        THROTTLED_LOGGER.error(
            "Exception occurred while getting Flume agent component contexts", e);
      }

    }
    return childContexts;
  }

  /**
   * Returns health and status per nameservice, in the set's order, from one batch request that
   * uses the service metric list. An empty set returns empty maps and timedOut false without
   * contacting the nozzle.
   */
  @Override
  public NameserviceHealthAndState
  getNameserviceHealthAndState(ServiceHandlerRegistry registry,
                               DbService service,
                               Set<String> nameservices,
                               Instant instant,
                               boolean currentMode) {
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(nameservices);
    Preconditions.checkNotNull(instant);

    Map<String, HealthTestResult.Summary> health = Maps.newLinkedHashMap();
    Map<String, SubjectStatus> status = Maps.newLinkedHashMap();
    if (nameservices.size() == 0) {
      return new NameserviceHealthAndState(health, status, false);
    }

    // One SERVICE group per nameservice, named service name plus ':' plus nameservice, which
    // matches the context key that getNameserviceStatus uses.
    AvroTimeSeriesGroup[] groups = new AvroTimeSeriesGroup[nameservices.size()];
    int index = 0;
    for (String ns : nameservices) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(ContextType.SERVICE);
      group.setName(service.getName() + ":" + ns);
      groups[index++] = group;
    }

    GetMetricsResponse response = getMetrics(
        NozzleType.SERVICE_MONITORING,
        groups,
        KaiserServiceHealthProvider.requiredServiceMetrics,
        instant, currentMode);

    // The result wraps the same map objects that the loop below fills, so it can be created before
    // they are populated; timedOut comes from the response.
    NameserviceHealthAndState healthAndState = new NameserviceHealthAndState(
        health, status, response.timedOut);

    // The index restarts at zero so that element i belongs to the i-th nameservice. This requires
    // the set to iterate in the same order both times, and the response to hold one element per
    // group in group order.
    index = 0;
    for (String ns : nameservices) {
      // With no time-series response, every nameservice gets NOT_AVAIL and an empty status built
      // for the service's type and version.
      if (response.tsResponse == null) {
        health.put(ns, HealthTestResult.Summary.NOT_AVAIL);
        status.put(ns, SubjectStatusFactory.createNoStatus(
            service.getServiceType(),
            service.getServiceVersion(),
            AbstractSubjectStatus.USABLE_BITS));
      } else {
        AvroTimeSeries2ResponseElement element =
            response.tsResponse.getElements().get(index++);
        health.put(ns, getHealthFromResponseElement(element));
        status.put(ns, getStatusFromResponseElement(service.getServiceType(),
            service.getServiceVersion(),
            element));
      }
    }

    return healthAndState;
  }

  /**
   * Asks the service monitoring nozzle for a localized health report. subjectType must name a
   * HealthTestSubject.SubjectType constant other than HOST; otherwise valueOf or checkArgument
   * throws IllegalArgumentException. A null version is sent as major version -1. Returns null when
   * the locator throws, when no wrapper is available, or when the call throws anything; only that
   * last case is logged.
   */
  private AvroHealthReport getHealthReport(String subjectType,
                                           Release subjectVersion,
                                           String contextKey,
                                           String configKey,
                                           Instant instant,
                                           boolean currentMode) {
    Preconditions.checkNotNull(instant);
    HealthTestSubject.SubjectType type = HealthTestSubject.SubjectType.valueOf(subjectType);
    Preconditions.checkArgument(type != HealthTestSubject.SubjectType.HOST,
        "Kaiser service provider asked for host info");
    NozzleIPCWrapper nozzleIPCWrapper;
    try {
      nozzleIPCWrapper =
          mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.SERVICE_MONITORING);
    } catch (MgmtServiceLocatorException e) {
      return null;
    }
    if (nozzleIPCWrapper == null) {
      return null;
    }
    try {
      // The current I18n locale is sent as a string along with the subject type, major version,
      // both keys, the instant and the mode.
      return nozzleIPCWrapper.getHealthReport( I18n.getLocale().toString(),
          type, subjectVersion == null ? -1 : subjectVersion.major(), contextKey, configKey,
          instant, currentMode);
    } catch (Throwable t) {
      THROTTLED_LOGGER.error(
          "Exception occurred when checking the health of {}: {}",
          contextKey, t);
    }
    return null;
  }

  /**
   * Builds one ROLE group per role, named by role name, in set iteration order, and requests the
   * given metrics in a single call; callers read the elements back in that same order.
   */
  private GetMetricsResponse getRoleMetrics(Set<DbRole> roles,
                                            List<MetricEnum> metrics,
                                            Instant instant,
                                            boolean currentMode) {
    Preconditions.checkNotNull(roles);

    AvroTimeSeriesGroup[] groups = new AvroTimeSeriesGroup[roles.size()];
    int index = 0;
    for (DbRole role : roles) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(ContextType.ROLE);
      group.setName(role.getName());
      groups[index++] = group;
    }

    return getMetrics(
        NozzleType.SERVICE_MONITORING,
        groups,
        metrics,
        instant, currentMode);
  }

  /**
   * Service counterpart of getRoleMetrics, with SERVICE groups named by service name.
   */
  private GetMetricsResponse getServiceMetrics(Set<DbService> services,
                                               List<MetricEnum> metrics,
                                               Instant instant,
                                               boolean currentMode) {
    Preconditions.checkNotNull(services);

    AvroTimeSeriesGroup[] groups = new AvroTimeSeriesGroup[services.size()];
    int index = 0;
    for (DbService service : services) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(ContextType.SERVICE);
      group.setName(service.getName());
      groups[index++] = group;
    }

    return getMetrics(
        NozzleType.SERVICE_MONITORING,
        groups,
        metrics,
        instant, currentMode);
  }

  /**
   * Fetches only KAISER_HEALTH for each service. If the response has no time series, every service
   * maps to NOT_AVAIL; otherwise element i becomes the health of the i-th service in set order.
   */
  private Map<DbService, HealthTestResult.Summary> getKaiserServiceHealth(
      Set<DbService> services, Instant instant, boolean currentMode) {
    Preconditions.checkNotNull(services);
    Preconditions.checkNotNull(instant);

    Map<DbService, HealthTestResult.Summary> health = Maps.newLinkedHashMap();
    if (services.size() == 0) {
      return health;
    }

    GetMetricsResponse response = getServiceMetrics(
        services, Arrays.asList(MetricEnum.KAISER_HEALTH), instant, currentMode);

    int index = 0;
    for (DbService service : services) {
      if (response.tsResponse == null) {
        health.put(service, HealthTestResult.Summary.NOT_AVAIL);
      } else {
        health.put(service,
            getHealthFromResponseElement(
                response.tsResponse.getElements().get(index++)));
      }
    }

    return health;
  }

  /**
   * Decodes a state stored as a double. A null value means the metric was absent and maps to
   * UNKNOWN; otherwise the value is truncated to an int, for example 2.0 becomes 2, and passed to
   * safeFromInt.
   */
  private RoleState getRoleStateFromResponseElement(
      AvroTimeSeries2ResponseElement element) {
    Double value = getDoubleFromResponseElement(element, MetricEnum.SCM_ROLE_STATE);
    return value == null ? RoleState.UNKNOWN : RoleState.safeFromInt(value.intValue());
  }

  /**
   * Uses the same null-to-UNKNOWN and truncate-to-int decoding as the role state, applied to
   * SCM_SERVICE_STATE.
   */
  private ServiceState getServiceStateFromResponseElement(
      AvroTimeSeries2ResponseElement element) {
    Double value = getDoubleFromResponseElement(element, MetricEnum.SCM_SERVICE_STATE);
    return value == null ? ServiceState.UNKNOWN : ServiceState.safeFromInt(value.intValue());
  }

  /**
   * Uses the same decoding again, applied to SCM_PROCESS_STATE.
   */
  private ProcessState getProcessStateFromResponseElement(
      AvroTimeSeries2ResponseElement element) {
    Double value = getDoubleFromResponseElement(element, MetricEnum.SCM_PROCESS_STATE);
    return value == null ? ProcessState.UNKNOWN : ProcessState.safeFromInt(value.intValue());
  }


/**
 * Splits roles by type, computes the Kaiser results in one batch, and merges the SCM results into
 * them through combine. The Kaiser part returns early for an empty set, so a role set made up only
 * of SCM types makes no nozzle metrics call.
 */
@Override
  public RoleHealthAndState getRoleHealthAndState(ServiceHandlerRegistry registry,
                                                  Set<DbRole> roles,
                                                  Instant instant,
                                                  boolean currentMode) {
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(roles);
    Preconditions.checkNotNull(instant);

    // Partition roles into those monitored by Kaiser vs. those handled
    // by the SCM health provider.
    Set<DbRole> scmRoles = Sets.newLinkedHashSet();
    Set<DbRole> kaiserRoles = Sets.newLinkedHashSet();

    for (DbRole role : roles) {
      if (useKaiserForSubjectHealth(role.getRoleType())) {
        kaiserRoles.add(role);
      } else {
        scmRoles.add(role);
      }
    }

    RoleHealthAndState healthAndState = getKaiserRoleHealthAndState(
        kaiserRoles, instant, currentMode);
    return healthAndState.combine(
        scmServiceHealthProvider.getRoleHealthAndState(registry, scmRoles, instant, currentMode));
  }

  /**
   * Builds four maps keyed by role (health, role state, process state and subject status) from one
   * metric request using requiredRoleMetrics. Empty input yields empty maps with timedOut false.
   */
  private RoleHealthAndState getKaiserRoleHealthAndState(
      Set<DbRole> roles, Instant instant, boolean currentMode) {
    Preconditions.checkNotNull(roles);
    Preconditions.checkNotNull(instant);

    Map<DbRole, HealthTestResult.Summary> health = Maps.newLinkedHashMap();
    Map<DbRole, RoleState> roleState = Maps.newLinkedHashMap();
    Map<DbRole, ProcessState> processState = Maps.newLinkedHashMap();
    Map<DbRole, SubjectStatus> status = Maps.newLinkedHashMap();
    if (roles.size() == 0) {
      return new RoleHealthAndState(currentMode, health, roleState, processState, status, false);
    }
    GetMetricsResponse response = getRoleMetrics(
        roles, requiredRoleMetrics, instant, currentMode);

    // Created before the loop so that it holds the very maps the loop fills.
    RoleHealthAndState healthAndState = new RoleHealthAndState(
        currentMode, health, roleState, processState, status, response.timedOut);

    // The element index advances only when a response exists, which keeps element i paired with
    // the i-th role in set order.
    int index = 0;
    for (DbRole role : roles) {
      if (response.tsResponse == null) {
        health.put(role, HealthTestResult.Summary.NOT_AVAIL);
        roleState.put(role, RoleState.UNKNOWN);
        processState.put(role, ProcessState.UNKNOWN);
        // The status falls back to a no-status object built for the role's type, its service's
        // version and USABLE_BITS.
        status.put(role,
            SubjectStatusFactory.createNoStatus(role.getRoleType(),
                role.getService().getServiceVersion(),
                AbstractSubjectStatus.USABLE_BITS));
      } else {
        AvroTimeSeries2ResponseElement element =
            response.tsResponse.getElements().get(index++);
        health.put(role, getHealthFromResponseElement(element));
        roleState.put(role, getRoleStateFromResponseElement(element));
        processState.put(role, getProcessStateFromResponseElement(element));
        status.put(role,
            getStatusFromResponseElement(role.getRoleType(),
                role.getService().getServiceVersion(), element));
      }
    }
    return healthAndState;
  }

  /**
   * Service counterpart of the role method: health, service state and subject status come from one
   * request using requiredServiceMetrics, and there is no process state.
   */
  private ServiceHealthAndState getKaiserServiceHealthAndState(
      Set<DbService> services, Instant instant, boolean currentMode) {
    Preconditions.checkNotNull(services);
    Preconditions.checkNotNull(instant);

    Map<DbService, HealthTestResult.Summary> health = Maps.newLinkedHashMap();
    Map<DbService, ServiceState> serviceState = Maps.newLinkedHashMap();
    Map<DbService, SubjectStatus> status = Maps.newLinkedHashMap();
    if (services.size() == 0) {
      return new ServiceHealthAndState(currentMode, health, serviceState, status, false);
    }
    GetMetricsResponse response = getServiceMetrics(
        services, requiredServiceMetrics, instant, currentMode);

    ServiceHealthAndState healthAndState = new ServiceHealthAndState(
        currentMode, health, serviceState, status, response.timedOut);

    int index = 0;
    for (DbService service : services) {
      if (response.tsResponse == null) {
        health.put(service, HealthTestResult.Summary.NOT_AVAIL);
        serviceState.put(service, ServiceState.UNKNOWN);
        status.put(service, SubjectStatusFactory.createNoStatus(
            service.getServiceType(),
            service.getServiceVersion(),
            AbstractSubjectStatus.USABLE_BITS));
      } else {
        AvroTimeSeries2ResponseElement element =
            response.tsResponse.getElements().get(index++);
        health.put(service, getHealthFromResponseElement(element));
        serviceState.put(service, getServiceStateFromResponseElement(element));
        status.put(service,
            getStatusFromResponseElement(service.getServiceType(),
                service.getServiceVersion(), element));
      }
    }
    return healthAndState;
  }

  /**
   * Follows the same split, batch and combine flow as getRoleHealthAndState, applied to services.
   */
  @Override
  public ServiceHealthAndState getServiceHealthAndState(
      ServiceHandlerRegistry registry,
      Set<DbService> services,
      Instant instant,
      boolean currentMode) {
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(services);
    Preconditions.checkNotNull(instant);

    // Partition services into those monitored by Kaiser vs. those handled
    // by the SCM health provider.
    Set<DbService> scmServices = Sets.newLinkedHashSet();
    Set<DbService> kaiserServices = Sets.newLinkedHashSet();

    for (DbService service : services)  {
      if (useKaiserForSubjectHealth(service.getServiceType())) {
        kaiserServices.add(service);
      } else {
        scmServices.add(service);
      }
    }

    ServiceHealthAndState healthAndState = getKaiserServiceHealthAndState(
        kaiserServices, instant, currentMode);
    return healthAndState.combine(
        scmServiceHealthProvider.getServiceHealthAndState(registry,
            scmServices, instant, currentMode));
  }

  /**
   * Computes a ClusterStatus per cluster from status metrics alone; clusters have no SCM path.
   * Each group is a CLUSTER context named by the string form of the cluster id.
   */
  @Override
  public ClusterHealthAndState getClusterHealthAndState(
      Set<DbCluster> clusters, Instant instant, boolean currentMode) {
    Preconditions.checkNotNull(clusters);
    Preconditions.checkNotNull(instant);

    Map<DbCluster, ClusterStatus> statusMap = Maps.newLinkedHashMap();
    if (clusters.isEmpty()) {
      return new ClusterHealthAndState(currentMode, statusMap, false);
    }
    AvroTimeSeriesGroup[] groups = new AvroTimeSeriesGroup[clusters.size()];
    int index = 0;
    for (DbCluster cluster : clusters) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(ContextType.CLUSTER);
      group.setName(cluster.getId().toString());
      groups[index++] = group;
    }
    GetMetricsResponse response = getMetrics(
        NozzleType.SERVICE_MONITORING,
        groups,
        KaiserServiceHealthProvider.requiredClusterMetrics,
        instant,
        currentMode);

    index = 0;
    for (DbCluster cluster : clusters) {
      if (response.tsResponse == null) {
        statusMap.put(cluster, ClusterStatus.NO_STATUS);
      } else {
        AvroTimeSeries2ResponseElement element =
            response.tsResponse.getElements().get(index++);
        // Status metrics are read with subject type "cluster" and version -1, the same value
        // getHealthReport sends when no version is known.
        ImmutableMap<MetricEnum, Double> metrics =
            getStatusMetricsFromResponseElement(
                "cluster", -1, element);

        // A null or empty metric map gives NO_STATUS, just as a missing response does.
        if (metrics != null && !metrics.isEmpty()) {
          statusMap.put(cluster, ClusterStatus.create(AbstractSubjectStatus.USABLE_BITS,
              metrics));
        } else {
          statusMap.put(cluster, ClusterStatus.NO_STATUS);
        }
      }
    }

    // Unlike the other batch methods, this result is built after the loop; statusMap has already
    // been filled in place.
    return new ClusterHealthAndState(currentMode, statusMap, response.timedOut);
  }
}
