/*
 * Builds, when the bean is created, the views for monitored subject types and keeps them in
 * immutable maps keyed by subject type and major version: one status page view each, and
 * exhaustive views with one view per section, generated from the current metric schema. The
 * constructor fills the status map through add-helpers that name each view from its type and
 * version, fixes the section orders, and only then generates the exhaustive views, which read
 * those orders. All plots come from the injected PredefinedPlots; this class selects, filters,
 * sections and sorts them. Lookups fall back to generated views or empty lists, and the other
 * views (disks, tables, collections, resource management, pools) are built anew per call.
 */
package com.wellerix.cmon.components;

import static com.wellerix.cmf.Constants.SERVICE_MAJOR_VERSIONS_SINCE_CDH5;
import static com.wellerix.cmf.Constants.SERVICE_VERSIONS_SINCE_CDH5;
import static com.wellerix.cmon.MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.AGENT_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.CATALOGSERVER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.CMSERVER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.DATANODE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.EVENTSERVER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.FLUME_SINK_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.FLUME_SOURCE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.FLUME_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HBASE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HDFS_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HIVESERVER2_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HIVE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HOSTNAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.HOST_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HTABLE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.HUE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.IMPALAD_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.IMPALA_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.JOBHISTORY_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.JOBTRACKER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.JOURNALNODE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.KEYSTORE_INDEXER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.MAPREDUCE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.MASTER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.MGMT_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.NAMENODE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.NAVIGATORMETASERVER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.NAVIGATOR_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.NODEMANAGER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.REGIONSERVER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.RESOURCEMANAGER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.SERVER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.SOLR_SERVER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.SOLR_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.STATESTORE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.TASKTRACKER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.TELEMETRY_PUBLISHER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.YARN_POOL_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.YARN_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE;
import static com.wellerix.cmon.components.PredefinedPlots.NO_DESCRIPTION_OVERRIDE;
import static com.wellerix.cmon.components.PredefinedPlots.NO_TITLE_OVERRIDE;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Work.WorkType;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseUtils;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkAggregatesConfig;
import com.wellerix.cmon.components.PredefinedPlots.ResourceManagementServiceInfo;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.charts.Plot.ChartType;
import com.wellerix.server.web.cmf.charts.Plot.MetricDetail;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Builds the predefined {@link View}s.
 *
 * This bean defines:
 * <ol>
 *   <li>Status Page Views: the view shown on the status page of a
 *       SubjectType, per major version.</li>
 *   <li>Exhaustive Views: views that display every metric available to a
 *       SubjectType, split into sections.</li>
 *   <li>Various other views, such as disk, HBase table, Solr collection,
 *       resource management and pool views.</li>
 * </ol>
 */

@Component
@DependsOn("metricSchemaManagerBean")
public class PredefinedViews {
  /**
   * Status page view per subject type, keyed by major version. Types registered through
   * addEnterpriseStatusView have the single key -1. The others have the keys they were registered
   * with: SERVICE_MAJOR_VERSIONS_SINCE_CDH5, only 5, or the literal 5, 6 and 7. Filled once in the
   * constructor; getStatusPageView matches keys exactly and builds a fallback on a miss.
   */
  private final ImmutableMap<SubjectType, ImmutableMap<Long, View>> statusPageViews;
  /**
   * Per subject type and major version, the order in which the sections of the
   * exhaustive views show up.
   */
  private final ImmutableMap<SubjectType, ImmutableMap<Long, ImmutableList<String>>> sectionOrder;

  /**
   * Exhaustive views per subject type and major version. A lookup may find no
   * entry; the consumer should be able to handle such case.
   */
  private final ImmutableMap<SubjectType, ImmutableMap<Long, ImmutableList<View>>> exhaustiveViews;
  /**
   * Source of every plot and plot builder used here. It is assigned first in the constructor
   * because the add-helpers and getCommonRoleStatusPlots, called right afterwards, read it through
   * this field.
   */
  public final PredefinedPlots plots;
  /**
   * Built from the injected EntityManagerFactory. Only getConfiguredWorkAggregates uses it, to
   * load the configured work aggregates on each call.
   */
  private final DatabaseExecutor databaseExecutor;
  /**
   * Sample names that getAllNonStatusPageAndExhaustiveViews passes to getCollectionView and
   * getHTableView, so the per-collection and per-table view shapes can be built without a real
   * collection or table.
   */
  public static final String TEST_COLLECTION_NAME = "collectionName";
  public static final String TEST_HTABLE_NAME = "testHtableName";

  @Autowired
  public PredefinedViews(final EntityManagerFactory emf, final PredefinedPlots plots) {
    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(plots);
    this.plots = plots;
    databaseExecutor = new DatabaseExecutor(emf);

    /* Configure and define all of the Status Page Views */
    final ImmutableMap.Builder<SubjectType, ImmutableMap<Long, View>> statusPageBuilder =
        ImmutableMap.builder();

    // addEnterpriseStatusView stores the view only under version key -1, so getStatusPageView
    // finds it only when asked for -1. This host view uses setPlots and lists its plots directly;
    // unlike the role views below, it adds no getCommonRoleStatusPlots. Each *_BUILDER.build()
    // call produces a plot from the builder held by plots.
    addEnterpriseStatusView(statusPageBuilder, HOST_SUBJECT_TYPE,
        new View.Builder().setPlots(ImmutableList.of(
            plots.HOST_CPU_BUILDER.build(),
            plots.HOST_LOAD_AVERAGE,
            plots.HOST_ROLES_CPU,
            plots.HOST_MEMORY_BUILDER.build(),
            plots.HOST_ROLES_RSS,
            plots.HOST_SWAP_RATE_BUILDER.build(),
            plots.HOST_NETWORK_THROUGHPUT_BYTES_BUILDER.build(),
            plots.HOST_DISK_LATENCY_BUILDER.build(),
            plots.HOST_DISK_THROUGHPUT_BUILDER.build(),
            plots.HOST_DISK_IOPS_BUILDER.build(),
            plots.getEntityHealthPlotBuilder(HOST_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(HOST_SUBJECT_TYPE)
            )));

    // The database-size plot is built from a bare metric name plus a literal where-clause that
    // pins it to a single entity name. It is flagged for unit-test validation against
    // CMSERVER_ENTITY_TYPE rather than against the view's own subject type, because its query
    // selects that entity.
    addEnterpriseStatusView(statusPageBuilder, MGMT_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.SERVICE_ROLES_CPU_TIME,
            plots.getEntityHealthPlotBuilder(MGMT_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(MGMT_SUBJECT_TYPE),
            plots.SERVICE_ROLES_SCARY_EVENTS,
            plots.CM_JAVA_HEAP_MEMORY,
            plots.getSimplePlotBuilder("cm_database_size",
                NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
                " where entityName = cloudera_manager_server").setOverrideForUnitTestValidation(CMSERVER_ENTITY_TYPE).build(),
                plots.LEVELDB_HMON_CAPACITY_USED_HOST_MONITORING,
                plots.LEVELDB_SMON_CAPACITY_USED_SERVICE_MONITORING,
                plots.LEVELDB_SMON_CAPACITY_USED_IMPALA_QUERIES,
                plots.LEVELDB_SMON_CAPACITY_USED_YARN_APPLICATIONS,
                plots.MGMT_ENTITIES_MONITORED
                )));

    // Role views put their role-specific plots first and then append
    // getCommonRoleStatusPlots(type): health, scary events, role CPU, memory and thread plots, and
    // seven host plots. The one-argument variant decides the memory and thread plots from the type
    // alone, not from a release. Most role views below follow this pattern.
    addEnterpriseStatusView(statusPageBuilder, ACTIVITYMONITOR_SUBJECT_TYPE,
        new View.Builder()
          .addPlots(ImmutableList.of(
              plots.ACTIVITY_MONITOR_PIPELINE
              ))
        .addPlots(getCommonRoleStatusPlots(ACTIVITYMONITOR_SUBJECT_TYPE)));

    // The three capacity plots repeat those on the MGMT view, so the same series appear on both
    // pages.
    addEnterpriseStatusView(statusPageBuilder, SERVICEMONITOR_SUBJECT_TYPE,
        new View.Builder()
          .addPlots(ImmutableList.of(
              plots.LEVELDB_SMON_CAPACITY_USED_SERVICE_MONITORING,
              plots.LEVELDB_SMON_CAPACITY_USED_IMPALA_QUERIES,
              plots.LEVELDB_SMON_CAPACITY_USED_YARN_APPLICATIONS,
              plots.getSimplePlot("smon_role_queue_size", SERVICEMONITOR_SUBJECT_TYPE)
              ))
        .addPlots(getCommonRoleStatusPlots(SERVICEMONITOR_SUBJECT_TYPE)));

    addEnterpriseStatusView(statusPageBuilder, HOSTMONITOR_SUBJECT_TYPE,
        new View.Builder()
          .addPlots(ImmutableList.of(
              plots.LEVELDB_HMON_CAPACITY_USED_HOST_MONITORING,
              plots.getSimplePlot("hmon_host_queue_size", HOSTMONITOR_SUBJECT_TYPE)
              ))
        .addPlots(getCommonRoleStatusPlots(HOSTMONITOR_SUBJECT_TYPE)));

    addEnterpriseStatusView(statusPageBuilder, EVENTSERVER_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("event_writer_queue_size", EVENTSERVER_SUBJECT_TYPE)
            ))
        .addPlots(getCommonRoleStatusPlots(EVENTSERVER_SUBJECT_TYPE)));
    
    // Each getSimplePlot call builds a plot of one metric for NAVIGATOR_SUBJECT_TYPE, with the
    // default title and description.
    addEnterpriseStatusView(statusPageBuilder, NAVIGATOR_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("active_read_requests", NAVIGATOR_SUBJECT_TYPE),
            plots.getSimplePlot("active_write_requests", NAVIGATOR_SUBJECT_TYPE),
            plots.getSimplePlot("read_requests_rate", NAVIGATOR_SUBJECT_TYPE),
            plots.getSimplePlot("write_requests_rate", NAVIGATOR_SUBJECT_TYPE),
            plots.getSimplePlot("persisted_requests_rate", NAVIGATOR_SUBJECT_TYPE)
            ))
            .addPlots(getCommonRoleStatusPlots(NAVIGATOR_SUBJECT_TYPE)));

    // Four of these plots come from one factory, varying only the operation (ingest or export) and
    // the outcome (fail or success).
    addEnterpriseStatusView(statusPageBuilder, TELEMETRY_PUBLISHER_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getTelemetryPublisherDataExportIngestPlot("ingest", "fail"),
            plots.getTelemetryPublisherDataExportIngestPlot("ingest", "success"),
            plots.getTelemetryPublisherDataExportIngestPlot("export", "fail"),
            plots.getTelemetryPublisherDataExportIngestPlot("export", "success"),
            plots.TELEMETRY_EXPORT_DATA_SIZE
        ))
        .addPlots(getCommonRoleStatusPlots(TELEMETRY_PUBLISHER_SUBJECT_TYPE)));

    addEnterpriseStatusView(statusPageBuilder, NAVIGATORMETASERVER_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("solr_counters_elements", NAVIGATORMETASERVER_SUBJECT_TYPE),
            plots.getSimplePlot("solr_counters_relations", NAVIGATORMETASERVER_SUBJECT_TYPE)
        ))
        .addPlots(getCommonRoleStatusPlots(NAVIGATORMETASERVER_SUBJECT_TYPE)));

    // addAllCDHVersionsStatusView stores this view once per entry of
    // SERVICE_MAJOR_VERSIONS_SINCE_CDH5. Service-level views such as this one carry no common role
    // plots; they show health, events and rates across roles instead.
    addAllCDHVersionsStatusView(statusPageBuilder, FLUME_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getEntityHealthPlotBuilder(FLUME_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(FLUME_SUBJECT_TYPE),
            plots.getSimplePlot("alerts_rate_across_agents", FLUME_SUBJECT_TYPE),
            plots.getSimplePlot("events_critical_rate_across_agents", FLUME_SUBJECT_TYPE)
        )));

    // AGENT is a role, so its view adds the common role plots after its channel fill plot.
    addAllCDHVersionsStatusView(statusPageBuilder, AGENT_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.FLUME_CHANNELS_SIZE_PERCENTAGE
          )).addPlots(
              getCommonRoleStatusPlots(AGENT_SUBJECT_TYPE)));

    // The NAMENODE view adds plots that are shared with other roles (RPC_CALL_QUEUE,
    // RPC_TOTAL_TIME) to its own metric plots before the common role plots.
    addAllCDHVersionsStatusView(statusPageBuilder, NAMENODE_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("transactions_rate", NAMENODE_SUBJECT_TYPE),
            plots.getSimplePlot("transactions_since_last_checkpoint", NAMENODE_SUBJECT_TYPE),
            plots.getSimplePlot("syncs_rate", NAMENODE_SUBJECT_TYPE),
            plots.getSimplePlot("syncs_avg_time", NAMENODE_SUBJECT_TYPE),
            plots.getSimplePlot("rpc_num_open_connections", NAMENODE_SUBJECT_TYPE),
            plots.NAMENODE_WORKLOAD_SUMMARY,
            plots.RPC_CALL_QUEUE,
            plots.RPC_TOTAL_TIME
        ))
        .addPlots(getCommonRoleStatusPlots(NAMENODE_SUBJECT_TYPE)));

    // The three-argument getSimplePlot replaces the default plot title with the given message
    // resource id; the other plots keep the titles PredefinedPlots gives them.
    addAllCDHVersionsStatusView(statusPageBuilder, JOURNALNODE_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("lag_time_millis", JOURNALNODE_SUBJECT_TYPE),
            plots.JOURNALNODE_CURRENT_LAG_TRANSACTIONS,
            plots.getSimplePlot("txns_written_rate", JOURNALNODE_SUBJECT_TYPE,
                "message.plot.journalnode_journal_transactions_written.title"),
            plots.getSimplePlot("bytes_written_rate", JOURNALNODE_SUBJECT_TYPE,
                "message.plot.journalnode_journal_bytes_written.title"),
            plots.JOURNALNODE_SYNCS_60S,
            plots.RPC_CALL_QUEUE,
            plots.RPC_TOTAL_TIME
        )).addPlots(
            getCommonRoleStatusPlots(JOURNALNODE_SUBJECT_TYPE)));

    // HBASE, MASTER and REGIONSERVER views are written out for the keys 5L, 6L and 7L instead of
    // going through addAllCDHVersionsStatusView. The three views of each type hold the same plot
    // list and differ only in the name from getStatusViewName. A request for any other major
    // version misses here and gets the fallback in getStatusPageView.
    final ImmutableMap.Builder<Long, View> hbaseStatusViews = ImmutableMap.builder();

    hbaseStatusViews.put(5L,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("total_regions_across_regionservers", HBASE_SUBJECT_TYPE),
            plots.getSimplePlot("regions_across_regionservers", HBASE_SUBJECT_TYPE),
            plots.HBASE_READ_WRITE_REQUESTS,
            plots.getEntityHealthPlotBuilder(HBASE_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(HBASE_SUBJECT_TYPE),
            plots.getScaryEventsPlotForRoleType(MASTER_SUBJECT_TYPE),
            plots.getSimplePlot("alerts_rate_across_regionservers", HBASE_SUBJECT_TYPE),
            plots.getSimplePlot("events_critical_rate_across_regionservers", HBASE_SUBJECT_TYPE)
        ))
        .setName(ViewFactory.getStatusViewName(HBASE_SUBJECT_TYPE.toString(), 5L))
        .build());

    hbaseStatusViews.put(6L,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("total_regions_across_regionservers", HBASE_SUBJECT_TYPE),
            plots.getSimplePlot("regions_across_regionservers", HBASE_SUBJECT_TYPE),
            plots.HBASE_READ_WRITE_REQUESTS,
            plots.getEntityHealthPlotBuilder(HBASE_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(HBASE_SUBJECT_TYPE),
            plots.getScaryEventsPlotForRoleType(MASTER_SUBJECT_TYPE),
            plots.getSimplePlot("alerts_rate_across_regionservers", HBASE_SUBJECT_TYPE),
            plots.getSimplePlot("events_critical_rate_across_regionservers", HBASE_SUBJECT_TYPE)
        ))
        .setName(ViewFactory.getStatusViewName(HBASE_SUBJECT_TYPE.toString(), 6L))
        .build());

    hbaseStatusViews.put(7L,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("total_regions_across_regionservers", HBASE_SUBJECT_TYPE),
            plots.getSimplePlot("regions_across_regionservers", HBASE_SUBJECT_TYPE),
            plots.HBASE_READ_WRITE_REQUESTS,
            plots.getEntityHealthPlotBuilder(HBASE_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(HBASE_SUBJECT_TYPE),
            plots.getScaryEventsPlotForRoleType(MASTER_SUBJECT_TYPE),
            plots.getSimplePlot("alerts_rate_across_regionservers", HBASE_SUBJECT_TYPE),
            plots.getSimplePlot("events_critical_rate_across_regionservers", HBASE_SUBJECT_TYPE)
        ))
        .setName(ViewFactory.getStatusViewName(HBASE_SUBJECT_TYPE.toString(), 7L))
        .build());

    // Registering a subject type twice in statusPageBuilder would make build() throw
    // IllegalArgumentException, because Guava's ImmutableMap.Builder rejects duplicate keys. Each
    // type must therefore be added exactly once, whichever helper adds it.
    statusPageBuilder.put(HBASE_SUBJECT_TYPE, hbaseStatusViews.build());

    // MASTER views show the cluster request rate first and then the common role plots; the same
    // list is repeated for each of the three keys.
    final ImmutableMap.Builder<Long, View> masterStatusViews = ImmutableMap.builder();

    masterStatusViews.put(5L,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("cluster_requests_rate", MASTER_SUBJECT_TYPE)
        ))
        .addPlots(getCommonRoleStatusPlots(MASTER_SUBJECT_TYPE))
        .setName(ViewFactory.getStatusViewName(MASTER_SUBJECT_TYPE.toString(), 5L))
        .build());

    masterStatusViews.put(6L,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("cluster_requests_rate", MASTER_SUBJECT_TYPE)
        ))
        .addPlots(getCommonRoleStatusPlots(MASTER_SUBJECT_TYPE))
        .setName(ViewFactory.getStatusViewName(MASTER_SUBJECT_TYPE.toString(), 6L))
        .build());

    masterStatusViews.put(7L,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("cluster_requests_rate", MASTER_SUBJECT_TYPE)
        ))
        .addPlots(getCommonRoleStatusPlots(MASTER_SUBJECT_TYPE))
        .setName(ViewFactory.getStatusViewName(MASTER_SUBJECT_TYPE.toString(), 7L))
        .build());

    statusPageBuilder.put(MASTER_SUBJECT_TYPE, masterStatusViews.build());

    // REGIONSERVER views pair region count and read/write requests with compaction and flush queue
    // sizes, followed by the common role plots.
    final ImmutableMap.Builder<Long, View> regionServerStatusViews = ImmutableMap.builder();

    regionServerStatusViews.put(5L,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("regions", REGIONSERVER_SUBJECT_TYPE),
            plots.REGIONSERVER_READ_WRITE_REQUESTS,
            plots.getSimplePlot("compaction_queue_size", REGIONSERVER_SUBJECT_TYPE),
            plots.getSimplePlot("flush_queue_size", REGIONSERVER_SUBJECT_TYPE)
        ))
        .addPlots(getCommonRoleStatusPlots(REGIONSERVER_SUBJECT_TYPE))
        .setName(ViewFactory.getStatusViewName(REGIONSERVER_SUBJECT_TYPE.toString(), 5L))
        .build());

    regionServerStatusViews.put(6L,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("regions", REGIONSERVER_SUBJECT_TYPE),
            plots.REGIONSERVER_READ_WRITE_REQUESTS,
            plots.getSimplePlot("compaction_queue_size", REGIONSERVER_SUBJECT_TYPE),
            plots.getSimplePlot("flush_queue_size", REGIONSERVER_SUBJECT_TYPE)
        ))
        .addPlots(getCommonRoleStatusPlots(REGIONSERVER_SUBJECT_TYPE))
        .setName(ViewFactory.getStatusViewName(REGIONSERVER_SUBJECT_TYPE.toString(), 6L))
        .build());

    regionServerStatusViews.put(7L,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("regions", REGIONSERVER_SUBJECT_TYPE),
            plots.REGIONSERVER_READ_WRITE_REQUESTS,
            plots.getSimplePlot("compaction_queue_size", REGIONSERVER_SUBJECT_TYPE),
            plots.getSimplePlot("flush_queue_size", REGIONSERVER_SUBJECT_TYPE)
        ))
        .addPlots(getCommonRoleStatusPlots(REGIONSERVER_SUBJECT_TYPE))
        .setName(ViewFactory.getStatusViewName(REGIONSERVER_SUBJECT_TYPE.toString(), 7L))
        .build());

    statusPageBuilder.put(REGIONSERVER_SUBJECT_TYPE, regionServerStatusViews.build());

    // IMPALA_SUBJECT_TYPE is a service, so this view is only the service plot list from
    // PredefinedPlots. IMPALAD_SUBJECT_TYPE below is a role and also gets the common role plots.
    addAllCDHVersionsStatusView(statusPageBuilder, IMPALA_SUBJECT_TYPE,
        new View.Builder()
          .addPlots(plots.buildImpalaStatusPagePlots(null))
        );
    addAllCDHVersionsStatusView(statusPageBuilder, IMPALAD_SUBJECT_TYPE,
        new View.Builder()
          .addPlots(plots.buildImpaladStatusPagePlots(null))
          .addPlots(
          getCommonRoleStatusPlots(IMPALAD_SUBJECT_TYPE)));

    addAllCDHVersionsStatusView(statusPageBuilder, STATESTORE_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("statestore_live_backends", STATESTORE_SUBJECT_TYPE)
        ))
        .addPlots(getCommonRoleStatusPlots(STATESTORE_SUBJECT_TYPE)));

    // Service views such as ZOOKEEPER, HIVE, HUE and KEYSTORE_INDEXER share a layout: CPU time
    // across roles, health, the service's scary events and the scary events across roles.
    addAllCDHVersionsStatusView(statusPageBuilder, ZOOKEEPER_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.SERVICE_ROLES_CPU_TIME,
            plots.getSimplePlot("canary_duration", ZOOKEEPER_SUBJECT_TYPE),
            plots.getEntityHealthPlotBuilder(ZOOKEEPER_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(ZOOKEEPER_SUBJECT_TYPE),
            plots.SERVICE_ROLES_SCARY_EVENTS
        )));

    addAllCDHVersionsStatusView(statusPageBuilder, SERVER_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("open_connections", SERVER_SUBJECT_TYPE),
            plots.getSimplePlot("outstanding_requests", SERVER_SUBJECT_TYPE),
            plots.getSimplePlot("average_request_latency", SERVER_SUBJECT_TYPE),
            plots.getSimplePlot("min_request_latency", SERVER_SUBJECT_TYPE),
            plots.getSimplePlot("max_request_latency", SERVER_SUBJECT_TYPE),
            plots.getSimplePlot("packets_receive_rate", SERVER_SUBJECT_TYPE),
            plots.getSimplePlot("packets_transmit_rate", SERVER_SUBJECT_TYPE)

        ))
         .addPlots(
             getCommonRoleStatusPlots(SERVER_SUBJECT_TYPE)));

    // addOnlyCDH5StatusView stores MAPREDUCE, JOBTRACKER and TASKTRACKER under key 5 only. A
    // request for any other major version reaches the fallback in getStatusPageView. The MAPREDUCE
    // service view reads job metrics from JOBTRACKER roles through the ForRoleType variants.
    addOnlyCDH5StatusView(statusPageBuilder, MAPREDUCE_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlotForRoleType("jobs_running", JOBTRACKER_SUBJECT_TYPE),
            plots.getSimplePlotForRoleType("jobs_failed_rate", JOBTRACKER_SUBJECT_TYPE),
            plots.getSimplePlotForRoleType("jobs_killed_rate", JOBTRACKER_SUBJECT_TYPE),
            plots.MAPREDUCE_SLOTS_UTILIZATION,
            plots.MAPREDUCE_RUNNING_TASKS,
            plots.MAPREDUCE_WAITING_TASKS,
            plots.MAPREDUCE_FAILED_TASKS,
            plots.getEntityHealthPlotBuilder(MAPREDUCE_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(MAPREDUCE_SUBJECT_TYPE),
            plots.getScaryEventsPlotForRoleType(JOBTRACKER_SUBJECT_TYPE),
            plots.getSimplePlot("alerts_rate_across_tasktrackers", MAPREDUCE_SUBJECT_TYPE),
            plots.getSimplePlot("events_critical_rate_across_tasktrackers", MAPREDUCE_SUBJECT_TYPE)
        ))
        );

    addOnlyCDH5StatusView(statusPageBuilder, JOBTRACKER_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("jobs_running", JOBTRACKER_SUBJECT_TYPE),
            plots.getJobTrackerSlotsUtilizationPlot(true),
            plots.getJobTrackerRunningTasksPlot(true),
            plots.getJobTrackerWaitingTasksPlot(true),
            plots.getSimplePlot("jobs_failed_rate", JOBTRACKER_SUBJECT_TYPE),
            plots.getSimplePlot("jobs_killed_rate", JOBTRACKER_SUBJECT_TYPE),
            plots.getJobTrackerFailedTasksPlot(true)
        ))
        .addPlots(getCommonRoleStatusPlots(JOBTRACKER_SUBJECT_TYPE)));

    addOnlyCDH5StatusView(statusPageBuilder, TASKTRACKER_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.TASKTRACKER_SLOTS_UTILIZATION,
            plots.TASKTRACKER_RUNNING_TASKS,
            plots.TASKTRACKER_FAILED_TASKS,
            plots.getSimplePlot("tasks_completed_rate", TASKTRACKER_SUBJECT_TYPE),
            plots.getSimplePlot("shuffle_output_bytes_rate", TASKTRACKER_SUBJECT_TYPE),
            plots.getSimplePlot("shuffle_exceptions_caught_rate", TASKTRACKER_SUBJECT_TYPE),
            plots.TASKTRACKER_SHUFFLE_SERVER_THREAD_UTILIZATION,
            plots.getSimplePlot("shuffle_failed_outputs_rate", TASKTRACKER_SUBJECT_TYPE)
        ))
        .addPlots(
            getCommonRoleStatusPlots(TASKTRACKER_SUBJECT_TYPE)));

    // Warnings are suppressed on both the YARN_SUBJECT_TYPE and RESOURCEMANAGER_SUBJECT_TYPE
    // views. Their application and pending-container plots read root pool series through
    // getSimpleYarnRootPoolPlot, not role metrics.
    addAllCDHVersionsStatusView(statusPageBuilder, YARN_SUBJECT_TYPE,
        new View.Builder().setSuppressWarnings(true)
        .addPlots(ImmutableList.of(
            plots.getSimpleYarnRootPoolPlot("apps_running_cumulative"),
            plots.getSimpleYarnRootPoolPlot("apps_failed_cumulative_rate"),
            plots.getSimpleYarnRootPoolPlot("apps_killed_cumulative_rate"),
            plots.getSimplePlot("total_containers_running_across_nodemanagers", YARN_SUBJECT_TYPE),
            plots.getSimpleYarnRootPoolPlot("pending_containers_cumulative"),
            plots.getSimplePlot("total_containers_failed_rate_across_nodemanagers", YARN_SUBJECT_TYPE),
            plots.getEntityHealthPlotBuilder(YARN_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(YARN_SUBJECT_TYPE),
            plots.getScaryEventsPlotForRoleType(RESOURCEMANAGER_SUBJECT_TYPE),
            plots.getSimplePlot("alerts_rate_across_nodemanagers", YARN_SUBJECT_TYPE),
            plots.getSimplePlot("events_critical_rate_across_nodemanagers", YARN_SUBJECT_TYPE)
        ))
        );

    addAllCDHVersionsStatusView(statusPageBuilder, RESOURCEMANAGER_SUBJECT_TYPE,
        new View.Builder().setSuppressWarnings(true)
        .addPlots(ImmutableList.of(
            plots.getSimpleYarnRootPoolPlot("apps_running_cumulative"),
            plots.RESOURCE_MANAGER_MEMORY_UTILIZATION,
            plots.RESOURCE_MANAGER_CONTAINERS_RUNNING,
            plots.getSimpleYarnRootPoolPlot("pending_containers_cumulative"),
            plots.getSimpleYarnRootPoolPlot("apps_failed_cumulative_rate"),
            plots.getSimpleYarnRootPoolPlot("apps_killed_cumulative_rate"),
            plots.RESOURCE_MANAGER_CONTAINERS_FAILED
        )).addPlots(
            getCommonRoleStatusPlots(RESOURCEMANAGER_SUBJECT_TYPE)));

    addAllCDHVersionsStatusView(statusPageBuilder, NODEMANAGER_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.NODE_MANAGER_MEMORY_UTILIZATION,
            plots.getSimplePlot("containers_running", NODEMANAGER_SUBJECT_TYPE),
            plots.getSimplePlot("containers_failed_rate", NODEMANAGER_SUBJECT_TYPE),
            plots.getSimplePlot("containers_completed_rate", NODEMANAGER_SUBJECT_TYPE)
        )).addPlots(
            getCommonRoleStatusPlots(NODEMANAGER_SUBJECT_TYPE)));

    // The last plot shows the canary duration of HIVEMETASTORE roles on the service page.
    addAllCDHVersionsStatusView(statusPageBuilder, HIVE_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.SERVICE_ROLES_CPU_TIME,
            plots.getEntityHealthPlotBuilder(HIVE_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(HIVE_SUBJECT_TYPE),
            plots.SERVICE_ROLES_SCARY_EVENTS,
            plots.getRoleCanaryDurationPlot(HIVEMETASTORE_SUBJECT_TYPE)
        )));

    addAllCDHVersionsStatusView(statusPageBuilder, HIVEMETASTORE_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.getSimplePlot("canary_duration", HIVEMETASTORE_SUBJECT_TYPE)
        )).addPlots(
            getCommonRoleStatusPlots(HIVEMETASTORE_SUBJECT_TYPE)));

    addAllCDHVersionsStatusView(statusPageBuilder, HUE_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.SERVICE_ROLES_CPU_TIME,
            plots.getEntityHealthPlotBuilder(HUE_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(HUE_SUBJECT_TYPE),
            plots.SERVICE_ROLES_SCARY_EVENTS
        )));

    addAllCDHVersionsStatusView(statusPageBuilder, KEYSTORE_INDEXER_SUBJECT_TYPE,
        new View.Builder()
        .addPlots(ImmutableList.of(
            plots.SERVICE_ROLES_CPU_TIME,
            plots.getEntityHealthPlotBuilder(KEYSTORE_INDEXER_SUBJECT_TYPE).build(),
            plots.getScaryEventsPlot(KEYSTORE_INDEXER_SUBJECT_TYPE),
            plots.SERVICE_ROLES_SCARY_EVENTS
        )));

    // The status map is frozen here; any later put would need a new builder.
    statusPageViews = statusPageBuilder.build();

    /* Define order for the exhaustive views */
    sectionOrder = buildSectionOrder();

    /* Build all exhaustive views */
    final ImmutableMap.Builder<SubjectType, ImmutableMap<Long, ImmutableList<View>>> exhaustiveBuilder =
        ImmutableMap.builder();
    // Every subject type gets an entry except HOST_SUBJECT_TYPE and types whose associated service
    // type is MGMT or ZOOKEEPER. The MGMT exclusion also keeps the checkState in
    // generateExhaustiveViews from failing. A kept type with no supported major release gets an
    // empty inner map, and getExhaustiveView then returns an empty list for it.
    for (final SubjectType subjectType : SubjectType.getAllTypes()) {
      /* Hosts, management roles and ZooKeeper get no exhaustive views */
      if (!subjectType.equals(HOST_SUBJECT_TYPE) &&
          !subjectType.getAssociatedServiceType().equals("MGMT") &&
          !subjectType.getAssociatedServiceType().equals("ZOOKEEPER")) {
        exhaustiveBuilder.put(subjectType, generateExhaustiveViews(subjectType));
      }
    }
    // After this assignment all three maps are final and immutable; nothing in this class changes
    // them later.
    exhaustiveViews = exhaustiveBuilder.build();
  }


  /**
   * Define the order of the sections of the exhaustive views per SubjectType.
   *
   * @return the order mapping of exhaustive views
   */
  private ImmutableMap<SubjectType, ImmutableMap<Long, ImmutableList<String>>> buildSectionOrder () {
    // Each list names, in display order, the sections that the type's exhaustive views may show. A
    // plot section missing from the list is dropped. Service types mix plain section names with
    // getAggregateSectionName(section, roleType) entries, so metrics aggregated across roles get
    // their own sections. A type with no entry here gets the default order in getSectionOrder.
    final ImmutableMap.Builder<SubjectType, ImmutableMap<Long, ImmutableList<String>>> builder =
        ImmutableMap.builder();

    // For HDFS the aggregate sections are built from DATANODE, so they collect metrics aggregated
    // across DataNode roles next to the service and namespace sections.
    addAllCDHVersionsSectionOrder(builder, HDFS_SUBJECT_TYPE,
        ImmutableList.of("service",
            "namespace_statistics",
            MetricSchema.getAggregateSectionName("process", "DATANODE"),
            MetricSchema.getAggregateSectionName("storage", "DATANODE"),
            MetricSchema.getAggregateSectionName("cache", "DATANODE"),
            MetricSchema.getAggregateSectionName("block_operations", "DATANODE"),
            MetricSchema.getAggregateSectionName("administrative_rpcs", "DATANODE"),
            MetricSchema.getAggregateSectionName("rpc", "DATANODE"),
            MetricSchema.getAggregateSectionName("metrics_subsystem", "DATANODE"),
            MetricSchema.getAggregateSectionName("cgroups", "DATANODE"),
            MetricSchema.getAggregateSectionName("kerberos", "DATANODE")
        ));
    addAllCDHVersionsSectionOrder(builder, NAMENODE_SUBJECT_TYPE,
        ImmutableList.of("process",
            "host",
            "namespace_statistics",
            "namespace_operations",
            "edit_log",
            "checkpointing",
            "client_rpcs",
            "datanode_rpcs",
            "administrative_rpcs",
            "balancer",
            "other_operations",
            "rpc",
            "audits",
            "metrics_subsystem",
            "cgroups",
            "kerberos"
        ));
    addAllCDHVersionsSectionOrder(builder, SECONDARYNAMENODE_SUBJECT_TYPE,
        ImmutableList.of("process",
            "host",
            "metrics_subsystem",
            "cgroups",
            "kerberos"
        ));
    // DATANODE lists io and storage; getAdditionalExhaustiveViewPlots sends disk plots to io and
    // the directory capacity plot to storage only for this type (io also for IMPALAD).
    addAllCDHVersionsSectionOrder(builder, DATANODE_SUBJECT_TYPE,
        ImmutableList.of("process",
            "host",
            "io",
            "storage",
            "cache",
            "block_operations",
            "administrative_rpcs",
            "rpc",
            "metrics_subsystem",
            "cgroups",
            "kerberos"
        ));
    addAllCDHVersionsSectionOrder(builder, JOURNALNODE_SUBJECT_TYPE,
        ImmutableList.of("process",
            "host",
            "journal",
            "namenode_rpcs",
            "rpc",
            "metrics_subsystem",
            "cgroups",
            "kerberos"
        ));

    addAllCDHVersionsSectionOrder(builder, HBASE_SUBJECT_TYPE,
        ImmutableList.of("service",
            MetricSchema.getAggregateSectionName("process",
                "REGIONSERVER"),
                           MetricSchema.getAggregateSectionName("block_cache",
                               "REGIONSERVER"),
                           MetricSchema.getAggregateSectionName("region_maintenance",
                               "REGIONSERVER"),
                           MetricSchema.getAggregateSectionName("table_operations",
                               "REGIONSERVER"),
                           MetricSchema.getAggregateSectionName("ipc",
                               "REGIONSERVER"),
                           MetricSchema.getAggregateSectionName("audits",
                               "REGIONSERVER"),
                           MetricSchema.getAggregateSectionName("metrics_subsystem",
                               "REGIONSERVER"),
                           MetricSchema.getAggregateSectionName("cgroups",
                               "REGIONSERVER"),
                           MetricSchema.getAggregateSectionName("kerberos",
                               "REGIONSERVER")
        ));

    addAllCDHVersionsSectionOrder(builder, MASTER_SUBJECT_TYPE,
                                  ImmutableList.of("process",
                                                   "host",
                                                   "operations",
                                                   "regions",
                                                   "ipc",
                                                   "audits",
                                                   "metrics_subsystem",
                                                   "cgroups",
                                                   "kerberos"
    ));

    addAllCDHVersionsSectionOrder(builder, REGIONSERVER_SUBJECT_TYPE,
        ImmutableList.of("process",
            "host",
            "block_cache",
            "region_maintenance",
            "table_operations",
            "regions",
            "metrics_subsystem",
            "ipc",
            "audits",
            "cgroups",
            "kerberos"
        ));

    // addOnlyCDH5SectionOrder stores only key 5. For MAPREDUCE, JOBTRACKER and TASKTRACKER,
    // getSectionOrder's checkNotNull therefore throws at any other major version the type is
    // applicable to.
    addOnlyCDH5SectionOrder(builder, MAPREDUCE_SUBJECT_TYPE,
        ImmutableList.of("service",
            "jobs",
            MetricSchema.getAggregateSectionName("process",
                "TASKTRACKER"),
                MetricSchema.getAggregateSectionName("tasks",
                    "TASKTRACKER"),
                    MetricSchema.getAggregateSectionName("shuffle_server",
                        "TASKTRACKER"),
                        MetricSchema.getAggregateSectionName("cgroups",
                            "TASKTRACKER")

    ));

    addOnlyCDH5SectionOrder(builder, JOBTRACKER_SUBJECT_TYPE,
        ImmutableList.of(
            "process",
            "host",
            "cluster_utilization",
            "jobs",
            "tasks",
            "cgroups"
    ));


    addOnlyCDH5SectionOrder(builder, TASKTRACKER_SUBJECT_TYPE,
        ImmutableList.of(
            "process",
            "host",
            "tasks",
            "shuffle_server",
            "cgroups"
    ));

    // Besides the NODEMANAGER aggregates, the YARN_SUBJECT_TYPE order includes an aggregate
    // service section for YARN_POOL_ENTITY_TYPE, so pool-level metrics get a section of their own.
    addAllCDHVersionsSectionOrder(builder, YARN_SUBJECT_TYPE,
        ImmutableList.of("service",
            MetricSchema.getAggregateSectionName("process",
                "NODEMANAGER"),

            MetricSchema.getAggregateSectionName("service",
                YARN_POOL_ENTITY_TYPE.toString()),
                          MetricSchema.getAggregateSectionName("nodemanager_metrics",
                              "NODEMANAGER"),
                          MetricSchema.getAggregateSectionName("rpc",
                              "NODEMANAGER"),
                          MetricSchema.getAggregateSectionName("metrics_subsystem",
                              "NODEMANAGER"),
                          MetricSchema.getAggregateSectionName("cgroups",
                              "NODEMANAGER"),
                          MetricSchema.getAggregateSectionName("kerberos",
                              "NODEMANAGER")
        ));

    addAllCDHVersionsSectionOrder(builder, RESOURCEMANAGER_SUBJECT_TYPE,
                                  ImmutableList.of("process",
                                                   "host",
                                                   "administrative_rpcs",
                                                   "other_operations",
                                                   "rpc",
                                                   "metrics_subsystem",
                                                   "cgroups",
                                                   "kerberos"
    ));

    addAllCDHVersionsSectionOrder(builder, NODEMANAGER_SUBJECT_TYPE,
        ImmutableList.of("process",
            "host",
            "nodemanager_metrics",
            "rpc",
            "metrics_subsystem",
            "cgroups",
            "kerberos"
        ));

    addAllCDHVersionsSectionOrder(builder, JOBHISTORY_SUBJECT_TYPE,
        ImmutableList.of("process",
            "host",
            "rpc",
            "metrics_subsystem",
            "cgroups",
            "kerberos"
        ));

    addAllCDHVersionsSectionOrder(builder, IMPALA_SUBJECT_TYPE,
        ImmutableList.of("service",
            MetricSchema.getAggregateSectionName("process",
                "IMPALAD"),
                           MetricSchema.getAggregateSectionName("memory",
                               "IMPALAD"),
                           MetricSchema.getAggregateSectionName("query_processing",
                               "IMPALAD"),
                           MetricSchema.getAggregateSectionName("statestore-subscriber",
                               "IMPALAD"),
                           MetricSchema.getAggregateSectionName("audits",
                               "IMPALAD")
        ));
    addAllCDHVersionsSectionOrder(builder, IMPALAD_SUBJECT_TYPE,
        ImmutableList.of("process",
                         "host",
                         "memory",
                         "io",
                         "query_processing",
                         "statestore-subscriber",
                         "audits"));
    addAllCDHVersionsSectionOrder(builder, STATESTORE_SUBJECT_TYPE,
                                  ImmutableList.of("process",
                                                   "host",
                                                   "memory",
                                                   "statestore"
    ));
    addAllCDHVersionsSectionOrder(builder, CATALOGSERVER_SUBJECT_TYPE,
                                  ImmutableList.of("process",
                                                   "host",
                                                   "memory",
                                                   "statestore-subscriber"));

    // The FLUME_SUBJECT_TYPE order builds its channel, source and sink sections from entity types
    // rather than role type strings, with toString() giving the role-type argument.
    addAllCDHVersionsSectionOrder(builder, FLUME_SUBJECT_TYPE,
        ImmutableList.of("service",
            MetricSchema.getAggregateSectionName("process", "AGENT"),
                          MetricSchema.getAggregateSectionName("channel", FLUME_CHANNEL_ENTITY_TYPE.toString()),
                          MetricSchema.getAggregateSectionName("source", FLUME_SOURCE_ENTITY_TYPE.toString()),
                          MetricSchema.getAggregateSectionName("sink", FLUME_SINK_ENTITY_TYPE.toString()),
                          MetricSchema.getAggregateSectionName("cgroups", "AGENT")
        ));

    // channels, sinks and sources are the only sections for which suppressSectionWarnings returns
    // true. The aggregate sections listed after cgroups come last in AGENT views.
    addAllCDHVersionsSectionOrder(builder, AGENT_SUBJECT_TYPE,
        ImmutableList.of("process",
            "host",
            "channels",
            "sinks",
            "sources",
            "cgroups",
            MetricSchema.getAggregateSectionName("channel", FLUME_CHANNEL_ENTITY_TYPE.toString()),
            MetricSchema.getAggregateSectionName("source", FLUME_SOURCE_ENTITY_TYPE.toString()),
            MetricSchema.getAggregateSectionName("sink", FLUME_SINK_ENTITY_TYPE.toString())
        ));

    addAllCDHVersionsSectionOrder(builder, SOLR_SUBJECT_TYPE,
        ImmutableList.of(
            "service",
            MetricSchema.getAggregateSectionName("process", "SOLR_SERVER"),
            MetricSchema.getAggregateSectionName("cgroups", "SOLR_SERVER")
        ));

    // Each cache and handler of SOLR_SERVER has its own section, shown in exactly this order.
    addAllCDHVersionsSectionOrder(builder, SOLR_SERVER_SUBJECT_TYPE,
        ImmutableList.of(
            "process",
            "host",
            "replicas",
            "document_cache",
            "field_value_cache",
            "filter_cache",
            "query_result_cache",
            "update_handler",
            "json_update_handler",
            "replication_handler",
            "browse_handler",
            "csv_handler",
            "default_handler",
            "luke_handler",
            "ping_handler",
            "query_handler",
            "real_time_get_handler",
            "solr_info_handler",
            "show_file_handler",
            "select_handler",
            "system_info_handler",
            "cgroups"
        ));

    addAllCDHVersionsSectionOrder(builder, HIVESERVER2_SUBJECT_TYPE,
        ImmutableList.of(
            "process",
            "host",
            "audits",
            "cgroups"
        ));
    return builder.build();
  }

  /**
   * Builds the common role plot list from the type alone: health, scary events, role CPU, optional
   * descendant CPU, heap or RSS memory, optional threads and GC, then seven host plots.
   * supportsJavaMemory and supportsJavaThreads check that sType is a role, so a service type
   * throws IllegalStateException. The heap plot needs each JVM memory metric to apply to some
   * version. The GC plot needs jvm_gc_time_ms to apply to every applicable release. The
   * constructor uses this variant; getStatusPageView uses the versioned one.
   */
  @Deprecated
  public List<Plot> getCommonRoleStatusPlots(SubjectType sType) {
    Preconditions.checkNotNull(sType);
    final List<Plot> p = Lists.newArrayList();
    p.add(plots.getEntityHealthPlotBuilder(sType).build());
    p.add(plots.getScaryEventsPlot(sType));
    p.add(plots.ROLE_CPU);
    if (sType.getCollectDescendantProcessMetrics()) {
      p.add(plots.ROLE_CPU_WITH_DESCENDANTS);
    }
    // With no JVM memory metrics the role falls back to its resident set size plot, so each role
    // shows some memory plot.
    if (supportsJavaMemory(sType)) {
      p.add(plots.JAVA_HEAP_MEMORY);
    } else {
      p.add(plots.getSimplePlot("mem_rss", sType));
    }
    if (supportsJavaThreads(sType)) {
      p.add(plots.JAVA_THREADS);
    }
    // If the schema lacks jvm_gc_time_ms entirely, isApplicableMetricAllVersions throws
    // NullPointerException rather than returning false.
    if (isApplicableMetricAllVersions("jvm_gc_time_ms", sType)) {
      p.add(plots.getSimplePlot("jvm_gc_time_ms_rate", sType));
    }

    // The descendant CPU and RSS plots come after the memory plots. They are separate from
    // ROLE_CPU_WITH_DESCENDANTS above, although all three depend on the same flag.
    if (sType.getCollectDescendantProcessMetrics()) {
      p.add(plots.CPU_WITH_DESCENDANTS);
      p.add(plots.getSimplePlot("mem_rss_with_descendants", sType));
    }
    // The seven host plots are built from builders held by plots each time this method runs, so
    // each returned list gets its own Plot instances of them.
    p.add(plots.HOST_CPU_BUILDER.build());
    p.add(plots.HOST_MEMORY_BUILDER.build());
    p.add(plots.HOST_SWAP_RATE_BUILDER.build());
    p.add(plots.HOST_NETWORK_THROUGHPUT_BYTES_BUILDER.build());
    p.add(plots.HOST_DISK_LATENCY_BUILDER.build());
    p.add(plots.HOST_DISK_THROUGHPUT_BUILDER.build());
    p.add(plots.HOST_DISK_IOPS_BUILDER.build());

    return p;
  }

  /**
   * @param sType role type
   * @param version release of the role
   * @return common status plots for any role
   */
  public List<Plot> getCommonRoleStatusPlots(SubjectType sType, Release version) {
    // Same layout as the one-argument variant, but the memory, thread and GC plots come from
    // getMemoryAndThreadPlots and may depend on the release. getStatusPageView uses this variant
    // for roles without a registered view. A null type or version fails these checks with
    // NullPointerException.
    Preconditions.checkNotNull(sType);
    Preconditions.checkNotNull(version);
    final List<Plot> p = Lists.newArrayList();
    p.add(plots.getEntityHealthPlotBuilder(sType).build());
    p.add(plots.getScaryEventsPlot(sType));
    p.add(plots.ROLE_CPU);
    if (sType.getCollectDescendantProcessMetrics()) {
      p.add(plots.ROLE_CPU_WITH_DESCENDANTS);
    }
    // Replaces the release-blind memory and thread block of the one-argument variant; for most
    // types the result is the same.
    p.addAll(getMemoryAndThreadPlots(sType, version));

    if (sType.getCollectDescendantProcessMetrics()) {
      p.add(plots.CPU_WITH_DESCENDANTS);
      p.add(plots.getSimplePlot("mem_rss_with_descendants", sType));
    }
    p.add(plots.HOST_CPU_BUILDER.build());
    p.add(plots.HOST_MEMORY_BUILDER.build());
    p.add(plots.HOST_SWAP_RATE_BUILDER.build());
    p.add(plots.HOST_NETWORK_THROUGHPUT_BYTES_BUILDER.build());
    p.add(plots.HOST_DISK_LATENCY_BUILDER.build());
    p.add(plots.HOST_DISK_THROUGHPUT_BUILDER.build());
    p.add(plots.HOST_DISK_IOPS_BUILDER.build());

    return p;
  }

  /**
   * HIVEMETASTORE and HIVESERVER2 get a heap plot plus pause-time and thread-count plots only when
   * hive_memory_heap_max applies at this release; otherwise they get no memory plot at all, not
   * even mem_rss. OOZIE_SERVER gets a heap plot built from its own metrics, gated on
   * oozie_memory_heap_used. Every other type follows the same steps as the one-argument
   * getCommonRoleStatusPlots.
   */
  private List<Plot> getMemoryAndThreadPlots(SubjectType sType, Release version) {
    Preconditions.checkNotNull(sType);
    Preconditions.checkNotNull(version);

    final List<Plot> ret = Lists.newArrayList();
    if (sType.equals(HIVEMETASTORE_SUBJECT_TYPE) || sType.equals(HIVESERVER2_SUBJECT_TYPE)) {
      if (isApplicableMetric("hive_memory_heap_max", sType, version)) {
        ret.add(plots.getJavaHeapMemoryPlot("hive_memory_heap_max", "hive_memory_heap_used"));
        for (final String metricName : ImmutableList.of("hive_jvm_pause_time_rate", "hive_threads_thread_count")) {
          ret.add(plots.getSimplePlot(metricName, sType));
        }
      }
    } else if (sType.equals(OOZIE_SERVER_SUBJECT_TYPE)) {
      if (isApplicableMetric("oozie_memory_heap_used", sType, version)) {
        ret.add(plots.getJavaHeapMemoryPlot("oozie_memory_total_max", "oozie_memory_heap_used"));
      }
    } else {
      if (supportsJavaMemory(sType)) {
        ret.add(plots.JAVA_HEAP_MEMORY);
      } else {
        ret.add(plots.getSimplePlot("mem_rss", sType));
      }
      if (supportsJavaThreads(sType)) {
        ret.add(plots.JAVA_THREADS);
      }
      if (isApplicableMetricAllVersions("jvm_gc_time_ms", sType)) {
        ret.add(plots.getSimplePlot("jvm_gc_time_ms_rate", sType));
      }
    }
    return ret;
  }

  /**
   * @param sType role type
   * @return whether all JVM memory metrics apply to some version of the role.
   */
  private boolean supportsJavaMemory(SubjectType sType) {
    // Requires a role type. The loop returns false at the first JVM memory metric that applies to
    // no version of the role's entity type, so if one of the five is missing the caller uses the
    // mem_rss plot instead of JAVA_HEAP_MEMORY.
    Preconditions.checkNotNull(sType);
    Preconditions.checkState(sType.isRoleSubjectType());
    final MetricSchema schema = MetricSchema.getCurrentSchema();
    final TimeSeriesEntityType entityType = MonitoringTypes.entityTypeFromSubjectType(sType);
    for (final String name : ImmutableList.of("jvm_max_memory_mb", "jvm_heap_committed_mb",
        "jvm_heap_used_mb", "jvm_non_heap_committed_mb", "jvm_non_heap_used_mb")) {
      if (!schema.getMetricInfoByName(name).isApplicableToAnyVersionOfEntity(entityType)) {
        return false;
      }
    }
    return true;
  }

  /**
   * @param sType role type
   * @return whether all JVM thread metrics apply to some version of the role.
   */
  private boolean supportsJavaThreads(SubjectType sType) {
    // Same check as supportsJavaMemory, over six thread-state metrics; all six must apply to some
    // version of the entity type for JAVA_THREADS to be added.
    Preconditions.checkNotNull(sType);
    Preconditions.checkState(sType.isRoleSubjectType());
    final MetricSchema schema = MetricSchema.getCurrentSchema();
    final TimeSeriesEntityType entityType = MonitoringTypes.entityTypeFromSubjectType(sType);
    for (final String name : ImmutableList.of("jvm_blocked_threads", "jvm_new_threads",
        "jvm_runnable_threads", "jvm_terminated_threads", "jvm_timed_waiting_threads",
        "jvm_waiting_threads")) {
      if (!schema.getMetricInfoByName(name).isApplicableToAnyVersionOfEntity(entityType)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Names the view with getStatusViewName(type, -1) and stores it under the single key -1. These
   * views are not tied to a service major version, so only a lookup with -1 finds them.
   */
  private void addEnterpriseStatusView(ImmutableMap.Builder<SubjectType, ImmutableMap<Long, View>> builder,
      final SubjectType sType, final View.Builder viewBuilder) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(sType);
    Preconditions.checkNotNull(viewBuilder);
    viewBuilder.setName(ViewFactory.getStatusViewName(sType.toString(),
        -1L));
    builder.put(sType, ImmutableMap.of(-1L, viewBuilder.build()));
  }

  /**
   * One builder serves every version. setView renames it and builds it once per key, so each entry
   * gets that version's name and the builder's plot list.
   */
  private void addAllCDHVersionsStatusView(ImmutableMap.Builder<SubjectType, ImmutableMap<Long, View>> builder,
      final SubjectType sType, final View.Builder viewBuilder) {
    final ImmutableMap.Builder<Long, View> versionsBuilder = ImmutableMap.builder();
    // If SERVICE_MAJOR_VERSIONS_SINCE_CDH5 is empty, the type is still registered, but with an
    // empty version map, and every lookup falls back.
    for (final Long v : SERVICE_MAJOR_VERSIONS_SINCE_CDH5) {
      setView(versionsBuilder, sType, viewBuilder, v);
    }
    builder.put(sType, versionsBuilder.build());
  }

  /**
   * Adds a status view for major version 5 only.
   * @param builder
   * @param sType role type
   * @param viewBuilder
   */
  private void addOnlyCDH5StatusView(ImmutableMap.Builder<SubjectType, ImmutableMap<Long, View>> builder,
      final SubjectType sType, final View.Builder viewBuilder) {
    final ImmutableMap.Builder<Long, View> versionsBuilder = ImmutableMap.builder();
    setView(versionsBuilder, sType, viewBuilder, 5L);
    builder.put(sType, versionsBuilder.build());
  }

  /**
   * The builder still carries the name from the previous call, so setName must come before build.
   * Swapping these two calls would file each view under the name of the version before it.
   */
  private void setView(ImmutableMap.Builder<Long, View> versionsBuilder,
      final SubjectType sType, final View.Builder viewBuilder, Long v) {
    Preconditions.checkNotNull(versionsBuilder);
    Preconditions.checkNotNull(sType);
    Preconditions.checkNotNull(viewBuilder);
    Preconditions.checkNotNull(v);

    viewBuilder.setName(ViewFactory.getStatusViewName(sType.toString(), v));
    versionsBuilder.put(v, viewBuilder.build());
  }

  /**
   * Unlike the status views, the same order list is stored under every version key, because an
   * immutable list needs no per-version copy.
   */
  private void addAllCDHVersionsSectionOrder(ImmutableMap.Builder<SubjectType,
         ImmutableMap<Long, ImmutableList<String>>> builder, final SubjectType sType,
          final ImmutableList<String> order) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(sType);
    Preconditions.checkNotNull(order);
    final ImmutableMap.Builder<Long, ImmutableList<String>> versionsBuilder = ImmutableMap.builder();
    for (final Long v : SERVICE_MAJOR_VERSIONS_SINCE_CDH5) {
      versionsBuilder.put(v, order);
    }
    builder.put(sType, versionsBuilder.build());
  }

  /**
   * Stores the order only under key 5, matching addOnlyCDH5StatusView.
   */
  private void addOnlyCDH5SectionOrder(ImmutableMap.Builder<SubjectType,
      ImmutableMap<Long, ImmutableList<String>>> builder, final SubjectType sType,
      final ImmutableList<String> order) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(sType);
    Preconditions.checkNotNull(order);
    final ImmutableMap.Builder<Long, ImmutableList<String>> versionsBuilder = ImmutableMap.builder();
    versionsBuilder.put(5L, order);
    builder.put(sType, versionsBuilder.build());
  }

  /**
   * Return the relevant StatusPage for a given entity state.
   * For roles that do not have a StatusPage view, return the common status
   * plots; for such services, return the events plots. For other types, throw.
   *
   * @param type the entity type to retrieve the page view for.
   * @param version the service version to look up the page view for.
   */
  public View getStatusPageView(final SubjectType type, final long version) {
    // The lookup matches the version key exactly. Management views are found only with -1, and an
    // HBASE request for 8 misses the map keyed 5 to 7. On a miss, a role type gets a new view of
    // common plots for the release of that major version, a service type gets a view with its
    // normal and scary event plots, and any other type throws UnsupportedOperationException.
    // Fallback views are rebuilt on every call and never cached.
    Preconditions.checkNotNull(type);
    View view = null;

    final Map<Long, View> byVersion = statusPageViews.get(type);
    if (null != byVersion){
      view = byVersion.get(version);
    }

    // Default to the base set of plots as a last resort.
    if (view == null) {
      if (type.isRoleSubjectType()) {
        // getReleaseForMajorVersion turns the long key into a Release, so getMemoryAndThreadPlots
        // can test metric applicability at that release.
        view = new View.Builder()
                   .addPlots(getCommonRoleStatusPlots(type,
                       ReleaseUtils.getReleaseForMajorVersion(version)))
                   .setName(ViewFactory.getStatusViewName(type.toString(), version))
                   .build();
      } else if (type.isServiceSubjectType()) {
        // Just create a view with the events plot
        view = new View.Builder()
            .setName(ViewFactory.getStatusViewName(type.toString(), version))
            .addPlot(plots.getNormalEventsPlot(type))
            .addPlot(plots.getScaryEventsPlot(type))
            .build();
      } else {
        throw new UnsupportedOperationException(
            "No status page view for " + type.toString());
      }
    }

    return view;
  }

  /**
   * Retrieve the exhaustive view list for a particular entity type and version.
   * Returns an empty list if there is none.
   */
  public ImmutableList<View> getExhaustiveView(final SubjectType type, final long version) {
    // Returns the cached list. HOST, MGMT and ZOOKEEPER types, and any major version not
    // applicable to the type, give an empty list rather than null, so callers need no null check.
    Preconditions.checkNotNull(type);
    ImmutableList<View> views = null;
    final Map<Long, ImmutableList<View>> byVersion = exhaustiveViews.get(type);

    if (null != byVersion) {
      views = byVersion.get(version);
    }

    if (views == null) {
      return ImmutableList.of();
    }

    return views;
  }

  /**
   * Return a collection of all views defined in {@link PredefinedViews}.
   * 
   * @return a collection of all predefined views
   */
  public Collection<View> getAllViews() {
    // Collects the cached status and exhaustive views, then adds freshly built instances of the
    // other views. Repeated calls return the same cached objects for the former and new objects
    // for the rest. Fallback views from getStatusPageView are not included, since they are made
    // only on request.
    final List<View> views = Lists.newArrayList();

    // Retrieve statusPageViews
    for (final Map<Long, View> byVersion : statusPageViews.values()) {
      views.addAll(byVersion.values());
    }

    // Retrieve exhaustiveViews
    for (final Map<Long, ImmutableList<View>> byVersion : exhaustiveViews.values()) {
      for (final ImmutableList<View> sections : byVersion.values()) {
        views.addAll(sections);
      }
    }

    // Retrieve non StatusPage and exhaustive views
    views.addAll(getAllNonStatusPageAndExhaustiveViews());

    return views;
  }

  /**
   * A collection of all views that are neither the status pages nor the
   * exhaustive views
   *
   * @return a collection of all predefined views that are neither the status
   *         pages nor the exhaustive views
   */
  public Collection<View> getAllNonStatusPageAndExhaustiveViews() {
    // Builds one instance of each on-demand view with sample arguments: null filters for the disk,
    // best-practice and caching views, and the TEST_ names for the per-table and per-collection
    // views. This way every predefined view shape appears in the result. A failure in any builder
    // fails the whole call.
    final List<View> views = Lists.newArrayList();

    views.add(getChartBuilderTutorial());
    views.add(getDisksOverviewViewHistograms(null));
    views.add(getDisksOverviewViewDensityPlots(null));
    views.add(getImpalaBestPracticesView(null));
    views.add(getHdfsCachingView(null));
    views.add(getHTablesView());
    views.add(getHTableView(TEST_HTABLE_NAME));
    views.add(getRmanStatusNoCgroupsView());
    views.add(getRmanStatusWithCgroupsView());
    views.add(getRmanDetailWithCgroupsView());
    views.add(getRmanDetailNoCgroupsView());
    views.add(getRmanSummaryView());
    views.add(getRmanTableWithCgroupsView());
    views.add(getRmanTableNoCgroupsView());
    views.add(getPoolsStatusView());
    views.add(getPoolsStatusSummaryView());
    views.add(getPoolsStatusTableView());
    views.add(getPoolStatusView());

    views.add(getCollectionsView());
    views.add(getCollectionView(TEST_COLLECTION_NAME));

    return views;
  }

  /**
   * Returns a view of disk histograms. If the plot filter is specified, the plot
   * is restricted to the subset denoted by that filter. Otherwise, the above metrics will be
   * retrieved for all disks.
   * @param plotFilter
   * @return view of disk stats.
   */
  public View getDisksOverviewViewHistograms(@Nullable String plotFilter) {
    // The thirteen histogram builders mirror, in the same order, the thirteen density-plot
    // builders of getDisksOverviewViewDensityPlots, so both views cover the same disk metrics in
    // two chart forms. The same plotFilter is added to every plot.
    return new View.Builder().setPlots(ImmutableList.of(
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_UTILIZATION_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_AVERAGE_QUEUE_LENGTH_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_SERVICE_TIME_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_AWAIT_TIME_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_AWAIT_READ_TIME_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_AWAIT_WRITE_TIME_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_TOTAL_THROUGHPUT_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_READ_THROUGHPUT_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_WRITE_THROUGHPUT_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_TOTAL_IOS_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_READ_IOS_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_WRITE_IOS_HISTOGRAM_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_AVERAGE_REQUEST_SIZE_HISTOGRAM_BUILDER)
        )).build();
  }

  /**
   * Returns a view of density plots for disk stats. If the plot filter is specified, the plot is
   * restricted to the subset denoted by that filter. Otherwise, the above metrics will be retrieved
   * for all disk.
   * @param plotFilter
   * @return view of disk stats.
   */
  public View getDisksOverviewViewDensityPlots(@Nullable String plotFilter) {
    return new View.Builder().setPlots(ImmutableList.of(
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_UTILIZATION_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_AVERAGE_QUEUE_LENGTH_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_SERVICE_TIME_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_AWAIT_TIME_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_AWAIT_READ_TIME_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_AWAIT_WRITE_TIME_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_TOTAL_THROUGHPUT_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_READ_THROUGHPUT_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_WRITE_THROUGHPUT_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_TOTAL_IOS_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_READ_IOS_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_WRITE_IOS_DENSITY_PLOT_BUILDER),
        plots.buildPlotWithAdditionalFilter(plotFilter, plots.DISKS_AVERAGE_REQUEST_SIZE_DENSITY_PLOT_BUILDER)
        )).build();
  }

  /**
   * Returns a set of plots that show how an impala service matches against impala best practices
   * @param plotFilter is an optional tsquery selector that can be used to filter data
   */
  public View getImpalaBestPracticesView(@Nullable String plotFilter) {
    // Sixteen plots: statistics and small files, then seven pairs of a percentage plot followed by
    // its absolute counterpart. The same optional filter is added to each of them.
    return new View.Builder().setPlots(ImmutableList.of(
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_STATS),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_SMALL_FILES),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_REMOTE_READ_PERCENTAGE),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_REMOTE_READ),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_SHORT_CIRCUIT_READ_PERCENTAGE),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_SHORT_CIRCUIT_READ),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_STORAGE_WAIT_TIME_PERCENTAGE),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_STORAGE_WAIT_TIME),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_NETWORK_WAIT_TIME_PERCENTAGE),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_NETWORK_WAIT_TIME),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_CLIENT_FETCH_WAIT_TIME_PERCENTAGE),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_CLIENT_FETCH_WAIT_TIME),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_PLANNING_WAIT_TIME_PERCENTAGE),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_PLANNING_WAIT_TIME),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_RESOURCE_RESERVATION_WAIT_TIME_PERCENTAGE),
            plots.buildPlotWithAdditionalFilter(plotFilter,
                    plots.IMPALA_BEST_PRACTICE_RESOURCE_RESERVATION_WAIT_TIME)
    )).build();
  }

  /**
   * Add a plot of metricName, placed in the given section, to the list if the
   * current schema knows the metric.
   */
  private void addImpalaMdlMetricPlot(final List<Plot> p,
      final SubjectType subjectType, final String metricName,
      final String displayName) {
    // A metric the current schema does not know on its user-facing read path is skipped silently,
    // unlike isApplicableMetric, which throws on an unknown name. The displayName argument is used
    // as the plot's section, so the plot shows only if that section appears in the type's section
    // order.
    final MetricSchema schema = MetricSchema.getCurrentSchema();
    if (schema.getMetricInfoByNameForUserFacingReadPath(metricName) != null) {
      p.add(plots.getSimplePlotWithSectionName(metricName, subjectType,
          displayName));
    }
  }

  /**
   * Returns set of plots that map to hdfs caching information. The plot filter
   * is not used.
   * @param plotFilter
   * @return view of hdfs caching information.
   */
  public View getHdfsCachingView(String plotFilter) {
    // The five plots come from builders on plots, so each call builds new Plot instances.
    // Validation is overridden to HDFS_CACHE_POOL_ENTITY_TYPE because these plots query cache
    // pools and directives.
    return new View.Builder()
      .setPlots(ImmutableList.of(
        plots.HDFS_CACHE_POOL_USAGE.build(),
        plots.HDFS_CACHE_POOL_NEEDED_MINUS_USED.build(),
        plots.HDFS_CACHE_DIRECTIVE_USAGE.build(),
        plots.HDFS_CACHE_DIRECTIVE_NEEDED_MINUS_USED.build(),
        plots.HDFS_DATANODE_CACHE_USED.build()
        ))
      .setSuppressWarnings(true)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.HDFS_CACHE_POOL_ENTITY_TYPE)
      .build();
  }


  /**
   * Returns a set of Solr Collection plots which include selected metrics from all collections
   */
  public View getCollectionsView() {
    // Request handler statistics come before index plots. Both groups cover all collections, and
    // validation is done against SOLR_COLLECTION_ENTITY_TYPE.
    final List<Plot> allPlots = Lists.newArrayList();
    allPlots.addAll(plots.buildAllCollectionsRequestHandlerStatsPlots());
    allPlots.addAll(plots.buildAllCollectionsIndexPlots());

    return new View.Builder()
    .setPlots(allPlots)
    .setSuppressWarnings(true)
    .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
    .build();
  }

  /**
   * Return a view of the plots for a single collection
   * @param collection
   */
  public View getCollectionView(String collection) {
    // A null collection name throws. The view holds request handler, index and cache hit ratio
    // plots for that one collection, in that order. Unlike getCollectionsView, it does not
    // suppress warnings.
    Preconditions.checkNotNull(collection);
    final List<Plot> allPlots = Lists.newArrayList();
    allPlots.addAll(plots.buildSolrCollectionRequestHandlerPlots(collection));
    allPlots.addAll(plots.buildSolrCollectionIndexPlots(collection));
    allPlots.addAll(plots.buildSolrCollectionCacheHitratioPlots(collection));
    return new View.Builder()
    .setPlots(allPlots)
    .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
    .build();
  }

  /**
   * Returns the internal immutable maps themselves, with no copy; callers cannot change them.
   */
  @VisibleForTesting
  public ImmutableMap<SubjectType, ImmutableMap<Long, View>> getStatusPageViews() {
    return statusPageViews;
  }

  @VisibleForTesting
  public ImmutableMap<SubjectType, ImmutableMap<Long, ImmutableList<View>>> getExhaustiveViews() {
    return exhaustiveViews;
  }

  /**
   * Both methods return constant view names only; no view of either name is built in this class or
   * listed by getAllViews.
   */
  public String getHomePageViewName() {
    return "HOME_PAGE_VIEW";
  }

  public String getClusterStatusPageViewName() {
    return "CLUSTER_STATUS_PAGE_VIEW";
  }

  /**
   * Class.getResourceAsStream resolves a relative name against View's package, so the pool JSON
   * files must be on the classpath next to View. A missing file gives a null stream, which is
   * passed on to View.fromJson.
   */
  private View getIndividualView(String name) {
    final InputStream in =
        View.class.getResourceAsStream(name);
    return View.fromJson(in);
  }

  /**
   * The cgroups flag is passed to every CPU and service-level plot factory; the role memory, role
   * I/O and host network factories do not take it. Five across-services line plots are followed by
   * the same five measures as histograms over roles and hosts.
   */
  private View getRmanStatusView(boolean cgroups) {
    return new View.Builder().setPlots(
        ImmutableList.of(
            plots.getRmanServiceLevelCpuPlot(cgroups, PredefinedPlots.RmanViewType.ACROSS_SERVICES),
            plots.getRmanServiceLevelPlot(cgroups, MetricEnum.MEM_RSS, PredefinedPlots.RmanViewType.ACROSS_SERVICES),
            plots.getRmanServiceLevelPlot(cgroups, MetricEnum.READ_BYTES, PredefinedPlots.RmanViewType.ACROSS_SERVICES),
            plots.getRmanServiceLevelPlot(cgroups, MetricEnum.WRITE_BYTES, PredefinedPlots.RmanViewType.ACROSS_SERVICES),
            plots.getRmanStatusNetworkPlot(),
            plots.getRmanRoleLevelCpuPlotBuilder(cgroups, PredefinedPlots.RmanViewType.ACROSS_SERVICES)
              .setChartType(ChartType.HISTOGRAM)
              .build(),
            plots.getRmanRoleLevelMemoryPlotBuilder(PredefinedPlots.RmanViewType.ACROSS_SERVICES)
              .setChartType(ChartType.HISTOGRAM)
              .build(),
            plots.getRmanRoleLevelPlotBuilder(MetricEnum.READ_BYTES, PredefinedPlots.RmanViewType.ACROSS_SERVICES)
              .setChartType(ChartType.HISTOGRAM)
              .build(),
            plots.getRmanRoleLevelPlotBuilder(MetricEnum.WRITE_BYTES, PredefinedPlots.RmanViewType.ACROSS_SERVICES)
              .setChartType(ChartType.HISTOGRAM)
              .build(),
            plots.getRmanHostsNetworkPlotBuilder()
              .setChartType(ChartType.HISTOGRAM)
              .build()
            ))
            .setSuppressWarnings(true)
            .build();
  }

  public View getRmanStatusNoCgroupsView() {
    return getRmanStatusView(false);
  }

  public View getRmanStatusWithCgroupsView() {
    return getRmanStatusView(true);
  }

  /**
   * Single-service variant: service-level CPU and memory, then the same two measures as role-level
   * histograms. The cgroups flag reaches only the CPU plots and the service-level memory plot.
   */
  private View getRmanDetails(boolean cgroups) {
    return new View.Builder().setPlots(ImmutableList.of(
        plots.getRmanServiceLevelCpuPlot(cgroups, PredefinedPlots.RmanViewType.SINGLE_SERVICE),
        plots.getRmanServiceLevelPlot(cgroups, MetricEnum.MEM_RSS, PredefinedPlots.RmanViewType.SINGLE_SERVICE),
        plots.getRmanRoleLevelCpuPlotBuilder(cgroups, PredefinedPlots.RmanViewType.SINGLE_SERVICE)
          .setChartType(ChartType.HISTOGRAM)
            .build(),
        plots.getRmanRoleLevelMemoryPlotBuilder(PredefinedPlots.RmanViewType.SINGLE_SERVICE)
          .setChartType(ChartType.HISTOGRAM)
            .build()
        )).build();
  }

  public View getRmanDetailWithCgroupsView() {
    return getRmanDetails(true);
  }

  public View getRmanDetailNoCgroupsView() {
    return getRmanDetails(false);
  }

  /**
   * A single summary plot, named through a message resource id rather than a literal name.
   */
  public View getRmanSummaryView() {
    return new View.Builder()
      .setNameResourceId("message.views.section.rman.detail")
      .setPlots(ImmutableList.of(plots.getRmanSummaryPlot()))
      .build();
  }

  /**
   * Two table plots, CPU then memory, for each ResourceManagementServiceInfo constant in enum
   * declaration order. With N constants the view holds 2N plots, and the cgroups flag reaches both
   * factories.
   */
  private View getRmanTableView(boolean cgroups) {
    final List<Plot> allPlots = Lists.newArrayList();
    for (final ResourceManagementServiceInfo value : ResourceManagementServiceInfo.values()) {
      allPlots.add(plots.getRmanCpuTablePlot(value, cgroups));
      allPlots.add(plots.getRmanMemoryTablePlot(value, cgroups));
    }

    return new View.Builder()
        .setNameResourceId("message.views.section.rman.summary").setPlots(allPlots)
        .setSuppressWarnings(true).build();
  }

  public View getRmanTableWithCgroupsView() {
    return getRmanTableView(true);
  }

  public View getRmanTableNoCgroupsView() {
    return getRmanTableView(false);
  }

  public View getPoolsStatusView() {
    // Each call reloads the JSON file and marks the loaded view for unit-test validation against
    // YARN_POOL_ENTITY_TYPE. The other three pool views follow the same pattern.
    final View view = getIndividualView("pools-status-view.json");
    view.setOverrideForUnitTestValidation(
        YARN_POOL_ENTITY_TYPE);
    return view;
  }

  public View getPoolsStatusSummaryView() {
    final View view = getIndividualView("pools-status-summary-view.json");
    view.setOverrideForUnitTestValidation(
        YARN_POOL_ENTITY_TYPE);
    return view;
  }

  public View getPoolsStatusTableView() {
    final View view = getIndividualView("pools-status-table-view.json");
    view.setOverrideForUnitTestValidation(
        YARN_POOL_ENTITY_TYPE);
    return view;
  }

  public View getPoolStatusView() {
    final View view = getIndividualView("pool-status-view.json");
    view.setOverrideForUnitTestValidation(
        YARN_POOL_ENTITY_TYPE);
    return view;
  }

  /**
   * Generate the exhaustive view lists for a particular subject type, keyed by
   * each supported major release that applies to it.
   * @param type
   */
  private ImmutableMap<Long, ImmutableList<View>> generateExhaustiveViews(SubjectType type) {
    // Walks CdhReleases.MAJOR_SUPPORTED and keeps only the releases the type declares applicable,
    // keying each list by r.major(). Two supported releases with the same major number would make
    // build() throw on the duplicate key. MGMT types are rejected at the start, in line with the
    // constructor's filter.
    Preconditions.checkNotNull(type);
    Preconditions.checkState(!type.getAssociatedServiceType().equals("MGMT"));
    final ImmutableMap.Builder<Long, ImmutableList<View>> builder = ImmutableMap.builder();
    for (Release r : CdhReleases.MAJOR_SUPPORTED) {
      if (type.getApplicableMajorReleases().contains(r)) {
        builder.put(r.major(), generateExhaustiveViews(type, r));
      }
    }
    return builder.build();
  }

  private ImmutableList<View> generateExhaustiveViews(SubjectType type, Release version) {
    // Collects one plot per schema metric of the type's entity at this release, adds the extra
    // plots, puts them into buckets by section, and returns one view per section in the configured
    // order. The local list named plots hides the field of the same name in this method; the field
    // is reached only through the helpers called here.
    final List<Plot> plots = Lists.newArrayList();

    /* Add all metrics */
    final TimeSeriesEntityType entityType = MonitoringTypes.entityTypeFromSubjectType(type);
    for (final MetricInfo metricInfo :
      MetricSchema.getCurrentSchema().getMetricInfoForSource(entityType, version)) {
      // A metric with no section for this entity comes back as null and is left out.
      final Plot p = getExhaustiveViewPlotForMetric(metricInfo, type, version);
      if (null != p) {
        plots.add(p);
      }
    }

    /* Add secondary plots that aren't tied to metrics */
    plots.addAll(getAdditionalExhaustiveViewPlots(type, version));

    /* Retrieve the ordering for this type. */
    final List<String> sections = getSectionOrder(type, version);

    /*
     * The map is from sections into plots that belongs to each section. This map is used
     * to guarantee that the order of the sections inside each view will be fixed and
     * pre-defined. (see 'sections')
     */
    final Map<String, List<Plot>> section2Plots = Maps.newHashMap();
    // A plot with null sections stops bean creation with a NullPointerException whose message
    // names the plot's title.
    for (final Plot p : plots) {
      /*
       * A plot may belong to multiple sections, so iterate through all of them.
       */
      Preconditions.checkNotNull(p.getSections(),
          p.getTitle() + " has no sections defined.");
      // A plot goes into every one of its sections that appears in the order, so a plot with
      // sections host and io lands in two views. The SUPPRESSED prefix test ignores case, so a
      // section starting with suppressed is dropped even if the order lists it.
      for (final String sec : p.getSections()) {
        /*
         * Only sections in the ordering are used, and SUPPRESSED sections are not
         * plotted.
         */
        if (sections.contains(sec) && !StringUtils.startsWithIgnoreCase(sec, "SUPPRESSED")) {
          List<Plot> sectionPlots = section2Plots.get(sec);
          if (null == sectionPlots) {
            sectionPlots = Lists.newArrayList();
            section2Plots.put(sec, sectionPlots);
          }
          sectionPlots.add(p);
        }
      }
    }

    /* Now that we have the list of plots per section, construct the views */
    final ImmutableList.Builder<View> viewsBuilder = ImmutableList.builder();
    // Views follow the order list exactly. A builder is made and named for each entry, but
    // sections that received no plots are skipped, so the result can be shorter than the order.
    for (final String s : sections) {
      final View.Builder viewBuilder = new View.Builder();

      // Determine if we need to suppress warnings.
      viewBuilder.setSuppressWarnings(suppressSectionWarnings(s));

      // The view title is a message key made from the section name. Example: process gives
      // message.views.section.process.name, and an aggregate section name is inserted into the key
      // in the same way.
      viewBuilder.setNameResourceId("message.views.section." + s + ".name");

      // The list is sorted in place below, so the bucket in section2Plots also ends up sorted;
      // each list belongs to only this section.
      final List<Plot> sectionPlots = section2Plots.get(s);
      if (null == sectionPlots) {
        continue;
      }

      /* Sort the plots by title resource id; aggregate titles also by their arguments. */
      Collections.sort(sectionPlots, new Comparator<Plot> () {
        // Plots sort by title resource id. The two aggregate title ids are shared by many plots,
        // so their title arguments are joined without a separator and put in front of the id.
        // Example: arguments x and y give xymessage.metrics.aggregate.title, so aggregates sort by
        // their arguments. A plot without a title id, or an aggregate without arguments, throws
        // during the sort.
        @Override
        public int compare(Plot p1, Plot p2) {
          Preconditions.checkNotNull(p1);
          Preconditions.checkNotNull(p2);
          Preconditions.checkNotNull(p1.getTitleResourceId());
          Preconditions.checkNotNull(p2.getTitleResourceId());
          String p1NameProxy = p1.getTitleResourceId();
          if (p1NameProxy.equals("message.metrics.aggregate.title")
              || p1NameProxy.equals("message.metrics.aggregate_total.title")) {
            Preconditions.checkNotNull(p1.getTitleResourceArgs());
            p1NameProxy = Joiner.on("").join(p1.getTitleResourceArgs()) + p1NameProxy;
          }
          String p2NameProxy = p2.getTitleResourceId();
          if (p2NameProxy.equals("message.metrics.aggregate.title")
              || p2NameProxy.equals("message.metrics.aggregate_total.title")) {
            Preconditions.checkNotNull(p2.getTitleResourceArgs());
            p2NameProxy = Joiner.on("").join(p2.getTitleResourceArgs()) + p2NameProxy;
          }
          return p1NameProxy.compareTo(p2NameProxy);
        };
      });
      viewBuilder.setPlots(sectionPlots);
      viewsBuilder.add(viewBuilder.build());
    }

    return viewsBuilder.build();
  }

  /**
   * The schema supplies the metric's sections for this entity type. The plot queries the metric's
   * user-facing read-path name, limited by the entity filter of the subject type, with the default
   * title and description. The version parameter is not read here.
   */
  private Plot getExhaustiveViewPlotForMetric(MetricInfo metricInfo,
      final SubjectType subjectType, final Release version) {
    /* Figure out which section to put it into */
    final TimeSeriesEntityType entityType = MonitoringTypes.entityTypeFromSubjectType(subjectType);
    final List<String> sections =
        MetricSchema.getCurrentSchema().getSectionsForEntity(metricInfo, entityType);
    if (sections.isEmpty()) {
      // Metrics without a section are not plotted.
      return null;
    }

    final Plot p = plots.getSimplePlotBuilder(metricInfo.getNameForUserFacingReadPath(),
      NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE, plots.getEntityFilter(subjectType))
        .setSections(sections)
        .build();

    return p;
  }

  private List<Plot> getAdditionalExhaustiveViewPlots(final SubjectType subjectType,
      final Release version) {
    // Additions can come in any order; generateExhaustiveViews later sorts each section by title,
    // so the position in this list does not affect the views.
    final List<Plot> p = Lists.newArrayList();
    // Every subject type, role or service, gets its scary and normal event plots. Their sections
    // come from PredefinedPlots.
    p.add(plots.getScaryEventsPlot(subjectType));
    p.add(plots.getNormalEventsPlot(subjectType));

    // Host plots are only for roles. They are placed in the host section, which the role section
    // orders and the default role order include.
    if (subjectType.isRoleSubjectType()) {
      p.add(plots.HOST_CPU_BUILDER.setSections(ImmutableList.of("host")).build());
      p.add(plots.HOST_MEMORY_BUILDER.setSections(ImmutableList.of("host")).build());
      p.add(plots.HOST_SWAP_RATE_BUILDER.setSections(ImmutableList.of("host")).build());
      p.add(plots.HOST_NETWORK_THROUGHPUT_BYTES_BUILDER.setSections(
          ImmutableList.of("host")).build());
      // IO-sensitive roles also show the disk plots in the io section.
      final boolean ioSensitiveRole = subjectType.equals(DATANODE_SUBJECT_TYPE)
          || subjectType.equals(IMPALAD_SUBJECT_TYPE);
      // For DATANODE and IMPALAD the disk throughput and latency plots, and the all-disks plots,
      // go to both host and io; for other roles they go only to host. Both types have io in their
      // section orders.
      final List<String> sectionsForIOPlots =
          ioSensitiveRole ? ImmutableList.of("host", "io") : ImmutableList.of("host");

      p.add(plots.HOST_DISK_THROUGHPUT_BUILDER.setSections(sectionsForIOPlots).build());

      p.add(plots.HOST_DISK_LATENCY_BUILDER.setSections(sectionsForIOPlots).build());

      // Only DATANODE shows the directory capacity plot in storage as well as process; all other
      // roles show it in process only.
      final List<String> sectionsForStoragePlots =
          subjectType.equals(DATANODE_SUBJECT_TYPE)
          ? ImmutableList.of("process", "storage") : ImmutableList.of("process");
      p.add(plots.ROLE_DIRECTORIES_CAPACITY_BUILDER.setSections(sectionsForStoragePlots).build());

      // All disks plots are only shown on the roles listed here.
      final boolean includeAllDiskPlots = subjectType.equals(SERVICEMONITOR_SUBJECT_TYPE)
          || subjectType.equals(HOSTMONITOR_SUBJECT_TYPE) || subjectType.equals(AGENT_SUBJECT_TYPE)
          || subjectType.equals(NAMENODE_SUBJECT_TYPE) || subjectType.equals(DATANODE_SUBJECT_TYPE)
          || subjectType.equals(JOURNALNODE_SUBJECT_TYPE)
          || subjectType.equals(REGIONSERVER_SUBJECT_TYPE)
          || subjectType.equals(TASKTRACKER_SUBJECT_TYPE)
          || subjectType.equals(NODEMANAGER_SUBJECT_TYPE) || subjectType.equals(IMPALAD_SUBJECT_TYPE);

      // includeAllDiskPlots lists ten role types. The all-disks plots reuse the io-aware section
      // list, so for DATANODE and IMPALAD they also appear under io.
      if (includeAllDiskPlots) {
        p.add(plots.HOST_ALL_DISKS_LATENCY_BUILDER.setSections(sectionsForIOPlots).build());
        p.add(plots.HOST_ALL_DISKS_THROUGHPUT_BUILDER.setSections(sectionsForIOPlots).build());
        p.add(plots.HOST_ALL_DISKS_IOPS_BUILDER.setSections(sectionsForIOPlots).build());
      }

      p.add(plots.CGROUP_ROLE_CPU);

      // Each optional plot is gated on one representative metric applying at this exact release.
      // isApplicableMetric throws if that name is missing from the schema, so renaming a metric
      // there makes bean creation fail.
      if (isApplicableMetric("jvm_runnable_threads", subjectType, version)) {
        p.add(plots.JAVA_THREADS);
      }

      if (isApplicableMetric("jvm_heap_used_mb", subjectType, version)) {
        p.add(plots.JAVA_HEAP_MEMORY);
        p.add(plots.JAVA_MEMORY_OTHER);
      }

      if (isApplicableMetric("log_info", subjectType, version)) {
        p.add(plots.getNormalLoggingPlot());
      }
      if (isApplicableMetric("log_fatal", subjectType, version)) {
        p.add(plots.getScaryLoggingPlot());
      }
      if (isApplicableMetric("rpc_received_bytes", subjectType, version)) {
        p.add(plots.RPC_IO);
      }
      if (isApplicableMetric("ipc_received_bytes", subjectType, version)) {
        p.add(plots.IPC_IO);
      }
      if (isApplicableMetric("rpc_authentication_successes", subjectType, version)) {
        p.add(plots.RPC_AUTH_SUCCESSES);
      }
      if (isApplicableMetric("ipc_authentication_successes", subjectType, version)) {
        p.add(plots.IPC_AUTH_SUCCESSES);
      }
      if (isApplicableMetric("rpc_authentication_failures", subjectType, version)) {
        p.add(plots.RPC_AUTH_FAILURES);
      }
      if (isApplicableMetric("ipc_authentication_failures", subjectType, version)) {
        p.add(plots.IPC_AUTH_FAILURES);
      }
      if (isApplicableMetric("rpc_processing_time_avg_time", subjectType, version)) {
        p.add(plots.RPC_TOTAL_TIME);
      }

      // Histogram plots from getHBaseHistogramPlotBuilder are placed in the ipc section, which
      // appears only in the MASTER and REGIONSERVER orders, or in the default order when it is
      // used.
      if (isApplicableMetric("ipc_queue_time_max", subjectType, version)) {
        p.add(plots.getHBaseHistogramPlotBuilder("ipc_queue_time")
                   .setSections(ImmutableList.of("ipc"))
                   .build());
      }

      if (isApplicableMetric("ipc_process_time_max", subjectType, version)) {
        p.add(plots.getHBaseHistogramPlotBuilder("ipc_process_time")
            .setSections(ImmutableList.of("ipc"))
            .build());
      }

      // ROLE_CPU and DISK_IO_BYTES are added for every role; their sections come from
      // PredefinedPlots.
      p.add(plots.ROLE_CPU);

      if (subjectType.getCollectDescendantProcessMetrics()) {
        p.add(plots.ROLE_CPU_WITH_DESCENDANTS);
      }

      p.add(plots.DISK_IO_BYTES);
    }

    // The blocks from here on sit outside the role block and test exact subject types, so they add
    // type-specific plots for services as well as roles.
    if (subjectType.equals(NAMENODE_SUBJECT_TYPE)) {
      p.add(plots.NAMENODE_WORKLOAD_SUMMARY);
      p.add(plots.NAMENODE_DATANODE_LIVENESS);
      p.add(plots.NAMENODE_PERCENTAGE_SPACE_USED);
      p.add(plots.HDFS_CAPACITY_FOR_ROLE_BUILDER
          .setSections(ImmutableList.of("namespace_statistics")).build());
    }

    if (subjectType.equals(JOURNALNODE_SUBJECT_TYPE)) {
      p.add(plots.IO_BYTES_BUILDER.setSections(ImmutableList.of("journal")).build());
      p.add(plots.JOURNALNODE_SYNCS_60S);
      p.add(plots.JOURNALNODE_SYNCS_300S);
      p.add(plots.JOURNALNODE_SYNCS_3600S);
      p.add(plots.JOURNALNODE_CURRENT_LAG_TRANSACTIONS);
    }

    if (subjectType.equals(AGENT_SUBJECT_TYPE)) {
      p.add(plots.FLUME_CHANNELS_SIZE);
      p.add(plots.FLUME_CHANNELS_SIZE_PERCENTAGE);
      p.add(plots.FLUME_CHANNELS_EVENTS);
      p.add(plots.FLUME_SINKS_CONNECTION_CHANGES);
      p.add(plots.FLUME_SINKS_BATCHES);
      p.add(plots.FLUME_SINKS_EVENTS);
      p.add(plots.FLUME_SOURCES_EVENTS);
      p.add(plots.FLUME_SOURCES_APPENDS);
      p.add(plots.FLUME_SOURCES_BATCHES);    
    }
    
    if (subjectType.equals(JOBTRACKER_SUBJECT_TYPE)) {
      p.add(plots.getJobTrackerSlotsUtilizationPlot(true));
      p.add(plots.JOBTRACKER_MAP_SLOT_UTILIZATION);
      p.add(plots.JOBTRACKER_MAP_SLOTS_IN_USE);
      p.add(plots.JOBTRACKER_REDUCE_SLOT_UTILIZATION);
      p.add(plots.JOBTRACKER_REDUCE_SLOTS_IN_USE);
      p.add(plots.JOBTRACKER_TRACKERS);
    }

    if (subjectType.equals(TASKTRACKER_SUBJECT_TYPE)) {
      p.add(plots.TASKTRACKER_CONFIGURED_SLOTS);
      p.add(plots.TASKTRACKER_SLOTS_UTILIZATION);
      p.add(plots.TASKTRACKER_RUNNING_TASKS);
      p.add(plots.TASKTRACKER_FAILED_TASKS);
      p.add(plots.TASKTRACKER_SHUFFLE_SERVER_THREAD_UTILIZATION);
    }

    if (subjectType.equals(REGIONSERVER_SUBJECT_TYPE)) {
      p.add(plots.REGIONSERVER_READ_WRITE_REQUESTS);
      // The operation and write-ahead-log histograms are added only for versions in
      // SERVICE_VERSIONS_SINCE_CDH5; other versions of REGIONSERVER get only the read/write
      // requests plot.
      if (SERVICE_VERSIONS_SINCE_CDH5.contains(version)) {
        p.add(plots.getHBaseHistogramPlotBuilder("get")
                   .setSections(ImmutableList.of("table_operations"))
                    .build());
        p.add(plots.getHBaseHistogramPlotBuilder("delete")
            .setSections(ImmutableList.of("table_operations"))
            .build());
        p.add(plots.getHBaseHistogramPlotBuilder("increment")
            .setSections(ImmutableList.of("table_operations"))
            .build());
        p.add(plots.getHBaseHistogramPlotBuilder("mutate")
            .setSections(ImmutableList.of("table_operations"))
            .build());
        p.add(plots.getHBaseHistogramPlotBuilder("append")
            .setSections(ImmutableList.of("table_operations"))
            .build());
        p.add(plots.getHBaseHistogramPlotBuilder("wal_append_size")
            .setSections(ImmutableList.of("region_maintenance"))
            .build());
        p.add(plots.getHBaseHistogramPlotBuilder("wal_append_time")
            .setSections(ImmutableList.of("region_maintenance"))
            .build());
        p.add(plots.getHBaseHistogramPlotBuilder("wal_sync_time")
            .setSections(ImmutableList.of("region_maintenance"))
            .build());
      }
    }

    // Most IMPALA_SUBJECT_TYPE plots go through addImpalaMdlMetricPlot with aggregate section
    // names built from IMPALAD. Metrics missing from the current schema are skipped, and the
    // sections match those in the IMPALA section order.
    if (subjectType.equals(IMPALA_SUBJECT_TYPE)) {
      p.add(plots.IMPALA_ASSIGNMENT_LOCALITY);
      p.add(plots.IMPALA_SCAN_RANGES_WITH_VOLUME_INFO);
      p.add(plots.IMPALA_FRONTEND_ACTIVE_CONNECTIONS);
      p.add(plots.IMPALA_FRONTEND_TOTAL_CONNECTIONS);
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_hedged_read_ops_rate_across_impalads",
          MetricSchema.getAggregateSectionName("process", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_hedged_read_ops_win_rate_across_impalads",
          MetricSchema.getAggregateSectionName("process", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_hedged_read_ops_rate_across_impalads",
          MetricSchema.getAggregateSectionName("process", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_hedged_read_ops_win_rate_across_impalads",
          MetricSchema.getAggregateSectionName("process", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_rpc_data_stream_service_rpcs_queue_overflow_rate_across_impalads",
          MetricSchema.getAggregateSectionName("process", "IMPALAD"));

      // Buffer Pool Metrics
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_buffer_pool_limit_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_buffer_pool_system_allocated_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_buffer_pool_reserved_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_buffer_pool_free_buffers_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_buffer_pool_free_buffer_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_buffer_pool_clean_pages_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_buffer_pool_clean_page_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));

      // Memory Metrics
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_memory_anon_huge_pages_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_memory_total_used_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_memory_num_maps_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_memory_mapped_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_memory_rss_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_memory_anon_huge_page_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));

      // JVM plots across Impala daemons
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_jvm_heap_committed_usage_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_jvm_heap_current_usage_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_jvm_heap_init_usage_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_jvm_heap_max_usage_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));

      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_data_stream_service_current_usage_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_data_stream_service_peak_usage_bytes_across_impalads",
          MetricSchema.getAggregateSectionName("memory", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_num_fragments_in_flight_across_impalads",
          MetricSchema.getAggregateSectionName("process", "IMPALAD"));
      addImpalaMdlMetricPlot(p, subjectType,
          "total_impala_num_queries_registered_across_impalads",
          MetricSchema.getAggregateSectionName("process", "IMPALAD"));
    }

    // The IMPALAD plots use plain section names, process or memory, which appear in the IMPALAD
    // order.
    if (subjectType.equals(IMPALAD_SUBJECT_TYPE)) {
      p.add(plots.IMPALAD_ASSIGNMENT_LOCALITY);
      p.add(plots.IMPALAD_SCAN_RANGES_WITH_VOLUME_INFO);
      p.add(plots.IMPALAD_FRONTEND_ACTIVE_CONNECTIONS);
      p.add(plots.IMPALAD_FRONTEND_TOTAL_CONNECTIONS);
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_hedged_read_ops_rate", "process");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_hedged_read_ops_win_rate", "process");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_rpc_data_stream_service_rpcs_queue_overflow_rate", "process");
      // Buffer Pool Metrics
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_buffer_pool_limit", "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_buffer_pool_system_allocated",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_buffer_pool_reserved", "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_buffer_pool_free_buffers", "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_buffer_pool_free_buffer_bytes",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_buffer_pool_clean_pages",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_buffer_pool_clean_page_bytes",
          "memory");
      // Memory Metrics
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_memory_anon_huge_pages_bytes",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_memory_total_used",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_memory_num_maps",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_memory_mapped_bytes",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_memory_rss",
          "memory");
      // The JVM plots are added here without affecting the final order, since each section is
      // sorted by title.
      addImpaladJVMMetricPlots(p, subjectType);
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_data_stream_service_current_usage_bytes",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_data_stream_service_peak_usage_bytes",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_num_fragments_in_flight",
          "process");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_num_queries_registered",
          "process");
    }
    // For CATALOGSERVER the four JVM heap metrics go to memory, which the CATALOGSERVER order
    // lists.
    if (subjectType.equals(CATALOGSERVER_SUBJECT_TYPE)) {
      // JVM plots for Impala Catalog Server
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_catalogserver_jvm_heap_committed_usage_bytes",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_catalogserver_jvm_heap_current_usage_bytes",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_catalogserver_jvm_heap_init_usage_bytes",
          "memory");
      addImpalaMdlMetricPlot(p, subjectType,
          "impala_catalogserver_jvm_heap_max_usage_bytes",
          "memory");
    }
    // Only for MASTER at versions in SERVICE_VERSIONS_SINCE_CDH5: cluster_requests_rate goes to
    // process, while the assign rate and the operation histograms go to operations.
    if (subjectType.equals(MASTER_SUBJECT_TYPE) && SERVICE_VERSIONS_SINCE_CDH5.contains(version)) {
      p.add(plots.getSimplePlotBuilder("cluster_requests_rate", NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
          plots.getEntityFilter(subjectType))
          .setSections(ImmutableList.of("process"))
          .build());
      p.add(plots.getSimplePlotBuilder("assign_rate", NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
          plots.getEntityFilter(subjectType))
          .setSections(ImmutableList.of("operations"))
          .build());
      p.add(plots.getHBaseHistogramPlotBuilder("assign")
                  .setSections(ImmutableList.of("operations"))
                  .build());
      p.add(plots.getHBaseHistogramPlotBuilder("balance_cluster")
          .setSections(ImmutableList.of("operations"))
          .build());
      p.add(plots.getHBaseHistogramPlotBuilder("bulk_assign")
          .setSections(ImmutableList.of("operations"))
          .build());
      p.add(plots.getHBaseHistogramPlotBuilder("hlog_split_size")
          .setSections(ImmutableList.of("operations"))
          .build());
      p.add(plots.getHBaseHistogramPlotBuilder("hlog_split_time")
          .setSections(ImmutableList.of("operations"))
          .build());
      p.add(plots.getHBaseHistogramPlotBuilder("meta_hlog_split_size")
          .setSections(ImmutableList.of("operations"))
          .build());
      p.add(plots.getHBaseHistogramPlotBuilder("meta_hlog_split_time")
          .setSections(ImmutableList.of("operations"))
          .build());
    }

    // The service types HIVE, HUE and KEYSTORE_INDEXER also get CPU time across roles and the
    // scary events plots; these use plot sections from PredefinedPlots.
    if (subjectType.equals(HIVE_SUBJECT_TYPE)) {
      p.add(plots.SERVICE_ROLES_CPU_TIME);
      p.add(plots.getScaryEventsPlot(HIVE_SUBJECT_TYPE));
      p.add(plots.SERVICE_ROLES_SCARY_EVENTS);
    }

    if (subjectType.equals(HUE_SUBJECT_TYPE)) {
      p.add(plots.SERVICE_ROLES_CPU_TIME);
      p.add(plots.getScaryEventsPlot(HUE_SUBJECT_TYPE));
      p.add(plots.SERVICE_ROLES_SCARY_EVENTS);
    }

    if (subjectType.equals(KEYSTORE_INDEXER_SUBJECT_TYPE)) {
      p.add(plots.SERVICE_ROLES_CPU_TIME);
      p.add(plots.getScaryEventsPlot(KEYSTORE_INDEXER_SUBJECT_TYPE));
      p.add(plots.SERVICE_ROLES_SCARY_EVENTS);
    }

    // Only SOLR_SERVER gets the direct memory plot.
    if (subjectType.equals(SOLR_SERVER_SUBJECT_TYPE)) {
      p.add(plots.JAVA_DIRECT_MEMORY);
    }

    return p;
  }

  /**
   * The heap plot pairs max and current usage and is added without a schema check. Committed and
   * init usage go through addImpalaMdlMetricPlot and are skipped if the schema lacks them.
   */
  private void addImpaladJVMMetricPlots(final List<Plot> p, final SubjectType subjectType) {
    p.add(plots.getJavaHeapMemoryPlot("impala_jvm_heap_max_usage_bytes",
        "impala_jvm_heap_current_usage_bytes"));
    addImpalaMdlMetricPlot(p, subjectType,
        "impala_jvm_heap_committed_usage_bytes", "memory");
    addImpalaMdlMetricPlot(p, subjectType,
        "impala_jvm_heap_init_usage_bytes", "memory");
  }

  /**
   * Looks up the metric by name and asks whether it applies to the subject's entity type at this
   * exact release. An unknown name throws NullPointerException with the name in the message. The
   * version is not null-checked here.
   */
  private boolean isApplicableMetric(String metricName, SubjectType subjectType, Release version) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subjectType);
    final TimeSeriesEntityType entityType = MonitoringTypes.entityTypeFromSubjectType(subjectType);
    final MetricInfo metric = MetricSchema.getCurrentSchema().getMetricInfoByName(metricName);
    Preconditions.checkNotNull(metric, metricName + " not in schema");
    return metric.isApplicableToEntity(entityType, version);
  }

  /**
   * Returns true only if the metric applies at every release the type lists as applicable; a type
   * with no applicable releases gives true. Example: applicable releases at majors 5 and 6 with
   * the metric only at 6 give false.
   */
  private boolean isApplicableMetricAllVersions(String metricName, SubjectType subjectType) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subjectType);
    final TimeSeriesEntityType entityType = MonitoringTypes.entityTypeFromSubjectType(subjectType);
    final MetricInfo metric = MetricSchema.getCurrentSchema().getMetricInfoByName(metricName);
    Preconditions.checkNotNull(metric, metricName + " not in schema");
    for (Release r : subjectType.getApplicableReleases()) {
      if (!metric.isApplicableToEntity(entityType, r)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether warnings are suppressed for the given section.
   * @param sectionName
   */
  private boolean suppressSectionWarnings(String sectionName) {
    // Exact, case-sensitive matches. Among the orders built here, these three names appear only in
    // the AGENT order.
    return "channels".equals(sectionName) ||
        "sources".equals(sectionName) ||
        "sinks".equals(sectionName);
  }

  /**
   * Determine the section order to use for a subject type.
   * Subject types without a defined order get a default order if they are
   * roles or services; anything else is unsupported.
   *
   * @param subjectType
   * @param version
   * @return the version ordering for the exhaustive view mapped from the
   *         input parameter
   */
  private ImmutableList<String> getSectionOrder(final SubjectType subjectType, final Release version) {
    // A type without an order entry gets process, host, cgroups if it is a role (for example
    // HIVEMETASTORE), or service if it is a service; any other type throws
    // UnsupportedOperationException. A type with an entry that lacks this major version throws
    // NullPointerException, for example MAPREDUCE at a major other than 5.
    Preconditions.checkNotNull(subjectType);
    final ImmutableMap<Long, ImmutableList<String>> version2Order = sectionOrder.get(subjectType);
    if (version2Order == null) {
      if (subjectType.isRoleSubjectType()) {
        return ImmutableList.of("process", "host", "cgroups");
      } else if (subjectType.isServiceSubjectType()) {
        return ImmutableList.of("service");
      } else {
        throw new UnsupportedOperationException();
      }
    }
    final ImmutableList<String> order = version2Order.get(version.major());
    Preconditions.checkNotNull(order, "Section order for " + subjectType.toString() +
        " is not found at version " + version.major());

    return order;
  }

  /**
   * Build the View for the report page for HBase telemetry.
   */
  public View getHBaseReportView(TimeSeriesEntityType entityType,
      String hbaseServiceName, LDBTimeSeriesRollup desiredRollup,
      boolean mustUseDesiredRollup) {
    // Builds two plots with the same arguments, a chart first and then a table, and suppresses
    // warnings. The rollup arguments are passed through unchecked, so the plot builder decides how
    // to handle them.
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(hbaseServiceName);
    final List<Plot> workPlots = Lists.newArrayList();
    boolean tableChartType = true;
    boolean notTableChartType = false;
    Plot p = plots.buildHBaseReportPlot(entityType,
                                        hbaseServiceName,
                                        notTableChartType,
                                        desiredRollup,
                                        mustUseDesiredRollup);
    workPlots.add(p);
    p = plots.buildHBaseReportPlot(entityType,
                                   hbaseServiceName,
                                   tableChartType,
                                   desiredRollup,
                                   mustUseDesiredRollup);
    workPlots.add(p);

    return new View.Builder().setPlots(workPlots).setSuppressWarnings(true).build();

  }

  /**
   * Build the View for the report page for work telemetry aggregates.
   * 
   * @param hbaseService The DbService whose work is reported
   * @param aggregationTarget The TimeSeriesEntityType of the entity being
   * aggregated
   * @param logicalWorkType The logical work type
   * @param desiredRollup The desired rollup of the telemetry.
   * @param mustUseDesiredRollup whether the desiredRollup must be used
   */
  public View getWorkAggregatesReportView(DbService hbaseService,
      TimeSeriesEntityType aggregationTarget,
      WorkType logicalWorkType,
      LDBTimeSeriesRollup desiredRollup,
      boolean mustUseDesiredRollup) {
    // The configured metric names are each wrapped in counter_delta; for example metric m becomes
    // counter_delta(m). The wrapped list then feeds a chart plot and a table plot for the service
    // name and aggregation target. Warnings are suppressed.
    Preconditions.checkNotNull(hbaseService);
    Preconditions.checkNotNull(aggregationTarget);
    Preconditions.checkNotNull(logicalWorkType);
    List<String> configuredAggregates = getConfiguredWorkAggregates(
        hbaseService, aggregationTarget, logicalWorkType);
    // wrap each metric in counter_delta()
    List<String> integratedAggregates = Lists.newArrayList();
    for (String metric : configuredAggregates) {
      integratedAggregates.add(String.format("counter_delta(%s)", metric));
    }

    final List<Plot> workPlots = Lists.newArrayList();
    boolean tableChartType = true;
    boolean notTableChartType = false;
    Plot p = plots.buildWorkReportPlot(
        integratedAggregates, hbaseService.getName(),
        aggregationTarget,
        notTableChartType,
        desiredRollup,
        mustUseDesiredRollup);
    workPlots.add(p);
    p = plots.buildWorkReportPlot(
        integratedAggregates, hbaseService.getName(),
        aggregationTarget,
        tableChartType,
        desiredRollup,
        mustUseDesiredRollup);
    workPlots.add(p);

    return new View.Builder().setPlots(workPlots).setSuppressWarnings(true).build();
  }

  /**
   * Get the counter metric of the work type and the aggregates configured for
   * the service's cluster, the work type and the aggregation target.
   * @param hbaseService
   * @param aggregationTarget
   * @param workType
   */
  @VisibleForTesting
  List<String> getConfiguredWorkAggregates(DbService hbaseService,
      TimeSeriesEntityType aggregationTarget, WorkType workType) {
    // Loads every configured aggregate through the database on each call and keeps those whose
    // cluster id, work type and aggregation targets match. The result always starts with the work
    // type's counter metric. If the service has no cluster, or nothing matches, the counter is the
    // only entry. Configs with a null work type are skipped before equals is called on them.
    List<WorkAggregatesConfig> aggregatePlots =
        WorkAggregateMetricSchemaGenerator.getConfiguredWorkAggregates(
            databaseExecutor);
    List<String> configuredAggregates = Lists.newArrayList();
    // add in the aggregate for the counter
    MetricInfo counterMetric = MetricSchema.getCurrentSchema().
                                   getMetricInfo(workType.getCounterMetric().
                                   getUniqueMetricId());
    configuredAggregates.add(
         counterMetric.getNameForUserFacingReadPath());
    
    for (WorkAggregatesConfig config : aggregatePlots) {
      if (hbaseService.getCluster() != null &&
          config.getWorkType() != null &&
          config.getClusterId().equals(hbaseService.getCluster().getId()) &&
          config.getWorkType().equals(workType) &&
          config.getAggregationTargets().contains(aggregationTarget)) {
        configuredAggregates.add(config.getMetricNameForRead());
      }
    }
    return configuredAggregates;
  }

  /**
   * Six table-level plots: store file size, write ops and compactions from builders on plots, and
   * get rate, delete rate and bytes compacted derived from region metrics.
   */
  public View getHTablesView() {
    final List<Plot> allPlots = Lists.newArrayList();

    allPlots.add(plots.HBASE_STOREFILES_SIZE.build());
    allPlots.add(plots.buildTablePlotFromRegionMetric("get_rate").build());
    allPlots.add(plots.HBASE_WRITE_OPS.build());
    allPlots.add(plots.buildTablePlotFromRegionMetric("delete_rate").build());
    allPlots.add(plots.HBASE_COMPACTIONS_COMPLETED.build());
    allPlots.add(plots.buildTablePlotFromRegionMetric("num_bytes_compacted_rate").build());

    return new View.Builder()
        .setPlots(allPlots)
        .setSuppressWarnings(true)
        .build();
  }

  public View getHTableView(String tableName) {
    // An empty or null table name fails with IllegalArgumentException. Example: name t gives a
    // filter made of HTABLE_NAME_ATTRIBUTE's string followed by = t, and the filter is added to
    // every plot.
    Preconditions.checkArgument(StringUtils.isNotEmpty(tableName));
    final String filterToUse = HTABLE_NAME_ATTRIBUTE.toString() + " = " +
    tableName;

    final List<Plot> allPlots = Lists.newArrayList();

    // The plots come in pairs, an across-table series and then a per-region series, for store file
    // size, get rate, write ops, delete rate, compactions and bytes compacted.
    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse, plots.HBASE_XENTITY_STOREFILES_SIZE));
    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse, plots.HBASE_REGION_STOREFILES_SIZE));

    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse,
        plots.buildAggregateLineFromRegionMetric("get_rate")));
    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse,
        plots.buildRegionBasedPlot("get_rate")));

    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse, plots.HBASE_XENTITY_WRITE_OPS));
    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse, plots.HBASE_REGION_WRITE_OPS));

    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse,
        plots.buildAggregateLineFromRegionMetric("delete_rate")));
    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse,
        plots.buildRegionBasedPlot("delete_rate")));

    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse, plots.HBASE_XENTITY_COMPACTIONS_COMPLETED));
    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse, plots.HBASE_REGION_COMPACTIONS_COMPLETED));

    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse,
        plots.buildAggregateLineFromRegionMetric("num_bytes_compacted_rate")));
    allPlots.add(plots.buildPlotWithAdditionalFilter(filterToUse,
        plots.buildRegionBasedPlot("num_bytes_compacted_rate")));

    return new View.Builder()
    .setPlots(allPlots)
    .setSuppressWarnings(true)
    .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
    .build();
  }

  /**
   * Seven plots with literal tsqueries, each showing a different Plot.Builder option: fixed size,
   * several roles, faceting by host name, stacked area with a cores unit override, a per-metric
   * override drawing jvm_max_memory_mb as a line over the stack, a histogram, and a heatmap with a
   * fixed y range from 0 to 100. Only the first and fourth plots set width and height.
   */
  public View getChartBuilderTutorial() {
    return new View.Builder()
        .addPlot(new Plot.Builder()
            .setTsquery("select fd_open where category = ROLE and roleType = SERVICEMONITOR")
            .setTitleResourceId("message.chart_tutorial.smon_fd_open.title")
            .setDescriptionResourceId("message.chart_tutorial.smon_fd_open.description")
            .setWidth(500)
            .setHeight(275)
            .build())
        .addPlot(new Plot.Builder()
            .setTsquery("select fd_open where category = " +
                "ROLE and (roleType = SERVICEMONITOR or roleType = HOSTMONITOR)")
            .setTitleResourceId("message.chart_tutorial.smon_and_hmon_fd_open.title")
            .setDescriptionResourceId("message.chart_tutorial.smon_and_hmon_fd_open.description")
            .build())
        .addPlot(new Plot.Builder()
            .setTsquery("select load_1, load_5, load_15 where category = HOST")
            .setTitleResourceId("message.chart_tutorial.hosts_load_average.title")
            .setDescriptionResourceId("message.chart_tutorial.hosts_load_average.description")
            .setFacetting(HOSTNAME_ATTRIBUTE.toString())
            .build())
        .addPlot(new Plot.Builder()
            .setTsquery("select cpu_system_rate + cpu_user_rate where " +
                "category=ROLE and serviceType = MGMT")
            .setTitleResourceId("message.chart_tutorial.mgmt_role_cpu.title")
            .setDescriptionResourceId("message.chart_tutorial.mgmt_role_cpu.description")
            .setChartType(ChartType.STACKAREA)
            .setUnitOverride("cores")
            .setWidth(700)
            .setHeight(400)
            .build())
        .addPlot(new Plot.Builder()
            .setTsquery("select jvm_max_memory_mb, jvm_heap_used_mb where " +
                "category = ROLE and roleType = SERVICEMONITOR")
            .setTitleResourceId("message.chart_tutorial.smon_memory.title")
            .setDescriptionResourceId("message.chart_tutorial.smon_memory.description")
            .setChartType(ChartType.STACKAREA)
            .setMetricDetails(ImmutableList.of(new MetricDetail.Builder()
                .setMetricName("jvm_max_memory_mb")
                .setChartType(ChartType.LINE)
                .build()))
            .build())
        .addPlot(new Plot.Builder()
            .setTsquery("select sum(integral(jvm_gc_rate)) where category = ROLE")
            .setTitleResourceId("message.chart_tutorial.roles_gc_histogram.title")
            .setDescriptionResourceId("message.chart_tutorial.roles_gc_histogram.description")
            .setChartType(ChartType.HISTOGRAM)
            .build())
        .addPlot(new Plot.Builder()
            .setTsquery("select last(utilization) where category = DISK and logicalPartition = false")
            .setTitleResourceId("message.chart_tutorial.disk_utilization_heatmap.title")
            .setDescriptionResourceId("message.chart_tutorial.disk_utilization_heatmap.description")
            .setChartType(ChartType.HEATMAP)
            .setYmin(0.0)
            .setYmax(100.0)
            .build())
        .build();
  }
}
