package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiDeprecatedMethodException;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.MetricsProviderDao;
import com.wellerix.api.model.ApiMetric;
import com.wellerix.api.model.ApiMetricList;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.FindTimeSeriesGroupsRequest;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesGroupsResponse;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the methods for getting metrics data from the MgmtService.
 */
public class MetricsProviderDaoImpl extends ManagerDaoBase implements
    MetricsProviderDao {

  private static final Logger LOG =
    LoggerFactory.getLogger(MetricsProviderDaoImpl.class);
  private static final ThrottlingLogger THROTTLED_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /** List of activity metrics available to query. */
  private static final ImmutableList<Integer> availableActivityMetrics;
  static {
    // The available-metric lists are built once at class load from the schema current at that
    // time; later schema changes are not seen by these static lists.
    MetricSchema schema = MetricSchema.getCurrentSchema();
    ImmutableList.Builder<Integer> tmp = ImmutableList.builder();

    // Activity metrics are not restricted to a release, unlike the host, network interface and
    // disk lists below, which use CmReleases.MGMT.
    for (MetricInfo info : schema.getMetricInfoForSource("ACTIVITY")) {
      // Skip string and timestamp metrics as well as hidden ones.
      if (!MetricInfo.MetricType.STRING.equals(info.getType()) &&
          !MetricInfo.MetricType.TIMESTAMP.equals(info.getType()) &&
          !info.isHidden()) {
        tmp.add(info.getId());
      }
    }
    availableActivityMetrics = tmp.build();
  }

  /** List of host metrics available to query. */
  private static final ImmutableList<Integer> availableHostMetrics;
  static {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    ImmutableList.Builder<Integer> tmp = ImmutableList.builder();

    for (MetricInfo info : schema.getMetricInfoForSource(
        "HOST", CmReleases.MGMT)) {
      if (!info.isHidden()) {
        tmp.add(info.getId());
      }
    }
    availableHostMetrics = tmp.build();
  }

  /** List of network interface metrics available to query. */
  private static final ImmutableList<Integer> availableNetworkInterfaceMetrics;
  static {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    ImmutableList.Builder<Integer> tmp = ImmutableList.builder();

    for (MetricInfo info : schema.getMetricInfoForSource(
        "NETWORK_INTERFACE", CmReleases.MGMT)) {
      if (!info.isHidden()) {
        tmp.add(info.getId());
      }
    }
    availableNetworkInterfaceMetrics = tmp.build();
  }

  /** List of physical disk metrics available to query. */
  private static final ImmutableList<Integer> availableDiskMetrics;
  static {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    ImmutableList.Builder<Integer> tmp = ImmutableList.builder();

    for (MetricInfo info : schema.getMetricInfoForSource(
        "DISK", CmReleases.MGMT)) {
      if (!info.isHidden()) {
        tmp.add(info.getId());
      }
    }
    availableDiskMetrics = tmp.build();
  }

  /**
   * Read once at class load; a value that is not an integer fails class initialization with
   * NumberFormatException. Defaults to 80 groups per findTimeSeriesGroups request.
   */
  private static final int HOST_CONTEXT_GROUPS_REQUEST_LIMIT = Integer.parseInt(System.getProperty(
      "com.wellerix.server.web.cmf.KaiserHostHealthProvider.HOST_CONTEXT_GROUPS_REQUEST_LIMIT",
      "80"));

  public MetricsProviderDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @VisibleForTesting
  MetricsProviderDaoImpl(DAOFactory daoFactory,
      MgmtServiceLocator mgmtServiceLocator) {
    super(daoFactory, mgmtServiceLocator);
  }

  /**
   * Checks whether the given metric should be included in the metric query
   * result, given the optional list of names requested for the query. If
   * a metric has an alias that is in the query, it will be included.
   */
  @VisibleForTesting
  protected boolean includeMetricInQuery(MetricInfo metric,
      Collection<String> metricsRequested) {
    if (metricsRequested == null || metricsRequested.isEmpty()) {
      return true;
    }
    if (metricsRequested.contains(metric.getName())) {
      return true;
    }
    for (String alias : metric.getAliases()) {
      if (metricsRequested.contains(alias)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Query the given list of contexts and return all available metrics
   * in the {@link ApiMetricList} object.
   *
   * @param nozzleType The nozzle that services the given contexts.
   * @param contexts A list of contexts (e.g. hosts, services, role instances,
   *     etc.) to query metrics for.
   * @param from The beginning of the time window to query.
   * @param to The end of the time window to query.
   * @param metrics {@link Collection} of metric to query. Null or empty
   *     collection implies all available metrics will be returned.
   * @param availableMetrics A list of metric IDs that are available
   *     for querying.
   * @param view With {@link DataView#FULL}, metrics without data are also
   *     included in the result.
   * @return Model representing the metric data
   * @throws ApiDeprecatedMethodException by non-activity queries if API version is v6 or later
   */
  private ApiMetricList queryMetrics(
      NozzleType nozzleType,
      Collection<Context> contexts,
      Date from,
      Date to,
      Collection<String> metrics,
      List<Integer> availableMetrics,
      DataView view) {

    // Only activity queries remain valid from API v6 on; host, role, service and nameservice
    // queries all go through here and fail for v6 or later before any nozzle call.
    if (!nozzleType.equals(NozzleType.ACTIVITY_MONITORING) && ApiVersionContext.getVersion() >= 6) {
      throw new ApiDeprecatedMethodException("/timeseries", 6);
    }

      // Filter the available metrics with the ones being requested.
    List<Integer> metricIds = Lists.newArrayList();
    // metricInfos holds only the requested metrics, so the FULL view below adds empty entries
    // for requested metrics that returned no data.
    Map<Integer, MetricInfo> metricInfos = Maps.newHashMap();
    for (Integer metricId : availableMetrics) {
      MetricInfo metricInfo =
       MetricSchema.getCurrentSchema().getMetricInfo(metricId);

      if (includeMetricInQuery(metricInfo, metrics)) {
        metricIds.add(metricId);
        metricInfos.put(metricId, metricInfo);
      }
    }
    // No matching metric names means no request is sent, and the result is an empty list even with
    // DataView.FULL.
    if (metricIds.isEmpty()) {
      return new ApiMetricList();
    }

    List<AvroTimeSeriesGroup> groups = Lists.newArrayList();
    for (Context ctx : contexts) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(ctx.getType());
      group.setName(ctx.getId());
      groups.add(group);
    }

    AvroTimeSeries2Request request = new AvroTimeSeries2Request();
    request.setTimeSeriesGroups(groups);
    // A 'from' without 'to' is rejected, but a 'to' without 'from' is silently ignored and no time
    // window is set on the request.
    if (from != null) {
      Preconditions.checkArgument(to != null,
       "Query has 'from' time but not 'to'.");
      request.setStartTimeMillis(from.getTime());
      request.setEndTimeMillis(to.getTime());
    }
    request.setMetricIds(metricIds);
    request.setDebug(false);

    // Query.
    ApiMetricList apiMetrics = new ApiMetricList();
    AvroTimeSeries2Response resp;
    try {
      resp = mgmtServiceLocator.getNozzleIPC(nozzleType)
        .getTimeSeries2(request);
    } catch (IOException ioe) {
      // IOException from the nozzle IPC is rethrown unchecked, so callers see a RuntimeException
      // rather than a checked failure.
      throw new RuntimeException(ioe);
    }

    Set<Integer> retrieved = Sets.newHashSet();
    Iterator<Context> ctxit = contexts.iterator();
    // Response elements are matched to contexts by position: the nozzle is expected to return one
    // element per requested group, in request order. More elements than contexts makes
    // ctxit.next() throw NoSuchElementException; fewer leaves trailing contexts with no metrics.
    for (AvroTimeSeries2ResponseElement elem : resp.getElements()) {
      String context = ctxit.next().getId();
      for (SingleMetricData metric : elem.getData()) {
        // A metric ID the nozzle returns that was not among the available ones gives a null info
        // here, which is passed on to newMetric as is.
        MetricInfo info = metricInfos.get(metric.getMetricId());
        ApiMetric apiMetric = modelFactory.newMetric(context, metric, info, view);
        apiMetrics.add(apiMetric);
        retrieved.add(metric.getMetricId());
      }
    }

    // Also include metrics that weren't returned in the query.
    if (view == DataView.FULL) {
      // Metrics missing from every context get a single entry with a null context and null data,
      // not one per context.
      for (MetricInfo info : metricInfos.values()) {
        if (!retrieved.contains(info.getId())) {
          apiMetrics.add(modelFactory.newMetric(null, null, info, view));
        }
      }
    }
    return apiMetrics;
  }

  /**
   * A class that selects the contexts to query using a device name filter,
   * along with the availableMetrics.
   */
  private static class HostContextInfo {
    // If the filter is null, we are not interested in any of the contexts. If
    // the set is empty, we are interested in all the contexts.
    HostContextInfo(Set<String> filter,
                    List<Context> contexts,
                    List<Integer> availableMetrics) {
      Preconditions.checkNotNull(contexts);
      Preconditions.checkNotNull(availableMetrics);

      this.contexts = Lists.newArrayList();
      this.availableMetrics = availableMetrics;
      if (filter == null) {
        // Query none of the contexts.
        return;
      }
      for (Context context : contexts) {
        // An empty filter keeps every context without parsing its id; a non-empty one keeps only
        // contexts whose device name is in the set.
        if (!filter.isEmpty()) {
          String devName = context.getId();
          // The device name is the part of the context id after the last ':'.
          int idx = devName.lastIndexOf(':');
          // Ids with no ':' or ending in ':' have no device name and are skipped with a warning.
          // For example "host1:eth0" yields "eth0", while "host1:" is skipped.
          if (idx < 0 || idx == devName.length() - 1) {
            LOG.warn("Unexpected context format: " + devName);
            continue;
          }
          devName = devName.substring(idx + 1);
          if (!filter.contains(devName)) {
            continue;
          }
        }
        this.contexts.add(context);
      }
    }

    final List<Context> contexts;
    final List<Integer> availableMetrics;
  }

  /**
   * Returns a map of host-specific contextType and corresponding
   * list of context IDs.
   */
  private Map<ContextType, List<String>> getHostSpecificContextNames(
      String hostId, List<ContextType> contexts) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(contexts);
    // At least one context type is required; an empty list fails with IllegalStateException.
    Preconditions.checkState(contexts.size() > 0);

    FindTimeSeriesGroupsRequest request = new FindTimeSeriesGroupsRequest();
    request.setContexts(contexts);
    request.setAttributes(new HashMap<String, String>());
    // findHost is called again here on the already-resolved host id, so an unknown id fails before
    // any nozzle request.
    request.getAttributes().put("hostId", findHost(hostId).getHostId());
    request.setLimit(HOST_CONTEXT_GROUPS_REQUEST_LIMIT);

    Map<ContextType, List<String>> namesByContext = Maps.newHashMap();
    for (ContextType context : contexts) {
      namesByContext.put(context, Lists.<String>newArrayList());
    }

    // Any failure, including an unexpected context type in the response, is logged with throttling
    // and the map built so far is returned, so callers may get partial or empty name lists rather
    // than an error.
    try {
      TimeSeriesGroupsResponse response = mgmtServiceLocator.getNozzleIPC(
          NozzleType.HOST_MONITORING).findTimeSeriesGroups(request);
      for (AvroTimeSeriesGroup group : response.getGroups()) {
        String groupName = group.getName().toString();
        // Each requested context type was given a list above, so get() returns non-null for those
        // types; a group of another type would throw here and end up in the catch below.
        namesByContext.get(group.getContext()).add(groupName);
      }
    } catch (Throwable t) {
      THROTTLED_LOGGER.error(
          "Exception occurred while getting host-specific names for contexts.",
          t);
    }

    return namesByContext;
  }

  /**
   * Filter out context names matching the provided regex.
   */
  private static Collection<String> filterContextNames(List<String> names,
                                                       final ContextType ctxType,
                                                       String filterRegex) {
    // A missing name list becomes an empty list, so callers never get null back.
    if (names == null) {
      return Lists.newArrayList();
    }

    try {
      final Pattern filter = Pattern.compile(filterRegex);
      // Collections2.filter returns a live view over names, not a copy. Names whose pretty id
      // fully matches the regex are dropped, so the default "^lo$" excludes the loopback
      // interface.
      return Collections2.filter(names, new Predicate<String>() {
        @Override
        public boolean apply(String input) {
          return !filter.matcher(Context.getPrettyId(input, ctxType)).matches();
        }
      });
    } catch (PatternSyntaxException e) {
      THROTTLED_LOGGER.error
          ("Unable to compile context names filter pattern " + filterRegex, e);
      // An invalid regex disables filtering: all names are returned unfiltered.
      return names;
    }
  }

  @Override
  @TxReadOnly
  public ApiMetricList getHostMetrics(String hostId, Date from, Date to,
                                      Set<String> ifs,
                                      Set<String> storageIds,
                                      Set<String> metrics,
                                      DataView view) {
    DbHost host = findHost(hostId);

    // Lists of contexts over which time series queries will be made.
    Map<ContextType, HostContextInfo> contextInfos = Maps.newLinkedHashMap();

    // Add the host.
    Context hostContext = new Context(host.getHostId(), ContextType.HOST);
    contextInfos.put(ContextType.HOST,
        new HostContextInfo(Collections.<String>emptySet(),
            Arrays.asList(hostContext),
            availableHostMetrics));

    // Device names are looked up only when interfaces or storage ids were requested; a null set
    // for one of them still produces an entry, but HostContextInfo then selects none of its
    // contexts.
    if (ifs != null || storageIds != null) {
      Map<ContextType, List<String>> names = getHostSpecificContextNames(
           host.getHostId(), ImmutableList.of(ContextType.NETWORK_INTERFACE, ContextType.DISK));

      // Add the network interfaces.
      Collection<String> nicNames = filterContextNames(
          names.get(ContextType.NETWORK_INTERFACE),
          ContextType.NETWORK_INTERFACE,
          host.getConfig("host_network_interface_collection_filter", "^lo$"));
      List<Context> networkInterfaceContexts = Lists.newArrayList();
      if (nicNames != null) {
        for (String name : nicNames) {
          networkInterfaceContexts.add(new Context(name, ContextType.NETWORK_INTERFACE));
        }
      }
      contextInfos.put(ContextType.NETWORK_INTERFACE,
          new HostContextInfo(ifs, networkInterfaceContexts, availableNetworkInterfaceMetrics));

      // Add the disks.
      Collection<String> diskNames = filterContextNames(names.get(ContextType.DISK),
          ContextType.DISK,
          host.getConfig("host_disk_collection_filter", "^$"));
      List<Context> diskDeviceContexts = Lists.newArrayList();
      if (diskNames != null) {
        for (String name : diskNames) {
          diskDeviceContexts.add(new Context(name, ContextType.DISK));
        }
      }
      contextInfos.put(ContextType.DISK,
          new HostContextInfo(storageIds, diskDeviceContexts, availableDiskMetrics));
    }

    // Stays null if every context list is empty; the host context is always present, so this only
    // happens if it is somehow filtered out. Later results are appended onto the first result
    // object.
    ApiMetricList apiMetrics = null;
    for (HostContextInfo info : contextInfos.values()) {
      // Skipping empty context lists avoids sending a nozzle request with no groups.
      if (!info.contexts.isEmpty()) {
        ApiMetricList result = queryMetrics(NozzleType.HOST_MONITORING,
            info.contexts, from, to, metrics, info.availableMetrics, view);
        if (apiMetrics == null) {
          apiMetrics = result;
        } else {
          for (ApiMetric metric : result) {
            apiMetrics.add(metric);
          }
        }
      }
    }
    return apiMetrics;
  }

  @Override
  @TxReadOnly
  public ApiMetricList getRoleMetrics(String clusterName, String serviceName,
      String roleName, Date from, Date to, List<String> metrics, DataView view) {
    DbRole role = findRole(clusterName, serviceName, roleName);
    Context roleContext = new Context(role.getName(), ContextType.ROLE);

    List<Integer> availableMetrics = Lists.newArrayList();
    for (MetricInfo info : MetricSchema.getCurrentSchema().getMetricInfoForSource(
     role.getRoleType(), role.getService().getServiceVersion())) {
      if (!info.isHidden()) {
        availableMetrics.add(info.getId());
      }
    }

    return queryMetrics(NozzleType.SERVICE_MONITORING,
        Arrays.asList(roleContext), from, to, metrics, availableMetrics, view);
  }

  @Override
  @TxReadOnly
  public ApiMetricList getServiceMetrics(String clusterName,
      String serviceName, Date from, Date to, List<String> metrics, DataView view) {
    DbService svc = findService(clusterName, serviceName);

    Context serviceContext = null;
    if (serviceHandlerRegistry.supportsServiceConnector(DfsConnector.TYPE, svc)) {
      DfsConnector connector = serviceHandlerRegistry.createServiceConnector(
          DfsConnector.TYPE, svc);
      Set<String> nsSet = connector.getNameservices();
      // A service that supports the DFS connector but has no nameservice falls through to the
      // plain service context below.
      if (nsSet.size() > 1) {
        // HDFS with several nameservices does not have service-level metric timeseries.
        String msg = String.format("No metrics tracked for service '%s'. Check the " +
            "nameservices instead.", serviceName);
        throw new NoSuchElementException(msg);
      } else if (nsSet.size() == 1) {
        // With a single nameservice, query the nameservice's timeseries.
        String ctxId = ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(
            serviceName, nsSet.iterator().next());
        serviceContext = new Context(
            ctxId, ContextType.SERVICE);
      }
    }

    if (serviceContext == null) {
      serviceContext = new Context(svc.getName(),
          ContextType.SERVICE);
    }

    List<Integer> availableMetrics = Lists.newArrayList();
    for (MetricInfo info : MetricSchema.getCurrentSchema().getMetricInfoForSource(
     svc.getServiceType(), svc.getServiceVersion())) {
      if (!info.isHidden()) {
        availableMetrics.add(info.getId());
      }
    }

    return queryMetrics(
        NozzleType.SERVICE_MONITORING,
        Arrays.asList(serviceContext), from, to, metrics,
        availableMetrics, view);
  }

  @Override
  public ApiMetricList getActivityMetrics(String clusterName,
                                          String serviceName,
                                          String activityId,
                                          Date from,
                                          Date to,
                                          List<String> metrics,
                                          DataView view) {
    // The activity id is used directly as the context id; cluster and service names are not looked
    // up or checked here.
    Context activityContext = new Context(activityId, ContextType.ACTIVITY);
    return queryMetrics(
        NozzleType.ACTIVITY_MONITORING,
        ImmutableList.of(activityContext), from, to, metrics,
        availableActivityMetrics, view);
  }

  @TxReadOnly
  @Override
  public ApiMetricList getNameserviceMetrics(String clusterName,
      String serviceName, String nameservice, Date from, Date to,
      List<String> metrics, DataView view) {
    DbService svc = findService(clusterName, serviceName);
    // Called to validate the nameservice; it is expected to fail for a name the service does not
    // have, before any query is built.
    ServiceManagerDaoImpl.findNameservice(serviceHandlerRegistry, svc, nameservice);

    // Construct the context for the nameservice.
    String ctxId =
        ReadOnlyScmDescriptorPlus.constructNameServiceTSIDName(svc.getName(),
          nameservice);
    Context nsContext =
        new Context(ctxId,
            ContextType.SERVICE);

    // Use the service's available metrics for nameservices.
    List<Integer> availableMetrics = Lists.newArrayList();
    for (MetricInfo info : MetricSchema.getCurrentSchema().getMetricInfoForSource(
     svc.getServiceType(), svc.getServiceVersion())) {
      if (!info.isHidden()) {
        availableMetrics.add(info.getId());
      }
    }

    return queryMetrics(
        NozzleType.SERVICE_MONITORING,
        Arrays.asList(nsContext), from, to, metrics,
        availableMetrics, view);
  }
}
