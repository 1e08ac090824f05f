/*
 * Builds the chart views that monitoring pages display: named status-page views for services,
 * roles and hosts, plot views for health-test and alarm detail pages, and charts libraries that
 * group views into sections and topics for one host, role or service. Public entry points resolve
 * a SubjectType from the service or role type, then walk ordered chains of type and release checks
 * to a private builder, falling back to the views held by the injected PredefinedViews. Plots come
 * from views.plots or are assembled with Plot.Builder from metric-name patterns and tsquery
 * filters. Section and topic names become the view names, and the built Topic, Section and
 * ChartsLibrary objects serialize to JSON only through their annotated getters.
 */
package com.wellerix.cmon.components;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseUtils;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.alarms.AlarmDescriptor;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.hive.HiveTestDescriptors;
import com.wellerix.cmon.kaiser.oozie.OozieTestDescriptors;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.wellerix.server.web.cmf.charts.Plot.ChartType;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.common.I18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Builds the status, report and detail views for services, roles, hosts and
 * health tests.
 */
@Component
public class ViewFactory {

  // helper class for specifying the params needed for building specific metrics views
  private static class MetricParams {

    // The name of the metric
    private String metricName;

    // Unit override, if any
    private String unitOverride;

    /**
     * Creates params with no unit override. unitOverride stays null, and hasUnitOverride reports
     * that as false.
     */
    public static MetricParams of(String metricName) {
      MetricParams params = new MetricParams();
      params.metricName = metricName;
      return params;
    }

    /**
     * Starts from the one-argument factory and then records the override, so both factories share
     * the same starting state. Passing null here gives the same result as the one-argument form.
     */
    public static MetricParams of(String metricName, String unitOverride) {
      MetricParams params = of(metricName);
      params.unitOverride = unitOverride;
      return params;
    }

    public String getMetricName() {
      return this.metricName;
    }

    public String getUnitOverride() {
      return this.unitOverride;
    }

    /**
     * buildViewBuilder checks this before applying the override to both the per-server plot and
     * the total plot of a metric.
     */
    public boolean hasUnitOverride() {
      return this.unitOverride != null;
    }
  }

  /**
   * Process metrics for the "processResources" topic of the solrServers section. buildViewBuilder
   * turns each entry into two plots in list order, "<name>_across_solr_servers" and
   * "total_<name>_across_solr_servers". For example "cpu_user_rate" yields both names with the
   * "percent" unit override, while "fd_open" keeps whatever unit the plot builder gives it.
   */
  public static final ImmutableList<MetricParams> SOLR_SERVER_SECTION_PROCESS_METRICS 
        = ImmutableList.of(MetricParams.of("alerts_rate"),
                           MetricParams.of("cpu_system_rate", "percent"),
                           MetricParams.of("cpu_user_rate", "percent"),
                           MetricParams.of("events_critical_rate"),
                           MetricParams.of("events_important_rate"),
                           MetricParams.of("events_informational_rate"),
                           MetricParams.of("fd_max"),
                           MetricParams.of("fd_open"),
                           MetricParams.of("health_bad_rate", "percent"),
                           MetricParams.of("health_concerning_rate", "percent"),
                           MetricParams.of("health_disabled_rate", "percent"),
                           MetricParams.of("health_good_rate", "percent"),
                           MetricParams.of("health_unknown_rate", "percent"),
                           MetricParams.of("jvm_direct_memory_buffers"),
                           MetricParams.of("jvm_direct_memory_capacity"),
                           MetricParams.of("jvm_direct_memory_used"),
                           MetricParams.of("jvm_gc_rate"),
                           MetricParams.of("jvm_gc_time_ms_rate"),
                           MetricParams.of("jvm_heap_committed_mb"),
                           MetricParams.of("jvm_heap_used_mb"),
                           MetricParams.of("jvm_max_memory_mb"),
                           MetricParams.of("jvm_non_heap_committed_mb"),
                           MetricParams.of("jvm_non_heap_used_mb"),
                           MetricParams.of("mem_rss"),
                           MetricParams.of("mem_swap"),
                           MetricParams.of("mem_virtual"),
                           MetricParams.of("oom_exits_rate"),
                           MetricParams.of("read_bytes_rate"),
                           MetricParams.of("solr_core_status_collection_duration"),
                           MetricParams.of("unexpected_exits_rate"),
                           MetricParams.of("uptime"),
                           MetricParams.of("web_metrics_collection_duration"),
                           MetricParams.of("write_bytes_rate"));

  /**
   * Cgroup metrics for the "cgroup" topic of the same section, expanded into the same pair of
   * plots per entry. The two CPU rates are charted in percent, and the memory and IO metrics keep
   * their default units.
   */
  public static final ImmutableList<MetricParams> SOLR_SERVER_SECTION_CGROUP_METRICS
            = ImmutableList.of(MetricParams.of("cgroup_cpu_system_rate", "percent"),
                MetricParams.of("cgroup_cpu_user_rate", "percent"),
                MetricParams.of("cgroup_mem_page_cache"),
                MetricParams.of("cgroup_mem_rss"),
                MetricParams.of("cgroup_mem_swap"),
                MetricParams.of("cgroup_read_bytes_rate"),
                MetricParams.of("cgroup_read_ios_rate"),
                MetricParams.of("cgroup_write_bytes_rate"),
                MetricParams.of("cgroup_write_ios_rate"));


  /**
   * Request handler names. getSolrReplicaRequestHandlersTopic joins each one with every entry of
   * SOLR_REQUEST_HANDLER_METRICS as "<handler>_<metric>", for example "select_errors_rate".
   */
  public static final ImmutableList<String> SOLR_REQUEST_HANDLERS = ImmutableList.<String>of(
      "query",
      "select",
      "update",
      "csv",
      "json_update",
      "luke",
      "ping",
      "real_time_get",
      "replication",
      "show_file",
      "solr_info",
      "system_info",
      "browse",
      "default"
      );

  /**
   * Per-handler metric suffixes. Only the four that end in "_rate" (requests_rate, errors_rate,
   * time_rate, timeouts_rate) also get a cluster-level total plot. "5min_rate_reqs_per_second" and
   * "15min_rate_reqs_per_second" contain "_rate" but do not end with it, so they get only the
   * per-collection plot.
   */
  public static final ImmutableList<String> SOLR_REQUEST_HANDLER_METRICS = ImmutableList.of(
      "requests_rate", "avg_time_per_request", "median_request_time",
      "avg_requests_per_second", "5min_rate_reqs_per_second",
      "15min_rate_reqs_per_second", "75th_pc_request_time", "95th_pc_request_time",
      "99th_pc_request_time", "999th_pc_request_time", "errors_rate", "time_rate",
      "timeouts_rate");

  /**
   * Underlying logger. The shown code writes through THROTTLED_LOG, which wraps it.
   */
  private static Logger LOG = LoggerFactory.getLogger(ViewFactory.class);


  /**
   * Wraps LOG with a 30-minute Duration. It is used for warnings that can recur on every page
   * request, such as unparsable alarm conditions, unrecognized status view names and unreadable
   * replication settings.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  public final static String STATUS = "status";
  /**
   * Last component of every status view name. Both name patterns below anchor on it.
   */
  private final static String STATUS_VIEW_SUFFIX = "STATUS_VIEW";
  /**
   * Subject types that getRoleStatusPageView sends to getHiveServer2StatusPageView. That builder
   * derives each variant's metric prefix from its associated service type, so the three variants
   * can share it.
   */
  static public final Set<SubjectType> ALL_HS2_SUBJECT_TYPE = ImmutableSet.of(
      MonitoringTypes.HIVESERVER2_SUBJECT_TYPE,
      MonitoringTypes.HIVE_LLAP_HS2_SUBJECT_TYPE,
      MonitoringTypes.HIVE_ON_TEZ_HS2_SUBJECT_TYPE);

  /**
   * Matches the versioned form built by getStatusViewName. For example "HDFS:5:STATUS_VIEW"
   * captures "HDFS" and "5". The version group is a single digit, so only one-digit major versions
   * match this form.
   */
  private static final Pattern CDH_STATUS_VIEW_PATTERN = Pattern.compile("^(.+):(\\d):" + STATUS_VIEW_SUFFIX + "$");
  /**
   * Matches the version-less form, such as a host name ending in ":STATUS_VIEW". It also accepts
   * versioned names, capturing "HDFS:5" from "HDFS:5:STATUS_VIEW". That is why both parsers below
   * try CDH_STATUS_VIEW_PATTERN first.
   */
  private static final Pattern ENTERPRISE_STATUS_VIEW_PATTERN = Pattern.compile("^(.+):" + STATUS_VIEW_SUFFIX + "$");

  /**
   * The predefined views and plots used to build the charts libraries.
   */
  private final PredefinedViews views;
  private final ScmParamTrackerStore scmParamTrackerStore;

  /**
   * Spring supplies both collaborators. The null checks make a missing bean fail at construction
   * rather than at the first page request.
   */
  @Autowired
  public ViewFactory(PredefinedViews views, ScmParamTrackerStore scmParamTrackerStore) {
    Preconditions.checkNotNull(views);
    Preconditions.checkNotNull(scmParamTrackerStore);
    this.views = views;
    this.scmParamTrackerStore = scmParamTrackerStore;
  }

  /**
   * Hands out the same PredefinedViews instance the factory uses, so callers see the plots and
   * view names this factory builds from.
   */
  public PredefinedViews getPredefinedViews() {
    return views;
  }

  /**
   * Returns a View for the status page of a service.
   */
  public View getServiceStatusPageView(DbService service) {
    // Passes the service's type and full Release. The full release is needed because some branches
    // below test minor versions.
    Preconditions.checkNotNull(service);
    return getServiceStatusPageView(service.getServiceType(), service.getServiceVersion());
  }

  /**
   * Returns a View for the status page of a service.
   */
  public View getServiceStatusPageView(String serviceType, Release version) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(version);
    // fromServiceType returns null for types with no monitoring subject. Such services still get
    // an empty view carrying the standard name, for example "FOO:5:STATUS_VIEW" for type "foo" at
    // major version 5, so the page has a stable name.
    SubjectType subjectType = SubjectType.fromServiceType(serviceType);
    if (subjectType == null) {
      return new View.Builder().setName(getStatusViewName(serviceType, version.major())).build();
    }
    // Service types with hand-built status pages. Each test is an exact string match and the first
    // match wins. All other types fall through to the predefined status page at the end.
    if (serviceType.equals("IMPALA")) {
      return getImpalaNewStatusPageView(subjectType, version);
    }
    if (serviceType.equals("KAFKA")) {
      return getKafkaStatusPageView(subjectType, version);
    }
    if (serviceType.equals("OZONE")) {
      return getOzoneStatusPageView(subjectType, version);
    }
    if (serviceType.equals("OOZIE")) {
      return getOozieStatusPageView(subjectType, version);
    }
    if (serviceType.equals("HDFS")) {
      return getHdfsStatusPageView(subjectType, version);
    }
    if (serviceType.equals("KUDU")) {
      return getKuduStatusPageView(subjectType, version);
    }
    // Only HUE is release-gated here. A HUE service older than CdhReleases.CDH5_5_0 gets the
    // predefined view for its major version.
    if (serviceType.equals("HUE") && version.atLeast(CdhReleases.CDH5_5_0)) {
      return getHueStatusPageView(subjectType, version);
    }
    if (serviceType.equals("SOLR")) {
      return getSolrStatusPageView(subjectType, version);
    }
    if (serviceType.equals("AUTH")) {
      return getAuthServiceStatusPageView(subjectType, version);
    }
    // Predefined views are keyed by subject type and major version only.
    return views.getStatusPageView(subjectType, version.major());
  }

  /**
   * Returns exhaustive views associated with a particular service.
   */
  public ImmutableList<View> getServiceExhaustiveViews(DbService service) {
    Preconditions.checkNotNull(service);
    // Exhaustive views depend only on the major version, so the Release is reduced here.
    return getServiceExhaustiveViews(service.getServiceType(), service.getServiceVersion().major());
  }

  /**
   * Returns exhaustive views associated with a particular service.
   */
  public ImmutableList<View> getServiceExhaustiveViews(String serviceType, long version) {
    Preconditions.checkNotNull(serviceType);
    SubjectType subjectType = SubjectType.fromServiceType(serviceType);
    // An unknown service type gives an empty list rather than null, so callers can iterate without
    // a check.
    if (subjectType == null) {
      return ImmutableList.of();
    }
    return views.getExhaustiveView(subjectType, version);
  }

  public View getRoleStatusPageView(DbRole role) {
    // Both the service type and the Release come from the role's owning service, not from the role
    // itself.
    Preconditions.checkNotNull(role);
    return getRoleStatusPageView(
        role.getService().getServiceType(),
        role.getRoleType(),
        role.getService().getServiceVersion());
  }

  public View getRoleStatusPageView(String serviceType, String roleType, Release version) {
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(version);
    // The subject type depends on the service and role type pair. An unknown pair still gets a
    // named empty view; the entity part comes from SubjectType.toString(serviceType, roleType) and
    // is upper-cased by getStatusViewName.
    SubjectType subjectType = SubjectType.fromRoleType(serviceType, roleType);
    if (subjectType == null) {
      return new View.Builder()
          .setName(getStatusViewName(
              SubjectType.toString(serviceType, roleType),
              version.major()))
          .build();
    }
    // Dedicated role builders, tested in order with the first match winning. Some tests compare
    // the raw type strings, and others compare the resolved SubjectType against MonitoringTypes
    // constants.
    if (serviceType.equals("KAFKA") && roleType.equals("KAFKA_BROKER")) {
      return getKafkaBrokerStatusPageView(subjectType, version);
    }
    if (serviceType.equals("OZONE") && roleType.equals("OZONE_MANAGER")) {
      return getOzoneManagerStatusPageView(subjectType, version);
    }
    if (serviceType.equals("OZONE") && roleType.equals("STORAGE_CONTAINER_MANAGER")) {
      return getOzoneStorageContainerManagerStatusPageView(subjectType, version);
    }
    if (serviceType.equals("OOZIE") && roleType.equals("OOZIE_SERVER")) {
      return getOozieServerStatusPageView(subjectType, version);
    }
    // HUE_SERVER gets its own view only from CdhReleases.CDH5_5_0. Earlier servers match none of
    // the later tests and end at the predefined view.
    if (MonitoringTypes.HUE_SERVER_SUBJECT_TYPE.equals(subjectType) && version.atLeast(CdhReleases.CDH5_5_0)) {
      return getHueServerStatusPageView(subjectType, version);
    }
    if (MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE.equals(subjectType)) {
      return getHiveMetastoreStatusPageView(subjectType, version);
    }
    // All three HS2 subject types in ALL_HS2_SUBJECT_TYPE share one builder.
    if (ALL_HS2_SUBJECT_TYPE.contains(subjectType)) {
      return getHiveServer2StatusPageView(subjectType, version);
    }
    if (MonitoringTypes.HIVE_LLAP_LLAPPROXY_SUBJECT_TYPE == subjectType) {
      return getLlapProxyStatusPageView(subjectType, version);
    }
    if (MonitoringTypes.DATANODE_SUBJECT_TYPE.equals(subjectType)) {
      return getHdfsDataNodeStatusPageView(subjectType, version);
    }
    if (serviceType.equals("KUDU") && roleType.equals("KUDU_MASTER")) {
      return getKuduMasterStatusPageView(subjectType, version);
    }
    if (serviceType.equals("KUDU") && roleType.equals("KUDU_TSERVER")) {
      return getKuduTServerStatusPageView(subjectType, version);
    }
    if (serviceType.equals("IMPALA") && roleType.equals("IMPALAD")) {
      return getImpaladStatusPageView(subjectType, version);
    }
    if (serviceType.equals("RANGER") && roleType.equals("RANGER_ADMIN")) {
      return getRangerAdminStatusPageView(subjectType, version);
    }
    // The usersync and tagsync views exist only from CdhReleases.CDH7_1_1, and older releases fall
    // through to the predefined view. RANGER_ADMIN above has no release gate.
    if (serviceType.equals("RANGER")
        && roleType.equals("RANGER_USERSYNC")
        && version.atLeast(CdhReleases.CDH7_1_1)) {
      return getRangerUsersyncStatusPageView(subjectType, version);
    }
    if (serviceType.equals("RANGER")
        && roleType.equals("RANGER_TAGSYNC")
        && version.atLeast(CdhReleases.CDH7_1_1)) {
      return getRangerTagsyncStatusPageView(subjectType, version);
    }
    // Every role of this service type gets a view that has a name and no plots.
    if (serviceType.equals("SPECTRUMSCALE")) {
      return getSpectrumScaleRoleStatusPageView(subjectType, version);
    }
    // Any role not matched above uses the predefined status page for its subject type and major
    // version.
    return views.getStatusPageView(subjectType, version.major());
  }

  /**
   * Returns the exhaustive views associated with a particular role. */
  public ImmutableList<View> getRoleExhaustiveViews(DbRole role) {
    Preconditions.checkNotNull(role);
    // Same lookup as getRoleStatusPageView(DbRole), but reduced to the major version.
    return getRoleExhaustiveViews(
        role.getService().getServiceType(),
        role.getRoleType(),
        role.getService().getServiceVersion().major());
  }

  /**
   * Returns the exhaustive views associated with a particular role. */
  public ImmutableList<View> getRoleExhaustiveViews(String serviceType, String roleType, long version) {
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(serviceType);
    SubjectType subjectType = SubjectType.fromRoleType(serviceType, roleType);
    // An unknown service and role pair yields an empty list.
    if (subjectType == null) {
      return ImmutableList.of();
    }
    return views.getExhaustiveView(subjectType, version);
  }

  /**
   * Returns a View for the status page of a host.
   */
  public View getHostStatusPageView() {
    // Hosts have one status page for all versions. -1 makes getStatusViewName produce the
    // version-less name form, which ENTERPRISE_STATUS_VIEW_PATTERN recognizes.
    return views.getStatusPageView(MonitoringTypes.HOST_SUBJECT_TYPE, -1l);
  }

  /** A standard definition of the name of the status page view */
  public static String getStatusViewName(String entity, long version) {
    // -1 is the sentinel for version-less views. For example ("hdfs", 5) gives
    // "HDFS:5:STATUS_VIEW" and ("host", -1) gives "HOST:STATUS_VIEW". The entity is upper-cased so
    // the name parses back through the two patterns.
    if (version == -1l) {
      return String.format("%s:%s", entity.toUpperCase(), STATUS_VIEW_SUFFIX);
    } else {
      return String.format("%s:%d:%s", entity.toUpperCase(), version, STATUS_VIEW_SUFFIX);
    }
  }

  /**
   * Given a view's name, return a pretty name for it
   */
  public String getDisplayNameForStatusPageView(String viewName) {
    // The home and cluster pages have names of their own, not in the status-view form, so they are
    // matched before the patterns are tried.
    Preconditions.checkNotNull(viewName);
    if (views.getHomePageViewName().equals(viewName)) {
      return I18n.t("message.view.landing_page_view.name");
    } else if (views.getClusterStatusPageViewName().equals(viewName)) {
      return I18n.t("message.view.cluster_status_page_view.name");
    }
    // Versioned names are tried first because the enterprise pattern would also accept them, with
    // the version left inside the entity part.
    Matcher m = CDH_STATUS_VIEW_PATTERN.matcher(viewName);
    if (m.matches()) {
      String entity = m.group(1);
      String version = m.group(2);
      // An entity string that TimeSeriesEntityType does not recognize is shown as it stands
      // instead of failing. For "HDFS:5:STATUS_VIEW", the message gets the display name of the
      // HDFS entity type and "5".
      TimeSeriesEntityType entityType = TimeSeriesEntityType.fromString(entity);
      String entityDisplayName = entityType == null ? entity : entityType.getDisplayName();
      return I18n.t("message.view.cdh_status_page_view.name", entityDisplayName, version);
    }
    m = ENTERPRISE_STATUS_VIEW_PATTERN.matcher(viewName);
    if (m.matches()) {
      String entity = m.group(1);
      TimeSeriesEntityType entityType = TimeSeriesEntityType.fromString(entity);
      String entityDisplayName = entityType == null ? entity : entityType.getDisplayName();
      return I18n.t("message.view.enterprise_status_page_view.name", entityDisplayName);
    }
    // An unrecognized name is logged through the throttled logger and returned unchanged, so the
    // caller still has some text to show.
    THROTTLED_LOG.warn("Unable to determine display name for status page view {}", viewName);
    return viewName;
  }

  /**
   * Reverses getStatusViewName: it parses the name into a subject type and version, then rebuilds
   * the view through the same status-page methods, so a view fetched by name matches the one built
   * directly. Returns null when the name cannot be resolved.
   */
  public View getStatusPageViewByName(String viewName) {
    if (views.getHomePageViewName().equals(viewName)) {
      return getHomePageView();
    } else if (views.getClusterStatusPageViewName().equals(viewName)) {
      return getClusterStatusPageView();
    }
    Long version = null;
    SubjectType subjectType = null;
    Matcher m = CDH_STATUS_VIEW_PATTERN.matcher(viewName);
    if (m.matches()) {
      String entity = m.group(1);
      // Unlike getDisplayNameForStatusPageView, an unknown entity here is an error. checkNotNull
      // throws NullPointerException with the view name and entity in its message.
      subjectType = SubjectType.fromString(entity);
      Preconditions.checkNotNull(subjectType, viewName + " produced unexpected entity string: " + entity);
      // The captured group is a single digit, so this parse cannot fail.
      version = Long.valueOf(m.group(2));
    }
    // Reached only when the versioned form did not match. A version-less name gets the -1 version.
    if (subjectType == null) {
      // Try Enterprise pattern
      m = ENTERPRISE_STATUS_VIEW_PATTERN.matcher(viewName);
      if (m.matches()) {
        String entity = m.group(1);
        subjectType = SubjectType.fromString(entity);
        Preconditions.checkNotNull(subjectType, viewName + " produced unexpected entity string: " + entity);
        version = -1l;
      }
    }
    if (subjectType != null && version != null) {
      // Host subjects ignore the parsed version. Role and service subjects turn the major version
      // back into a Release through ReleaseUtils before dispatching.
      if (subjectType.isHostSubjectType()) {
        return getHostStatusPageView();
      } else if (subjectType.isRoleSubjectType()) {
        return getRoleStatusPageView(subjectType.getAssociatedServiceType(),
            subjectType.getAssociatedRoleType(), ReleaseUtils.getReleaseForMajorVersion(version));
      } else if (subjectType.isServiceSubjectType()) {
        return getServiceStatusPageView(subjectType.getAssociatedServiceType(), ReleaseUtils.getReleaseForMajorVersion(version));
      }
    }
    // Reached when neither pattern matches, or when the subject type is not a host, role or
    // service type.
    return null;

  }

  /**
   * Pure delegation; rollup selection is left to PredefinedViews.
   */
  public View getHBaseReportView(TimeSeriesEntityType type, String serviceName, LDBTimeSeriesRollup desiredRollup, boolean mustUseDesiredRollup) {
    return views.getHBaseReportView(type, serviceName, desiredRollup, mustUseDesiredRollup);
  }

  /**
   * Pure delegation to PredefinedViews with the same arguments.
   */
  public View getWorkAggregatesReportView(DbService service, TimeSeriesEntityType aggregationTarget, Work.WorkType workType, LDBTimeSeriesRollup desiredRollup, boolean mustUseDesiredRollup) {
    return views.getWorkAggregatesReportView(service, aggregationTarget, workType, desiredRollup, mustUseDesiredRollup);
  }

  /**
   * Picks the detail-page view for a health test in a fixed order. File-descriptor tests come
   * first, matched by the "_FILE_DESCRIPTOR" name suffix even when they are alarms; then alarms
   * with a config; then two specific tests. Returns null when none applies, so callers must handle
   * a missing view.
   */
  public View getViewForHealthTestDetailsPage(HealthTestDescriptor descriptor, AlarmConfig alarmConfig) {
    Preconditions.checkNotNull(descriptor);
    if (descriptor.getUniqueName().endsWith("_FILE_DESCRIPTOR")) {
      return new View.Builder().setPlots(ImmutableList.of(
          views.plots.getSimplePlot("fd_open", descriptor.getSubjectScope()))).build();
    } else if (descriptor.isAlarm() && null != alarmConfig) {
      // An alarm descriptor with a null config skips this branch and falls through to the
      // remaining checks.
      return generateAlarmView(descriptor, alarmConfig);
    } else if (descriptor.equals(HiveTestDescriptors.HIVEMETASTORE_CANARY_HEALTH)) {
      return new View.Builder().setPlots(ImmutableList.of(
          views.plots.getSimplePlot("canary_duration", descriptor.getSubjectScope()))).build();
    } else if (descriptor.equals(OozieTestDescriptors.OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH)) {
      return new View.Builder().setPlots(ImmutableList.of(
          views.plots.getSimplePlot("callablequeue_queue_size_histogram_avg", descriptor.getSubjectScope()),
          views.plots.getSimplePlot("callablequeue_time_in_queue_histogram_avg", descriptor.getSubjectScope()))).build();
    }
    return null;
  }

  /**
   * Builds one plot per alarm condition. The config must belong to the descriptor: a trigger name
   * that differs from the descriptor's alarm name fails with IllegalStateException.
   */
  private View generateAlarmView(HealthTestDescriptor descriptor, AlarmConfig alarmConfig) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkArgument(descriptor.isAlarm());
    Preconditions.checkNotNull(alarmConfig);
    Preconditions.checkState(alarmConfig.getTriggerName().equals(descriptor.getAlarmName()));
    ImmutableList.Builder<Plot> b = ImmutableList.builder();
    try {
      // Parsing the alarm conditions can throw QueryException, which is handled below.
      AlarmDescriptor alarmDescriptor = new AlarmDescriptor(alarmConfig);
      Set<String> tsqueries = alarmDescriptor.getAlarm().getTsqueryAlarmConditions();
      // Conditions are numbered from 1 in the set's iteration order. An alarm with two conditions
      // gets descriptions carrying "1" and "2" together with the trigger name.
      int conditionIndex = 1;
      // We create one plot for every condition from the alarm.
      for (String tsquery : tsqueries) {
        // Each condition's tsquery is plotted at a fixed 500 by 250 size, faceted by
        // "metricExpression".
        b.add(new Plot.Builder()
            .setTsquery(tsquery)
            .setDescription(I18n.t("message.plot.alarm.condition.title",
                Integer.toString(conditionIndex++), alarmConfig.getTriggerName()))
            .setWidth(500).setHeight(250)
            .setFacetting("metricExpression")
            .build());
      }
    } catch (QueryException ex) {
      // We could not parse the alarm conditions. In this case we don't show any conditions.
      THROTTLED_LOG.warn(
          "Could not parse alarm conditions for alarm " + alarmConfig.getTriggerExpression(), ex);
      // Unparsable conditions yield null, the same result as a test with no specific view. The
      // warning names the trigger expression.
      return null;
    }

    // The view is unnamed, unlike the status-page views.
    return new View.Builder().setPlots(b.build()).build();
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE)
  public static class Topic {
    private final String name;

    /**
     * Topics need a name. A null name fails here, including through Builder.build() when setName
     * was never called.
     */
    public Topic(String name) {
      Preconditions.checkNotNull(name);
      this.name = name;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("displayName")
    public String getDisplayName() {
      // The display name is looked up on every call from "message.topic.<name>", for example
      // "message.topic.cpu", rather than being stored.
      return I18n.t("message.topic." + name);
    }

    /**
     * Alternative to the constructor. build() without setName fails in the constructor's null
     * check.
     */
    public static class Builder {
      private String name;

      public Builder setName(String name) {
        Preconditions.checkNotNull(name);
        this.name = name;
        return this;
      }

      public Topic build() {
        return new Topic(name);
      }
    }
  }

  /**
   * A collection of views, each identified by unique name tag.
   */
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
  public static class Section {
    /**
     * Section name. It is also the prefix of every view name in the section and the key that
     * ChartsLibrary.getView matches.
     */
    private final String name;
    /**
     * Topics in display order. Each has a view stored under the same name in views.
     */
    private final ImmutableList<Topic> topics;

    /**
     * String form of the entity type, or null for sections without per-entity views. A null value
     * keeps the property out of the JSON.
     */
    private final String entityType;
    /**
     * Whether ChartsLibrary.getDisplayedEntityTypes lists this section's entity type. It is false
     * for sections without one.
     */
    private final boolean displayEntities;
    /**
     * Topics offered per entity instance, or null when the section has no entity type.
     */
    private final ImmutableList<Topic> entityTypeTopics;

    /**
     * Views keyed by topic name. They are not serialized, since no annotated getter exposes them.
     */
    private final ImmutableMap<String, View> views;
    /**
     * Per-entity view templates keyed by entity-type topic name. getEntityView binds them to a
     * concrete entity.
     */
    private final ImmutableMap<String, View> entityViews;

    /**
     * Marks the section selected by default. In the shown code it is set for "resources" on host
     * pages and "processResources" on role pages.
     */
    private final boolean defaultSection;

    // Sections with no entity types to show on them.
    public Section(String name, boolean defaultSection, ImmutableList<Topic> topics, ImmutableMap<String, View> views) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(topics);
      Preconditions.checkNotNull(views);

      this.name = name;
      this.defaultSection = defaultSection;
      this.topics = topics;
      this.views = views;

      this.entityType = null;
      this.displayEntities = false;
      this.entityTypeTopics = null;
      this.entityViews = null;

    }

    // Sections with an entity type and its own topics and views.
    public Section(String name, boolean defaultSection, ImmutableList<Topic> topics, ImmutableMap<String, View> views, TimeSeriesEntityType entityType, ImmutableList<Topic> entityTypeTopics, ImmutableMap<String, View> entityViews, boolean displayEntities) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(topics);
      Preconditions.checkNotNull(views);
      Preconditions.checkNotNull(entityType);
      Preconditions.checkNotNull(entityTypeTopics);
      Preconditions.checkNotNull(entityViews);

      this.name = name;
      this.defaultSection = defaultSection;
      this.topics = topics;
      this.views = views;

      // Kept as its string form, which is what the JSON carries and what getDisplayedEntityTypes
      // collects.
      this.entityType = entityType.toString();
      this.entityTypeTopics = entityTypeTopics;
      this.entityViews = entityViews;
      this.displayEntities = displayEntities;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("displayName")
    public String getDisplayName() {
      // Like Topic, the display name comes from "message.section.<name>" at call time.
      return I18n.t("message.section." + name);
    }

    @JsonProperty("defaultSection")
    public boolean getDefaultSection() {
      return defaultSection;
    }

    @JsonProperty("topics")
    public ImmutableList<Topic> getTopics() {
      return topics;
    }

    @JsonProperty("entityType")
    public String getEntityType() {
      return entityType;
    }

    @JsonProperty("displayEntities")
    public boolean getDisplayEntities() {
      return displayEntities;
    }

    @JsonProperty("entityTypeTopics")
    public ImmutableList<Topic> getEntityTypeTopics() {
      return entityTypeTopics;
    }

    /**
     * Returns null for a topic this section does not have.
     */
    public View getView(String topic) {
      Preconditions.checkNotNull(topic);
      return views.get(topic);
    }

    /**
     * Binds the stored entity-type view to one entity. A new ViewBinder builds a context from
     * entityName and binds the template found under topic. Only sections built with an entity type
     * have entityViews; on other sections the map is null.
     */
    public View getEntityView(String topic, String entityName) {
      Preconditions.checkNotNull(topic);
      Preconditions.checkNotNull(entityName);
      ViewBinder binder = new ViewBinder();
      Map<String, String> context = binder.getEntityNameContext(entityName);
      View view = entityViews.get(topic);
      return binder.bind(view, context);
    }

    /**
     * Collects topics and views for one Section. Call order matters: setEntityType must come
     * before addEntityTypeTopic, because that method puts the entity type into the view name.
     */
    public static class Builder {

      private final String name;
      private ImmutableList.Builder<Topic> topics;
      private TimeSeriesEntityType entityType;
      private ImmutableList.Builder<Topic> entityTypeTopics;
      private final ImmutableMap.Builder<String, View> views;
      private final ImmutableMap.Builder<String, View> entityViews;
      private boolean defaultSection;
      private boolean displayEntities;

      /**
       * Defaults: the section is not the default one, and entities are displayed once an entity
       * type is set.
       */
      public Builder(String name) {
        Preconditions.checkNotNull(name);
        topics = ImmutableList.builder();
        entityTypeTopics = ImmutableList.builder();
        views = ImmutableMap.builder();
        entityViews = ImmutableMap.builder();
        defaultSection = false;
        displayEntities = true;

        this.name = name;
      }

      /**
       * Names the passed builder "<section>.<topic>" and builds it at once, so section "resources"
       * with topic "cpu" gives the view "resources.cpu". Adding the same topic twice makes build()
       * fail, since Guava's ImmutableMap builder rejects duplicate keys.
       */
      public Builder addTopic(String topicName, View.Builder viewBuilder) {
        Preconditions.checkNotNull(topicName);
        Preconditions.checkNotNull(viewBuilder);
        topics.add(new Topic(topicName));
        views.put(topicName, viewBuilder.setName(name + "." + topicName).build());
        return this;
      }

      /**
       * Setting an entity type makes build() use the entity-aware constructor.
       */
      public Builder setEntityType(TimeSeriesEntityType entityType) {
        Preconditions.checkNotNull(entityType);
        this.entityType = entityType;
        return this;
      }

      /**
       * Takes effect only when an entity type is set.
       */
      public Builder setDisplayEntities(boolean displayEntities) {
        this.displayEntities = displayEntities;
        return this;
      }

      /**
       * Records an entity-type topic and names its view "<section>.<entityType>.<topic>".
       * entityType must already be set; otherwise entityType.toString() throws
       * NullPointerException.
       */
      public Builder addEntityTypeTopic(String topicName, View.Builder viewBuilder) {
        Preconditions.checkNotNull(topicName);
        Preconditions.checkNotNull(viewBuilder);
        Preconditions.checkNotNull(name);
        entityTypeTopics.add(new Topic(topicName));
        // The view name puts the entity type between the section
        // and topic name.
        entityViews.put(topicName, viewBuilder.setName(
            name + "." + entityType.toString() + "." + topicName).build());
        return this;
      }

      public Builder setDefaultSection(boolean value) {
        defaultSection = value;
        return this;
      }

      /**
       * Whether an entity type was set picks the constructor. Without one, the entity fields of
       * the Section stay null.
       */
      public Section build() {
        if (entityType == null) {
          return new Section(name, this.defaultSection, topics.build(), views.build());
        } else {
          return new Section(name, this.defaultSection, topics.build(), views.build(), entityType, entityTypeTopics.build(), entityViews.build(), displayEntities);
        }
      }
    }
  }

  /**
   * A collection of sections, each containing a set of views.
   */
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
  public static class ChartsLibrary {

    /**
     * Sections in display order.
     */
    private final ImmutableList<Section> sections;

    public ChartsLibrary(ImmutableList<Section> sections) {
      Preconditions.checkNotNull(sections);
      this.sections = sections;
    }

    @JsonProperty("sections")
    public ImmutableList<Section> getSections() {
      return sections;
    }

    public List<String> getDisplayedEntityTypes() {
      List<String> entityTypes = Lists.newArrayList();
      for (Section section : sections) {
        String entityType = section.getEntityType();
        if (entityType != null && section.getDisplayEntities()) {
          entityTypes.add(entityType);
        }
      }
      return entityTypes;
    }

    /**
     * The first section with a matching name answers. An unknown section throws
     * IllegalArgumentException, while an unknown topic in a known section returns null.
     */
    public View getView(String sectionName, String topicName) {
      Preconditions.checkNotNull(sectionName);
      Preconditions.checkNotNull(topicName);
      for (Section section : sections) {
        if (sectionName.equals(section.getName())) {
          return section.getView(topicName);
        }
      }
      throw new IllegalArgumentException("Unknown section: " + sectionName);
    }

    /**
     * Same lookup for per-entity views. The topic name and entity name are handed on to
     * Section.getEntityView.
     */
    public View getEntityView(String sectionName, String entityTypeTopicName, String entityName) {
      Preconditions.checkNotNull(sectionName);
      Preconditions.checkNotNull(entityTypeTopicName);
      Preconditions.checkNotNull(entityName);
      for (Section section : sections) {
        if (sectionName.equals(section.getName())) {
          return section.getEntityView(entityTypeTopicName, entityName);
        }
      }
      throw new IllegalArgumentException("Unknown section: " + sectionName);
    }

    /**
     * Accumulates sections. Their order here is their order in the built library.
     */
    public static class Builder {

      private ImmutableList.Builder<Section> sections;

      public Builder() {
        sections = ImmutableList.builder();
      }

      /**
       * Builds a section out of a standard view.
       */
      public Builder addSingleTopicSection(String name, View.Builder viewBuilder) {
        addSingleTopicSection(name, false, viewBuilder);
        return this;
      }

      /**
       * The section and its only topic share the name, and the view is named "<name>.<name>", for
       * example "events.events".
       */
      public Builder addSingleTopicSection(String name, boolean defaultSection, View.Builder viewBuilder) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(viewBuilder);
        View view = viewBuilder.setName(name + "." + name).build();
        sections.add(new Section(name, defaultSection, ImmutableList.of(new Topic(name)), ImmutableMap.of(name, view)));
        return this;
      }

      /**
       * Adds a section built elsewhere, as it is.
       */
      public Builder addSection(Section section) {
        Preconditions.checkNotNull(section);
        sections.add(section);
        return this;
      }

      public ChartsLibrary build() {
        return new ChartsLibrary(sections.build());
      }
    }
  }

  /**
   * Name and display name pair. Both values are required and both are serialized.
   */
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
  public static class EntityDescription {
    private final String name;
    private final String displayName;

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("displayName")
    public String getDisplayName() {
      return displayName;
    }

    public EntityDescription(String name, String displayName) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(displayName);
      this.name = name;
      this.displayName = displayName;
    }
  }

  /**
   * Returns a "SELECT 1" tsquery that lists the entities of entityType under the current page
   * subject; the $-prefixed tokens stay in the text. Checks run in order and the first match wins.
   * An unknown type string fails the null check after fromString, and a known type matched by no
   * branch throws UnsupportedOperationException.
   */
  public String getTsqueryForEntitiesOfType(
      SubjectType subjectType,
      String entityType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(entityType);
    TimeSeriesEntityType tsEntityType =
        TimeSeriesEntityType.fromString(entityType);
    Preconditions.checkNotNull(tsEntityType);
    // Table and replication-peer lookups apply whatever the subject type is. Tables exclude system
    // tables.
    if (MonitoringTypes.HTABLE_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = HTABLE"
          + " and systemTable = false and serviceName = $SERVICENAME";
    } else if (MonitoringTypes.HBASE_REPLICATION_PEER_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = HBASE_REPLICATION_PEER"
          + " and serviceName = $SERVICENAME";
    } else if (subjectType.equals(MonitoringTypes.HOST_SUBJECT_TYPE)
        && MonitoringTypes.DISK_ENTITY_TYPE.equals(tsEntityType)) {
      // Disks, interfaces, filesystems and directories are listed per host; for disks, logical
      // partitions are excluded. A disk type under a non-host subject matches none of these
      // branches and ends at the final exception.
      return "SELECT 1 WHERE category = DISK and "
          + "hostId=$HOSTID and logicalPartition=false";
    } else if (subjectType.equals(MonitoringTypes.HOST_SUBJECT_TYPE)
        && MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = NETWORK_INTERFACE and hostId=$HOSTID";
    } else if (subjectType.equals(MonitoringTypes.HOST_SUBJECT_TYPE)
        && MonitoringTypes.FILESYSTEM_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = FILESYSTEM and hostId=$HOSTID";
    } else if (subjectType.equals(MonitoringTypes.HOST_SUBJECT_TYPE)
        && MonitoringTypes.DIRECTORY_ENTITY_TYPE.equals(tsEntityType)) {
      return "SELECT 1 WHERE category = DIRECTORY and hostId=$HOSTID";
    } else if (subjectType.isRoleSubjectType()
        && MonitoringTypes.DIRECTORY_ENTITY_TYPE.equals(tsEntityType)) {
      // Directories can also belong to a role, scoped by role name instead of host.
      return "SELECT 1 WHERE category = DIRECTORY and roleName=$ROLENAME";
    } else if ("KAFKA_TOPIC".equals(entityType)) {
      // The KAFKA and KUDU types are compared as raw strings. Internal Kafka topics are left out
      // at both service and broker scope.
      return "SELECT 1 WHERE category = KAFKA_TOPIC"
          + " and kafkaInternalTopic = false and serviceName = $SERVICENAME";
    } else if ("KAFKA_BROKER_TOPIC".equals(entityType)) {
      return "SELECT 1 WHERE category = KAFKA_BROKER_TOPIC"
          + " and kafkaInternalTopic = false and roleName = $ROLENAME";
    } else if ("KUDU_TABLE".equals(entityType)) {
      return "SELECT 1 WHERE category = KUDU_TABLE and serviceName = $SERVICENAME";
    } else if ("KUDU_TABLET".equals(entityType)) {
      return "SELECT 1 WHERE category = KUDU_TABLET and serviceName = $SERVICENAME";
    } else if ("KUDU_REPLICA".equals(entityType)) {
      // Replicas are listed per service or per role. Any other subject kind, such as a host, is
      // unsupported.
      if (subjectType.isServiceSubjectType()) {
        return "SELECT 1 WHERE category = KUDU_REPLICA and serviceName = $SERVICENAME";
      } else if (subjectType.isRoleSubjectType()) {
        return "SELECT 1 WHERE category = KUDU_REPLICA and roleName = $ROLENAME";
      } else {
        throw new UnsupportedOperationException();
      }
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Returns the attribute whose value names each entity of the type, the counterpart of
   * getTsqueryForEntitiesOfType. For example, topics are named by kafkaTopicName, which matches
   * the kafkaTopicName=$ENTITYNAME part of the single-topic filters. Unlike that method, it
   * ignores the subject type.
   */
  public String getNameAttributeNameForEntitiesOfType(String entityType) {
    Preconditions.checkNotNull(entityType);
    TimeSeriesEntityType tsEntityType = TimeSeriesEntityType.fromString(entityType);
    Preconditions.checkNotNull(tsEntityType);

    if (MonitoringTypes.HTABLE_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.HTABLE_NAME_ATTRIBUTE.toString();
    } else if (MonitoringTypes.HBASE_REPLICATION_PEER_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.HBASE_REPLICATION_PEER_ID_ATTRIBUTE.toString();
    } else if (MonitoringTypes.DISK_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.DEVICE_ATTRIBUTE.toString();
    } else if (MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.INTERFACE_ATTRIBUTE.toString();
    } else if (MonitoringTypes.FILESYSTEM_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.MOUNTPOINT_ATTRIBUTE.toString();
    } else if (MonitoringTypes.DIRECTORY_ENTITY_TYPE.equals(tsEntityType)) {
      return MonitoringTypes.PATH_ATTRIBUTE.toString();
    } else if ("KAFKA_TOPIC".equals(entityType) || "KAFKA_BROKER_TOPIC".equals(entityType)) {
      return "kafkaTopicName";
    } else if ("KUDU_TABLE".equals(entityType)) {
      return "kuduTableName";
    } else if ("KUDU_TABLET".equals(entityType)) {
      // Tablets and replicas share kuduTabletId, which SINGLE_KUDU_REPLICA_FILTER also matches on.
      return "kuduTabletId";
    } else if ("KUDU_REPLICA".equals(entityType)) {
      return "kuduTabletId";
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Determines if a metric is applicable to an entity for a given version.
   */
  private boolean isApplicableMetric(String metricName, SubjectType subjectType, Release version) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    // Applicability is recorded per entity type, so the subject type is mapped to its entity type
    // first.
    TimeSeriesEntityType entityType =
        MonitoringTypes.entityTypeFromSubjectType(subjectType);
    MetricInfo metricInfo = MetricSchema.getCurrentSchema()
        .getMetricInfoByNameForUserFacingReadPath(metricName);

    // A metric name missing from the current schema is treated as a programming error and throws
    // NullPointerException with the name. Every name passed to the applicability helpers must
    // therefore exist in the schema, even when it is not expected to apply.
    Preconditions.checkNotNull(metricInfo, metricName + " not in schema");
    return metricInfo.isApplicableToEntity(entityType, version);
  }

  /**
   * Add a plot to a view if the corresponding metric is applicable to the
   * version and entity type.
   */
  private void addSimplePlotIfApplicable(
      View.Builder builder,
      String metricName,
      SubjectType subjectType,
      Release version) {
    // Single-metric form of addSimplePlotsIfApplicable.
    addSimplePlotsIfApplicable(builder, ImmutableList.of(metricName), subjectType, version);
  }

  /**
   * Add plots for all the applicable metrics out of the given list to a view.
   */
  private void addSimplePlotsIfApplicable(
      View.Builder builder,
      List<String> metricNames,
      SubjectType subjectType,
      Release version) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(metricNames);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    // Metrics that do not apply to this subject and release are skipped silently. The rest are
    // added in list order, using the low-throughput setting that views.plots chooses for the
    // subject and metric, no title or description override, and the subject's entity filter.
    for (String metricName : metricNames) {
      if (isApplicableMetric(metricName, subjectType, version)) {
        builder.addPlot(views.plots.getSimplePlotBuilder(
              metricName,
              views.plots.forceLowThroughput(subjectType, metricName),
              PredefinedPlots.NO_TITLE_OVERRIDE,
              PredefinedPlots.NO_DESCRIPTION_OVERRIDE,
              views.plots.getEntityFilter(subjectType)
            ).build());
      }
    }
  }

  /**
   * Nine host-wide disk totals in a fixed order. Each call returns a new builder, because addTopic
   * names and builds the builder it is given, and the host library uses this view in two sections.
   */
  private View.Builder getHostDiskAggregatesViewBuilder() {
    return new View.Builder()
        .addPlot(views.plots.getSimplePlot(
          "total_read_bytes_rate_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_write_bytes_rate_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_read_ios_rate_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_write_ios_rate_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "utilization_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "await_time_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "service_time_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "average_queue_length_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "average_request_size_across_disks",
          MonitoringTypes.HOST_SUBJECT_TYPE));
  }

  /**
   * One comparison plot per disk metric base name, as created by views.plots.
   */
  private View.Builder getHostDiskComparisonViewBuilder() {
    return new View.Builder()
        .addPlot(views.plots.createDiskComparisonPlot("read_bytes"))
        .addPlot(views.plots.createDiskComparisonPlot("write_bytes"))
        .addPlot(views.plots.createDiskComparisonPlot("read_ios"))
        .addPlot(views.plots.createDiskComparisonPlot("write_ios"))
        .addPlot(views.plots.createDiskComparisonPlot("utilization"))
        .addPlot(views.plots.createDiskComparisonPlot("await_time"))
        .addPlot(views.plots.createDiskComparisonPlot("service_time"))
        .addPlot(views.plots.createDiskComparisonPlot("average_queue_length"))
        .addPlot(views.plots.createDiskComparisonPlot("average_request_size"));
  }

  /**
   * Host-wide network totals, with the TCP connection and DNS resolution plots placed among them.
   */
  private View.Builder getHostNICAggregatesViewBuilder() {
    return new View.Builder()
        .addPlot(views.plots.getSimplePlot(
          "total_bytes_receive_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_bytes_transmit_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_packets_receive_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_packets_transmit_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.HOST_TCP_CONNECTIONS)
        .addPlot(views.plots.getSimplePlot(
          "dns_name_resolution_duration",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_drop_receive_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_drop_transmit_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_errs_receive_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_errs_transmit_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_frame_receive_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE))
        .addPlot(views.plots.getSimplePlot(
          "total_colls_transmit_rate_across_network_interfaces",
          MonitoringTypes.HOST_SUBJECT_TYPE));
  }

  /**
   * One comparison plot for each of the ten interface metrics totalled in
   * getHostNICAggregatesViewBuilder.
   */
  private View.Builder getHostNICComparisonViewBuilder() {
    return new View.Builder()
        .addPlot(views.plots.createNICComparisonPlot("bytes_receive"))
        .addPlot(views.plots.createNICComparisonPlot("bytes_transmit"))
        .addPlot(views.plots.createNICComparisonPlot("packets_receive"))
        .addPlot(views.plots.createNICComparisonPlot("packets_transmit"))
        .addPlot(views.plots.createNICComparisonPlot("drop_receive"))
        .addPlot(views.plots.createNICComparisonPlot("drop_transmit"))
        .addPlot(views.plots.createNICComparisonPlot("errs_receive"))
        .addPlot(views.plots.createNICComparisonPlot("errs_transmit"))
        .addPlot(views.plots.createNICComparisonPlot("frame_receive"))
        .addPlot(views.plots.createNICComparisonPlot("colls_transmit"));
  }

  /**
   * Filter for one network interface on one host; the entity name is matched against iface.
   */
  private final String SINGLE_NIC_FILTER =
      "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME";
  /**
   * Filter for one disk on one host; the entity name is matched against device.
   */
  private final String SINGLE_DISK_FILTER =
      "where category=disk and hostId=$HOSTID and device=$ENTITYNAME";

  /**
   * Name of the section with the process-level metrics.
   */
  private static final String PROCESS_RESOURCES_SECTION_NAME = "processResources";

  /**
   * Name of the section with cgroup metrics.
   */
  private static final String CGROUP_RESOURCES_SECTION_NAME = "cgroup";

  /**
   * 'where' clause for comparisons of the various HUEs.
   */
  private static final String HUE_SERVER_COMPARISON_FILTER =
      "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME";

  /**
   * Adds the 'Events' section.
   */
  private void addEventsSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);

    // Scary events first, then normal events, in one topic, giving the view "events.events".
    builder.addSingleTopicSection("events", new View.Builder()
        .addPlot(views.plots.getScaryEventsPlot(subjectType))
        .addPlot(views.plots.getNormalEventsPlot(subjectType)));
  }

  /**
   * Adds the 'Host Resources' section.
   */
  private void addHostResourcesSection(ChartsLibrary.Builder builder, String sectionName, boolean defaultSection) {
    // The section name varies. The host library passes "resources" and makes it the default tab,
    // while role libraries pass "hostResources", so the same topics get different view names, such
    // as "resources.cpu" and "hostResources.cpu". Plots held as builders in views.plots are built
    // anew on each call.
    builder.addSection(new Section.Builder(sectionName)
        .setDefaultSection(defaultSection)
        .addTopic("cpu", new View.Builder()
                .addPlot(views.plots.HOST_CPU_BUILDER.build())
                .addPlot(views.plots.HOST_LOAD_AVERAGE)
                .addPlot(views.plots.HOST_ROLES_CPU)
                .addPlot(views.plots.CM_AGENT_CPU_USAGE))
        .addTopic("memory", new View.Builder()
                .addPlot(views.plots.HOST_MEMORY_BUILDER.build())
                .addPlot(views.plots.HOST_ROLES_RSS)
                .addPlot(views.plots.HOST_SWAP_RATE_BUILDER.build())
                .addPlot(views.plots.HOST_SWAP_USAGE)
                .addPlot(views.plots.getSimplePlot("physical_memory_dirty", MonitoringTypes.HOST_SUBJECT_TYPE))
                .addPlot(views.plots.getSimplePlot("physical_memory_writeback", MonitoringTypes.HOST_SUBJECT_TYPE))
                .addPlot(views.plots.CM_AGENT_MEMORY_USAGE))
        .addTopic("diskAggregates",
            getHostDiskAggregatesViewBuilder())
        .addTopic("diskComparison",
            getHostDiskComparisonViewBuilder())
        .addTopic("nicAggregates",
            getHostNICAggregatesViewBuilder())
        .addTopic("nicComparison",
            getHostNICComparisonViewBuilder())
        .addTopic("fileDescriptors", new View.Builder()
            .addPlot(views.plots.getSimplePlot("fd_open", MonitoringTypes.HOST_SUBJECT_TYPE,
                                               PredefinedPlots.NO_TITLE_OVERRIDE,
                                               "message.plot.host.fd_open.description")))
        .addTopic("entropy", new View.Builder()
            .addPlot(views.plots.HOST_AVAILABLE_ENTROPY_BUILDER.build()))
        .build()
    );
  }

  /**
   * Host library. Sections appear in the order added: status, resources (the default), disks,
   * nics, filesystems, directories, clock, events and agent. The disks, nics, filesystems and
   * directories sections set an entity type, so each offers a per-entity topic for one device,
   * interface, filesystem or directory.
   */
  public ChartsLibrary getChartsLibrary(DbHost host) {
    Preconditions.checkNotNull(host);

    final ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    // Empty placeholder view named "status.status".
    builder.addSingleTopicSection("status", new View.Builder());

    // This section and the disks and nics sections below each get their own aggregate and
    // comparison builders from fresh helper calls.
    addHostResourcesSection(builder, "resources", true /*defaultSection*/);

    // Disks.
    builder.addSection(new Section.Builder("disks")
        .addTopic("diskAggregates",
            getHostDiskAggregatesViewBuilder())
        .addTopic("diskComparison",
            getHostDiskComparisonViewBuilder())
        .setEntityType(com.wellerix.cmon.MonitoringTypes.DISK_ENTITY_TYPE)
        .addEntityTypeTopic("disk", new View.Builder()
             .addPlot(views.plots.getSimplePlot(
                "read_bytes_rate", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "write_bytes_rate", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "read_ios_rate", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "write_ios_rate", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "utilization", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "await_time", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "service_time", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "average_queue_length", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "average_request_size", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
            )
        .build()
    );

    // NICs.
    builder.addSection(new Section.Builder("nics")
        .addTopic("nicAggregates",
            getHostNICAggregatesViewBuilder())
        .addTopic("nicComparison",
            getHostNICComparisonViewBuilder())
        .setEntityType(com.wellerix.cmon.MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE)
        .addEntityTypeTopic("nic", new View.Builder()
            .addPlot(views.plots.getSimplePlot(
                "bytes_receive_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "bytes_transmit_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "packets_receive_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "packets_transmit_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "drop_receive_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "drop_transmit_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "errs_receive_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "errs_transmit_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "frame_receive_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "colls_transmit_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME")))
        .build()
    );

    // Filesystems.
    builder.addSection(new Section.Builder("filesystems")
        .addTopic("filesystems", new View.Builder()
            .addPlot(views.plots.HOST_FILESYSTEMS_USAGE))
        .setEntityType(com.wellerix.cmon.MonitoringTypes.FILESYSTEM_ENTITY_TYPE)
        .addEntityTypeTopic("filesystem",  new View.Builder()
            .addPlot(views.plots.FILESYSTEM_CAPACITY)
        )
        .build()
    );
    // Directories.
    builder.addSection(new Section.Builder("directories")
        .addTopic("directories", new View.Builder()
            .addPlot(views.plots.HOST_DIRECTORIES_USAGE))
        .setEntityType(com.wellerix.cmon.MonitoringTypes.DIRECTORY_ENTITY_TYPE)
        .addEntityTypeTopic("directory", new View.Builder()
            .addPlot(views.plots.HOST_DIRECTORY_CAPACITY)
        )
        .build()
    );

    // Clock offset, plotted for the host subject.
    builder.addSingleTopicSection("clock", new View.Builder()
        .addPlot(views.plots.getSimplePlot("clock_offset", MonitoringTypes.HOST_SUBJECT_TYPE)));

    addEventsSection(builder, MonitoringTypes.HOST_SUBJECT_TYPE);

    // Agent health plots, followed by the transmission metrics of the "smon" and "hmon" firehoses.
    builder.addSingleTopicSection("agent", new View.Builder()
            .addPlot(views.plots.CM_AGENT_CPU_USAGE)
            .addPlot(views.plots.CM_AGENT_MEMORY_USAGE)
            .addPlot(views.plots.CM_AGENT_FD_USAGE)
            .addPlot(views.plots.CM_AGENT_HB_LATENCY)
            .addPlot(views.plots.getSimplePlot("supervisord_latency", MonitoringTypes.HOST_SUBJECT_TYPE))
            .addPlot(views.plots.getSimplePlot("supervisord_failures_rate", MonitoringTypes.HOST_SUBJECT_TYPE))
            .addPlots(getFirehoseMetricsPlots("smon"))
            .addPlots(getFirehoseMetricsPlots("hmon")));
    return builder.build();
  }

  /**
   * Get common metrics for firehoses.
   */
  private List<Plot> getFirehoseMetricsPlots(String firehose) {
    // For firehose "smon" the metrics are "smon_message_transmit_duration",
    // "smon_message_bytes_sent_rate", "smon_message_transmit_succeeded_rate" and
    // "smon_message_transmit_failed_rate", all plotted for the host subject.
    List<Plot> ret = Lists.newArrayList();
    ret.add(views.plots.getSimplePlot(String.format("%s_message_transmit_duration", firehose),
            MonitoringTypes.HOST_SUBJECT_TYPE));
    ret.add(views.plots.getSimplePlot(String.format("%s_message_bytes_sent_rate", firehose),
            MonitoringTypes.HOST_SUBJECT_TYPE));
    ret.add(views.plots.getSimplePlot(String.format("%s_message_transmit_succeeded_rate", firehose),
            MonitoringTypes.HOST_SUBJECT_TYPE));
    ret.add(views.plots.getSimplePlot(String.format("%s_message_transmit_failed_rate", firehose),
            MonitoringTypes.HOST_SUBJECT_TYPE));
    return ret;
  }

  /**
   * Adds the Cgroups section if cgroups resource management is enabled.
   */
  private void addCgroupsSectionIfNecessary(ChartsLibrary.Builder builder, DbRole role, SubjectType subjectType) {
    // Only role subjects are accepted. The cgroup plots use the role's own entity filter.
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    boolean cgroupsEnabled = false;
    try {
      // The setting is read from the config map of the host the role runs on, so all roles on a
      // host get the same answer.
      cgroupsEnabled = ResourceManagementParams.ENABLED.extractFromStringMapNoVersion(
          role.getHost().getConfigsMap()).booleanValue();
    } catch (ParamParseException e) {
      // An unparsable value is treated as disabled.
    }

    // With cgroups off, the library has no "cgroup" section, and ChartsLibrary.getView for that
    // section throws IllegalArgumentException.
    if (!cgroupsEnabled) {
      return;
    }

    // The view is named "cgroup.cgroup", with CPU, memory and IO plots in that order.
    builder.addSingleTopicSection(CGROUP_RESOURCES_SECTION_NAME, new View.Builder()
        // CPU.
        .addPlot(views.plots.CGROUP_ROLE_CPU)
        // Memory.
        .addPlot(views.plots.getSimplePlot("cgroup_mem_rss", subjectType))
        .addPlot(views.plots.getSimplePlot("cgroup_mem_page_cache", subjectType))
        .addPlot(views.plots.getSimplePlot("cgroup_mem_swap", subjectType))
        // IO
        .addPlot(views.plots.getSimplePlot("cgroup_read_bytes_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("cgroup_write_bytes_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("cgroup_read_ios_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("cgroup_write_ios_rate", subjectType))
    );
  }

  /**
   * Adds the 'Process Resources' section.
   */
  private void addProcessResourcesSection(ChartsLibrary.Builder builder, SubjectType subjectType,
                                          Release version,
                                          Map<String, List<String>> additionalMetrics) {
    // additionalMetrics maps section names to extra metric names. Only the
    // PROCESS_RESOURCES_SECTION_NAME entry is read here, and other keys are ignored.
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    Preconditions.checkNotNull(version);
    Preconditions.checkNotNull(subjectType.getApplicableMajorReleases().contains(version));

    Preconditions.checkNotNull(additionalMetrics);

    // Plot order: role CPU, the JVM plots chosen for the subject, read and write rates, open file
    // descriptors, then any extra applicable metrics.
    View.Builder viewBuilder = new View.Builder();
    // CPU.
    viewBuilder.addPlot(views.plots.ROLE_CPU);
    // JVM.
    addSubjectJavaJvmMetrics(subjectType, version, viewBuilder);

    viewBuilder.addPlot(views.plots.getSimplePlot("read_bytes_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("write_bytes_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("fd_open", subjectType));

    // Extra metrics go through the applicability check. A listed metric that does not apply to
    // this release is skipped, but one missing from the schema still fails.
    if (additionalMetrics.containsKey(PROCESS_RESOURCES_SECTION_NAME)) {
      addSimplePlotsIfApplicable(viewBuilder, additionalMetrics.get(PROCESS_RESOURCES_SECTION_NAME),
          subjectType, version);
    }
    // Marked as default, so this section opens first on role pages.
    builder.addSingleTopicSection(PROCESS_RESOURCES_SECTION_NAME, true, viewBuilder);
  }

  /**
   * Add JVM metrics specific to the specified subject type, if applicable.
   */
  private void addSubjectJavaJvmMetrics(SubjectType subjectType, Release version, View.Builder viewBuilder) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);
    Preconditions.checkNotNull(viewBuilder);

    // Only the base metastore and HIVESERVER2 subject types take this branch, reporting JVM
    // figures under "hive_" names. The combined heap plot is added only when its max metric
    // applies, and each remaining metric is checked on its own.
    if (subjectType.equals(MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.HIVESERVER2_SUBJECT_TYPE)) {
      // Metrics for the Hive metastore and HiveServer2.
      if (isApplicableMetric("hive_memory_heap_max", subjectType, version)) {
        viewBuilder.addPlot(views.plots.getJavaHeapMemoryPlot("hive_memory_heap_max", "hive_memory_heap_used"));
      }
      addSimplePlotsIfApplicable(viewBuilder,
          ImmutableList.of("hive_jvm_pause_time_rate", "hive_jvm_pauses_info_threshold_rate",
              "hive_jvm_pauses_warn_threshold_rate", "hive_memory_heap_committed", "hive_memory_non_heap_committed",
              "hive_memory_non_heap_used", "mem_rss", "hive_threads_thread_count", "hive_threads_daemon_thread_count"),
          subjectType, version
      );
    } else if (subjectType.getAssociatedServiceType().equals("KAFKA") &&
        subjectType.getAssociatedRoleType().equals("KAFKA_BROKER")) {
      // Metrics for Kafka brokers.
      if (isApplicableMetric("kafka_memory_heap_max", subjectType, version)) {
        // KAFKA_BROKER roles are recognized by their associated service and role types and report
        // JVM figures under "kafka_" names. The heap plot is gated in the same way.
        viewBuilder.addPlot(views.plots.getJavaHeapMemoryPlot("kafka_memory_heap_max", "kafka_memory_heap_used"));
      }
      addSimplePlotsIfApplicable(viewBuilder,
          ImmutableList.of("kafka_memory_heap_committed", "kafka_memory_total_committed", "kafka_memory_total_used",
              "mem_rss", "kafka_thread_count", "kafka_daemon_thread_count"),
          subjectType, version
      );
    } else {
      // Generic JVM metrics.
      if (isApplicableMetric("jvm_heap_used_mb", subjectType, version)) {
        // Every other role takes the generic branch. The heap plot is gated on jvm_heap_used_mb
        // and the thread plot on jvm_runnable_threads, and the list in between is checked metric
        // by metric.
        viewBuilder.addPlot(views.plots.JAVA_HEAP_MEMORY);
      }
      addSimplePlotsIfApplicable(viewBuilder,
          ImmutableList.of("jvm_gc_time_ms_rate", "jvm_gc_rate", "pause_time_rate", "pauses_rate", "jvm_heap_committed_mb",
              "jvm_non_heap_committed_mb", "jvm_non_heap_used_mb", "mem_rss"),
          subjectType, version
      );
      if (isApplicableMetric("jvm_runnable_threads", subjectType, version)) {
        viewBuilder.addPlot(views.plots.JAVA_THREADS);
      }
    }
  }

  /**
   * Adds the 'Liveness' section.
   */
  private void addLivenessSection(ChartsLibrary.Builder builder, SubjectType subjectType, Release version) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    Preconditions.checkNotNull(version);
    Preconditions.checkNotNull(subjectType.getApplicableMajorReleases().contains(version));

    // Unexpected exits are always shown. The other liveness metrics appear only where the schema
    // marks them as applicable to the subject and release.
    View.Builder viewBuilder = new View.Builder()
        .addPlot(views.plots.getSimplePlot("unexpected_exits_rate", subjectType));
    addSimplePlotIfApplicable(viewBuilder, "web_metrics_collection_duration", subjectType, version);
    addSimplePlotIfApplicable(viewBuilder, "jvm_gc_time_ms_rate", subjectType, version);
    addSimplePlotIfApplicable(viewBuilder, "jvm_gc_rate", subjectType, version);
    addSimplePlotIfApplicable(viewBuilder, "pause_time_rate", subjectType, version);
    addSimplePlotIfApplicable(viewBuilder, "pauses_rate", subjectType, version);
    // Single-topic section "liveness", giving the view "liveness.liveness".
    builder.addSingleTopicSection("liveness", viewBuilder);
  }

  /**
   * Adds the 'Event Publication' section, for services that can push events.
   */
  private void addEventPublicationSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    // Five fixed publisher metrics, plotted without applicability checks. The service monitor and
    // host monitor libraries add this section.
    View.Builder viewBuilder = new View.Builder();
    viewBuilder.addPlot(views.plots.getSimplePlot("event_publisher_sent_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("event_publisher_send_queue_size", subjectType))
        .addPlot(views.plots.getSimplePlot("event_publisher_drop_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("event_publisher_exception_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("event_publisher_pushback_rate", subjectType));
    builder.addSingleTopicSection("eventPublication", viewBuilder);
  }

  /**
   * Adds the directories section for roles.
   */
  private void addRoleDirectoriesSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    // Uses the same section and topic names as the host library's directories section, but with
    // role-scoped plots. The entity topic "directory" shows one directory's capacity.
    builder.addSection(new Section.Builder("directories")
        .addTopic("directories", new View.Builder()
            .addPlot(views.plots.ROLE_DIRECTORIES_USAGE))
        .setEntityType(com.wellerix.cmon.MonitoringTypes.DIRECTORY_ENTITY_TYPE)
        .addEntityTypeTopic("directory", new View.Builder()
            .addPlot(views.plots.ROLE_DIRECTORY_CAPACITY)
        )
        .build()
    );
  }

  /**
   * Adds most of the sections to the charts library builder.
   * This API does not add the status section. It is up to caller to add.
   * This API adds 'processResources', 'hostResources', 'liveness', 'directories',
   * 'events' and, when cgroups are enabled, 'cgroup' sections to the library builder.
   */
  private void addDefaultRoleChartSections(DbRole role, SubjectType subjectType,
      ChartsLibrary.Builder builder) {
    // Passes an empty map, so no extra process metrics are added.
    addDefaultRoleChartSections(role, subjectType, builder, ImmutableMap.<String, List<String>>of());
  }

  /**
   * Adds partial sections to the charts library builder.
   * Metrics listed in additionalMetrics under 'processResources' are added to that section.
   */
  private void addDefaultRoleChartSections(DbRole role, SubjectType subjectType,
      ChartsLibrary.Builder builder, Map<String, List<String>> additionalMetrics) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    Preconditions.checkNotNull(builder);
    // The calls run in the order the sections appear as tabs after the caller's own sections. The
    // release used for applicability checks comes from the role's service.
    addProcessResourcesSection(builder, subjectType, role.getService().getServiceVersion(), additionalMetrics);
    addHostResourcesSection(builder, "hostResources", false /* defaultSection*/);
    addLivenessSection(builder, subjectType, role.getService().getServiceVersion());
    addRoleDirectoriesSection(builder, subjectType);
    addEventsSection(builder, subjectType);
    addCgroupsSectionIfNecessary(builder, role, subjectType);
  }

  private ChartsLibrary getDefaultRoleChartsLibrary(
      DbRole role,
      SubjectType subjectType) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    final ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    // The role library starts with the empty status section and then adds the defaults.
    builder.addSingleTopicSection("status", new View.Builder());
    addDefaultRoleChartSections(role, subjectType, builder);
    return builder.build();
  }

  /**
   * Adds activity monitor storage section to the chart library builder.
   * @param builder that will be modified by adding the storage section to it.
   * @param subjectType should be management or activity monitor.
   */
  private void addActivityMonitorStorageSection(ChartsLibrary.Builder builder,
      SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE));

    // Find the where clause for the query using the given subject type.
    // For the management service, find the query requesting for metrics belonging
    // to the activity monitor role.
    // For the activity monitor roles, find the entity filter for this role alone.
    String entityFilter;
    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      entityFilter = "where serviceName=$SERVICENAME and roleType = ACTIVITYMONITOR";
    } else if (subjectType.equals(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE)) {
      entityFilter = views.plots.getEntityFilter(subjectType);
    } else {
      throw new UnsupportedOperationException(String.valueOf(subjectType) + " not supported.");
    }
    // Nine queue, drop, processed and purger plots, all using the chosen filter.
    builder.addSingleTopicSection("activityStorage", new View.Builder()
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_monitor_queue_size",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_monitor_drops_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_monitor_processed_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_tree_queue_size",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_tree_drops_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_tree_processed_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_purger_service_runs_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_purger_service_runs_with_exception_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_purger_service_slow_runs_rate",
            entityFilter))
    );
  }

  private ChartsLibrary getActivityMonitorChartsLibrary(DbRole role) {
    // Order: status, activityStorage, then the default role sections.
    final ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());

    // Add activity storage.
    addActivityMonitorStorageSection(builder, MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);

    // Add default role charts sections.
    addDefaultRoleChartSections(role, MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE, builder);
    return builder.build();
  }

  private void addServiceMonitorStorageSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE));

    String entityFilter;
    // Same filter choice as addActivityMonitorStorageSection: every SERVICEMONITOR role for the
    // management service, or the role's own filter.
    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      entityFilter = "where serviceName=$SERVICENAME and roleType = SERVICEMONITOR";
    } else if (subjectType.equals(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE)) {
      entityFilter = views.plots.getEntityFilter(subjectType);
    } else {
      throw new UnsupportedOperationException(subjectType.toString() + " not supported.");
    }

    // The storage topic uses fixed plots from views.plots that do not take the filter. Only the
    // metricsPipeline plots are scoped by it.
    builder.addSection(new Section.Builder("smonStorage")
        .addTopic("storage",
            new View.Builder()
                .addPlot(views.plots.LEVELDB_SMON_CAPACITY_USED_SERVICE_MONITORING)
                .addPlot(views.plots.LEVELDB_SMON_CAPACITY_USED_IMPALA_QUERIES)
                .addPlot(views.plots.LEVELDB_SMON_CAPACITY_USED_YARN_APPLICATIONS)
                .addPlot(views.plots.LEVELDB_SMON_GROWTH)
                .addPlot(views.plots.LEVELDB_SMON_DURATION_COVERED)
        )
        .addTopic("metricsPipeline",
            new View.Builder()
                .addPlot(
                    views.plots.getSimplePlotWithEntityFilter("smon_role_queue_size", entityFilter))
                .addPlot(
                    views.plots.getSimplePlotWithEntityFilter("smon_role_drops_rate", entityFilter))
                .addPlot(
                    views.plots.getSimplePlotWithEntityFilter("smon_role_processed_rate", entityFilter))
        )
        .build());
  }

  private ChartsLibrary getServiceMonitorChartsLibrary(DbRole role) {
    // Order: status, smonStorage, eventPublication, then the default role sections.
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    addServiceMonitorStorageSection(builder, MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE);
    addEventPublicationSection(builder, MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE);
    addDefaultRoleChartSections(role, MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE, builder);
    return builder.build();
  }

  private void addHostMonitorStorageSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE));

    String entityFilter;
    // Every HOSTMONITOR role for the management service, or the role's own filter.
    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      entityFilter = "where serviceName=$SERVICENAME and roleType = HOSTMONITOR";
    } else if (subjectType.equals(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE)) {
      entityFilter = views.plots.getEntityFilter(subjectType);
    } else {
      throw new UnsupportedOperationException(subjectType.toString() + " not supported.");
    }
    // As in smonStorage, the storage plots are fixed and the pipeline plots follow the filter.
    builder.addSection(new Section.Builder("hmonStorage")
        .addTopic("storage",
            new View.Builder()
                .addPlot(views.plots.LEVELDB_HMON_CAPACITY_USED_HOST_MONITORING)
                .addPlot(views.plots.LEVELDB_HMON_GROWTH)
                .addPlot(views.plots.LEVELDB_HMON_DURATION_COVERED)
        )
        .addTopic("metricsPipeline",
            new View.Builder()
                .addPlot(
                    views.plots.getSimplePlotWithEntityFilter("hmon_host_queue_size", entityFilter))
                .addPlot(
                    views.plots.getSimplePlotWithEntityFilter("hmon_host_drops_rate", entityFilter))
                .addPlot(
                    views.plots.getSimplePlotWithEntityFilter("hmon_host_processed_rate", entityFilter))
        )
        .build());
  }

  private ChartsLibrary getHostMonitorChartsLibrary(DbRole role) {
    // Order: status, hmonStorage, eventPublication, then the default role sections.
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    addHostMonitorStorageSection(builder, MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE);
    addEventPublicationSection(builder, MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE);
    addDefaultRoleChartSections(role, MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE, builder);
    return builder.build();
  }

  private void addEventServerStorageSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE));

    String entityFilter;
    // Every EVENTSERVER role for the management service, or the role's own filter.
    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      entityFilter = "where serviceName=$SERVICENAME and roleType = EVENTSERVER";
    } else if (subjectType.equals(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE)) {
      entityFilter = views.plots.getEntityFilter(subjectType);
    } else {
      throw new UnsupportedOperationException(subjectType.toString() + " not supported.");
    }

    // Stored event count, then the writer's queue size, drop rate and processed rate.
    builder.addSingleTopicSection("eventStorage",
            new View.Builder()
                .addPlot(
                    views.plots.getSimplePlotWithEntityFilter("events_stored", entityFilter))
                .addPlot(
                    views.plots.getSimplePlotWithEntityFilter("event_writer_queue_size", entityFilter))
                .addPlot(
                    views.plots.getSimplePlotWithEntityFilter("event_writer_drops_rate", entityFilter))
                .addPlot(
                    views.plots.getSimplePlotWithEntityFilter("event_writer_processed_rate", entityFilter))
        );
  }

  private ChartsLibrary getEventServerChartsLibrary(DbRole role) {
    // Unlike the service and host monitor libraries, this one has no event publication section.
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    addEventServerStorageSection(builder, MonitoringTypes.EVENTSERVER_SUBJECT_TYPE);
    addDefaultRoleChartSections(role, MonitoringTypes.EVENTSERVER_SUBJECT_TYPE, builder);
    return builder.build();
  }

  private void addNavigatorStorageSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.NAVIGATOR_SUBJECT_TYPE));

    String entityFilter;
    // Every NAVIGATOR role for the management service, or the role's own filter.
    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      entityFilter = "where serviceName=$SERVICENAME and roleType = NAVIGATOR";
    } else if (subjectType.equals(MonitoringTypes.NAVIGATOR_SUBJECT_TYPE)) {
      entityFilter = views.plots.getEntityFilter(subjectType);
    } else {
      throw new UnsupportedOperationException(subjectType.toString() + " not supported.");
    }

    // Section "auditStorage", with active and completed request figures under the chosen filter.
    builder.addSingleTopicSection("auditStorage",
        new View.Builder()
            .addPlot(
                views.plots.getSimplePlotWithEntityFilter("active_read_requests", entityFilter))
            .addPlot(
                views.plots.getSimplePlotWithEntityFilter("active_write_requests", entityFilter))
            .addPlot(
                views.plots.getSimplePlotWithEntityFilter("read_requests_rate", entityFilter))
            .addPlot(
                views.plots.getSimplePlotWithEntityFilter("write_requests_rate", entityFilter))
            .addPlot(
                views.plots.getSimplePlotWithEntityFilter("persisted_requests_rate", entityFilter))
    );
  }

  private ChartsLibrary getNavigatorChartsLibrary(DbRole role) {
    // Order: status, auditStorage, then the default role sections.
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    addNavigatorStorageSection(builder, MonitoringTypes.NAVIGATOR_SUBJECT_TYPE);
    addDefaultRoleChartSections(role, MonitoringTypes.NAVIGATOR_SUBJECT_TYPE, builder);
    return builder.build();
  }

  /**
   * How server metrics are scoped: one server (SERVER), the service-wide aggregate
   * (SERVICE_AGGREGATE), or one series per server for comparison (SERVICE_COMPARISON).
   */
  private enum ZookeeperServerViewType {
    SERVER,
    SERVICE_AGGREGATE,
    SERVICE_COMPARISON
  }

  /**
   * Returns the metric in monitoring fully qualified for the given view type.
   */
  private String getZookeeperServerMetric(ZookeeperServerViewType type,
      String metricName) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(metricName);
    // SERVER and SERVICE_COMPARISON plot the raw metric and differ only in filter.
    // SERVICE_AGGREGATE appends "_across_servers", so "open_connections" becomes
    // "open_connections_across_servers".
    switch(type) {
      case SERVER:
      case SERVICE_COMPARISON:
        return metricName;
      case SERVICE_AGGREGATE:
        return metricName + "_across_servers";
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Will conditionally add a "total_" metric for aggregate charts.
   */
  private void addZookeeperPlotWithOptionalTotal(View.Builder builder,
      String metricName, ZookeeperServerViewType type, String entityFilter) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(entityFilter);

    // Aggregate views get the total first, so "open_connections" yields
    // "total_open_connections_across_servers" and then "open_connections_across_servers". The
    // other view types get only the second, unsuffixed form.
    if (type == ZookeeperServerViewType.SERVICE_AGGREGATE) {
      builder.addPlot(
          views.plots.getSimplePlotWithEntityFilter(
          getZookeeperServerMetric(type, "total_" + metricName),
          entityFilter)
      );
    }
    builder.addPlot(
        views.plots.getSimplePlotWithEntityFilter(
          getZookeeperServerMetric(type, metricName),
          entityFilter));
  }

  /**
   * Responsible for adding the views in the "ZooKeeper Server" section. This function differs
   * slightly based on if it is being used for a full hierarchy level, or for a sub-level view.
   */
  private View.Builder getZookeeperServerSectionViewBuilder(ZookeeperServerViewType type,
      Release version) {
    Preconditions.checkNotNull(type);
    String entityFilter = null;
    // SERVER uses the server role's own filter, SERVICE_COMPARISON selects every SERVER role of
    // the service, and SERVICE_AGGREGATE uses the service's filter.
    switch (type) {
      case SERVER:
        entityFilter = views.plots.getEntityFilter(MonitoringTypes.SERVER_SUBJECT_TYPE);
        break;
      case SERVICE_COMPARISON:
        entityFilter =
            "where roleType = SERVER and category = ROLE and serviceName = $SERVICENAME";
        break;
      case SERVICE_AGGREGATE:
        entityFilter =
            views.plots.getEntityFilter(MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE);
        break;
      default:
        throw new UnsupportedOperationException();
    }

    View.Builder builder = new View.Builder();
    // Plot order follows the calls: connections and requests, latencies, packets, data size, nodes
    // and watches, then the release-gated plots.
    addZookeeperPlotWithOptionalTotal(builder, "open_connections", type, entityFilter);
    addZookeeperPlotWithOptionalTotal(builder, "outstanding_requests", type, entityFilter);
    builder.
        addPlot(views.plots.getSimplePlotWithEntityFilter(
            getZookeeperServerMetric(type, "outstanding_requests"), entityFilter)).
        addPlot(views.plots.getSimplePlotWithEntityFilter(
            getZookeeperServerMetric(type, "average_request_latency"), entityFilter)).
        addPlot(views.plots.getSimplePlotWithEntityFilter(
            getZookeeperServerMetric(type, "min_request_latency"), entityFilter)).
        addPlot(views.plots.getSimplePlotWithEntityFilter(
            getZookeeperServerMetric(type, "max_request_latency"), entityFilter));

    addZookeeperPlotWithOptionalTotal(builder, "packets_receive_rate", type, entityFilter);
    addZookeeperPlotWithOptionalTotal(builder, "packets_transmit_rate", type, entityFilter);
    addZookeeperPlotWithOptionalTotal(builder, "data_size", type, entityFilter);
    addZookeeperPlotWithOptionalTotal(builder, "data_nodes", type, entityFilter);
    addZookeeperPlotWithOptionalTotal(builder, "data_watches", type, entityFilter);

    // The fsync threshold metric exists from patch 5 within 5.14, from CdhReleases.CDH5_15_1
    // within later 5.x releases, and from CdhReleases.CDH6_1_0. So 5.14.4, 5.15.0 and 6.0.0 get no
    // plot, while 5.14.5, 5.15.1 and 6.1.0 do.
    if ((version.major() == 5 &&
            ((version.minor() == 14 && version.patch() >= 5) ||
             version.atLeast(CdhReleases.CDH5_15_1)))
        || version.atLeast(CdhReleases.CDH6_1_0)) {
      builder.addPlot(views.plots.getSimplePlotWithEntityFilter(
          getZookeeperServerMetric(type, "fsync_threshold_exceed_rate"), entityFilter));
    }

    // Client response size metrics exist only from CdhReleases.CDH6_1_0.
    if (version.atLeast(CdhReleases.CDH6_1_0)) {
      builder.addPlot(views.plots.getSimplePlotWithEntityFilter(
          getZookeeperServerMetric(type, "last_client_response_size"), entityFilter)).
          addPlot(views.plots.getSimplePlotWithEntityFilter(
              getZookeeperServerMetric(type, "min_client_response_size"), entityFilter)).
          addPlot(views.plots.getSimplePlotWithEntityFilter(
              getZookeeperServerMetric(type, "max_client_response_size"), entityFilter));
    }

    return builder;
  }

  private ChartsLibrary getZookeeperServerChartsLibrary(DbRole role) {
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    // The server's own section "zookeeperServer", scoped to this role by the SERVER view type.
    builder.addSingleTopicSection("zookeeperServer",
        getZookeeperServerSectionViewBuilder(ZookeeperServerViewType.SERVER,
            role.getService().getServiceVersion()));
    addDefaultRoleChartSections(role, MonitoringTypes.SERVER_SUBJECT_TYPE, builder);
    return builder.build();
  }

  private View getHueStatusPageView(SubjectType subjectType, Release version) {
    // The request and user plots here cover every HUE_SERVER role of the service, not a single
    // server.
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlot(views.plots.getSimplePlot("hue_users_active",
            "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
        .addPlot(views.plots.getSimplePlot("hue_requests_active",
            "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
        .addPlot(views.plots.getSimpleLowThroughputPlot("hue_requests_exceptions_rate",
            "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
        .addPlot(views.plots.getSimplePlot("hue_requests_response_time_rate",
            "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
        .addPlot(views.plots.SERVICE_ROLES_CPU_TIME)
        .addPlot(views.plots.SERVICE_ROLES_SCARY_EVENTS)
        .build();
  }

  private ChartsLibrary getHueChartsLibrary(DbService service) {
    Preconditions.checkNotNull(service);
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    // Four topics, all scoped to every HUE_SERVER role of the service through the same literal
    // filter, followed by the events section.
    builder.addSection(new Section.Builder("hueServers")
            .addTopic("users",
                new View.Builder()
                    .addPlot(views.plots.getSimplePlot("hue_users",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
                    .addPlot(views.plots.getSimplePlot("hue_users_active",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
            )
            .addTopic("threadsAndProcesses",
                new View.Builder()
                    .addPlot(views.plots.getSimplePlot("hue_threads_total",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
                    .addPlot(views.plots.getSimplePlot("hue_threads_daemon",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
                    .addPlot(views.plots.getSimplePlot("hue_multiprocessing_processes_total",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
                    .addPlot(views.plots.getSimplePlot("hue_multiprocessing_processes_daemon",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
            )
            .addTopic("objects",
                new View.Builder()
                    .addPlot(views.plots.getSimplePlot("hue_python_gc_objects",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
                    .addPlot(views.plots.getSimplePlot("hue_python_gc_generation_0",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
                    .addPlot(views.plots.getSimplePlot("hue_python_gc_generation_1",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
                    .addPlot(views.plots.getSimplePlot("hue_python_gc_generation_2",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
            )
            .addTopic("requests",
                new View.Builder()
                    .addPlot(views.plots.getSimplePlot("hue_requests_active",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
                    .addPlot(views.plots.getSimpleLowThroughputPlot("hue_requests_exceptions_rate",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
                    .addPlot(views.plots.getSimplePlot("hue_requests_response_time_rate",
                        "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME"))
            )
            .build());
    addEventsSection(builder, MonitoringTypes.HUE_SUBJECT_TYPE);
    return builder.build();
  }

  private View getHueServerStatusPageView(SubjectType subjectType, Release version) {
    // Scoped to one server. The response-time plots come from getPlotsForHueTimer rather than a
    // single rate.
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlot(views.plots.getSimplePlot("hue_users_active", subjectType))
        .addPlot(views.plots.getSimplePlot("hue_requests_active", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
        .addPlot(views.plots.getSimpleLowThroughputPlot("hue_requests_exceptions_rate",
            views.plots.getEntityFilter(MonitoringTypes.HUE_SERVER_SUBJECT_TYPE)))
        .addPlots(getPlotsForHueTimer("hue_requests_response_time", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
        .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
        .build();
  }

  private ChartsLibrary getHueServerChartsLibrary(DbRole role) {
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    // The same four topics as the service library, but scoped to this server, plus one timer topic
    // per authentication backend.
    builder.addSection(new Section.Builder("hueServer")
            .addTopic("users",
                new View.Builder()
                    .addPlot(views.plots.getSimplePlot("hue_users", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
                    .addPlot(views.plots.getSimplePlot("hue_users_active", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
            )
            .addTopic("threadsAndProcesses",
                new View.Builder()
                    .addPlot(views.plots.getSimplePlot("hue_threads_total", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
                    .addPlot(views.plots.getSimplePlot("hue_threads_daemon", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
                    .addPlot(views.plots.getSimplePlot("hue_multiprocessing_processes_total",
                        MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
                    .addPlot(views.plots.getSimplePlot("hue_multiprocessing_processes_daemon",
                        MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
            )
            .addTopic("objects",
                new View.Builder()
                    .addPlot(views.plots.getSimplePlot("hue_python_gc_objects", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
                    .addPlot(views.plots.getSimplePlot("hue_python_gc_generation_0", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
                    .addPlot(views.plots.getSimplePlot("hue_python_gc_generation_1", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
                    .addPlot(views.plots.getSimplePlot("hue_python_gc_generation_2", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
            )
            .addTopic("requests",
                new View.Builder()
                    .addPlot(views.plots.getSimplePlot("hue_requests_active", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
                    .addPlot(views.plots.getSimpleLowThroughputPlot("hue_requests_exceptions_rate",
                        views.plots.getEntityFilter(MonitoringTypes.HUE_SERVER_SUBJECT_TYPE)))
                    .addPlots(getPlotsForHueTimer("hue_requests_response_time", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
            )
            .addTopic("ldap",
                new View.Builder()
                    .addPlots(getPlotsForHueTimer("hue_auth_ldap_auth_time", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
            )
            .addTopic("pam",
                new View.Builder()
                    .addPlots(getPlotsForHueTimer("hue_auth_pam_auth_time", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
            )
            .addTopic("spnego",
                new View.Builder()
                    .addPlots(getPlotsForHueTimer("hue_auth_spnego_auth_time", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
            )
            .addTopic("saml",
                new View.Builder()
                    .addPlots(getPlotsForHueTimer("hue_auth_saml2_auth_time", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
            )
            .addTopic("oauth",
                new View.Builder()
                    .addPlots(getPlotsForHueTimer("hue_auth_oauth_auth_time", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
            )
            .addTopic("openid",
                new View.Builder()
                    .addPlots(getPlotsForHueTimer("hue_auth_openid_auth_time", MonitoringTypes.HUE_SERVER_SUBJECT_TYPE))
            )
            .build());
    addDefaultRoleChartSections(role, MonitoringTypes.HUE_SERVER_SUBJECT_TYPE, builder);
    return builder.build();
  }

  private List<Plot> getPlotsForHueTimer(String prefix, SubjectType entity) {
    Preconditions.checkNotNull(prefix);
    Preconditions.checkNotNull(entity);

    // A timer shows its meter plot followed by its histogram plot.
    List<Plot> plots = Lists.newArrayList();
    plots.addAll(getPlotsForHueMeter(prefix, entity));
    plots.addAll(getPlotsForHueHistogram(prefix, entity));
    return plots;
  }

  private List<Plot> getPlotsForHueMeter(String prefix, SubjectType entity) {
    Preconditions.checkNotNull(prefix);
    Preconditions.checkNotNull(entity);

    List<Plot> plots = Lists.newArrayList();
    // Plots the 1, 5 and 15 minute rates in one chart. For prefix "hue_requests_response_time" the
    // query selects "hue_requests_response_time_1m_rate" and the matching 5m and 15m rates,
    // followed by the entity's filter. The per-prefix title and description keys are translated
    // now and inserted into the meter templates.
    plots.add(new Plot.Builder()
        .setTsquery(String.format("select %s_1m_rate, %s_5m_rate, %s_15m_rate %s",
                                  prefix, prefix, prefix, views.plots.getEntityFilter(entity)))
        .setTitle(Translator.t("message.plot.hue.meter.title",
            Translator.t("message.plot.hue." + prefix + ".title")))
        .setDescription(Translator.t("message.plot.hue.meter.description",
            Translator.t("message.plot.hue." + prefix + ".description")))
        .build());
    return plots;
  }

  private List<Plot> getPlotsForHueHistogram(String prefix, SubjectType entity) {
    Preconditions.checkNotNull(prefix);
    Preconditions.checkNotNull(entity);

    List<Plot> plots = Lists.newArrayList();
    // Same shape as the meter, with the 75th, 95th and 99th percentile series.
    plots.add(new Plot.Builder()
        .setTsquery(String.format("select %s_75_percentile, %s_95_percentile, %s_99_percentile %s",
                                  prefix, prefix, prefix, views.plots.getEntityFilter(entity)))
        .setTitle(Translator.t("message.plot.hue.histogram.title",
            Translator.t("message.plot.hue." + prefix + ".title")))
        .setDescription(Translator.t("message.plot.hue.histogram.description",
            Translator.t("message.plot.hue." + prefix + ".description")))
        .build());
    return plots;
  }

  /**
   * One topic on one broker; the entity name is matched against kafkaTopicName.
   */
  private final String SINGLE_KAFKA_BROKER_TOPIC_FILTER =
      "where category=KAFKA_BROKER_TOPIC and roleName=$ROLENAME and kafkaTopicName=$ENTITYNAME";

  /**
   * Base metric names shared by the topic aggregate, comparison and per-topic views. Each of those
   * views derives its own suffixes from them.
   */
  private static final ImmutableList<String> KAFKA_TOPIC_METRICS = ImmutableList.of(
      "kafka_bytes_received",
      "kafka_bytes_fetched",
      "kafka_bytes_rejected",
      "kafka_messages_received",
      "kafka_rejected_message_batches",
      "kafka_fetch_request_failures");

  /**
   * Names for KafkaRpcStat's meter flag. A METER stat plots one rate, and a HISTOGRAM stat plots a
   * rate plus a percentile chart.
   */
  private static final boolean METER = true;
  private static final boolean HISTOGRAM = false;

  /**
   * Returns a view builder that shows aggregates across topics on the given Kafka Broker
   */
  private View.Builder getKafkaBrokerTopicTotalAggregatesViewBuilder(SubjectType subjectType) {
    // For "kafka_bytes_received" the plot is
    // "total_kafka_bytes_received_rate_across_kafka_broker_topics" with the subject's filter.
    // getKafkaChartsLibrary reuses this builder with its service subject type.
    Preconditions.checkNotNull(subjectType);
    View.Builder viewBuilder = new View.Builder();
    for (String metricName : KAFKA_TOPIC_METRICS) {
      viewBuilder.addPlots(getAggregatePlotsForCodahaleMeter(metricName, "kafka_broker_topics", subjectType));
    }
    return viewBuilder;
  }

  /**
   * Returns a view builder that compares Kafka Broker Topic stats among the Kafka Broker Topics on a given Kafka
   * Broker.
   */
  private View.Builder getKafkaBrokerTopicComparisonViewBuilder() {
    View.Builder viewBuilder = new View.Builder();
    for (String rateMetricName : KAFKA_TOPIC_METRICS) {
      // Plots "<metric>_rate" per topic on this broker, one series per topic, with internal topics
      // excluded. The title and description come from the schema, and a name absent from the
      // schema fails with NullPointerException.
      String metricName = String.format("%s_rate", rateMetricName);
      MetricInfo metricInfo = MetricSchema.getCurrentSchema().getMetricInfoByNameForUserFacingReadPath(metricName);
      Preconditions.checkNotNull(metricInfo, "Did not find " + metricName + " in schema");
      String title = I18n.t(metricInfo.getNameI18NDetails());
      String description = I18n.t("message.plot.kafka_broker_topic_comparison.description",
          title, I18n.t(metricInfo.getDescI18nDetails()));
      viewBuilder.addPlot(new Plot.Builder()
          .setTsquery(String.format("select %s where category = KAFKA_BROKER_TOPIC and roleName=$ROLENAME and " +
              "kafkaInternalTopic = false", metricName))
          .setTitle(title)
          .setDescription(description)
          .build());
    }
    return viewBuilder;
  }

  /**
   * Returns a view builder that compares the per-topic totals among the Kafka topics of a Kafka service.
   */
  private View.Builder getKafkaTopicComparisonViewBuilder() {
    View.Builder viewBuilder = new View.Builder();
    for (String baseMetricName : KAFKA_TOPIC_METRICS) {
      // Service-wide counterpart: for "kafka_bytes_received" it plots
      // "total_kafka_bytes_received_rate_across_kafka_broker_topics" per KAFKA_TOPIC of the
      // service.
      String metricName = String.format("total_%s_rate_across_kafka_broker_topics", baseMetricName);
      MetricInfo metricInfo = MetricSchema.getCurrentSchema().getMetricInfoByNameForUserFacingReadPath(metricName);
      Preconditions.checkNotNull(metricInfo, "Did not find " + metricName + " in schema");
      String title = I18n.t(metricInfo.getNameI18NDetails());
      String description = I18n.t("message.plot.kafka_topic_comparison.description",
          title, I18n.t(metricInfo.getDescI18nDetails()));
      viewBuilder.addPlot(new Plot.Builder()
          .setTsquery(String.format("select %s where category = KAFKA_TOPIC and serviceName=$SERVICENAME and " +
              "kafkaInternalTopic = false", metricName))
          .setTitle(title)
          .setDescription(description)
          .build());
    }
    return viewBuilder;
  }

  /**
   * One RPC statistic. meter selects a single rate plot; otherwise the stat is drawn as a
   * histogram with a rate and percentiles.
   */
  private static class KafkaRpcStat {
    final String name;
    final String displayName;
    final boolean meter;

    KafkaRpcStat(String name, String displayName, boolean meter) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(displayName);
      this.name = name;
      this.displayName = displayName;
      this.meter = meter;
    }
  }

  /**
   * Each stat becomes one topic of the broker's "rpc" section, named by stat.name.
   */
  private static final ImmutableList<KafkaRpcStat> KAFKA_RPC_STATS = ImmutableList.of(
      new KafkaRpcStat("requests", "Request Rate", METER),
      new KafkaRpcStat("total_time", "Total Time", HISTOGRAM),
      new KafkaRpcStat("local_time", "Local Time", HISTOGRAM),
      new KafkaRpcStat("remote_time", "Remote Time", HISTOGRAM),
      new KafkaRpcStat("request_queue_time", "Request Queue Time", HISTOGRAM),
      new KafkaRpcStat("response_queue_time", "Response Queue Time", HISTOGRAM),
      new KafkaRpcStat("response_send_time", "Response Send Time", HISTOGRAM));

  /**
   * RPC names, combined with each stat as "kafka_<rpc>_<stat>", for example
   * "kafka_fetch_total_time".
   */
  private static final ImmutableList<RpcDetail> KAFKA_RPCS = ImmutableList.of(
      new RpcDetail("consumer_metadata", "Consumer Metadata"),
      new RpcDetail("controlled_shutdown", "Controlled Shutdown"),
      new RpcDetail("fetch_consumer", "Fetch Consumer"),
      new RpcDetail("fetch_follower", "Fetch Follower"),
      new RpcDetail("fetch", "Fetch"),
      new RpcDetail("heartbeat", "Heartbeat"),
      new RpcDetail("join_group", "Join Group"),
      new RpcDetail("leader_and_isr", "Leader and ISR"),
      new RpcDetail("metadata", "Metadata"),
      new RpcDetail("offset_commit", "Offset Commit"),
      new RpcDetail("offset_fetch", "Offset Fetch"),
      new RpcDetail("offsets", "Offsets"),
      new RpcDetail("produce", "Produce"),
      new RpcDetail("stop_replica", "Stop Replica"),
      new RpcDetail("update_metadata", "Update Metadata"));

  private View getKafkaBrokerStatusPageView(SubjectType subjectType, Release version) {
    // Broker status page. Meters are plotted as "_rate" metrics and gauges under their own names,
    // followed by the common role plots.
    View.Builder view = new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlots(getPlotsForCodahaleMeter("kafka_messages_received", subjectType))
        .addPlots(getPlotsForCodahaleMeter("kafka_bytes_received", subjectType))
        .addPlots(getPlotsForCodahaleMeter("kafka_bytes_fetched", subjectType))
        .addPlots(getPlotsForCodahaleGauge("kafka_partitions", subjectType))
        .addPlots(getPlotsForCodahaleGauge("kafka_leader_replicas", subjectType))
        .addPlots(getPlotsForCodahaleGauge("kafka_offline_partitions", subjectType))
        .addPlots(getPlotsForCodahaleGauge("kafka_under_replicated_partitions", subjectType))
        .addPlots(views.getCommonRoleStatusPlots(subjectType, version));
    return view.build();
  }

  /**
   * Builds the charts library for a Kafka Broker role.
   */
  private ChartsLibrary getKafkaBrokerChartsLibrary(SubjectType subjectType, DbRole role) {
    // The per-topic section needs this entity type, so a missing one fails before anything is
    // built.
    TimeSeriesEntityType brokerTopicEntityType = TimeSeriesEntityType.fromString("KAFKA_BROKER_TOPIC");
    Preconditions.checkNotNull(brokerTopicEntityType);
    ChartsLibrary.Builder b = new ChartsLibrary.Builder();

    b.addSingleTopicSection("status", new View.Builder());

    // Add the replica manager and broker topic charts
    b.addSection(new Section.Builder("kafkaBroker")
            .addTopic("replicaManager", new View.Builder()
                    .addPlots(getPlotsForCodahaleGauge("kafka_partitions", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_leader_replicas", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_under_replicated_partitions", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_isr_expands", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_isr_shrinks", subjectType)))
            .addTopic("brokerTopicMetrics", new View.Builder()
                    .addPlots(getPlotsForCodahaleMeter("kafka_bytes_received", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_bytes_fetched", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_bytes_rejected", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_messages_received", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_rejected_message_batches", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_fetch_request_failures", subjectType)))
            .addTopic("replicaFetcherManager", new View.Builder()
                    .addPlots(getPlotsForCodahaleGauge("kafka_max_replication_lag", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_min_replication_rate", subjectType)))
            .addTopic("purgatory", new View.Builder()
                    .addPlots(getPlotsForCodahaleGauge("kafka_producer_purgatory_size", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_fetch_purgatory_size", subjectType)))
            .addTopic("controller", new View.Builder()
                    .addPlots(getPlotsForCodahaleGauge("kafka_active_controller", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_offline_partitions", subjectType))
                    .addPlots(getPlotsForCodahaleGauge("kafka_preferred_replica_imbalance", subjectType))
                    .addPlots(getPlotsForCodahaleTimer("kafka_leader_election", "Leader Election", subjectType))
                    .addPlots(getPlotsForCodahaleMeter("kafka_unclean_leader_elections", subjectType)))
                    .addTopic("logFlush", new View.Builder()
                            .addPlots(getPlotsForCodahaleTimer("kafka_log_flush", "Log Flush", subjectType)))
                    .build());

    // Add the RPC sections
    Section.Builder rpcSection = new Section.Builder("rpc");
    // Builds one topic per stat, with a plot group for every RPC. The "requests" stat is a meter,
    // so "produce" gives "kafka_produce_requests_rate". Histogram stats such as "total_time" add
    // "kafka_produce_total_time_rate" and a percentile chart labelled "Produce Total Time". The
    // requests topic gets 15 plots and each histogram topic 30.
    for (KafkaRpcStat stat : KAFKA_RPC_STATS) {
      View.Builder view = new View.Builder();
      for (RpcDetail rpc : KAFKA_RPCS) {
        if (stat.meter) {
          view.addPlots(getPlotsForCodahaleMeter(String.format("kafka_%s_%s", rpc.name, stat.name), subjectType));
        } else {
          view.addPlots(getPlotsForCodahaleHistogram(String.format("kafka_%s_%s", rpc.name, stat.name),
              String.format("%s %s", rpc.displayName, stat.displayName), subjectType));
        }
      }
      rpcSection.addTopic(stat.name, view);
    }
    b.addSection(rpcSection.build());

    // Add the topics sections.
    Section.Builder topicSection = new Section.Builder("topics");
    topicSection.addTopic("topicAggregates", getKafkaBrokerTopicTotalAggregatesViewBuilder(subjectType));
    topicSection.addTopic("topicComparison", getKafkaBrokerTopicComparisonViewBuilder());
    // Set after the broker-level topics and before addEntityTypeTopic, which needs the entity type
    // to name its view.
    topicSection.setEntityType(brokerTopicEntityType);

    View.Builder topicView = new View.Builder();
    for (String metric : KAFKA_TOPIC_METRICS) {
      // Per-topic view: each base metric's "_rate" for the single topic on this broker.
      topicView.addPlots(getPlotsForCodahaleMeter(metric, SINGLE_KAFKA_BROKER_TOPIC_FILTER));
    }
    topicSection.addEntityTypeTopic("topic", topicView);
    b.addSection(topicSection.build());

    // The default role sections come after the broker-specific ones.
    addDefaultRoleChartSections(role, subjectType, b);
    return b.build();
  }

  /**
   * The service status plots depend only on the release and are built by views.plots.
   */
  private View getImpalaNewStatusPageView(SubjectType entity, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(entity.toString(), version.major()))
        .addPlots(views.plots.buildImpalaStatusPagePlots(version))
        .build();
  }

  /**
   * The daemon status plots likewise depend only on the release.
   */
  private View getImpaladStatusPageView(SubjectType entity, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(entity.toString(), version.major()))
        .addPlots(views.plots.buildImpaladStatusPagePlots(version))
        .build();
  }

  /**
   * Gauges are plotted under the metric's own name.
   */
  private List<Plot> getPlotsForCodahaleGauge(String metricName, String filter) {
    List<Plot> plots = Lists.newArrayList();
    plots.add(views.plots.getSimplePlot(metricName, filter));
    return plots;
  }

  /**
   * The SubjectType overloads in this group turn the subject into its entity filter and delegate
   * to the String form.
   */
  private List<Plot> getPlotsForCodahaleGauge(String metricName, SubjectType entity) {
    return getPlotsForCodahaleGauge(metricName, views.plots.getEntityFilter(entity));
  }

  /**
   * Aggregate gauge: "kafka_partitions" over "kafka_brokers" becomes
   * "total_kafka_partitions_across_kafka_brokers".
   */
  private List<Plot> getAggregatePlotsForCodahaleGauge(String metricName, String aggregateMetricType, String filter) {
    List<Plot> plots = Lists.newArrayList();
    plots.add(views.plots.getSimplePlot(String.format("total_%s_across_%s", metricName, aggregateMetricType), filter));
    return plots;
  }

  private List<Plot> getAggregatePlotsForCodahaleGauge(String metricName, String aggregateMetricType,
      SubjectType entity) {
    return getAggregatePlotsForCodahaleGauge(metricName, aggregateMetricType, views.plots.getEntityFilter(entity));
  }

  /**
   * Meters are plotted as rates, so "kafka_isr_expands" becomes "kafka_isr_expands_rate".
   */
  private List<Plot> getPlotsForCodahaleMeter(String metricName, String filter) {
    List<Plot> plots = Lists.newArrayList();
    plots.add(views.plots.getSimplePlot(metricName + "_rate", filter));
    return plots;
  }

  private List<Plot> getPlotsForCodahaleMeter(String metricName, SubjectType entity) {
    return getPlotsForCodahaleMeter(metricName, views.plots.getEntityFilter(entity));
  }

  /**
   * Aggregate meter: "kafka_messages_received" over "kafka_brokers" becomes
   * "total_kafka_messages_received_rate_across_kafka_brokers".
   */
  private List<Plot> getAggregatePlotsForCodahaleMeter(String metricName, String aggregateType, String filter) {
    List<Plot> plots = Lists.newArrayList();
    plots.add(views.plots.getSimplePlot(String.format("total_%s_rate_across_%s", metricName, aggregateType),
        filter));
    return plots;
  }

  private List<Plot> getAggregatePlotsForCodahaleMeter(String metricName, String aggregateType, SubjectType entity) {
    return getAggregatePlotsForCodahaleMeter(metricName, aggregateType, views.plots.getEntityFilter(entity));
  }

  //
  // Codahale timers combine a meter and a histogram. A meter captures how many events have occured. The histogram
  // captures the distribution of the timing of these events. They are useful for measuring distributions of operation
  // event times, such as RPCs.
  //
  private List<Plot> getPlotsForCodahaleTimer(String metricName, String metricDisplayName, String filter,
      boolean includeRate) {
    // Only the histogram helper is called. includeRate decides whether the meter's rate plot is
    // added in front of it.
    List<Plot> plots = Lists.newArrayList();
    plots.addAll(getPlotsForCodahaleHistogram(metricName, metricDisplayName, filter, includeRate));
    return plots;
  }

  private List<Plot> getPlotsForCodahaleTimer(String metricName, String metricDisplayName, SubjectType entity,
      boolean includeRate) {
    return getPlotsForCodahaleTimer(metricName, metricDisplayName, views.plots.getEntityFilter(entity), includeRate);
  }

  private List<Plot> getPlotsForCodahaleTimer(String metricName, String metricDisplayName, SubjectType entity) {
    // The common form includes the rate plot.
    return getPlotsForCodahaleTimer(metricName, metricDisplayName, views.plots.getEntityFilter(entity), true);
  }

  private List<Plot> getPlotsForCodahaleHistogram(String metricName, String metricDisplayName, String filter,
      boolean includeRate) {
    List<Plot> plots = Lists.newArrayList();
    // Optional rate plot, named "<metric>_rate".
    if (includeRate) {
      plots.add(views.plots.getSimplePlot(metricName + "_rate", filter));
    }

    // One chart with min, 75th percentile, 99th percentile and max. For "kafka_log_flush" it
    // selects "kafka_log_flush_min" through "kafka_log_flush_max", followed by the filter. The
    // title and description are stored as resource ids with the display name as argument, whereas
    // the Hue plots translate their text when built.
    plots.add(new Plot.Builder()
        .setTsquery(String.format("select %s_min, %s_75th_percentile, %s_99th_percentile, %s_max %s",
            metricName, metricName, metricName, metricName, filter))
        .setTitleResourceId("message.plot.codahale.histogram.title")
        .setTitleResourceArgs(ImmutableList.of(metricDisplayName))
        .setDescriptionResourceId("message.plot.codahale.histogram.description")
        .setDescriptionResourceArgs(ImmutableList.of(metricDisplayName))
        .build());
    return plots;
  }

  private List<Plot> getPlotsForCodahaleHistogram(String metricName, String metricDisplayName, String filter) {
    // Defaults to including the rate plot.
    return getPlotsForCodahaleHistogram(metricName, metricDisplayName, filter, true);
  }

  private List<Plot> getPlotsForCodahaleHistogram(String metricName, String metricDisplayName, SubjectType entity) {
    return getPlotsForCodahaleHistogram(metricName, metricDisplayName, views.plots.getEntityFilter(entity));
  }

  // Hive Metastore APIs grouped by kind, each set sorted by display name.
  private static final ImmutableSortedSet<RpcDetail> HMS_PARTITION_APIS =
      ImmutableSortedSet.<RpcDetail>naturalOrder()
          .add(new RpcDetail("hive_api_get_partitions_by_expr", "Get Partitions By Expr API"))
          .add(new RpcDetail("hive_api_add_partition", "Add Partition API"))
          .add(new RpcDetail("hive_api_get_partitions", "Get Partitions API"))
          .add(new RpcDetail("hive_api_get_partition_with_auth", "Get Partition with Auth API"))
          .add(new RpcDetail("hive_api_get_partition_names", "Get Partition Names API"))
          .add(new RpcDetail("hive_api_get_partition", "Get Partition API"))
          .add(new RpcDetail("hive_api_get_partitions_ps_with_auth", "Get Partitions Ps with Auth API"))
          .add(new RpcDetail("hive_api_alter_partition", "Alter Partition API"))
          .add(new RpcDetail("hive_api_get_partitions_by_filter_pspec", "Get Partitions By Filter Pspec API"))
          .add(new RpcDetail("hive_api_get_partitions_by_filter", "Get Partitions By Filter API"))
          .add(new RpcDetail("hive_api_alter_partitions", "Alter Partitions API"))
          .add(new RpcDetail("hive_api_drop_partition_by_name", "Drop Partition By Name API"))
          .add(new RpcDetail("hive_api_get_partitions_ps", "Get Partitions Ps API"))
          .add(new RpcDetail("hive_api_get_partitions_pspec", "Get Partitions Pspec API"))
          .add(new RpcDetail("hive_api_get_partition_by_name", "Get Partition By Name API"))
          .add(new RpcDetail("hive_api_append_partition", "Append Partition API"))
          .add(new RpcDetail("hive_api_get_partitions_names_ps", "Get Partitions Names Ps API"))
          .add(new RpcDetail("hive_api_get_partitions_by_names", "Get Partitions By Names API"))
          .add(new RpcDetail("hive_api_append_partition_by_name", "Append Partition By Name API"))
          .add(new RpcDetail("hive_api_drop_partition", "Drop Partition API"))
          .add(new RpcDetail("hive_api_get_partitions_with_auth", "Get Partitions with Auth API")).build();

  /**
   * Each of these sets is ordered by RpcDetail.compareTo, that is by display name, not by
   * insertion order. Two entries with equal display names would be kept once, since Guava sorted
   * sets drop elements that compare equal.
   */
  private static final ImmutableSortedSet<RpcDetail> HMS_DATABASE_APIS =
      ImmutableSortedSet.<RpcDetail>naturalOrder()
          .add(new RpcDetail("hive_api_create_database", "Create Database API"))
          .add(new RpcDetail("hive_api_get_databases", "Get Databases API"))
          .add(new RpcDetail("hive_api_get_database", "Get Database API"))
          .add(new RpcDetail("hive_api_drop_database", "Drop Database API")).build();

  private static final ImmutableSortedSet<RpcDetail> HMS_TABLE_APIS =
      ImmutableSortedSet.<RpcDetail>naturalOrder()
          .add(new RpcDetail("hive_api_drop_table", "Drop Table API"))
          .add(new RpcDetail("hive_api_alter_table", "Alter Table API"))
          .add(new RpcDetail("hive_api_get_tables", "Get Tables API"))
          .add(new RpcDetail("hive_api_get_table", "Get Table API"))
          .add(new RpcDetail("hive_api_get_schema_with_environment_context",
						  "Get Schema with Environment Context API"))
          .add(new RpcDetail("hive_api_get_table_names_by_filter", "Get Table Names By Filter API"))
          .add(new RpcDetail("hive_api_get_all_tables", "Get All Tables API"))
          .add(new RpcDetail("hive_api_create_table", "Create Table API")).build();
    /** Hive Metastore related **/

    private static class RpcDetail implements Comparable<RpcDetail> {
        /**
         * Metric prefix used to build the timer metric names.
         */
        final String name;
        /**
         * Label used for ordering and as the chart title argument.
         */
        final String displayName;

        RpcDetail(String name, String displayName) {
            Preconditions.checkNotNull(name);
            Preconditions.checkNotNull(displayName);
            this.name = name;
            this.displayName = displayName;
        }

        /**
         * Orders by display name only, which gives the API charts alphabetical order by label.
         */
        @Override
        public int compareTo(RpcDetail o) {
            Preconditions.checkNotNull(o);
            return displayName.compareTo(o.displayName);
        }
    }
    /**
     * Assigned in the static block below, together with the next three fields.
     */
    private static final ImmutableSortedSet<RpcDetail> HMS_FUNCITON_APIS;
    private static final ImmutableMap<String, ImmutableSortedSet<RpcDetail>> HMS_API_TOPICS;
    private static final ImmutableSortedSet<RpcDetail> HS2_APIS;
    private static final ImmutableSortedSet<RpcDetail> HS2_OPERATIONS;

    static {
        // Static initializers run in textual order, so the sets declared above already exist when
        // HMS_API_TOPICS is built from them. Placing this block above those declarations would
        // hand null values to ImmutableMap.of, which rejects them.
        HMS_FUNCITON_APIS = ImmutableSortedSet.<RpcDetail>naturalOrder()
                .add(new RpcDetail("hive_api_get_function", "Get Function API"))
                .add(new RpcDetail("hive_api_get_functions", "Get Functions API"))
                .build();

        // ImmutableMap keeps insertion order, so the api section lists the database, table,
        // partition and function topics in that order.
        HMS_API_TOPICS = ImmutableMap.<String, ImmutableSortedSet<RpcDetail>>of(
                "hmsDatabaseApis", HMS_DATABASE_APIS,
                "hmsTableApis", HMS_TABLE_APIS,
                "hmsPartitionApis", HMS_PARTITION_APIS,
                "hmsFunctionApis", HMS_FUNCITON_APIS
        );

        // HS2 API timers, ordered by display name.
        HS2_APIS = ImmutableSortedSet.<RpcDetail>naturalOrder()
                .add(new RpcDetail("hive_api_acquirereadwritelocks", "AcquireReadWriteLocks API"))
                .add(new RpcDetail("hive_api_compile", "Compile API"))
                .add(new RpcDetail("hive_api_parse", "Parse API"))
                .add(new RpcDetail("hive_api_semanticanalyze", "SemanticAnalyze API"))
                .add(new RpcDetail("hive_api_driver_execute", "Driver Execute API"))
                .add(new RpcDetail("hive_api_getinputsummary", "GetInputSummary API"))
                .add(new RpcDetail("hive_api_getsplits", "GetSplits API"))
                .add(new RpcDetail("hive_api_runtasks", "RunTasks API"))
                .add(new RpcDetail("hive_api_serializeplan", "SerializePlan API"))
                .add(new RpcDetail("hive_api_cloneplan", "ClonePlan API"))
                .add(new RpcDetail("hive_api_releaselocks", "ReleaseLocks API"))
                .add(new RpcDetail("hive_api_prune_listing", "Prune Listing API"))
                .add(new RpcDetail("hive_api_partition_retrieving", "Partition Retrieving API"))
                .add(new RpcDetail("hive_api_posthook_cloudera_navigator_audit", "Navigator Audit PostHook API"))
                .add(new RpcDetail("hive_api_posthook_lineage_logger", "LineageLogger PostHook API"))
                .add(new RpcDetail("hive_api_driver_run", "Driver Run API"))
                .add(new RpcDetail("hive_api_timetosubmit", "TimeToSubmit API"))
                .build();

        // Operation state timers, plotted without their rate plots.
        HS2_OPERATIONS = ImmutableSortedSet.<RpcDetail>naturalOrder()
                .add(new RpcDetail("hive_api_operation_initialized", "Operation Initialized API"))
                .add(new RpcDetail("hive_api_operation_pending", "Operation Pending API"))
                .add(new RpcDetail("hive_api_operation_running", "Operation Running API"))
                .build();
    }

    /**
     * Metastore library. Optional sections are gated on one probe metric each: the api section on
     * hive_api_create_table_median applying to the release, and the metadata section on
     * hive_init_total_count_dbs.
     */
    private ChartsLibrary getHiveMetastoreChartsLibrary(SubjectType subjectType, DbRole role) {
        ChartsLibrary.Builder builder = new ChartsLibrary.Builder();

        builder.addSingleTopicSection("status", new View.Builder());

        if (isApplicableMetric("hive_api_create_table_median", subjectType, role.getService().getServiceVersion())) {
            Section.Builder apiSectionBuilder = new Section.Builder("api");
            // One topic per map entry, in map order. Each topic holds a rate plot and a percentile
            // chart per API.
            for (Map.Entry<String, ImmutableSortedSet<RpcDetail>> topic: HMS_API_TOPICS.entrySet()) {
                View.Builder topicViewBuilder = new View.Builder();
                for (RpcDetail rpc: topic.getValue()) {
                    topicViewBuilder.addPlots(getPlotsForCodahaleTimer(
                            rpc.name, rpc.displayName, MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE));
                }
                apiSectionBuilder.addTopic(topic.getKey(), topicViewBuilder);
            }
            builder.addSection(apiSectionBuilder.build());
        }

        if (isApplicableMetric("hive_init_total_count_dbs", subjectType, role.getService().getServiceVersion())) {
            View.Builder viewBuilder = new View.Builder();

            // Current object counts are plotted as simple plots, then the create and delete rates
            // go through the stats counter builder.
            for (String metricNamePrefix: ImmutableList.of(
                    "hive_init_total_count_dbs",
                    "hive_init_total_count_tables",
                    "hive_init_total_count_partitions")) {
                viewBuilder.addPlot(views.plots.getSimplePlot(
                        metricNamePrefix, MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE));
            }

            for (String metricNamePrefix: ImmutableList.of(
                    "hive_create_total_count_dbs_rate",
                    "hive_create_total_count_tables_rate",
                    "hive_create_total_count_partitions_rate",
                    "hive_delete_total_count_dbs_rate",
                    "hive_delete_total_count_tables_rate",
                    "hive_delete_total_count_partitions_rate")) {
                viewBuilder.addPlot(views.plots.getStatsCounterPlotBuilder(
                        metricNamePrefix, MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE)
                        .build());
            }

            builder.addSingleTopicSection("metadata", viewBuilder);
        }

        // The default role sections follow the optional ones.
        addDefaultRoleChartSections(role, subjectType, builder);

        return builder.build();
    }

    /**
     * HS2 library. Everything except the status and default sections depends on
     * hive_api_acquirereadwritelocks_median applying to the release.
     */
    private ChartsLibrary getHiveServer2ChartsLibrary(SubjectType subjectType, DbRole role) {
        ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
        builder.addSingleTopicSection("status", new View.Builder());

        if (isApplicableMetric("hive_api_acquirereadwritelocks_median", subjectType, role.getService().getServiceVersion())) {
            // API
            View.Builder viewBuilder = new View.Builder();
            // API timers, each with a rate plot and a percentile chart, in display-name order.
            for (RpcDetail rpc: HS2_APIS) {
                viewBuilder.addPlots(getPlotsForCodahaleTimer(
                        rpc.name, rpc.displayName, MonitoringTypes.HIVESERVER2_SUBJECT_TYPE));
            }
            builder.addSingleTopicSection("api", viewBuilder);

            // operations
            Section.Builder operationSectionBuilder = new Section.Builder("operations");

            // Reusing the variable is fine, because the previous builder was already named and
            // built when it was added.
            viewBuilder = new View.Builder();
            for (String metric: ImmutableList.of(
                    "hive_completed_operation_canceled_rate",
                    "hive_completed_operation_finished_rate",
                    "hive_completed_operation_error_rate",
                    "hive_completed_operation_closed_rate"
            )) {
                viewBuilder.addPlot(views.plots.getSimplePlot(
                        metric, MonitoringTypes.HIVESERVER2_SUBJECT_TYPE));
            }
            // A topic name containing a dot gives the view name "operations.completed.operations".
            operationSectionBuilder.addTopic("completed.operations", viewBuilder);

            viewBuilder = new View.Builder();
            for (RpcDetail rpc: HS2_OPERATIONS) {
                // With includeRate false, only the percentile chart is added for each operation
                // state.
                viewBuilder.addPlots(getPlotsForCodahaleTimer(
                        rpc.name, rpc.displayName, MonitoringTypes.HIVESERVER2_SUBJECT_TYPE, false));
            }
            operationSectionBuilder.addTopic("operations.timers", viewBuilder);

            viewBuilder = new View.Builder();
            ImmutableList.Builder<String> metricNameCol = ImmutableList.<String>builder().add(
                    "hive_open_connections",
                    "hive_open_operations",
                    "hive_exec_async_pool_size",
                    "hive_exec_async_queue_size",
                    "hive_zookeeper_hive_sharedlocks",
                    "hive_zookeeper_hive_exclusivelocks",
                    "hive_zookeeper_hive_semisharedlocks"
            );
            // hive_waiting_compile_ops exists only from CdhReleases.CDH6_2_0.
            if (role.getService().getServiceVersion().atLeast(CdhReleases.CDH6_2_0)) {
                metricNameCol.add("hive_waiting_compile_ops");
            }
            for (String metric: metricNameCol.build()) {
                viewBuilder.addPlot(views.plots.getSimplePlot(
                        metric, MonitoringTypes.HIVESERVER2_SUBJECT_TYPE));
            }
            operationSectionBuilder.addTopic("operations.resources", viewBuilder);

            builder.addSection(operationSectionBuilder.build());
        }
        addDefaultRoleChartSections(role, subjectType, builder);

        return builder.build();
    }

    /**
     *
     * @param subjectType Hive Metastore subject type
     * @param version service version
     * @return the status page view
     */
    private View getHiveMetastoreStatusPageView(SubjectType subjectType, Release version) {
        // Open connections if applicable, then the common role plots, with the canary duration
        // plot last.
        View.Builder viewBuilder = getHiveStatusPageBuilder(subjectType, version,
                ImmutableList.of("hive_open_connections"));

        // plots
        viewBuilder.addPlot(views.plots.getRoleCanaryDurationPlot(subjectType));

        return viewBuilder.build();
    }

    private View getHiveServer2StatusPageView(SubjectType subjectType, Release version) {
        // A mutable list, so the release-gated metric can be appended.
        List<String> metricNameCol = new ArrayList<String>(){
            {
                add("open_connections");
                add("open_operations");
            }
        };
        if (version.atLeast(CdhReleases.CDH6_2_0)) {
            metricNameCol.add("waiting_compile_ops");
        }
        // Each name gets the lower-cased associated service type as prefix; an associated type of
        // "HIVE" would give "hive_open_connections" and "hive_open_operations". Names that do not
        // apply are dropped in getHiveStatusPageBuilder.
        View.Builder viewBuilder = getHiveStatusPageBuilder(subjectType, version,
                metricNameCol.stream()
                    .map(metricName -> subjectType.getAssociatedServiceType().toLowerCase()
                            + '_' + metricName)
                    .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf))
        );

        return viewBuilder.build();
    }

    private View getLlapProxyStatusPageView(SubjectType subjectType, Release version) {
        // The proxy page shows the live instance count if applicable, then the common role plots.
        View.Builder viewBuilder = getHiveStatusPageBuilder(subjectType, version,
                ImmutableList.of("hive_llap_live_instances"));

        return viewBuilder.build();
    }

    private View.Builder getHiveStatusPageBuilder(SubjectType subjectType, Release version,
                                                  ImmutableList<String> metrics) {
        // 1. StatusPage
        View.Builder viewBuilder = new View.Builder();
        // Named like the other status views, so getStatusPageViewByName can rebuild it from the
        // name.
        viewBuilder.setName(getStatusViewName(subjectType.toString(), version.major()));

        // Metrics that do not apply to the release are skipped, and the rest keep their list
        // order. Names unknown to the schema still fail in isApplicableMetric.
        metrics.stream()
                .filter(metricName -> isApplicableMetric(
                        metricName, subjectType, version))
                .forEach(metricName -> viewBuilder.addPlot(
                        views.plots.getSimplePlot(metricName, subjectType)));


        // common plots
        viewBuilder.addPlots(views.getCommonRoleStatusPlots(
                subjectType, version
        ));

        return viewBuilder;
    }

    /**
     * Chooses the role's charts library by subject type, and the first matching branch wins.
     * Conditions mix subject-type equality, role-type string tests and release gates, so
     * HUE_SERVER roles before CdhReleases.CDH5_5_0 and region servers before CdhReleases.CDH5_0_0
     * end in the default library.
     */
    public ChartsLibrary getChartsLibrary(DbRole role) {
        Preconditions.checkNotNull(role);

        SubjectType subjectType = SubjectType.fromRoleType(role.getService().getServiceType(),
                role.getRoleType());
        // An unknown role gets a library with no sections, so every getView on it throws
        // IllegalArgumentException.
        if (subjectType == null) {
            // Unknown role type: empty library.
            return new ChartsLibrary.Builder().build();
        }

        if (subjectType.equals(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE)) {
            return getActivityMonitorChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE)) {
            return getServiceMonitorChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE)) {
            return getHostMonitorChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE)) {
            return getEventServerChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.ALERTPUBLISHER_SUBJECT_TYPE)) {
            // These types have no sections of their own and get only the status and default
            // sections.
            return getDefaultRoleChartsLibrary(role, MonitoringTypes.ALERTPUBLISHER_SUBJECT_TYPE);
        } else if (subjectType.equals(MonitoringTypes.REPORTSMANAGER_SUBJECT_TYPE)) {
            return getDefaultRoleChartsLibrary(role, MonitoringTypes.REPORTSMANAGER_SUBJECT_TYPE);
        } else if (subjectType.equals(MonitoringTypes.NAVIGATOR_SUBJECT_TYPE)) {
            return getNavigatorChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.NAVIGATORMETASERVER_SUBJECT_TYPE)) {
            return getDefaultRoleChartsLibrary(role, MonitoringTypes.NAVIGATORMETASERVER_SUBJECT_TYPE);
        } else if (subjectType.equals(MonitoringTypes.SERVER_SUBJECT_TYPE)) {
            // zookeeper server
            return getZookeeperServerChartsLibrary(role);
        } else if (subjectType.equals(MonitoringTypes.HUE_SERVER_SUBJECT_TYPE) && role.getService().getServiceVersion().atLeast(CdhReleases.CDH5_5_0)) {
            return getHueServerChartsLibrary(role);
        } else if (subjectType.isRoleSubjectType() && subjectType.getAssociatedRoleType().equals("KAFKA_BROKER")) {
            return getKafkaBrokerChartsLibrary(subjectType, role);
        } else if (subjectType.equals(MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE)) {
            return getHiveMetastoreChartsLibrary(subjectType, role);
        } else if (subjectType.equals(MonitoringTypes.HIVESERVER2_SUBJECT_TYPE)) {
            return getHiveServer2ChartsLibrary(subjectType, role);
        } else if (subjectType.equals(MonitoringTypes.DATANODE_SUBJECT_TYPE)) {
            return getHdfsDataNodeChartsLibrary(subjectType, role);
        } else if (subjectType.isRoleSubjectType() && subjectType.getAssociatedRoleType().equals("KUDU_MASTER")) {
            return getKuduMasterChartsLibrary(subjectType, role);
        } else if (subjectType.isRoleSubjectType() && subjectType.getAssociatedRoleType().equals("KUDU_TSERVER")) {
            return getKuduTServerChartsLibrary(subjectType, role);
        } else if (subjectType.equals(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE)
                && role.getService().getServiceVersion().atLeast(CdhReleases.CDH5_0_0)) {
            // Matches hasNewChartsLibrary(DbRole), which also requires CdhReleases.CDH5_0_0 for
            // region servers.
            return getHbaseRegionServerChartLibrary(subjectType, role);
        }

        return getDefaultRoleChartsLibrary(role, subjectType);
    }

    /*
     * HBase region server
     */
    private ChartsLibrary getHbaseRegionServerChartLibrary(SubjectType subjectType, DbRole role) {
        // drop irrelevant sections for a specific cluster

        Preconditions.checkNotNull(subjectType);
        // Replication is looked up once from the service config and decides whether the
        // replication section is added.
        Preconditions.checkNotNull(role);
        boolean isReplicationEnabled = isHbaseReplicationEnabled(role.getService());

        ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
        // Section order: status, blockCache, tables, replication if enabled, regionServer,
        // operations, then the default role sections.
        builder.addSingleTopicSection("status", new View.Builder());
        builder.addSingleTopicSection("blockCache",
                getHbaseRegionServerBlockCacheSection(subjectType));
        builder.addSection(getHbaseRegionServerTablesSection(subjectType));

        if (isReplicationEnabled) {
            builder.addSection(getHbaseRegionServerReplicationSection(subjectType));
        }
        builder.addSingleTopicSection("regionServer", getHbaseRegionServerRS(subjectType));
        builder.addSection(getHbaseRegionServerOperations(subjectType));
        addDefaultRoleChartSections(role, subjectType, builder);

        return builder.build();
    }

    private Section getHbaseRegionServerOperations(SubjectType subjectType) {
        Preconditions.checkNotNull(subjectType);
        Section.Builder builder = new Section.Builder("operations");
        View.Builder topicView;

        topicView = new View.Builder();
        // Guava's ImmutableSet keeps insertion order, so plots follow the listed order. The three
        // loops fill the wals, tableOperations and ipcOperations topics.
        for (String metric: ImmutableSet.of(
                "wal_append_rate",
                "wal_sync_rate",
                "wal_append_size_99th_percentile",
                "wal_append_time_99th_percentile",
                "wal_sync_time_99th_percentile"
        )) {
            topicView.addPlot(views.plots.getSimplePlot(metric, views.plots.getEntityFilter(subjectType)));
        }
        builder.addTopic("wals", topicView);

        topicView = new View.Builder();
        for (String metric: ImmutableSet.of(
                "get_rate",
                "get_99th_percentile",
                "slow_get_rate",
                "append_rate",
                "append_99th_percentile",
                "slow_append_rate",
                "delete_rate",
                "delete_99th_percentile",
                "slow_delete_rate",
                "increment_rate",
                "increment_99th_percentile",
                "slow_increment_rate",
                "mutate_rate",
                "mutate_99th_percentile",
                "check_mutate_passed_rate",
                "check_mutate_failed_rate"
        )) {
            topicView.addPlot(views.plots.getSimplePlot(metric, views.plots.getEntityFilter(subjectType)));
        }
        builder.addTopic("tableOperations", topicView);

        topicView = new View.Builder();
        for (String metric: ImmutableSet.of(
                "ipc_process_rate",
                "ipc_process_time_99th_percentile",
                "wal_append_size_99th_percentile",
                "ipc_queue_time_99th_percentile",
                "ipc_received_bytes_rate",
                "ipc_sent_bytes_rate",
                "ipc_authentication_successes_rate",
                "ipc_authorization_successes_rate",
                "ipc_authentication_failures_rate",
                "ipc_authorization_failures_rate"
        )) {
            topicView.addPlot(views.plots.getSimplePlot(metric, views.plots.getEntityFilter(subjectType)));
        }
        builder.addTopic("ipcOperations", topicView);

        return builder.build();
    }

    private View.Builder getHbaseRegionServerRS(SubjectType subjectType) {
        Preconditions.checkNotNull(subjectType);
        View.Builder ret = new View.Builder();

        // Server-wide queue sizes, request rates, store figures and pause timings, all plotted for
        // the subject.
        for (String metric: ImmutableSet.of(
                "compaction_queue_size",
                "flush_queue_size",
                "mutations_without_wal_rate",
                "mutations_without_wal_size_rate",
                "num_puts_without_wal",
                "percent_hfiles_local",
                "regions",
                "static_bloom_size",
                "static_index_size",
                "storefile_index_size",
                "requests_rate",
                "read_requests_rate",
                "write_requests_rate",
                "pause_time_with_gc_rate",
                "pause_time_with_gc_mean",
                "pause_time_with_gc_99_9th_percentile",
                "pause_time_without_gc_rate",
                "pause_time_without_gc_mean",
                "pause_time_without_gc_99_9th_percentile"
        )) {
            ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
        }

        return ret;
    }

    private Section getHbaseRegionServerReplicationSection(SubjectType subjectType) {
        Preconditions.checkNotNull(subjectType);
        Section.Builder builder = new Section.Builder("replication");
        View.Builder topicView;

        // Each metric across replication peers gets a plot for this server and a comparison plot.
        topicView = new View.Builder();
        for (String metric: ImmutableSet.of(
                "log_queue_size_across_hbase_regionserver_replication_peers",
                "shipped_ops_rate_across_hbase_regionserver_replication_peers",
                "log_edits_read_rate_across_hbase_regionserver_replication_peers",
                "age_of_last_shipped_operation_across_hbase_regionserver_replication_peers"
        )) {
            topicView.addPlot(views.plots.getSimplePlot(metric, views.plots.getEntityFilter(subjectType)));
            topicView.addPlot(views.plots.buildRegionServersReplicationPeersComparison(metric).build());
        }
        builder.addTopic("replicationPeers", topicView);

        // per peer
        builder.setEntityType(MonitoringTypes.HBASE_REPLICATION_PEER_ENTITY_TYPE);

        // setEntityType has already been called, so this per-peer topic's view name includes the
        // peer entity type.
        topicView = new View.Builder();
        for (String metric : ImmutableSet.of(
                "log_queue_size",
                "shipped_ops_rate",
                "log_edits_read_rate",
                "age_of_last_shipped_operation"
        )) {
            topicView.addPlot(views.plots.buildRegionServersReplicationPeer(metric).build());
            topicView.addPlot(views.plots.buildRegionServersReplicationPeerComparison(metric).build());

        }
        builder.addEntityTypeTopic("replicationPeer", topicView);

        return builder.build();
    }

    private Section getHbaseRegionServerTablesSection(SubjectType subjectType) {
        Preconditions.checkNotNull(subjectType);
        // Server-level topics first, then table-level topics with the same names. The names can
        // repeat because topics and entity-type topics are kept in separate maps.
        Section.Builder builder = new Section.Builder("tables");

        // region server level
        builder.addTopic("regionStatistics", getHbaseRegionServerRegionStats(subjectType));
        builder.addTopic("compaction", getHbaseRegionServerRegionCompaction(subjectType));
        builder.addTopic("operations", getHbaseRegionServerRegionOperations(subjectType));

        // table level
        builder.setEntityType(MonitoringTypes.HTABLE_ENTITY_TYPE);
        builder.addEntityTypeTopic("regionStatistics",
                getHbaseRegionServerRegionStatsPerTable(subjectType));
        builder.addEntityTypeTopic("compaction",
                getHbaseRegionServerRegionCompactionPerTable(subjectType));
        builder.addEntityTypeTopic("operations",
                getHbaseRegionServerRegionOperationsPerTable(subjectType));

        return builder.build();
    }

    private View.Builder getHbaseRegionServerRegionOperations(SubjectType subjectType) {
        Preconditions.checkNotNull(subjectType);
        View.Builder ret = new View.Builder();

        // Region aggregates, followed by a cross-entity write ops plot.
        for (String metric: ImmutableSet.of(
                "get_rate_across_hregions",
                "total_get_rate_across_hregions",
                "get_99th_percentile",
                "get_size_99th_percentile_across_hregions",
                "delete_rate"
        )) {
            ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
        }
        ret.addPlot(views.plots.REGIONSERVER_XENTITY_WRITE_OPS.build());

        return ret;
    }

  private void addPerTablePlotsForMetric(String metric, View.Builder builder) {
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(builder);
    // Per table: a plot over the regions in the table and a comparison between tables.
    builder.addPlot(views.plots.buildRegionServerRegionsInTableBasedPlot(metric).build());
    builder.addPlot(views.plots.buildRegionServerTableComparison(metric).build());
  }

  private View.Builder getHbaseRegionServerRegionOperationsPerTable(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();
    // Per-table operation plots, followed by a write ops plot that is not per table.
    for (String metric : ImmutableSet.of("get_rate", "get_size_99th_percentile",
        "delete_rate")) {
      addPerTablePlotsForMetric(metric, ret);
    }
    // Global only
    ret.addPlot(views.plots.HBASE_REGIONSERVER_REGION_WRITE_OPS.build());
    return ret;
  }

  private View.Builder getHbaseRegionServerRegionCompaction(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();
    // Compaction queue size and region compaction rates, each as a per-region aggregate and its
    // total.
    for (String metric : ImmutableSet.of("compaction_queue_size",
        "compactions_completed_rate_across_hregions",
        "total_compactions_completed_rate_across_hregions",
        "num_bytes_compacted_rate_across_hregions",
        "total_num_bytes_compacted_rate_across_hregions",
        "num_files_compacted_rate_across_hregions",
        "total_num_files_compacted_rate_across_hregions")) {
      ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    return ret;
  }

  private View.Builder getHbaseRegionServerRegionCompactionPerTable(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();
    // Per-table compaction rates, each with its table comparison.
    for (String metric : ImmutableSet.of("compactions_completed_rate",
        "num_bytes_compacted_rate",
        "num_files_compacted_rate")) {
      addPerTablePlotsForMetric(metric, ret);
    }
    return ret;
  }

  private View.Builder getHbaseRegionServerRegionStats(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();
    // Memstore and store file figures across regions, each paired with its total.
    for (String metric : ImmutableSet.of("memstore_size_across_hregions",
        "total_memstore_size_across_hregions",
        "storefiles_across_hregions",
        "total_storefiles_across_hregions",
        "storefiles_size_across_hregions",
        "total_storefiles_size_across_hregions",
        "stores_across_hregions",
        "total_stores_across_hregions")) {
      ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    return ret;
  }

  private View.Builder getHbaseRegionServerRegionStatsPerTable(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();
    // Per-table forms of the same four figures.
    for (String metric : ImmutableSet.of("memstore_size",
        "storefiles",
        "storefiles_size",
        "stores")) {
      addPerTablePlotsForMetric(metric, ret);
    }
    return ret;
  }

  private View.Builder getHbaseRegionServerBlockCacheSection(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder ret = new View.Builder();

    // Block cache capacity first, then the hit, miss and eviction figures.
    ret.addPlot(views.plots.HBASE_REGIONSERVER_BLOCK_CACHE_CAPACITY);
    for (String metric : ImmutableSet.of("block_cache_blocks_cached",
        "block_cache_hit_ratio",
        "block_cache_hit_rate",
        "block_cache_miss_rate",
        "block_cache_express_hit_ratio",
        "block_cache_evicted_rate")) {
      ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    return ret;
  }

  /**
   * Returns true only when, after the authentication check, the release supports the replication
   * parameter and its extracted value is Boolean.TRUE. A null value counts as false, and a
   * ParamParseException from any step is logged through the throttled logger and also gives false.
   */
  private boolean isHbaseReplicationEnabled(DbService service) {
    Preconditions.checkNotNull(service);

    // Replication charts are omitted when the service requires authentication.
    try {
      if (HbaseServiceHandler.hbaseRequiresAuthentication(service)) {
        return false;
      }

      if (!HbaseParams.HBASE_ENABLE_REPLICATION.supportsVersion(service.getServiceVersion())) {
        return false;
      }

      return Boolean.TRUE.equals(
          HbaseParams.HBASE_ENABLE_REPLICATION.extract(service));
    } catch (ParamParseException e) {
      THROTTLED_LOG.warn("Could not retrieve value for " +
          HbaseParams.HBASE_ENABLE_REPLICATION.getTemplateName() +
          " for service " + service.getName());

      return false;
    }
  }

  private View getHdfsDataNodeStatusPageView(SubjectType subjectType, Release version) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    View.Builder viewBuilder = new View.Builder();

    // DataNode status page: IO, RPC and connection plots, transfer and flush timings, volume
    // failures and heartbeats, then the common role plots.
    viewBuilder.setName(getStatusViewName(subjectType.toString(), version.major()));
    viewBuilder.addPlot(views.plots.IO_BYTES_BUILDER.build());
    viewBuilder.addPlot(views.plots.DATANODE_IO_BLOCKS);
    viewBuilder.addPlot(views.plots.RPC_CALL_QUEUE);
    viewBuilder.addPlot(views.plots.RPC_TOTAL_TIME);
    viewBuilder.addPlot(views.plots.DATANODE_NAMENODE_CONNECTIONS);

    for (String metric : ImmutableList.of("xceivers",
        "packet_ack_round_trip_time_nanos_avg_time",
        "send_data_packet_transfer_nanos_avg_time",
        "send_data_packet_blocked_on_network_nanos_avg_time",
        "flush_nanos_rate", "flush_nanos_avg_time" )) {
      viewBuilder.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    viewBuilder.addPlot(views.plots.getSimplePlot("volume_failures", subjectType));
    viewBuilder.addPlot(views.plots.getSimplePlot("heartbeats_avg_time", subjectType));
    viewBuilder.addPlot(views.plots.getSimplePlot("heartbeats_rate", subjectType));

    viewBuilder.addPlots(views.getCommonRoleStatusPlots(subjectType, version));

    return viewBuilder.build();
  }

  private ChartsLibrary getHdfsDataNodeChartsLibrary(SubjectType subjectType, DbRole role) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(role);

    // The release from the role's service gates the cache section below and is passed to the
    // section helpers.
    Release version = role.getService().getServiceVersion();
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    // first tab
    builder.addSingleTopicSection("status", new View.Builder());

    // IO
    View.Builder ioViewBuilder = new View.Builder();
    for (String metric : ImmutableList.of(
        "bytes_read_rate",
        "bytes_written_rate",
        "blocks_read_rate",
        "blocks_written_rate",
        "reads_from_local_client_rate",
        "reads_from_remote_client_rate",
        "writes_from_local_client_rate",
        "writes_from_remote_client_rate")) {
      ioViewBuilder.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    // Single-topic section "datanodeIo".
    builder.addSingleTopicSection("datanodeIo", ioViewBuilder);

    // Storage
    View.Builder storageViewBuilder = new View.Builder();
    for (String metric : ImmutableList.of(
        "volume_failures")) {
      storageViewBuilder.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    storageViewBuilder.addPlot(views.plots.HDFS_CAPACITY_FOR_ROLE_BUILDER.build());
    builder.addSingleTopicSection("datanodeStorage", storageViewBuilder);
    // Block operations
    builder.addSection(getHdfsBlockOperationsSection(subjectType, version));
    // Cache usage charts exist only from CdhReleases.CDH5_0_0.
    if (version.atLeast(CdhReleases.CDH5_0_0)) {
      View.Builder cacheView = new View.Builder();
      cacheView.addPlot(views.plots.DATANODE_CACHE_USAGE);
      for (String metric : ImmutableList.of("cache_reports_avg_time",
          "cache_reports_rate", "blocks_cached_rate", "blocks_uncached_rate",
          "num_blocks_failed_to_uncache_rate", "num_blocks_failed_to_cache_rate")) {
        cacheView.addPlot(views.plots.getSimplePlot(metric, subjectType));
      }
      builder.addSingleTopicSection("datanodeCache", cacheView);
    }

    // RPC
    builder.addSection(getHdfsRoleRpcSection(subjectType, version));
    // Metrics subsystem
    builder.addSingleTopicSection("hdfsMetricsSubsystem",
                                   getHdfsMetricSubsystemView(subjectType, version));
    // default
    addDefaultRoleChartSections(role, MonitoringTypes.DATANODE_SUBJECT_TYPE, builder);

    return builder.build();
  }

  private Section getHdfsBlockOperationsSection(SubjectType subjectType,
      Release version) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    // Four topics: block counts, block operation timings and rates, packet timings, and replica
    // recovery operations.
    Section.Builder blockOpSectionBuilder = new Section.Builder("hdfsDataBlocks");

    // first topic: blocks
    View.Builder blocksStats = new View.Builder();
    for (String metric : ImmutableList.of(
        "blocks_total",
        "blocks_read_rate",
        "blocks_written_rate", "blocks_removed_rate",
        "blocks_verified_rate",
        "block_verification_failures_rate",
        "blocks_replicated_rate",
        "fsync_rate")) {
      blocksStats.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    blockOpSectionBuilder.addTopic("hdfsBlockStats", blocksStats);

    // block operations topic
    View.Builder blockOps = new View.Builder();
    for (String metric : ImmutableList.of(
        "flush_nanos_avg_time",
        "flush_nanos_rate",
        "fsync_nanos_avg_time",
        "fsync_nanos_rate",
        "replace_block_op_avg_time",
        "replace_block_op_rate",
        "block_checksum_op_avg_time",
        "block_checksum_op_rate",
        "copy_block_op_avg_time",
        "copy_block_op_rate",
        "block_reports_avg_time",
        "block_reports_rate",
        "write_block_op_avg_time",
        "write_block_op_rate",
        "read_block_op_avg_time",
        "read_block_op_rate",
        "get_block_local_path_info_avg_time",
        "get_block_local_path_info_rate",
        "get_hdfs_blocks_metadata_avg_time",
        "get_hdfs_blocks_metadata_rate",
        "blocks_get_local_path_info_rate")) {
      blockOps.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    blockOpSectionBuilder.addTopic("hdfsBlockOps", blockOps);

    // network topic
    View.Builder packetView = new View.Builder();
    for (String metric : ImmutableList.of(
        "packet_ack_round_trip_time_nanos_avg_time",
        "packet_ack_round_trip_time_nanos_rate",
        "send_data_packet_blocked_on_network_nanos_avg_time",
        "send_data_packet_blocked_on_network_nanos_rate",
        "send_data_packet_transfer_nanos_avg_time",
        "send_data_packet_transfer_nanos_rate")) {
      packetView.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    blockOpSectionBuilder.addTopic("networkStats", packetView);

    // replica operations topic
    View.Builder replicaOps = new View.Builder();
    for (String metric : ImmutableList.of(
        "init_replica_recovery_avg_time",
        "init_replica_recovery_rate",
        "update_replica_under_recovery_avg_time",
        "update_replica_under_recovery_rate",
        "get_replica_visible_length_avg_time",
        "get_replica_visible_length_rate")) {
      replicaOps.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    blockOpSectionBuilder.addTopic("replicaOps", replicaOps);

    return blockOpSectionBuilder.build();
  }

  private View.Builder getHdfsMetricSubsystemView(SubjectType subjectType,
                                                   Release version) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    View.Builder ret = new View.Builder();

    // Metrics-subsystem figures for the role, in one view.
    for (String metric : ImmutableList.of("metrics_dropped_pub_all",
         "metrics_num_active_sinks",
         "metrics_num_active_sources",
         "metrics_num_all_sinks",
         "metrics_num_all_sources",
         "metrics_publish_avg_time",
         "metrics_publish_rate",
         "metrics_snapshot_avg_time",
         "metrics_snapshot_rate")) {
      ret.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }

    return ret;
  }

  private Section getHdfsRoleRpcSection(SubjectType subjectType, Release version) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);

    // Three topics: the RPC subsystem, admin RPCs and login timings.
    Section.Builder rpcSectionBuilder = new Section.Builder("rpc");

    // the hdfs-specific metrics
    View.Builder rpcSubsystemViewBuilder = new View.Builder();
    for (String metric : ImmutableList.of("rpc_processing_time_avg_time",
        "rpc_queue_time_avg_time", "rpc_call_queue_length",
        "rpc_num_open_connections", "rpc_received_bytes_rate",
        "rpc_sent_bytes_rate", "rpc_authentication_successes_rate",
        "rpc_authorization_successes_rate", "rpc_authentication_failures_rate",
        "rpc_authorization_failures_rate")) {
      rpcSubsystemViewBuilder.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    rpcSectionBuilder.addTopic("hdfsRpcSubsystem", rpcSubsystemViewBuilder);

    // Admin RPC
    View.Builder adminRpcViewBuilder = new View.Builder();
    for (String metric : ImmutableList.of( "delete_block_pool_avg_time",
        "delete_block_pool_rate", "refresh_namenodes_avg_time",
        "refresh_namenodes_rate")) {
      adminRpcViewBuilder.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    rpcSectionBuilder.addTopic("hdfsAdminRpc", adminRpcViewBuilder);

    // Kerberos
    View.Builder kerberosRpc = new View.Builder();
    for (String metric : ImmutableList.of(
        "login_success_avg_time",
        "login_success_rate",
        "login_failure_avg_time",
        "login_failure_rate")) {
      kerberosRpc.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }
    rpcSectionBuilder.addTopic("kerberosRpc", kerberosRpc);

    return rpcSectionBuilder.build();
  }

  /**
   * Services without a dedicated library get only the events section, with no status placeholder.
   */
  private ChartsLibrary getDefaultServiceChartsLibrary(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isServiceSubjectType());

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    addEventsSection(builder, subjectType);
    return builder.build();
  }

  private ChartsLibrary getMGMTChartsLibrary(DbService service) {
    Preconditions.checkNotNull(service);

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();

    // Status
    builder.addSingleTopicSection("status", new View.Builder());

    // SCM server
    View.Builder scmServerView = new View.Builder()
        .addPlot(views.plots.CM_JAVA_HEAP_MEMORY)
        .addPlot(views.plots.getSimplePlot("cm_database_size",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("cm_agent_heartbeats_processed_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("cm_agent_heartbeats_failed_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("jvm_gc_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("jvm_gc_time_ms_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("pauses_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlot("pause_time_rate",
            " where entityName = cloudera_manager_server"))
        .addPlot(views.plots.getSimplePlotForYammerHistogram(
            "cm_config_descriptor_generation_duration",
            " where entityName = cloudera_manager_server", Plot.ChartType.LINE,
            MonitoringTypes.CMSERVER_ENTITY_TYPE));
    // Server JVM, database size, heartbeat, pause and config generation plots, all scoped by an
    // entityName filter to the server entity.
    builder.addSingleTopicSection("scmServer", scmServerView);

    // Each storage section is added only when the service has at least one role of that type,
    // using the management-service filter that covers those roles.
    if (!service.getRolesWithType("ACTIVITYMONITOR").isEmpty()) {
      addActivityMonitorStorageSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);
    }

    if (!service.getRolesWithType("SERVICEMONITOR").isEmpty()) {
      addServiceMonitorStorageSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);
    }

    if (!service.getRolesWithType("HOSTMONITOR").isEmpty()) {
      addHostMonitorStorageSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);
    }

    if (!service.getRolesWithType("EVENTSERVER").isEmpty()) {
      addEventServerStorageSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);
    }

    if (!service.getRolesWithType("NAVIGATOR").isEmpty()) {
      addNavigatorStorageSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);
    }

    // service events
    addEventsSection(builder, MonitoringTypes.MGMT_SUBJECT_TYPE);

    return builder.build();
  }

  private ChartsLibrary getZookeeperChartsLibrary(DbService service) {
    Preconditions.checkNotNull(service);

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();

    // Status
    builder.addSingleTopicSection("status", new View.Builder());

    // Zookeeper servers
    if (!service.getRolesWithType("SERVER").isEmpty()) {
      // The server aggregate and comparison topics exist only when the service has SERVER roles.
      builder.addSection(new Section.Builder("zookeeperServers")
          .addTopic("zookeeperService", new View.Builder()
              .addPlot(views.plots.getSimplePlot("canary_duration",
                  MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE)))
          .addTopic("zookeeperServerAggregates",
              getZookeeperServerSectionViewBuilder(ZookeeperServerViewType.SERVICE_AGGREGATE,
                  service.getServiceVersion()))
          .addTopic("zookeeperServerComparison",
              getZookeeperServerSectionViewBuilder(ZookeeperServerViewType.SERVICE_COMPARISON,
                  service.getServiceVersion()))
          .build());
    }

    // service events
    addEventsSection(builder, MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE);

    return builder.build();
  }

  private View getOozieStatusPageView(SubjectType subjectType, Release version) {
    // Job counts, role CPU time, health and events for the service.
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlot(views.plots.getSimplePlot("jobs_running", subjectType))
        .addPlot(views.plots.getSimplePlot("jobs_failed_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("jobs_killed_rate", subjectType))
        .addPlot(views.plots.SERVICE_ROLES_CPU_TIME)
        .addPlot(views.plots.getEntityHealthPlotBuilder(subjectType).build())
        .addPlot(views.plots.getScaryEventsPlot(subjectType))
        .addPlot(views.plots.SERVICE_ROLES_SCARY_EVENTS)
        .build();
  }

  private View getOozieServerStatusPageView(SubjectType subjectType, Release version) {
    View.Builder viewBuilder = new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()));

    // add OOZIE_SERVER_WORKLOAD_SUMMARY only for major version 5
    if (version.major() == 5) {
      // Only major version 5 gets the workload summary plot.
      viewBuilder.addPlot(views.plots.OOZIE_SERVER_WORKLOAD_SUMMARY);
    }
    viewBuilder.addPlot(views.plots.getSimplePlot("callablequeue_queue_size_histogram_avg", subjectType))
               .addPlot(views.plots.getSimplePlot("callablequeue_time_in_queue_histogram_avg", subjectType))
               .addPlots(views.getCommonRoleStatusPlots(subjectType, version));
    return viewBuilder.build();
  }

  private View getKafkaStatusPageView(final SubjectType subjectType,
      Release version) {
    // The active-controller query keeps only brokers whose maximum over the charted window is
    // non-zero.
    View view =
        new View.Builder()
            .setName(getStatusViewName(subjectType.toString(),
                version.major())).addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "select kafka_active_controller where category = ROLE "
                            + "and roleType = KAFKA_BROKER and serviceName = $SERVICENAME "
                            + "and max(kafka_active_controller) != 0")
                    .setTitle("Active Controllers")
                    .setDescription(
                        "Shows a line for each broker that acted as an active "
                            + "controller during the charted time period. A non-zero value indicates that the "
                            + "broker was the active controller during that time. When zoomed out to non-raw data, "
                            + "fractional values may occur during transitions between active controllers.")
                    .build())
            .addPlots(
                getAggregatePlotsForCodahaleMeter("kafka_messages_received",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleMeter("kafka_bytes_received",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleMeter("kafka_bytes_fetched",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleGauge("kafka_partitions",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleGauge("kafka_leader_replicas",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleGauge("kafka_offline_partitions",
                    "kafka_brokers", subjectType))
            .addPlots(
                getAggregatePlotsForCodahaleGauge(
                    "kafka_under_replicated_partitions", "kafka_brokers",
                    subjectType))
            .addPlot(views.plots.getNormalEventsPlot(subjectType))
            .addPlot(views.plots.getScaryEventsPlot(subjectType)).build();

    return view;
  }

  private View getRangerAdminStatusPageView(final SubjectType subjectType,
      Release version) {
    // Heap plot from the max and used metrics, committed heap, a stacked non-heap chart built
    // here, committed non-heap, then the common role plots. The usersync and tagsync views below
    // follow the same layout.
    View view =
        new View.Builder()
            .setName(getStatusViewName(subjectType.toString(),
                version.major()))
            .addPlot(
                views.plots.getJavaHeapMemoryPlot("ranger_admin_memory_heap_max",
                    "ranger_admin_memory_heap_used"))
            .addPlot(
                views.plots.getSimplePlot("ranger_admin_memory_heap_committed",
                    subjectType))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "select ranger_admin_memory_non_heap_max, ranger_admin_memory_non_heap_used where "
                            + "roleType = RANGER_ADMIN and serviceName = $SERVICENAME")
                    .setTitle("JVM Non Heap Memory Usage")
                    .setDescription("JVM Non Heap Memory Usage.")
                    .setChartType(Plot.ChartType.STACKAREA).build())
            .addPlot(
                views.plots.getSimplePlot(
                    "ranger_admin_memory_non_heap_committed", subjectType))
            .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
            .build();

    return view;
  }

  private View getRangerUsersyncStatusPageView(final SubjectType subjectType,
      Release version) {
    View view =
        new View.Builder()
            .setName(getStatusViewName(subjectType.toString(),
                version.major()))
            .addPlot(
                views.plots.getJavaHeapMemoryPlot(
                    "ranger_usersync_memory_heap_max",
                    "ranger_usersync_memory_heap_used"))
            .addPlot(
                views.plots.getSimplePlot(
                    "ranger_usersync_memory_heap_committed", subjectType))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "select ranger_usersync_memory_non_heap_max, ranger_usersync_memory_non_heap_used "
                            + "where roleType = RANGER_USERSYNC and serviceName = $SERVICENAME")
                    .setTitle("JVM Non Heap Memory Usage")
                    .setDescription("JVM Non Heap Memory Usage.")
                    .setChartType(Plot.ChartType.STACKAREA).build())
            .addPlot(
                views.plots.getSimplePlot(
                    "ranger_usersync_memory_non_heap_committed", subjectType))
            .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
            .build();

    return view;
  }

  private View getRangerTagsyncStatusPageView(final SubjectType subjectType,
      Release version) {
    View view =
        new View.Builder()
            .setName(getStatusViewName(subjectType.toString(),
                version.major()))
            .addPlot(
                views.plots.getJavaHeapMemoryPlot(
                    "ranger_tagsync_memory_heap_max",
                    "ranger_tagsync_memory_heap_used"))
            .addPlot(
                views.plots.getSimplePlot(
                    "ranger_tagsync_memory_heap_committed", subjectType))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "select ranger_tagsync_memory_non_heap_max, ranger_tagsync_memory_non_heap_used "
                            + "where roleType = RANGER_TAGSYNC and serviceName = $SERVICENAME")
                    .setTitle("JVM Non Heap Memory Usage")
                    .setDescription("JVM Non Heap Memory Usage.")
                    .setChartType(Plot.ChartType.STACKAREA).build())
            .addPlot(
                views.plots.getSimplePlot(
                    "ranger_tagsync_memory_non_heap_committed", subjectType))
            .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
            .build();

    return view;
  }

  private View getSpectrumScaleRoleStatusPageView(
      final SubjectType subjectType, Release version) {
    // Carries only the name, with no plots.
    View view =
        new View.Builder()
            .setName(getStatusViewName(subjectType.toString(),
                version.major())).build();

    return view;
  }

  private View getOzoneStatusPageView(final SubjectType subjectType,
      Release version) {
    // Five plots drawn from the OZONE_MANAGER and STORAGE_CONTAINER_MANAGER roles of the service.
    View view =
        new View.Builder().setName(
            getStatusViewName(subjectType.toString(), version.major()))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_om_num_keys " + "WHERE "
                            + "category = ROLE and roleType = OZONE_MANAGER "
                            + "and serviceName = $SERVICENAME")
                    .setTitle("Number of Keys Created in Ozone.")
                    .setDescription("Shows the Number of Keys Created in Ozone.")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery("SELECT ozone_om_rpc_queuetime_avg_time "
                        + "WHERE "
                        + "category = ROLE and roleType = OZONE_MANAGER "
                        + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone Manager RPC Queue Average Time.")
                    .setDescription("Shows the RPC Queue Time Average for "
                        + "Ozone Manager")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery("SELECT ozone_om_rpc_avg_processing_time "
                        + "WHERE "
                        + "category = ROLE and roleType = OZONE_MANAGER "
                        + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone Manager Average RPC Processing Time.")
                    .setDescription("Shows the RPC Average Processing Time for"
                        + " Ozone Manager")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery("SELECT ozone_scm_rpc_queuetime_avg_time "
                        + "WHERE "
                        + "category = ROLE and roleType = STORAGE_CONTAINER_MANAGER "
                        + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM RPC Queue Average Time.")
                    .setDescription("Shows the RPC Queue Time Average for"
                        + " Ozone SCM")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery("SELECT ozone_scm_rpc_avg_processing_time "
                        + "WHERE "
                        + "category = ROLE and roleType = STORAGE_CONTAINER_MANAGER "
                        + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Average RPC Processing Time.")
                    .setDescription("Shows the RPC Average Processing Time for"
                        + " Ozone SCM")
                    .build()
            )
            .build();
    return view;
  }

  private View getOzoneManagerStatusPageView(final SubjectType subjectType,
      Release version) {
    // One chart with bucket and volume counts.
    View view =
        new View.Builder().setName(
            getStatusViewName(subjectType.toString(), version.major()))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_om_num_buckets,ozone_om_num_volumes " +
                            "WHERE " +
                            "category = ROLE and roleType = OZONE_MANAGER and " +
                            "serviceName = $SERVICENAME "
                    )
                    .setTitle("Number of Volumes and Buckets in Ozone.")
                    .setDescription("Shows the number of volumes and buckets " +
                        "that have been created in Ozone.")
                    .build())
            .build();
    return view;
  }

  private View getOzoneStorageContainerManagerStatusPageView(final SubjectType subjectType,
      Release version) {
    // Node counts by state, one chart per state.
    View view =
        new View.Builder().setName(
            getStatusViewName(subjectType.toString(), version.major()))
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_scm_healthy_nodes "
                            + "WHERE "
                            + "category = ROLE "
                            + "and roleType = STORAGE_CONTAINER_MANAGER "
                            + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Number of Healthy Nodes.")
                    .setDescription("Shows the Number of Healthy Nodes for "
                        + "Ozone SCM")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_scm_stale_nodes "
                            + "WHERE "
                            + "category = ROLE "
                            + "and roleType = STORAGE_CONTAINER_MANAGER "
                            + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Number of Stale Nodes.")
                    .setDescription("Shows the Number of Stale Nodes for "
                        + "Ozone SCM")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_scm_dead_nodes "
                            + "WHERE "
                            + "category = ROLE and "
                            + "roleType = STORAGE_CONTAINER_MANAGER "
                            + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Number of Dead Nodes.")
                    .setDescription("Shows the Number of Dead Nodes for "
                        + "Ozone SCM")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_scm_decommissioning_nodes "
                            + "WHERE "
                            + "category = ROLE "
                            + "and roleType = STORAGE_CONTAINER_MANAGER "
                            + "and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Number of Decommissioning Nodes.")
                    .setDescription("Shows the Number of Decommissioning "
                        + "Nodes for Ozone SCM")
                    .build()
            )
            .addPlot(
                new Plot.Builder()
                    .setTsquery(
                        "SELECT ozone_scm_decommissioned_nodes "
                            + "WHERE "
                            + "category = ROLE "
                            + "and roleType = STORAGE_CONTAINER_MANAGER"
                            + " and serviceName = $SERVICENAME")
                    .setTitle("Ozone SCM Number of Decommissioned Nodes.")
                    .setDescription("Shows the Number of Decommissioned "
                        + "Nodes for Ozone SCM")
                    .build()
            )
            .build();
    return view;
  }

  /**
   * Filter for one topic of the service; the entity name is matched against kafkaTopicName.
   */
  private final String SINGLE_KAFKA_TOPIC_FILTER =
      "where category=KAFKA_TOPIC and serviceName=$SERVICENAME and kafkaTopicName=$ENTITYNAME";

  private ChartsLibrary getKafkaChartsLibrary(DbService service) {
    Preconditions.checkNotNull(service);
    // Must resolve, since the subject type supplies the filter of the aggregate plots.
    final SubjectType subjectType =
        SubjectType.fromServiceType(service.getServiceType());
    Preconditions.checkNotNull(subjectType);
    final TimeSeriesEntityType topicEntityType =
        TimeSeriesEntityType.fromString("KAFKA_TOPIC");
    Preconditions.checkNotNull(topicEntityType);

    ChartsLibrary.Builder clBuilder = new ChartsLibrary.Builder();
    clBuilder.addSingleTopicSection("status",
        new View.Builder());
    Section.Builder topicsSectionBuilder = new Section.Builder("topics");

    topicsSectionBuilder.addTopic(
        "topicAggregates",
        getKafkaBrokerTopicTotalAggregatesViewBuilder(subjectType));
    topicsSectionBuilder.addTopic("topicComparison",
        getKafkaTopicComparisonViewBuilder());
    topicsSectionBuilder.setEntityType(topicEntityType);
    View.Builder topicViewBuilder = new View.Builder();
    // Per-topic view: each base metric's total across broker topics, filtered to one KAFKA_TOPIC,
    // for example "total_kafka_bytes_fetched_rate_across_kafka_broker_topics".
    for (String metric : KAFKA_TOPIC_METRICS) {
      topicViewBuilder.addPlots(getAggregatePlotsForCodahaleMeter(metric,
          "kafka_broker_topics", SINGLE_KAFKA_TOPIC_FILTER));
    }

    topicsSectionBuilder.addEntityTypeTopic("topic", topicViewBuilder);

    clBuilder.addSection(topicsSectionBuilder.build());
    // Only status, topics and events: this library has no per-broker sections.
    addEventsSection(clBuilder, subjectType);

    return clBuilder.build();
  }

  /**
   * Gets the view for the Kudu status page.
   */
  private View getKuduStatusPageView(final SubjectType subjectType,
      Release version) {
    // Service status page: total on-disk size and its per-tserver histogram, a workload summary,
    // summed memory pressure rejections, and scanner bytes.
    return new View.Builder()
      .setName(getStatusViewName(subjectType.toString(), version.major()))
      .addPlot(views.plots.getSimplePlot("total_kudu_on_disk_size_across_kudu_replicas", subjectType))
      .addPlot(new Plot.Builder()
        .setTsquery("select total_kudu_on_disk_size_across_kudu_replicas where roleType=KUDU_TSERVER and serviceName=$SERVICENAME")
        .setTitleResourceId("message.plot.kudu_on_disk_size_across_tservers.title")
        .setDescriptionResourceId("message.plot.kudu_on_disk_size_across_tservers.description")
        .setChartType(Plot.ChartType.HISTOGRAM)
        .build())
      .addPlot(new Plot.Builder()
        .setTsquery("select total_kudu_rows_inserted_rate_across_kudu_replicas, "
          + "total_kudu_rows_deleted_rate_across_kudu_replicas, "
          + "total_kudu_rows_updated_rate_across_kudu_replicas, "
          + "total_kudu_rows_upserted_rate_across_kudu_replicas where entityName=$SERVICENAME")
        .setTitleResourceId("message.plot.kudu_workload_summary.title")
        .setDescriptionResourceId("message.plot.kudu_workload_summary.description")
        .setChartType(Plot.ChartType.STACKAREA)
        .build())
      .addPlot(new Plot.Builder()
        .setTsquery("select kudu_transaction_memory_pressure_rejections_rate + "
          + "kudu_follower_memory_pressure_rejections_rate + "
          + "kudu_leader_memory_pressure_rejections_rate where entityName=$SERVICENAME")
        .setTitleResourceId("message.plot.kudu_memory_pressure.title")
        .setDescriptionResourceId("message.plot.kudu_memory_pressure.description")
        .build())
      .addPlot(new Plot.Builder()
        .setTsquery("select total_kudu_scanner_bytes_scanned_from_disk_rate_across_kudu_replicas, "
          + "total_kudu_scanner_bytes_returned_rate_across_kudu_replicas where entityName=$SERVICENAME")
        .setTitleResourceId("message.plot.kudu_scanner_bytes.title")
        .setDescriptionResourceId("message.plot.kudu_scanner_bytes.description")
        .setChartType(Plot.ChartType.LINE)
        .build())
      .build();
  }

  /**
   * Leaves the metric name unchanged.
   */
  private static final String NO_FORMAT = "%s";
  // e.g. kudu_flush_dms_running_across_kudu_replicas
  private static final String ACROSS_REPLICAS_FORMAT = "%s_across_kudu_replicas";
  // e.g. total_kudu_inserts_attempted_across_kudu_replicas
  private static final String TOTAL_ACROSS_REPLICAS_FORMAT = "total_%s_across_kudu_replicas";

  /**
   * Filters paired with the formats in ReplicaAggregate. $ENTITYNAME is matched against
   * kuduTableName for tables and kuduTabletId for replicas.
   */
  private static final String SINGLE_KUDU_TABLE_FILTER =
      "where category=KUDU_TABLE and serviceName=$SERVICENAME and kuduTableName=$ENTITYNAME";
  private static final String SINGLE_KUDU_REPLICA_FILTER =
      "where category=KUDU_REPLICA and roleName=$ROLENAME and kuduTabletId=$ENTITYNAME";
  private static final String SERVICE_FILTER =
      "where category=SERVICE and serviceName=$SERVICENAME";
  private static final String SERVICE_TABLE_COMPARISON_FILTER =
      "where category=KUDU_TABLE and serviceName=$SERVICENAME";
  private static final String ROLE_FILTER =
      "where category=ROLE and roleName=$ROLENAME";
  private static final String ROLE_REPLICA_COMPARISON_FILTER =
      "where category=KUDU_REPLICA and roleName=$ROLENAME";
  private static final String KUDU_MASTERS_FILTER =
      "where category=ROLE and roleType=KUDU_MASTER and serviceName=$SERVICENAME";

  /**
   * Gets the view builder for the Kudu Workload charts.
   * <p>Includes the reported on-disk size for the scope (e.g. table, service), the number of rows inserted, deleted,
   * updated, and upserted per second since the last sample, the rate of insertions with a duplicate key error since
   * the last sample, the number of times since the last sample clients have started new scans, and the number of
   * rows scanned and returned per second since the last update.
   */
  private View.Builder getKuduWorkloadViewBuilder(ReplicaAggregate aggregate) {
    // The aggregate decides both the metric name form and the filter for the single-metric plots.
    // The two multi-series plots always select the total or across-replica names and take only the
    // filter from the aggregate.
    Preconditions.checkNotNull(aggregate);
    return new View.Builder()
      .addPlot(addReplicaMetricBasedPlot("kudu_on_disk_size", aggregate))
      .addPlot(new Plot.Builder()
        .setTsquery("select total_kudu_rows_inserted_rate_across_kudu_replicas, "
          + "total_kudu_rows_deleted_rate_across_kudu_replicas, "
          + "total_kudu_rows_updated_rate_across_kudu_replicas, "
          + "total_kudu_rows_upserted_rate_across_kudu_replicas " + aggregate.entityFilter)
        .setTitleResourceId("message.plot.kudu_workload_table.title")
        .setDescriptionResourceId("message.plot.kudu_workload_table.description")
        .setChartType(Plot.ChartType.LINE)
        .build())
      .addPlot(addReplicaMetricBasedPlot("kudu_insertions_failed_dup_key_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_scans_started_rate",aggregate))
      .addPlot(new Plot.Builder()
        .setTsquery("select kudu_scanner_rows_scanned_rate_across_kudu_replicas, "
          + "kudu_scanner_rows_returned_rate_across_kudu_replicas " + aggregate.entityFilter)
        .setTitleResourceId("message.plot.kudu_scanners_rows.title")
        .setDescriptionResourceId("message.plot.kudu_scanners_rows.description")
        .setChartType(Plot.ChartType.LINE)
        .build());
  }

  /**
   * Gets the view builder for the Kudu Performance charts.
   * <p>Includes several metrics to measure performance (e.g. memory pressure events, log append latency,
   * bytes logged).
   */
  private View.Builder getKuduPerformanceViewBuilder(ReplicaAggregate aggregate) {
    Preconditions.checkNotNull(aggregate);
    // Five replica metrics, each formatted by the aggregate.
    return new View.Builder()
      .addPlot(addReplicaMetricBasedPlot("kudu_transaction_memory_pressure_rejections_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_follower_memory_pressure_rejections_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_leader_memory_pressure_rejections_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_log_append_latency_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_log_bytes_logged_rate", aggregate));
  }

  /**
   * Gets the view builder for the Kudu Flush charts.
   * <p>Includes several metrics to measure flush performance (e.g. sum of time spent flushing
   * MemRowSets to disk since the last sample, sum of time spent flushing DeltaMemStores to disk since the last
   * sample, and the current number of MemRowSet and DeltaMemStore flushes).
   */
  private View.Builder getKuduFlushViewBuilder(ReplicaAggregate aggregate) {
    Preconditions.checkNotNull(aggregate);
    // Flush duration sums and running counts for row sets and delta stores.
    return new View.Builder()
      .addPlot(addReplicaMetricBasedPlot("kudu_flush_mrs_duration_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_flush_mrs_running", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_flush_dms_duration_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_flush_dms_running", aggregate));
  }

  /**
   * Gets the view builder for the Kudu Compaction charts.
   * <p>Includes several metrics to measure performance (e.g. sum of time spent compacting or running major or minor delta
   * compactions since the last sample, the number of currently running compactions, and the number of bloom lookups
   * and key file lookups per operation).
   */
  private View.Builder getKuduCompactionViewBuilder(ReplicaAggregate aggregate) {
    Preconditions.checkNotNull(aggregate);
    // Compaction durations and running counts, plus lookups per operation.
    return new View.Builder()
      .addPlot(addReplicaMetricBasedPlot("kudu_compact_rs_duration_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_compact_rs_running", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_delta_major_compact_rs_duration_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_delta_major_compact_rs_running", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_delta_minor_compact_rs_duration_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_delta_minor_compact_rs_running", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_bloom_lookups_per_op_sum_rate", aggregate))
      .addPlot(addReplicaMetricBasedPlot("kudu_key_file_lookups_per_op_sum_rate", aggregate));
  }

  /**
   * Pairs a metric name format with an entity filter. For "kudu_on_disk_size", TABLE_TOTAL gives
   * "total_kudu_on_disk_size_across_kudu_replicas" for one table, ROLE_STATISTICAL gives
   * "kudu_on_disk_size_across_kudu_replicas" for one role, and NONE keeps "kudu_on_disk_size" for
   * one replica.
   */
  private enum ReplicaAggregate {
    TABLE_TOTAL(TOTAL_ACROSS_REPLICAS_FORMAT, SINGLE_KUDU_TABLE_FILTER),
    TABLE_STATISTICAL(ACROSS_REPLICAS_FORMAT, SINGLE_KUDU_TABLE_FILTER),
    ROLE_TOTAL(TOTAL_ACROSS_REPLICAS_FORMAT, ROLE_FILTER),
    ROLE_STATISTICAL(ACROSS_REPLICAS_FORMAT, ROLE_FILTER),
    ROLE_REPLICA_COMPARISON(NO_FORMAT, ROLE_REPLICA_COMPARISON_FILTER),
    SERVICE_TOTAL(TOTAL_ACROSS_REPLICAS_FORMAT, SERVICE_FILTER),
    SERVICE_STATISTICAL(ACROSS_REPLICAS_FORMAT, SERVICE_FILTER),
    /**
     * Totals per table across the service, one series per table.
     */
    SERVICE_TABLE_COMPARISON(TOTAL_ACROSS_REPLICAS_FORMAT, SERVICE_TABLE_COMPARISON_FILTER),
    // Replica-level metrics, without aggregation.
    NONE(NO_FORMAT, SINGLE_KUDU_REPLICA_FILTER);

    /**
     * String.format pattern with one %s for the base metric name.
     */
    public final String metricFormat;
    public final String entityFilter;

    private ReplicaAggregate(String metricFormat, String filter) {
      Preconditions.checkNotNull(metricFormat);
      Preconditions.checkNotNull(filter);
      this.metricFormat = metricFormat;
      this.entityFilter = filter;
    }
  }

  private Plot addReplicaMetricBasedPlot(String baseMetric, ReplicaAggregate aggregate) {
    // The plot is not forced to low throughput. All shown callers use this form.
    return addReplicaMetricBasedPlot(baseMetric, false, aggregate);
  }

  /**
   * Creates a plot based on the passed ReplicaAggregate type and metric.
   *
   * @param metric The Kudu replica metric to plot (e.g. kudu_log_bytes_logged_rate).
   * @param forceLowThroughput Whether the plot shows low throughput default samples.
   * @param aggregate The ReplicaAggregate type to appropriately format the metric and filter.
   * @return The plot.
   */
  private Plot addReplicaMetricBasedPlot(String metric, boolean forceLowThroughput, ReplicaAggregate aggregate) {
    Preconditions.checkNotNull(metric);
    Preconditions.checkNotNull(aggregate);
    // Low throughput is used only when explicitly requested.
    if (forceLowThroughput) {
      // For both plot kinds, the name is the aggregate's format applied to the metric, and the
      // filter is the aggregate's entityFilter.
      return views.plots.getSimpleLowThroughputPlot(String.format(aggregate.metricFormat, metric),
        aggregate.entityFilter);
    } else {
      return views.plots.getSimplePlot(String.format(aggregate.metricFormat, metric),
        aggregate.entityFilter);
    }
  }

  // helper method for Kudu charts
  private ChartsLibrary getKuduChartsLibrary(DbService service) {
    // Service library: status, tables, logging, clock and events.
    Preconditions.checkNotNull(service);
    SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());
    Preconditions.checkNotNull(subjectType);
    TimeSeriesEntityType tableEntityType = TimeSeriesEntityType.fromString("KUDU_TABLE");
    Preconditions.checkNotNull(tableEntityType);

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());

    Section.Builder tablesSectionBuilder = new Section.Builder("tables");

    // Service-level topics: totals, a per-table comparison, across-replica statistics for
    // performance, and totals for flush and compaction.
    tablesSectionBuilder.addTopic("workload", getKuduWorkloadViewBuilder(ReplicaAggregate.SERVICE_TOTAL));
    tablesSectionBuilder.addTopic("tableComparison", getKuduWorkloadViewBuilder(ReplicaAggregate.SERVICE_TABLE_COMPARISON));
    tablesSectionBuilder.addTopic("performance",  getKuduPerformanceViewBuilder(ReplicaAggregate.SERVICE_STATISTICAL));
    tablesSectionBuilder.addTopic("flush", getKuduFlushViewBuilder(ReplicaAggregate.SERVICE_TOTAL));
    tablesSectionBuilder.addTopic("compaction", getKuduCompactionViewBuilder(ReplicaAggregate.SERVICE_TOTAL));

    // Set before the entity-type topics so their view names include it.
    tablesSectionBuilder.setEntityType(tableEntityType);
    tablesSectionBuilder.addEntityTypeTopic("workload", getKuduWorkloadViewBuilder(ReplicaAggregate.TABLE_TOTAL));
    // The skew topic uses across-replica statistics for one table instead of totals.
    tablesSectionBuilder.addEntityTypeTopic("skew", getKuduWorkloadViewBuilder(ReplicaAggregate.TABLE_STATISTICAL));
    tablesSectionBuilder.addEntityTypeTopic("performance",  getKuduPerformanceViewBuilder(ReplicaAggregate.TABLE_STATISTICAL));
    tablesSectionBuilder.addEntityTypeTopic("flush", getKuduFlushViewBuilder(ReplicaAggregate.TABLE_TOTAL));
    tablesSectionBuilder.addEntityTypeTopic("compaction", getKuduCompactionViewBuilder(ReplicaAggregate.TABLE_TOTAL));

    builder.addSection(tablesSectionBuilder.build());

    // Service-level logging
    Section.Builder loggingSectionBuilder = new Section.Builder("logging");
    // Master logging uses the master roles' own rates, while tserver logging uses across-tserver
    // aggregates and totals for the service.
    loggingSectionBuilder
        .addTopic("masterLogging", new View.Builder()
            .addPlot(views.plots.getSimplePlot("kudu_glog_error_messages_rate",
                "where category=ROLE and roleType=KUDU_MASTER and serviceName=$SERVICENAME"))
            .addPlot(views.plots.getSimplePlot("kudu_glog_warning_messages_rate",
                "where category=ROLE and roleType=KUDU_MASTER and serviceName=$SERVICENAME"))
            .addPlot(views.plots.getSimplePlot("kudu_glog_info_messages_rate",
                "where category=ROLE and roleType=KUDU_MASTER and serviceName=$SERVICENAME"))
        )
        .addTopic("tserverLogging", new View.Builder()
            .addPlot(views.plots.getSimplePlot("total_kudu_glog_error_messages_rate_across_kudu_tservers", subjectType))
            .addPlot(views.plots.getSimplePlot("kudu_glog_error_messages_rate_across_kudu_tservers", subjectType))
            .addPlot(views.plots.getSimplePlot("total_kudu_glog_warning_messages_rate_across_kudu_tservers", subjectType))
            .addPlot(views.plots.getSimplePlot("kudu_glog_warning_messages_rate_across_kudu_tservers", subjectType))
            .addPlot(views.plots.getSimplePlot("total_kudu_glog_info_messages_rate_across_kudu_tservers", subjectType))
            .addPlot(views.plots.getSimplePlot("kudu_glog_info_messages_rate_across_kudu_tservers", subjectType))
        );
    builder.addSection(loggingSectionBuilder.build());

    // Service-level clock
    builder.addSingleTopicSection("clock", new View.Builder()
        .addPlot(views.plots.getSimplePlot("kudu_hybrid_clock_error_across_kudu_tservers", subjectType))
    );

    addEventsSection(builder, subjectType);

    return builder.build();
  }

  private View getKuduMasterStatusPageView(SubjectType subjectType, Release version) {
    // Carries the name and the common role plots only. The tserver page below is built the same
    // way.
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
        .build();
  }

  /**
   * Adds the "logging" section for a Kudu service/role.
   */
  public void addKuduLoggingSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);

    // Info, warning and error message rates for the subject in one topic, giving the view
    // "logging.logging". The master and tserver libraries call it with their role subject.
    builder.addSingleTopicSection("logging", new View.Builder()
        .addPlot(views.plots.getSimplePlot("kudu_glog_info_messages_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("kudu_glog_warning_messages_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("kudu_glog_error_messages_rate", subjectType))
    );
  }

  /**
   * Master service RPC names. addKuduRPCTopic expands each into two plots, so these 14 names give
   * 28 plots.
   */
  private static final ImmutableList<String> KUDU_MASTERSERVICE_RPCS = ImmutableList.<String>of(
          "ping",
          "tsheartbeat",
          "gettabletlocations",
          "createtable",
          "iscreatetabledone",
          "deletetable",
          "altertable",
          "isaltertabledone",
          "listtables",
          "gettablelocations",
          "gettableschema",
          "listtabletservers",
          "listmasters",
          "getmasterregistration"
          );

  private static final ImmutableList<String> KUDU_TABLETSEVERADMINSERVICE_RPCS = ImmutableList.<String>of(
          "createtablet",
          "deletetablet",
          "alterschema"
          );

  private static final ImmutableList<String> KUDU_CONSENSUSSERVICE_RPCS = ImmutableList.<String>of(
          "updateconsensus",
          "requestconsensusvote",
          "changeconfig",
          "getnodeinstance",
          "runleaderelection",
          "leaderstepdown",
          "getlastopid",
          "getconsensusstate"
          );

  private static final ImmutableList<String> KUDU_TABLETSERVERSERVICE_RPCS = ImmutableList.<String>of(
          "ping",
          "write",
          "scan",
          "listtablets",
          "checksum"
          );

  private static final ImmutableList<String> KUDU_GENERICSERVICE_RPCS = ImmutableList.<String>of(
          "setflag",
          "flushcoverage",
          "serverclock",
          "getstatus"
          );

  /**
   * Adds a RPC topic from a set of RPCs.
   */
  private void addKuduRPCTopic(
      Section.Builder sectionBuilder,
      String prefix,
      ImmutableList<String> rpcs,
      SubjectType subjectType) {
    Preconditions.checkNotNull(sectionBuilder);
    Preconditions.checkNotNull(prefix);
    Preconditions.checkNotNull(rpcs);
    Preconditions.checkNotNull(subjectType);

    View.Builder viewBuilder = new View.Builder();
    // Two plots per RPC, the call rate and the latency sum rate. For prefix "master_masterservice"
    // and rpc "ping" they are "kudu_handler_latency_kudu_master_masterservice_ping_rate" and the
    // same name ending in "_sum_rate". The topic is named by the prefix.
    for (String rpc : rpcs) {
      for (String stat : ImmutableList.of("rate", "sum_rate")) {
        viewBuilder.addPlot(
            views.plots.getSimplePlot(
                String.format("kudu_handler_latency_kudu_%s_%s_%s", prefix, rpc, stat),
                subjectType));
      }
    }

    sectionBuilder.addTopic(prefix, viewBuilder);
  }

  // helper method for Kudu master charts
  private ChartsLibrary getKuduMasterChartsLibrary(SubjectType subjectType, DbRole role) {
    // Master library: status, logging, rpc with master, consensus and generic service topics, then
    // the default role sections with the extra process metrics.
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());

    addKuduLoggingSection(builder, subjectType);

    Section.Builder rpcSectionBuilder = new Section.Builder("rpc");
    addKuduRPCTopic(rpcSectionBuilder, "master_masterservice", KUDU_MASTERSERVICE_RPCS, subjectType);
    addKuduRPCTopic(rpcSectionBuilder, "consensus_consensusservice", KUDU_CONSENSUSSERVICE_RPCS, subjectType);
    addKuduRPCTopic(rpcSectionBuilder, "server_genericservice", KUDU_GENERICSERVICE_RPCS, subjectType);
    builder.addSection(rpcSectionBuilder.build());

    addDefaultRoleChartSections(role, subjectType, builder, ADDITIONAL_KUDU_ROLE_METRICS);
    return builder.build();
  }

  private View getKuduTServerStatusPageView(SubjectType subjectType, Release version) {
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlots(views.getCommonRoleStatusPlots(subjectType, version))
        .build();
  }

  /**
   * Extra process-resource metrics for master and tserver roles. The key must equal
   * PROCESS_RESOURCES_SECTION_NAME, because addProcessResourcesSection reads only that entry.
   */
  private static final ImmutableMap<String, List<String>> ADDITIONAL_KUDU_ROLE_METRICS =
          ImmutableMap.of("processResources", ImmutableList.of(
        "kudu_threads_started_rate",
        "kudu_threads_running",
        "kudu_spinlock_contention_time_rate",
        "kudu_generic_heap_size",
        "kudu_generic_current_allocated_bytes",
        "kudu_tcmalloc_pageheap_free_bytes",
        "kudu_tcmalloc_pageheap_unmapped_bytes",
        "kudu_tcmalloc_max_total_thread_cache_bytes",
        "kudu_tcmalloc_current_total_thread_cache_bytes"
      )
    );

  // helper method for Kudu tserver charts
  private ChartsLibrary getKuduTServerChartsLibrary(SubjectType subjectType, DbRole role) {
    // Tserver library: status, replicas, logging, clock, rpc, then the default sections with the
    // extra process metrics.
    TimeSeriesEntityType replicaEntityType = TimeSeriesEntityType.fromString("KUDU_REPLICA");
    Preconditions.checkNotNull(replicaEntityType);

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());

    Section.Builder replicasSectionBuilder = new Section.Builder("replicas");
    // Role-level replica topics use role totals and statistics, while replicaComparison shows the
    // raw metric per replica of the role.
    replicasSectionBuilder.addTopic("workload", getKuduWorkloadViewBuilder(ReplicaAggregate.ROLE_TOTAL));
    replicasSectionBuilder.addTopic("replicaComparison", getKuduWorkloadViewBuilder(ReplicaAggregate.ROLE_REPLICA_COMPARISON));
    replicasSectionBuilder.addTopic("performance", getKuduPerformanceViewBuilder(ReplicaAggregate.ROLE_STATISTICAL));
    replicasSectionBuilder.addTopic("flush", getKuduFlushViewBuilder(ReplicaAggregate.ROLE_TOTAL));
    replicasSectionBuilder.addTopic("compaction", getKuduCompactionViewBuilder(ReplicaAggregate.ROLE_TOTAL));

    // Entity-type topics use NONE and show one replica at a time.
    replicasSectionBuilder.setEntityType(replicaEntityType);
    replicasSectionBuilder.addEntityTypeTopic("workload", getKuduWorkloadViewBuilder(ReplicaAggregate.NONE));
    replicasSectionBuilder.addEntityTypeTopic("performance", getKuduPerformanceViewBuilder(ReplicaAggregate.NONE));
    replicasSectionBuilder.addEntityTypeTopic("flush", getKuduFlushViewBuilder(ReplicaAggregate.NONE));
    replicasSectionBuilder.addEntityTypeTopic("compaction", getKuduCompactionViewBuilder(ReplicaAggregate.NONE));

    builder.addSection(replicasSectionBuilder.build());

    addKuduLoggingSection(builder, subjectType);

    // Clock
    builder.addSingleTopicSection("clock", new View.Builder()
        .addPlot(views.plots.getSimplePlot("kudu_hybrid_clock_error", subjectType))
    );

    Section.Builder rpcSectionBuilder = new Section.Builder("rpc");
    addKuduRPCTopic(rpcSectionBuilder, "tserver_tabletserverservice", KUDU_TABLETSERVERSERVICE_RPCS, subjectType);
    addKuduRPCTopic(rpcSectionBuilder, "tserver_tabletserveradminservice", KUDU_TABLETSEVERADMINSERVICE_RPCS, subjectType);
    addKuduRPCTopic(rpcSectionBuilder, "consensus_consensusservice", KUDU_CONSENSUSSERVICE_RPCS, subjectType);
    addKuduRPCTopic(rpcSectionBuilder, "server_genericservice", KUDU_GENERICSERVICE_RPCS, subjectType);
    builder.addSection(rpcSectionBuilder.build());

    addDefaultRoleChartSections(role, subjectType, builder, ADDITIONAL_KUDU_ROLE_METRICS);

    return builder.build();
  }

  /**
   * Get the Charts library for a service.
   *
   * @param service a {@link DbService} object to get view for, non-null
   * @param key an optional key, passed on to the HDFS charts library
   * @return the library of Charts
   */
  public ChartsLibrary getChartsLibrary(DbService service, @Nullable String key) {
    Preconditions.checkNotNull(service);
    SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());
    if (subjectType == null) {
      return new ChartsLibrary.Builder().build();
    }

    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      return getMGMTChartsLibrary(service);
    }

    if (subjectType.equals(MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE)) {
      return getZookeeperChartsLibrary(service);
    }

    if (subjectType.equals(MonitoringTypes.HUE_SUBJECT_TYPE)  &&
        service.getServiceVersion().atLeast(CdhReleases.CDH5_5_0)) {
      return getHueChartsLibrary(service);
    }

    // Compared through the subject's associated service type string.
    if (subjectType.getAssociatedServiceType().equals("KAFKA")) {
      return getKafkaChartsLibrary(service);
    }

    if (subjectType.getAssociatedServiceType().equals("KUDU")) {
      return getKuduChartsLibrary(service);
    }

    if (subjectType.getAssociatedServiceType().equals("HDFS")) {
      // The key is passed on only here.
      return getHdfsChartsLibrary(service, key);
    }

    if (subjectType.getAssociatedServiceType().equals("SOLR")) {
      return getSolrChartsLibrary(service);
    }

    return getDefaultServiceChartsLibrary(subjectType);
  }

  /**
   * Get Charts library for Solr service. The Solr service charts are derived from
   * the Solr servers, shards and replicas.
   *
   * @param service Solr service
   * @return Solr charts library
   */
  private ChartsLibrary getSolrChartsLibrary(DbService service) {
    Preconditions.checkNotNull(service);
    // Resolved again from the service, and it must be a service subject type.
    SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isServiceSubjectType());

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    // Sections: status, solrServers, shards, replicas, events.
    builder.addSingleTopicSection("status", new View.Builder());
    builder.addSection(getSolrServerSection(subjectType));
    builder.addSingleTopicSection("shards", getSolrShardSection(subjectType));
    builder.addSection(getSolrReplicaSection(subjectType));
    addEventsSection(builder, subjectType);
    return builder.build();
  }

  private Section getSolrServerSection(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);

    // Both topics expand their metric lists into per-server and total plot pairs.
    View.Builder processes = buildViewBuilder(subjectType, SOLR_SERVER_SECTION_PROCESS_METRICS);
    View.Builder cgroups = buildViewBuilder(subjectType, SOLR_SERVER_SECTION_CGROUP_METRICS);

    Section.Builder section = new Section.Builder("solrServers");
    section.addTopic("processResources", processes);
    section.addTopic("cgroup", cgroups);

    return section.build();
  }

  /**
   * Based on a set of metrics, build a view with a per-server plot and a total plot
   * for each metric.
   */
  private View.Builder buildViewBuilder(
      SubjectType subjectType,
      ImmutableList<MetricParams> metrics) {
    View.Builder viewBuilder = new View.Builder();

    // For each entry, builds "<metric>_across_solr_servers" and
    // "total_<metric>_across_solr_servers". Any unit override is set on both built plots before
    // they are added.
    for (MetricParams config : metrics) {
      String metric = config.getMetricName();

      Plot normalPlot =
        views.plots.getSimplePlot(metric + "_across_solr_servers", subjectType);
      Plot totalPlot =
        views.plots.getSimplePlot("total_" + metric + "_across_solr_servers", subjectType);

      if (config.hasUnitOverride()) {
        normalPlot.setUnitOverride(config.getUnitOverride());
        totalPlot.setUnitOverride(config.getUnitOverride());
      }

      viewBuilder.addPlot(normalPlot);
      viewBuilder.addPlot(totalPlot);
    }

    return viewBuilder;
  }

  /**
   * Aggregated Solr replica metrics across the shard (collection) for the entire
   * service.
   */
  private View.Builder getSolrShardSection(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);

    View.Builder builder = new View.Builder();

    // For "num_docs": "total_num_docs_across_solr_shards" for the service and its collections, and
    // "num_docs_across_solr_replicas" per collection of the service.
    for (String metric : ImmutableList.<String>of(
            "num_docs",
            "max_doc",
            "deleted_docs")) {
      builder.addPlot(views.plots.getSimplePlot(
              "total_" + metric + "_across_solr_shards",
              "WHERE category=SERVICE OR category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
      builder.addPlot(views.plots.getSimplePlot(
              metric + "_across_solr_replicas",
              "WHERE category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
    }

    return builder;
  }

  /**
   * Plots metrics aggregated across the service and collection levels at a
   * replica level.
   */
  private Section getSolrReplicaSection(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);

    Section.Builder builder = new Section.Builder("replicas");
    builder.addTopic("solrIndex", getSolrReplicaIndexTopic(subjectType));
    builder.addTopic("solrRequestHandlers", getSolrReplicaRequestHandlersTopic(subjectType));
    builder.addTopic("solrCaches", getSolrReplicaCacheTopic(subjectType));

    return builder.build();
  }

  /**
   * Creates the replica index topic.
   */
  private View.Builder getSolrReplicaIndexTopic(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    View.Builder builder = new View.Builder();
    // Three plots per index metric: the total across replicas, across-replica statistics for the
    // service, and the same statistics per collection. The 17 metrics give 51 plots.
    for (String metric : ImmutableList.<String>of(
            "index_size",
            "num_docs",
            "autocommits_rate",
            "adds",
            "commits_rate",
            "deleted_docs",
            "deletes_by_id",
            "deletes_by_query",
            "docs_pending",
            "cumulative_adds_rate",
            "cumulative_deletes_by_id_rate",
            "cumulative_deletes_by_query_rate",
            "cumulative_errors_rate",
            "max_doc",
            "optimizes_rate",
            "rollbacks_rate",
            "warmup_time")) {

      builder.addPlot(views.plots.getSimplePlot(
              "total_" + metric + "_across_solr_replicas",
              "WHERE category=SERVICE OR category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
      builder.addPlot(views.plots.getSimplePlot(
              metric + "_across_solr_replicas",
              "WHERE category=SERVICE AND serviceName = $SERVICENAME"));
      builder.addPlot(views.plots.getSimplePlot(
              metric + "_across_solr_replicas",
              "WHERE category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
    }

    return builder;
  }

  /**
   * Creates the replica cache topic.
   */
  private View.Builder getSolrReplicaCacheTopic(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);

    View.Builder builder = new View.Builder();

    // Four cache types times twelve suffixes, with two plots each, for 96 plots. "document" with
    // "hitratio" gives "document_cache_hitratio_across_solr_replicas" and
    // "document_cache_hitratio".
    for (String cachetype : ImmutableList.<String>of(
              "document",
              "query_result",
              "field_value",
              "filter")) {

      for (String metricSuffix : ImmutableList.<String>of(
                "hitratio",
                "size",
                "lookups",
                "hits",
                "inserts",
                "evictions",
                "cumulative_evictions_rate",
                "cumulative_hitratio",
                "cumulative_hits_rate",
                "cumulative_inserts_rate",
                "cumulative_lookups_rate",
                "warmup_time")) {

        String metric = String.format("%s_cache_%s", cachetype, metricSuffix);

        builder.addPlot(views.plots.getSimplePlot(
                metric + "_across_solr_replicas",
                "WHERE (category=SERVICE OR category=SOLR_COLLECTION) AND serviceName = $SERVICENAME"));
        builder.addPlot(views.plots.getSimplePlot(metric,
                "WHERE serviceName=$SERVICENAME"));
      }
    }

    return builder;
  }

  /**
   * Creates the replica request handlers topic.
   */
  private View.Builder getSolrReplicaRequestHandlersTopic(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);

    View.Builder builder = new View.Builder();

    // For every handler and suffix, rate metrics first get a cluster-level total, then every
    // metric gets a per-collection plot. With 14 handlers and 13 suffixes, 4 of which end in
    // "_rate", that is 238 plots.
    for (String endpointType : SOLR_REQUEST_HANDLERS) {
      for (String metricSuffix : SOLR_REQUEST_HANDLER_METRICS) {

        String metric = String.format("%s_%s", endpointType, metricSuffix);

        if (metric.endsWith("_rate")) {
          // cluster-level metrics
          builder.addPlot(views.plots.getSimplePlot(
            "total_" + metric + "_across_solr_replicas",
            "WHERE category=SERVICE OR category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
        }

        // collection-level metrics
        builder.addPlot(views.plots.getSimplePlot(
            metric + "_across_solr_replicas",
            "WHERE category=SOLR_COLLECTION AND serviceName = $SERVICENAME"));
      }
    }

    return builder;
  }

  /**
   * Returns a {@link ChartsLibrary} for HDFS.
   *
   * @param service the HDFS service, non-null
   * @param key an optional key
   * @return the Charts library for HDFS
   */
  private ChartsLibrary getHdfsChartsLibrary(DbService service, @Nullable String key) {
    Preconditions.checkNotNull(service);
    final SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());
    if (subjectType == null) {
      return new ChartsLibrary.Builder().build();
    }

    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isServiceSubjectType());

    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    // Sections: status, hdfsBlockAndFile, hdfsServiceDataNodes, events.
    builder.addSingleTopicSection("status", new View.Builder());
    builder.addSingleTopicSection("hdfsBlockAndFile", getHdfsBlockAndFileSection(subjectType));
    builder.addSection(getHdfsDataNodeServiceSection(subjectType));

    addEventsSection(builder, subjectType);

    return builder.build();
  }

  private Section getHdfsDataNodeServiceSection(SubjectType aggregatePrefix) {
    checkNotNull(aggregatePrefix);
    // Seven DataNode aggregate topics for the service. The parameter is the service subject type.
    Section.Builder section = new Section.Builder("hdfsServiceDataNodes");
    section.addTopic("cpu", getHdfsAggregateDataNodeCPU(aggregatePrefix));
    section.addTopic("memory", getHdfsAggregateDataNodeMemory(aggregatePrefix));
    section.addTopic("datanodeIo", getHdfsAggregateDataNodeIo(aggregatePrefix));
    section.addTopic("hdfsBlockStats", getHdfsAggregateDataNodeDataBlocks(aggregatePrefix));
    section.addTopic("datanodeCache", getHdfsAggregateDataNodeCache(aggregatePrefix));
    section.addTopic("hdfsRpcSubsystem", getHdfsAggregateDataNodeRPC(aggregatePrefix));
    section.addTopic("liveness", getHdfsAggregateDataNodeLiveness(aggregatePrefix));
    return section.build();
  }

  /**
   * Pause metrics are plotted only per DataNode, without an aggregate line.
   */
  private Set<String> getHdfsPauseMetrics() {
    return ImmutableSet.of("pause_time_rate", "pauses_rate");
  }

  /** CPU utilization of the DataNodes:  user, system, pauses, # threads. */
  private View.Builder getHdfsAggregateDataNodeCPU(SubjectType aggregatePrefix) {
    View.Builder ret = new View.Builder();

    // CPU rates in cores, each as an aggregate line and a per-DataNode plot, then the pause and
    // thread count plots.
    for (String metric : ImmutableSet.of("cpu_user_rate", "cpu_system_rate")) {
      addHdfsAggregateDataNodeViewPlotsForMetric(ret, metric, aggregatePrefix, "cores");
    }

    addHdfsPauseMetricPlots(ret);

    ret.addPlot(views.plots.buildHdfsDataNodeThreadCountPlot().build());
    return ret;
  }

  private void addHdfsPauseMetricPlots(View.Builder vb) {
    for (String metric : getHdfsPauseMetrics()) {
      vb.addPlot(views.plots.buildDataNodeBasedPlot(metric).build());
    }
  }

  private View.Builder getHdfsAggregateDataNodeMemory(SubjectType subjectType) {
    // The memory set, followed by GC time and pause plots that exist only in per-DataNode form.
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("jvm_heap_used_mb", "jvm_gc_rate", "mem_rss");
    final View.Builder view = getHdfsAggregateDataNodeView(preAggs, subjectType);

    view.addPlot(views.plots.buildDataNodeBasedPlot("jvm_gc_time_ms_rate").build());

    addHdfsPauseMetricPlots(view);

    return view;
  }

  private View.Builder getHdfsAggregateDataNodeIo(SubjectType subjectType) {
    // Ten IO metrics, each as an aggregate line and a per-DataNode plot.
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("bytes_read_rate", "bytes_written_rate", "blocks_read_rate",
            "blocks_written_rate", "reads_from_local_client_rate", "reads_from_remote_client_rate",
            "writes_from_local_client_rate", "writes_from_remote_client_rate", "read_bytes_rate",
            "write_bytes_rate");

    return getHdfsAggregateDataNodeView(preAggs, subjectType);
  }

  private View.Builder getHdfsAggregateDataNodeDataBlocks(SubjectType subjectType) {
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("blocks_total", "blocks_read_rate", "blocks_written_rate",
            "blocks_removed_rate", "blocks_verified_rate", "block_verification_failures_rate",
            "fsync_rate");

    return getHdfsAggregateDataNodeView(preAggs, subjectType);
  }

  private View.Builder getHdfsAggregateDataNodeCache(SubjectType subjectType) {
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("cache_used", "cache_reports_avg_time", "cache_reports_rate",
            "blocks_cached_rate", "blocks_uncached_rate", "num_blocks_failed_to_cache_rate",
            "num_blocks_failed_to_uncache_rate");

    return getHdfsAggregateDataNodeView(preAggs, subjectType);
  }

  private View.Builder getHdfsAggregateDataNodeRPC(SubjectType subjectType) {
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("rpc_processing_time_avg_time", "rpc_queue_time_avg_time",
            "rpc_call_queue_length", "rpc_num_open_connections", "rpc_received_bytes_rate",
            "rpc_sent_bytes_rate", "rpc_authentication_failures_rate",
            "rpc_authorization_failures_rate");

    return getHdfsAggregateDataNodeView(preAggs, subjectType);
  }

  private View.Builder getHdfsAggregateDataNodeLiveness(SubjectType subjectType) {
    // Liveness set, followed by GC time and pause plots in per-DataNode form.
    final ImmutableSet<String> preAggs =
        ImmutableSet.of("unexpected_exits_rate", "web_metrics_collection_duration", "jvm_gc_rate");

    final View.Builder view = getHdfsAggregateDataNodeView(preAggs, subjectType);

    view.addPlot(views.plots.buildDataNodeBasedPlot("jvm_gc_time_ms_rate").build());

    addHdfsPauseMetricPlots(view);

    return view;
  }

  private View.Builder getHdfsAggregateDataNodeView(Set<String> preAggs, SubjectType subjectType) {
    checkNotNull(preAggs);
    checkNotNull(subjectType);

    View.Builder ret = new View.Builder();
    // Iteration follows the insertion order of the Guava ImmutableSet passed by each caller.
    for (String metric : preAggs) {
      addHdfsAggregateDataNodeViewPlotsForMetric(ret, metric, subjectType, null);
    }
    return ret;
  }

  /**
   * Adds the aggregate plot and the per-DataNode plot for a metric.
   *
   * @param overrideUnit
   *          if non-null, then this string is the specific units for every plot
   *          generated.
   */
  private void addHdfsAggregateDataNodeViewPlotsForMetric(View.Builder view, String metric,
      SubjectType subjectType, @Nullable String overrideUnit) {
    checkNotNull(view);
    checkNotNull(metric);
    checkNotNull(subjectType);

    // Aggregate line first, then the per-DataNode plot, each carrying the unit override when one
    // is given.
    Plot.Builder plotB = views.plots.buildAggregateLineFromDataNodeMetric(metric, subjectType);

    if (null != overrideUnit) {
      plotB.setUnitOverride(overrideUnit);
    }

    view.addPlot(plotB.build());

    plotB = views.plots.buildDataNodeBasedPlot(metric);

    if (null != overrideUnit) {
      plotB.setUnitOverride(overrideUnit);
    }

    view.addPlot(plotB.build());
  }

  private View.Builder getHdfsBlockAndFileSection(SubjectType subjectType) {
    checkNotNull(subjectType);

    final View.Builder section = new View.Builder();

    // The capacity plot goes first
    section.addPlot(views.plots.HDFS_CAPACITY_BUILDER.build());

    // These counts follow in a fixed order, each plotted for the service subject.
    final ImmutableList<String> orderedOtherMetricIds =
        ImmutableList.of("block_capacity", "blocks_total", "blocks_with_corrupt_replicas",
            "excess_blocks", "missing_blocks", "pending_deletion_blocks",
            "pending_replication_blocks", "scheduled_replication_blocks", "under_replicated_blocks",
            "files_total");

    for (final String metric : orderedOtherMetricIds) {
      section.addPlot(views.plots.getSimplePlot(metric, subjectType));
    }

    return section;
  }

  /**
   * entityName is the section name and viewName the topic name. getView throws
   * IllegalArgumentException for an unknown section, and the whole library is rebuilt for each
   * lookup.
   */
  public View getChartsLibraryView(DbHost host, String entityName, String viewName) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(viewName);

    return getChartsLibrary(host).getView(entityName, viewName);
  }

  public View getChartsLibraryView(DbRole role, String entityName, String viewName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(viewName);

    return getChartsLibrary(role).getView(entityName, viewName);
  }

  /**
   * workloadUser is passed as the optional key of getChartsLibrary.
   */
  public View getChartsLibraryView(DbService service, String entityName, String viewName,
      @Nullable String workloadUser) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(viewName);

    return getChartsLibrary(service, workloadUser).getView(entityName, viewName);
  }

  /**
   * Per-entity lookup: entityName names the section, viewName the entity-type topic, and
   * entityInstance the concrete entity bound into the view.
   */
  public View getChartsLibraryView(DbHost host, String entityName, String entityInstance,
      String viewName) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityInstance);
    Preconditions.checkNotNull(viewName);

    return getChartsLibrary(host).getEntityView(entityName, viewName, entityInstance);
  }

  public View getChartsLibraryView(DbRole role, String entityName, String entityInstance,
      String viewName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityInstance);
    Preconditions.checkNotNull(viewName);

    return getChartsLibrary(role).getEntityView(entityName, viewName, entityInstance);
  }

  public View getChartsLibraryView(DbService service, String entityName, String entityInstance,
      String viewName, @Nullable String workloadUser) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityInstance);
    Preconditions.checkNotNull(viewName);

    return getChartsLibrary(service, workloadUser).getEntityView(entityName, viewName,
        entityInstance);
  }

  /**
   * False for the five listed service types and true for every other value, including null.
   */
  public boolean hasNewChartsLibrary(String serviceType) {
    return !("FLUME".equals(serviceType)
          || "HBASE".equals(serviceType)
          || "IMPALA".equals(serviceType)
          || "MAPREDUCE".equals(serviceType)
          || "YARN".equals(serviceType));
  }

  /**
   * Kept in line with getChartsLibrary(DbRole), which gives these two role kinds dedicated
   * libraries. Every other role takes the answer for its service type, so a FLUME role, for
   * example, gets false.
   */
  public boolean hasNewChartsLibrary(DbRole dbRole) {
    Preconditions.checkNotNull(dbRole);

    // DataNodes, and RegionServers from CDH 5 on, always use the new charts library; other
    // roles follow their service type.
    if (dbRole.getRoleType().equals("DATANODE")) {
      return true;
    } else if (dbRole.getRoleType().equals("REGIONSERVER") &&
        dbRole.getService().getServiceVersion().atLeast(CdhReleases.CDH5_0_0)) {
      return true;
    } else {
      return hasNewChartsLibrary(dbRole.getService().getServiceType());
    }
  }

  /**
   * The HDFS status page holds the capacity plot, the DataNode aggregate plots, the
   * health plot and the scary events plot.
   */
  private View getHdfsStatusPageView(SubjectType subjectType, Release version) {
    // Capacity, DataNode aggregates, health, then scary events.
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlot(views.plots.HDFS_CAPACITY_BUILDER.build())
        .addPlots(getHdfsAggregatesPlots())
        .addPlot(views.plots.getEntityHealthPlotBuilder(subjectType).build())
        .addPlot(views.plots.getScaryEventsPlot(subjectType))
        .build();
  }

  /**
   * DataNode aggregate metric ids shown on the HDFS status page.
   */
  private static final ImmutableList<String> HDFS_AGGREGATE_METRICS = ImmutableList.of(
      "total_bytes_read_rate_across_datanodes",
      "total_bytes_written_rate_across_datanodes",
      "total_blocks_read_rate_across_datanodes",
      "total_blocks_written_rate_across_datanodes",
      "total_xceivers_across_datanodes",
      "xceivers_across_datanodes",
      "packet_ack_round_trip_time_nanos_avg_time_across_datanodes",
      "send_data_packet_transfer_nanos_avg_time_across_datanodes",
      "send_data_packet_blocked_on_network_nanos_avg_time_across_datanodes",
      "flush_nanos_rate_across_datanodes",
      "flush_nanos_avg_time_across_datanodes",
      "alerts_rate_across_datanodes",
      "events_critical_rate_across_datanodes");

  /**
   * The hdfs aggregates.
   */
  private List<Plot> getHdfsAggregatesPlots() {
    // Each aggregate id is plotted for the HDFS service subject, in list order.
    List<Plot> ret = Lists.newArrayList();
    for (String metric :
        HDFS_AGGREGATE_METRICS) {
      ret.add(views.plots.getSimplePlot(metric, MonitoringTypes.HDFS_SUBJECT_TYPE));
    }
    return ret;
  }

  private View getSolrStatusPageView(SubjectType subjectType, Release version) {
    // Events, health, then the request handler and index plots built by views.plots.
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlot(views.plots.getNormalEventsPlot(subjectType))
        .addPlot(views.plots.getScaryEventsPlot(subjectType))
        .addPlot(views.plots.getEntityHealthPlotBuilder(subjectType).build())
        .addPlots(views.plots.buildSolrServicePageRequestHandlerPlots())
        .addPlots(views.plots.buildSolrServicePageIndexPlots())
        .build();
  }

  private View getAuthServiceStatusPageView(SubjectType subjectType, Release version) {
    // Login failure, login time and slow-login rates, role CPU time and health.
    return new View.Builder()
        .setName(getStatusViewName(subjectType.toString(), version.major()))
        .addPlot(views.plots.getSimplePlot("auth_service_login_failures_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("auth_service_login_time_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("auth_service_slow_logins_rate", subjectType))
        .addPlot(views.plots.SERVICE_ROLES_CPU_TIME)
        .addPlot(views.plots.getEntityHealthPlotBuilder(subjectType).build())
        .build();
  }

  /**
   * Home page plots.
   */
  public View getHomePageView() {
    // Landing page: cluster CPU on a fixed 0 to 100 axis, disk and network IO, and HDFS and IMPALA
    // plots set to hide when no series exist, so a cluster without those services shows no empty
    // chart.
    final String dataNodeBytesWritten = "total_bytes_written_rate_across_datanodes";
    final String dataNodeBytesRead = "total_bytes_read_rate_across_datanodes";
    final List<Plot> plots =
        ImmutableList.of(new Plot.Builder().setTsquery(
            "select cpu_percent_across_hosts where category = CLUSTER").setTitleResourceId(
            "message.plot.landing_page_cpu.title").setYmin(Double.valueOf(0.0)).setYmax(Double.valueOf(100.0)).build(),
            new Plot.Builder()
                    .setTsquery("select " +
                            "total_read_bytes_rate_across_disks, total_write_bytes_rate_across_disks " +
                            "where category = CLUSTER")
                    .setTitleResourceId("message.plot.landing_page_disk_io.title")
                    .setChartType(ChartType.STACKAREA).build(),
            new Plot.Builder()
                    .setTsquery("select " +
                            "total_bytes_receive_rate_across_network_interfaces, " +
                            "total_bytes_transmit_rate_across_network_interfaces " +
                            "where category = CLUSTER")
                    .setTitleResourceId("message.plot.landing_page_network_io.title")
                    .build(),
            new Plot.Builder()
                    .setTsquery(String.format("select %s, %s where category = SERVICE and serviceType = HDFS",
                            dataNodeBytesRead, dataNodeBytesWritten))
                    .setTitleResourceId("message.plot.landing_page_hdfs_io.title")
                    .setChartType(ChartType.STACKAREA)
                    .setHideIfNoSeries(true)
                    .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("HDFS"))
                    .build(),
            new Plot.Builder()
                    .setTsquery("select total_num_queries_rate_across_impalads where category = SERVICE and serviceType = IMPALA")
                    .setTitleResourceId("message.plot.landing_page_completed_impala_queries.title")
                    .setChartType(ChartType.STACKAREA)
                    .setHideIfNoSeries(true)
                    .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("IMPALA"))
                    .build()
        );

    // Warnings are suppressed for this view.
    return new View.Builder()
        .setPlots(plots)
        .setName(views.getHomePageViewName())
        .setSuppressWarnings(true)
        .build();
  }

  /**
   * Same shape as the home page, but every query is limited by clusterId=$CLUSTERID, the CPU chart
   * is stacked, and a MAPREDUCE running-jobs plot is added.
   */
  public View getClusterStatusPageView() {
    final String dataNodeBytesWritten = "total_bytes_written_rate_across_datanodes";
    final String dataNodeBytesRead = "total_bytes_read_rate_across_datanodes";
    final List<Plot> plots =
        ImmutableList.of(new Plot.Builder().setTsquery(
            "select cpu_percent_across_hosts where category = CLUSTER and clusterId = $CLUSTERID").setTitleResourceId(
            "message.plot.landing_page_cpu.title").setChartType(ChartType.STACKAREA).setYmin(Double.valueOf(0.0))
            .setYmax(Double.valueOf(100.0)).build(),
            new Plot.Builder()
                    .setTsquery("select " +
                            "total_read_bytes_rate_across_disks, total_write_bytes_rate_across_disks " +
                            "where category = CLUSTER and clusterId = $CLUSTERID")
                    .setTitleResourceId("message.plot.landing_page_disk_io.title")
                    .setChartType(ChartType.STACKAREA).build(),
            new Plot.Builder()
                    .setTsquery("select " +
                            "total_bytes_receive_rate_across_network_interfaces, " +
                            "total_bytes_transmit_rate_across_network_interfaces " +
                            "where category = CLUSTER and clusterId = $CLUSTERID")
                    .setTitleResourceId("message.plot.landing_page_network_io.title")
                    .build(),
            new Plot.Builder()
                    .setTsquery(String.format("select %s, %s where category = SERVICE and serviceType = HDFS and clusterId = $CLUSTERID",
                            dataNodeBytesRead, dataNodeBytesWritten))
                    .setTitleResourceId("message.plot.landing_page_hdfs_io.title")
                    .setChartType(ChartType.STACKAREA)
                    .setHideIfNoSeries(true)
                    .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("HDFS"))
                    .build(),
            new Plot.Builder()
                    .setTsquery("select jobs_running where category = SERVICE and serviceType = MAPREDUCE and clusterId = $CLUSTERID")
                    .setTitleResourceId("message.plot.landing_page_mapreduce_running_jobs.title")
                    .setChartType(ChartType.STACKAREA)
                    .setHideIfNoSeries(true)
                    .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("MAPREDUCE"))
                    .build(),
            new Plot.Builder()
                    .setTsquery("select total_num_queries_rate_across_impalads where category = SERVICE and serviceType = IMPALA and clusterId = $CLUSTERID")
                    .setTitleResourceId("message.plot.landing_page_completed_impala_queries.title")
                    .setChartType(ChartType.STACKAREA)
                    .setHideIfNoSeries(true)
                    .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("IMPALA"))
                    .build()
        );

    return new View.Builder()
        .setPlots(plots)
        .setName(views.getClusterStatusPageViewName())
        .setSuppressWarnings(true)
        .build();
  }
}
