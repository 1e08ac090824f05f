package com.wellerix.cmon.components;
import com.wellerix.cmf.tsquery.QueryBuilder;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.charts.Plot;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

/**
 * This class is a repository for predefined plots (charts).
 */
@Component
public class PredefinedPlots {

  /**
   * HTable Report Metrics.
   */
  private static ImmutableList<String> HTABLE_REPORTS_METRICS = ImmutableList.<String>builder()
      .addAll(HBASE_REPORTS_METRICS)
      .add("raw_size")
      .build();

  /**
   * HNamespace Report Metrics.
   */
  private static ImmutableList<String> HNAMESPACE_REPORTS_METRICS = ImmutableList.<String>builder()
      .addAll(HBASE_REPORTS_METRICS)
      .add("total_raw_size_across_htables")
      .build();
  /**
   * The order of these handlers sets the order of the plots built from them.
   */
  private ImmutableList<String> SOLR_STATUS_PAGE_REQUEST_HANDLERS = ImmutableList.of("select", "query", "update");

  /**
   * Values are format strings filled with a request handler name. A value may list several
   * comma-separated metrics, which all go into one select clause and so onto one chart.
   */
  private ImmutableMap<String, String> SOLR_STATUS_PAGE_REQUEST_HANDLER_METRICS = ImmutableMap.of(
      "requests_rate", "total_%1$s_requests_rate_across_solr_replicas, %1$s_requests_rate_across_solr_replicas",
      "avg_time_per_request", "%1$s_avg_time_per_request_across_solr_replicas");

  /**
   * Each name is wrapped into "total_<name>_across_solr_replicas" and, on the service page,
   * "<name>_across_solr_replicas".
   */
  private ImmutableList<String> SOLR_STATUS_PAGE_INDEX_METRICS = ImmutableList.of("index_size", "num_docs");

  /**
   * Builds the metric part of a resource-management select clause for one subject type. The last
   * flag chooses between a per-role aggregate and the raw metric name.
   */
  private interface MetricExpressionBuilder {
    public String getMetricExpression(SubjectType type, boolean factorInCgroups, boolean showPerReplicaMetrics);
  }

  /**
   * Returns one plot per pair of request handler and query entry, so the list size is the handler
   * count times the query map size. The plots are rebuilt on every call.
   */
  public List<Plot> buildAllCollectionsRequestHandlerStatsPlots() {
    List<Plot> allPlots = Lists.newArrayList(); // [multiple plots for each request_handler]
    for (String requestHandler : SOLR_STATUS_PAGE_REQUEST_HANDLERS) {
      // Creates 1 plot per request handler and metric.

      for (Map.Entry<String, String> metricNameQueryPair : SOLR_ALL_COLLECTION_PAGE_REQUEST_HANDLER_QUERIES.entrySet()) {
        String metricName = metricNameQueryPair.getKey();
        // Each value in SOLR_ALL_COLLECTION_PAGE_REQUEST_HANDLER_QUERIES is a format string whose
        // %s or %1$s slots take the handler name, so one map entry yields one plot per handler.
        String metricQuery = String.format(metricNameQueryPair.getValue(), requestHandler);

        Plot metricPlot = new Plot.Builder()
            .setChartType(Plot.ChartType.LINE)
            .setTitleResourceId("message.plot.solr.all_collections.request_handler." + requestHandler + "_" + metricName + ".title")
            .setDescriptionResourceId("message.plot.solr.all_collections.request_handler." + requestHandler + "_" + metricName + ".description")
            .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
            .setTsquery(metricQuery)
            .build();
          allPlots.add(metricPlot);
      }
    }
    return allPlots;
  }

  public List<Plot> buildSolrCollectionIndexPlots(String collection) {
    // Checked up front because null would otherwise be joined into the query as the text "null".
    Preconditions.checkNotNull(collection);

    List<Plot> allPlots = Lists.newArrayList(); // [multiple plots for each metric]

    for (String metric : SOLR_STATUS_PAGE_INDEX_METRICS) {
      // The collection name is joined into the query as is, without quoting or escaping. The query
      // keeps $SERVICENAME as a literal placeholder.
      String metricTsQuery = "select total_" + metric + "_across_solr_replicas" +
          " where solrCollectionName = " + collection + " and serviceName = $SERVICENAME";

      Plot metricPlot = new Plot.Builder()
          .setChartType(Plot.ChartType.LINE)
          .setTitleResourceId("message.plot.solr.collection.total_" + metric + ".title")
          .setDescriptionResourceId("message.plot.solr.collection.total_" + metric + ".description")
          .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
          .setTsquery(metricTsQuery)
          .setScale(Plot.Scale.LOG)
          .build();

      allPlots.add(metricPlot);
    }
    return allPlots;
  }

  public List<Plot> buildSolrCollectionRequestHandlerPlots(String collection) {
    Preconditions.checkNotNull(collection);

    List<Plot> allPlots = Lists.newArrayList(); // [multiple plots for each request_handler]
    for (String requestHandler : SOLR_STATUS_PAGE_REQUEST_HANDLERS) {
      // Creates 1 plot per request handler and metric:
      // 1. Rate per second for request handler, 2. Average time per request per request_handler.

      for (Map.Entry<String, String> metricPair : SOLR_STATUS_PAGE_REQUEST_HANDLER_METRICS.entrySet()) {
        String metric = metricPair.getKey();
        // The format uses the indexed %1$s, so a single argument fills every slot. For "select"
        // and "requests_rate" this gives "total_select_requests_rate_across_solr_replicas,
        // select_requests_rate_across_solr_replicas".
        String metricFields = String.format(metricPair.getValue(), requestHandler);

        // Unlike the index plots, this query also restricts on category=SOLR_COLLECTION.
        String metricTsQuery = "select " + metricFields +
            " where solrCollectionName = " + collection + " and category=SOLR_COLLECTION and serviceName = $SERVICENAME";

        Plot metricPlot = new Plot.Builder()
            .setChartType(Plot.ChartType.LINE)
            .setTitleResourceId("message.plot.solr.collection.request_handler." + requestHandler + "_" + metric + ".title")
            .setDescriptionResourceId("message.plot.solr.collection.request_handler." + requestHandler + "_" + metric + ".description")
            .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
            .setTsquery(metricTsQuery)
            .build();
        allPlots.add(metricPlot);
      }
    }
    return allPlots;
  }

  public List<Plot> buildSolrCollectionCacheHitratioPlots(String collection) {
    Preconditions.checkNotNull(collection);

    List<Plot> allPlots = Lists.newArrayList();
    // Creates 1 plot which contains all the cache stats

    String metricTsQuery = "select " +
        "document_cache_hitratio_across_solr_replicas, " +
        "query_result_cache_cumulative_hitratio_across_solr_replicas, " +
        "filter_cache_hitratio_across_solr_replicas, " +
        "field_value_cache_hitratio_across_solr_replicas " +
        "where solrCollectionName = " + collection + " and category=SOLR_COLLECTION";

    Plot metricPlot = new Plot.Builder()
        .setChartType(Plot.ChartType.LINE)
        .setTitleResourceId("message.plot.solr.collection.cache_hitratios" + ".title")
        .setDescriptionResourceId("message.plot.solr.collection.cache_hitratios" + ".description")
        .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
        .setTsquery(metricTsQuery)
        .build();
    allPlots.add(metricPlot);

    return allPlots;
  }

  public List<Plot> buildSolrServicePageRequestHandlerPlots() {
    List<Plot> allPlots = Lists.newArrayList(); // [multiple plots for each request_handler]
    for (String requestHandler : SOLR_STATUS_PAGE_REQUEST_HANDLERS) {
      // Creates 1 plot per request handler and metric:
      // 1. Rate per second for request handler, 2. Average time per request per request_handler.
      for (Map.Entry<String, String> metricPair : SOLR_STATUS_PAGE_REQUEST_HANDLER_METRICS.entrySet()) {
        String metric = metricPair.getKey();
        String metricFields = String.format(metricPair.getValue(), requestHandler);

        String metricTsQuery = "select " + metricFields + " where category = SERVICE and serviceName = $SERVICENAME";
        Plot metricPlot = new Plot.Builder()
            .setChartType(Plot.ChartType.LINE)
            .setTitleResourceId("message.plot.solr.service.request_handler." + requestHandler + "_" + metric + ".title")
            .setDescriptionResourceId("message.plot.solr.service.request_handler." + requestHandler + "_" + metric + ".description")
            .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
            .setTsquery(metricTsQuery)
            .build();

        allPlots.add(metricPlot);
      }
    }
    return allPlots;
  }

  public List<Plot> buildSolrServicePageIndexPlots() {
    List<Plot> allPlots = Lists.newArrayList(); // [multiple plots for each metric]
    for (String metric : SOLR_STATUS_PAGE_INDEX_METRICS) {
      // There is no space after the comma. The service total and the per-replica series are drawn
      // on the same chart.
      String metricTsQuery = "select total_" + metric + "_across_solr_replicas," + metric + "_across_solr_replicas where category = SERVICE and serviceName = $SERVICENAME";
      Plot metricPlot = new Plot.Builder()
          .setChartType(Plot.ChartType.LINE)
          .setTitleResourceId("message.plot.solr.service.total_" + metric + ".title")
          .setDescriptionResourceId("message.plot.solr.service.total_" + metric + ".description")
          .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
          .setTsquery(metricTsQuery)
          .build();
      allPlots.add(metricPlot);
    }
    return allPlots;
  }

  /**
   * SMALL and MEDIUM cardinality types get a stacked area chart. Every other cardinality,
   * including any added later, falls through to a histogram.
   */
  private Plot.ChartType getReportChartType(TimeSeriesEntityType type) {
    Preconditions.checkNotNull(type);
    if (type.getWorstExpectedCardinality().equals(TimeSeriesEntityType.Cardinality.SMALL) ||
        type.getWorstExpectedCardinality().equals(TimeSeriesEntityType.Cardinality.MEDIUM)) {
      return Plot.ChartType.STACKAREA;
    }
    return Plot.ChartType.HISTOGRAM;
  }

  /**
   * Create HBase plots
   * @param type Entity type
   * @param serviceName HBase Service Name
   * @param tablePlot Whether to build a table plot
   * @param desiredRollup Desired Rollup
   * @param mustUseDesiredRollup Is Desired Rollup Requested By User?
   * @return Returns plot object
   */
  public Plot buildHBaseReportPlot(TimeSeriesEntityType type,
                                   String serviceName,
                                   boolean tablePlot,
                                   LDBTimeSeriesRollup desiredRollup,
                                   boolean mustUseDesiredRollup) {
    Preconditions.checkNotNull(type);
    // Only namespace and table entity types are accepted, because only these two have a metric
    // list in this class.
    Preconditions.checkArgument(type.equals(MonitoringTypes.HNAMESPACE_ENTITY_TYPE)
        || type.equals(MonitoringTypes.HTABLE_ENTITY_TYPE));
    Preconditions.checkNotNull(serviceName);

    // TABLE is used when tablePlot is true. Otherwise the chart type comes from the entity type's
    // expected cardinality.
    Plot.ChartType chartType = Plot.ChartType.TABLE;    // Default. Can be overriden by caller.
    if (!tablePlot) {
      chartType = getReportChartType(type);
    }

    String tsquery;
    if (type.equals(MonitoringTypes.HNAMESPACE_ENTITY_TYPE)) {
      tsquery = QueryBuilder.buildQueryForTypeAndMetricExpressions(HNAMESPACE_REPORTS_METRICS, serviceName, type);
    } else { // Check for htable type so that we exclude system tables from reports.
      // The filter is appended after the built query, so it is added to whatever where clause
      // QueryBuilder produces. It applies only to tables, not namespaces.
      tsquery = QueryBuilder.buildQueryForTypeAndMetricExpressions(HTABLE_REPORTS_METRICS, serviceName, type) +
          " and systemTable = false";
    }
    Plot plot = new Plot();
    plot.setChartType(chartType);
    // Faceting by metric expression puts each metric in its own facet.
    plot.setFacetting("metricExpression");    // Use programmatic string instead of message
    plot.setTableLayout(Plot.TableLayout.ENTITY_METRIC);
    plot.setTsquery(tsquery);
    plot.setDesiredRollup(desiredRollup);
    plot.setMustUseDesiredRollup(mustUseDesiredRollup);
    return plot;
  }

  public Plot buildWorkReportPlot(List<String> metrics,
                                  String serviceName,
                                  TimeSeriesEntityType aggregationTarget,
                                  boolean tablePlot,
                                  LDBTimeSeriesRollup desiredRollup,
                                  boolean mustUseDesiredRollup) {
    // The metrics list is only checked for null. An empty list is passed on to QueryBuilder as is.
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(aggregationTarget);

    Plot.ChartType chartType = Plot.ChartType.TABLE;    // Default. Can be overriden by caller.
    if (!tablePlot) {
      chartType = getReportChartType(aggregationTarget);
    }

    Plot plot = new Plot();
    plot.setChartType(chartType);
    plot.setFacetting("metricExpression");    // Use programmatic string instead of message
    plot.setTableLayout(Plot.TableLayout.ENTITY_METRIC);
    plot.setTsquery(QueryBuilder.buildQueryForTypeAndMetricExpressions(metrics, serviceName, aggregationTarget));
    plot.setDesiredRollup(desiredRollup);
    plot.setMustUseDesiredRollup(mustUseDesiredRollup);
    return plot;
  }

  /**
   * The cgroup prefix takes precedence: descendant-process metrics are used only when cgroupsBased
   * is false. The "_with_descendants" variant must exist in the current schema, or the lookup
   * result is dereferenced without a check.
   */
  private static String getCgroupsBasedMetricExpression(SubjectType subjectType, MetricEnum metricEnum,
                                                        boolean cgroupsBased, boolean aggregate) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(metricEnum);

    MetricInfo metricInfo = MetricSchema.getCurrentSchema().getMetricInfo(metricEnum);
    String baseMetric = metricInfo.getNameForUserFacingReadPath();

    if (cgroupsBased) {
      baseMetric = "cgroup_" + baseMetric;
    } else if (subjectType.getCollectDescendantProcessMetrics()) {
      baseMetric = MetricSchema.getCurrentSchema().getMetricInfoByName(metricInfo.getName() + "_with_descendants").getNameForUserFacingReadPath();
    }

    if (aggregate) {
      // The role type is lowercased and pluralised with "s". For a base metric "cpu_user" and a
      // role type "DATANODE", this gives "total_cpu_user_across_datanodes".
      return String.format("total_%s_across_%ss", baseMetric,
          subjectType.getAssociatedRoleType().toString().toLowerCase());
    } else {
      return baseMetric;
    }
  }

  /**
   * Same naming as the cgroup variant, but always uses the metric's read-path name with no cgroup
   * or descendant change.
   */
  private static String getNonCgroupRmanMetricExpression(SubjectType subjectType, MetricInfo metric,
                                                        boolean aggregate) {
    if (aggregate) {
      return String.format("total_%s_across_%ss", metric.getNameForUserFacingReadPath(),
          subjectType.getAssociatedRoleType().toString().toLowerCase());
    } else {
      return metric.getNameForUserFacingReadPath();
    }
  }

  private static class CpuMetricExpressionBuilder implements MetricExpressionBuilder {
    @Override
    public String getMetricExpression(SubjectType subjectType, boolean factorInCgroups, boolean showPerReplicaMetrics) {
      Preconditions.checkNotNull(subjectType);

      String cpuUserExpression = getCgroupsBasedMetricExpression(subjectType, MetricEnum.TOTAL_CPU_USER,
          factorInCgroups, showPerReplicaMetrics);
      String cpuSystemExpression = getCgroupsBasedMetricExpression(subjectType, MetricEnum.TOTAL_CPU_SYSTEM,
          factorInCgroups, showPerReplicaMetrics);
      // The sum is turned into a percentage of all cores. getClusterFact falls back to 1 in the
      // query, so a missing core count does not divide by zero.
      return String.format("(%s + %s) / getClusterFact(numCores, 1) * 100", cpuUserExpression, cpuSystemExpression);
    }
  }

  private static class GenericMetricExpressionBuilder implements MetricExpressionBuilder {
    private final MetricInfo metric;

    public GenericMetricExpressionBuilder(MetricEnum metric) {
      // The metric info is looked up once, when the builder is created, from whatever schema is
      // current at that time.
      this.metric = MetricSchema.getCurrentSchema().getMetricInfo(metric);
    }

    @Override
    public String getMetricExpression(SubjectType subjectType, boolean factorInCgroups, boolean showPerReplicaMetrics) {
      Preconditions.checkNotNull(subjectType);
      return getNonCgroupRmanMetricExpression(subjectType, metric, showPerReplicaMetrics);
    }
  }

  private String getRmanSelectClause(MetricExpressionBuilder expressionBuilder, List<SubjectType> subjectTypes,
                                     boolean factorInCgroups, boolean showPerReplicaMetrics, boolean showLastValue) {
    Preconditions.checkNotNull(expressionBuilder);
    Preconditions.checkNotNull(subjectTypes);
    // At least one subject type is required, because the non-aggregate branch reads element 0.
    Preconditions.checkArgument(subjectTypes.size() > 0);

    StringBuilder builder = new StringBuilder("select ");
    // When aggregation is off, only the first subject type is used and the rest of the list is
    // ignored.
    if (!showPerReplicaMetrics) {
      if (showLastValue) {
        builder.append("last(");
      }
      builder.append(expressionBuilder.getMetricExpression(subjectTypes.get(0), factorInCgroups, showPerReplicaMetrics));
      if (showLastValue) {
        builder.append(")");
      }
      return builder.toString();
    }
    // With aggregation on, each subject type adds one expression, with ", " between them and none
    // after the last. Each expression is wrapped in last(...) when showLastValue is set.
    for (int i = 0; i < subjectTypes.size(); i++) {
      if (showLastValue) {
        builder.append("last(");
      }
      builder.append(expressionBuilder.getMetricExpression(subjectTypes.get(i), factorInCgroups,
          showPerReplicaMetrics));
      if (showLastValue) {
        builder.append(")");
      }
      if (i != subjectTypes.size() - 1) {
        builder.append(", ");
      }
    }
    return builder.toString();
  }

  public enum ResourceManagementServiceInfo {
    HDFS(MonitoringTypes.HDFS_SUBJECT_TYPE, MonitoringTypes.DATANODE_SUBJECT_TYPE,
        ImmutableList.of(MonitoringTypes.NAMENODE_SUBJECT_TYPE, MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE,
        MonitoringTypes.JOURNALNODE_SUBJECT_TYPE)),
    HBASE(MonitoringTypes.HBASE_SUBJECT_TYPE, MonitoringTypes.REGIONSERVER_SUBJECT_TYPE,
        ImmutableList.of(MonitoringTypes.MASTER_SUBJECT_TYPE)),
    MAPREDUCE(MonitoringTypes.MAPREDUCE_SUBJECT_TYPE, MonitoringTypes.TASKTRACKER_SUBJECT_TYPE,
        ImmutableList.of(MonitoringTypes.JOBTRACKER_SUBJECT_TYPE)),
    YARN(MonitoringTypes.YARN_SUBJECT_TYPE, MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
        ImmutableList.of(MonitoringTypes.JOBHISTORY_SUBJECT_TYPE, MonitoringTypes.RESOURCEMANAGER_SUBJECT_TYPE)),
    IMPALA(MonitoringTypes.IMPALA_SUBJECT_TYPE, MonitoringTypes.IMPALAD_SUBJECT_TYPE,
        ImmutableList.of(MonitoringTypes.STATESTORE_SUBJECT_TYPE)),
    SOLR(MonitoringTypes.SOLR_SUBJECT_TYPE, MonitoringTypes.SOLR_SERVER_SUBJECT_TYPE, ImmutableList.<SubjectType>of());


    private final SubjectType serviceType;
    private final SubjectType workerRole;
    private final ImmutableList<SubjectType> masterRoles;

    /**
     * The service must be a service subject type, and the worker and each master must be role
     * subject types. An empty master list is allowed, as used for SOLR.
     */
    ResourceManagementServiceInfo(SubjectType serviceType, SubjectType workerRole, ImmutableList<SubjectType> masterRoles) {
      Preconditions.checkNotNull(serviceType);
      Preconditions.checkArgument(serviceType.isServiceSubjectType());
      Preconditions.checkNotNull(workerRole);
      Preconditions.checkArgument(workerRole.isRoleSubjectType());
      Preconditions.checkNotNull(masterRoles);
      for (SubjectType masterRole : masterRoles) {
        Preconditions.checkArgument(masterRole.isRoleSubjectType());
      }
      this.serviceType = serviceType;
      this.workerRole = workerRole;
      this.masterRoles = masterRoles;
    }
  }

  enum RmanViewType {
    ACROSS_SERVICES,
    SINGLE_SERVICE,
    SINGLE_SERVICE_TABLE;

    public String getServiceWhereClause(String serviceType) {
      // There is no leading space before "where", while getRolesWhereClause starts with one.
      // Callers must supply the separator when they concatenate.
      return "where category = SERVICE and clusterId = $CLUSTERID " + getViewTypeSpecificClause(serviceType);
    }

    public String getRolesWhereClause(List<SubjectType> roleTypes, String serviceType) {
      Preconditions.checkNotNull(roleTypes);
      Preconditions.checkArgument(roleTypes.size() > 0);

      // The role clauses are joined with " or " and wrapped in parentheses, so they bind together
      // before the view-specific " AND " clause that follows.
      StringBuilder builder = new StringBuilder(" where category = ROLE and clusterId = $CLUSTERID and (");
      List<String> rolePartialQueries = Lists.newArrayList();
      for (SubjectType roleType : roleTypes) {
        // This relies on the associated role type being non-null for every role subject type
        // passed in.
        rolePartialQueries.add("roleType = " + roleType.getAssociatedRoleType().toLowerCase());
      }
      builder.append(Joiner.on(" or ").join(rolePartialQueries));
      builder.append(") ");
      builder.append(getViewTypeSpecificClause(serviceType));
      return builder.toString();
    }

    /**
     * ACROSS_SERVICES adds no filter. The serviceType argument is used only by
     * SINGLE_SERVICE_TABLE. The final branch is reached only if a new constant is added without
     * handling it here.
     */
    private String getViewTypeSpecificClause(String serviceType) {
      if (this.equals(SINGLE_SERVICE)) {
        return " AND serviceName RLIKE $SERVICE_NAME_PATTERN";
      } else if (this.equals(ACROSS_SERVICES)) {
        return "";    // All the service types.
      } else if (this.equals(SINGLE_SERVICE_TABLE)) {
        return " AND serviceType = " + serviceType;
      } else {
        throw new UnsupportedOperationException("Unknown view type: " + name());
      }
    }
  }

  private final boolean STATUS_PLOTS_USE_AGGREGATES = true;
  private final boolean STATUS_PLOTS_WANT_ALL_POINTS = false;
  private static final boolean ROLES_PLOT_DONT_USE_AGGREGATES = false;
  private static final boolean ROLES_PLOTS_WANT_LAST_POINT = true;
}
