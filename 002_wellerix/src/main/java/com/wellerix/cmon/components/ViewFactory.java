package com.wellerix.cmon.components;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseUtils;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.alarms.AlarmDescriptor;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.hive.HiveTestDescriptors;
import com.wellerix.cmon.kaiser.oozie.OozieTestDescriptors;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the status, report and detail views for services, roles, hosts and
 * health tests.
 */
@Component
public class ViewFactory {

  /**
   * Pairs a metric name with an optional display unit; a null unit means no override.
   */
  private static class MetricParams {
    private String metricName;
    private String unitOverride;

    public static MetricParams of(String metricName) {
      MetricParams params = new MetricParams();
      params.metricName = metricName;
      return params;
    }

    public static MetricParams of(String metricName, String unitOverride) {
      MetricParams params = of(metricName);
      params.unitOverride = unitOverride;
      return params;
    }

    public String getMetricName() {
      return metricName;
    }

    public String getUnitOverride() {
      return unitOverride;
    }

    public boolean hasUnitOverride() {
      return unitOverride != null;
    }
  }

  /**
   * Per-process metrics shown for a Solr server. An entry with "percent" overrides the unit of
   * that metric.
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

  public static final ImmutableList<String> SOLR_REQUEST_HANDLERS = ImmutableList.of(
      "query", "select", "update", "csv", "json_update", "luke", "ping",
      "real_time_get", "replication", "show_file", "solr_info", "system_info",
      "browse", "default"
  );

  public static final ImmutableList<String> SOLR_REQUEST_HANDLER_METRICS = ImmutableList.of(
      "requests_rate", "avg_time_per_request", "median_request_time",
      "avg_requests_per_second", "5min_rate_reqs_per_second",
      "15min_rate_reqs_per_second", "75th_pc_request_time", "95th_pc_request_time",
      "99th_pc_request_time", "999th_pc_request_time", "errors_rate", "time_rate",
      "timeouts_rate");

  private static Logger LOG = LoggerFactory.getLogger(ViewFactory.class);

  /**
   * Warnings go through a throttle that suppresses repeats within 30 minutes, so repeated lookups
   * do not flood the log.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  public final static String STATUS = "status";
  private final static String STATUS_VIEW_SUFFIX = "STATUS_VIEW";
  static public final Set<SubjectType> ALL_HS2_SUBJECT_TYPE = ImmutableSet.of(
      MonitoringTypes.HIVESERVER2_SUBJECT_TYPE,
      MonitoringTypes.HIVE_LLAP_HS2_SUBJECT_TYPE,
      MonitoringTypes.HIVE_ON_TEZ_HS2_SUBJECT_TYPE);

  /**
   * Matches versioned names such as "HDFS:7:STATUS_VIEW"; the version group is a single digit, so
   * a name built with a two-digit major version falls through to the unversioned pattern below.
   */
  private static final Pattern CDH_STATUS_VIEW_PATTERN = Pattern.compile("^(.+):(\\d):" + STATUS_VIEW_SUFFIX + "$");
  /**
   * Matches unversioned names such as "HOST:STATUS_VIEW". The greedy "(.+)" would also match a
   * versioned name, taking "HDFS:7" as the entity, so callers must try the versioned pattern
   * first.
   */
  private static final Pattern ENTERPRISE_STATUS_VIEW_PATTERN = Pattern.compile("^(.+):" + STATUS_VIEW_SUFFIX + "$");

  private final PredefinedViews views;
  private final ScmParamTrackerStore scmParamTrackerStore;

  @Autowired
  public ViewFactory(PredefinedViews views, ScmParamTrackerStore scmParamTrackerStore) {
    Preconditions.checkNotNull(views);
    Preconditions.checkNotNull(scmParamTrackerStore);
    this.views = views;
    this.scmParamTrackerStore = scmParamTrackerStore;
  }

  public PredefinedViews getPredefinedViews() {
    return views;
  }

  /**
   * Returns a View for the status page of a service.
   */
  public View getServiceStatusPageView(DbService service) {
    Preconditions.checkNotNull(service);
    return getServiceStatusPageView(service.getServiceType(), service.getServiceVersion());
  }

  /**
   * Returns a View for the status page of a service.
   */
  public View getServiceStatusPageView(String serviceType, Release version) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(version);
    // Service types with no subject type still get a view, empty except for its standard name, so
    // callers do not have to handle null.
    SubjectType subjectType = SubjectType.fromServiceType(serviceType);
    if (subjectType == null) {
      return new View.Builder().setName(getStatusViewName(serviceType, version.major())).build();
    }
    // Services with a custom page are matched by exact, case-sensitive type name. All others fall
    // through to the predefined view for the major version.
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
    // Before CDH 5.5.0, Hue uses the predefined view.
    if (serviceType.equals("HUE") && version.atLeast(CdhReleases.CDH5_5_0)) {
      return getHueStatusPageView(subjectType, version);
    }
    if (serviceType.equals("SOLR")) {
      return getSolrStatusPageView(subjectType, version);
    }
    if (serviceType.equals("AUTH")) {
      return getAuthServiceStatusPageView(subjectType, version);
    }
    return views.getStatusPageView(subjectType, version.major());
  }

  /**
   * Returns exhaustive views associated with a particular service.
   */
  public ImmutableList<View> getServiceExhaustiveViews(DbService service) {
    Preconditions.checkNotNull(service);
    return getServiceExhaustiveViews(service.getServiceType(), service.getServiceVersion().major());
  }

  /**
   * Returns exhaustive views associated with a particular service.
   */
  public ImmutableList<View> getServiceExhaustiveViews(String serviceType, long version) {
    Preconditions.checkNotNull(serviceType);
    SubjectType subjectType = SubjectType.fromServiceType(serviceType);
    // An unknown service type has no exhaustive views, which gives an empty list rather than null.
    if (subjectType == null) {
      return ImmutableList.of();
    }
    return views.getExhaustiveView(subjectType, version);
  }

  public View getRoleStatusPageView(DbRole role) {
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
    SubjectType subjectType = SubjectType.fromRoleType(serviceType, roleType);
    // An unknown role still gets a named empty view, built from the combined service and role
    // string.
    if (subjectType == null) {
      return new View.Builder()
          .setName(getStatusViewName(
              SubjectType.toString(serviceType, roleType),
              version.major()))
          .build();
    }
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
    // These branches key on the resolved subject type rather than on the type strings, so every
    // role that maps to the subject type is covered. All HiveServer2 variants share one page
    // through ALL_HS2_SUBJECT_TYPE.
    if (MonitoringTypes.HUE_SERVER_SUBJECT_TYPE.equals(subjectType) && version.atLeast(CdhReleases.CDH5_5_0)) {
      return getHueServerStatusPageView(subjectType, version);
    }
    if (MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE.equals(subjectType)) {
      return getHiveMetastoreStatusPageView(subjectType, version);
    }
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
    // Before CDH 7.1.1, Ranger usersync and tagsync fall through to the predefined view.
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
    // Every SPECTRUMSCALE role shares one page, whatever its role type.
    if (serviceType.equals("SPECTRUMSCALE")) {
      return getSpectrumScaleRoleStatusPageView(subjectType, version);
    }
    return views.getStatusPageView(subjectType, version.major());
  }

  /**
   * Returns the exhaustive views associated with a particular role. */
  public ImmutableList<View> getRoleExhaustiveViews(DbRole role) {
    Preconditions.checkNotNull(role);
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
    if (subjectType == null) {
      return ImmutableList.of();
    }
    return views.getExhaustiveView(subjectType, version);
  }

  /**
   * Returns a View for the status page of a host.
   */
  public View getHostStatusPageView() {
    // -1 selects the unversioned host view, matching the "HOST:STATUS_VIEW" form of
    // getStatusViewName.
    return views.getStatusPageView(MonitoringTypes.HOST_SUBJECT_TYPE, -1l);
  }

  /** A standard definition of the name of the status page view */
  public static String getStatusViewName(String entity, long version) {
    // -1 marks a view with no version, giving "ENTITY:STATUS_VIEW"; any other value gives, for
    // example, "HDFS:7:STATUS_VIEW". The entity is upper-cased, so the name patterns above only
    // see upper-case entities from here.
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
    Preconditions.checkNotNull(viewName);
    if (views.getHomePageViewName().equals(viewName)) {
      return I18n.t("message.view.landing_page_view.name");
    } else if (views.getClusterStatusPageViewName().equals(viewName)) {
      return I18n.t("message.view.cluster_status_page_view.name");
    }
    // The versioned pattern must be tried before the unversioned one, since the unversioned
    // pattern would also accept "HDFS:7:STATUS_VIEW" with "HDFS:7" as the entity.
    Matcher m = CDH_STATUS_VIEW_PATTERN.matcher(viewName);
    if (m.matches()) {
      String entity = m.group(1);
      String version = m.group(2);
      // An entity string with no known entity type is shown as it stands rather than failing.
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
    // Throttled because this can run for each view name on every page render; the raw name is
    // returned so the caller still has something to show.
    THROTTLED_LOG.warn("Unable to determine display name for status page view {}", viewName);
    return viewName;
  }

  /**
   * Reverses getStatusViewName. Returns null when the name matches neither pattern or the subject
   * type is neither host, role nor service. A name that matches a pattern but has an unknown
   * entity throws NullPointerException from the precondition rather than returning null.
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
      subjectType = SubjectType.fromString(entity);
      Preconditions.checkNotNull(subjectType, viewName + " produced unexpected entity string: " + entity);
      // Only one digit is captured, so this parse cannot overflow.
      version = Long.valueOf(m.group(2));
    }
    // This is reached only when the versioned pattern did not match, because a match with an
    // unknown entity has already thrown above.
    if (subjectType == null) {
      // Try Enterprise pattern
      m = ENTERPRISE_STATUS_VIEW_PATTERN.matcher(viewName);
      if (m.matches()) {
        String entity = m.group(1);
        subjectType = SubjectType.fromString(entity);
        Preconditions.checkNotNull(subjectType, viewName + " produced unexpected entity string: " + entity);
        // -1 is the same no-version marker that getStatusViewName and getHostStatusPageView use.
        version = -1l;
      }
    }
    if (subjectType != null && version != null) {
      // Host views have no version, so any version parsed from the name is ignored here.
      if (subjectType.isHostSubjectType()) {
        return getHostStatusPageView();
      } else if (subjectType.isRoleSubjectType()) {
        return getRoleStatusPageView(subjectType.getAssociatedServiceType(),
            subjectType.getAssociatedRoleType(), ReleaseUtils.getReleaseForMajorVersion(version));
      } else if (subjectType.isServiceSubjectType()) {
        return getServiceStatusPageView(subjectType.getAssociatedServiceType(), ReleaseUtils.getReleaseForMajorVersion(version));
      }
    }
    return null;

  }

  public View getHBaseReportView(TimeSeriesEntityType type, String serviceName, LDBTimeSeriesRollup desiredRollup, boolean mustUseDesiredRollup) {
    return views.getHBaseReportView(type, serviceName, desiredRollup, mustUseDesiredRollup);
  }

  public View getWorkAggregatesReportView(DbService service, TimeSeriesEntityType aggregationTarget, Work.WorkType workType, LDBTimeSeriesRollup desiredRollup, boolean mustUseDesiredRollup) {
    return views.getWorkAggregatesReportView(service, aggregationTarget, workType, desiredRollup, mustUseDesiredRollup);
  }

  /**
   * Returns null when no detail view applies. The check order matters: the file-descriptor suffix
   * wins over the alarm check, and an alarm descriptor with a null config falls through to the
   * later checks.
   */
  public View getViewForHealthTestDetailsPage(HealthTestDescriptor descriptor, AlarmConfig alarmConfig) {
    Preconditions.checkNotNull(descriptor);
    if (descriptor.getUniqueName().endsWith("_FILE_DESCRIPTOR")) {
      return new View.Builder().setPlots(ImmutableList.of(
          views.plots.getSimplePlot("fd_open", descriptor.getSubjectScope()))).build();
    } else if (descriptor.isAlarm() && null != alarmConfig) {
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

  private View generateAlarmView(HealthTestDescriptor descriptor, AlarmConfig alarmConfig) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkArgument(descriptor.isAlarm());
    Preconditions.checkNotNull(alarmConfig);
    // The config must belong to this alarm; a mismatch throws IllegalStateException instead of
    // plotting another alarm's conditions.
    Preconditions.checkState(alarmConfig.getTriggerName().equals(descriptor.getAlarmName()));
    ImmutableList.Builder<Plot> b = ImmutableList.builder();
    try {
      AlarmDescriptor alarmDescriptor = new AlarmDescriptor(alarmConfig);
      Set<String> tsqueries = alarmDescriptor.getAlarm().getTsqueryAlarmConditions();
      // Plot titles number the conditions from 1, in the iteration order of the query set.
      int conditionIndex = 1;
      // We create one plot for every condition from the alarm.
      for (String tsquery : tsqueries) {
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
      // When the conditions cannot be parsed, the result is null rather than an empty view, and
      // the caller sees the same result as when no view applies.
      return null;
    }

    return new View.Builder().setPlots(b.build()).build();
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE)
  public static class Topic {
    private final String name;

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
      // The display name is looked up on every call from the key "message.topic." plus the name,
      // so each topic name needs a matching message entry.
      return I18n.t("message.topic." + name);
    }

    public static class Builder {
      private String name;

      public Builder setName(String name) {
        Preconditions.checkNotNull(name);
        this.name = name;
        return this;
      }

      /**
       * A builder whose name was never set fails here, because the Topic constructor rejects a
       * null name.
       */
      public Topic build() {
        return new Topic(name);
      }
    }
  }
}
