/*
 * Holds fixed tables of the metric chart groups to show for each service type and each role type,
 * keyed by a service type name, a role type name and a numeric service version, and turns them
 * into chart descriptors or default chart ids. Public lookups go through two private resolvers.
 * One walks SERVICE_METRICS_MAP by service type, then version; the other walks ROLE_MAP_MAP by
 * service type, role type, then version. Each returns an empty list and logs an error when a key
 * is absent. The resolved groups are expanded against a Context into TimeSeriesChartDescriptors,
 * and role lookups can append charts for child contexts such as directories or Flume channels,
 * sinks and sources. All tables are built once during class initialization, and their textual
 * order matters because ROLE_MAP_MAP reads the role maps that the static block assigns.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.chart.MetricBuddyGroup;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmon.TimeSeriesChartDescriptor;
import com.wellerix.server.web.kaiser.MetricSet;
import com.wellerix.server.web.kaiser.flume.FlumeMetricSet;
import com.wellerix.server.web.kaiser.hbase.HbaseMetricSet;
import com.wellerix.server.web.kaiser.hdfs.HdfsMetricSet;
import com.wellerix.server.web.kaiser.impala.ImpalaMetricSet;
import com.wellerix.server.web.kaiser.mapreduce.MapReduceMetricSet;
import com.wellerix.server.web.kaiser.mgmt.MgmtMetricSet;
import com.wellerix.server.web.kaiser.zookeeper.ZooKeeperMetricSet;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static state and static methods; every table is immutable after class initialization, so
 * lookups share it without copying or locking.
 */
public class ServiceMetricSet {

  /**
   * Used directly only by the service-type resolver, so every failed service-type lookup is logged
   * without throttling.
   */
  static final Logger LOG = LoggerFactory.getLogger(ServiceMetricSet.class);
  /**
   * Wraps LOG with a 30-minute Duration; the role-type resolver and the unknown child-context
   * branch log through this wrapper instead of LOG.
   */
  static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /*
   * Map of all service versions mapped across all metrics and available as service level charts.
   */
  @VisibleForTesting
  public static final Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> SERVICE_METRICS_MAP = ImmutableMap
      .<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> builder()

      .put(
          "HDFS",
          ImmutableMap
              .<Long, ImmutableList<MetricBuddyGroup>> of(
                  3L,
                  // CDH3
                  ImmutableList.<MetricBuddyGroup> of(
                      HdfsMetricSet.HDFS_IO,
                      HdfsMetricSet.HDFS_STORAGE,
                      HdfsMetricSet.HDFS_CORRUPT_REPLICAS,
                      HdfsMetricSet.HDFS_MISSING_BLOCKS,
                      HdfsMetricSet.HDFS_UNDER_REPLICATED_BLOCKS,
                      HdfsMetricSet.HDFS_BLOCK_STORAGE,
                      HdfsMetricSet.HDFS_PENDING_DELETION_BLOCKS,
                      HdfsMetricSet.HDFS_TOTAL_LOAD,
                      HdfsMetricSet.HDFS_PENDING_REPLICATION_BLOCKS,
                      HdfsMetricSet.HDFS_SCHEDULED_REPLICATION_BLOCKS,
                      HdfsMetricSet.HDFS_SCHEDULED_REPLICATION_BLOCKS,
                      HdfsMetricSet.HDFS_EXCESS_BLOCKS,
                      HdfsMetricSet.HDFS_BLOCK_CAPACITY, HdfsMetricSet.HDFS_TOTAL_FILES,
                      HdfsMetricSet.HDFS_DN_LIVENESS, HdfsMetricSet.HDFS_CANARY),
                  4L,
                  // CDH4
                  ImmutableList.<MetricBuddyGroup> of(
                      HdfsMetricSet.HDFS_IO,
                      HdfsMetricSet.HDFS_STORAGE,
                      HdfsMetricSet.HDFS_MISSING_BLOCKS,
                      HdfsMetricSet.HDFS_UNDER_REPLICATED_BLOCKS,
                      HdfsMetricSet.HDFS_BLOCKS_WITH_CORRUPT_REPLICAS,
                      HdfsMetricSet.HDFS_BLOCK_STORAGE,
                      HdfsMetricSet.HDFS_PENDING_DELETION_BLOCKS,
                      HdfsMetricSet.HDFS_TOTAL_LOAD,
                      HdfsMetricSet.HDFS_PENDING_REPLICATION_BLOCKS,
                      HdfsMetricSet.HDFS_SCHEDULED_REPLICATION_BLOCKS,
                      HdfsMetricSet.HDFS_SCHEDULED_REPLICATION_BLOCKS,
                      HdfsMetricSet.HDFS_EXCESS_BLOCKS,
                      HdfsMetricSet.HDFS_BLOCK_CAPACITY, HdfsMetricSet.HDFS_TOTAL_FILES,
                      HdfsMetricSet.HDFS_EXPIRED_HEARTBEATS, HdfsMetricSet.HDFS_DN_LIVENESS,
                      HdfsMetricSet.HDFS_CANARY)))
      .put(
          "HBASE",
          ImmutableMap
              .<Long, ImmutableList<MetricBuddyGroup>> of(3L,
                  // CDH3
                  ImmutableList.<MetricBuddyGroup> of(HbaseMetricSet.HBASE_OPS,
                      HbaseMetricSet.HBASE_OPS_LATENCY, HbaseMetricSet.HBASE_RS_LIVENESS,
                      HbaseMetricSet.HBASE_MASTERS, HbaseMetricSet.HBASE_OP_ICV,
                      HbaseMetricSet.HBASE_OP_ICV_LATENCY), 4L,
                  // CDH4
                  ImmutableList.<MetricBuddyGroup> of(HbaseMetricSet.HBASE_OPS,
                      HbaseMetricSet.HBASE_OPS_LATENCY, HbaseMetricSet.HBASE_RS_LIVENESS,
                      HbaseMetricSet.HBASE_MASTERS, HbaseMetricSet.HBASE_OP_ICV,
                      HbaseMetricSet.HBASE_OP_ICV_LATENCY)))
      .put(
          "MAPREDUCE",
          ImmutableMap
              .<Long, ImmutableList<MetricBuddyGroup>> of(3L,
                  // CDH3
                  ImmutableList.<MetricBuddyGroup> of(MapReduceMetricSet.MAPREDUCE_JOBS,
                      MapReduceMetricSet.MAPREDUCE_MAPS, MapReduceMetricSet.MAPREDUCE_JOBS_RUNNING,
                      MapReduceMetricSet.MAPREDUCE_MAPS_FAILING,
                      MapReduceMetricSet.MAPREDUCE_REDUCES_FAILING,
                      MapReduceMetricSet.MAPREDUCE_REDUCES, MapReduceMetricSet.MAPREDUCE_TT_LIVENESS,
                      MapReduceMetricSet.MAPREDUCE_MAPS_LOCALITY),
                  4L,
                  // CDH4
                  ImmutableList.<MetricBuddyGroup> of(MapReduceMetricSet.MAPREDUCE_JOBS,
                      MapReduceMetricSet.MAPREDUCE_MAPS, MapReduceMetricSet.MAPREDUCE_JOBS_RUNNING,
                      MapReduceMetricSet.MAPREDUCE_MAPS_FAILING,
                      MapReduceMetricSet.MAPREDUCE_REDUCES_FAILING,
                      MapReduceMetricSet.MAPREDUCE_REDUCES, MapReduceMetricSet.MAPREDUCE_TT_LIVENESS,
                      MapReduceMetricSet.MAPREDUCE_MAPS_LOCALITY)))
      .put(
          "ZOOKEEPER",
          ImmutableMap
              .<Long, ImmutableList<MetricBuddyGroup>> of(3L,
                  // CDH3
                  ImmutableList.<MetricBuddyGroup> of(
                      ZooKeeperMetricSet.ZOOKEEPER_SERVER_LIVENESS,
                      ZooKeeperMetricSet.ZOOKEEPER_SERVERS_MODES),
                  4L,
                  // CDH4
                  ImmutableList.<MetricBuddyGroup> of(
                      ZooKeeperMetricSet.ZOOKEEPER_SERVER_LIVENESS,
                      ZooKeeperMetricSet.ZOOKEEPER_SERVERS_MODES)))
      .put("FLUME",
          ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
              3L,
              // CDH3
              ImmutableList.<MetricBuddyGroup> of(FlumeMetricSet.FLUME_AGENT_LIVENESS),
              4L,
              // CDH4
              ImmutableList.<MetricBuddyGroup> of(FlumeMetricSet.FLUME_AGENT_LIVENESS)))
      .put("IMPALA",
          ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
              4L,
              // CDH4
              ImmutableList.<MetricBuddyGroup> of(ImpalaMetricSet.NUM_QUERIES,
                  ImpalaMetricSet.ASSIGNMENTS, ImpalaMetricSet.IMPALAD_LIVENESS)))
      .put("MGMT",
          ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(-1L,
              new ImmutableList.Builder<MetricBuddyGroup>().build())).build();

  /**
   * Seven role tables, one per service type, each mapping a role name to a version-to-groups map.
   * Being static final, each must be assigned exactly once in the static block below before
   * ROLE_MAP_MAP is initialized.
   */
  static final ImmutableMap<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> HDFS_ROLE_METRICS_MAP;
  static final Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> HBASE_ROLE_METRICS_MAP;
  static final Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> MR_ROLE_METRICS_MAP;
  static final Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> ZOOKEEPER_ROLE_METRICS_MAP;
  static final Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> FLUME_ROLE_METRICS_MAP;
  static final Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> IMPALA_ROLE_METRICS_MAP;
  static final Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> MGMT_ROLE_METRICS_MAP;

  static {
    // HDFS roles
    ImmutableMap.Builder<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> hdfsRoleBuilder = ImmutableMap
        .<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> builder();
    // Role keys are enum constant names, so lookups match only a role type string spelled exactly
    // as the constant, case included.
    hdfsRoleBuilder
        .put(
            HdfsServiceHandler.RoleNames.NAMENODE.name(),
            ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
                3L,
                // CDH3
                ImmutableList.<MetricBuddyGroup> of(HdfsMetricSet.NN_OPS,
                    HdfsMetricSet.NN_OPS_LATENCY, HdfsMetricSet.NN_CHECKPOINT_AGE,
                    MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME, MetricSet.FILE_DESCRIPTOR,
                    MetricSet.WEB_METRIC_COLLECTION_DURATION, MetricSet.THREADS,
                    MetricSet.TOTAL_CPU_USAGE),
                4L,
                // CDH4
                ImmutableList.<MetricBuddyGroup> of(HdfsMetricSet.NN_OPS,
                    HdfsMetricSet.NN_OPS_LATENCY, HdfsMetricSet.NN_CHECKPOINT_AGE,
                    HdfsMetricSet.NN_CHECKPOINT_TRANSACTIONS,
                    HdfsMetricSet.NAMENODE_JOURNALNODE_SYNC_STATUS, MetricSet.JVM_MEMORY,
                    MetricSet.JVM_GC_TIME, MetricSet.FILE_DESCRIPTOR,
                    MetricSet.WEB_METRIC_COLLECTION_DURATION, MetricSet.THREADS,
                    MetricSet.TOTAL_CPU_USAGE)));
    hdfsRoleBuilder.put(
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(),
        ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
            3L,
            // CDH3
            ImmutableList.<MetricBuddyGroup> of(MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME,
                MetricSet.FILE_DESCRIPTOR, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MetricSet.THREADS, MetricSet.TOTAL_CPU_USAGE),
            4L,
            // CDH4
            ImmutableList.<MetricBuddyGroup> of(MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME,
                MetricSet.FILE_DESCRIPTOR, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MetricSet.THREADS, MetricSet.TOTAL_CPU_USAGE)));
    // Within one list, groups are kept in insertion order; getDefaultChartIdsByRoleType derives
    // its default from this order, so reordering entries can change which chart a role summary
    // shows first.
    hdfsRoleBuilder.put(
        HdfsServiceHandler.RoleNames.DATANODE.name(),
        ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
            3L,
            // CDH3
            ImmutableList.<MetricBuddyGroup> of(HdfsMetricSet.DN_IO, HdfsMetricSet.DN_OPS,
                HdfsMetricSet.HDFS_STORAGE, MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME,
                MetricSet.FILE_DESCRIPTOR, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MetricSet.THREADS, MetricSet.TOTAL_CPU_USAGE),
            4L,
            // CDH4
            ImmutableList.<MetricBuddyGroup> of(HdfsMetricSet.DN_IO, HdfsMetricSet.DN_OPS,
                HdfsMetricSet.DN_BLOCK_COUNT, HdfsMetricSet.HDFS_STORAGE,
                HdfsMetricSet.HA_DATANDODE_CONNECTIVITY, MetricSet.JVM_MEMORY,
                MetricSet.JVM_GC_TIME, MetricSet.FILE_DESCRIPTOR,
                MetricSet.WEB_METRIC_COLLECTION_DURATION, MetricSet.THREADS,
                MetricSet.TOTAL_CPU_USAGE)));
    // A builder is used here instead of ImmutableList.of because the MetricSet helpers below
    // append further groups to it before it is frozen.
    ImmutableList.Builder<MetricBuddyGroup> cdh4JN = ImmutableList.<MetricBuddyGroup> builder();
    cdh4JN.add(HdfsMetricSet.HDFS_QUEUED_EDITS_SIZE, HdfsMetricSet.HDFS_LAG_TIME_MILLIS,
        HdfsMetricSet.HDFS_CURRENT_LAG_TXNS_NAMENODE, MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME,
        MetricSet.FILE_DESCRIPTOR, MetricSet.WEB_METRIC_COLLECTION_DURATION, MetricSet.THREADS,
        MetricSet.TOTAL_CPU_USAGE, HdfsMetricSet.ACCEPT_RECOVERY_AVG_TIME,
        HdfsMetricSet.ACCEPT_RECOVERY_NUM_OPS, HdfsMetricSet.FINALIZE_LOG_SEGMENT_AVG_TIME,
        HdfsMetricSet.FINALIZE_LOG_SEGMENT_NUM_OPS, HdfsMetricSet.GET_EDIT_LOG_MANIFEST_AVG_TIME,
        HdfsMetricSet.GET_EDIT_LOG_MANIFEST_NUM_OPS, HdfsMetricSet.GET_JOURNAL_STATE_AVG_TIME,
        HdfsMetricSet.GET_JOURNAL_STATE_NUM_OPS, HdfsMetricSet.JOURNAL_AVG_TIME,
        HdfsMetricSet.JOURNAL_NUM_OPS, HdfsMetricSet.NEW_EPOCH_AVG_TIME,
        HdfsMetricSet.NEW_EPOCH_NUM_OPS, HdfsMetricSet.PREPARE_RECOVERY_AVG_TIME,
        HdfsMetricSet.PREPARE_RECOVERY_NUM_OPS, HdfsMetricSet.START_LOG_SEGMENT_AVG_TIME,
        HdfsMetricSet.START_LOG_SEGMENT_NUM_OPS, HdfsMetricSet.BATCHES_WRITTEN,
        HdfsMetricSet.BATCHES_WRITTEN_WHILE_LAGGING, HdfsMetricSet.BYTES_WRITTEN,
        HdfsMetricSet.CURRENT_LAG_TXNS_JOURNALNODE, HdfsMetricSet.LAST_PROMISED_EPOCH,
        HdfsMetricSet.LAST_WRITER_EPOCH, HdfsMetricSet.LAST_WRITTEN_TX_ID,
        HdfsMetricSet.SYNCS_NUM_OPS, HdfsMetricSet.SYNCS60S_LATENCY_MICROS,
        HdfsMetricSet.SYNCS300S_LATENCY_MICROS, HdfsMetricSet.SYNCS3600S_LATENCY_MICROS);

    // These helpers receive the open builder, so they must run before cdh4JN.build() at the
    // JOURNALNODE put; anything added after build() would not reach the map.
    MetricSet.addAllRPCMetrics(cdh4JN);
    MetricSet.addAllUGIMetrics(cdh4JN);
    MetricSet.addAllMetricsMetrics(cdh4JN);

    // Version 3 maps to an empty list rather than having no entry. A version-3 JOURNALNODE lookup
    // therefore resolves without the "with version" error log and simply yields no charts.
    hdfsRoleBuilder.put(HdfsServiceHandler.RoleNames.JOURNALNODE.name(),
        ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(3L,
            ImmutableList.<MetricBuddyGroup> of(), 4L, cdh4JN.build()));

    // Guava's build() rejects duplicate keys, so putting the same role name twice makes class
    // initialization fail.
    HDFS_ROLE_METRICS_MAP = hdfsRoleBuilder.build();

    // HBase Roles
    HBASE_ROLE_METRICS_MAP = ImmutableMap
        .<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> of(
            HbaseServiceHandler.RoleNames.MASTER.name(),
            ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
                3L,
                // CDH3
                ImmutableList.<MetricBuddyGroup> of(MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME,
                    HbaseMetricSet.HBASE_CANARY, MetricSet.FILE_DESCRIPTOR,
                    MetricSet.WEB_METRIC_COLLECTION_DURATION, MetricSet.THREADS,
                    MetricSet.TOTAL_CPU_USAGE),
                4L,
                // CDH4
                ImmutableList.<MetricBuddyGroup> of(MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME,
                    HbaseMetricSet.HBASE_CANARY, MetricSet.FILE_DESCRIPTOR,
                    MetricSet.WEB_METRIC_COLLECTION_DURATION, MetricSet.THREADS,
                    MetricSet.TOTAL_CPU_USAGE)),
            HbaseServiceHandler.RoleNames.REGIONSERVER.name(),
            ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
                3L,
                // CDH3
                ImmutableList.<MetricBuddyGroup> of(HbaseMetricSet.HBASE_HDFS_ACCESS,
                    HbaseMetricSet.REGIONSERVER_STORE_FILE_IDX,
                    HbaseMetricSet.HBASE_REGIONSERVER_QUEUES,
                    HbaseMetricSet.REGIONSERVER_BLOCK_CACHE, HbaseMetricSet.HBASE_OPS,
                    HbaseMetricSet.HBASE_OPS_LATENCY, HbaseMetricSet.HBASE_OP_ICV,
                    HbaseMetricSet.HBASE_OP_ICV_LATENCY, HbaseMetricSet.HBASE_CANARY,
                    MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME, MetricSet.FILE_DESCRIPTOR,
                    MetricSet.WEB_METRIC_COLLECTION_DURATION, MetricSet.THREADS,
                    MetricSet.TOTAL_CPU_USAGE),
                4L,
                // CDH4
                ImmutableList.<MetricBuddyGroup> of(HbaseMetricSet.HBASE_HDFS_ACCESS,
                    HbaseMetricSet.REGIONSERVER_STORE_FILE_IDX,
                    HbaseMetricSet.HBASE_REGIONSERVER_QUEUES,
                    HbaseMetricSet.REGIONSERVER_BLOCK_CACHE, HbaseMetricSet.HBASE_OPS,
                    HbaseMetricSet.HBASE_OPS_LATENCY, HbaseMetricSet.HBASE_OP_ICV,
                    HbaseMetricSet.HBASE_OP_ICV_LATENCY, HbaseMetricSet.HBASE_CANARY,
                    MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME, MetricSet.FILE_DESCRIPTOR,
                    MetricSet.WEB_METRIC_COLLECTION_DURATION, MetricSet.THREADS,
                    MetricSet.TOTAL_CPU_USAGE)));

    // MapReduce Roles
    MR_ROLE_METRICS_MAP = ImmutableMap.<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> of(
        MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(3L,
            // CDH3
            ImmutableList.<MetricBuddyGroup> of(MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME,
                MetricSet.FILE_DESCRIPTOR, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MetricSet.THREADS, MetricSet.TOTAL_CPU_USAGE),
            4L,
            // CDH4
            ImmutableList.<MetricBuddyGroup> of(MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME,
                MetricSet.FILE_DESCRIPTOR, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MetricSet.THREADS, MetricSet.TOTAL_CPU_USAGE)),
        MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(3L,
            // CDH3
            ImmutableList.<MetricBuddyGroup> of(MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME,
                MetricSet.FILE_DESCRIPTOR, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MetricSet.THREADS, MetricSet.TOTAL_CPU_USAGE),
            4L,
            // CDH4
            ImmutableList.<MetricBuddyGroup> of(MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME,
                MetricSet.FILE_DESCRIPTOR, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MetricSet.THREADS, MetricSet.TOTAL_CPU_USAGE)));

    // Zookeeper
    ZOOKEEPER_ROLE_METRICS_MAP = ImmutableMap
        .<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> of(
            ZooKeeperServiceHandler.RoleNames.SERVER.name(),
            ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
                3L,
                // CDH3
                ImmutableList.<MetricBuddyGroup> of(
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_LATENCY,
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_OUTSTANDING_REQ_COUNT,
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_THROUGHPUT,
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_NODE_COUNT,
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_DATA_SIZE,
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_CONNECTION_COUNT, MetricSet.FILE_DESCRIPTOR,
                    MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME, MetricSet.THREADS,
                    MetricSet.TOTAL_CPU_USAGE),
                4L,
                // CDH4
                ImmutableList.<MetricBuddyGroup> of(
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_LATENCY,
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_OUTSTANDING_REQ_COUNT,
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_THROUGHPUT,
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_NODE_COUNT,
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_DATA_SIZE,
                    ZooKeeperMetricSet.ZOOKEEPER_SERVER_CONNECTION_COUNT, MetricSet.FILE_DESCRIPTOR,
                    MetricSet.JVM_MEMORY, MetricSet.JVM_GC_TIME, MetricSet.THREADS,
                    MetricSet.TOTAL_CPU_USAGE)));

    // Flume Agents
    FLUME_ROLE_METRICS_MAP = ImmutableMap
        .<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> of(FlumeServiceHandler.RoleNames.AGENT.name(),
            ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(3L,
                // CDH3
                ImmutableList.<MetricBuddyGroup> of(MetricSet.FILE_DESCRIPTOR,
                    MetricSet.TOTAL_CPU_USAGE, MetricSet.WEB_METRIC_COLLECTION_DURATION), 4L,
                // CDH4
                ImmutableList.<MetricBuddyGroup> of(MetricSet.FILE_DESCRIPTOR,
                    MetricSet.TOTAL_CPU_USAGE, MetricSet.WEB_METRIC_COLLECTION_DURATION)));

    // Impala
    IMPALA_ROLE_METRICS_MAP = ImmutableMap
        .<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> of(
            ImpalaServiceHandler.RoleNames.IMPALAD.name(),
            ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
                4L,
                // CDH4
                ImmutableList.<MetricBuddyGroup> of(ImpalaMetricSet.ASSIGNMENTS,
                    MetricSet.TOTAL_CPU_USAGE, MetricSet.MEM_RSS, MetricSet.MEM_VIRTUAL,
                    MetricSet.FILE_DESCRIPTOR, ImpalaMetricSet.NUM_QUERIES)),
            ImpalaServiceHandler.RoleNames.STATESTORE.name(),
            ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
                4L,
                // CDH4
                ImmutableList.<MetricBuddyGroup> of(ImpalaMetricSet.LIVE_BACKENDS,
                    MetricSet.TOTAL_CPU_USAGE, MetricSet.MEM_RSS, MetricSet.MEM_VIRTUAL,
                    MetricSet.FILE_DESCRIPTOR)));

    // Management roles are keyed only by version -1, unlike the 3 and 4 used for the other
    // services.
    ImmutableMap.Builder<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> mgmtRoleBuilder = ImmutableMap
        .<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> builder();
    // Because the only key is -1L, a lookup with serviceVersion 3 or 4 for any of these roles
    // takes the "with version" error path and returns an empty list; only -1 resolves.
    mgmtRoleBuilder.put(
        MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name(),
        ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(-1L,
            ImmutableList.<MetricBuddyGroup> of(MetricSet.FILE_DESCRIPTOR,
                MetricSet.TOTAL_CPU_USAGE, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MgmtMetricSet.AMON_PIPELINE, MgmtMetricSet.AMON_PIPELINE_QUEUE_SIZE,
                MgmtMetricSet.AMON_PURGER_SERVICE_RUNS,
                MgmtMetricSet.AMON_PURGER_SERVICE_SLOW_RUNS,
                MgmtMetricSet.AMON_PURGER_SERVICE_RUNS_WITH_EXCEPTION)));
    mgmtRoleBuilder.put(
        MgmtServiceHandler.RoleNames.SERVICEMONITOR.name(),
        ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(-1L,
            ImmutableList.<MetricBuddyGroup> of(MetricSet.FILE_DESCRIPTOR,
                MetricSet.TOTAL_CPU_USAGE, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MgmtMetricSet.EVENT_PUBLISHER_SEND_QUEUE_SIZE, MgmtMetricSet.EVENT_PUBLISHER_COUNTS,
                MgmtMetricSet.SMON_PIPELINE, MgmtMetricSet.SMON_PIPELINE_QUEUE_SIZE)));
    mgmtRoleBuilder.put(
        MgmtServiceHandler.RoleNames.HOSTMONITOR.name(),
        ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(-1L,
            ImmutableList.<MetricBuddyGroup> of(MetricSet.FILE_DESCRIPTOR,
                MetricSet.TOTAL_CPU_USAGE, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MgmtMetricSet.EVENT_PUBLISHER_SEND_QUEUE_SIZE, MgmtMetricSet.EVENT_PUBLISHER_COUNTS,
                MgmtMetricSet.HMON_PIPELINE, MgmtMetricSet.HMON_PIPELINE_QUEUE_SIZE)));
    mgmtRoleBuilder.put(
        MgmtServiceHandler.RoleNames.EVENTSERVER.name(),
        ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(-1L,
            ImmutableList.<MetricBuddyGroup> of(MetricSet.FILE_DESCRIPTOR,
                MetricSet.TOTAL_CPU_USAGE, MetricSet.WEB_METRIC_COLLECTION_DURATION,
                MgmtMetricSet.EVENTS, MgmtMetricSet.EVENTERVER_PIPELINE,
                MgmtMetricSet.EVENTERVER_PIPELINE_QUEUE_SIZE)));
    mgmtRoleBuilder.put(
        MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name(),
        ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(-1L,
            ImmutableList.<MetricBuddyGroup> of(MetricSet.FILE_DESCRIPTOR,
                MetricSet.TOTAL_CPU_USAGE)));
    mgmtRoleBuilder.put(
        MgmtServiceHandler.RoleNames.REPORTSMANAGER.name(),
        ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(-1L,
            ImmutableList.<MetricBuddyGroup> of(MetricSet.FILE_DESCRIPTOR,
                MetricSet.TOTAL_CPU_USAGE)));

    // Last of the seven role fields to be assigned; ROLE_MAP_MAP, declared after this block, is
    // initialized only once all of them hold values. Moving ROLE_MAP_MAP above the block would
    // hand null values to the builder, which Guava rejects.
    MGMT_ROLE_METRICS_MAP = mgmtRoleBuilder.build();
  }

  /*
   * Map of services to service metric roles (version independent). To determine which roles should
   * be visible for a particular service version, compare against SERVICE_METRICS_MAP for this
   * service and version.
   */
  @VisibleForTesting
  public static final Map<String, Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>>> ROLE_MAP_MAP = ImmutableMap
      .<String, Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>>> builder()
      .put("HDFS", HDFS_ROLE_METRICS_MAP).put("MAPREDUCE", MR_ROLE_METRICS_MAP)
      .put("HBASE", HBASE_ROLE_METRICS_MAP).put("MGMT", MGMT_ROLE_METRICS_MAP)
      .put("ZOOKEEPER", ZOOKEEPER_ROLE_METRICS_MAP).put("FLUME", FLUME_ROLE_METRICS_MAP)
      .put("IMPALA", IMPALA_ROLE_METRICS_MAP).build();

  /**
   * Map of charts by service type that we want to show by default. For
   * services missing mappings in this structure, we automatically show the first two metrics in the
   * service level ask for a particular service type and version.
   *
   * Note that only a few services need to explicitly define the list of default charts.
   */
  public static final Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> SERVICE_DEFAULT_CHART_IDS_MAP = ImmutableMap
      .<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> of(
          "MAPREDUCE",
          ImmutableMap.<Long, ImmutableList<MetricBuddyGroup>> of(
              3L,
              ImmutableList.<MetricBuddyGroup> of(MapReduceMetricSet.MAPREDUCE_JOBS,
                  MapReduceMetricSet.MAPREDUCE_MAPS, MapReduceMetricSet.MAPREDUCE_REDUCES), 4L,
              ImmutableList.<MetricBuddyGroup> of(MapReduceMetricSet.MAPREDUCE_JOBS,
                  MapReduceMetricSet.MAPREDUCE_MAPS, MapReduceMetricSet.MAPREDUCE_REDUCES)));

  /**
   * Get the TimeSeriesChartDescriptors associated with the given serviceType and version.
   */
  public static List<TimeSeriesChartDescriptor> getChartDescriptorsByServiceType(
      String serviceType, long serviceVersion, Context context) {
    // Example: ("HBASE", 4, ctx) resolves the six HBase groups for version 4, and each group adds
    // whatever descriptors it yields for ctx. An unknown type or version gives an empty group list
    // and thus an empty result.
    List<MetricBuddyGroup> groupList = getMetricBuddyGroupsByServiceType(serviceType, serviceVersion);
    // Group order in the table is kept, so descriptors appear in the same order as the groups.
    return getChartDescriptors(groupList, context);
  }

  /**
   * Get the list of default chart ids associated with the specified service type and version.
   */
  public static List<String> getDefaultChartIdsByServiceType(String serviceType, long version) {
    // Stays null when either the service type or the version is missing from
    // SERVICE_DEFAULT_CHART_IDS_MAP, which selects the fallback below.
    List<MetricBuddyGroup> groupList = null;
    Map<Long, ImmutableList<MetricBuddyGroup>> defaultByVersion = SERVICE_DEFAULT_CHART_IDS_MAP
        .get(serviceType);
    // Two-step lookup. The long is boxed to Long, which matches the Long keys. For "MAPREDUCE"
    // with 3 or 4 this finds a list; for any other service type the outer get returns null.
    groupList = defaultByVersion == null ? null : defaultByVersion.get(version);

    // No default configured chart metadata, show the first two charts from the defined service in
    // the ask.
    if (groupList == null) {
      // Fallback, for example "HDFS" with 4: takes the full HDFS version-4 group list and passes
      // it with a count of 2. For an unknown service or version the resolver has already logged an
      // error and supplies an empty list.
      groupList = getMetricBuddyGroupsByServiceType(serviceType, version);
      // The count 2 here differs from the 1 used by getDefaultChartIdsByRoleType; the helper
      // decides which chart ids are taken.
      return MetricSet.getFirstNChartIds(groupList, 2);
    }

    // Explicit defaults: one chart id per configured group, in table order. For "MAPREDUCE"
    // version 4 that gives the ids of MAPREDUCE_JOBS, MAPREDUCE_MAPS and MAPREDUCE_REDUCES, three
    // ids.
    List<String> ret = com.google.common.collect.Lists.newArrayList();
    for (MetricBuddyGroup group : groupList) {
      ret.add(group.getChartId());
    }
    return ret;
  }

  /**
   * Never returns null. A missing service type or version yields Collections.emptyList(), which is
   * immutable, as is a found table entry, so callers must not modify the returned list.
   */
  private static List<MetricBuddyGroup> getMetricBuddyGroupsByServiceType(
      String serviceType, long version) {
    // Service type names are matched exactly against keys such as "HDFS" and "MGMT".
    Map<Long, ImmutableList<MetricBuddyGroup>> serviceMap = SERVICE_METRICS_MAP.get(serviceType);
    if (serviceMap == null) {
      LOG.error("Failed to lookup metric group list for service '" + serviceType + "'");
      return Collections.emptyList();
    }
    // Example: "IMPALA" has only a version 4 entry, so version 3 fails here and logs the
    // version-specific error.
    ImmutableList<MetricBuddyGroup> groupList = serviceMap.get(version);
    if (groupList == null) {
      LOG.error("Failed to lookup metric group list for service '" + serviceType + "' version "
          + version);
      return Collections.emptyList();
    }
    // Returns the shared table list itself, not a copy.
    return groupList;
  }

  /**
   * Return the set of metrics associated with the given service, role type, and version.
   *
   * If childContexts are specified, add those metrics to the result.
   */
  public static List<TimeSeriesChartDescriptor> getChartDescriptorsByRoleType(String serviceType,
      long serviceVersion, String roleType, Context context) {
    // Passes an empty child list, so only the role's own groups contribute descriptors.
    return getChartDescriptorsByRoleType(serviceType, serviceVersion, roleType, context,
        new ArrayList<Context>(0));
  }

  /**
   * Descriptors for the role's groups come first, followed by child-context descriptors in the
   * iteration order of childContexts. A null childContexts is accepted and treated like an empty
   * one.
   */
  public static List<TimeSeriesChartDescriptor> getChartDescriptorsByRoleType(String serviceType,
      long serviceVersion, String roleType, Context context, Collection<Context> childContexts) {
    List<MetricBuddyGroup> groupList = getMetricBuddyGroupsByRoleType(serviceType, serviceVersion,
        roleType);
    // getChartDescriptors builds a fresh ArrayList, which is what lets the child branches below
    // call addAll on it; the resolver's own immutable list is never the one extended.
    List<TimeSeriesChartDescriptor> chartDescriptors = getChartDescriptors(groupList, context);

    if (childContexts != null) {
      for (Context ctx : childContexts) {
        // Each supported child context type picks a fixed group list and expands every group
        // against the child context, not the parent.
        switch (ctx.getType()) {
        case DIRECTORY:
          for (MetricBuddyGroup group : MetricSet.DIRECTORY_METRICS_LIST) {
            chartDescriptors.addAll(group.getTimeSeriesChartDescriptors(ctx));
          }
          break;

        // The three Flume cases differ only in which FlumeMetricSet list they expand; a new child
        // type needs its own case and break, or it falls through into the next list.
        case FLUME_CHANNEL:
          for (MetricBuddyGroup group : FlumeMetricSet.CHANNEL_METRICS_LIST) {
            chartDescriptors.addAll(group.getTimeSeriesChartDescriptors(ctx));
          }
          break;

        case FLUME_SINK:
          for (MetricBuddyGroup group : FlumeMetricSet.SINK_METRICS_LIST) {
            chartDescriptors.addAll(group.getTimeSeriesChartDescriptors(ctx));
          }
          break;

        case FLUME_SOURCE:
          for (MetricBuddyGroup group : FlumeMetricSet.SOURCE_METRICS_LIST) {
            chartDescriptors.addAll(group.getTimeSeriesChartDescriptors(ctx));
          }
          break;
        // Unsupported child types are skipped with a throttled warning; they do not abort the
        // loop, so later children are still processed.
        default:
          THROTTLED_LOG.warn(String.format(
              "Does not know how to handle chart context type %s (for %s)", ctx.getType(), roleType));
        }
      }
    }
    // A role lookup that failed still returns whatever the child contexts produced, since the base
    // list is just empty.
    return chartDescriptors;
  }

  /**
   * Get the default chartIds for the given role type, service, and version.
   *
   * The default chartId is set to the first metric that has a metric chart. This will be used to
   * display metric time-series on role summary pages.
   */
  public static List<String> getDefaultChartIdsByRoleType(String serviceType, long serviceVersion,
      String roleType) {
    // Shares the role resolver with getChartDescriptorsByRoleType, so the same missing-key logging
    // and empty-list fallback apply.
    List<MetricBuddyGroup> groupList = getMetricBuddyGroupsByRoleType(serviceType, serviceVersion,
        roleType);
    // Passes a count of 1, so at most the first chart id chosen by the helper serves as the role's
    // default; an empty group list is handed on unchanged.
    return MetricSet.getFirstNChartIds(groupList, 1);
  }

  /**
   * Three-level lookup (service type, role type, version). Each miss logs through THROTTLED_LOG
   * with the keys found so far and returns Collections.emptyList(), never null.
   */
  private static List<MetricBuddyGroup> getMetricBuddyGroupsByRoleType(String serviceType,
      long serviceVersion, String roleType) {
    // ROLE_MAP_MAP has no role maps for service types outside its seven keys, so any other type
    // stops here.
    Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> serviceMap = ROLE_MAP_MAP
        .get(serviceType);
    if (serviceMap == null) {
      THROTTLED_LOG
          .error("Failed to look up metric group list for a role in '" + serviceType + "'");
      return Collections.emptyList();
    }

    // Role type must equal an enum constant name, for example "NAMENODE" under "HDFS"; a role
    // registered under a different service type is not found.
    ImmutableMap<Long, ImmutableList<MetricBuddyGroup>> roleMap = serviceMap.get(roleType);
    if (roleMap == null) {
      THROTTLED_LOG.error("Failed to lookup metric group list for role type '" + roleType
          + "' in service " + serviceType);
      return Collections.emptyList();
    }

    // Example: ("MGMT", 4, "HOSTMONITOR") finds the role map, but its only key is -1, so this get
    // returns null and the full-keys error is logged.
    ImmutableList<MetricBuddyGroup> groupList = roleMap.get(serviceVersion);
    if (groupList == null) {
      THROTTLED_LOG.error("Failed to lookup metric group list for role type '" + roleType
          + "' in service " + serviceType + " with version " + serviceVersion);
      return Collections.emptyList();
    }

    return groupList;
  }

  /**
   * Expands every group against one context and concatenates the results in group order; an empty
   * group list yields an empty but mutable list.
   */
  private static List<TimeSeriesChartDescriptor> getChartDescriptors(
      List<MetricBuddyGroup> groupList, Context context) {
    // A new mutable list on each call, so callers may append to it without affecting the static
    // tables.
    List<TimeSeriesChartDescriptor> res = Lists.newArrayList();
    for (MetricBuddyGroup group : groupList) {
      res.addAll(group.getTimeSeriesChartDescriptors(context));
    }
    return res;
  }
}
