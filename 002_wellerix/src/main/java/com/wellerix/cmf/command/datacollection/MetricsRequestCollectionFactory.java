/*
 * Builds the list of metric requests that tell a data collection which monitoring metrics to read,
 * for which services, roles and hosts, and over which time window. It makes two passes. The
 * extended pass takes the configured metric names, groups them by the time-series entity type that
 * emits them, and asks for a long window at a configured rollup. The basic pass asks for every
 * schema metric of each service type, role type, host, directory and nic over a shorter window,
 * minus the metrics already in the extended pass. Each request carries one name-sorted time-series
 * group per entity, and an HDFS service is expanded into several subject names.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.server.web.cmf.HealthReportHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsRequestCollectionFactory {
  private static final Logger LOG
      = LoggerFactory.getLogger(MetricsRequestCollectionFactory.class);

  /**
   * Source of both window lengths in days, the extended metric names, the accepted category names
   * and the extended rollup.
   */
  private final DiagnosticsBundleMetricCollectionParameters parameters;

  /**
   * Uses a default-built parameters object; the other constructor rejects null with a
   * NullPointerException.
   */
  public MetricsRequestCollectionFactory() {
    this.parameters = new DiagnosticsBundleMetricCollectionParameters();
  }

  public MetricsRequestCollectionFactory(
      final DiagnosticsBundleMetricCollectionParameters parameters) {
    Preconditions.checkNotNull(parameters);

    this.parameters = parameters;
  }

  /**
   * Creates a collection of metrics requests for a set of services, roles and hosts
   *
   * @param shr - ServiceHandlerRegistry
   * @param services - list of {@link DbService}
   * @param roles - list of {@link DbRole}
   * @param hosts - list of {@link DbHost}
   * @return
   */
  public Collection<MetricsRequest> getMetricsRequestCollection(
      final ServiceHandlerRegistry shr,
      final Collection<DbService> services,
      final Collection<DbRole> roles,
      final Collection<DbHost> hosts) {

    // Both windows end at the same instant. With basic 7 and extended 30 days, the windows are
    // [end-7d, end] and [end-30d, end].
    Instant collectionEndTime = new Instant();

    Instant basicCollectionStartTime =
        collectionEndTime
            .minus(Duration.standardDays(
                this.parameters.getBasicCollectionTimeRangeInDays()));
    Instant extendedCollectionStartTime =
        collectionEndTime
            .minus(Duration.standardDays(
                this.parameters.getExtendedCollectionTimeRangeInDays()));

    // The extended pass must run first because its metrics become the basic pass's filter. It
    // returns an ArrayList, so the basic requests can be appended to it.
    Collection<MetricsRequest> requests = getExtendedMetricsRequestCollection(
        shr,
        extendedCollectionStartTime,
        collectionEndTime,
        services,
        roles,
        hosts);

    // Get the set of metrics we are pulling extended time range data for
    Set<MetricEnum> extendedMetrics = requests.stream()
        .flatMap(x -> x.getMetrics().stream())
        .collect(Collectors.toSet());

    // Now, get the basic list of metrics for the basic time range. We need to specify
    // not to pull the actual time series data for the metrics that we've already pulled
    // for the extended time range.
    requests.addAll(getBasicMetricsRequestCollection(
        shr,
        basicCollectionStartTime,
        collectionEndTime,
        services,
        roles,
        hosts,
        ImmutableSet.copyOf(extendedMetrics)));

    // Extended requests come first in the result, followed by basic ones.
    return requests;
  }

  /**
   * Returns metrics requests for the entity types provided, excluding the given
   * filterable metrics.
   *
   * @param shr
   * @param start
   * @param end
   * @param services
   * @param roles
   * @param hosts
   * @param filterableMetrics
   * @return
   */
  @VisibleForTesting
  Collection<MetricsRequest> getBasicMetricsRequestCollection(
      final ServiceHandlerRegistry shr,
      final Instant start,
      final Instant end,
      final Collection<DbService> services,
      final Collection<DbRole> roles,
      final Collection<DbHost> hosts,
      final ImmutableSet<MetricEnum> filterableMetrics) {

    // Requests come out in this order: services grouped by type, roles grouped by type, then host,
    // directory and nic.
    List<MetricsRequest> requests = Lists.newArrayList();

    Multimap<String, DbService> servicesByType = splitServicesByType(services);
    Multimap<String, DbRole> rolesByType = splitRolesByType(roles);

    MetricsRequest request;
    // One request per service type covers every service of that type. A null means the type had
    // nothing left to collect.
    for (String serviceType : servicesByType.keySet()) {
      request = getMetricsRequests(shr,
          servicesByType.get(serviceType),
          "service",
          serviceType,
          NozzleType.SERVICE_MONITORING,
          ContextType.SERVICE,
          start,
          end,
          filterableMetrics);
      if (request != null) {
        requests.add(request);
      }
    }

    // Roles use the same SERVICE_MONITORING nozzle as services, but with ROLE context.
    for (String roleType : rolesByType.keySet()) {
      request = getMetricsRequests(shr,
          rolesByType.get(roleType),
          "role",
          roleType,
          NozzleType.SERVICE_MONITORING,
          ContextType.ROLE,
          start,
          end,
          filterableMetrics);

      if (request != null) {
        requests.add(request);
      }
    }

    // The host, directory and nic requests all cover the whole host collection with HOST context
    // and a null subtype. They differ only in which schema source getMetricEnumsForType reads.
    request = getMetricsRequests(shr,
        hosts,
        "host",
        null,
        NozzleType.HOST_MONITORING,
        ContextType.HOST,
        start,
        end,
        filterableMetrics);
    if (request != null) {
      requests.add(request);
    }

    request = getMetricsRequests(shr,
        hosts,
        "directory",
        null,
        NozzleType.HOST_MONITORING,
        ContextType.HOST,
        start,
        end,
        filterableMetrics);
    if (request != null) {
      requests.add(request);
    }

    request = getMetricsRequests(shr,
        hosts,
        "nic",
        null,
        NozzleType.HOST_MONITORING,
        ContextType.HOST,
        start,
        end,
        filterableMetrics);
    if (request != null) {
      requests.add(request);
    }

    return requests;
  }

  /**
   * Returns metrics requests for the configured extended time range metrics.
   *
   * @param shr
   * @param start
   * @param end
   * @param services
   * @param roles
   * @param hosts
   * @return
   */
  @VisibleForTesting
  Collection<MetricsRequest> getExtendedMetricsRequestCollection(
      final ServiceHandlerRegistry shr,
      final Instant start,
      final Instant end,
      final Collection<DbService> services,
      final Collection<DbRole> roles,
      final Collection<DbHost> hosts) {

    List<MetricsRequest> requests = Lists.newArrayList();
    // Metric names are resolved against the current schema, the same one getMetricEnumsForType
    // reads.
    MetricSchema metricSchema = MetricSchema.getCurrentSchema();

    // Multimap of all entity types for which need to get extended metrics collection to
    // the metrics they expect.
    Multimap<TimeSeriesEntityType, MetricInfo> metricInfoByTimeSeriesEntityType
        = HashMultimap.create();

    // Loop over specified metric names to split the metrics by entity type.
    for (String metricName : parameters.getExtendedTimeRangeMetricNames()) {
      // Unknown names are logged and skipped, so a misspelt configured name drops only that
      // metric.
      MetricInfo metricInfo = metricSchema.getMetricInfoByName(metricName);
      if (metricInfo == null) {
        LOG.info(String.format(
            "Metric info not available for %s. Maybe it's an invalid metric name.",
            metricName));
        continue;
      }

      // One metric may be emitted by several entity types, so it is filed under each of them.
      // HashMultimap ignores a repeated (type, metric) pair.
      for (TimeSeriesEntityType timeSeriesEntityType
          : metricInfo.getVersionedMetricSources().keySet()) {
        String category = timeSeriesEntityType.getCategory();

        // If we have a category entity type, only accept it if it's in our list of
        // accepted types. Otherwise, skip it.
        if (timeSeriesEntityType.isCategoryType()
            && !parameters.getAcceptedMonitoringTypeCategories().contains(category)) {
          continue;
        }

        metricInfoByTimeSeriesEntityType.put(timeSeriesEntityType, metricInfo);
      }
    }

    // Builds one request per entity type that kept at least one metric.
    for (TimeSeriesEntityType timeSeriesEntityType
        : metricInfoByTimeSeriesEntityType.keySet()) {
      // Enum valueOf throws IllegalArgumentException if the category text is not exactly the name
      // of a ContextType constant.
      ContextType contextType = ContextType.valueOf(timeSeriesEntityType.getCategory());
      ImmutableSet<MetricEnum> metricEnums =
          ImmutableSet.copyOf(
              metricInfoByTimeSeriesEntityType.get(timeSeriesEntityType).stream()
                .map(metricInfo -> metricInfo.getMetricEnum())
                .collect(Collectors.toSet()));
      String dbEntityType =
          getDbEntityTypeForTimeSeriesEntityType(timeSeriesEntityType);
      String dbEntitySubType =
          getDbEntitySubtypeForTimeSeriesEntityType(timeSeriesEntityType);

      // Unlike getMetricsRequests, this path does not skip an empty entity collection. If no
      // service or role has the subtype, the request is still built, with an empty group array.
      Collection<?> dbEntities = getDbEntitiesForTimeSeriesEntityType(
          timeSeriesEntityType,
          dbEntitySubType,
          services,
          roles,
          hosts);

      if (!metricEnums.isEmpty()) {
        // Extended requests carry the configured rollup, while basic requests pass null.
        requests.add(new MetricsRequest(
            getTimeSeriesGroups(shr, dbEntities, contextType),
            dbEntityType,
            dbEntitySubType,
            getNozzleTypeForTimeSeriesEntityType(timeSeriesEntityType),
            metricEnums,
            start,
            end,
            parameters.getDesiredExtendedTimeRangeMetricRollup()));
      } else {
        LOG.info(String.format("Skipping (%s, %s): no metrics to collect.",
            dbEntityType,
            dbEntitySubType));
      }
    }

    return requests;
  }

  /**
   * Returns lower cased CM entity types.
   *
   * E.g. for tsEntity types `nic` gets returned as `nic`.
   *
   * @return lower cased CM entity type
   */
  private String getDbEntityTypeForTimeSeriesEntityType(
      TimeSeriesEntityType tsEntityType) {
    // The host and network interface category types map to "host" and "nic", the same strings the
    // basic pass uses. Any other type yields its category in lower case.
    String category = tsEntityType.getCategory();

    if (tsEntityType.isCategoryType()) {
      if ((MonitoringTypes.HOST_ENTITY_TYPE).getCategory().equals(category)) {
        return "host";
      }
      if ((MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE).getCategory()
          .equals(category)) {
        return "nic";
      }
    }

    return category.toLowerCase();
  }

  /**
   * Returns the service or role type for a {@link TimeSeriesEntityType}, if available.
   *
   * @param tsEntityType
   * @return service or role type if available, or null is couldn't be found.
   */
  private String getDbEntitySubtypeForTimeSeriesEntityType(
      TimeSeriesEntityType tsEntityType) {

    // Service types are checked before role types. A type that is neither has a null subtype.
    if (tsEntityType.isServiceType()) {
      return tsEntityType.getAssociatedServiceType();
    }
    if (tsEntityType.isRoleType()) {
      return tsEntityType.getAssociatedRoleType();
    }

    return null;
  }

  /**
   * Category types, such as host or nic, are read through HOST_MONITORING; all others go through
   * SERVICE_MONITORING.
   */
  private NozzleType getNozzleTypeForTimeSeriesEntityType(
      TimeSeriesEntityType tsEntityType) {
    if (!tsEntityType.isCategoryType()) {
      return NozzleType.SERVICE_MONITORING;
    }

    return NozzleType.HOST_MONITORING;
  }

  private Collection<?> getDbEntitiesForTimeSeriesEntityType(
      TimeSeriesEntityType tsEntityType,
      String dbEntitySubtype,
      Collection<DbService> services,
      Collection<DbRole> roles,
      Collection<DbHost> hosts) {

    // The grouping is rebuilt on every call. Multimap.get returns an empty collection, not null,
    // for a subtype with no entities.
    if (tsEntityType.isServiceType()) {
      Multimap<String, DbService> servicesByType = splitServicesByType(services);
      return servicesByType.get(dbEntitySubtype);
    }
    if (tsEntityType.isRoleType()) {
      Multimap<String, DbRole> rolesByType = splitRolesByType(roles);
      return rolesByType.get(dbEntitySubtype);
    }

    // Any other type receives the full host collection, whatever its category.
    return hosts;
  }

  private MetricsRequest getMetricsRequests(
      final ServiceHandlerRegistry shr,
      final Collection<?> dbEntities,
      final String dbEntityType,
      final String dbEntitySubtype,
      final NozzleType nozzleType,
      final ContextType contextType,
      final Instant start,
      final Instant end,
      final Set<MetricEnum> filterableMetrics) {

    // Null tells the caller to add no request; an empty entity list makes no request here.
    if (dbEntities.isEmpty()) {
      return null;
    }

    // The set must be mutable because the filter is removed from it in place.
    Set<MetricEnum> metrics =
        getMetricEnumsForType(dbEntityType, dbEntitySubtype);

    // We remove the metrics that have already been collected for the extended
    // time range.
    metrics.removeAll(filterableMetrics);

    // Also null when every schema metric for this type was already taken by the extended pass.
    if (metrics.isEmpty()) {
      LOG.info("Skipping (" + dbEntityType + ", " + dbEntitySubtype + "): " +
        "no metrics to collect.");
      return null;
    }

    return new MetricsRequest(
        getTimeSeriesGroups(shr, dbEntities, contextType),
        dbEntityType,
        dbEntitySubtype,
        nozzleType,
        ImmutableSet.copyOf(metrics),
        start,
        end,
        null);
  }

  private Set<MetricEnum> getMetricEnumsForType(
      final String dbEntityType,
      final String dbEntitySubtype) {

    List<MetricInfo> metricInfos = null;

    MetricSchema metricSchema = MetricSchema.getCurrentSchema();
    // Services and roles both look up the schema by their subtype name. An unrecognised entity
    // type leaves metricInfos null and yields an empty set.
    if (dbEntityType.equals("service") || dbEntityType.equals("role")) {
      metricInfos = metricSchema.getMetricInfoForSource(dbEntitySubtype);
    } else if (dbEntityType.equals("host")) {
      metricInfos =
          metricSchema.getMetricInfoForSource(MonitoringTypes.HOST_ENTITY_TYPE);
    } else if (dbEntityType.equals("directory")) {
      metricInfos =
          metricSchema.getMetricInfoForSource(MonitoringTypes.DIRECTORY_ENTITY_TYPE);
    } else if (dbEntityType.equals("nic")) {
      metricInfos =
          metricSchema.getMetricInfoForSource(
              MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE);
    }

    if (metricInfos == null) {
      // Mutable, since callers remove filtered metrics from the result
      return Sets.newHashSet();
    }

    Set<MetricEnum> metricEnums = Sets.newHashSet();
    for (MetricInfo metricInfo : metricInfos) {
      metricEnums.add(metricInfo.getMetricEnum());
    }

    return metricEnums;
  }

  private Multimap<String, DbService> splitServicesByType(
      final Collection<DbService> services) {
    // Keys are service types. HashMultimap keeps each service once per type, as decided by its
    // equals.
    Multimap<String, DbService> servicesByType = HashMultimap.create();
    for (DbService service : services) {
      servicesByType.put(service.getServiceType(), service);
    }

    return servicesByType;
  }

  private Multimap<String, DbRole> splitRolesByType(final Collection<DbRole> roles) {
    Multimap<String, DbRole> rolesByType = HashMultimap.create();
    for (DbRole role : roles) {
      rolesByType.put(role.getRoleType(), role);
    }

    return rolesByType;
  }

  private AvroTimeSeriesGroup[] getTimeSeriesGroups(
      final ServiceHandlerRegistry shr,
      final Collection<?> dbEntities,
      final ContextType contextType) {
    List<AvroTimeSeriesGroup> groups = Lists.newArrayList();

    // Each entity becomes one group with the caller's context, named by service name, role name or
    // host id.
    for (Object dbEntity : dbEntities) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(contextType);

      if (dbEntity instanceof DbService) {
        DbService service = (DbService) dbEntity;

        // An HDFS service adds one group per subject name. The continue stops the unnamed
        // placeholder group from being added as well.
        if (service.getServiceType().equals("HDFS")) {
          groups.addAll(getHdfsTimeSeriesGroups(shr, service, contextType));
          continue;
        } else {
          group.setName(service.getName());
        }
      } else if (dbEntity instanceof DbRole) {
        DbRole role = (DbRole) dbEntity;
        group.setName(role.getName());
      } else if (dbEntity instanceof DbHost) {
        DbHost host = (DbHost) dbEntity;
        group.setName(host.getHostId());
      }
      groups.add(group);
    }

    // Sorting by name gives a stable array order, whatever order the HashMultimap iterated in.
    groups.sort(
        (g1, g2) -> Comparator.comparing(AvroTimeSeriesGroup::getName).compare(g1,g2));
    AvroTimeSeriesGroup[] groupArray = new AvroTimeSeriesGroup[groups.size()];
    groupArray = groups.toArray(groupArray);
    return groupArray;
  }

  private List<AvroTimeSeriesGroup> getHdfsTimeSeriesGroups(
      final ServiceHandlerRegistry shr,
      final DbService hdfsService,
      final ContextType contextType) {
    List<AvroTimeSeriesGroup> groups = Lists.newArrayList();

    // Every subject name returned by the health report helper becomes its own group, with the same
    // context as the service.
    Set<String> hdfsSubjectNames = HealthReportHelper.getHdfsServiceSubjectNames(shr,
        hdfsService);

    for (String name : hdfsSubjectNames) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(contextType);
      group.setName(name);

      groups.add(group);
    }

    return groups;
  }
}
