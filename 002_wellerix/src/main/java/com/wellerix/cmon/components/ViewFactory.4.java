package com.wellerix.cmon.components;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.base.Preconditions;
import org.springframework.stereotype.Component;

@Component
public class ViewFactory {
  private final PredefinedViews views;

  private void addServiceMonitorStorageSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    // Only the management service and the service monitor role itself are accepted. The else
    // branch below can only throw if this check is loosened.
    Preconditions.checkState(subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE));

    String entityFilter;
    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      // At the management service level, the filter narrows to the SERVICEMONITOR role inside the
      // service named by $SERVICENAME. The role-level filter would select the wrong entity here.
      entityFilter = "where serviceName=$SERVICENAME and roleType = SERVICEMONITOR";
    } else if (subjectType.equals(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE)) {
      // When viewing the role directly, the subject type's own filter already scopes the plots to
      // that role.
      entityFilter = views.plots.getEntityFilter(subjectType);
    } else {
      throw new UnsupportedOperationException(subjectType.toString() + " not supported.");
    }

    // The LevelDB storage plots are fixed fields and ignore entityFilter. Only the pipeline plots
    // use the filter chosen above.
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
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    // The "status" section is added first and left empty, with no plots. Every charts library here
    // starts with it, so section order stays the same across role types.
    builder.addSingleTopicSection("status", new View.Builder());
    // The storage section relies on the role subject type to pick the role-scoped filter. Passing
    // MGMT here would instead use the $SERVICENAME filter.
    addServiceMonitorStorageSection(builder, MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE);
    addEventPublicationSection(builder, MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE);
    // Default role sections go last, after the role-specific sections.
    addDefaultRoleChartSections(role, MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE, builder);
    return builder.build();
  }

  private void addHostMonitorStorageSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    // This enforces the same contract as the service monitor variant: only MGMT or the host
    // monitor role. The section id and metrics differ.
    Preconditions.checkState(subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE));

    String entityFilter;
    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      // At the MGMT level, the filter narrows to the HOSTMONITOR role of $SERVICENAME.
      entityFilter = "where serviceName=$SERVICENAME and roleType = HOSTMONITOR";
    } else if (subjectType.equals(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE)) {
      entityFilter = views.plots.getEntityFilter(subjectType);
    } else {
      throw new UnsupportedOperationException(subjectType.toString() + " not supported.");
    }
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
    // This accepts only MGMT or the event server role, so other subject types fail here before any
    // section is added.
    Preconditions.checkState(subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE));

    String entityFilter;
    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      entityFilter = "where serviceName=$SERVICENAME and roleType = EVENTSERVER";
    } else if (subjectType.equals(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE)) {
      entityFilter = views.plots.getEntityFilter(subjectType);
    } else {
      throw new UnsupportedOperationException(subjectType.toString() + " not supported.");
    }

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
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    // The event server gets no event publication section, unlike the service and host monitors.
    addEventServerStorageSection(builder, MonitoringTypes.EVENTSERVER_SUBJECT_TYPE);
    addDefaultRoleChartSections(role, MonitoringTypes.EVENTSERVER_SUBJECT_TYPE, builder);
    return builder.build();
  }

  private void addNavigatorStorageSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    // This accepts only MGMT or the navigator role.
    Preconditions.checkState(subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.NAVIGATOR_SUBJECT_TYPE));

    String entityFilter;
    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      entityFilter = "where serviceName=$SERVICENAME and roleType = NAVIGATOR";
    } else if (subjectType.equals(MonitoringTypes.NAVIGATOR_SUBJECT_TYPE)) {
      entityFilter = views.plots.getEntityFilter(subjectType);
    } else {
      throw new UnsupportedOperationException(subjectType.toString() + " not supported.");
    }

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
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    // Navigator also skips the event publication section.
    addNavigatorStorageSection(builder, MonitoringTypes.NAVIGATOR_SUBJECT_TYPE);
    addDefaultRoleChartSections(role, MonitoringTypes.NAVIGATOR_SUBJECT_TYPE, builder);
    return builder.build();
  }

  /**
   * This picks how ZooKeeper server charts are scoped: a single role, a rollup across the service,
   * or per-role lines across the service.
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
    // SERVER and SERVICE_COMPARISON both plot per-role metrics and differ only in entity filter.
    // SERVICE_AGGREGATE reads the service-level rollup, so "data_size" becomes
    // "data_size_across_servers".
    switch(type) {
      case SERVER:
      case SERVICE_COMPARISON:
        return metricName;
      case SERVICE_AGGREGATE:
        return metricName + "_across_servers";
      // This is only reachable if a constant is added to ZookeeperServerViewType without a case
      // here.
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

    // The "total_" plot goes in before the base metric, so aggregate charts list the total first.
    // For example, "open_connections" in SERVICE_AGGREGATE yields
    // "total_open_connections_across_servers", then "open_connections_across_servers".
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
    // The filter picks which entities a plot covers. SERVER uses the role's own filter.
    // SERVICE_COMPARISON covers every SERVER role in the service, one line per role.
    // SERVICE_AGGREGATE uses the service's filter together with the "_across_servers" metrics.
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
    addZookeeperPlotWithOptionalTotal(builder, "open_connections", type, entityFilter);
    addZookeeperPlotWithOptionalTotal(builder, "outstanding_requests", type, entityFilter);
    // This adds a second plain outstanding_requests plot right after the one from
    // addZookeeperPlotWithOptionalTotal. In SERVICE_AGGREGATE both read
    // "outstanding_requests_across_servers". Latency metrics never get a "total_" companion.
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

    // Adds the fsync plot only for releases that report it: 5.14.x with patch 5 or higher, any 5.x
    // at least 5.15.1, or anything at least 6.1.0. For example, 5.14.4 gets no plot, while 5.14.5,
    // 5.15.1 and 6.1.0 each get one. The 5.15.0 release and 6.0.x fall outside every clause. The
    // major() == 5 guard keeps a 6.0.x release from matching through the patch clause.
    if ((version.major() == 5 &&
            ((version.minor() == 14 && version.patch() >= 5) ||
             version.atLeast(CdhReleases.CDH5_15_1)))
        || version.atLeast(CdhReleases.CDH6_1_0)) {
      builder.addPlot(views.plots.getSimplePlotWithEntityFilter(
          getZookeeperServerMetric(type, "fsync_threshold_exceed_rate"), entityFilter));
    }

    // The client response size metrics are added only from 6.1.0 on, with no 5.x backport clause,
    // unlike the fsync check above.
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
    // A role page always uses SERVER scope. The version comes from the owning service, which gates
    // the version-dependent plots.
    builder.addSingleTopicSection("zookeeperServer",
        getZookeeperServerSectionViewBuilder(ZookeeperServerViewType.SERVER,
            role.getService().getServiceVersion()));
    // Default sections use SERVER_SUBJECT_TYPE, the ZooKeeper server role type.
    addDefaultRoleChartSections(role, MonitoringTypes.SERVER_SUBJECT_TYPE, builder);
    return builder.build();
  }

  /**
   * Every plot here uses a literal HUE_SERVER filter over $SERVICENAME, regardless of subjectType.
   * Only the view name depends on subjectType.
   */
  private View getHueStatusPageView(SubjectType subjectType, Release version) {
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

  /**
   * This is the service-level library. Plots filter HUE_SERVER roles by $SERVICENAME, and the
   * library ends with an events section instead of the default role sections.
   */
  private ChartsLibrary getHueChartsLibrary(DbService service) {
    Preconditions.checkNotNull(service);
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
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
    // The events section uses the Hue service subject type, not the server role type.
    addEventsSection(builder, MonitoringTypes.HUE_SUBJECT_TYPE);
    return builder.build();
  }

  /**
   * The first plot is filtered by the given subjectType, while the remaining Hue plots are pinned
   * to HUE_SERVER_SUBJECT_TYPE.
   */
  private View getHueServerStatusPageView(SubjectType subjectType, Release version) {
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

  /**
   * This is the role-level counterpart to getHueChartsLibrary. It uses role-type filters and adds
   * one auth timer topic per auth backend.
   */
  private ChartsLibrary getHueServerChartsLibrary(DbRole role) {
    ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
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
    // Default role sections come after the hueServer section.
    addDefaultRoleChartSections(role, MonitoringTypes.HUE_SERVER_SUBJECT_TYPE, builder);
    return builder.build();
  }
}
